/*
 * Manages the user account: register, login, logout, profile and messages, with the server reached
 * through HttpManager. User and message rows are cached in SQLite. The logged-in user is
 * identified only by the username stored under LAST_LOGIN_USERNAME in SharedPreferences.
 * getCurrentUser rereads that key on every call, and isLogined, fetchMessages and
 * countOfUnreadMessage depend on it. Login must therefore store that name before any per-user work
 * runs. Messages are fetched at most once per day and grouped by received day for display.
 */
package org.ixnozo.question.manager.impl;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.ixnozo.question.core.http.NetworkDetector;
import org.ixnozo.question.core.injection.Dependency;
import org.ixnozo.question.core.lang.Closure;
import org.ixnozo.question.core.lang.Transformer;
import org.ixnozo.question.core.sqlite.CursorTemplate;
import org.ixnozo.question.core.sqlite.CursorUtils;
import org.ixnozo.question.manager.HttpManager;
import org.ixnozo.question.manager.UserManager;
import org.ixnozo.question.model.Grade;
import org.ixnozo.question.model.Message;
import org.ixnozo.question.model.MessageBundle;
import org.ixnozo.question.model.User;

public class UserManagerImpl extends BaseManager implements UserManager {
    public static final String LAST_LOGIN_USERNAME = "last_login_username";

    /**
     * getCurrentUser overwrites this field from preferences on every call, so the stored
     * preference, not this field, decides who is logged in.
     */
    private String currentUserName;

    @Dependency
    protected HttpManager httpManager;
    @Dependency
    protected NetworkDetector networkDetector;
    @Dependency
    protected SharedPreferences sharedPreferences;

    private void removeLastLoginUser() {
        sharedPreferences.edit().remove(LAST_LOGIN_USERNAME);
    }

    private void setLastLoginUser(String username) {
        sharedPreferences.edit().putString(LAST_LOGIN_USERNAME, username).commit();
    }

    private String getLastLoginUser() {
        return sharedPreferences.getString(LAST_LOGIN_USERNAME, null);
    }

    /**
     * Matches username only, across all cached users.
     */
    private boolean isUserExists(String username) {
        return CursorTemplate.exist(getSqliteTemplate().query("select _id,* from user where username = ?", new String[] {
                username
        }));
    }

    private ContentValues createUserContentValues(User user) {
        ContentValues values = new ContentValues();

        values.put("create_time", user.getCreateTime());
        values.put("username", user.getUsername());
        values.put("password", user.getPassword());
        values.put("name", user.getName());
        values.put("p_mobile", user.getMobileOfParent());
        values.put("s_mobile", user.getMobileOfStudent());
        values.put("service_code", user.getServiceCode());
        // grade is stored as the enum name, which createUser turns back into a Grade with valueOf.
        values.put("grade", user.getGrade().name());
        values.put("class", user.getClassroom());

        return values;
    }

    private User createUser(Cursor cursor) {
        User user = new User();
        user.setId(CursorUtils.getLong(cursor, "_id"));
        user.setCreateTime(CursorUtils.getLong(cursor, "create_time"));
        user.setUsername(CursorUtils.getString(cursor, "username"));
        user.setPassword(CursorUtils.getString(cursor, "password"));
        user.setName(CursorUtils.getString(cursor, "name"));
        user.setMobileOfParent(CursorUtils.getString(cursor, "p_mobile"));
        user.setMobileOfStudent(CursorUtils.getString(cursor, "s_mobile"));
        user.setServiceCode(CursorUtils.getString(cursor, "service_code"));
        user.setGrade(Grade.valueOf(CursorUtils.getString(cursor, "grade")));
        user.setClassroom(CursorUtils.getString(cursor, "class"));
        return user;
    }

    @Override
    public void register(User user) {
        // The local cache changes only after the server accepts the registration. Any existing row
        // with the same username is deleted first, so the new data replaces it instead of sitting
        // beside it.
        if (httpManager.register(user)) {
            if (isUserExists(user.getUsername())) {
                getSqliteTemplate().delete("user", "username=?",
                        new String[] {
                            user.getUsername()
                        });
            }
            ContentValues values = createUserContentValues(user);
            getSqliteTemplate().insert("user", values, null);
        }
    }

    @Override
    public boolean login(String username, String password) {
        // currentUserName is set even when login fails; getCurrentUser overwrites it from
        // preferences on its next call.
        boolean logined = httpManager.login(username, password);
        currentUserName = username;
        // On the first login on this device, the profile is fetched from the server and cached, so
        // getCurrentUser can find a row below.
        if (logined && !isUserExists(username)) {
            User user = httpManager.getUserInfo();
            ContentValues values = createUserContentValues(user);
            getSqliteTemplate().insert("user", values, null);
        }
        if (logined) {
            // This must come before getCurrentUser and fetchMessages, because both read the
            // current user from this preference.
            setLastLoginUser(username);
        }
        if (logined) {
            // assign tags and questions created before login to this user
            User user = getCurrentUser();
            ContentValues values = new ContentValues();
            values.put("user_id", user.getId());
            // Only type 1 tags with no owner are moved to this user. Questions with user_id 0 are
            // all moved.
            getSqliteTemplate().update("tag", values,
                    "user_id = 0 and type = 1", null);

            ContentValues questionValues = new ContentValues();
            questionValues.put("user_id", user.getId());
            getSqliteTemplate().update("question", questionValues,
                    "user_id = 0", null);
        }
        if (logined) {
            fetchMessages();
        }
        return logined;
    }

    @Override
    public void logout() {
        // The server is told about the logout only when a network is available; the local state is
        // cleared either way.
        if (networkDetector.isConnected()) {
            httpManager.logout();
        }
        currentUserName = null;
        // With the stored name gone, getCurrentUser returns null and isLogined becomes false.
        setLastLoginUser(null);
    }

    @Override
    public boolean isLogined() {
        // A local check: true whenever the stored username has a cached user row, without asking
        // the server.
        return getCurrentUser() != null;
    }

    @Override
    public boolean isRealLogined() {
        return checkLogin();
    }

    @Override
    public void updateProfile(String originalPassword, User user) {
        if (httpManager.updateProfile(originalPassword, user)) {
            ContentValues values = createUserContentValues(user);
            getSqliteTemplate().update("user", values, "_id=?", new String[] {
                String.valueOf(user.getId())
            });
            // After a successful server update, the new username and password are saved under the
            // remember keys.
            remember(user.getUsername(), user.getPassword());
        }
    }

    private ContentValues createMessageContentValues(Message message) {
        ContentValues values = new ContentValues();
        values.put("create_time", message.getCreateTime());
        values.put("user_id", message.getUserId());
        values.put("received_date", message.getReceivedDate());
        values.put("is_read", message.isRead() ? 1 : 0);
        values.put("content", message.getContent());
        return values;
    }

    /**
     * Fetches new messages from the server at most once a day.
     */
    @Override
    public void fetchMessages() {
        if (isLogined()) {
            // The key is per user. Its default of 0 makes the first call fetch everything since
            // time 0.
            String prefTag = "user_" + getCurrentUserId() + "_message_fetch_timestamp";
            long timestamp = sharedPreferences.getLong(prefTag, 0);
            // If the last fetch happened today, the server is not contacted. For example, a fetch
            // yesterday at 21:00 is not today, so messages since that timestamp are requested.
            if (!DateUtils.isToday(timestamp)) {
                List<Message> messages = httpManager.fetchMessages(timestamp);
                for (Message message : messages) {
                    message.setUserId(getCurrentUserId());
                    getSqliteTemplate().insert("message", createMessageContentValues(message), null);
                }
            }
            // The timestamp is refreshed even when the fetch was skipped.
            sharedPreferences.edit().putLong(prefTag, System.currentTimeMillis()).commit();
        }
    }

    @Override
    public User getCurrentUser() {
        currentUserName = getLastLoginUser();
        // Returns null when no username is stored, and also when the stored name has no cached
        // user row.
        return StringUtils.isBlank(currentUserName) ? null : CursorTemplate.one(getSqliteTemplate().query("select _id,* from user where username = ?",
                new String[] {
                    currentUserName
                }),
                new Transformer<Cursor, User>() {
                    @Override
                    public User transform(Cursor input) {
                        return createUser(input);
                    }
                });
    }

    private Message createMessage(Cursor cursor) {
        Message message = new Message();
        message.setId(CursorUtils.getLong(cursor, "_id"));
        message.setCreateTime(CursorUtils.getLong(cursor, "create_time"));
        message.setContent(CursorUtils.getString(cursor, "content"));
        message.setRead(CursorUtils.getInt(cursor, "is_read") == 1);
        message.setReceivedDate(CursorUtils.getLong(cursor, "received_date"));
        message.setUserId(CursorUtils.getLong(cursor, "user_id"));
        return message;
    }

    /**
     * Groups the current user's messages by received day; a null readStatus means all messages.
     */
    @Override
    public List<MessageBundle> findMessageBundles(final Boolean readStatus) {
        final Map<String, MessageBundle> messageBundles = new LinkedHashMap<String, MessageBundle>();
        CursorTemplate.each(getSqliteTemplate().query("select _id,* from message where user_id = ? ", new String[] {
                String.valueOf(getCurrentUserId())
        }), new Closure<Cursor>() {
            @Override
            public void execute(Cursor input) {
                Message message = createMessage(input);
                // Unboxing compares isRead against the requested status. readStatus false keeps
                // only unread messages, and null keeps all of them.
                if (readStatus == null || message.isRead() == readStatus) {
                    // Messages are grouped by received day. Two messages received at 09:00 and
                    // 18:00 on the same day share the key for that day.
                    String date = DateFormatUtils.format(message.getReceivedDate(), "yyyy-MM-dd");
                    // A LinkedHashMap keeps bundles in the order their first message appears in
                    // the cursor, and that order carries into the returned list.
                    if (!messageBundles.containsKey(date)) {
                        messageBundles.put(date, new MessageBundle(date));
                    }
                    messageBundles.get(date).addMessage(message);
                }

            }
        });
        List<MessageBundle> result = new ArrayList<MessageBundle>();
        result.addAll(messageBundles.values());
        return result;
    }

    @Override
    public int countOfUnreadMessage() {
        // Returns 0 without querying when nobody is logged in.
        return isLogined() ? CursorTemplate.one(getSqliteTemplate().query(
                "select count(_id) from message where user_id  =? and is_read = 0",
                new String[] {
                    String.valueOf(getCurrentUserId())
                }),
                new Transformer<Cursor, Integer>() {
                    @Override
                    public Integer transform(Cursor input) {
                        return input.getInt(0);
                    }
                }) : 0;
    }

    @Override
    public boolean feedback(String remark) {
        return httpManager.feedback(getCurrentUser().getUsername(), remark);
    }

    @Override
    public boolean checkLogin() {
        boolean isLogin = false;
        // Any exception from the server check counts as not logged in.
        try {
            isLogin = httpManager.isLogin();
        } catch (Exception e) {}
        if (!isLogin) {
            // Clearing the field does not log the user out locally, because getCurrentUser reloads
            // it from preferences.
            currentUserName = null;
        }
        return isLogin;
    }

    @Override
    public void remember(String username, String password) {
        sharedPreferences.edit().putString("username", username).putString("password", password).commit();
    }

    @Override
    public String[] getRemembered() {
        // Missing values come back as empty strings; this method never returns null.
        return new String[] {
                sharedPreferences.getString("username", ""),
                sharedPreferences.getString("password", "")
        };
    }

    @Override
    public void markMessagesAsRead() {
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        // Only the current user's unread rows change; messages of other users keep their state.
        getSqliteTemplate().update("message", values, "is_read=? and user_id=?",
                new String[] {
                    String.valueOf(0), String.valueOf(getCurrentUserId())
                });
    }

    @Override
    public void setHintLooked(boolean looked) {
        sharedPreferences.edit().putBoolean("hint_looked", looked).commit();
    }

    @Override
    public boolean isHintLooked() {
        return sharedPreferences.getBoolean("hint_looked", false);
    }
}
