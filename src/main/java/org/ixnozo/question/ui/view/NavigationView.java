/*
 * Builds a title bar from an inflated layout with a left view, a title, a right image and an
 * action container. The title and the right image come from XML attributes. Action views are
 * appended to the container in call order and can be fetched back by index. bind turns the left
 * view into a control that finishes the given activity.
 */
package org.ixnozo.question.ui.view;

import android.app.Activity;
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
import org.ixnozo.question.ui.utils.DensityUtils;

public class NavigationView extends LinearLayout {

	private View leftView;
	private ImageView rightView;
	private TextView titleView;
	private ViewGroup actionViewGroup;

	public NavigationView(Context context) {
		super(context);
		setupView(context, null);
	}

	public NavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView(context, attrs);
	}

	private void setupView(Context context, AttributeSet attrs) {
		View delegate = LayoutInflater.from(getContext()).inflate(R.layout.navigation_view, null, false);
		leftView = delegate.findViewById(R.id.leftView);
		rightView = (ImageView) delegate.findViewById(R.id.rightView);
		titleView = (TextView) delegate.findViewById(R.id.titleView);
		actionViewGroup = (ViewGroup) delegate.findViewById(R.id.actionView);
		// The default 0 leaves no right image.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.org_ixnozo_question_ui_view_NavigationView);
		titleView.setText(typedArray.getString(R.styleable.org_ixnozo_question_ui_view_NavigationView_title));
		rightView.setImageResource(typedArray.getResourceId(R.styleable.org_ixnozo_question_ui_view_NavigationView_rightView, 0));
		typedArray.recycle();
		addView(delegate, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * The listener is optional here. The view keeps whatever layout params it already has.
	 */
	public void addActionView(View view, OnClickListener onClickListener) {
		actionViewGroup.addView(view);
		if (onClickListener != null) {
			view.setOnClickListener(onClickListener);
		}
	}
	
	/**
	 * The index counts every child of the container, spacers included. ViewGroup.getChildAt
	 * returns null when the index is out of range.
	 */
	public View getActionViewAtIndex(int index) {
		return actionViewGroup.getChildAt(index);
	}
	
	/**
	 * The selector is set as the background, not the image. Unlike the other overload, the
	 * listener is set even when it is null. The view is returned so the caller can change it
	 * later.
	 */
	public View addActionView(int selectorId, OnClickListener onClickListener) {
		ImageView view = new ImageView(getContext());
		view.setBackgroundResource(selectorId);
		view.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		actionViewGroup.addView(view);
		view.setOnClickListener(onClickListener);
		return view;
	}
	
	public void addTransparentView() {
		ImageView transparent = createTransparentImage();
		actionViewGroup.addView(transparent);
	}
	
	/**
	 * The spacer is 36 dp wide, with no content and no listener.
	 */
	private ImageView createTransparentImage() {
		ImageView transparent = new ImageView(getContext());
		transparent.setLayoutParams(new ViewGroup.LayoutParams(DensityUtils.dip2px(getContext(), 36), LayoutParams.WRAP_CONTENT));
		return transparent;
	}
	
	public View getLeftView() {
		return leftView;
	}

	public TextView getTitleView() {
		return titleView;
	}

	public ImageView getRightView() {
		return rightView;
	}
	
	/**
	 * This replaces any click listener already on the left view, and the listener keeps a
	 * reference to the activity.
	 */
	public void bind(final Activity activity) {
		leftView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				activity.finish();
			}
		});
	}

}
