/*
 * Holds the running Application in a static field set in onCreate and cleared in onTerminate, so
 * getInstance returns null outside that span.
 */
package ixneza.revisor.free;

import android.app.Application;

public class RevisorApplication extends Application {

    private static RevisorApplication instance;

    public static RevisorApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onTerminate() {
        instance = null;
        super.onTerminate();
    }

}
