/*
 * Adds a right-side sliding menu to BaseActivity screens; a subclass supplies the menu layout
 * through configureSlidingMenu.
 */
package org.ixnozo.question.ui;

import android.content.Context;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.ixnozo.question.R;
import org.ixnozo.question.ui.utils.DensityUtils;

/**
 * Screens with a sliding menu beside BaseActivity's managers and photo flow.
 */
public abstract class BaseSlidingActivity extends BaseActivity{
	
	private SlidingMenu slidingMenu;
	
	/**
	 * getSlidingMenu returns null until a subclass calls this method. The behind width is a third
	 * of the screen width by integer division, so 1080 px gives 360.
	 */
	protected void configureSlidingMenu(int layoutId){
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMenu(layoutId);// 设置菜单布局
		slidingMenu.attachToActivity(this);
		slidingMenu.setMode(SlidingMenu.RIGHT);// 右菜单
		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		// 设置侧边栏滑出部分的宽度
		slidingMenu.setBehindWidth(DensityUtils.getDeviceWidthPixels(getContext()) / 3);
		slidingMenu.setFadeDegree(0.35f);
	}
	
	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}
	
	protected Context getContext() {
		return this;
	}
}
