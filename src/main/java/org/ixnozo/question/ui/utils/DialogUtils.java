/*
 * Builds the app's standard dialogs with fixed button and message text. The alert and confirm
 * dialogs are shown by the builder's show; the progress dialog is returned for the caller to show
 * and dismiss.
 */
package org.ixnozo.question.ui.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtils {

	/**
	 * Not shown yet: the caller shows it.
	 */
	public static Dialog createIndeterminateProgressDialog(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setIndeterminate(true);
		// Not cancelable, so the back key cannot close it and the caller must dismiss it.
		dialog.setCancelable(false);
		dialog.setMessage("请稍候...");
		return dialog;
	}

	/**
	 * Shown at once.
	 */
	public static Dialog createAlertDialog(Context context, String message) {
		// A null listener means the button only closes the dialog.
		return new AlertDialog.Builder(context).setMessage(message).setPositiveButton("确定", null).show();
	}

	/**
	 * Shown at once.
	 */
	public static Dialog createConfirmDialog(Context context, String message, DialogInterface.OnClickListener onConfirm,
			DialogInterface.OnClickListener onCancel) {
		return new AlertDialog.Builder(context).setMessage(message).setPositiveButton("确定", onConfirm)
				.setNegativeButton("取消", onCancel).show();
	}
}
