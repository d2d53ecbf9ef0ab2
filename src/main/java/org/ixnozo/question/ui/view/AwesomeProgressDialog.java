/*
 * Overlays an upload or delete progress bar on a given RelativeLayout. It has an expanded bar,
 * whose foreground image widens step by step next to a "label step/total" text, and a small square
 * collapsed button. Tapping either one swaps to the other. Call setTotal or reset before increase.
 * increase may be called from any thread; it posts the new step to a Handler, which redraws on the
 * thread that built the object.
 */
package org.ixnozo.question.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.ixnozo.question.R;
import org.ixnozo.question.ui.utils.DensityUtils;

public class AwesomeProgressDialog {

	private Context context;
	private RelativeLayout parent;
	private View collapseView;
	private View expandView;
	private ImageView foreground;
	private TextView textView;
	private int width;
	private int unit;
	private int total;
	private int current = 0;
	/**
	 * The label prefix. switchAsDeletion replaces it, and reset with deletion false leaves
	 * whatever prefix is current.
	 */
	private String message = "上传中 ";
	
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so the UI updates
	 * run there.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			setExpandForegroundWidth(msg.what);
		}
		
	};
	
	public AwesomeProgressDialog(Context context, RelativeLayout parent) {
		this.context = context;
		this.parent = parent;
		setupUI();
	}
	
	/**
	 * If dip2px returns 216 for a 720 px bar with total 5, unit is 100. Step 3 then gives 300 px,
	 * and step 5 gives the full 720 px, covering the remainder that integer division dropped.
	 */
	private void setExpandForegroundWidth(int step) {
		if (step == total) {
			foreground.getLayoutParams().width = width;
		} else {
			foreground.getLayoutParams().width = unit * step;
		}
		textView.setText(message + step + "/" + total);
	}
	
	private void setupUI() {
		// The bar is two thirds of the device width, and its height is a sixth of that. A 1080 px
		// screen gives 720 by 120.
		width = (int) (DensityUtils.getDeviceWidthPixels(context) / 1.5);
		int height = width / 6;
		configureCollapseView(height);
		configureExpandView(width, height);
	}

	private void configureCollapseView(int height) {
		collapseView = LayoutInflater.from(context).inflate(R.layout.awesome_progress_dialog_collapse, null, false);
		// The collapsed view is a height-by-height square with no horizontal rule, raised one bar
		// height above the bottom like the expanded bar.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(height, height);
		params.bottomMargin = height;
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		collapseView.setVisibility(View.GONE);
		collapseView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				expand();
			}
		});
		parent.addView(collapseView, params);
	}

	private void configureExpandView(int width, int height) {
		expandView = LayoutInflater.from(context).inflate(R.layout.awesome_progress_dialog_expand, null, false);
		foreground = (ImageView) expandView.findViewById(R.id.expandForeground);
		textView = (TextView) expandView.findViewById(R.id.expandTextView);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.bottomMargin = height;
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		expandView.setVisibility(View.GONE);
		expandView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				collapse();
			}
		});
		parent.addView(expandView, params);
	}

	public void showProgress() {
		collapseView.setVisibility(View.GONE);
		expandView.setVisibility(View.VISIBLE);
	}

	public void dismiss() {
		collapseView.setVisibility(View.GONE);
		expandView.setVisibility(View.GONE);
	}

	public void setTotal(int total) {
		this.total = total;
		// Integer division over the width minus 72 dp. A total of 0 throws ArithmeticException.
		unit = (width - DensityUtils.dip2px(context, 72)) / total;
	}

	/**
	 * Synchronized so that concurrent callers each get a distinct step number.
	 */
	public synchronized void increase() {
		Message msg = new Message();
		msg.what = ++current;
		handler.sendMessage(msg);
	}

	public void switchAsDeletion() {
		message = "删除中 ";
	}

	public boolean isShowing() {
		return expandView.getVisibility() == View.VISIBLE;
	}

	public void collapse() {
		collapseView.setVisibility(View.VISIBLE);
		expandView.setVisibility(View.GONE);
	}

	public void expand() {
		collapseView.setVisibility(View.GONE);
		expandView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * setTotal runs first so that the unit is correct before the current step is drawn. Storing
	 * current makes the next increase continue from current + 1. This draws directly, so call it
	 * on the handler's thread.
	 */
	public void reset(int total, int current, boolean deletion) {
		setTotal(total);
		setExpandForegroundWidth(current);
		this.current = current;
		if (deletion) {
			switchAsDeletion();
		}
	}

	public void destroy() {
		parent.removeView(collapseView);
		parent.removeView(expandView);
	}

}
