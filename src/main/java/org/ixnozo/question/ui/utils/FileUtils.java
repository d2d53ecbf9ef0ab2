/*
 * Builds the app's folders and image file paths under a hidden root directory on external storage.
 * Each directory getter passes a relative path to createFolder, which makes the folder on demand.
 * The file getters then add the photo id plus the fixed extension to that folder.
 */
package org.ixnozo.question.ui.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class FileUtils {

	public static final String LOG_TAG = "FileUtils";
	
	/**
	 * Hidden root folder; every subfolder below is placed under it.
	 */
	public static final String ROOT_DIR = ".ixnozo";
	/** 本地升级资源 */
	public static final String UPGRADE_FILE_DIR = "upgrade";
	/** 照相使用的原始文件存放路径 */
	public static final String CAPTURE_FILE_DIR = "capture";
	/** 裁减后的文件存放路径 */
	public static final String CROP_FILE_DIR = "crop";
	/** 缩略图文件存放路径 */
	public static final String THUMBNAIL_FILE_DIR = "thumbnail";
	
	public static final String IMAGE_EXTENSION = ".jpeg";
	
	/**
	 * Read once when the class loads, so every path is built from the storage root seen at that
	 * time.
	 */
	private static File sdcard = Environment.getExternalStorageDirectory();

	public static boolean isCardMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	public static File getUpgradeDirectory() {
		return createFolder(ROOT_DIR + File.separator + UPGRADE_FILE_DIR);
	}
	
	public static File getCaptureImageDirectory() {
		return createFolder(ROOT_DIR + File.separator + CAPTURE_FILE_DIR);
	}

	public static File getCropImageDirectory() {
		return createFolder(ROOT_DIR + File.separator + CROP_FILE_DIR);
	}

	public static File getThumbnailImageDirectory() {
		return createFolder(ROOT_DIR + File.separator + THUMBNAIL_FILE_DIR);
	}

	/**
	 * For example, id "42" gives <storage>/.ixnozo/thumbnail/42.jpeg. When the card is unmounted
	 * the directory is null, so java.io.File falls back to the bare relative name "42.jpeg".
	 */
	public static File getThumbnailImageFile(String photoId) {
		return new File(getThumbnailImageDirectory(), photoId + IMAGE_EXTENSION);
	}

	public static File getCropImageFile(String photoId) {
		return new File(getCropImageDirectory(), photoId + IMAGE_EXTENSION);
	}

	public static File getCaptureImageFile(String photoId) {
		return new File(getCaptureImageDirectory(), photoId + IMAGE_EXTENSION);
	}

	/**
	 * Adds a leading and a trailing slash, so ".ixnozo/crop" becomes "/.ixnozo/crop/" under the
	 * storage root. Returns null when the card is not mounted. Returns the File even if mkdirs
	 * failed.
	 */
	public static File createFolder(String folder) {
		File dir = null;
		String path = folder;
		// The slash checks test the caller's string, so input that already has a leading or
		// trailing slash is used as given.
		if (!folder.startsWith("/")) {
			path = "/" + folder;
		}
		if (!folder.endsWith("/")) {
			path = path + "/";
		}
		if (isCardMounted()) {
			try {
				dir = new File(sdcard.getAbsolutePath() + path);
				// An existing folder is reused as is. A failed mkdirs is not logged here, so
				// callers can still get a File that does not exist.
				if (dir.exists() == false) {
					if (dir.mkdirs()) {
						Log.i(LOG_TAG, "create folder:{" + folder + "} success");
					}
				}
			} catch (Exception e) {
				Log.w(LOG_TAG, "can not create folder:{" + path + "}", e);
			}
		} else {
			Log.w(LOG_TAG, "sdcard is not mounted,can not create folder");
		}
		return dir;
	}
	
}
