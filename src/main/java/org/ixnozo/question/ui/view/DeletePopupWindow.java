/*
 * Shows a white confirm/cancel popup. Cancel dismisses it, and the caller supplies the confirm
 * action. MODE_NO_BACKGROUND removes the background padding and hides the title.
 */
package org.ixnozo.question.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import org.ixnozo.question.R;

public class DeletePopupWindow extends PopupWindow {

	public static final int MODE_NO_BACKGROUND = 0;
	public static final int MODE_BACKGROUND = 1;
	
	private View contentView;
	private View confirmView;
	
	public DeletePopupWindow(Context context, int mode, int width) {
		super(context);
		setWidth(width);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setAnimationStyle(R.style.PopupAnimation);
		setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(android.R.color.white)));
		
		contentView = LayoutInflater.from(context).inflate(R.layout.delete_popup_window, null, false);
		// Any mode other than MODE_NO_BACKGROUND keeps the padding and the title.
		if (mode == MODE_NO_BACKGROUND) {
			contentView.findViewById(R.id.popupBackground).setPadding(0, 0, 0, 0);
			contentView.findViewById(R.id.popupTitle).setVisibility(View.GONE);
		}
		confirmView = contentView.findViewById(R.id.popupConfirm);
		View cancelView = contentView.findViewById(R.id.popupCancel);
		cancelView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (isShowing()) {
					dismiss();
				}
			}
		});
		
		setOutsideTouchable(true);
		setFocusable(true);
		setContentView(contentView);
	}

	public void showInCenter(View target) {
		// The content has not been laid out yet, so it is measured here to learn its height.
		contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int popupHeight = contentView.getMeasuredHeight();
		// For a 400 by 100 target with a 300 px wide, 60 px tall popup, deltax is 50 and deltay is
		// 100 - 20 = 80. The popup then spans 20 to 80 within the target, which centers it both
		// ways.
		int deltax = (target.getWidth() - getWidth()) / 2;
		int deltay = target.getHeight() - (target.getHeight() - popupHeight) / 2;
		showAsDropDown(target, deltax, -deltay);
	}
	
	@Override
	public void showAsDropDown(View target) {
		contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int deltax = (target.getWidth() - getWidth()) / 2;
		showAsDropDown(target, deltax, 0);
	}
	
	public void setConfirmOnClickListener(View.OnClickListener onClickListener) {
		confirmView.setOnClickListener(onClickListener);
	}
}
