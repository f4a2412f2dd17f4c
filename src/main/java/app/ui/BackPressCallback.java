/*
 * Routes the platform's back-invoked callback into the activity's shared back handling, so gesture
 * and key back behave alike.
 */
package app.ui;

import android.window.OnBackInvokedCallback;

import com.soldedor.titandelivery.MainActivity;

public final class BackPressCallback implements OnBackInvokedCallback {

    public final MainActivity activity;

    public BackPressCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        activity.handleBackPress();
    }
}
