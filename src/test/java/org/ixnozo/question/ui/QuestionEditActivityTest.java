/*
 * Checks QuestionEditActivity and TagListActivity. Both open on the question id in
 * "extraQuestionId", and the assertions always reload the question from the QuestionManager. Tags
 * are stored as one string joined by "|". A tap in the tag list writes to the question at once, so
 * the editor only shows the new tag after it resumes. A delete mode in the tag list first collects
 * a selection and then removes those tags from the list and from every question.
 */
package org.ixnozo.question.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import java.io.File;

import org.ixnozo.question.AppTestSupport;
import org.ixnozo.question.R;
import org.ixnozo.question.model.Question;
import org.ixnozo.question.ui.cropimage.CropImage;
import org.ixnozo.question.ui.utils.FileUtils;
import org.ixnozo.question.ui.view.NavigationView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Editing a question and its tags. */
public class QuestionEditActivityTest extends AppTestSupport {

    /**
     * Reads the stored row again, so the assertions see what was persisted rather than an object
     * in memory.
     */
    private static Question load(long id) {
        return app().getQuestionManager().findQuestionById(id);
    }

    private static Intent edit(long id) {
        // Both screens read the question from this same extra.
        return new Intent().putExtra("extraQuestionId", id);
    }

    private static int tagCount(Activity tags) {
        return ((GridView) tags.findViewById(R.id.tagGridView)).getAdapter().getCount();
    }

    @Test
    public void editSavesTitleRemarkSubjectStarsAndTagsChosenInTheTagList() throws Exception {
        // The question starts with two tags, a and b, joined with "|".
        long id = newQuestion("SHUXUE", 0, "a|b").getId();
        // Built through a controller so the editor can be paused and resumed while the tag list is
        // in use.
        ActivityController<QuestionEditActivity> controller = Robolectric.buildActivity(QuestionEditActivity.class, edit(id)).setup();
        idle();
        QuestionEditActivity activity = controller.get();
        View tagGrid = activity.findViewById(R.id.questionTagGridView);
        assertNotNull(findText(tagGrid, "b"));
        ((EditText) activity.findViewById(R.id.questionTitleView)).setText("二次函数");
        ((EditText) activity.findViewById(R.id.remarkView)).setText("再做一遍");
        clickText(activity, "物理");
        ((ViewGroup) activity.findViewById(R.id.difficultyLayout)).getChildAt(3).performClick();
        // "+" starts TagListActivity as a plain start, not for a result.
        clickText(activity, "+");
        Intent tagList = shadowOf(activity).getNextStartedActivity();
        assertEquals(TagListActivity.class.getName(), tagList.getComponent().getClassName());

        clickText(start(TagListActivity.class, tagList), "粗心大意");
        // The tag chosen in the list has already been stored on the question. Pausing and resuming
        // the editor is what makes the new tag show in its grid.
        controller.pause().resume();
        idle();
        assertNotNull(findText(tagGrid, "粗心大意"));
        activity.findViewById(R.id.editButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        Question saved = load(id);
        assertEquals("二次函数", saved.getTitle());
        assertEquals("再做一遍", saved.getRemark());
        assertEquals("WULI", saved.getCategory());
        assertEquals(4, saved.getDifficulty());
        // The chosen tag is appended after the existing ones, in order.
        assertEquals("a|b|粗心大意", saved.getTags());
    }

    @Test
    public void recropStartsTheCropScreenOnTheCapturedPhotoAndRebuildsTheThumbnail() throws Exception {
        Question question = newQuestion("SHUXUE", 0, null);
        QuestionEditActivity activity = start(QuestionEditActivity.class, edit(question.getId()));
        activity.findViewById(R.id.editPhotoView).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // Recropping works on the capture file, the uncropped photo. hideRightView is passed as
        // true, and the crop screen then hides saveAndNext.
        assertEquals(FileUtils.getCaptureImageFile(question.getPhotoId()).getAbsolutePath(), crop.intent.getStringExtra("image-path"));
        assertTrue(crop.intent.getBooleanExtra("hideRightView", false));

        CropImage cropImage = start(CropImage.class, crop.intent);
        assertFalse(cropImage.findViewById(R.id.saveAndNext).isShown());
        cropImage.findViewById(R.id.save).performClick();
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropImage).getResultCode(), shadowOf(cropImage).getResultIntent());
        idle();
        // Saving rewrites the crop file 480 wide and rebuilds the thumbnail 240 wide.
        assertEquals(480, imageSize(FileUtils.getCropImageFile(question.getPhotoId())).outWidth);
        assertEquals(240, imageSize(FileUtils.getThumbnailImageFile(question.getPhotoId())).outWidth);
    }

    @Test
    public void tagListAddsTagsAndATapTogglesATagOnTheQuestion() throws Exception {
        long id = newQuestion("SHUXUE", 0, null).getId();
        TagListActivity tags = start(TagListActivity.class, edit(id));
        // A new list starts with 8 tags. Input that is only spaces adds nothing.
        assertEquals(8, tagCount(tags));
        EditText input = tags.findViewById(R.id.addTagEditText);
        input.setText("  ");
        tags.findViewById(R.id.addTagButton).performClick();
        assertEquals(8, tagCount(tags));
        input.setText("几何");
        tags.findViewById(R.id.addTagButton).performClick();
        idle();
        assertEquals(9, tagCount(tags));
        // A real tag makes 9 tags, and the input is cleared.
        assertEquals("", input.getText().toString());

        clickText(tags, "几何");
        clickText(tags, "粗心大意");
        // The tags are stored in tap order. Tapping a tag that is already set removes it, which
        // leaves "粗心大意".
        assertEquals("几何|粗心大意", load(id).getTags());
        clickText(tags, "几何");
        assertEquals("粗心大意", load(id).getTags());
    }

    @Test
    public void deleteModeRemovesTheChosenTagsFromTheListAndFromEveryQuestion() throws Exception {
        loggedInUser();
        long first = newQuestion("SHUXUE", 0, "a|b").getId(), second = newQuestion("SHUXUE", 0, "a").getId();
        app().getQuestionManager().createTag(1, "a");
        app().getQuestionManager().createTag(1, "b");
        TagListActivity tags = start(TagListActivity.class, edit(first));
        View rightView = ((NavigationView) tags.findViewById(R.id.navigationView)).getRightView();
        // The right view switches the list into delete mode. Taps there select tags instead of
        // setting them, and tapping b twice leaves it unselected.
        rightView.performClick();
        idle();
        clickText(tags, "a");
        clickText(tags, "概念错误");
        clickText(tags, "b");
        clickText(tags, "b");
        // The question's tags stay "a|b" while tags are only being selected.
        assertEquals("a|b", load(first).getTags());
        // Leaving delete mode deletes the selected a and 概念错误. The list goes from 10 tags (8 plus
        // a and b) to 8. a is removed from both questions, which leaves "b" and "".
        rightView.performClick();
        idle();
        assertEquals(8, tagCount(tags));
        assertNull(findText(tags.getWindow().getDecorView(), "a"));
        assertEquals("b", load(first).getTags());
        assertEquals("", load(second).getTags());

        // A second round of delete mode removes b from the list and from the first question.
        rightView.performClick();
        idle();
        clickText(tags, "b");
        assertEquals("", load(first).getTags());
        // 概念错误 stays gone in a new tag list.
        assertNull(findText(start(TagListActivity.class, edit(first)).getWindow().getDecorView(), "概念错误"));
        loggedInUser();
        // After a further loggedInUser call, the list counts 8 tags again.
        assertEquals(8, tagCount(start(TagListActivity.class, edit(first))));
    }
}
