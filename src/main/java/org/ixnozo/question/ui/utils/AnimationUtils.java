/*
 * Builds 300 ms horizontal slides measured in parent widths: 1 is one width to the right, -1 one
 * width to the left, 0 the resting place. Pairing inFromRight with outToLeft moves the content
 * leftward.
 */
package org.ixnozo.question.ui.utils;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * The slides of a ViewFlipper page: in from one side, out to the other.
 */
public class AnimationUtils {

	private static Animation slide(float fromX, float toX) {
		// Y is 0 at both ends, so only the horizontal position animates.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX,
				Animation.RELATIVE_TO_PARENT, toX, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
		animation.setDuration(300);
		return animation;
	}

	public static Animation inFromRightAnimation() {
		return slide(1, 0);
	}

	public static Animation outToLeftAnimation() {
		return slide(0, -1);
	}

	public static Animation inFromLeftAnimation() {
		return slide(-1, 0);
	}

	public static Animation outToRightAnimation() {
		return slide(0, 1);
	}
}
