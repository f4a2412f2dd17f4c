/*
 * Handles the chrome side of the main WebView: progress updates, geolocation prompts, file pickers
 * and new-window requests. Requests that need user input are stored in activity fields and
 * completed later by its permission and activity-result callbacks, matched by request codes
 * REQ_GEOLOCATION and REQ_FILE_CHOOSER.
 */
package app.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.soldedor.titandelivery.MainActivity;
import com.soldedor.titandelivery.R;

public final class ChromeWebClient extends WebChromeClient {

    public final MainActivity activity;

    public ChromeWebClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        activity.progressBar.setProgress(newProgress);
        // The bar hides at 100; for example 40 shows it at 40 percent, while 100 removes it.
        activity.progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Either location permission suffices; retain false means the origin's grant is not
            // remembered, so later prompts come back here.
            callback.invoke(origin, true, false);
            return;
        }
        activity.geoOrigin = origin;
        activity.geoCallback = callback;
        activity.requestPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
        }, MainActivity.REQ_GEOLOCATION);
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> cb, FileChooserParams params) {
        // Only one chooser can be pending; an older callback is answered with null first so it is
        // not left waiting.
        if (activity.filePathCallback != null) activity.filePathCallback.onReceiveValue(null);
        activity.filePathCallback = cb;
        try {
            Intent i = params.createIntent();
            if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            activity.startActivityForResult(i, MainActivity.REQ_FILE_CHOOSER);
            return true;
        } catch (ActivityNotFoundException e) {
            // Returning false with the callback cleared tells WebView that no chooser opened.
            activity.filePathCallback = null;
            Toast.makeText(activity, R.string.no_app_found, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @Override
    public final boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
        // The new window is an unattached WebView that is never shown; its mode 0 client turns its
        // first load into a navigation of the main WebView.
        WebView tmp = new WebView(activity);
        tmp.setWebViewClient(new PageWebViewClient(this, 0));
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(tmp);
        resultMsg.sendToTarget();
        return true;
    }
}
