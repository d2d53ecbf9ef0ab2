/*
 * Builds one dependency container for the app and hands out the objects in it by type.
 * initialize(Context) registers ready-made instances (a SQLite template over the question database
 * helper, a network detector, private shared preferences and a setting manager) and registers
 * implementation classes for the HTTP, question and user manager interfaces. Callers go through
 * the shared INSTANCE, using getObject or the typed getters, and initialize must have run before
 * any of them.
 */
package org.ixnozo.question;

import android.content.Context;
import android.content.SharedPreferences;

import org.ixnozo.question.core.http.NetworkDetector;
import org.ixnozo.question.core.injection.DependencyInjectingObjectFactory;
import org.ixnozo.question.core.sqlite.DefaultSqliteTemplateFactory;
import org.ixnozo.question.core.sqlite.SqliteTemplate;
import org.ixnozo.question.manager.HttpManager;
import org.ixnozo.question.manager.QuestionManager;
import org.ixnozo.question.manager.SettingManager;
import org.ixnozo.question.manager.UserManager;
import org.ixnozo.question.manager.impl.HttpManagerImpl;
import org.ixnozo.question.manager.impl.QuestionManagerImpl;
import org.ixnozo.question.manager.impl.SettingManagerImpl;
import org.ixnozo.question.manager.impl.UserManagerImpl;
import org.ixnozo.question.sqlite.QuestionSqliteHelper;

public class DependencyFactory {

    /**
     * Created when the class loads, but it holds no container until initialize is called.
     */
    private static final DependencyFactory INSTANCE = new DependencyFactory();
    /**
     * Null before initialize and after destroy; getObject dereferences it without a check.
     */
    private DependencyInjectingObjectFactory factory;

    public static DependencyFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Each call builds a fresh container, so later lookups return objects from the newest call,
     * not from an earlier one.
     */
    public void initialize(Context context) {
        factory = new DependencyInjectingObjectFactory();

        DefaultSqliteTemplateFactory sqliteTemplateFactory = new DefaultSqliteTemplateFactory(
                new QuestionSqliteHelper(context));
        factory.registerImplementationObject(SqliteTemplate.class, sqliteTemplateFactory.getSqliteTemplate());

        NetworkDetector networkDetector = new NetworkDetector(context);
        factory.registerImplementationObject(NetworkDetector.class, networkDetector);

        // Values are stored under the name "ixnozo"; renaming it leaves previously saved values
        // unreachable.
        SharedPreferences preferences = context.getSharedPreferences("ixnozo", Context.MODE_PRIVATE);
        factory.registerImplementationObject(SharedPreferences.class, preferences);

        // These three are registered as classes rather than instances, so building them is left to
        // the container.
        factory.registerSingletonImplementationClass(HttpManager.class, HttpManagerImpl.class);
        factory.registerSingletonImplementationClass(QuestionManager.class, QuestionManagerImpl.class);
        factory.registerSingletonImplementationClass(UserManager.class, UserManagerImpl.class);

        SettingManager settingManager = new SettingManagerImpl(context);
        factory.registerImplementationObject(SettingManager.class, settingManager);
    }

    /**
     * Any getter called after this throws NullPointerException until initialize runs again.
     */
    public void destroy() {
        factory = null;
    }

    /**
     * Every typed getter below routes through this lookup.
     */
    public <T> T getObject(Class<T> clazz) {
        return factory.getObject(clazz);
    }

    public HttpManager getHttpManager() {
        return this.getObject(HttpManager.class);
    }

    public QuestionManager getQuestionManager() {
        return this.getObject(QuestionManager.class);
    }

    public UserManager getUserManager() {
        return this.getObject(UserManager.class);
    }

    public NetworkDetector getNetworkDetector() {
        return this.getObject(NetworkDetector.class);
    }

    public SettingManager getSettingManager() {
        return this.getObject(SettingManager.class);
    }
}
