/*
 * Takes the splash view out of layout once its fade-out ends, so the invisible overlay no longer
 * sits over the WebView.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.soldedor.titandelivery.MainActivity;

public final class HideAnimatorListener extends AnimatorListenerAdapter {

    public final MainActivity activity;

    public HideAnimatorListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationEnd(Animator a) {
        activity.splashView.setVisibility(View.GONE);
    }
}
