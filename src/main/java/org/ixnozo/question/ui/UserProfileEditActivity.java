/*
 * Edits the signed-in user's password, grade, class, student mobile and service code. On confirm
 * the form is validated, the new values are written into the current user object, and a login
 * check runs. If the check passes, the profile update runs at once; if not, the login screen
 * opens, and a RESULT_OK from it starts the same update. A finished update returns RESULT_OK and
 * closes, which makes the profile screen reload its rows.
 */
package org.ixnozo.question.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import org.apache.commons.lang.StringUtils;
import org.ixnozo.question.DependencyFactory;
import org.ixnozo.question.R;
import org.ixnozo.question.manager.UserManager;
import org.ixnozo.question.model.Grade;
import org.ixnozo.question.model.User;
import org.ixnozo.question.ui.validator.ProfileEditViewValidator;
import org.ixnozo.question.ui.validator.Rule;
import org.ixnozo.question.ui.view.ProfileEditView;
import org.ixnozo.question.ui.view.ProfileSpinnerView;

public class UserProfileEditActivity extends BaseActivity {

	private UserManager userManager = DependencyFactory.getInstance().getUserManager();

	private User currentUser;

	private ProfileEditView originalPasswordView;
	private ProfileEditView passwordView;
	private ProfileEditView passwordAgainView;

	private ProfileSpinnerView gradeAndClassView;

	private ProfileEditView studentMobileView;
	private ProfileEditView serviceCodeView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_profile_edit_activity);

		findViewById(R.id.backView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		currentUser = userManager.getCurrentUser();
		originalPasswordView = (ProfileEditView) findViewById(R.id.originalPasswordView);
		passwordView = (ProfileEditView) findViewById(R.id.passwordView);
		passwordAgainView = (ProfileEditView) findViewById(R.id.passwordAgainView);
		gradeAndClassView = (ProfileSpinnerView) findViewById(R.id.gradeAndClassView);
		studentMobileView = (ProfileEditView) findViewById(R.id.studentMobileView);
		serviceCodeView = (ProfileEditView) findViewById(R.id.serviceCodeView);

		populateGrade(gradeAndClassView.getGradeSpinner());
		populateClass(gradeAndClassView.getClassSpinner());

		if (currentUser != null) {
			passwordView.getEditText().setText(StringUtils.trimToEmpty(currentUser.getPassword()));
			passwordAgainView.getEditText().setText(StringUtils.trimToEmpty(currentUser.getPassword()));
			if (currentUser.getGrade() != null) {
				// The grade spinner position is taken to equal the enum ordinal; saving reads it
				// back the same way through Grade.values().
				gradeAndClassView.getGradeSpinner().setSelection(currentUser.getGrade().ordinal());
			}
			if (StringUtils.isNotBlank(currentUser.getClassroom()) && StringUtils.isNumeric(currentUser.getClassroom())) {
				// The class is stored as a 1-based number and the spinner is 0-based, e.g.
				// classroom "3" selects position 2; text that is not numeric leaves the spinner
				// where it was.
				gradeAndClassView.getClassSpinner().setSelection(Integer.parseInt(currentUser.getClassroom()) - 1);
			}

			studentMobileView.getEditText().setText(StringUtils.trimToEmpty(currentUser.getMobileOfStudent()));
			serviceCodeView.getEditText().setText(StringUtils.trimToEmpty(currentUser.getServiceCode()));
		}

		findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {

			// The validator is built once, when the listener is created, and its rules read the
			// views fresh on each validate call.
			private ProfileEditViewValidator validator = createValidator();

			@Override
			public void onClick(View v) {
				// The edited values are copied into currentUser before the login check, so the
				// update that runs later, either right away or after login, sends them.
				if (validator.validate() && currentUser != null) {
					currentUser.setPassword(getValue(passwordView.getEditText()));
					currentUser.setGrade(Grade.values()[(int) gradeAndClassView.getGradeSpinner().getSelectedItemId()]);
					// Reverses the 1-based mapping on load: selected id 2 is stored as "3".
					currentUser.setClassroom(String.valueOf(gradeAndClassView.getClassSpinner().getSelectedItemId() + 1));
					currentUser.setMobileOfStudent(getValue(studentMobileView.getEditText()));
					currentUser.setServiceCode(getValue(serviceCodeView.getEditText()));

					new CheckLoginAsyncTask(){
						@Override
						protected void onComplete(Boolean result) {
							super.onComplete(result);

							if (result)
								new UpdateProfileAsyncTask().start();
							else{
								Intent intent = new Intent(getContext(), LoginActivity.class);
								startActivityForResult(intent, REQ_LOGIN);
							}
						}
					}.start();
				}
			}

			private ProfileEditViewValidator createValidator() {
				ProfileEditViewValidator validator = new ProfileEditViewValidator(getContext());
				// The original password must always be typed, even when the password fields are
				// left unchanged.
				validator.required(originalPasswordView);
				validator.custom(passwordView, new Rule() {
					@Override
					public boolean match() {
						String password = getValue(passwordView.getEditText());
						// A blank new password passes this rule; any other value must be 6 to 16
						// characters long, e.g. 5 fails and 16 passes.
						if (StringUtils.isBlank(password))
							return true;
						else {
							int len = StringUtils.length(password);
							return len >= 6 && len <= 16;
						}
					}

					@Override
					public String getMessage() {
						return "密码必须是6至16个字符";
					}
				});
				validator.custom(passwordAgainView, new Rule() {
					@Override
					public boolean match() {
						// StringUtils.equals treats two nulls as equal and a null and a non-null
						// as different.
						return StringUtils.equals(getValue(passwordView.getEditText()), getValue(passwordAgainView.getEditText()));
					}

					@Override
					public String getMessage() {
						return "两次密码不一致,请重新输入";
					}
				});
				return validator;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful login started from the confirm button leads here; the user object
		// already holds the edited values.
		if (resultCode == RESULT_OK && requestCode == REQ_LOGIN)
			new UpdateProfileAsyncTask().start();
	}

	private class UpdateProfileAsyncTask extends DefaultAsyncTask<Void, Void> {

		/**
		 * Read when the task is created on the UI thread, so the background step gets the text
		 * typed at that moment and never touches the view.
		 */
		private String originalPassword = getValue(originalPasswordView.getEditText());

		protected UpdateProfileAsyncTask() {
			super(getContext());
		}

		@Override
		protected Void runInBackground() throws Exception {
			userManager.updateProfile(originalPassword, currentUser);
			return null;
		}

		@Override
		protected void onComplete(Void result) {
			// RESULT_OK tells the profile screen to rebuild its rows from the current user.
			setResult(RESULT_OK);
			finish();
		}
	}
}
