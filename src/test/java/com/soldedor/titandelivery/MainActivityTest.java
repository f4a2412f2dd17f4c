/*
 * One test per job of the app, each through MainActivity as the launcher starts it and the
 * clients and listeners that onCreate registers, then the rules and error paths each job rests on.
 */
package com.soldedor.titandelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Pair;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.WindowOnBackInvokedDispatcher;

import app.ui.BackPressCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileChooserParams.class)
public class MainActivityTest {

    /**
     * Expected page on a cold launch, and the page that a retry or a reconnecting resume falls
     * back to when no page has finished loading without error.
     */
    private static final String HOME = "https://rest.shopdomain.example/delivery/login";

    private MainActivity a;
    /**
     * Both clients are read once after launch, so the tests assume onCreate installs them and
     * nothing replaces them later.
     */
    private WebViewClient client;
    private WebChromeClient chrome;
    /**
     * Uptime taken just before launching, so the splash cap is measured from the start of the
     * launch rather than from the start of the test body.
     */
    private long launchedAt;

    @Before
    public void start() throws Exception {
        // Stands in for the manifest's enableOnBackInvokedCallback, which this aapt can't compile.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        launchedAt = SystemClock.uptimeMillis();
        a = Launch.launch();
        client = shadowOf(a.webView).getWebViewClient();
        chrome = shadowOf(a.webView).getWebChromeClient();
    }

    /**
     * Builds a GET request with a gesture and no redirect; only the URL and the main-frame flag
     * vary, the two values these tests change.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Returns null when no toast has been shown, which lets a test assert that nothing was
     * announced.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    /**
     * Each call pops the next intent from the shadow's queue, so consecutive calls return
     * successive launches and null once the queue is empty.
     */
    private Intent started() {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * After this call, startActivity throws ActivityNotFoundException for any intent that no
     * activity resolves, which is how the no-app toast paths are reached.
     */
    private void noApps() {
        shadowOf(a.getApplication()).checkActivities(true);
    }

    // 1. Launch and splash

    @Test
    public void launchLoadsHomeWithSettingsAndSplash() {
        assertEquals(HOME, shadowOf(a.webView).getLastLoadedUrl());
        assertTrue(a.webView.getSettings().getJavaScriptEnabled());
        assertTrue(a.webView.getSettings().getUserAgentString().endsWith(" TitanDeliveryApp/1.0.0"));
        assertEquals(View.VISIBLE, a.splashView.getVisibility());
        // The splash delay runs from onPageFinished: 2500 ms later the splash is still up and by
        // 3500 ms it is gone, so the post-load delay lies between those marks.
        client.onPageFinished(a.webView, HOME);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(View.VISIBLE, a.splashView.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(View.GONE, a.splashView.getVisibility());
    }

    @Test
    public void splashLeavesAtCapWhenPageNeverFinishes() {
        // Advances fake time to 8900 ms after the launch began, subtracting time the launch
        // already used; with no onPageFinished the splash must still show there and be gone by
        // 9600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(launchedAt + 8900 - SystemClock.uptimeMillis()));
        assertEquals(View.VISIBLE, a.splashView.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(View.GONE, a.splashView.getVisibility());
    }

    // 2. Restore

    @Test
    public void restoreSkipsSplashAndReloadsNothing() {
        // A history entry other than home makes the saved state distinguishable; the restored
        // activity must show that page, skip the splash and count it as good without loading home.
        shadowOf(a.webView).pushEntryToHistory("https://rest.shopdomain.example/orders");
        Bundle state = new Bundle();
        a.onSaveInstanceState(state);
        // setup(state) passes the bundle into onCreate, so the restore path runs instead of a cold
        // start.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertEquals(View.GONE, restored.splashView.getVisibility());
        assertEquals("https://rest.shopdomain.example/orders", shadowOf(restored.webView).getLastLoadedUrl());
        assertTrue(restored.pageOk);
    }

    // 3. Link routing

    @Test
    public void ownDomainStaysOtherLinksGoOut() {
        // Main-domain hosts, including subdomains and plain http, return false so the WebView
        // loads them itself and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(a.webView, request("https://shop.shopdomain.example/menu", true)));
        assertFalse(client.shouldOverrideUrlLoading(a.webView, request("http://shopdomain.example/", true)));
        assertNull(started());
        // A host that merely ends with the domain's letters, with no dot before them, must not
        // count as the domain; it, tel and mailto all go out as ACTION_VIEW with the URL
        // unchanged.
        for (String url : new String[]{"https://evilshopdomain.example/", "tel:123", "mailto:a@b.example"}) {
            assertTrue(client.shouldOverrideUrlLoading(a.webView, request(url, true)));
            Intent i = started();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(url, i.getDataString());
        }
    }

    @Test
    public void intentUriIsParsedMadeBrowsableAndStripped() {
        // Expected: data rebuilt from the URI's scheme and path, the named package kept, BROWSABLE
        // added and the explicit component cleared.
        String uri = "intent://scan/#Intent;scheme=zxing;package=com.other.app;component=com.other.app/.Scan;end";
        assertTrue(client.shouldOverrideUrlLoading(a.webView, request(uri, true)));
        Intent i = started();
        assertEquals("zxing://scan/", i.getDataString());
        assertEquals("com.other.app", i.getPackage());
        assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(i.getComponent());
    }

    @Test
    public void linkWithNoAppShowsToast() {
        // The override still consumes the URL, but with nothing to handle it the no-app toast is
        // shown.
        noApps();
        assertTrue(client.shouldOverrideUrlLoading(a.webView, request("tel:123", true)));
        assertEquals(a.getString(R.string.no_app_found), toast());
    }

    // 4. New windows

    @Test
    public void newWindowNavigatesMainWebViewOrGoesOut() {
        // A popup's first navigation decides its fate: a main-domain URL loads in the main WebView
        // and the popup is destroyed, while another host goes out as ACTION_VIEW and leaves the
        // main WebView's URL as it was.
        WebView popup = openWindow();
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("https://shopdomain.example/offer", true));
        assertEquals("https://shopdomain.example/offer", shadowOf(a.webView).getLastLoadedUrl());
        assertTrue(shadowOf(popup).wasDestroyCalled());

        popup = openWindow();
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("https://other.example/", true));
        assertEquals("https://other.example/", started().getDataString());
        assertEquals("https://shopdomain.example/offer", shadowOf(a.webView).getLastLoadedUrl());
    }

    private WebView openWindow() {
        // The transport travels in msg.obj; onCreateWindow must return true and put the new
        // WebView into it, where the test reads it back.
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = a.webView.new WebViewTransport();
        msg.obj = transport;
        assertTrue(chrome.onCreateWindow(a.webView, false, true, msg));
        return transport.getWebView();
    }

    // 5. Progress

    @Test
    public void progressShowsWhileLoadingAndHidesWhenDone() {
        // Below 100 the bar takes the value and shows; 100 hides it. onPageStarted and
        // onPageFinished drive the same bar from the other client.
        chrome.onProgressChanged(a.webView, 40);
        assertEquals(40, a.progressBar.getProgress());
        assertEquals(View.VISIBLE, a.progressBar.getVisibility());
        chrome.onProgressChanged(a.webView, 100);
        assertEquals(View.GONE, a.progressBar.getVisibility());
        client.onPageStarted(a.webView, HOME, null);
        assertEquals(View.VISIBLE, a.progressBar.getVisibility());
        client.onPageFinished(a.webView, HOME);
        assertEquals(View.GONE, a.progressBar.getVisibility());
    }

    // 6. Error and retry

    @Test
    public void mainFrameErrorShowsErrorScreenAndRetryReloadsGoodPage() {
        // HOME finishing first makes it the good page that retry reloads; the subresource error,
        // with isForMainFrame false, must leave the error screen hidden.
        client.onPageFinished(a.webView, HOME);
        client.onReceivedError(a.webView, request(HOME + "/logo.png", false), null);
        assertEquals(View.GONE, a.errorView.getVisibility());
        // The error screen must stay up through the onPageFinished that follows a failed
        // main-frame load.
        client.onReceivedError(a.webView, request(HOME, true), null);
        client.onPageFinished(a.webView, HOME);
        assertEquals(View.VISIBLE, a.errorView.getVisibility());
        // With a good page known, retry hides the error screen and calls reload exactly once.
        a.findViewById(R.id.retry_button).performClick();
        assertEquals(View.GONE, a.errorView.getVisibility());
        assertEquals(1, shadowOf(a.webView).getReloadInvocations());
    }

    @Test
    public void retryWithNoGoodPageLoadsHome() {
        // loadUrl alone never triggers onPageFinished here, so no good page exists and retry must
        // load HOME without any reload call.
        a.webView.loadUrl("https://rest.shopdomain.example/orders");
        client.onReceivedError(a.webView, request("https://rest.shopdomain.example/orders", true), null);
        a.findViewById(R.id.retry_button).performClick();
        assertEquals(HOME, shadowOf(a.webView).getLastLoadedUrl());
        assertEquals(0, shadowOf(a.webView).getReloadInvocations());
    }

    @Test
    public void resumeRetriesOnlyWhenConnected() {
        a.webView.loadUrl("https://rest.shopdomain.example/orders");
        client.onReceivedError(a.webView, request("https://rest.shopdomain.example/orders", true), null);
        // With no active network onResume leaves the error screen up; once the network returns
        // onResume retries, loading HOME because no page had finished.
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        a.onResume();
        assertEquals(View.VISIBLE, a.errorView.getVisibility());
        shadowOf(cm).setActiveNetworkInfo(connected);
        a.onResume();
        assertEquals(View.GONE, a.errorView.getVisibility());
        assertEquals(HOME, shadowOf(a.webView).getLastLoadedUrl());
    }

    // 7. Back

    @Test
    public void backArrivesThroughRegisteredCallbackAndNeedsSecondPressToExit() {
        // The test invokes the top callback of the window's dispatcher directly, so back must be
        // wired through a registered BackPressCallback.
        WindowOnBackInvokedDispatcher dispatcher = a.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher();
        assertTrue(dispatcher.getTopCallback() instanceof BackPressCallback);
        // With history, back calls goBack once; without it, the first press shows the press-again
        // toast and a quick second press finishes the activity.
        shadowOf(a.webView).setCanGoBack(true);
        dispatcher.getTopCallback().onBackInvoked();
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());

        shadowOf(a.webView).setCanGoBack(false);
        dispatcher.getTopCallback().onBackInvoked();
        assertEquals(a.getString(R.string.press_back_again), toast());
        a.backPressedTime -= 2100; // the app times presses by the wall clock
        // Shifting the earlier press 2100 ms into the past puts it outside the exit window, so
        // this press counts as a first press again and only the next immediate one finishes.
        dispatcher.getTopCallback().onBackInvoked();
        assertFalse(a.isFinishing());
        dispatcher.getTopCallback().onBackInvoked();
        assertTrue(a.isFinishing());
    }

    @Test
    public void backFromErrorScreenOnlyToEarlierGoodPage() {
        // While the error screen shows, back uses history only if some page had loaded fine; with
        // pageOk false it falls to the exit path and shows the toast.
        shadowOf(a.webView).setCanGoBack(true);
        client.onReceivedError(a.webView, request(HOME, true), null);
        a.handleBackPress();
        assertEquals(0, shadowOf(a.webView).getGoBackInvocations());
        assertEquals(a.getString(R.string.press_back_again), toast());

        // With pageOk set, back goes back and hides the error screen, and it does not finish even
        // though a toast press came just before.
        a.pageOk = true;
        a.handleBackPress();
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        assertEquals(View.GONE, a.errorView.getVisibility());
        assertFalse(a.isFinishing());
    }

    // 8. File upload

    @Test
    public void fileChooserReturnsChosenFileAndCancelAnswersNull() {
        // Both callbacks add to one list, so its order records which chooser was answered and with
        // what.
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> first = answers::add;
        // MODE_OPEN_MULTIPLE must set EXTRA_ALLOW_MULTIPLE; reading the intent pops it, so later
        // reads see the second chooser's intent.
        assertTrue(chrome.onShowFileChooser(a.webView, first, new Params(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)));
        assertTrue(shadowOf(a).getNextStartedActivityForResult().intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Opening a chooser while one is pending must answer the earlier callback with null, so
        // the page is not left waiting.
        assertTrue(chrome.onShowFileChooser(a.webView, answers::add, new Params(WebChromeClient.FileChooserParams.MODE_OPEN)));
        assertEquals(1, answers.size());
        assertNull(answers.get(0));

        Uri file = Uri.parse("content://media/photo/1");
        // receiveResult sends RESULT_OK with data through onActivityResult to the shadowed
        // parseResult, giving a one-element array with the chosen URI.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, answers.get(1)[0]);

        chrome.onShowFileChooser(a.webView, answers::add, new Params(WebChromeClient.FileChooserParams.MODE_OPEN));
        // Cancel with no data answers null and clears filePathCallback so the next chooser starts
        // fresh.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(2));
        assertNull(a.filePathCallback);
    }

    @Test
    public void fileChooserWithNoAppShowsToast() {
        noApps();
        // With nothing to pick files, onShowFileChooser returns false, keeps no callback and shows
        // the no-app toast.
        assertFalse(chrome.onShowFileChooser(a.webView, uris -> { }, new Params(WebChromeClient.FileChooserParams.MODE_OPEN)));
        assertNull(a.filePathCallback);
        assertEquals(a.getString(R.string.no_app_found), toast());
    }

    /**
     * Only the mode varies; createIntent returns an image picker intent for the activity to start.
     */
    private static final class Params extends WebChromeClient.FileChooserParams {
        private final int mode;
        Params(int mode) { this.mode = mode; }
        public int getMode() { return mode; }
        public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    // 9. Geolocation

    @Test
    public void geolocationAsksAndAnswersPage() {
        // Four prompts, answered true, false, false, true: one grant out of two suffices; an empty
        // result, as from a cancelled dialog, denies; a lone denial denies; an already granted
        // coarse permission answers at once with no request.
        List<Boolean> answers = new ArrayList<>();
        GeolocationPermissions.Callback page = (origin, allow, retain) -> answers.add(allow);
        chrome.onGeolocationPermissionsShowPrompt("https://rest.shopdomain.example", page);
        assertEquals(MainActivity.REQ_GEOLOCATION, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(MainActivity.REQ_GEOLOCATION, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        chrome.onGeolocationPermissionsShowPrompt("https://rest.shopdomain.example", page);
        a.onRequestPermissionsResult(MainActivity.REQ_GEOLOCATION, new String[0], new int[0]);
        chrome.onGeolocationPermissionsShowPrompt("https://rest.shopdomain.example", page);
        a.onRequestPermissionsResult(MainActivity.REQ_GEOLOCATION, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(a).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("https://rest.shopdomain.example", page);
        assertEquals(List.of(true, false, false, true), answers);
    }

    // 10. Downloads and 12. cookies

    @Test
    public void downloadIsEnqueuedWithNameCookieAndUserAgent() {
        // Cookies must be accepted for the session cookie set here to reach the download request.
        assertTrue(CookieManager.getInstance().acceptCookie());
        String url = "https://rest.shopdomain.example/files/receipt";
        CookieManager.getInstance().setCookie(url, "sid=42");
        // Expected: one DownloadManager request titled with the Content-Disposition filename, with
        // the URL's cookie and the given user agent as headers, plus the download-started toast.
        shadowOf(a.webView).getDownloadListener().onDownloadStart(url, "UA/1", "attachment; filename=\"receipt.pdf\"", "application/pdf", 10);
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request req = shadowOf(dm).getRequest(0);
        assertEquals("receipt.pdf", shadowOf(req).getTitle());
        assertTrue(shadowOf(req).getRequestHeaders().contains(Pair.create("Cookie", "sid=42")));
        assertTrue(shadowOf(req).getRequestHeaders().contains(Pair.create("User-Agent", "UA/1")));
        assertEquals(a.getString(R.string.download_started), toast());
    }

    @Test
    public void nonNetworkDownloadIgnoredAndFailingOneHandedOn() {
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        // A blob URL is not network content, so it is dropped with no request, no intent and no
        // toast.
        shadowOf(a.webView).getDownloadListener().onDownloadStart("blob:https://shopdomain.example/1", "UA/1", null, "image/png", 10);
        assertEquals(0, shadowOf(dm).getRequestCount());
        assertNull(started());
        assertNull(toast());

        // DownloadManager takes only lower-case http(s) schemes, so this request fails.
        shadowOf(a.webView).getDownloadListener().onDownloadStart("HTTP://shopdomain.example/f.pdf", "UA/1", null, "application/pdf", 10);
        // When enqueuing fails the URL is handed on as ACTION_VIEW; with no app for it the no-app
        // toast shows instead, and no request is counted either way.
        assertEquals(Intent.ACTION_VIEW, started().getAction());
        noApps();
        shadowOf(a.webView).getDownloadListener().onDownloadStart("HTTP://shopdomain.example/f.pdf", "UA/1", null, "application/pdf", 10);
        assertEquals(a.getString(R.string.no_app_found), toast());
        assertEquals(0, shadowOf(dm).getRequestCount());
    }

    // 11. Insets

    @Test
    public void rootIsPaddedByWindowInsets() {
        // A different value on each side catches a swap of left with right or top with bottom.
        View root = a.findViewById(R.id.root);
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(1, 24, 3, 48)).build());
        assertEquals(1, root.getPaddingLeft());
        assertEquals(24, root.getPaddingTop());
        assertEquals(3, root.getPaddingRight());
        assertEquals(48, root.getPaddingBottom());
    }
}
