/*
 * Adds a single EditText to the content area of the form row and uses the label text as its hint.
 */
package org.ixnozo.question.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.apache.commons.lang.StringUtils;
import org.ixnozo.question.R;

/**
 * Text field variant; the type attribute selects the input type.
 */
public class ProfileEditView extends AbstractProfileEditView {

	/**
	 * This is assigned during the superclass constructor, so it must stay without an initializer.
	 */
	private EditText editText;
	
	public ProfileEditView(Context context) {
		super(context);
	}
	
	public ProfileEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void configureView(LinearLayout contentView, TypedArray typedArray) {
		this.editText = (EditText) LayoutInflater.from(getContext()).inflate(R.layout.profile_edittext, null, false);
		editText.setHint(getLabelView().getText());
		String type = typedArray.getString(R.styleable.org_ixnozo_question_ui_view_ProfileEditView_type);
		// Only the exact, case-sensitive values "password" and "phone" change the input type. A
		// missing, blank or other value keeps the layout's default.
		if (StringUtils.isNotBlank(type)) {
			if (StringUtils.equals("password", type)) {
				// The text class with the password variation, together with the transformation
				// method, masks the typed characters.
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
			} else if (StringUtils.equals("phone", type)) {
				editText.setInputType(InputType.TYPE_CLASS_PHONE);
			}
		}
		contentView.addView(editText, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	public EditText getEditText() {
		return editText;
	}

}
