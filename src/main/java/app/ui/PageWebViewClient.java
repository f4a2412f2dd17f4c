/*
 * Serves as the WebViewClient in two roles chosen by mode, with owner cast to match. For the main
 * WebView it drives the progress bar, the error screen and splash timing from page events. For
 * throwaway popup WebViews it only captures the first navigation, and other page events fall
 * through to the default behaviour.
 */
package app.ui;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soldedor.titandelivery.MainActivity;

public final class PageWebViewClient extends WebViewClient {

    public final Object owner;
    public final int mode; // 0: client of a popup window created by ChromeWebClient, 1: main WebView client

    public PageWebViewClient(Object owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A popup's first navigation is either sent out by handleExternalUrl or loaded in the main
        // WebView, and the popup is then destroyed, so pages that open new windows navigate in
        // place.
        if (mode == 0) {
            Uri url = request.getUrl();
            ChromeWebClient client = (ChromeWebClient) owner;
            if (!MainActivity.handleExternalUrl(client.activity, url)) client.activity.webView.loadUrl(url.toString());
            view.destroy();
            return true;
        }
        return MainActivity.handleExternalUrl((MainActivity) owner, request.getUrl());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (mode == 1) {
            MainActivity activity = (MainActivity) owner;
            activity.progressBar.setVisibility(View.VISIBLE);
        } else {
            super.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (mode == 1) {
            MainActivity activity = (MainActivity) owner;
            activity.progressBar.setVisibility(View.GONE);
            CookieManager.getInstance().flush();
            // If onReceivedError has flagged this load, the error screen stays up and pageOk is
            // left as it was.
            if (!activity.errorOn) {
                activity.pageOk = true;
                activity.errorView.setVisibility(View.GONE);
            }
            activity.scheduleSplashHide();
        } else {
            super.onPageFinished(view, url);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (mode == 1) {
            // Only main-frame failures show the error screen; failing subresources are ignored.
            if (request.isForMainFrame()) {
                MainActivity activity = (MainActivity) owner;
                activity.errorOn = true;
                activity.progressBar.setVisibility(View.GONE);
                activity.errorView.setVisibility(View.VISIBLE);
                activity.scheduleSplashHide();
            }
        } else {
            super.onReceivedError(view, request, error);
        }
    }
}
