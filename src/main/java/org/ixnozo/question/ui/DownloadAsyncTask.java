/*
 * Downloads an upgrade package and hands it to the system installer, with a horizontal progress
 * dialog shown from construction onward. The object has two roles. As a Callable, getFuture
 * submits it to a one-thread executor, where call streams the URL into localUpgradeFile and
 * publishes percentages. As an AsyncTask, its background step blocks on that Future, and
 * onPostExecute dismisses the dialog and opens the installer if a file came back. Both the cancel
 * button and the IO error path delete the partial file.
 */
package org.ixnozo.question.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.ixnozo.question.ui.utils.DialogUtils;
import org.ixnozo.question.ui.utils.FileUtils;

public class DownloadAsyncTask extends AsyncTask<Future<File>, Integer, File>
		implements Callable<File> {
	protected static final String MIMETYPE = "application/vnd.android.package-archive";

	private Context context;

	private String downloadUrl;

	private ProgressDialog dialog;

	private File localUpgradeFile;

	private Future<File> future;

	private Handler handler = new Handler();

	public DownloadAsyncTask(Context context, String downloadUrl) {
		this.context = context;
		this.downloadUrl = downloadUrl;
		dialog = createProgressDialog();
		// The local name is the URL's last path segment, so a URL ending in "/app.apk" is saved as
		// app.apk in the upgrade directory.
		localUpgradeFile = new File(FileUtils.getUpgradeDirectory(),
				StringUtils.substringAfterLast(downloadUrl, "/"));
	}

	private ProgressDialog createProgressDialog() {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCancelable(false);
		dialog.setMessage("正在下载升级文件,请稍候...");
		dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "取消下载",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// future stays null until getFuture runs, so cancelling before that does
						// nothing. cancel(true) interrupts the download thread and makes the
						// pending get throw.
						if (future != null) {
							future.cancel(true);
							removeFile();
						}
					}
				});
		dialog.show();
		return dialog;
	}

	@Override
	protected File doInBackground(Future<File>... params) {
		File file = null;
		try {
			// Blocks until call returns. Any failure, including cancellation, is swallowed, so the
			// result is null and onPostExecute skips the installer.
			file = params[0].get();
		} catch (Exception e) {

		}
		return file;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		dialog.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(File file) {
		dialog.dismiss();
		if (file != null && file.exists()) {
			openInstaller(context, file);
		}
	}

	@Override
	public File call() throws Exception {
		return writeUpdateFile();
	}

	private void removeFile() {
		if (localUpgradeFile != null && localUpgradeFile.exists()) {
			localUpgradeFile.delete();
		}
	}

	private File writeUpdateFile() {
		InputStream input = null;
		OutputStream output = null;
		try {
			URL url = new URL(downloadUrl);
			URLConnection connection = url.openConnection();
			int length = connection.getContentLength();
			input = connection.getInputStream();
			output = new FileOutputStream(localUpgradeFile);
			byte[] buf = new byte[4096];
			// total is a double, so the division below is not integer division: 50000 of 200000
			// bytes gives 0.25, published as 25.
			double total = 0;
			int numread;
			while ((numread = input.read(buf)) > 0) {
				output.write(buf, 0, numread);
				total += numread;
				// getContentLength returns -1 when the size is unknown, and then no progress is
				// published.
				if (length > 0) {
					publishProgress((int) ((total / length) * 100));
				}
			}
			return localUpgradeFile;
		} catch (IOException e) {
			removeFile();
			// The handler belongs to the thread that constructed this object, so the alert is
			// shown there and not on the executor thread.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					DialogUtils.createAlertDialog(context, "下载发生错误").show();
				}
			}, 200);
		} finally {
			IOUtils.closeQuietly(output);
			IOUtils.closeQuietly(input);
		}
		return null;
	}

	/**
	 * The first call starts the download and later calls return the same Future, so the download
	 * is submitted only once.
	 */
	public Future<File> getFuture() {
		if (future == null) {
			ExecutorService executor = Executors.newFixedThreadPool(1);
			future = executor.submit(this);
			// The pool's thread ends once this download is done.
			executor.shutdown();
		}
		return future;
	}

	// 显示更新文件
	private void openInstaller(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Needed because context may not be an Activity, and an activity started from a
		// non-activity context must open in a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), MIMETYPE);
		context.startActivity(intent);
	}
}
