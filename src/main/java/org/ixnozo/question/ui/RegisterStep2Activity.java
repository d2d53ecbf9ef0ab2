/*
 * Second registration step. It reads the User from the intent and fills the student mobile, parent
 * mobile and service code fields from it. On next, it checks those fields, writes the three values
 * back into the same User and forwards it to RegisterStep3Activity under REGISTER_USER. Because
 * the fields are filled from the User, values already set on it appear again when the screen
 * opens.
 */
package org.ixnozo.question.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import org.apache.commons.lang.StringUtils;
import org.ixnozo.question.R;
import org.ixnozo.question.model.User;
import org.ixnozo.question.ui.validator.ProfileEditViewValidator;
import org.ixnozo.question.ui.validator.Rule;
import org.ixnozo.question.ui.view.ProfileEditView;

public class RegisterStep2Activity extends BaseActivity {
	private ProfileEditView studentMobileView;
	private ProfileEditView parentMobileView;
	private ProfileEditView serviceCodeView;
	private User user;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.register_step2_activity);
		setFinishActivity(findViewById(R.id.backView));
		// The User must be read before the fields below are filled from its getters.
		this.user = createUserFromIntent();
		this.studentMobileView = (ProfileEditView)this.findViewById(R.id.studentMobileView);
		this.parentMobileView = (ProfileEditView)this.findViewById(R.id.parentMobileView);
		this.serviceCodeView = (ProfileEditView)this.findViewById(R.id.serviceCodeView);
		this.studentMobileView.getEditText().setText(user.getMobileOfStudent());
		this.parentMobileView.getEditText().setText(user.getMobileOfParent());
		this.serviceCodeView.getEditText().setText(user.getServiceCode());
		this.findViewById(R.id.nextButton).setOnClickListener(new OnClickListener() {
			
			private ProfileEditViewValidator validator = createValidator();
			@Override
			public void onClick(View v) {
				if (validator.validate()) {
					Bundle bundle = new Bundle();
					// The values are written into the User received from step one, so step three
					// gets the step-one fields plus these three.
					user.setMobileOfParent(getValue(parentMobileView.getEditText()));
					user.setMobileOfStudent(getValue(studentMobileView.getEditText()));
					user.setServiceCode(getValue(serviceCodeView.getEditText()));
					bundle.putSerializable(REGISTER_USER, user);
					Intent intent = new Intent(getContext(), RegisterStep3Activity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
			
			private ProfileEditViewValidator createValidator() {
				ProfileEditViewValidator validator = new ProfileEditViewValidator(getContext());
				// The student number uses the validator's built-in mobile rule, while the parent
				// number needs the custom rule below.
				validator.mobile(studentMobileView);
				validator.custom(parentMobileView, new Rule() {
					@Override
					public boolean match() {
						// Passes only when the parent number satisfies isMobile and at least one
						// of the two numbers is not blank.
						return ProfileEditViewValidator.isMobile(getValue(parentMobileView.getEditText())) &&
							(StringUtils.isNotBlank(getValue(studentMobileView.getEditText())) || StringUtils.isNotBlank(getValue(parentMobileView.getEditText())));
					}
					
					@Override
					public String getMessage() {
						// Whenever isMobile rejects the parent number, the format message is
						// chosen; otherwise the failure must come from the one-of-two condition.
						return !ProfileEditViewValidator.isMobile(getValue(parentMobileView.getEditText())) ? "手机号码格式错误" : "学生或家长手机号必须选填一个";
					}
				});
				validator.required(serviceCodeView);
				return validator;
			}
		});
	}
}
