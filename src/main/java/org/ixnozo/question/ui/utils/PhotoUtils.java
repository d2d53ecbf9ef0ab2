/*
 * Helpers for photos: finding the file behind a media Uri, decoding JPEG bytes, and scaling
 * bitmaps to a fixed width. The thumbnail methods decode a stream and then scale the result to
 * that width, keeping the aspect ratio.
 */
package org.ixnozo.question.ui.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.provider.MediaStore.Images;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.ixnozo.question.core.lang.Transformer;
import org.ixnozo.question.core.sqlite.CursorTemplate;
import org.ixnozo.question.core.sqlite.CursorUtils;

public class PhotoUtils {
	/**
	 * Asks the resolver for the DATA column of the Uri and turns the one path read from the cursor
	 * into a File.
	 */
	public static File retrieveImage(ContentResolver resolver, Uri uri) {
		String[] projection = new String[] { Images.ImageColumns.DATA };
		Cursor c = resolver.query(uri, projection, null, null, null);
		String path = CursorTemplate.one(c, new Transformer<Cursor, String>() {
			public String transform(Cursor c) {
				return CursorUtils.getString(c, Images.ImageColumns.DATA);
			}
		});
		return new File(path);
	}
	
	/**
	 * A null byte array gives a null bitmap instead of an exception.
	 */
	public static Bitmap createBitmap(byte[] data) {
		return data != null ? BitmapFactory.decodeStream(
				new ByteArrayInputStream(data), null, null) : null;
	}
	
	public static Options createDefaultOptions() {
		Options options = new Options();
		// A sample size of 2 makes the decoder halve each dimension, so the result has a quarter
		// of the pixels.
		options.inSampleSize = 2;
		return options;
	}
	
	/**
	 * The width is set to dimen and the height follows the same ratio. For example, 800x600 with
	 * dimen 200 gives ratio 0.25 and a 200x150 result; fractions are cut off by the int casts.
	 */
	public static Bitmap thumbnail(Bitmap bitmap, double dimen) {
		double ratio = dimen / bitmap.getWidth();
		return Bitmap.createScaledBitmap(bitmap, (int) dimen,
				(int) (ratio * bitmap.getHeight()), false);
	}

	public static Bitmap thumbnail(InputStream in, double dimen) {
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		return thumbnail(bitmap, dimen);
	}
	
}
