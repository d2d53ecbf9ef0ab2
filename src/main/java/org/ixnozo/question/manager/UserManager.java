/*
 * Contract for the current user's session and data: login state, login, logout and registration,
 * and profile updates. It also covers remembered credentials, a hint-seen flag, feedback, and
 * server messages with unread counts and read marking.
 */
package org.ixnozo.question.manager;

import java.util.List;

import org.ixnozo.question.model.MessageBundle;
import org.ixnozo.question.model.User;

public interface UserManager {

    User getCurrentUser();

    boolean isLogined();

    /**
     * A separate check from isLogined; BaseManager relies on isLogined alone when choosing the
     * user id.
     */
    boolean isRealLogined();

    boolean isHintLooked();

    void setHintLooked(boolean hintLooked);

    boolean login(String username, String password);

    void logout();

    void register(User user);

    void updateProfile(String oldPassword, User newUser);

    boolean checkLogin();

    boolean feedback(String content);

    int countOfUnreadMessage();

    void markMessagesAsRead();

    void remember(String username, String password);

    String[] getRemembered();

    void fetchMessages();

    List<MessageBundle> findMessageBundles(Boolean isRead);

}
