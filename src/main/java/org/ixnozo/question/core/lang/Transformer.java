/*
 * Converts one value of type F into a value of type T.
 */
package org.ixnozo.question.core.lang;

public interface Transformer<F, T> {
    T transform(F f);
}
