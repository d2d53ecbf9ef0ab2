/*
 * Callback run on one value; Execution.veto throws an unchecked VetoException so the body can
 * abort and unwind to whichever caller catches it.
 */
package org.ixnozo.question.core.lang;

public interface Closure<T> {

    public class VetoException extends RuntimeException {
        private static final long serialVersionUID = 7887659760614542342L;
    }

    public static class Execution {
        public static void veto() {
            throw new VetoException();
        }
    }

    public void execute(T t);
}
