/*
 * Shows a popup grid of six coloured tiles. Five tiles carry a Category and ask the owning
 * BaseActivity to take an image for it. The tile with no category asks the activity to pick an
 * existing image. Any tap then closes the popup. The constructor fills metroUIItems through
 * setActivity and hangs TakePhotoGridAdapter on the grid. The adapter reads that list on every
 * call and sizes each cell from the window's own width and height.
 */
package org.ixnozo.question.ui.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.ixnozo.question.R;
import org.ixnozo.question.model.Category;
import org.ixnozo.question.ui.BaseActivity;

public class TakePhotoPopupWindow extends PopupWindow {

	private Context context;
	private List<MetroUIItem> metroUIItems = new ArrayList<MetroUIItem>();

	public TakePhotoPopupWindow(Context context, int height, BaseActivity activity) {
		super(context);
		this.context = context;
		setHeight(height);
		// Width is two thirds of the height, so 600 gives 400. The adapter's half-width,
		// third-height cells then come out square, 200 by 200.
		setWidth(height * 2 / 3);
		setAnimationStyle(R.style.PopupAnimation);
		// Fills metroUIItems, which the adapter reads by position. The order of additions here is
		// the order of tiles in the grid.
		setActivity(activity);
		
		View contentView = LayoutInflater.from(context).inflate(R.layout.take_photo_grid, null, false);
		GridView gridView = (GridView) contentView.findViewById(R.id.gridview);
		gridView.setAdapter(new TakePhotoGridAdapter());
		
        setOutsideTouchable(true);
        setFocusable(true);
		setContentView(contentView);
		// White fills the window behind and between the tiles.
		setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(android.R.color.white)));
	}
	
	/**
	 * Chooses the action from the tile's category at click time. A null category means picking an
	 * image instead of taking one.
	 */
	private View.OnClickListener createOnClickListener(final BaseActivity activity, final MetroUIItem item) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Category category = item.getCategory();
				if (category != null) {
					activity.takeImage(category);
				} else {
					activity.pickImage();
				}
				// Closes the popup after either action, through the guarded dismiss below.
				TakePhotoPopupWindow.this.dismiss();
			}
		};
	}
	
	/**
	 * Builds the six tiles in fixed order, each with its own colour, icon, label and listener. The
	 * listener closes over its own item. Only xiangce is left without a category, so only it
	 * routes to pickImage.
	 */
	private void setActivity(BaseActivity activity) {
		MetroUIItem wuli = new MetroUIItem();
		wuli.setColorId(R.color.home_wuli);
		wuli.setIcon(R.drawable.icon_wuli);
		wuli.setText("物理");
		wuli.setCategory(Category.WULI);
		wuli.setOnClickListener(createOnClickListener(activity, wuli));
		metroUIItems.add(wuli);
		
		MetroUIItem shuxue = new MetroUIItem();
		shuxue.setColorId(R.color.home_shuxue);
		shuxue.setIcon(R.drawable.icon_shuxu);
		shuxue.setText("数学");
		shuxue.setCategory(Category.SHUXUE);
		shuxue.setOnClickListener(createOnClickListener(activity, shuxue));
		metroUIItems.add(shuxue);
		
		MetroUIItem huaxue = new MetroUIItem();
		huaxue.setColorId(R.color.home_huaxue);
		huaxue.setIcon(R.drawable.icon_huaxue);
		huaxue.setText("化学");
		huaxue.setCategory(Category.HUAXUE);
		huaxue.setOnClickListener(createOnClickListener(activity, huaxue));
		metroUIItems.add(huaxue);
		
		MetroUIItem yingyu = new MetroUIItem();
		yingyu.setColorId(R.color.home_yingyu);
		yingyu.setIcon(R.drawable.icon_yingyu);
		yingyu.setText("英语");
		yingyu.setCategory(Category.YINGYU);
		yingyu.setOnClickListener(createOnClickListener(activity, yingyu));
		metroUIItems.add(yingyu);
		
		MetroUIItem xiangce = new MetroUIItem();
		xiangce.setColorId(R.color.home_xiangce);
		xiangce.setIcon(R.drawable.icon_xiangce);
		xiangce.setText("相册");
		xiangce.setOnClickListener(createOnClickListener(activity, xiangce));
		metroUIItems.add(xiangce);
		
		MetroUIItem yuwen = new MetroUIItem();
		yuwen.setColorId(R.color.home_yuwen);
		yuwen.setIcon(R.drawable.icon_yuwen);
		yuwen.setText("语文");
		yuwen.setCategory(Category.YUWEN);
		yuwen.setOnClickListener(createOnClickListener(activity, yuwen));
		metroUIItems.add(yuwen);
		
	}
	
	/**
	 * Places the popup against the right edge of the anchor's window with gravity RIGHT, not under
	 * the anchor itself. The anchor's laid-out height is the vertical offset.
	 */
	public void showAsDropDown(View view) {
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED); 
		this.showAtLocation(view, Gravity.RIGHT, 0, view.getHeight());
	}
	
	@Override
	public void dismiss() {
		if (isShowing())
			super.dismiss();
	}
	
	/**
	 * Maps grid positions directly onto metroUIItems indices, and uses the position as the item
	 * id.
	 */
	private class TakePhotoGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return TakePhotoPopupWindow.this.metroUIItems.size();
		}

		@Override
		public Object getItem(int position) {
			return metroUIItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * The two states exclude each other, so their order does not matter.
		 */
		protected Drawable createBackgroundDrawable(int colorId) {
		    StateListDrawable bg = new StateListDrawable();
		    // A negated state attribute means "not pressed", so the item's own colour shows at
		    // rest and home_pressed shows while touched.
		    bg.addState(new int[] { - android.R.attr.state_pressed }, new ColorDrawable(
		        	TakePhotoPopupWindow.this.context.getResources().getColor(colorId)));
		    bg.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(
		        	TakePhotoPopupWindow.this.context.getResources().getColor(R.color.home_pressed)));
		    return bg;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MetroUIItem metroUIItem = (MetroUIItem) getItem(position);
			LayoutInflater inflater = LayoutInflater.from(TakePhotoPopupWindow.this.context);
			convertView = inflater.inflate(R.layout.take_photo_item, null, false);
			
			ImageView imageView = (ImageView) convertView.findViewById(R.id.itemIcon);
			TextView textView = (TextView) convertView.findViewById(R.id.itemText);
			imageView.setImageDrawable(TakePhotoPopupWindow.this.context.getResources().getDrawable(metroUIItem.getIcon()));
			textView.setText(metroUIItem.getText());
			convertView.setBackgroundDrawable(createBackgroundDrawable(metroUIItem.getColorId()));
			convertView.setOnClickListener(metroUIItem.getOnClickListener());
			
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					TakePhotoPopupWindow.this.getWidth() / 2, TakePhotoPopupWindow.this.getHeight() / 3);
			convertView.setLayoutParams(params);
			return convertView;
		}
		
	}
	
	/**
	 * Holds one tile's resource ids, label, listener and optional category.
	 */
	private class MetroUIItem {
		private int colorId;
		private int icon;
		private String text;
		private View.OnClickListener onClickListener;
		private Category category;

		private int getColorId() {
			return colorId;
		}

		private void setColorId(int colorId) {
			this.colorId = colorId;
		}
		
		private int getIcon() {
			return icon;
		}

		private void setIcon(int icon) {
			this.icon = icon;
		}

		private String getText() {
			return text;
		}

		private void setText(String text) {
			this.text = text;
		}

		private View.OnClickListener getOnClickListener() {
			return onClickListener;
		}

		private void setOnClickListener(View.OnClickListener onClickListener) {
			this.onClickListener = onClickListener;
		}

		private Category getCategory() {
			return category;
		}

		private void setCategory(Category category) {
			this.category = category;
		}
		
	}

}
