/*
 * Contract for calls to the remote server: uploading and deleting questions, checking usernames,
 * registering, logging in and out, and updating profiles. It also covers fetching user info,
 * looking up upgrades, sending feedback and fetching messages since a timestamp. Most write
 * operations report success as a boolean rather than throwing, so callers must check the result.
 */
package org.ixnozo.question.manager;

import java.util.List;

import org.ixnozo.question.model.Message;
import org.ixnozo.question.model.Question;
import org.ixnozo.question.model.Upgrade;
import org.ixnozo.question.model.User;

public interface HttpManager {
    boolean upload(Question question) ;

    boolean isUsernameAvailable(String username);

    boolean register(User user) ;

    boolean login(String username, String password);

    void logout();

    boolean updateProfile(String oldPassword, User newUser) ;

    boolean isLogin();

    User getUserInfo();

    /**
     * Takes a server-side id string, unlike the local long ids QuestionManager uses for deletion.
     */
    boolean deleteQuestions(String serverId);

    Upgrade findUpgrade(String versionName) ;

    boolean feedback(String username, String content);

    /*******************************************************************************************************************
     *  以下是消息
     *******************************************************************************************************************/
    List<Message> fetchMessages(long timestamp);
}
