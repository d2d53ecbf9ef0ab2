/*
 * Collects the first part of a registration (username, password entered twice, name, grade and
 * class), checks it, asks the server whether the username is free, and passes a filled User on to
 * RegisterStep2Activity. onCreate binds the views and fills both spinners. The next button's
 * listener builds its validator once and starts CreateUserAsyncTask only when every rule passes.
 * That task queries username availability and then either marks the username field with an error
 * or puts the User into the intent extras under REGISTER_USER. UserNameAvailableAsyncTask makes
 * the same query but only reports a taken name.
 */
package org.ixnozo.question.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import org.apache.commons.lang.StringUtils;
import org.ixnozo.question.DependencyFactory;
import org.ixnozo.question.R;
import org.ixnozo.question.core.task.GenericAsyncTask;
import org.ixnozo.question.manager.HttpManager;
import org.ixnozo.question.model.Grade;
import org.ixnozo.question.model.User;
import org.ixnozo.question.ui.validator.ProfileEditViewValidationListener;
import org.ixnozo.question.ui.validator.ProfileEditViewValidator;
import org.ixnozo.question.ui.validator.Rule;
import org.ixnozo.question.ui.view.ProfileEditView;
import org.ixnozo.question.ui.view.ProfileSpinnerView;

/**
 * 注册第一步(填写个人信息)
 */
public class RegisterStep1Activity extends BaseActivity {
	private ProfileEditView usernameView;
	private ProfileEditView passwordView;
	private ProfileEditView passwordAgainView;
	private ProfileEditView nameView;
	private ProfileSpinnerView gradeAndClassView;
	private HttpManager httpManager = DependencyFactory.getInstance().getHttpManager();
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.register_step1_activity);
		setFinishActivity(findViewById(R.id.backView));
		this.usernameView = (ProfileEditView)this.findViewById(R.id.usernameView);
		this.passwordView = (ProfileEditView)this.findViewById(R.id.passwordView);
		this.passwordAgainView = (ProfileEditView)this.findViewById(R.id.passwordAgainView);
		this.nameView = (ProfileEditView)this.findViewById(R.id.nameView);
		this.gradeAndClassView = (ProfileSpinnerView)this.findViewById(R.id.gradeAndClassView);
		this.populateGrade(this.gradeAndClassView.getGradeSpinner());
		this.populateClass(this.gradeAndClassView.getClassSpinner());
		this.findViewById(R.id.nextButton).setOnClickListener(new OnClickListener() {
			
			// Built once, when the listener is created, and reused on every click; the view fields
			// the rules read are already assigned by then.
			private ProfileEditViewValidator validator = createValidator();
			@Override
			public void onClick(View v) {
				if (validator.validate()) {
					new CreateUserAsyncTask().start();
				}
			}
			
			private ProfileEditViewValidator createValidator() {
				ProfileEditViewValidator validator = new ProfileEditViewValidator(getContext());
				validator.required(nameView);
				validator.custom(usernameView, new Rule() {
					@Override
					public boolean match() {
						// StringUtils.length gives 0 for null, so a missing value fails the same
						// way as an empty one.
						int length = StringUtils.length(getValue(usernameView.getEditText()));
						// Both bounds are inclusive: 4 and 16 characters pass, 3 and 17 fail.
						boolean valid = length >= 4 && length <= 16;
						if (valid) {
							// A name of valid length also starts a server check; its answer only
							// shows an error on the field and does not change what match returns
							// here.
							new UserNameAvailableAsyncTask().start();
						}
						return valid;
					}
					
					@Override
					public String getMessage() {
						return "用户名必须是4至16个字符";
					}
				});
				
				validator.custom(passwordView, new Rule() {
					@Override
					public boolean match() {
						int length = StringUtils.length(getValue(passwordView.getEditText()));
						return length >= 6 && length <= 16;
					}
					
					@Override
					public String getMessage() {
						return "密码必须是6至16个字符";
					}
				});

				validator.custom(passwordAgainView, new Rule() {
					// Uses the same 6 to 16 bound as the password rule, so getMessage can tell a
					// length problem from a mismatch.
					private boolean isLengthValid() {
						int length = StringUtils.length(getValue(passwordAgainView.getEditText()));
						return length >= 6 && length <= 16;
					}
					@Override
					public boolean match() {
						// Needs both the length and exact equality; for example "abcdef" against
						// "abcdeg" has a valid length but fails on equality.
						return isLengthValid() && StringUtils.equals(getValue(passwordView.getEditText()), getValue(passwordAgainView.getEditText()));
					}
					
					@Override
					public String getMessage() {
						// The length check is tested first, so a confirmation that is too short
						// gets the length message even when it also differs.
						return isLengthValid() ? "两次密码不一致,请重新输入" : "密码必须是6至16个字符";
					}
				});
				return validator;
			}
		});
	}
	
	private class CreateUserAsyncTask extends DefaultAsyncTask<Void, Boolean>{
		protected CreateUserAsyncTask() {
			super(getContext());
		}
	
		@Override
		protected Boolean runInBackground() throws Exception {
			return httpManager.isUsernameAvailable(getValue(usernameView.getEditText()));
		}
		
		@Override
		protected void onComplete(Boolean available) {
			// A taken name shows its error on the username field through the listener, and the
			// screen stays on this step.
			if (!available) {
				new ProfileEditViewValidationListener(usernameView).onValidation(false, "用户名已被注册了,请换一个试试");
			} else {
				User user = new User();
				user.setUsername(getValue(usernameView.getEditText()));
				user.setPassword(getValue(passwordView.getEditText()));
				user.setName(getValue(nameView.getEditText()));
				// The grade spinner's selected item id is used as an index into Grade.values(), so
				// the spinner items must follow the enum's order; id 0 picks the first constant.
				user.setGrade(Grade.values()[(int)gradeAndClassView.getGradeSpinner().getSelectedItemId()]);
				// The class spinner's item id is zero-based and stored one-based as text; id 0
				// becomes "1".
				user.setClassroom(String.valueOf(gradeAndClassView.getClassSpinner().getSelectedItemId() + 1l));
				Bundle bundle = new Bundle();
				// The whole User travels as a Serializable under REGISTER_USER, the same key the
				// later steps' intents use.
				bundle.putSerializable(REGISTER_USER, user);
				Intent intent = new Intent(getContext(), RegisterStep2Activity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Unlike CreateUserAsyncTask, it never navigates and takes no context; it only flags a
	 * username that is already taken.
	 */
	private class UserNameAvailableAsyncTask extends GenericAsyncTask<Void, Boolean>{
		
		
		@Override
		protected Boolean runInBackground() throws Exception {
			return httpManager.isUsernameAvailable(getValue(usernameView.getEditText()));
		}
		
		@Override
		protected void onComplete(Boolean available) {
			if (!available) {
				new ProfileEditViewValidationListener(usernameView).onValidation(false, "用户名已被注册了,请换一个试试");
			}
		}
	}
}
