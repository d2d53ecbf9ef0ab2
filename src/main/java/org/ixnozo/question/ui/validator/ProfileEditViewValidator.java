/*
 * Validation rules for profile edit views. Each rule is checked both when validate() runs and
 * whenever its field loses focus. Results go to a listener that toggles the field's correct and
 * error views and shows a toast on failure.
 */
package org.ixnozo.question.ui.validator;

import android.content.Context;
import android.view.View;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.ixnozo.question.ui.view.ProfileEditView;

public class ProfileEditViewValidator extends Validator {

    /**
     * Accepts 11 digits whose first digit is 1 and second is 3, 5 or 8. For example, "13812345678"
     * matches and "12812345678" does not.
     */
    public static final Pattern MOBILE_PATTERN = Pattern.compile("^[1][358]\\d{9}$");

    public ProfileEditViewValidator(Context context) {
        super(context);
    }

    /**
     * Fails when the field's text is blank at the moment of checking. The rule is stored for
     * validate() and also attached to focus loss.
     */
    public ProfileEditViewValidator required(final ProfileEditView v, final String validation) {
        ProfileEditViewValidationListener listener = new ProfileEditViewValidationListener(v);
        Rule r = new Rule() {
            @Override
            public boolean match() {
                return StringUtils.isNotBlank(v.getEditText().getText().toString());
            }

            @Override
            public String getMessage() {
                return validation;
            }
        };
        super.ruleWithListeners.add(new RuleWithListener(r, listener));
        validateOnLoseFocus(v, r, listener);
        return this;
    }

    /**
     * setOnFocusChangeListener replaces any earlier listener. If several rules are added to one
     * field, only the last one runs on focus loss, while all of them still run in validate().
     */
    private void validateOnLoseFocus(final ProfileEditView v, final Rule r, final ProfileEditViewValidationListener listener) {
        v.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only leaving the field triggers a check; gaining focus does nothing.
                if (hasFocus == false) {
                    boolean result = r.match();
                    listener.onValidation(result, r.getMessage());
                }
            }
        });
    }

    /**
     * A null message makes the listener fall back to the error text already set in the view's
     * layout.
     */
    public ProfileEditViewValidator required(ProfileEditView... views) {
        for (ProfileEditView v : views) {
            required(v, null);
        }
        return this;
    }

    public ProfileEditViewValidator custom(ProfileEditView v, Rule r) {
        ProfileEditViewValidationListener listener = new ProfileEditViewValidationListener(v);
        validateOnLoseFocus(v, r, listener);
        super.custom(r, listener);
        return this;
    }

    public ProfileEditViewValidator custom(ProfileEditView[] vs, Rule r) {
        for (ProfileEditView v : vs) {
            // The same Rule instance is registered once for each view, so a rule that reads other
            // fields is checked once per field.
            custom(v, r);
        }
        return this;
    }

    public static boolean isMobile(String str) {
        // Blank input passes, so a mobile field stays optional unless required() is added as well.
        return StringUtils.isBlank(str) || MOBILE_PATTERN.matcher(str).matches();
    }

    public ProfileEditViewValidator mobile(ProfileEditView... views) {
        for (final ProfileEditView v : views) {
            this.custom(v, new Rule() {

                @Override
                public boolean match() {
                    // Whitespace around the number is trimmed before matching, so " 13812345678 "
                    // passes.
                    String numText = StringUtils.trimToEmpty(v.getEditText().getText().toString());
                    return isMobile(numText);
                }

                @Override
                public String getMessage() {
                    return "手机号码格式错误";
                }
            });
        }
        return this;
    }

}
