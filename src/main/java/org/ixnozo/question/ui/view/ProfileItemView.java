/*
 * Inflates a label/value row and fills both texts from XML attributes. Getters let callers change
 * either text at runtime.
 */
package org.ixnozo.question.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.ixnozo.question.R;

/**
 * Read-only label/value row, filled from the key and value attributes.
 */
public class ProfileItemView extends LinearLayout {

	/**
	 * The inflated root is protected so that subclasses can reach other parts of the layout.
	 */
	protected View delegate;
	private TextView labelView;
	private TextView textView;

	public ProfileItemView(Context context) {
		super(context);
		setupView(context, null);
	}
	
	public ProfileItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView(context, attrs);
	}

	private void setupView(Context context, AttributeSet attrs) {
		delegate = LayoutInflater.from(getContext()).inflate(R.layout.profile_info_item, null, false);
		labelView = (TextView) delegate.findViewById(R.id.labelView);
		textView = (TextView) delegate.findViewById(R.id.textView);
		// With the one-argument constructor attrs is null, both strings come back null, and the
		// row shows empty texts.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.org_ixnozo_question_ui_view_ProfileItemView);
		labelView.setText(typedArray.getString(R.styleable.org_ixnozo_question_ui_view_ProfileItemView_key));
		textView.setText(typedArray.getString(R.styleable.org_ixnozo_question_ui_view_ProfileItemView_value));
		typedArray.recycle();
		addView(delegate, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	public TextView getLabelView() {
		return labelView;
	}

	public TextView getTextView() {
		return textView;
	}

}
