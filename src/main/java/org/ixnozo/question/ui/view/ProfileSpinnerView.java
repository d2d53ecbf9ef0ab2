/*
 * A form row variant that adds two spinners, grade then class, to the content area. It reads no
 * attributes from the array. Neither spinner is given items here, so callers fill them through the
 * getters.
 */
package org.ixnozo.question.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.ixnozo.question.R;

public class ProfileSpinnerView extends AbstractProfileEditView {

	/**
	 * Both spinners are assigned during the superclass constructor, so they must stay without
	 * initializers.
	 */
	private Spinner gradeSpinner;
	private Spinner classSpinner;
	
	public ProfileSpinnerView(Context context) {
		super(context);
	}
	
	public ProfileSpinnerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void configureView(LinearLayout contentView, TypedArray typedArray) {
		// Two separate inflations of one layout give two independent Spinner instances.
		this.gradeSpinner = (Spinner) LayoutInflater.from(getContext()).inflate(R.layout.profile_spinner, null, false);
		this.classSpinner = (Spinner) LayoutInflater.from(getContext()).inflate(R.layout.profile_spinner, null, false);
		contentView.addView(gradeSpinner, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		contentView.addView(classSpinner, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public Spinner getGradeSpinner() {
		return gradeSpinner;
	}

	public Spinner getClassSpinner() {
		return classSpinner;
	}
	
}
