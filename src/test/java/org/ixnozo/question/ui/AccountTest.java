/*
 * Drives the account screens end to end under Robolectric: login from home, validation and service
 * errors, the three-step registration, the profile screen with logout, and profile editing
 * including the re-login path. Helpers find form fields (unwrapping ProfileEditView), type text,
 * and click then idle, so background calls and posted callbacks have finished before assertions
 * run. Results between screens are wired by hand: the test takes the intent a screen started for
 * result, starts the target with it, then feeds the result code back through receiveResult. The
 * service side is reached through the app's HttpManager, which registers users directly, and
 * through a messages file under serviceData.
 */
package org.ixnozo.question.ui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.StandardOpenOption.APPEND;
import static java.nio.file.StandardOpenOption.CREATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

import org.ixnozo.question.AppTestSupport;
import org.ixnozo.question.R;
import org.ixnozo.question.model.Grade;
import org.ixnozo.question.model.Question;
import org.ixnozo.question.model.User;
import org.ixnozo.question.ui.view.NavigationView;
import org.ixnozo.question.ui.view.ProfileEditView;
import org.ixnozo.question.ui.view.ProfileSpinnerView;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, register, profile and logout, edit profile. */
public class AccountTest extends AppTestSupport {

    /**
     * Creates a fresh user and registers it with the service directly, so tests can log in without
     * going through the registration screens.
     */
    private static User registered() {
        User user = newUser();
        app().getHttpManager().register(user);
        return user;
    }

    /**
     * A form row is either a ProfileEditView wrapping an EditText or a plain EditText; this
     * returns the editable field in both cases.
     */
    private static EditText field(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view instanceof ProfileEditView ? ((ProfileEditView) view).getEditText() : (EditText) view;
    }

    private static void type(Activity activity, int id, String text) {
        field(activity, id).setText(text);
    }

    /**
     * Idles after the click so the validation, network calls and screen starts the click triggers
     * have all run.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Returns the row's error text only while its error view is visible and null otherwise, so
     * assertNull means the field passed validation.
     */
    private static String error(Activity activity, int id) {
        TextView error = ((ProfileEditView) activity.findViewById(id)).getErrorView();
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    /**
     * Validation toasts use a custom layout, so the text is read from R.id.toastText inside the
     * toast's view.
     */
    private static String validationToast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastText)).getText().toString();
    }

    /**
     * Both arguments are spinner positions; the labels they produce are what the later assertions
     * compare against.
     */
    private static void gradeAndClass(Activity activity, int grade, int classroom) {
        ProfileSpinnerView view = activity.findViewById(R.id.gradeAndClassView);
        view.getGradeSpinner().setSelection(grade);
        view.getClassSpinner().setSelection(classroom);
    }

    /**
     * Passing an intent lets the login screen run as the for-result child of another screen.
     */
    private static LoginActivity login(Intent intent, String username, String password) {
        LoginActivity login = start(LoginActivity.class, intent);
        type(login, R.id.username, username);
        type(login, R.id.password, password);
        click(login, R.id.loginButton);
        return login;
    }

    /**
     * Reads the class name of the next activity the screen started, taking it off the shadow's
     * queue.
     */
    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static TextView shown(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text);
    }

    /**
     * Fills step one and presses next; calling it again on the same activity checks a new set of
     * inputs.
     */
    private static void fillStep1(Activity step1, String username, String password, String again, String name) {
        type(step1, R.id.usernameView, username);
        type(step1, R.id.passwordView, password);
        type(step1, R.id.passwordAgainView, again);
        type(step1, R.id.nameView, name);
        click(step1, R.id.nextButton);
    }

    @Test
    public void loginFromHomeRemembersTheUserFetchesMessagesAndTakesOverEarlierQuestionsAndTags() throws Exception {
        User user = registered();
        // Appends one tab-separated line of username, today's date and text, so the service has
        // one unread message for this user after login.
        Files.writeString(new File(serviceData, "messages.txt").toPath(), user.getUsername() + "\t" + LocalDate.now() + "\t欢迎\n", UTF_8, CREATE, APPEND);
        // The question and tag are stored before login; the test later expects both still to be
        // there for the logged-in user.
        Question question = new Question();
        question.setPhotoId("p1");
        question.setCategory("WULI");
        app().getQuestionManager().persistQuestion(question);
        app().getQuestionManager().createTag(1, "我的标签");
        HomeActivity home = start(HomeActivity.class);
        clickText(home, "登录");
        // Home starts login for result, so its result has to be delivered back by hand below.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), request.intent.getComponent().getClassName());
        LoginActivity login = login(request.intent, user.getUsername(), user.getPassword());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());

        // Delivering RESULT_OK makes home show the user's name and leaves exactly one unread
        // message counted, with the earlier question and tag kept.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        assertNotNull(shown(home, "小明"));
        assertEquals(1, app().getUserManager().countOfUnreadMessage());
        Cursor questions = app().getQuestionManager().findQuestions(null);
        assertEquals(1, questions.getCount());
        questions.close();
        assertTrue(app().getQuestionManager().findTags().contains("我的标签"));
        // A fresh login screen comes up already filled with the remembered username and password.
        LoginActivity again = start(LoginActivity.class);
        assertEquals(user.getUsername(), field(again, R.id.username).getText().toString());
        assertEquals(user.getPassword(), field(again, R.id.password).getText().toString());
    }

    @Test
    public void loginNeedsBothFieldsAndShowsTheServiceErrorForAWrongPassword() {
        User user = registered();
        // An empty username fails before any service call; a password of only a space is also
        // treated as missing, and the screen stays open.
        login(new Intent(), "", "secret1");
        assertEquals("必须输入用户名", validationToast());
        LoginActivity login = login(new Intent(), user.getUsername(), " ");
        assertEquals("必须输入密码", validationToast());
        assertFalse(login.isFinishing());

        // A well-formed but wrong password reaches the service, whose error shows in a toast; the
        // screen keeps RESULT_CANCELED and no session starts.
        login = login(new Intent(), user.getUsername(), "wrong1");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("用户名或密码错误"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertFalse(app().getUserManager().isLogined());
    }

    @Test
    public void forgetPasswordShowsADialogThatClosesAndRegisterOpensStepOne() {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.forgetPasswordView);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.closeButton).performClick();
        assertFalse(dialog.isShowing());
        // Register starts step one with a plain start, not for result.
        click(login, R.id.registerButton);
        assertEquals(RegisterStep1Activity.class.getName(), started(login));
    }

    @Test
    public void registerInThreeStepsRegistersLogsInAndOpensHome() {
        String username = newUser().getUsername();
        RegisterStep1Activity step1 = start(RegisterStep1Activity.class);
        // Grade position 1 and class position 2 become the class label that step 3 shows and the
        // saved user carries.
        gradeAndClass(step1, 1, 2);
        fillStep1(step1, username, "secret1", "secret1", "小红");
        // This intent carries the user being registered into step 2, so step 2 must be started
        // with it.
        Intent next = shadowOf(step1).getNextStartedActivity();
        assertEquals(RegisterStep2Activity.class.getName(), next.getComponent().getClassName());
        RegisterStep2Activity step2 = start(RegisterStep2Activity.class, next);
        type(step2, R.id.parentMobileView, "13912345678");
        type(step2, R.id.serviceCodeView, "S100");
        click(step2, R.id.nextButton);
        next = shadowOf(step2).getNextStartedActivity();
        assertEquals(RegisterStep3Activity.class.getName(), next.getComponent().getClassName());

        // Step 3 only shows the collected data; pressing register creates the account, logs in,
        // opens home and finishes.
        RegisterStep3Activity step3 = start(RegisterStep3Activity.class, next);
        assertNotNull(shown(step3, "初二3班"));
        assertNotNull(shown(step3, "13912345678"));
        click(step3, R.id.registerButton);
        assertEquals(HomeActivity.class.getName(), started(step3));
        assertTrue(step3.isFinishing());
        // Both the local current user and the service's user info must reflect what was entered in
        // the steps.
        User current = app().getUserManager().getCurrentUser();
        assertEquals(username, current.getUsername());
        assertEquals("初二3班", current.getGradeDescription());
        assertEquals("小红", app().getHttpManager().getUserInfo().getName());
    }

    @Test
    public void registerStepsRejectBadLengthsMismatchedPasswordsTakenNamesAndBadMobiles() {
        RegisterStep1Activity step1 = start(RegisterStep1Activity.class);
        // Each field is checked on its own and all errors show at once: "abc" is 3 characters,
        // under the 4 to 16 range; "12345" is 5, under 6; the confirmation differs; the name is
        // empty.
        fillStep1(step1, "abc", "12345", "123456", "");
        assertEquals("用户名必须是4至16个字符", error(step1, R.id.usernameView));
        assertEquals("密码必须是6至16个字符", error(step1, R.id.passwordView));
        assertEquals("两次密码不一致,请重新输入", error(step1, R.id.passwordAgainView));
        assertEquals("请输入姓名", error(step1, R.id.nameView));
        // 17 characters is over the username maximum; matching passwords now clear the earlier
        // confirmation error.
        fillStep1(step1, "abcdefghijklmnopq", "secret1", "secret1", "小明");
        assertEquals("用户名必须是4至16个字符", error(step1, R.id.usernameView));
        assertNull(error(step1, R.id.passwordAgainView));
        // A username that is already registered is caught by the service and reported both on the
        // field and in a toast, and step 2 does not start.
        fillStep1(step1, registered().getUsername(), "secret1", "secret1", "小明");
        assertEquals("用户名已被注册了,请换一个试试", error(step1, R.id.usernameView));
        assertEquals("用户名已被注册了,请换一个试试", validationToast());
        assertNull(shadowOf(step1).getNextStartedActivity());

        // Step 2 is started directly, with a new user in the REGISTER_USER extra, to check its own
        // validation.
        RegisterStep2Activity step2 = start(RegisterStep2Activity.class, new Intent().putExtra("REGISTER_USER", newUser()));
        type(step2, R.id.studentMobileView, "");
        type(step2, R.id.serviceCodeView, "");
        // With both mobiles empty, the one-of-two rule reports its error on the parent mobile row.
        click(step2, R.id.nextButton);
        assertEquals("学生或家长手机号必须选填一个", error(step2, R.id.parentMobileView));
        assertEquals("请输入服务码", error(step2, R.id.serviceCodeView));
        // "12812345678" has 11 digits but is still rejected, and "1391234567" has only 10; both
        // rows get the format error and step 3 does not start.
        type(step2, R.id.studentMobileView, "12812345678");
        type(step2, R.id.parentMobileView, "1391234567");
        type(step2, R.id.serviceCodeView, "S100");
        click(step2, R.id.nextButton);
        assertEquals("手机号码格式错误", error(step2, R.id.studentMobileView));
        assertEquals("手机号码格式错误", error(step2, R.id.parentMobileView));
        assertNull(shadowOf(step2).getNextStartedActivity());
    }

    @Test
    public void profileFromTheUserTileShowsTheUserAndLogoutEndsTheSession() {
        User user = loggedInUser();
        SettingActivity settings = start(SettingActivity.class);
        // The settings profile entry opens the profile screen with a plain start.
        click(settings, R.id.profile);
        assertEquals(UserProfileActivity.class.getName(), started(settings));
        HomeActivity home = start(HomeActivity.class);
        // On home, the tile showing the user's name opens the profile for result.
        clickText(home, "小明");
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        UserProfileActivity profile = start(UserProfileActivity.class, request.intent);
        // Every stored profile value, including the mobile and service code the logged-in user was
        // created with, must appear somewhere on the profile screen.
        for (String text : new String[] { user.getUsername(), "小明", "初二3班", "13812345678", "S100" }) {
            assertNotNull(text, shown(profile, text));
        }

        // Logout must end both the local and the service session, return RESULT_OK and finish.
        click(profile, R.id.logoutButton);
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertTrue(profile.isFinishing());
        assertFalse(app().getUserManager().isLogined());
        assertFalse(app().getHttpManager().isLogin());
        // Feeding that result back to home makes it show the login entry again.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        assertNotNull(shown(home, "登录"));
    }

    @Test
    public void editProfileUpdatesTheServiceAndTheLocalUser() {
        User user = loggedInUser();
        // The edit screen is reached through the navigation bar's right view, started for result.
        UserProfileActivity profile = start(UserProfileActivity.class);
        ((NavigationView) profile.findViewById(R.id.navigationView)).getRightView().performClick();
        ShadowActivity.IntentForResult request = shadowOf(profile).getNextStartedActivityForResult();
        UserProfileEditActivity edit = start(UserProfileEditActivity.class, request.intent);
        assertEquals("13812345678", field(edit, R.id.studentMobileView).getText().toString());
        // The new-password field masks its input as a text password.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, field(edit, R.id.passwordView).getInputType());
        type(edit, R.id.originalPasswordView, "secret1");
        type(edit, R.id.passwordView, "secret22");
        type(edit, R.id.passwordAgainView, "secret22");
        // Positions 3 and 4 must become the class label asserted below and grade G1 on the
        // service.
        gradeAndClass(edit, 3, 4);
        type(edit, R.id.studentMobileView, "13900000000");
        type(edit, R.id.serviceCodeView, "S200");
        click(edit, R.id.nextButton);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertTrue(edit.isFinishing());

        User current = app().getUserManager().getCurrentUser();
        assertEquals("高一5班", current.getGradeDescription());
        assertEquals("13900000000", current.getMobileOfStudent());
        assertEquals("S200", current.getServiceCode());
        // The remembered password is replaced too, so the login screen's prefill keeps working
        // after the change.
        assertEquals("secret22", app().getUserManager().getRemembered()[1]);
        // Logging in with the new password shows that the service accepted the change.
        assertTrue(app().getHttpManager().login(user.getUsername(), "secret22"));
        assertEquals(Grade.G1, app().getHttpManager().getUserInfo().getGrade());
        // Returning RESULT_OK to the profile screen makes it reload and show the new class label.
        shadowOf(profile).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        assertNotNull(shown(profile, "高一5班"));
    }

    @Test
    public void editProfileChecksPasswordsAndLogsInAgainWhenTheSessionIsGone() {
        User user = loggedInUser();
        UserProfileEditActivity edit = start(UserProfileEditActivity.class);
        // New passwords without the original give three errors at once: original missing, new one
        // too short at 5 characters, confirmation different.
        type(edit, R.id.passwordView, "12345");
        type(edit, R.id.passwordAgainView, "123456");
        click(edit, R.id.nextButton);
        assertEquals("请输入原密码", error(edit, R.id.originalPasswordView));
        assertEquals("密码必须是6至16个字符", error(edit, R.id.passwordView));
        assertEquals("两次密码不一致,请重新输入", error(edit, R.id.passwordAgainView));
        // A wrong original password is rejected by the service and shown in a toast, and the edit
        // screen stays open.
        type(edit, R.id.originalPasswordView, "wrong12");
        type(edit, R.id.passwordView, "secret2");
        type(edit, R.id.passwordAgainView, "secret2");
        click(edit, R.id.nextButton);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("原密码错误"));
        assertFalse(edit.isFinishing());

        type(edit, R.id.originalPasswordView, "secret1");
        // Ending the service session before submitting makes the edit screen start login for
        // result, with request code 5, instead of saving.
        app().getHttpManager().logout();
        click(edit, R.id.nextButton);
        ShadowActivity.IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(5, request.requestCode);
        LoginActivity login = login(request.intent, user.getUsername(), "secret1");
        // Hands the login screen's own result code back; on RESULT_OK the edit screen saves the
        // pending change and sets RESULT_OK itself.
        shadowOf(edit).receiveResult(request.intent, shadowOf(login).getResultCode(), null);
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // The new password now works, so the change was applied after the second login.
        assertTrue(app().getHttpManager().login(user.getUsername(), "secret2"));
    }
}
