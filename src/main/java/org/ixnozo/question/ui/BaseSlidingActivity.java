package org.ixnozo.question.ui;

import android.content.Context;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;

import org.ixnozo.question.R;
import org.ixnozo.question.ui.utils.DensityUtils;

/**
 * Sliding-menu screens. They do not get BaseActivity's managers or its title removal.
 */
public abstract class BaseSlidingActivity extends SlidingActivity{
	
	/**
	 * The menu opens from the right and covers a third of the screen width: 720px gives 240px.
	 */
	protected void configureSlidingMenu(int layoutId){
		setBehindContentView(layoutId);// 设置菜单布局
		SlidingMenu slidingMenu = getSlidingMenu();
		slidingMenu.setMode(SlidingMenu.RIGHT);// 右菜单
		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		// 设置侧边栏滑出部分的宽度
		slidingMenu.setBehindWidth(DensityUtils.getDeviceWidthPixels(getContext()) / 3);
		slidingMenu.setFadeDegree(0.35f);
	}
	
	protected Context getContext() {
		return this;
	}
}
