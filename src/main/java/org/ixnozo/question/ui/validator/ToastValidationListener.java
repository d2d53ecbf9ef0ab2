/*
 * Shows a centered short toast with the message text from a custom layout whenever a check fails;
 * passes show nothing.
 */
package org.ixnozo.question.ui.validator;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.ixnozo.question.R;

/**
 * Toast验证监听器
 *
 */
public class ToastValidationListener implements ValidationListener {

    private Context context;

    public ToastValidationListener(Context c) {
        context = c;
    }

    @Override
    public void onValidation(boolean result, String validation) {
        if (result == false) {
            // Inflated without a parent so the toast owns the view; the layout must contain the
            // toastText view, or the cast result is null.
            View layout = LayoutInflater.from(context).inflate(R.layout.validation_toast, null);
            TextView toastTextView = (TextView) layout.findViewById(R.id.toastText);
            Toast toast = new Toast(context);
            toastTextView.setText(validation);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        }
    }

}
