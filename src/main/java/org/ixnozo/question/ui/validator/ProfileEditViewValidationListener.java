/*
 * Shows one profile edit field's check result on its correct and error views, and forwards
 * failures to a toast.
 */
package org.ixnozo.question.ui.validator;

import android.view.View;

import org.apache.commons.lang.StringUtils;
import org.ixnozo.question.ui.view.AbstractProfileEditView;

public class ProfileEditViewValidationListener implements ValidationListener {

    private AbstractProfileEditView profileEditView;
    private ToastValidationListener toastValidationListener;

    public ProfileEditViewValidationListener(AbstractProfileEditView v) {
        profileEditView = v;
        toastValidationListener = new ToastValidationListener(v.getContext());
    }

    @Override
    public void onValidation(boolean result, String validation) {
        if (result) {
            profileEditView.getCorrectView().setVisibility(View.VISIBLE);
            // On a pass the error view is hidden but keeps its text.
            profileEditView.getErrorView().setVisibility(View.INVISIBLE);
        } else {
            profileEditView.getCorrectView().setVisibility(View.INVISIBLE);
            profileEditView.getErrorView().setVisibility(View.VISIBLE);
            // A blank message leaves the error text already in the view.
            if (StringUtils.isNotBlank(validation)) {
                profileEditView.getErrorView().setText(validation);
            }
        }
        // Uses the rule's message when it has one; otherwise the error view's current text becomes
        // the toast message. This is how rules added with a null message still show something.
        String toastMessage = StringUtils.isBlank(validation) == false ? validation : profileEditView.getErrorView().getText().toString();
        toastValidationListener.onValidation(result, toastMessage);
    }

}
