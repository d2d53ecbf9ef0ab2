/*
 * Profile display row with a fixed 180 dp label, a label in the profile key colour, white value
 * text, and a bottom-line background on the delegate view. Both constructors apply this styling
 * right after the parent constructor runs.
 */
package org.ixnozo.question.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import org.ixnozo.question.R;
import org.ixnozo.question.ui.utils.DensityUtils;

public class UserProfileItemView extends ProfileItemView {

	public UserProfileItemView(Context context) {
		super(context);
		setupView(context, null);
	}
	
	public UserProfileItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView(context, attrs);
	}
	
	private void setupView(Context context, AttributeSet attrs) {
		// Converts 180 dp to pixels for this screen. It edits the label's existing layout params
		// in place, so the label must already have them.
		getLabelView().getLayoutParams().width = DensityUtils.dip2px(getContext(), 180);
		getLabelView().setTextColor(Color.parseColor(getResources().getString(R.color.userprofile_key_text_color)));
		getTextView().setTextColor(Color.WHITE);
		// The background is set on the inherited delegate view, not on this view.
		delegate.setBackgroundResource(R.drawable.user_profile_bottom_line_shape);
	}

}
