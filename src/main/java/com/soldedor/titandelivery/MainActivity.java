/*
 * Hosts one WebView that loads the delivery web app, with a splash overlay, progress bar and
 * error/retry screen over it. onCreate configures the WebView and attaches helper listeners that
 * call back into this class's public fields and methods. Page events move the shared flags errorOn
 * and pageOk and call scheduleSplashHide, which with hideSplash keeps the splash up at least a
 * minimum time and at most a cap. Permission and activity results complete requests the helpers
 * stored in fields.
 */
package com.soldedor.titandelivery;

import app.ui.BackCallbackRegistrar;
import app.ui.BackPressCallback;
import app.ui.ChromeWebClient;
import app.ui.FileDownloadListener;
import app.ui.HideAnimatorListener;
import app.ui.InsetsListener;
import app.ui.PageWebViewClient;
import app.ui.PendingDownload;
import app.ui.RetryClickListener;
import app.ui.SplashHideTask;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.net.URISyntaxException;

/**
 * Titan Delivery — WebView wrapper for the delivery web app.
 *
 * Supports file upload, cookies + login session, geolocation, back-button,
 * downloads, progress bar and an error → retry flow.
 */
public class MainActivity extends Activity {

    /**
     * Start page, loaded on first launch and whenever loadHome has no good page to reload.
     */
    private static final String HOME_URL = "https://rest.shopdomain.example/delivery/login";
    /**
     * Minimum time from navStartTime before the splash starts to leave; loads that finish earlier
     * wait out the rest.
     */
    private static final long SPLASH_DURATION_MS = 2600;
    private static final long SPLASH_MAX_MS = 9000; // safety: never cover the app forever

    /**
     * Request codes that ChromeWebClient and FileDownloadListener start requests with and the
     * result callbacks below match on.
     */
    public static final int REQ_FILE_CHOOSER = 1001;
    public static final int REQ_GEOLOCATION = 2001;
    public static final int REQ_WRITE_STORAGE = 2002;

    public WebView webView;
    public ProgressBar progressBar;
    public View errorView;
    public View splashView;
    public ImageView splashHat;

    /**
     * Pending file-chooser answer, set by ChromeWebClient and cleared after one onReceiveValue
     * call.
     */
    public ValueCallback<Uri[]> filePathCallback;

    public String geoOrigin;
    public GeolocationPermissions.Callback geoCallback;

    /**
     * Time of the last back press that showed the exit toast.
     */
    public long backPressedTime;
    public long navStartTime;
    /**
     * Guards hideSplash so the exit animation runs once, whichever of the cap or the page-load
     * path fires first.
     */
    public boolean didSplashFinish;
    public boolean pageOk;   // true only after main page loaded w/o error
    public boolean errorOn;  // true while the error/retry screen is showing
    public AnimatorSet splashRotator;
    public final Handler handler = new Handler(Looper.getMainLooper());

    // pending download handled after the WRITE_EXTERNAL_STORAGE request (pre-Q)
    public PendingDownload pendingDl;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.progress);
        errorView = findViewById(R.id.error_view);
        splashView = findViewById(R.id.splash);
        splashHat = findViewById(R.id.splash_hat);

        ViewGroup root = findViewById(R.id.root);
        root.setOnApplyWindowInsetsListener(new InsetsListener());

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setGeolocationEnabled(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // HTTPS pages may not load HTTP subresources, and file URLs are blocked while content URIs
        // stay readable.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        // Keeps the stock user agent and appends an app token the server can match on.
        s.setUserAgentString(s.getUserAgentString() + " TitanDeliveryApp/1.0.0");

        // Cookies persist automatically across app launches
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Cookies set by frames from other domains are kept for this WebView.
        cm.setAcceptThirdPartyCookies(webView, true);

        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        webView.setWebViewClient(new PageWebViewClient(this, 1));
        webView.setWebChromeClient(new ChromeWebClient(this));

        webView.setDownloadListener(new FileDownloadListener(this));

        // From Android 13 back arrives through the dispatcher; older versions use onBackPressed,
        // and both end in handleBackPress.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BackCallbackRegistrar.register(getOnBackInvokedDispatcher(),
                    new BackPressCallback(this));
        }

        findViewById(R.id.retry_button).setOnClickListener(new RetryClickListener(this));

        // A restored WebView keeps its history, so nothing is reloaded, the splash is dropped and
        // pageOk is set as if the page had loaded.
        if (savedInstanceState != null && webView.restoreState(savedInstanceState) != null) {
            // Webview state restored — skip the splash animation
            didSplashFinish = true;
            pageOk = true;
            splashView.setVisibility(View.GONE);
            return;
        }

        // ── grand opening splash animation ──
        navStartTime = System.currentTimeMillis();
        View wordmark = findViewById(R.id.splash_wordmark);
        View tagline = findViewById(R.id.splash_tagline);

        // Phase 1: hat flies in with a dramatic spin + bounce
        splashHat.setScaleX(0.3f); splashHat.setScaleY(0.3f); splashHat.setAlpha(0f);
        // Scale, fade and a full counter-clockwise turn play together for 900 ms, each
        // overshooting its end value and settling back.
        AnimatorSet entrance = new AnimatorSet();
        entrance.playTogether(
                ObjectAnimator.ofFloat(splashHat, View.SCALE_X, 0.3f, 1f),
                ObjectAnimator.ofFloat(splashHat, View.SCALE_Y, 0.3f, 1f),
                ObjectAnimator.ofFloat(splashHat, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(splashHat, View.ROTATION, -360f, 0f));
        entrance.setDuration(900);
        entrance.setInterpolator(new OvershootInterpolator(1.1f));

        // Phase 2: continuous slow spin + gentle pulse (plays while loading)
        ObjectAnimator rotate = ObjectAnimator.ofFloat(splashHat, View.ROTATION, 0f, 360f);
        rotate.setDuration(1400);
        rotate.setRepeatCount(ValueAnimator.INFINITE);
        rotate.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator pulseX = ObjectAnimator.ofFloat(splashHat, View.SCALE_X, 1f, 0.9f);
        ObjectAnimator pulseY = ObjectAnimator.ofFloat(splashHat, View.SCALE_Y, 1f, 0.9f);
        for (ObjectAnimator a : new ObjectAnimator[]{pulseX, pulseY}) {
            // Reverse repeat makes each pulse go 1 to 0.9 in 700 ms and back, a 1400 ms cycle
            // matching one turn.
            a.setDuration(700); a.setRepeatCount(ValueAnimator.INFINITE); a.setRepeatMode(ValueAnimator.REVERSE);
        }
        AnimatorSet spin = new AnimatorSet(); spin.playTogether(rotate, pulseX, pulseY);

        splashRotator = new AnimatorSet();
        // The endless spin starts only after the entrance ends, so the two never drive rotation at
        // once; only hideSplash or onDestroy stops it.
        splashRotator.playSequentially(entrance, spin);
        splashRotator.start();

        // wordmark + tagline fade up after the hat lands
        wordmark.setTranslationY(40f);
        // Delays of 500 and 800 ms stagger the two texts so they rise while the 900 ms entrance is
        // still settling.
        wordmark.animate().alpha(1f).translationY(0f)
                .setStartDelay(500).setDuration(600).setInterpolator(new DecelerateInterpolator()).start();
        tagline.setTranslationY(30f);
        tagline.animate().alpha(1f).translationY(0f)
                .setStartDelay(800).setDuration(600).setInterpolator(new DecelerateInterpolator()).start();

        // Safety: if the page never finishes loading, open the app anyway.
        handler.postDelayed(new SplashHideTask(this), SPLASH_MAX_MS);

        // Clear error state and load the app
        errorOn = false;
        webView.loadUrl(HOME_URL);
    }

    @Override public final void onBackPressed() { handleBackPress(); }

    /** Navigate back: close error view, go back in WebView, or press-again-to-exit. */
    public final void handleBackPress() {
        // With the error screen up, going back is allowed only if a page has loaded fine before;
        // the flags are reset so the earlier page shows.
        if (errorView.getVisibility() == View.VISIBLE && pageOk && webView.canGoBack()) {
            errorView.setVisibility(View.GONE);
            errorOn = false;
            webView.goBack();
        } else if (errorView.getVisibility() != View.VISIBLE && webView.canGoBack()) {
            webView.goBack();
        } else {
            long now = System.currentTimeMillis();
            // Otherwise a double press is needed: a press at time t shows a toast, and another
            // before t + 2000 ms closes the activity.
            if (now - backPressedTime < 2000) {
                finish();
            } else {
                backPressedTime = now;
                Toast.makeText(this, R.string.press_back_again, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** Called when the main page finishes or fails to load. Waits for minimum splash duration. */
    public final void scheduleSplashHide() {
        long elapsed = System.currentTimeMillis() - navStartTime;
        // Example: a load ending 1000 ms after navStartTime waits 1600 ms more, one ending at 3000
        // ms hides at once. After a state restore navStartTime is 0, so hideSplash runs and
        // returns on its guard.
        long remaining = SPLASH_DURATION_MS - elapsed;
        if (remaining <= 0) {
            hideSplash();
        } else {
            handler.postDelayed(new SplashHideTask(this), remaining);
        }
    }

    public final void hideSplash() {
        if (didSplashFinish) return;
        didSplashFinish = true;
        // Clearing the handler drops the 9-second cap and any other pending hide tasks once the
        // exit has begun.
        handler.removeCallbacksAndMessages(null);
        if (splashRotator != null) {
            splashRotator.cancel();
        }

        // Grand exit: hat spins away, splash fades out
        splashHat.animate()
                .rotationBy(180f)
                .scaleX(1.6f).scaleY(1.6f)
                .setDuration(400)
                .setInterpolator(new AccelerateInterpolator()).start();
        // The fade starts 100 ms after the hat's exit and ends at 500 ms, when
        // HideAnimatorListener sets the splash GONE.
        splashView.animate()
                .alpha(0f)
                .setStartDelay(100)
                .setDuration(400)
                .setListener(new HideAnimatorListener(this))
                .start();
    }

    /** Called when the user taps "Retry" or returns online after an error. */
    public final void loadHome() {
        errorView.setVisibility(View.GONE);
        errorOn = false;
        String current = webView.getUrl();
        // Reload keeps the user on the current page when one has loaded fine; with no URL or an
        // about: page the home URL is loaded instead.
        if (pageOk && current != null && !current.startsWith("about:")) {
            webView.reload();
        } else {
            webView.loadUrl(HOME_URL);
        }
    }

    /** Handle download: enqueue with DownloadManager, else hand the URL to another app. */
    public final void startDownload(String url, String userAgent, String contentDisposition, String mimetype) {
        try {
            // The guessed name is also the notification title and the file name in the public
            // Downloads folder.
            String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
            req.setMimeType(mimetype);

            // Add session cookies for authenticated downloads
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) req.addRequestHeader("Cookie", cookie);
            req.addRequestHeader("User-Agent", userAgent);

            req.setTitle(filename);
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(req);
            Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Fallback: hand off to whatever picks up the URL
            try {
                // Any failure to build or enqueue the request, such as an unsupported URI, ends
                // here.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, R.string.no_app_found, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQ_FILE_CHOOSER) {
            if (filePathCallback != null) {
                // parseResult gives null on cancel, telling the page no file was chosen; clearing
                // the callback lets a later chooser start fresh.
                Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = false;
        // granted is true if any one result is granted, so fine or coarse location alone suffices;
        // an empty result array counts as denied.
        for (int g : grantResults) granted |= (g == PackageManager.PERMISSION_GRANTED);

        if (requestCode == REQ_GEOLOCATION && geoCallback != null) {
            geoCallback.invoke(geoOrigin, granted, false);
            geoCallback = null; geoOrigin = null;
        }
        if (requestCode == REQ_WRITE_STORAGE && pendingDl != null) {
            PendingDownload pd = pendingDl;
            pendingDl = null;
            if (granted) startDownload(pd.url, pd.userAgent, pd.contentDisposition, pd.mimeType);
            else {
                // Without storage permission the download is handed to another app; if none
                // exists, nothing happens.
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pd.url))); }
                catch (ActivityNotFoundException ignored) { }
            }
        }
    }

    /**
     * Returns false only for http or https links to the app's own domain or its subdomains, which
     * stay in the WebView; every other URI returns true, whether an app was started or a toast
     * reported that none could handle it.
     */
    public static boolean handleExternalUrl(MainActivity activity, Uri uri) {
        // A null scheme is treated as no scheme and ends in the ACTION_VIEW branch.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        // Keep our own origin inside the WebView
        if (scheme.equals("http") || scheme.equals("https")) {
            String host = uri.getHost();
            if (host != null && (host.equals("shopdomain.example") || host.endsWith(".shopdomain.example"))) {
                return false;
            }
        }
        try {
            Intent i;
            if (scheme.equals("intent")) {
                i = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                // The parsed intent gets the browsable category and loses its explicit component
                // and selector, so it resolves through apps that declare browsable handling rather
                // than a named target.
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                i.setComponent(null); i.setSelector(null);
            } else {
                i = new Intent(Intent.ACTION_VIEW, uri);
            }
            activity.startActivity(i);
            return true;
        } catch (ActivityNotFoundException | URISyntaxException e) {
            Toast.makeText(activity, R.string.no_app_found, Toast.LENGTH_SHORT).show();
            return true;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        webView.onResume();
        // Returning with the error screen up retries automatically when a network is connected,
        // and also when ConnectivityManager is unavailable.
        if (errorView.getVisibility() == View.VISIBLE) {
            ConnectivityManager cm = (ConnectivityManager)
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni == null || !ni.isConnected()) return;
            }
            loadHome();
        }
    }

    @Override
    public final void onPause() {
        webView.onPause();
        // Flushing writes cookies to storage so the login session survives if the process is
        // killed while paused.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This saved state is what onCreate restores to skip the splash and the reload.
        webView.saveState(outState);
    }

    @Override
    public final void onDestroy() {
        // Pending splash tasks and the endless spin are stopped before the WebView is destroyed,
        // so none of them runs against released views.
        handler.removeCallbacksAndMessages(null);
        if (splashRotator != null) splashRotator.cancel();
        webView.destroy();
        super.onDestroy();
    }

}
