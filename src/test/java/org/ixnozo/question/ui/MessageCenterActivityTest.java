/*
 * Checks the message center: the current user's messages are grouped into one row per day, and the
 * sliding menu filters them into unread, read or all. The publish helper appends tab-separated
 * lines to the service's messages.txt before the screen starts. The shown helper rebuilds every
 * adapter row into a sorted day-to-texts map. The order of steps matters: messages count as read
 * only after a message center screen has been destroyed, so a fresh screen sees them under the
 * read filter.
 */
package org.ixnozo.question.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.TreeMap;

import org.ixnozo.question.AppTestSupport;
import org.ixnozo.question.R;
import org.ixnozo.question.model.User;
import org.ixnozo.question.ui.view.NavigationView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Messages grouped by day, the sliding menu's read/unread filter, marked read on leaving. */
public class MessageCenterActivityTest extends AppTestSupport {

    /**
     * Each entry becomes one line of username, day and text, separated by tabs. CREATE with APPEND
     * lets several calls build one file that mixes users.
     */
    private static void publish(String username, String... dayAndTexts) throws Exception {
        StringBuilder lines = new StringBuilder();
        for (String dayAndText : dayAndTexts) {
            lines.append(username).append('\t').append(dayAndText).append('\n');
        }
        Files.writeString(new File(serviceData, "messages.txt").toPath(), lines, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** The day bundles shown: day to its message texts. */
    private static Map<String, String> shown(MessageCenterActivity screen) {
        ListView list = screen.findViewById(R.id.messageListView);
        // A TreeMap sorts the days, so the map's string form is fixed whatever order the adapter
        // uses.
        Map<String, String> bundles = new TreeMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter with no recycled view, so rows outside the
            // visible area are read as well.
            View row = list.getAdapter().getView(i, null, list);
            ViewGroup messages = row.findViewById(R.id.messages);
            StringBuilder texts = new StringBuilder();
            for (int j = 0; j < messages.getChildCount(); j++) {
                // The texts of one day are joined with commas in their child order, for example
                // "欢迎,开学".
                texts.append(j == 0 ? "" : ",").append(((TextView) messages.getChildAt(j)).getText());
            }
            bundles.put(((TextView) row.findViewById(R.id.date)).getText().toString(), texts.toString());
        }
        return bundles;
    }

    private static void filter(MessageCenterActivity screen, String item) {
        ((NavigationView) screen.findViewById(R.id.navigationView)).getRightView().performClick();
        clickText(screen, item);
        assertEquals(View.GONE, screen.getSlidingMenu().getVisibility());
    }

    @Test
    public void messagesAreGroupedByDayAndTheMenuShowsUnreadThenReadOnesAfterLeaving() throws Exception {
        User user = newUser();
        // Two messages share one day but are published out of day order, to check that they end up
        // in the same bundle.
        publish(user.getUsername(), "2024-05-01\t欢迎", "2024-05-03\t考试通知", "2024-05-01\t开学");
        // Lines for another user must never appear on this user's screen.
        publish("someoneelse", "2024-05-01\t别人的");
        loggedInUser(user);
        String all = "{2024-05-01=欢迎,开学, 2024-05-03=考试通知}";

        ActivityController<MessageCenterActivity> controller = Robolectric.buildActivity(MessageCenterActivity.class).setup();
        MessageCenterActivity screen = controller.get();
        assertEquals(all, shown(screen).toString());
        // While the first screen is still open nothing is read yet, so the read filter is empty
        // and the unread filter shows everything.
        filter(screen, "已读消息");
        assertTrue(shown(screen).isEmpty());
        filter(screen, "未读消息");
        assertEquals(all, shown(screen).toString());
        // Destroying the screen is the step that marks the messages read, which the new screen
        // below relies on.
        controller.pause().stop().destroy();

        screen = start(MessageCenterActivity.class);
        filter(screen, "未读消息");
        assertTrue(shown(screen).isEmpty());
        filter(screen, "已读消息");
        assertEquals(all, shown(screen).toString());
        filter(screen, "全部");
        assertEquals(all, shown(screen).toString());
    }
}
