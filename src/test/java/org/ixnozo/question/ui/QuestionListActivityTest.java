/*
 * Checks QuestionListActivity: its ordering and marks, its sliding menu filters, the camera popup,
 * the delete mode and the sync with the service. Every grid read goes through grid(), which first
 * advances the main looper by 100 ms. Each cell carries its Question under TAG_QUESTION, so
 * shownIds reads the order straight from the cells. sync() presses action 1 and idles. onService
 * gives the path where the simulated service keeps a user's uploaded photo.
 */
package org.ixnozo.question.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ixnozo.question.AppTestSupport;
import org.ixnozo.question.R;
import org.ixnozo.question.model.Question;
import org.ixnozo.question.model.User;
import org.ixnozo.question.ui.utils.FileUtils;
import org.ixnozo.question.ui.view.NavigationView;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The question list and its filters, deleting from the list and the sync with the service.
 */
public class QuestionListActivityTest extends AppTestSupport {

    private QuestionListActivity list;

    private GridView grid() {
        // Advancing the looper's clock runs the refreshes posted with a delay, so the grid shows
        // the current data.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return (GridView) list.findViewById(R.id.questionGridview);
    }

    private List<Long> shownIds() {
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < grid().getChildCount(); i++) {
            // getTag with the TAG_QUESTION key returns the question bound to that cell.
            ids.add(((Question) grid().getChildAt(i).getTag(QuestionListActivity.TAG_QUESTION)).getId());
        }
        return ids;
    }

    private int mark(int position, int id) {
        return grid().getChildAt(position).findViewById(id).getVisibility();
    }

    private View action(int index) {
        return ((NavigationView) list.findViewById(R.id.navigationView)).getActionViewAtIndex(index);
    }

    private void filter(String text) {
        ((NavigationView) list.findViewById(R.id.navigationView)).getRightView().performClick();
        clickText(list, text);
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private void sync() {
        action(1).performClick();
        idle();
    }

    private static ViewGroup tiles() {
        // The camera popup fills its content view after a delay as well, so the clock is advanced
        // before reading it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return (ViewGroup) popup().getContentView();
    }

    private static File onService(User user, Question question) {
        // The service keeps one file per question, at topics/<username>/<serverId>.jpeg.
        return new File(serviceData, "topics/" + user.getUsername() + "/" + question.getServerId() + ".jpeg");
    }

    @Test
    public void listShowsThumbnailsNotUploadedFirstThenNewestWithTheMark() throws Exception {
        Question older = newQuestion("SHUXUE", 1, null);
        Question newer = newQuestion("WULI", 2, null);
        Question uploaded = newQuestion("YUWEN", 3, null);
        uploaded.setStatus(Question.Status.UPLOAD_SUCCESS);
        app().getQuestionManager().persistQuestion(uploaded);

        list = start(QuestionListActivity.class);
        // Questions that are not uploaded come first, newest first, and uploaded ones follow. That
        // gives newer, older, uploaded, and only the first two show the upload mark.
        assertEquals(Arrays.asList(newer.getId(), older.getId(), uploaded.getId()), shownIds());
        assertEquals(View.VISIBLE, mark(0, R.id.questionUploadView));
        assertEquals(View.VISIBLE, mark(1, R.id.questionUploadView));
        assertEquals(View.GONE, mark(2, R.id.questionUploadView));
        Drawable thumbnail = ((ImageView) grid().getChildAt(0).findViewById(R.id.questionImageView)).getDrawable();
        // The thumbnail file is 240 wide, but its drawable reports an intrinsic width of 120.
        assertEquals(120, thumbnail.getIntrinsicWidth());
    }

    @Test
    public void slidingMenuFiltersBySubjectDifficultyTagOneAtATimeOrAll() throws Exception {
        Question a = newQuestion("SHUXUE", 1, "概念模糊|粗心大意");
        Question b = newQuestion("WULI", 5, "审题错误");
        Question c = newQuestion("SHUXUE", 3, null);
        list = start(QuestionListActivity.class);

        filter("数学");
        // The subject filter keeps the newest-first order: c before a. Choosing a filter closes
        // the sliding menu.
        assertEquals(Arrays.asList(c.getId(), a.getId()), shownIds());
        assertEquals(View.GONE, list.getSlidingMenu().getVisibility());
        filter("难度");
        clickText(list, "五颗星");
        // Each filter replaces the one before it. Five stars shows b, the only question with
        // difficulty 5, even though b is not a maths question.
        assertEquals(Arrays.asList(b.getId()), shownIds());
        filter("标签");
        clickText(list, "粗心大意");
        assertEquals(Arrays.asList(a.getId()), shownIds());
        filter("全部");
        assertEquals(Arrays.asList(c.getId(), b.getId(), a.getId()), shownIds());
    }

    @Test
    public void questionsMovedToAUserOnLoginAreNotListedForTheGuest() throws Exception {
        // A guest question is moved to the user at login. After logout, the guest's list is empty.
        newQuestion("SHUXUE", 1, "a|b");
        loggedInUser();
        app().getUserManager().logout();
        assertTrue(listedQuestions().isEmpty());
    }

    @Test
    public void cameraPopupOffersFiveSubjectsAndTheAlbum() throws Exception {
        list = start(QuestionListActivity.class);
        // Action 2 is a checkable button. Checking it opens a popup of six tiles, with the album
        // fifth.
        CompoundButton camera = (CompoundButton) action(2);
        camera.performClick();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < tiles().getChildCount(); i++) {
            texts.add(((TextView) tiles().getChildAt(i).findViewById(R.id.itemText)).getText().toString());
        }
        assertEquals(Arrays.asList("物理", "数学", "化学", "英语", "相册", "语文"), texts);
        // A second press closes the popup and unchecks the button.
        camera.performClick();
        assertFalse(popup().isShowing());
        assertFalse(camera.isChecked());

        camera.performClick();
        // Tile 2, 化学, closes the popup and opens the camera. The photo's result then leads to a
        // crop intent for HUAXUE.
        tiles().getChildAt(2).performClick();
        assertFalse(popup().isShowing());
        assertFalse(camera.isChecked());
        Intent photo = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
        writePhoto(new File(((Uri) photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 400, 300);
        shadowOf(list).receiveResult(photo, Activity.RESULT_OK, null);
        assertEquals("HUAXUE", shadowOf(list).getNextStartedActivityForResult().intent.getStringExtra("category"));

        camera.performClick();
        tiles().getChildAt(4).performClick();
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(list).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void deleteToggleDeletesTheSelectedQuestionsAfterConfirm() throws Exception {
        // An uploaded question with server id 7 needs the service to delete it. The other two
        // exist only on the device.
        Question uploaded = newQuestion("SHUXUE", 1, null);
        uploaded.setStatus(Question.Status.UPLOAD_SUCCESS);
        uploaded.setServerId("7");
        app().getQuestionManager().persistQuestion(uploaded);
        Question kept = newQuestion("WULI", 2, null);
        Question local = newQuestion("YINGYU", 3, null);
        list = start(QuestionListActivity.class);

        // Action 0 enters select mode and shows the selection marks. Tapping a cell marks it for
        // deletion.
        action(0).performClick();
        assertEquals(View.VISIBLE, mark(0, R.id.questionSelectionView));
        grid().performItemClick(grid().getChildAt(0), 0, 0);
        assertEquals(View.VISIBLE, mark(0, R.id.questionDeleteView));
        action(0).performClick();
        // Cancelling the confirmation deletes nothing and leaves select mode, so the selection
        // mark turns INVISIBLE.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(3, shownIds().size());
        assertEquals(View.INVISIBLE, mark(0, R.id.questionSelectionView));

        action(0).performClick();
        // In list order, position 0 is local, the newest question that is not uploaded, and
        // position 2 is the uploaded one.
        grid().performItemClick(grid().getChildAt(0), 0, 0);
        grid().performItemClick(grid().getChildAt(2), 2, 0);
        action(0).performClick();
        assertEquals("确实要删除选择错题吗?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The local question is removed outright. The uploaded one stays stored, with its server
        // id queued for deletion on the service. The photo files of both are gone.
        assertEquals(Arrays.asList(kept.getId()), shownIds());
        assertNull(app().getQuestionManager().findQuestionById(local.getId()));
        assertNotNull(app().getQuestionManager().findQuestionById(uploaded.getId()));
        assertEquals(Arrays.asList("7"), app().getQuestionManager().findMarkDeletedServerIds());
        for (Question gone : Arrays.asList(local, uploaded)) {
            assertFalse(FileUtils.getCropImageFile(gone.getPhotoId()).exists());
            assertFalse(FileUtils.getThumbnailImageFile(gone.getPhotoId()).exists());
            assertFalse(FileUtils.getCaptureImageFile(gone.getPhotoId()).exists());
        }
    }

    @Test
    public void syncUploadsNewQuestionsThenDeletesMarkedOnesOnTheService() throws Exception {
        User user = loggedInUser();
        Question first = newQuestion("SHUXUE", 1, "a|b");
        Question second = newQuestion("HUAXUE", 4, null);
        list = start(QuestionListActivity.class);

        sync();
        assertEquals("同步成功", ShadowToast.getTextOfLatestToast());
        // After a sync the root layout holds the view with id expandTextView.
        assertNotNull(list.findViewById(R.id.rootLayout).findViewById(R.id.expandTextView));
        for (Question question : Arrays.asList(first, second)) {
            Question stored = app().getQuestionManager().findQuestionById(question.getId());
            assertEquals(Question.Status.UPLOAD_SUCCESS, stored.getStatus());
            // The file on the service must match the crop file byte for byte.
            assertTrue(Arrays.equals(Files.readAllBytes(FileUtils.getCropImageFile(stored.getPhotoId()).toPath()),
                    Files.readAllBytes(onService(user, stored).toPath())));
        }
        assertEquals(View.GONE, mark(0, R.id.questionUploadView));

        // The question is reloaded to get the server id it received during the sync.
        first = app().getQuestionManager().findQuestionById(first.getId());
        // A long press on position 1, the older question, and a confirm in the popup hide it from
        // the list. Its photo stays on the service until the next sync.
        grid().getOnItemLongClickListener().onItemLongClick(grid(), grid().getChildAt(1), 1, 0);
        popup().getContentView().findViewById(R.id.popupConfirm).performClick();
        idle();
        assertEquals(Arrays.asList(second.getId()), shownIds());
        assertTrue(onService(user, first).exists());

        // The next sync deletes the service copy and the stored record. A third sync then finds
        // nothing to do.
        sync();
        assertFalse(onService(user, first).exists());
        assertNull(app().getQuestionManager().findQuestionById(first.getId()));
        sync();
        assertEquals("没有需要同步的错题", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void syncMarksAQuestionWhosePhotoIsGoneAsFailedAndUploadsTheRest() throws Exception {
        User user = loggedInUser();
        Question lost = newQuestion("WULI", 1, null);
        Question fine = newQuestion("SHUXUE", 2, null);
        // Without its crop file this question's upload fails. The sync still reports success and
        // uploads the other question.
        FileUtils.getCropImageFile(lost.getPhotoId()).delete();
        list = start(QuestionListActivity.class);
        sync();
        assertEquals("同步成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Question.Status.UPLOAD_FAILED, app().getQuestionManager().findQuestionById(lost.getId()).getStatus());
        assertTrue(onService(user, app().getQuestionManager().findQuestionById(fine.getId())).exists());
    }

    @Test
    public void aSyncTheServiceRefusesTakesItsProgressBarDown() throws Exception {
        loggedInUser();
        // Only server id 7, marked for deletion on the service, is left to sync. When the service
        // refuses, the parent of expandTextView must end up GONE.
        Question gone = newQuestion("WULI", 1, null);
        gone.setStatus(Question.Status.UPLOAD_SUCCESS);
        gone.setServerId("7");
        app().getQuestionManager().persistQuestion(gone);
        app().getQuestionManager().deleteQuestion(gone);
        list = start(QuestionListActivity.class);
        sync();
        assertEquals(View.GONE, ((View) list.findViewById(R.id.expandTextView).getParent()).getVisibility());
    }

    @Test
    public void syncWithoutASessionAsksToLogInThenUploads() throws Exception {
        Question question = newQuestion("YUWEN", 2, null);
        list = start(QuestionListActivity.class);
        sync();
        // Without a session, sync starts LoginActivity for request code 5. When the login reports
        // RESULT_OK, the sync goes on and uploads the question.
        ShadowActivity.IntentForResult login = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(5, login.requestCode);

        User user = loggedInUser();
        shadowOf(list).receiveResult(login.intent, Activity.RESULT_OK, null);
        idle();
        Question stored = app().getQuestionManager().findQuestionById(question.getId());
        assertEquals(Question.Status.UPLOAD_SUCCESS, stored.getStatus());
        assertTrue(onService(user, stored).exists());
    }
}
