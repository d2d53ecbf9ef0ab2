/*
 * Follows a photo from the home tiles through the camera or the album into the CropImage screen
 * and on into a stored question. The camera is simulated: takePhoto writes an image to the
 * EXTRA_OUTPUT file and reports RESULT_OK, and home then starts the crop screen. finishCrop hands
 * the crop screen's result back to home and idles, so the saving finishes before the assertions.
 * AlbumProvider stands in for the album's content provider, and other tests cover the missing SD
 * card, the crop frame, rotation, the width cap and discard.
 */
package org.ixnozo.question.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import org.ixnozo.question.AppTestSupport;
import org.ixnozo.question.R;
import org.ixnozo.question.model.Question;
import org.ixnozo.question.ui.cropimage.CropImage;
import org.ixnozo.question.ui.utils.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The camera, the album and the crop screen, from the home tiles.
 */
public class PhotoFlowTest extends AppTestSupport {

    /**
     * Set by each test before any helper runs, since every helper reads it.
     */
    private HomeActivity home;

    /** The device's album: a picked content URI whose path is the file's. */
    public static class AlbumProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] { uri.getPath() });
            return cursor;
        }

        /**
         * The remaining provider methods do nothing; onCreate returns true so the provider counts
         * as loaded.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return "image/jpeg"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Answers the camera that a subject tile opened with a photo of the given size. */
    private Intent takePhoto(String tile, int width, int height) throws Exception {
        // The tile must start an image capture for a result. The test then plays the camera: it
        // writes the photo where EXTRA_OUTPUT points, reports RESULT_OK, and returns the next
        // intent home starts, which is the crop screen's.
        clickText(home, tile);
        ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePhoto(new File(output.getPath()), width, height);
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, null);
        return shadowOf(home).getNextStartedActivityForResult().intent;
    }

    private void finishCrop(Intent crop, CropImage cropImage) {
        // The crop screen's own result code and result intent go back to home. Idling then runs
        // the work queued on the main looper, so the question exists before the assertions.
        shadowOf(home).receiveResult(crop, shadowOf(cropImage).getResultCode(), shadowOf(cropImage).getResultIntent());
        idle();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both the current uptime, and metaState 0 means no modifier
        // keys.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void subjectTileSavesTheCroppedPhotoAsAQuestionOfThatSubject() throws Exception {
        home = start(HomeActivity.class);
        Intent crop = takePhoto("物理", 800, 600);
        assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
        CropImage cropImage = start(CropImage.class, crop);
        cropImage.findViewById(R.id.save).performClick();
        finishCrop(crop, cropImage);

        // The photo was 800 wide, yet its thumbnail is 240 wide. The question starts as NOT_UPLOAD
        // under the tile's subject.
        Question question = listedQuestions().get(0);
        assertEquals("WULI", question.getCategory());
        assertEquals(Question.Status.NOT_UPLOAD, question.getStatus());
        assertTrue(FileUtils.getCropImageFile(question.getPhotoId()).length() > 0);
        assertEquals(240, imageSize(FileUtils.getThumbnailImageFile(question.getPhotoId())).outWidth);
        // Plain save sends home on to the question list.
        assertEquals(QuestionListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saveAndNextReopensTheCameraForTheSameSubject() throws Exception {
        home = start(HomeActivity.class);
        Intent crop = takePhoto("化学", 800, 600);
        CropImage cropImage = start(CropImage.class, crop);
        cropImage.findViewById(R.id.saveAndNext).performClick();
        finishCrop(crop, cropImage);

        assertEquals(1, listedQuestions().size());
        // After saveAndNext, the camera opens again instead of the list. Its result leads to a
        // crop intent that keeps the subject HUAXUE.
        Intent camera = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        writePhoto(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 800, 600);
        shadowOf(home).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("HUAXUE", shadowOf(home).getNextStartedActivityForResult().intent.getStringExtra("category"));
    }

    @Test
    public void withoutACardNeitherTheCameraNorAnAlbumPhotoGoesOn() {
        // With external storage unmounted, a subject tile shows a toast and starts nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        home = start(HomeActivity.class);
        clickText(home, "数学");
        assertEquals("未装载SD卡", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        clickText(home, "相册");
        // The album picker still opens. Its result is refused with a second toast, so there are
        // two toasts in all and no crop screen.
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://album/picked.jpeg")));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("未装载SD卡", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivityForResult());
    }

    @Test
    public void albumPhotoIsCopiedAndNeedsASubjectOnTheCropScreen() throws Exception {
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpeg");
        writePhoto(picked, 640, 480);
        // Must run before the album result arrives, because home resolves the picked content URI
        // through this provider.
        Robolectric.setupContentProvider(AlbumProvider.class, "album");
        home = start(HomeActivity.class);
        clickText(home, "相册");
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The URI path equals the file's path, so the provider hands back the real file.
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://album" + picked.getPath())));
        Intent crop = shadowOf(home).getNextStartedActivityForResult().intent;
        // A photo from the album carries no category, so the crop screen must ask for a subject
        // before it saves.
        assertNull(crop.getStringExtra("category"));

        CropImage cropImage = start(CropImage.class, crop);
        cropImage.findViewById(R.id.save).performClick();
        assertEquals("请选择学科", ShadowToast.getTextOfLatestToast());
        // A refused save leaves the crop screen open, so a subject can still be chosen.
        assertFalse(cropImage.isFinishing());
        clickText(cropImage, "数学");
        cropImage.findViewById(R.id.save).performClick();
        finishCrop(crop, cropImage);

        Question question = listedQuestions().get(0);
        assertEquals("SHUXUE", question.getCategory());
        // An equal length shows that the picked file was copied into the question's capture file.
        assertEquals(picked.length(), FileUtils.getCaptureImageFile(question.getPhotoId()).length());
    }

    @Test
    public void cropFrameIsResizedByDraggingAnEdgeAndTurnedByRotate() throws Exception {
        home = start(HomeActivity.class);
        Intent crop = takePhoto("英语", 400, 300);
        CropImage cropImage = start(CropImage.class, crop);
        View cropView = ((ViewGroup) cropImage.findViewById(R.id.crop_image_view)).getChildAt(0);
        // The scale maps image pixels to view pixels, with the 400 by 300 photo fitted and
        // centered in the view. For example, a view 800 by 600 gives min(2, 2) = 2, and the image
        // x 40 then lands at (800 - 800) / 2 + 80 = 80.
        float scale = Math.min(cropView.getWidth() / 400f, cropView.getHeight() / 300f);
        float left = (cropView.getWidth() - 400 * scale) / 2 + 40 * scale, middle = cropView.getHeight() / 2f;
        // Pressing at image x 40, at mid height, and dragging 80 image pixels right moves that
        // edge. The saved crop comes out 240 by 240, within 2 pixels.
        touch(cropView, MotionEvent.ACTION_DOWN, left, middle);
        touch(cropView, MotionEvent.ACTION_MOVE, left + 80 * scale, middle);
        touch(cropView, MotionEvent.ACTION_UP, left + 80 * scale, middle);
        cropImage.findViewById(R.id.save).performClick();
        File output = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(240, imageSize(output).outWidth, 2);
        assertEquals(240, imageSize(output).outHeight, 2);

        // A fresh crop screen on the same intent starts from a new frame. Rotating and saving then
        // gives an output 240 wide and 320 tall.
        cropImage = start(CropImage.class, crop);
        cropImage.findViewById(R.id.rotate).performClick();
        cropImage.findViewById(R.id.save).performClick();
        assertEquals(240, imageSize(output).outWidth, 2);
        assertEquals(320, imageSize(output).outHeight, 2);
    }

    @Test
    public void wideCropIsSavedAtMostOutputXWideAndDiscardDeletesTheFiles() throws Exception {
        home = start(HomeActivity.class);
        Intent crop = takePhoto("语文", 2000, 500);
        CropImage cropImage = start(CropImage.class, crop);
        cropImage.findViewById(R.id.save).performClick();
        File output = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // A crop 2000 pixels wide is saved scaled down to 1024 wide.
        assertEquals(1024, imageSize(output).outWidth);

        cropImage = start(CropImage.class, crop);
        // Discard returns RESULT_CANCELED. After home handles it, both the output file and the
        // image-path file are gone and no question is stored.
        cropImage.findViewById(R.id.discard).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cropImage).getResultCode());
        finishCrop(crop, cropImage);
        assertFalse(output.exists());
        assertFalse(new File(crop.getStringExtra("image-path")).exists());
        assertTrue(listedQuestions().isEmpty());
    }
}
