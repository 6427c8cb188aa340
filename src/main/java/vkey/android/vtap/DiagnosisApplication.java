/*
 * Application subclass that adds nothing to the platform's default startup.
 */
package vkey.android.vtap;

import android.app.Application;

public class DiagnosisApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

    }
}
