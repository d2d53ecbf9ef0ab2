/*
 * Shows a progress dialog while a task runs and reports failures as a short toast plus an error
 * log entry. onPrepare builds the dialog through the overridable createDialog and shows it.
 * onException, onComplete and onFinally all close it through dismissProgressDialog, so every later
 * callback depends on the dialog that onPrepare stored.
 */
package org.ixnozo.question.ui;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import org.ixnozo.question.DependencyFactory;
import org.ixnozo.question.core.http.NetworkDetector;
import org.ixnozo.question.core.task.GenericAsyncTask;
import org.ixnozo.question.exception.HttpInterfaceException;
import org.ixnozo.question.exception.RemoteServiceException;
import org.ixnozo.question.ui.utils.DialogUtils;

public abstract class DefaultAsyncTask<P, R> extends GenericAsyncTask<P, R> {
	private NetworkDetector networkDetector;
	protected Dialog dialog;
	protected Context context;

	protected DefaultAsyncTask(Context context) {
		super();
		networkDetector = DependencyFactory.getInstance().getNetworkDetector();
		this.context = context;
	}

	@Override
	protected void onPrepare() {
		dialog = createDialog();
		dialog.show();
	}

	protected Dialog createDialog() {
		return DialogUtils.createIndeterminateProgressDialog(context);
	}

	@Override
	protected void onException(Throwable error) {
		reportException(context, error);
		dismissProgressDialog();
	}

	/**
	 * Several callbacks call this, so the isShowing check makes a second dismissal do nothing.
	 */
	protected void dismissProgressDialog() {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	protected void onComplete(R result) {
		dismissProgressDialog();
	}

	@Override
	protected void onFinally() {
		dismissProgressDialog();
	}

	/**
	 * This method is static so code outside a task can report errors the same way. Only a
	 * RemoteServiceException gets a prefix before its message; every other throwable shows its own
	 * message unchanged.
	 */
	public static void reportException(Context context, Throwable t) {
		String msg = null;
		if (t instanceof HttpInterfaceException) {
			msg = t.getMessage();
		} else if (t instanceof RemoteServiceException) {
			msg = "远程服务器发生错误:" + t.getMessage();
		} else {
			msg = t.getMessage();
		}
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		Log.e("XKB", t.getMessage(), t);
	}
}
