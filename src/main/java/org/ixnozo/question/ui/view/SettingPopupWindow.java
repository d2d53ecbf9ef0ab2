/*
 * Wraps any given layout in a full-width white popup that shows at the bottom of the window. The
 * configure and show methods return this, so calls can be chained.
 */
package org.ixnozo.question.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import org.ixnozo.question.R;

public class SettingPopupWindow extends PopupWindow {

	private View contentView;
	
	public SettingPopupWindow(Context context, int layoutResourceId) {
		super(context);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setAnimationStyle(R.style.PopupFromBottomAnimation);
		contentView = LayoutInflater.from(context).inflate(layoutResourceId, null, false);
		
		setOutsideTouchable(true);
        setFocusable(true);
        setContentView(contentView);
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(android.R.color.white)));
	}
	
	@Override
	public void dismiss() {
		if (isShowing()) {
			super.dismiss();
		}
	}
	
	/**
	 * The id must exist in the inflated layout, or findViewById returns null and this throws
	 * NullPointerException.
	 */
	public SettingPopupWindow configureDismissView(int id) {
		contentView.findViewById(id).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return this;
	}
	
	public SettingPopupWindow showFromBottom(View anchor) {
		// With Gravity.BOTTOM the anchor supplies only the window token. The popup sits at the
		// bottom edge whatever the anchor's position.
		showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
		return this;
	}
	
	/**
	 * This searches only the popup's own content, so views in the layout passed to the constructor
	 * are reachable by id.
	 */
	public View findViewById(int id) {
		return contentView.findViewById(id);
	}
	
	
}
