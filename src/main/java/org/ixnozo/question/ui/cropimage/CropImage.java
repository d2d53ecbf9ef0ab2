/*
 * Loads a downsampled photo, lets the user frame it, rotate it and pick a subject for it, and
 * writes the framed pixels out as a file. onCreate decodes the path extra, builds a CropView and
 * wires the buttons. save requires a subject, takes the cropped bitmap from CropView, scales it
 * down if needed, writes it and returns the subject's name. The frame lives in bitmap pixels and
 * the view's matrix only maps it for drawing and touch, so a change of view size never moves the
 * frame.
 */
package org.ixnozo.question.ui.cropimage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.ixnozo.question.R;
import org.ixnozo.question.model.Category;
import org.ixnozo.question.ui.BaseActivity;
import org.ixnozo.question.ui.utils.DensityUtils;

/**
 * Crop screen. Shows the photo of "image-path" with a frame the user moves and resizes by dragging,
 * turns it a quarter turn, and saves the framed part as JPEG, at most "outputX" wide, to
 * MediaStore.EXTRA_OUTPUT. The chosen subject goes back in the result's "category"; save-and-next
 * answers -9999.
 */
public class CropImage extends BaseActivity {

	/**
	 * Distinct from RESULT_OK and RESULT_CANCELED, so the caller can tell save-and-next apart from
	 * a plain save.
	 */
	public static final int RESULT_SAVE_AND_NEXT = -9999;

	/** The photo is decoded at most this many pixels on its longer side. */
	private static final int MAX_DECODE_SIZE = 2048;

	private CropView cropView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropimage);
		// A path that cannot be decoded gives null, and the screen closes with a toast before any
		// view is built.
		Bitmap bitmap = decode(getIntent().getStringExtra("image-path"));
		if (bitmap == null) {
			Toast.makeText(this, "不能读取照片", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		cropView = new CropView(this, bitmap);
		((ViewGroup) findViewById(R.id.crop_image_view)).addView(cropView);
		String category = getIntent().getStringExtra("category");
		// The extra holds an enum constant's name, the same form save writes back; valueOf throws
		// for any other text.
		setCategory(category == null ? null : Category.valueOf(category));
		setCategoryUI();
		// Hides only save-and-next; the plain save button stays.
		if (getIntent().getBooleanExtra("hideRightView", false)) {
			findViewById(R.id.saveAndNext).setVisibility(View.GONE);
		}
		setFinishActivity(findViewById(R.id.discard));
		findViewById(R.id.rotate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cropView.rotate();
			}
		});
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save(RESULT_OK);
			}
		});
		findViewById(R.id.saveAndNext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save(RESULT_SAVE_AND_NEXT);
			}
		});
	}

	private Bitmap decode(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only the bounds into outWidth and outHeight and allocates no
		// pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		// Doubles the sample until the longer side fits: a 5000x3000 photo gives 5000/2=2500,
		// still over 2048, then 5000/4=1250, so it is decoded at sample 4, about 1250x750.
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_DECODE_SIZE) {
			options.inSampleSize *= 2;
		}
		// Must be reset, or the second decode would again return no bitmap.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * One button a subject; the chosen one is orange.
	 */
	private void setCategoryUI() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.selectCategoryLayout);
		// Cleared first, because this method runs again after every choice and would otherwise add
		// a second row of buttons.
		layout.removeAllViews();
		for (final Category category : Category.values()) {
			// The whole row is rebuilt on each choice, so only the chosen subject's button is
			// orange.
			int layoutId = category == getCategory() ? R.layout.normal_button_orange : R.layout.normal_button_gray;
			Button button = (Button) LayoutInflater.from(this).inflate(layoutId, layout, false);
			button.setText(category.getDescription());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCategory(category);
					setCategoryUI();
				}
			});
			layout.addView(button);
		}
	}

	private void save(int resultCode) {
		// Nothing is written and no result is set until a subject is chosen.
		if (getCategory() == null) {
			Toast.makeText(this, "请选择学科", Toast.LENGTH_SHORT).show();
			return;
		}
		Bitmap cropped = cropView.crop();
		// Without an outputX extra the limit is the cropped width itself, so no scaling happens.
		int outputX = getIntent().getIntExtra("outputX", cropped.getWidth());
		if (cropped.getWidth() > outputX) {
			// Keeps the aspect ratio with integer arithmetic: a 1200x800 crop with outputX 600
			// becomes 600x(800*600/1200) = 600x400.
			cropped = Bitmap.createScaledBitmap(cropped, outputX, cropped.getHeight() * outputX / cropped.getWidth(), true);
		}
		Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		OutputStream out = null;
		try {
			// Writes to the path of the EXTRA_OUTPUT uri, so the caller must pass a file uri
			// there.
			out = new FileOutputStream(output.getPath());
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			// On a write failure the screen stays open and no result is set, so the user can try
			// again.
			Toast.makeText(this, "不能保存图片:" + e.getMessage(), Toast.LENGTH_LONG).show();
			return;
		} finally {
			// closeQuietly accepts null, which is what out still holds when the stream could not
			// be opened.
			IOUtils.closeQuietly(out);
		}
		// The subject goes back as its enum name, the same form onCreate reads.
		setResult(resultCode, new Intent().putExtra("category", getCategory().name()));
		finish();
	}

	/**
	 * The photo fitted into the view, with the crop frame kept in the photo's pixels. A touch near
	 * an edge of the frame drags that edge, a touch inside drags the whole frame.
	 */
	private static class CropView extends View {

		/**
		 * How far a touch may land from a frame edge and still grab it: 24dp in screen pixels,
		 * which onTouchEvent converts to bitmap pixels.
		 */
		private final float touchSlop = DensityUtils.dip2px(getContext(), 24);
		private Bitmap bitmap;
		private RectF frame = new RectF();
		private Matrix matrix = new Matrix();
		private Paint paint = new Paint();
		/**
		 * Which edges the current gesture drags, or moving for the whole frame; set on ACTION_DOWN
		 * and kept until the next one.
		 */
		private boolean left, top, right, bottom, moving;
		/**
		 * The previous touch point in bitmap coordinates, from which ACTION_MOVE takes its deltas.
		 */
		private float lastX, lastY;

		CropView(Context context, Bitmap bitmap) {
			super(context);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(DensityUtils.dip2px(context, 2));
			paint.setColor(Color.YELLOW);
			setBitmap(bitmap);
		}

		private void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
			float width = bitmap.getWidth(), height = bitmap.getHeight();
			// A new frame inset by a tenth on each side: a 1000x600 bitmap gives left 100, top 60,
			// right 900, bottom 540.
			frame.set(width / 10, height / 10, width * 9 / 10, height * 9 / 10);
			fit();
			invalidate();
		}

		void rotate() {
			Matrix rotation = new Matrix();
			rotation.postRotate(90);
			// The turned bitmap has its width and height swapped, and setBitmap starts a fresh
			// frame on it, so the previous frame is dropped.
			setBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotation, true));
		}

		Bitmap crop() {
			Rect rect = new Rect();
			// round snaps the float frame to whole pixels; the clamps in onTouchEvent keep the
			// frame inside the bitmap, so the rectangle passed to createBitmap stays within it.
			frame.round(rect);
			return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
		}

		/**
		 * Fits the photo into the view, centred.
		 */
		private void fit() {
			// A 2000x1000 bitmap in a 1000x1000 view gets scale min(0.5, 1) = 0.5 and is moved
			// down by (1000-500)/2 = 250. Before layout the view is 0x0, which gives scale 0;
			// onSizeChanged fits again once the size is known.
			float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
			matrix.setScale(scale, scale);
			matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			fit();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawBitmap(bitmap, matrix, null);
			RectF shown = new RectF();
			// The frame is stored in bitmap pixels and mapped to view coordinates only for
			// drawing.
			matrix.mapRect(shown, frame);
			canvas.drawRect(shown, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			Matrix inverse = new Matrix();
			// Touches are mapped back into bitmap pixels, so changes to frame need no further
			// conversion. The slop is scaled the same way: at scale 0.5, a 48px slop covers 96
			// bitmap pixels, and min keeps each side at least twice that.
			matrix.invert(inverse);
			float[] point = { event.getX(), event.getY() };
			inverse.mapPoints(point);
			float x = point[0], y = point[1], slop = inverse.mapRadius(touchSlop), min = 2 * slop;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// An edge is grabbed when the touch is within slop of it and inside the frame's
				// span widened by slop. When a frame is so narrow that both opposite edges are in
				// reach, left wins over right and top over bottom; a corner grabs one edge of each
				// pair.
				boolean inHeight = y > frame.top - slop && y < frame.bottom + slop;
				boolean inWidth = x > frame.left - slop && x < frame.right + slop;
				left = inHeight && Math.abs(x - frame.left) < slop;
				right = inHeight && !left && Math.abs(x - frame.right) < slop;
				top = inWidth && Math.abs(y - frame.top) < slop;
				bottom = inWidth && !top && Math.abs(y - frame.bottom) < slop;
				// The whole frame is dragged only when no edge was grabbed and the touch lies
				// inside it.
				moving = !(left || right || top || bottom) && frame.contains(x, y);
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				float dx = x - lastX, dy = y - lastY;
				if (moving) {
					// Each offset is clamped to the room left on that side, so dragging keeps the
					// frame's size and stops at the bitmap's border.
					frame.offset(clamp(dx, -frame.left, bitmap.getWidth() - frame.right),
							clamp(dy, -frame.top, bitmap.getHeight() - frame.bottom));
				}
				// Each edge stays inside the bitmap and at least min away from the opposite edge:
				// with right at 500 and min 96, left cannot pass 404.
				if (left) frame.left = clamp(frame.left + dx, 0, frame.right - min);
				if (right) frame.right = clamp(frame.right + dx, frame.left + min, bitmap.getWidth());
				if (top) frame.top = clamp(frame.top + dy, 0, frame.bottom - min);
				if (bottom) frame.bottom = clamp(frame.bottom + dy, frame.top + min, bitmap.getHeight());
				invalidate();
			}
			// Updated on every event, ACTION_DOWN included, so the first move's delta starts from
			// the touch-down point.
			lastX = x;
			lastY = y;
			// Always consumes the event; a view that declines ACTION_DOWN receives no ACTION_MOVE
			// for that gesture.
			return true;
		}

		private static float clamp(float value, float min, float max) {
			return Math.max(min, Math.min(max, value));
		}
	}
}
