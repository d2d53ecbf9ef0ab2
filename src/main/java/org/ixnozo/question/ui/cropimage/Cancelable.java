package org.ixnozo.question.ui.cropimage;

import java.util.concurrent.ExecutionException;

/**
 * Private interface for Future.
 * {@link Future};
 */
public interface Cancelable<T> {
    /**
     * Attempts to cancel the current Future.
     * {@link Future#cancel};
     *
     * @return Returns true if the thread was successfully stopped, false otherwise.
     */
    public boolean requestCancel();

    /**
     * Get the result of the Future.
     * {@link Future#get};
     *
     * @return Returns the result produced by the Thread
     */
    public T get() throws InterruptedException, ExecutionException;

    /**
     * Wait until the Future is complete.
     * {@link Future#get};
     */
    public void await() throws InterruptedException;
}
