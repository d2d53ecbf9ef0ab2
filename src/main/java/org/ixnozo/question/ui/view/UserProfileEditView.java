/*
 * Edit row for the user profile whose edit text uses the profile key text colour. It changes only
 * that colour, after the parent's own configuration.
 */
package org.ixnozo.question.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import org.ixnozo.question.R;

public class UserProfileEditView extends ProfileEditView {

	public UserProfileEditView(Context context) {
		super(context);
		setupView(context, null);
	}

	public UserProfileEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void configureView(LinearLayout contentView, TypedArray typedArray) {
		// The parent configures first, so the colour set next replaces whatever the parent gave
		// the edit text.
		super.configureView(contentView, typedArray);
		// The colour resource is read as a string and parsed. Color.parseColor throws
		// IllegalArgumentException if the string is not a form it accepts, such as #RRGGBB.
		getEditText().setTextColor(Color.parseColor(getResources().getString(R.color.userprofile_key_text_color)));
	}

}
