/*
 * Shows a full-screen walkthrough of four hint images in a ViewFlipper, with a row of dot
 * indicators below it. A GestureDetector on the flipper turns left and right flings into showNext
 * and showPrevious, keeps its own currentIndex and tells hintIndexChangedListener which dot to
 * highlight. Flinging left on the last image, or tapping it, marks the hints as seen in
 * UserManager and finishes the activity. It then opens SplashActivity unless
 * EXTRA_FORCE_SHOW_FIRSTTIME was passed as false.
 */
package org.ixnozo.question.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import org.ixnozo.question.DependencyFactory;
import org.ixnozo.question.R;
import org.ixnozo.question.manager.UserManager;
import org.ixnozo.question.ui.utils.AnimationUtils;
import org.ixnozo.question.ui.utils.DensityUtils;

// TODO
// 应该使用enum
public class HintActivity extends BaseActivity {

	/**
	 * Every read uses a default of true, so a caller that omits this extra gets the jump to
	 * SplashActivity.
	 */
	public final static String EXTRA_FORCE_SHOW_FIRSTTIME = "EXTRA_FORCE_SHOW_FIRSTTIME";

	/**
	 * Both thresholds are compared against raw motion-event values, in pixels and pixels per
	 * second.
	 */
	private final static int FLING_MIN_DISTANCE = 100;

	private final static int FLING_MIN_VELOCITY = 200;

	/**
	 * The array order is the display order, and COUNT_OF_HINTS and indicatorImages are sized from
	 * it. Only hint_4 ends the walkthrough on tap.
	 */
	private static int[] HINT_RESOURCE_IDS = new int[] { R.drawable.hint_1,
		R.drawable.hint_2, R.drawable.hint_3, R.drawable.hint_4 };

	public static final int COUNT_OF_HINTS = HINT_RESOURCE_IDS.length;

	private GestureDetector gestureDetector;

	private ViewFlipper viewFlipper;

	private UserManager userManager = DependencyFactory.getInstance()
	        .getUserManager();

	private ImageView[] indicatorImages = new ImageView[COUNT_OF_HINTS];

	/**
	 * Each image is centered in a full-size LinearLayout so it sits in the middle of its flipper
	 * page.
	 */
	private View createHint(int resourceId) {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setLayoutParams(new ViewGroup.LayoutParams(
		        ViewGroup.LayoutParams.MATCH_PARENT,
		        ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setGravity(Gravity.CENTER);
		ImageView imageView = new ImageView(getContext());
		imageView.setImageResource(resourceId);
		layout.addView(imageView);
		if (resourceId == R.drawable.hint_4) {
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 设置提示已经被浏览过
					userManager.setHintLooked(true);
					finish();
					// 如果需要强制转进欢迎动画,则迫使活动转到欢迎页面
					if (getIntent().getBooleanExtra(
					        EXTRA_FORCE_SHOW_FIRSTTIME, true)) {
						startActivity(new Intent(getContext(),
						        SplashActivity.class));
					}
				}
			});
		}
		return layout;
	}

	/**
	 * Builds one dot per hint, with 8dp on each side converted to pixels. The first dot is focused
	 * to match the flipper's starting page, and all dots are kept in indicatorImages for the
	 * listener to restyle.
	 */
	private void createIndicator() {
		LinearLayout indicator = (LinearLayout) findViewById(R.id.hint_indicator);
		for (int i = 0; i < HINT_RESOURCE_IDS.length; i++) {
			ImageView img = new ImageView(getContext());
			if (i == 0) {
				img.setImageResource(R.drawable.hint_indicator_focus);
			} else {
				img.setImageResource(R.drawable.hint_indicator);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(DensityUtils.dip2px(getContext(), 8), 0, DensityUtils.dip2px(getContext(), 8), 0);
			indicatorImages[i] = img;
			indicator.addView(img, params);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 如果需要强制转进欢迎动画,则迫使活动转到欢迎页面
		if (getIntent().getBooleanExtra(EXTRA_FORCE_SHOW_FIRSTTIME, true) && userManager.isHintLooked()) {
			finish();
			startActivity(new Intent(getContext(), SplashActivity.class));
		}

		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.hint_activity);

		viewFlipper = (ViewFlipper) findViewById(R.id.viewflipper);
		for (int i = 0; i < COUNT_OF_HINTS; i++) {
			 viewFlipper.addView(createHint(HINT_RESOURCE_IDS[i]));
		}
		// 初始化下面的小圆点指示标识
		createIndicator();
		// 手势检测
		gestureDetector = new GestureDetector(new HintGestureDetector());

		// Every touch on the flipper goes to the gesture detector, and its result becomes this
		// listener's return value.
		viewFlipper.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
		// Being long-clickable lets the flipper claim the touch sequence, so the later move and up
		// events reach the detector and a fling can be recognised.
		viewFlipper.setLongClickable(true);
	}

	interface HintIndexChangedListener {
		void onChange(int index);
	}

	private HintIndexChangedListener hintIndexChangedListener = new HintIndexChangedListener() {
		@Override
		public void onChange(int currentIndex) {
			// Resets every dot before focusing one. onFling keeps currentIndex between 0 and
			// COUNT_OF_HINTS - 1, so the array index is always in range.
			for (ImageView img : indicatorImages) {
				img.setImageResource(R.drawable.hint_indicator);
			}
			indicatorImages[currentIndex].setImageResource(R.drawable.hint_indicator_focus);
		}
	};

	private class HintGestureDetector extends
	        GestureDetector.SimpleOnGestureListener {
		/**
		 * Mirrors the flipper's displayed child, changing only together with showNext or
		 * showPrevious.
		 */
		private int currentIndex = 0;

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Fling left
			if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				viewFlipper.setInAnimation(AnimationUtils.inFromRightAnimation());
				viewFlipper.setOutAnimation(AnimationUtils.outToLeftAnimation());
				// The last page has no next image, so this fling ends the walkthrough the same way
				// a tap on hint_4 does.
				if (currentIndex >= COUNT_OF_HINTS - 1) {
					// 设置提示已经被浏览过
					userManager.setHintLooked(true);
					finish();
					// 如果需要强制转进欢迎动画,则迫使活动转到欢迎页面
					if (HintActivity.this.getIntent().getBooleanExtra(EXTRA_FORCE_SHOW_FIRSTTIME, true)) {
						startActivity(new Intent(getContext(), SplashActivity.class));
					}
				} else {
					viewFlipper.showNext();
					currentIndex++;
					hintIndexChangedListener.onChange(currentIndex);
				}
			} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				// Fling right
				viewFlipper.setInAnimation(AnimationUtils.inFromLeftAnimation());
				viewFlipper.setOutAnimation(AnimationUtils.outToRightAnimation());
				// On the first page a right fling only sets the animations and changes nothing
				// else.
				if (currentIndex > 0) {
					viewFlipper.showPrevious();
					currentIndex--;
					hintIndexChangedListener.onChange(currentIndex);
				}
			}
			return false;
		}
	}
}
