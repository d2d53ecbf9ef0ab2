/*
 * Checks QuestionInfoActivity as opened from a cell of the question list. openFromList starts the
 * list, taps a cell and returns the detail intent, which the test then starts. The intent carries
 * the question id and the ids of the whole list, and flings walk that array. The delete, upload
 * and edit actions sit on the NavigationView. Results are handed back by hand through
 * receiveResult so the list or the detail screen can react to them.
 */
package org.ixnozo.question.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;

import org.ixnozo.question.AppTestSupport;
import org.ixnozo.question.R;
import org.ixnozo.question.model.Question;
import org.ixnozo.question.model.User;
import org.ixnozo.question.ui.utils.FileUtils;
import org.ixnozo.question.ui.view.NavigationView;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The question detail, opened from a list cell: image, swipes, delete, upload, edit, original photo.
 */
public class QuestionInfoActivityTest extends AppTestSupport {

    /**
     * Kept so that a test can hand the detail screen's result back to the same list.
     */
    private QuestionListActivity list;

    /** The detail screen's intent that a tap on the list cell at position sends. */
    private Intent openFromList(int position) {
        // Cell positions follow the list's order, which puts questions that are not uploaded
        // first, newest first.
        list = start(QuestionListActivity.class);
        GridView grid = (GridView) list.findViewById(R.id.questionGridview);
        grid.performItemClick(grid.getChildAt(position), position, 0);
        ShadowActivity.IntentForResult detail = shadowOf(list).getNextStartedActivityForResult();
        // The detail screen is started with request code 8. The same intent is also the next
        // started activity, so tests can fetch it either way.
        assertEquals(8, detail.requestCode);
        assertEquals(detail.intent, shadowOf(list).getNextStartedActivity());
        return detail.intent;
    }

    private static ImageView image(Activity info) {
        return (ImageView) info.findViewById(R.id.questionImageview);
    }

    private static View action(Activity info, int index) {
        return ((NavigationView) info.findViewById(R.id.navigationView)).getActionViewAtIndex(index);
    }

    private static Intent fling(Activity info, float fromX, float toX) {
        // A fling on the image over 300 time units. The result is whatever activity it started, or
        // null when it started none.
        fling(image(info), fromX, toX, 300);
        return shadowOf(info).getNextStartedActivity();
    }

    @Test
    public void showsTheCropImageAndFlingsThroughTheListOrder() throws Exception {
        Question last = newQuestion("SHUXUE", 1, null);
        Question middle = newQuestion("WULI", 2, null);
        Question first = newQuestion("YUWEN", 3, null);
        // With newest first, position 1 is the question named middle.
        Intent intent = openFromList(1);
        QuestionInfoActivity info = start(QuestionInfoActivity.class, intent);
        assertEquals(300, image(info).getDrawable().getIntrinsicWidth());

        // Flinging left, from 400 to 100, moves on to the next, older question. The id array is
        // passed on unchanged.
        Intent next = fling(info, 400, 100);
        assertEquals(last.getId(), next.getLongExtra("extraQuestionId", 0));
        assertArrayEquals(intent.getLongArrayExtra("extraQuestionIdArray"), next.getLongArrayExtra("extraQuestionIdArray"));
        // Flinging right moves back to the newer question. The first intent keeps its own id, so
        // each fling builds a new intent.
        assertEquals(first.getId(), fling(info, 100, 400).getLongExtra("extraQuestionId", 0));
        assertEquals(middle.getId(), intent.getLongExtra("extraQuestionId", 0));

        info = start(QuestionInfoActivity.class, next);
        // On the last id nothing starts, and a toast is shown instead.
        assertNull(fling(info, 400, 100));
        assertEquals("已到达最后一项", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteConfirmedOnTheDetailScreenRemovesTheQuestionFromTheList() throws Exception {
        Question question = newQuestion("HUAXUE", 2, null);
        newQuestion("YINGYU", 2, null);
        Intent intent = openFromList(1);
        QuestionInfoActivity info = start(QuestionInfoActivity.class, intent);
        // Action 0 asks for confirmation in a popup window, and confirming it deletes the
        // question.
        action(info, 0).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popupConfirm).performClick();

        // The screen finishes, and the question's row and crop file are both gone.
        assertTrue(info.isFinishing());
        assertNull(app().getQuestionManager().findQuestionById(question.getId()));
        assertFalse(FileUtils.getCropImageFile(question.getPhotoId()).exists());
        // The list reloads once it receives the detail screen's result and shows only the
        // remaining question.
        shadowOf(list).receiveResult(intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        idle();
        assertEquals(1, ((GridView) list.findViewById(R.id.questionGridview)).getChildCount());
    }

    @Test
    public void uploadAsksToLogInWithoutASessionThenUploadsThisQuestion() throws Exception {
        Question question = newQuestion("SHUXUE", 4, "a|b");
        newQuestion("WULI", 1, null);
        QuestionInfoActivity info = start(QuestionInfoActivity.class, openFromList(1));
        // Action 1 uploads. Without a session it starts LoginActivity for request code 5.
        action(info, 1).performClick();
        idle();
        ShadowActivity.IntentForResult login = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(5, login.requestCode);

        User user = loggedInUser();
        // When the login reports RESULT_OK, only this question is uploaded. The upload action
        // hides, the photo appears on the service under the question's server id, and the other
        // question still waits to be uploaded.
        shadowOf(info).receiveResult(login.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, action(info, 1).getVisibility());
        Question stored = app().getQuestionManager().findQuestionById(question.getId());
        assertEquals(Question.Status.UPLOAD_SUCCESS, stored.getStatus());
        assertTrue(new File(serviceData, "topics/" + user.getUsername() + "/" + stored.getServerId() + ".jpeg").exists());
        assertEquals(1, app().getQuestionManager().findWillUploadQuestions().size());
    }

    @Test
    public void editOpensTheEditorAndLongPressOpensTheOriginalPhoto() throws Exception {
        Question question = newQuestion("YUWEN", 3, null);
        QuestionInfoActivity info = start(QuestionInfoActivity.class, openFromList(0));
        ((NavigationView) info.findViewById(R.id.navigationView)).getRightView().performClick();
        ShadowActivity.IntentForResult edit = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(QuestionEditActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(8, edit.requestCode);
        assertEquals(question.getId(), edit.intent.getLongExtra("extraQuestionId", 0));
        // The crop file is rewritten 500 wide before the editor's result arrives, so the reloaded
        // image proves that the detail screen reloads it.
        writePhoto(FileUtils.getCropImageFile(question.getPhotoId()), 500, 250);
        shadowOf(info).receiveResult(edit.intent, Activity.RESULT_OK, null);
        assertEquals(500, image(info).getDrawable().getIntrinsicWidth());

        image(info).performLongClick();
        Intent view = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(FileUtils.getCaptureImageFile(question.getPhotoId())), view.getData());
        assertEquals("image/*", view.getType());
    }
}
