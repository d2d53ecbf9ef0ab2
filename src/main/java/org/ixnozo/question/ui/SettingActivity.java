/*
 * Settings screen built from bottom popups for photo auto-delete, report viewing, feedback and
 * upgrade checks, with a profile entry and a dial action in the navigation bar. onCreate sets the
 * layout and navigation once. onResume reruns setupUI, so the login-only items follow the current
 * login state each time the screen comes back. Each item click inflates a fresh
 * SettingPopupWindow. Feedback and upgrade checks run in DefaultAsyncTask subclasses that call
 * userManager and settingManager.
 */
package org.ixnozo.question.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.ixnozo.question.R;
import org.ixnozo.question.model.Upgrade;
import org.ixnozo.question.model.Version;
import org.ixnozo.question.ui.utils.DensityUtils;
import org.ixnozo.question.ui.utils.DialogUtils;
import org.ixnozo.question.ui.view.NavigationView;
import org.ixnozo.question.ui.view.SettingPopupWindow;

public class SettingActivity extends BaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);
		configureNavigationView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Running this on every resume is harmless for the listeners, because setOnClickListener
		// replaces the previous one instead of adding another.
		setupUI();
	}
	
	private void setupUI() {
		configureProfileItem();
		configAutoDeleteItem();
		configureViewReportItem();
		configureFeedbackItem();
		configureUpgradeItem();
	}
	
	private void configureProfileItem() {
		// GONE removes the profile entry from the layout entirely while no user is logged in.
		this.findViewById(R.id.profile).setVisibility(userManager.isLogined() ? View.VISIBLE : View.GONE);
		this.findViewById(R.id.profile).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getContext(), UserProfileActivity.class));
			}
		});
	}
	
	private void configureUpgradeItem() {
		this.findViewById(R.id.upgrade).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The window is shown first and its child views are looked up and filled
				// afterwards.
				final SettingPopupWindow window = new SettingPopupWindow(getContext(), R.layout.setting_upgrade_window).configureDismissView(R.id.cancel).showFromBottom(v);
				TextView versionTextView = (TextView)window.findViewById(R.id.version);
				TextView descriptionTextView = (TextView)window.findViewById(R.id.description);
				Version version = settingManager.getVersion();
				versionTextView.setText(version.getName());
				descriptionTextView.setText(version.getDescription());
				window.findViewById(R.id.checkUpgradeButton).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The popup closes before the check starts, so the upgrade dialog or the
						// latest-version alert appears on its own.
						window.dismiss();
						new FindUpgradeAsyncTask().start();
					}
				});
			}
		});
	
	}
	
	private void configureFeedbackItem() {
		this.findViewById(R.id.feedback).setVisibility(userManager.isLogined() ? View.VISIBLE : View.GONE);
		this.findViewById(R.id.feedback).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final SettingPopupWindow window = new SettingPopupWindow(getContext(), R.layout.setting_feedback_window).configureDismissView(R.id.cancel).showFromBottom(v);
				window.findViewById(R.id.feedbackButton).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						EditText editText = (EditText)window.findViewById(R.id.feebackContent);
						// The text is read at the moment of the click, and the window is handed to
						// the task so it can be closed after sending.
						new FeedbackAsyncTask(window, getValue(editText)).start();
					}
				});
			}
		});
	}
	
	private class FeedbackAsyncTask extends DefaultAsyncTask<Void, Boolean> {
		private SettingPopupWindow window;
		private String remark;
		protected FeedbackAsyncTask(SettingPopupWindow window, String remark) {
			super(getContext());
			this.window = window;
			this.remark = remark;
		}
		
		@Override
		protected Boolean runInBackground() throws Exception {
			return userManager.feedback(remark);
		}
		
		@Override
		protected void onComplete(Boolean result) {
			// Closes the feedback popup, then shows the thanks toast.
			window.dismiss();
			Toast.makeText(getContext(), "反馈成功,感谢您的参与", Toast.LENGTH_SHORT).show();
		}
	}
	
	private class FindUpgradeAsyncTask extends DefaultAsyncTask<Void, Upgrade> {
		protected FindUpgradeAsyncTask() {
			super(getContext());
		}
		
		@Override
		protected Upgrade runInBackground() throws Exception {
			return settingManager.findUpgrade();
		}
		
		@Override
		protected void onComplete(Upgrade result) {
			// A null result means no upgrade was found, which shows the latest-version alert;
			// anything else opens the upgrade dialog.
			if (result != null) {
				showUpgradeDialog(result);
			} else {
				DialogUtils.createAlertDialog(getContext(), "您使用的是最新的版本!");
			}
		}
	}
	
	private void configAutoDeleteItem() {
		this.findViewById(R.id.autoDelete).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final SettingPopupWindow window = new SettingPopupWindow(getContext(), R.layout.setting_delete_window);
				window.configureDismissView(R.id.cancel);
				View useAutoDeleteView = window.findViewById(R.id.useAutoDelete);
				// The current setting is read once, when the popup opens, only to highlight the
				// matching choice.
				boolean autoDelete = settingManager.isAutoDeletePhoto();
				useAutoDeleteView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						settingManager.setAutoDeletePhoto(true);
						window.dismiss();
					}
				});
				View notUseAutoDeleteView = window.findViewById(R.id.notUseAutoDelete);
				notUseAutoDeleteView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						settingManager.setAutoDeletePhoto(false);
						window.dismiss();
					}
				});
				// Only the currently active choice gets the orange background; the other keeps the
				// look from the layout.
				if (autoDelete) {
					useAutoDeleteView.setBackgroundResource(R.drawable.orange_button_selector);
				} else {
					notUseAutoDeleteView.setBackgroundResource(R.drawable.orange_button_selector);
				}
				// Shown only after both listeners and the highlight are in place.
				window.showFromBottom(v);
			}
		});
	}

	private void configureViewReportItem() {
		this.findViewById(R.id.viewReport).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The viewReport id is looked up again inside the popup's own layout, where it is
				// the button that opens the report page in a browser through ACTION_VIEW.
				new SettingPopupWindow(getContext(), R.layout.setting_viewreport_window).configureDismissView(R.id.cancel).showFromBottom(v).findViewById(R.id.viewReport).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://report.example")));
					}
				});
			}
		});
	}
	
	private void configureNavigationView() {
		NavigationView navigationView = (NavigationView) this.findViewById(R.id.navigationView);
		navigationView.bind(this);
		// Narrows the navigation bar's right view to 8 dp, converted to pixels for this screen's
		// density.
		navigationView.getRightView().getLayoutParams().width = DensityUtils.dip2px(getContext(), 8);
		View actionView = LayoutInflater.from(getContext()).inflate(R.layout.setting_dial_item, null, false);
		navigationView.addActionView(actionView, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_VIEW on a tel: URI opens the dialer with the number filled in and does
				// not place the call itself.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:4000000000")));
			}
		});
	}
}
