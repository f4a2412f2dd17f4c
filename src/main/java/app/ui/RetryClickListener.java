/*
 * Forwards a click on the view it is attached to into the activity's loadHome, which hides the
 * error screen and loads again.
 */
package app.ui;

import android.view.View;

import com.soldedor.titandelivery.MainActivity;

public final class RetryClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public RetryClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.loadHome();
    }
}
