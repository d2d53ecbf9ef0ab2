/*
 * Checks core rules under Robolectric: the dependency-injecting factory filling own and inherited
 * fields of singletons that need each other, CursorTemplate's walk, one and exist helpers and when
 * they close the cursor, GenericAsyncTask's callback order when the background work fails,
 * HttpTemplate's mapping of exceptions, and Question's "|"-separated tag list. Each test builds
 * its own objects, so the tests share no state. The task test swaps the executor so background
 * work runs on the calling thread, then idles the main looper to run the posted callbacks.
 */
package org.ixnozo.question.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ixnozo.question.core.http.HttpTemplate;
import org.ixnozo.question.core.injection.Dependency;
import org.ixnozo.question.core.injection.DependencyInjectingObjectFactory;
import org.ixnozo.question.core.lang.Closure;
import org.ixnozo.question.core.lang.Transformer;
import org.ixnozo.question.core.sqlite.CursorTemplate;
import org.ixnozo.question.core.task.GenericAsyncTask;
import org.ixnozo.question.exception.ApplicationException;
import org.ixnozo.question.exception.NetworkUnAvailableException;
import org.ixnozo.question.exception.RemoteServiceException;
import org.ixnozo.question.model.Question;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The rules the managers and screens rest on: injection, cursors, tasks, HTTP failures and tags.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    /**
     * Left and Right both inherit this field, so injection has to fill fields declared in a
     * superclass, not only the class's own.
     */
    public static class Base {
        @Dependency
        protected Left left;
    }

    /**
     * Left needs Right, and through Base it also needs a Left, so it depends on itself; the test
     * expects this cycle to close on one shared instance.
     */
    public static class Left extends Base {
        @Dependency
        protected Right right;
    }

    public static class Right extends Base {
    }

    /**
     * Uses one class registration and one object registration, so both kinds of entry must be
     * injected.
     */
    @Test
    public void injectionFillsOwnAndInheritedFieldsOfSingletonsThatNeedEachOther() {
        DependencyInjectingObjectFactory factory = new DependencyInjectingObjectFactory();
        // Left is registered as a class, so the factory creates it on first request; Right is
        // handed over as a ready object, yet its inherited field is still expected to be filled,
        // as registered.left shows.
        factory.registerSingletonImplementationClass(Left.class, Left.class);
        Right registered = new Right();
        factory.registerImplementationObject(Right.class, registered);

        Left left = factory.getObject(Left.class);
        assertSame(registered, left.right);
        assertSame(left, left.left);
        assertSame(left, registered.left);
        // A second lookup must return the same instance, which is what the singleton registration
        // promises.
        assertSame(left, factory.getObject(Left.class));
        // A type with no registration must fail with ApplicationException rather than return null.
        try {
            factory.getObject(String.class);
            fail();
        } catch (ApplicationException expected) {
        }
    }

    @Test
    public void cursorWalksStopOnVetoAndCloseUnlessAskedToLeaveOpen() {
        // seen is shared by both walks; the second walk appends to it, so its size ends at 2 + 2 =
        // 4.
        final List<String> seen = new ArrayList<String>();
        MatrixCursor cursor = rows("a", "b", "c");
        CursorTemplate.each(cursor, new Closure<Cursor>() {
            @Override
            public void execute(Cursor row) {
                seen.add(row.getString(0));
                // Vetoing on the second row stops the walk before "c", and the cursor is closed
                // even though the walk ended early.
                if (seen.size() == 2) {
                    Closure.Execution.veto();
                }
            }
        });
        assertEquals("[a, b]", seen.toString());
        assertTrue(cursor.isClosed());

        cursor = rows("a", "b");
        // Passing false as the last argument leaves the cursor open, so closing it is the caller's
        // job.
        CursorTemplate.each(cursor, new Closure<Cursor>() {
            @Override
            public void execute(Cursor row) {
                seen.add(row.getString(0));
            }
        }, false);
        assertEquals(4, seen.size());
        assertFalse(cursor.isClosed());

        Transformer<Cursor, String> first = new Transformer<Cursor, String>() {
            @Override
            public String transform(Cursor row) {
                return row.getString(0);
            }
        };
        // one transforms only the first row, giving "x" from "x","y"; on a cursor with no rows it
        // returns null and still closes the cursor.
        assertEquals("x", CursorTemplate.one(rows("x", "y"), first));
        cursor = rows();
        assertNull(CursorTemplate.one(cursor, first));
        assertTrue(cursor.isClosed());
        // exist is false for a cursor with no rows.
        assertFalse(CursorTemplate.exist(rows()));
    }

    /**
     * Builds a one-column cursor named "text" with one row per value; with no values it has zero
     * rows.
     */
    private static MatrixCursor rows(String... values) {
        MatrixCursor cursor = new MatrixCursor(new String[] { "text" });
        for (String value : values) {
            cursor.addRow(new Object[] { value });
        }
        return cursor;
    }

    @Test
    public void aFailingTaskReportsItsErrorInsteadOfCompletingAndAlwaysFinishes() {
        final List<String> steps = new ArrayList<String>();
        // Makes the task's background work run synchronously on the calling thread, so only the
        // main-looper callbacks are still pending when idle runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new GenericAsyncTask<Void, String>() {
            @Override
            protected String runInBackground() throws Exception {
                // The IOException must reach onException with its message, and onComplete must
                // never run.
                throw new IOException("offline");
            }

            @Override
            protected void onComplete(String result) {
                steps.add("complete");
            }

            @Override
            protected void onException(Throwable error) {
                steps.add(error.getMessage());
            }

            @Override
            protected void onFinally() {
                steps.add("finally");
            }
        }.start();
        // Drains the main looper so the posted callbacks run before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        // The error is reported first and finally last; "complete" never appears.
        assertEquals("[offline, finally]", steps.toString());
    }

    @Test
    public void httpFailuresBecomeRemoteServiceErrorsButApplicationErrorsPassUnchanged() {
        try {
            // An ordinary exception from the callback, here an IOException, comes out wrapped in
            // RemoteServiceException, with the original kept as the cause.
            new HttpTemplate().execute(client -> { throw new IOException("refused"); });
            fail();
        } catch (RemoteServiceException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
        NetworkUnAvailableException offline = new NetworkUnAvailableException();
        try {
            // An ApplicationException subclass thrown inside passes through as the very same
            // object, not wrapped.
            new HttpTemplate().execute(client -> { throw offline; });
            fail();
        } catch (ApplicationException e) {
            assertSame(offline, e);
        }
    }

    @Test
    public void tagsAreToggledAndRemovedInTheSeparatedList() {
        Question question = new Question();
        // Tags are joined with "|" in the order they were added; toggling a tag that is already
        // present removes it.
        question.toggleTag("粗心大意");
        question.toggleTag("审题错误");
        assertEquals("粗心大意|审题错误", question.getTags());
        assertTrue(question.containsTag("审题错误"));
        // containsTag matches whole tags only, so a prefix of a stored tag is not found.
        assertFalse(question.containsTag("审题"));
        question.toggleTag("粗心大意");
        assertEquals("审题错误", question.getTags());
        question.removeTag("审题错误");
        // Removing a tag that is not present changes nothing; once the last tag is gone, the list
        // is the empty string, not null.
        question.removeTag("概念模糊");
        assertEquals("", question.getTags());
    }
}
