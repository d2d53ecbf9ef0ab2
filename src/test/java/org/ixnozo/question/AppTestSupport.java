/*
 * Base of the app's Robolectric tests. One question service per test class runs on its own port
 * with a temporary data directory, and its address reaches the app through the
 * question.service.url system property. Before each test, setUpDevice prepares the clock, the
 * AsyncTask executor, the storage state and a media provider. The static helpers start activities,
 * click and swipe the way a user would, write and measure JPEG files, and create users and
 * questions through DependencyFactory's managers, so tests go through the app's own data paths.
 */
package org.ixnozo.question;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.ixnozo.question.model.Grade;
import org.ixnozo.question.model.Question;
import org.ixnozo.question.model.User;
import org.ixnozo.question.stub.QuestionService;
import org.ixnozo.question.ui.utils.FileUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app as the manifest joins it, under Robolectric, against the question service stand-in; the
 * device's clock shows today, the card is mounted and background work runs at once.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    /**
     * Shared by every test of the class; started before the first test and stopped after the last.
     */
    protected static QuestionService service;
    protected static File serviceData;

    @BeforeClass
    public static void startService() throws IOException {
        serviceData = Files.createTempDirectory("service").toFile();
        service = QuestionService.start(0, serviceData);
        // The app is pointed at the port the started service reports, through a system property
        // set before any activity is built.
        System.setProperty("question.service.url", "http://127.0.0.1:" + service.getPort());
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    /**
     * The device's media scanner, which Android asks to scan the file the camera is to write: it
     * answers with the file itself.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle result = new Bundle();
            result.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return result;
        }

        /**
         * The other provider operations do nothing: no rows, no type, no insert, no changes.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUpDevice() {
        // Robolectric's SystemClock runs apart from the host clock, so it is aligned once per
        // test; later idleFor calls move it forward from there.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Runs every AsyncTask's background part inline on the calling thread; the main-thread
        // part, such as GenericAsyncTask's onPostExecute, still waits for the looper to idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under MediaStore's authority, so calls to that authority reach MediaScanner.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    protected static DependencyFactory app() {
        return DependencyFactory.getInstance();
    }

    protected static <T extends Activity> T start(Class<T> activityClass) {
        return start(activityClass, new Intent());
    }

    protected static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup drives the activity through create, start, resume and visible; the idle afterwards
        // runs whatever those steps posted to the main looper.
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs every main-looper task that is due now, including results posted by background
        // tasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the nearest view that listens for clicks around the text shown.
     */
    protected static void clickText(Activity activity, String text) {
        // Climbs from the matching text to the first ancestor with a click listener, so text
        // inside a clickable row clicks the row. The text must be on screen, or findText gives
        // null.
        View view = findText(activity.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /**
     * A quick horizontal swipe across the view, as a fling.
     */
    protected static void fling(View view, float fromX, float toX, float y) {
        long down = SystemClock.uptimeMillis();
        // All three events share one down time; the move and up follow 50 ms and 100 ms later, so
        // the whole swipe takes 100 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }

    protected static TextView findText(View root, String text) {
        // Matches the whole text exactly and only in a view that is shown with all its ancestors;
        // the tree is searched depth-first and the first match wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Writes a solid-color JPEG of the given size, enough for code that reads the bounds or
     * decodes the file.
     */
    protected static void writePhoto(File file, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Decodes only the bounds: outWidth and outHeight are filled and no pixels are allocated, for
     * checking the size of a file a screen wrote.
     */
    protected static BitmapFactory.Options imageSize(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options;
    }

    /**
     * A user registered on the service and logged in through the app's own managers.
     */
    protected static User loggedInUser() {
        return loggedInUser(newUser());
    }

    /** The given user (e.g. one whose messages are already published) registered and logged in. */
    protected static User loggedInUser(User user) {
        // Goes through the app's UserManager rather than the service directly, so the app's own
        // register and login paths run.
        app().getUserManager().register(user);
        app().getUserManager().login(user.getUsername(), user.getPassword());
        return user;
    }

    /**
     * A question saved through the app's manager a second after the last one, with its capture,
     * crop and thumbnail files; returned as stored.
     */
    protected static Question newQuestion(String category, int difficulty, String tags) throws IOException {
        // Moves the device clock a second forward first, so questions created back to back get
        // distinct creation times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Question question = new Question();
        question.setPhotoId(UUID.randomUUID().toString());
        question.setCategory(category);
        question.setDifficulty(difficulty);
        question.setTags(tags);
        // The object built here is not returned; the copy read back from the list is, as the
        // manager stored it.
        app().getQuestionManager().persistQuestion(question);
        // The three image files are written after saving, under the names FileUtils derives from
        // the photo id, each smaller than the last.
        writePhoto(FileUtils.getCaptureImageFile(question.getPhotoId()), 600, 400);
        writePhoto(FileUtils.getCropImageFile(question.getPhotoId()), 300, 200);
        writePhoto(FileUtils.getThumbnailImageFile(question.getPhotoId()), 120, 80);
        // Looks the saved row up by its random photo id; no match means the manager did not list
        // it.
        for (Question saved : listedQuestions()) {
            if (saved.getPhotoId().equals(question.getPhotoId())) {
                return saved;
            }
        }
        throw new AssertionError("not saved");
    }

    /** The current user's questions in list order. */
    protected static List<Question> listedQuestions() {
        List<Question> questions = new ArrayList<Question>();
        // The cursor is walked and closed here, with each row turned into a Question by the
        // manager.
        Cursor cursor = app().getQuestionManager().findQuestions(null);
        while (cursor.moveToNext()) {
            questions.add(app().getQuestionManager().createQuestion(cursor));
        }
        cursor.close();
        return questions;
    }

    protected static User newUser() {
        User user = new User();
        // A random eight-character suffix keeps usernames distinct across the tests that share one
        // service.
        user.setUsername("u" + UUID.randomUUID().toString().substring(0, 8));
        // Every other field is fixed, so users created here differ only in username.
        user.setPassword("secret1");
        user.setName("小明");
        user.setGrade(Grade.C2);
        user.setClassroom("3");
        user.setMobileOfStudent("13812345678");
        user.setServiceCode("S100");
        return user;
    }
}
