/*
 * Robolectric tests of SettingActivity that open each settings item by its visible text, act in
 * the popup window it shows, and then check toasts, stored settings, started intents and dialogs.
 * The upgrade tests first write version.properties (and sometimes a package file) into
 * serviceData, then run the check from the version popup and start the download with the upgrade
 * dialog's positive button. The helpers share one order of calls: checkForUpgrade gives the dialog
 * that download clicks, and downloadProgress then finds the dialog that tracks the transfer.
 */
package org.ixnozo.question.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.ixnozo.question.AppTestSupport;
import org.ixnozo.question.R;
import org.ixnozo.question.model.User;
import org.ixnozo.question.ui.utils.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Settings items and popups, and the upgrade download. */
public class SettingActivityTest extends AppTestSupport {

    /**
     * Reads the newest popup from the application's shadow on every call, so after an item is
     * clicked again the caller sees the popup shown last rather than a kept reference.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Clicks the view with this id inside the newest popup, then calls idle() before the caller
     * checks toasts, settings or dialogs.
     */
    private static void clickInPopup(int id) {
        popup().getContentView().findViewById(id).performClick();
        idle();
    }

    /**
     * Writes code=3, the given name, two release notes joined by '|' and the package file name, in
     * UTF-8 because the notes are not ASCII; an empty pkg leaves package empty.
     */
    private static void publish(String version, String pkg) throws Exception {
        Files.writeString(new File(serviceData, "version.properties").toPath(), "code=3\nname=" + version
                + "\nrelease_notes=更快|更稳\npackage=" + pkg + "\n", StandardCharsets.UTF_8);
    }

    /**
     * Opens the version popup and presses its check button. The popup must have closed, and the
     * latest alert dialog is returned: the "latest version" notice or the upgrade offer, depending
     * on what was published.
     */
    private static AlertDialog checkForUpgrade(SettingActivity settings) {
        clickText(settings, "版本升级");
        clickInPopup(R.id.checkUpgradeButton);
        assertFalse(popup().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void download(AlertDialog upgrade) {
        upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Only a determinate ProgressDialog counts as the download's, so an indeterminate one is
     * passed over; gives null when none is shown, which the SD card test checks.
     */
    private static ProgressDialog downloadProgress() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && !((ProgressDialog) dialog).isIndeterminate()) {
                return (ProgressDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void profileAndFeedbackItemsShowOnlyWhenLoggedIn() {
        // setup() runs the activity up to resumed with nobody logged in, so neither the profile
        // item nor the feedback item may be on screen.
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = controller.get();
        View screen = settings.getWindow().getDecorView();
        assertNull(findText(screen, "个人信息"));
        assertNull(findText(screen, "意见反馈"));

        loggedInUser();
        // The items only appear after this pause and resume, so the screen is expected to read the
        // login state again when it resumes.
        controller.pause().resume();
        assertTrue(findText(screen, "意见反馈") != null);
        clickText(settings, "个人信息");
        assertEquals(UserProfileActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void feedbackIsSentToTheServiceAndAnEmptyOneIsRefused() throws Exception {
        User user = loggedInUser();
        SettingActivity settings = start(SettingActivity.class);
        clickText(settings, "意见反馈");
        // With the text field still empty, the click must be refused with a toast and the popup
        // must stay open; only the end of the toast is compared.
        clickInPopup(R.id.feedbackButton);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("反馈内容不能为空"));
        assertTrue(popup().isShowing());

        ((EditText) popup().getContentView().findViewById(R.id.feebackContent)).setText("希望增加夜间模式");
        clickInPopup(R.id.feedbackButton);
        assertEquals("反馈成功,感谢您的参与", ShadowToast.getTextOfLatestToast());
        assertFalse(popup().isShowing());
        String line = Files.readString(new File(serviceData, "feedback.txt").toPath(), StandardCharsets.UTF_8);
        // feedback.txt lines are time TAB username TAB memo, and the time varies, so only the end
        // of the line is checked.
        assertTrue(line, line.endsWith("\t" + user.getUsername() + "\t希望增加夜间模式\n"));
    }

    @Test
    public void autoDeleteChoiceIsStoredAndHighlightedWhenThePopupReopens() {
        SettingActivity settings = start(SettingActivity.class);
        clickText(settings, "自动删除照片");
        // Choosing auto delete both stores the flag and closes the popup.
        clickInPopup(R.id.useAutoDelete);
        assertFalse(popup().isShowing());
        assertTrue(app().getSettingManager().isAutoDeletePhoto());

        clickText(settings, "自动删除照片");
        // When the popup opens again, the current choice is marked by a background built from
        // orange_button_selector.
        assertEquals(R.drawable.orange_button_selector,
                shadowOf(popup().getContentView().findViewById(R.id.useAutoDelete).getBackground()).getCreatedFromResId());
        clickInPopup(R.id.notUseAutoDelete);
        assertFalse(app().getSettingManager().isAutoDeletePhoto());
    }

    @Test
    public void reportAndDialItemsOpenTheReportPageAndTheDialer() {
        SettingActivity settings = start(SettingActivity.class);
        clickText(settings, "查看报告");
        clickInPopup(R.id.viewReport);
        Intent report = shadowOf(settings).getNextStartedActivity();
        // The report item opens an http address with ACTION_VIEW, and the phone item starts an
        // intent with a tel URI.
        assertEquals(Intent.ACTION_VIEW, report.getAction());
        assertEquals("http", report.getData().getScheme());

        clickText(settings, "客服电话");
        assertEquals("tel", shadowOf(settings).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void versionPopupShowsTheAppVersionAndTheCheckFindsTheLatestOrAnUpgrade() throws Exception {
        // "2.0" is the same version the popup shows for the app, so the check must answer that
        // this is the latest version.
        publish("2.0", "");
        SettingActivity settings = start(SettingActivity.class);
        clickText(settings, "版本升级");
        assertEquals("2.0", ((TextView) popup().getContentView().findViewById(R.id.version)).getText().toString());
        assertTrue(((TextView) popup().getContentView().findViewById(R.id.description)).length() > 0);
        clickInPopup(R.id.checkUpgradeButton);
        assertEquals("您使用的是最新的版本!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // With "2.1" published, the offer numbers the notes "更快|更稳" from 1 and ends each with a
        // newline, giving "1.更快\n2.更稳\n".
        publish("2.1", "");
        View upgrade = shadowOf(checkForUpgrade(settings)).getView();
        assertEquals("发现新版本:2.1,是否升级?\n", ((TextView) upgrade.findViewById(R.id.upgrade_message)).getText().toString());
        assertEquals("1.更快\n2.更稳\n", ((TextView) upgrade.findViewById(R.id.upgrade_changelogs)).getText().toString());
    }

    @Test
    public void downloadFetchesThePublishedPackageWithProgressAndOpensTheInstaller() throws Exception {
        // 20000 bytes from a seeded Random are the same on every run, so the byte-for-byte
        // comparison below proves that the whole package arrived intact.
        byte[] apk = new byte[20000];
        new Random(7).nextBytes(apk);
        Files.write(new File(serviceData, "question-2.1.apk").toPath(), apk);
        publish("2.1", "question-2.1.apk");
        SettingActivity settings = start(SettingActivity.class);
        download(checkForUpgrade(settings));

        ProgressDialog progress = downloadProgress();
        // A finished download leaves the progress at 100 with its dialog dismissed, and starts the
        // installer on the saved file with the APK MIME type.
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        Intent installer = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
    }

    @Test
    public void downloadNeedsTheCardAndCancelRemovesTheFile() throws Exception {
        byte[] apk = new byte[20000];
        Files.write(new File(serviceData, "question-2.2.apk").toPath(), apk);
        publish("2.2", "question-2.2.apk");
        SettingActivity settings = start(SettingActivity.class);
        AlertDialog upgrade = checkForUpgrade(settings);
        // The card is unmounted after the offer is shown but before download is pressed. The
        // download must then be refused with a notice and must not show a progress dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        download(upgrade);
        assertEquals("未加载SD卡,不能升级!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(downloadProgress());

        // Remounting and checking again gives a fresh offer, because the refused one has been used
        // up.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        upgrade = checkForUpgrade(settings);
        List<Runnable> background = new ArrayList<>();
        // Work handed to the AsyncTask executor is collected in this list instead of being run,
        // while the loop below waits up to 10 seconds, in 20 ms steps, for the file on the card to
        // reach full length.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        download(upgrade);
        File file = new File(FileUtils.getUpgradeDirectory(), "question-2.2.apk");
        for (long end = System.currentTimeMillis() + 10000; file.length() < apk.length && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
        assertEquals(apk.length, file.length());
        // Cancel is pressed before the held background work runs, so that work runs after the
        // cancel. The file must then be gone, the dialog hidden and no installer started.
        downloadProgress().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        background.forEach(Runnable::run);
        idle();
        assertFalse(file.exists());
        assertFalse(downloadProgress().isShowing());
        assertNull(shadowOf(settings).getNextStartedActivity());
    }
}
