/*
 * Builds a labeled form row and leaves the input widget to a subclass. It inflates a shared layout
 * holding a label, a content container, a check image, an error text and a help text. It fills the
 * three texts from XML attributes, then passes the content container and the still-open attribute
 * array to configureView, and recycles the array after that hook returns. Getters expose each
 * inner view so callers can show errors or marks at runtime.
 */
package org.ixnozo.question.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.ixnozo.question.R;

public abstract class AbstractProfileEditView extends LinearLayout {

	private TextView labelView;
	private LinearLayout contentView;
	private ImageView correctView;
	private TextView errorView;
	private TextView helpView;

	public AbstractProfileEditView(Context context) {
		super(context);
		setupView(context, null);
	}

	public AbstractProfileEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView(context, attrs);
	}

	/**
	 * This runs inside the superclass constructor, so subclass field initializers run after it and
	 * would overwrite anything configureView assigned. The subclasses shown declare those fields
	 * without initializers. With the one-argument constructor attrs is null, getString yields
	 * null, and the three texts stay empty.
	 */
	protected void setupView(Context context, AttributeSet attrs) {
		// The layout is inflated without a parent, so its root layout params are not applied;
		// addView at the end supplies WRAP_CONTENT instead.
		View delegate = LayoutInflater.from(getContext()).inflate(R.layout.profile_editview, null, false);
		labelView = (TextView) delegate.findViewById(R.id.labelView);
		contentView = (LinearLayout) delegate.findViewById(R.id.contentView);
		correctView = (ImageView) delegate.findViewById(R.id.correctView);
		errorView = (TextView) delegate.findViewById(R.id.errorTextview);
		helpView = (TextView) delegate.findViewById(R.id.helpTextview);
		// The type attribute is left for configureView to read.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.org_ixnozo_question_ui_view_ProfileEditView);
		labelView.setText(typedArray.getString(R.styleable.org_ixnozo_question_ui_view_ProfileEditView_label));
		errorView.setText(typedArray.getString(R.styleable.org_ixnozo_question_ui_view_ProfileEditView_error));
		helpView.setText(typedArray.getString(R.styleable.org_ixnozo_question_ui_view_ProfileEditView_help));
		// The label is already set at this point, so subclasses can read it, for example to use it
		// as a hint.
		configureView(contentView, typedArray);
		typedArray.recycle();
		// The delegate is attached only after the subclass has filled the content container.
		addView(delegate, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
	
	public TextView getLabelView() {
		return labelView;
	}

	public LinearLayout getContentView() {
		return contentView;
	}

	public ImageView getCorrectView() {
		return correctView;
	}

	public TextView getErrorView() {
		return errorView;
	}

	public TextView getHelpView() {
		return helpView;
	}
	
	/**
	 * Implementations add their widgets to contentView and may read typedArray, but must not
	 * recycle or keep it, because the caller recycles it right after this returns.
	 */
	protected abstract void configureView(LinearLayout contentView, TypedArray typedArray);
}
