/*
 * The start command: under Robolectric, as the stand-in for the device, resolves the activity of
 * the manifest's MAIN/LAUNCHER intent through the package manager, starts it with that intent and
 * prints what the screen shows.
 */
package com.soldedor.titandelivery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** Starts the launcher's activity through create, start and resume. */
    public static MainActivity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.soldedor.titandelivery");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0);
        Intent start = new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return (MainActivity) Robolectric.buildActivity(type, start).create().start().resume().visible().get();
    }

    @Test
    public void start() throws Exception {
        MainActivity a = launch();
        System.out.println("Activity: " + a.getClass().getName());
        System.out.println("Splash up: " + (a.splashView.getVisibility() == View.VISIBLE));
        System.out.println("WebView loading: " + shadowOf(a.webView).getLastLoadedUrl());
        System.out.println("Progress bar visible: " + (a.progressBar.getVisibility() == View.VISIBLE));
        System.out.println("Error screen visible: " + (a.errorView.getVisibility() == View.VISIBLE));
    }
}
