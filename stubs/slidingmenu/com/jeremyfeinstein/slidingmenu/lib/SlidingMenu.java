/*
 * Stand-in for the SlidingMenu library, which no package registry serves: a small working menu
 * with only the members this app calls, written from its callers (BaseSlidingActivity and the two
 * sliding screens). While open, the menu lies at the chosen edge at the behind width, with the
 * shadow drawable beside it at the shadow width, over the content dimmed by the fade degree; a tap
 * on the dimmed content closes it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Opens and closes instantly by switching its own visibility, with no sliding, dragging or
 * animation, unlike the library's SlidingMenu, which slides the menu into view.
 */
public class SlidingMenu extends FrameLayout {

	public static final int RIGHT = 1;

	private View fadeView;
	private ImageView shadowView;
	private View menuView;
	private int gravity = Gravity.LEFT;
	private int behindWidth;
	private int shadowWidth;

	public SlidingMenu(Context context) {
		super(context);
		fadeView = new View(context);
		fadeView.setBackgroundColor(Color.BLACK);
		fadeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showContent(true);
			}
		});
		addView(fadeView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		shadowView = new ImageView(context);
		shadowView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(shadowView);
		setVisibility(GONE);
	}

	public void setMenu(int layoutId) {
		menuView = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
		menuView.setClickable(true);
		addView(menuView);
		arrange();
	}

	/**
	 * Lays the menu over the activity's content, closed.
	 */
	public void attachToActivity(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMode(int mode) {
		gravity = mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT;
		arrange();
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		arrange();
	}

	public void setShadowDrawable(int resId) {
		shadowView.setImageResource(resId);
	}

	public void setBehindWidth(int width) {
		behindWidth = width;
		arrange();
	}

	public void setFadeDegree(float degree) {
		fadeView.setAlpha(degree);
	}

	public void toggle() {
		if (getVisibility() == VISIBLE) {
			showContent(true);
		} else {
			setVisibility(VISIBLE);
		}
	}

	/**
	 * The animate flag is ignored here; the library slides the content back into place when it is
	 * true.
	 */
	public void showContent(boolean animate) {
		setVisibility(GONE);
	}

	private void arrange() {
		if (menuView != null) {
			menuView.setLayoutParams(new LayoutParams(behindWidth, LayoutParams.MATCH_PARENT, gravity));
		}
		LayoutParams shadowParams = new LayoutParams(shadowWidth, LayoutParams.MATCH_PARENT, gravity);
		boolean right = gravity == Gravity.RIGHT;
		shadowParams.setMargins(right ? 0 : behindWidth, 0, right ? behindWidth : 0, 0);
		shadowView.setLayoutParams(shadowParams);
	}
}
