/*
 * Posted on the activity's main-thread handler to start the splash exit; hideSplash ignores
 * repeated runs.
 */
package app.ui;

import com.soldedor.titandelivery.MainActivity;

public final class SplashHideTask implements Runnable {

    public final MainActivity activity;

    public SplashHideTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.hideSplash();
    }
}
