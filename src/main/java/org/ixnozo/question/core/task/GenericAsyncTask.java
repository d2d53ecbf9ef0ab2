/*
 * Adapts AsyncTask's callbacks into hooks for subclasses to override. The final overrides send
 * onPreExecute to onPrepare, doInBackground to runInBackground, and onPostExecute to onComplete or
 * onException. A failure is passed from the worker thread to the main thread through the error
 * field.
 */
package org.ixnozo.question.core.task;

import android.os.AsyncTask;
import android.util.Log;

/**
 * An AsyncTask in steps: onPrepare, runInBackground off the main thread, then onComplete or
 * onException, then onFinally. A failure that the task does not handle itself is logged.
 */
public abstract class GenericAsyncTask<P, R> extends AsyncTask<P, Void, R> {

    private Throwable error;

    @SuppressWarnings("unchecked")
    public void start() {
        // Runs with no parameters; runInBackground takes none, so subclasses carry their inputs in
        // fields.
        execute();
    }

    protected void onPrepare() {
    }

    protected abstract R runInBackground() throws Exception;

    protected void onComplete(R result) {
    }

    protected void onException(Throwable error) {
        Log.e("XKB", String.valueOf(error.getMessage()), error);
    }

    protected void onFinally() {
    }

    @Override
    protected final void onPreExecute() {
        onPrepare();
    }

    @Override
    protected final R doInBackground(P... params) {
        try {
            return runInBackground();
        } catch (Throwable e) {
            // Stored instead of thrown, so the failure is reported on the main thread through
            // onException and not raised on the worker thread.
            error = e;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(R result) {
        try {
            // Decided by error and not by result, so a null result still counts as success.
            if (error == null) {
                onComplete(result);
            } else {
                onException(error);
            }
        } finally {
            // Runs even when onComplete or onException throws.
            onFinally();
        }
    }
}
