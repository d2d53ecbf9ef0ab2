/*
 * Shows the signed-in user's profile as read-only rows, logs out in the background, and opens the
 * edit screen from the right navigation button. When the edit screen returns RESULT_OK, the rows
 * are filled again from the user manager, so edits show without restarting this screen. After
 * logout this screen sends RESULT_OK back to its caller and closes.
 */
package org.ixnozo.question.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.apache.commons.lang.StringUtils;
import org.ixnozo.question.DependencyFactory;
import org.ixnozo.question.R;
import org.ixnozo.question.manager.UserManager;
import org.ixnozo.question.model.User;
import org.ixnozo.question.ui.view.NavigationView;
import org.ixnozo.question.ui.view.UserProfileItemView;

public class UserProfileActivity extends BaseActivity {

	private UserManager userManager = DependencyFactory.getInstance().getUserManager();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_profile_activity);

		buildUI();

		findViewById(R.id.logoutButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new LogoutAsyncTask().start();
			}
		});

		configureNavigationView();
	}

	private void buildUI() {
		User currentUser = userManager.getCurrentUser();
		// With no current user the rows are left as the layout defines them.
		if (currentUser != null) {
			setUserProfileItemViewText(R.id.usernameView, currentUser.getUsername());
			setUserProfileItemViewText(R.id.nameView, currentUser.getName());
			setUserProfileItemViewText(R.id.gradeAndClassView, currentUser.getGradeDescription());
			setUserProfileItemViewText(R.id.studentMobileView, currentUser.getMobileOfStudent());
			setUserProfileItemViewText(R.id.serviceCodeView, currentUser.getServiceCode());
		}
	}

	private void setUserProfileItemViewText(int id, String value) {
		UserProfileItemView view = (UserProfileItemView) findViewById(id);
		// trimToEmpty turns null into an empty string and strips outer spaces, so a missing field
		// shows as blank.
		view.getTextView().setText(StringUtils.trimToEmpty(value));
	}

	private void configureNavigationView() {
		NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);
		navigationView.bind(this);
		navigationView.getRightView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getContext(), UserProfileEditActivity.class),
						REQ_UPDATE_PROFILE);
			}
		});

	}

	private class LogoutAsyncTask extends DefaultAsyncTask<Void, Void> {

		protected LogoutAsyncTask() {
			super(getContext());
		}

		@Override
		protected Void runInBackground() throws Exception {
			// Runs off the UI thread; the result and finish happen only in onComplete, after
			// logout has returned.
			userManager.logout();
			return null;
		}

		@Override
		protected void onComplete(Void result) {
			super.onComplete(result);

			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other requests or a cancelled edit leave the rows as they are.
		if (resultCode == RESULT_OK && requestCode == REQ_UPDATE_PROFILE) {
			buildUI();
		}
	}
}
