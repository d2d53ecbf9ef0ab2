/*
 * Builds a settings row: an icon and a text from XML attributes, stacked above a black separator
 * line. The orientation is set to vertical so that the separator falls under the row.
 */
package org.ixnozo.question.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.ixnozo.question.R;

public class SettingItemView extends LinearLayout {

	private ImageView imageView;
	private TextView textView;
	
	public SettingItemView(Context context) {
		super(context);
		setupView(context, null);
	}

	public SettingItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView(context, attrs);
	}
	
	private void setupView(Context context, AttributeSet attrs) {
		setOrientation(LinearLayout.VERTICAL);
		View delegate = LayoutInflater.from(getContext()).inflate(R.layout.setting_item, null, false);
		this.imageView = (ImageView) delegate.findViewById(R.id.imageView);
		this.textView = (TextView) delegate.findViewById(R.id.textView);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.org_ixnozo_question_ui_view_SettingItemView);
		// The default 0 leaves no image when the attribute is missing.
		imageView.setImageResource(typedArray.getResourceId(R.styleable.org_ixnozo_question_ui_view_SettingItemView_image, 0));
		textView.setText(typedArray.getString(R.styleable.org_ixnozo_question_ui_view_SettingItemView_text));
		typedArray.recycle();
		addView(delegate, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The separator is added after the row, so it is always the last child.
		addSeparator();
	}
	
	private void addSeparator() {
		ImageView view = new ImageView(getContext());
		// The height of 1 is in raw pixels, not dp.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
		view.setBackgroundColor(Color.BLACK);
		addView(view, params);
	}

	public ImageView getImageView() {
		return imageView;
	}
	/**
	 * This only replaces the reference returned by getImageView; the view already in the layout is
	 * not swapped. setTextView behaves the same way.
	 */
	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}
	public TextView getTextView() {
		return textView;
	}
	public void setTextView(TextView textView) {
		this.textView = textView;
	}
	
}
