/*
 * A download request parked while the storage write permission is asked for; the activity's
 * permission result handler reads it back to start the download or hand the URL on.
 */
package app.ui;

public final class PendingDownload {

    public final String url;
    public final String userAgent;
    public final String contentDisposition;
    public final String mimeType;

    public PendingDownload(String url, String userAgent, String contentDisposition, String mimeType) {
        this.url = url;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.mimeType = mimeType;
    }
}
