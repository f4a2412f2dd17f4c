/*
 * Receives WebView download requests and either starts them at once or, below Android Q without
 * storage write permission, parks them in the activity and asks for that permission first.
 */
package app.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

import com.soldedor.titandelivery.MainActivity;

public final class FileDownloadListener implements DownloadListener {

    public final MainActivity activity;

    public FileDownloadListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // Only http and https URLs go further; any other scheme is dropped with no feedback.
        if (!URLUtil.isNetworkUrl(url)) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The activity's permission result handler resumes this request under REQ_WRITE_STORAGE.
            activity.pendingDl = new PendingDownload(url, userAgent, contentDisposition, mimeType);
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.REQ_WRITE_STORAGE);
        } else {
            activity.startDownload(url, userAgent, contentDisposition, mimeType);
        }
    }
}
