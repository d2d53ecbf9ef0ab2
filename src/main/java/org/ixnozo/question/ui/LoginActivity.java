/*
 * Shows a login form whose fields are prefilled from remembered credentials. A login click
 * validates both fields and runs LoginAsyncTask, and the activity finishes with RESULT_OK only on
 * success, which is what makes HomeActivity rebuild its grid. The register button opens the first
 * registration step, and the forgot-password link opens a small dialog.
 */
package org.ixnozo.question.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import org.ixnozo.question.DependencyFactory;
import org.ixnozo.question.R;
import org.ixnozo.question.manager.UserManager;
import org.ixnozo.question.ui.utils.DensityUtils;
import org.ixnozo.question.ui.validator.Validator;

public class LoginActivity extends BaseActivity {

  /**
   * Taken from DependencyFactory when the activity is constructed.
   */
  private UserManager userManager = DependencyFactory.getInstance().getUserManager();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.login_activity);

    this.setWidth(this.findViewById(R.id.contentViewLayout), 0.5);
    this.setFinishActivity(this.findViewById(R.id.backView));

    final EditText usernameView = (EditText) this.findViewById(R.id.username);
    final EditText passwordView = (EditText) this.findViewById(R.id.password);

    // Index 0 is read as the username and index 1 as the password, so getRemembered must return at
    // least two entries.
    String[] usernameAndPassword = this.userManager.getRemembered();
    usernameView.setText(usernameAndPassword[0]);
    passwordView.setText(usernameAndPassword[1]);

    this.findViewById(R.id.registerButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        LoginActivity.this.startActivity(new Intent(LoginActivity.this.getContext(), RegisterStep1Activity.class));
      }
    });
    this.findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Validator validator = new Validator(LoginActivity.this.getContext());
        validator.required(LoginActivity.this.getValue(usernameView), "必须输入用户名", LoginActivity.this.toastValidationListener)
            .required(LoginActivity.this.getValue(passwordView), "必须输入密码", LoginActivity.this.toastValidationListener);
        if (validator.validate()) {
          // The field values are read again here, after validation has passed, and copied into the
          // task.
          new LoginAsyncTask(LoginActivity.this.getValue(usernameView), LoginActivity.this.getValue(passwordView)).start();
        }
      }
    });
    this.findViewById(R.id.forgetPasswordView).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        new ForgetPasswordWindow(LoginActivity.this.getContext()).show();
      }
    });
  }

  private class LoginAsyncTask extends DefaultAsyncTask<Void, Boolean> {

    private String username;
    private String password;

    protected LoginAsyncTask(String username, String password) {
      super(LoginActivity.this.getContext());
      this.username = username;
      this.password = password;
    }

    @Override
    protected Boolean runInBackground() throws Exception {
      return LoginActivity.this.userManager.login(this.username, this.password);
    }

    @Override
    protected void onComplete(Boolean result) {
      // The Boolean is unboxed below, so login must not return null. Credentials are remembered
      // only after a successful login.
      super.onComplete(result);

      if (result) {
        LoginActivity.this.userManager.remember(this.username, this.password);
      }

      // The activity also finishes on failure, and the caller then sees RESULT_CANCELED.
      LoginActivity.this.setResult(result ? RESULT_OK : RESULT_CANCELED);
      LoginActivity.this.finish();
    }
  }

  private class ForgetPasswordWindow extends Dialog {

    public ForgetPasswordWindow(Context context) {
      super(context);
      // Android requires requestWindowFeature to run before setContentView.
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);
      this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      // The size follows the device width: on a 1080 px wide screen the width is 600 and the
      // height 120.
      int width = (int) (DensityUtils.getDeviceWidthPixels(context) / 1.8);
      int height = width / 5;

      View contentView = LayoutInflater.from(this.getContext()).inflate(R.layout.login_forget_passord, null, false);
      this.setContentView(contentView);
      this.show();

      contentView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ForgetPasswordWindow.this.dismiss();
        }
      });

      WindowManager.LayoutParams params = this.getWindow().getAttributes();
      // Moves the dialog up by a quarter of the screen height, for example -480 on a 1920 px tall
      // screen. These attributes are applied after show, so they replace the window's defaults.
      params.y = -DensityUtils.getDeviceHeightPixels(context) / 4;
      params.width = width;
      params.height = height;
      this.getWindow().setAttributes(params);
    }

    @Override
    public void dismiss() {
      // Calls while the dialog is not showing are ignored, so repeated close clicks have no
      // effect.
      if (this.isShowing()) {
        super.dismiss();
      }
    }
  }
}
