/*
 * Hands the application context to the DependencyFactory singleton once per process, right after
 * the platform's own Application setup.
 */
package org.ixnozo.question;

import android.app.Application;

/**
 * Sets up the managers every screen reads from DependencyFactory.
 */
public class QuestionApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        DependencyFactory.getInstance().initialize(this);
    }
}
