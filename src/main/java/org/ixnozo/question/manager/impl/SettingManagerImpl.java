/*
 * Reads and writes app settings. The auto-delete-photo flag lives in SharedPreferences, and
 * version data comes from the Android package manager. findUpgrade sends the installed version
 * name to the server through HttpManager.
 */
package org.ixnozo.question.manager.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.ixnozo.question.core.injection.Dependency;
import org.ixnozo.question.manager.HttpManager;
import org.ixnozo.question.manager.SettingManager;
import org.ixnozo.question.model.Upgrade;
import org.ixnozo.question.model.Version;

public class SettingManagerImpl extends BaseManager implements SettingManager {
	private Context context;
	public static final String AUTO_DELETE_PHOTO = "auto_delete_photo";
	@Dependency
	protected HttpManager httpManager;
	@Dependency
	protected SharedPreferences sharedPreferences;

	public SettingManagerImpl(Context context) {
		this.context = context;
	}

	@Override
	public void setAutoDeletePhoto(boolean autoDeletePhoto) {
		// commit writes synchronously, so isAutoDeletePhoto sees the new value immediately.
		sharedPreferences.edit().putBoolean(AUTO_DELETE_PHOTO, autoDeletePhoto).commit();
	}

	@Override
	public boolean isAutoDeletePhoto() {
		// Defaults to false until the user changes the setting.
		return sharedPreferences.getBoolean(AUTO_DELETE_PHOTO, false);
	}

	@Override
	public Upgrade findUpgrade() {
		// Index 1 of getPackageVersion is the version name.
		return httpManager.findUpgrade(getPackageVersion()[1]);
	}

	@Override
	public Version getVersion() {
		Version version = new Version();
		String[] values = getPackageVersion();
		version.setCode(values[0]);
		version.setName(values[1]);
		version.setDescription(StringUtils.join(Arrays.asList("大幅优化UI和用户体验", "增加注册登录功能", "增加消息功能"), ","));
		return version;
	}

	/**
	 * Returns the version code and version name, or null if they cannot be read.
	 */
	private String[] getPackageVersion() {
		String[] versions = null;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			// Index 0 holds versionCode as a string and index 1 holds versionName; callers depend
			// on this order.
			versions = new String[] { String.valueOf(pi.versionCode), pi.versionName };
		} catch (Exception e) {
			Log.e("XKB", "不能获取软件版本信息");
		}
		return versions;
	}
}
