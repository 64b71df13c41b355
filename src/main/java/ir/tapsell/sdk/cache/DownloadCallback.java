/*
 * Receives the outcome of one VideoDownloader download: the saved file, a failure, or no
 * connection.
 */
package ir.tapsell.sdk.cache;

import java.io.File;

/**
 * The outcome of VideoDownloader.download for one url.
 */
public interface DownloadCallback {

    void onDownloaded(String url, File file);

    void onFailed(String url);

    void onNoConnection(String url);
}
