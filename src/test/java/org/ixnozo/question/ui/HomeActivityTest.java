/*
 * Checks the home grid under Robolectric: the order of its tiles, the question count badge on each
 * subject tile, the account tile and the unread message badge, and the update view. Each test
 * first seeds state through AppTestSupport: questions in the store, messages.txt or
 * version.properties under serviceData, or a logged-in user. It then starts HomeActivity. The
 * recursive tiles helper flattens the grid's view tree into one string, so a single assertion
 * covers every tile and badge in grid order.
 */
package org.ixnozo.question.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.ixnozo.question.AppTestSupport;
import org.ixnozo.question.R;
import org.ixnozo.question.model.Question;
import org.ixnozo.question.model.User;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Home tiles: order, counts, the account tile, the message badge and the update view. */
public class HomeActivityTest extends AppTestSupport {

    /** The tiles shown, in order, each as its text and its badge when there is one. */
    private static String tiles(View view) {
        // Walks the tree depth first. A tile label adds a space and its text, and a non-empty
        // badge adds a colon and its text, so a tile 物理 with badge 2 reads " 物理:2". Empty badges
        // add nothing. Any other group recurses over its children in order, which keeps tiles in
        // the order the grid holds them.
        StringBuilder shown = new StringBuilder();
        if (view.getId() == R.id.homeItemText) {
            shown.append(' ').append(((TextView) view).getText());
        } else if (view.getId() == R.id.badgeView && ((TextView) view).length() > 0) {
            shown.append(':').append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shown.append(tiles(((ViewGroup) view).getChildAt(i)));
            }
        }
        return shown.toString();
    }

    private static String tiles(HomeActivity home) {
        // trim removes the space that the first label always adds in front.
        return tiles(home.findViewById(R.id.gridview)).trim();
    }

    @Test
    public void tilesComeInOrderWithSubjectCountsAndTheLoginTile() throws Exception {
        newQuestion("WULI", 1, "");
        newQuestion("WULI", 2, "");
        newQuestion("YUWEN", 3, "");
        // This question is persisted as uploaded before it is deleted, so it takes the same path
        // as uploaded questions. The list test shows such a question stays stored after deletion.
        // The badge must still leave it out: three WULI questions give 物理:2, not 3.
        Question deleted = newQuestion("WULI", 4, "");
        deleted.setStatus(Question.Status.UPLOAD_SUCCESS);
        app().getQuestionManager().persistQuestion(deleted);
        app().getQuestionManager().deleteQuestion(deleted);
        HomeActivity home = start(HomeActivity.class);
        // No one is logged in, so the first tile is 登录. Subjects without questions show no badge.
        assertEquals("登录 注册 物理:2 数学 错题管理 化学 英语 消息 设置 相册 语文:1", tiles(home));
        clickText(home, "登录");
        // The account tile starts LoginActivity for a result.
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void loggedInTheAccountTileShowsTheAbbreviatedNameAndMessagesTheUnreadCount() throws Exception {
        User user = newUser();
        user.setName("王小明同学");
        // Two lines belong to this user and one to another user, so the unread badge must read 2.
        Files.writeString(new File(serviceData, "messages.txt").toPath(), user.getUsername() + "\t2024-05-01\t欢迎\n"
                + user.getUsername() + "\t2024-05-02\t考试\nsomeoneelse\t2024-05-02\t别人的\n", StandardCharsets.UTF_8);
        loggedInUser(user);

        // The activity is built through a controller rather than start, so the test can pause and
        // resume this same instance later.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        HomeActivity home = controller.get();
        // A name five characters long is shown as its first four characters followed by three
        // dots.
        assertEquals("王小明同... 注册 物理 数学 错题管理 化学 英语 消息:2 设置 相册 语文", tiles(home));

        clickText(home, "消息");
        ActivityController<MessageCenterActivity> messages = Robolectric.buildActivity(MessageCenterActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        // Opening and then destroying the message center marks the messages read. The resumed home
        // must then drop the badge: 消息 is followed directly by a space and 设置, with no colon.
        controller.pause();
        messages.pause().stop().destroy();
        controller.resume();
        idle();
        assertTrue(tiles(home).contains(" 消息 设置 "));
    }

    @Test
    public void updateViewAppearsOnlyWhenTheServicePublishesAnotherVersion() throws Exception {
        File version = new File(serviceData, "version.properties");
        // A published code of 2 does not count as another version, so the update view stays gone.
        // Code 3 below does show it.
        Files.writeString(version.toPath(), "code=2\nname=2.0\n");
        HomeActivity home = start(HomeActivity.class);
        assertEquals(View.GONE, home.findViewById(R.id.updateView).getVisibility());

        Files.writeString(version.toPath(), "code=3\nname=2.1\nrelease_notes=更快|更稳\n");
        home = start(HomeActivity.class);
        assertEquals(View.VISIBLE, home.findViewById(R.id.updateView).getVisibility());
        clickText(home, "发现新版本");
        View dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("发现新版本:2.1,是否升级?\n", ((TextView) dialog.findViewById(R.id.upgrade_message)).getText().toString());
        // release_notes is split on "|", and each note is numbered on its own line.
        assertEquals("1.更快\n2.更稳\n", ((TextView) dialog.findViewById(R.id.upgrade_changelogs)).getText().toString());
    }
}
