/*
 * Shows each registration field from the User for review. The register button starts a background
 * task that calls UserManager to register and then log in. If the login succeeds, it stores the
 * credentials with remember, closes this screen and opens HomeActivity. If the login fails, the
 * screen stays open.
 */
package org.ixnozo.question.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import org.apache.commons.lang.StringUtils;
import org.ixnozo.question.DependencyFactory;
import org.ixnozo.question.R;
import org.ixnozo.question.core.injection.Dependency;
import org.ixnozo.question.manager.UserManager;
import org.ixnozo.question.model.User;
import org.ixnozo.question.ui.view.ProfileItemView;

/**
 * 预览所填写的个人信息并注册
 */
public class RegisterStep3Activity extends BaseActivity {

	private User user;
	@Dependency
	private UserManager userManager = DependencyFactory.getInstance().getUserManager();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.register_step3_activity);
		this.user = createUserFromIntent();
		setProfileItemViewText(R.id.usernameView, user.getUsername());
		setProfileItemViewText(R.id.passwordView, user.getPassword());
		setProfileItemViewText(R.id.nameView, user.getName());
		// The grade description is trimmed, with null turned into "", and is followed by the
		// classroom and "班"; classroom "3" yields the description, then "3", then "班".
		setProfileItemViewText(R.id.gradeAndClassView,StringUtils.trimToEmpty(user.getGrade().getDescription()) + user.getClassroom() + "班");
		setProfileItemViewText(R.id.studentMobileView, user.getMobileOfStudent());
		setProfileItemViewText(R.id.parentMobileView, user.getMobileOfParent());
		setProfileItemViewText(R.id.serviceCodeView, user.getServiceCode());
		setFinishActivity(findViewById(R.id.backView));
		this.findViewById(R.id.registerButton).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new RegisterAsyncTask().start();
			}
		});
	}
	
	private void setProfileItemViewText(int resourceId, String text) {
		ProfileItemView profileItemView = (ProfileItemView)findViewById(resourceId);
		// trimToEmpty makes a null field show as empty text instead of the word null.
		profileItemView.getTextView().setText(StringUtils.trimToEmpty(text));
	}
	
	private class RegisterAsyncTask extends DefaultAsyncTask<Void, Boolean>{
		protected RegisterAsyncTask() {
			super(getContext());
		}
		
		@Override
		protected Boolean runInBackground() throws Exception {
			// Login runs only after register returns; an exception from register ends the method
			// before login.
			userManager.register(user);
			return userManager.login(user.getUsername(), user.getPassword());
		}
		
		@Override
		protected void onComplete(Boolean result) {
			if (result) {
				// finish comes before HomeActivity starts, so Back from Home does not return to
				// this review screen.
				userManager.remember(user.getUsername(), user.getPassword());
				finish();
				startActivity(new Intent(getContext(), HomeActivity.class));
			}
		}
	}
}
