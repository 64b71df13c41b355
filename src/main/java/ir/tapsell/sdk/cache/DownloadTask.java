/*
 * Downloads one URL into a temp file on an executor thread and renames the finished file to its
 * target. The whole fetch is retried up to three times on any error. While reading, it records
 * speed samples in SpeedTracker and sleeps between chunks so that the share of time spent
 * downloading matches the quota from DownloadQuota. When a callback is given, this task releases
 * the URL lock in owner.keyLocks and reports the outcome. Without one, the submitting thread in
 * VideoDownloader waits on the Future and releases the lock itself.
 */
package ir.tapsell.sdk.cache;

import android.content.Context;
import android.os.SystemClock;
import android.util.Pair;

import ir.tapsell.sdk.logging.DebugLogger;
import ir.tapsell.sdk.logging.ErrorLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;

class DownloadTask implements Callable<File> {

    private final File targetFile;
    private final VideoDownloader owner;
    private final String url;
    private final File tempFile;
    private final DownloadCallback callback;
    private final Context context;
    /**
     * A limit of 0 turns off trimming the cache after a successful download.
     */
    private final long cacheLimit;
    private final File cacheDir;

    DownloadTask(VideoDownloader videoDownloader, String url, File tempFile,
                 DownloadCallback callback, Context context, File targetFile,
                 long cacheLimit, File cacheDir){
        this.owner = videoDownloader;
        this.url = url;
        this.tempFile = tempFile;
        this.callback = callback;
        this.context = context;
        this.targetFile = targetFile;
        this.cacheLimit = cacheLimit;
        this.cacheDir = cacheDir;
    }

    private static final int RETRIES = 3;
    public File downloadWithRetries(){
        DebugLogger.log("File submitted for download.");
        FileOutputStream outputStream = null;
        InputStream inputStream = null;
        // The stream variables live outside the loop so the catch block can close whatever a
        // failed attempt opened before the next attempt starts.
        for (int retryCount = 0; retryCount < RETRIES; retryCount++) {
            try {
                URL downloadUrl = new URL(this.url);
                URLConnection connection = downloadUrl.openConnection();
                connection.setConnectTimeout(1000 * 60 * 4); // four minutes, just in case
                connection.setReadTimeout(1000 * 3600); // 1 hour, just in case
                // Sets the header "connection: close" on the request.
                connection.setRequestProperty("connection", "close");
                connection.connect(); // this will wait for server connection time
                int contentLength = connection.getContentLength();
                inputStream = connection.getInputStream();
                outputStream = new FileOutputStream(tempFile);
                byte buffer[] = new byte[2 * 1024];
                int count=0;

                // Resets the shared tracker so samples from an earlier download do not skew this
                // file's speed.
                SpeedTracker.getInstance().reset();
                long lastSleepTimeCalculationTime = SystemClock.elapsedRealtime();
                final long LIMITER_UPDATE_TIME = 100;
                final long SPEED_UPDATE_BYTE_COUNT_STEP = 50*1024;
                int lastSpeedUpdateByteCount = 0;
                long lastSpeedUpdateTime = lastSleepTimeCalculationTime;
                long lastSleepDuration = 0;
                final long MIN_PERCENT_TO_DOWNLOAD = 10;
                final long MAX_PERCENT_TO_DOWNLOAD = 100;
                // the byte count already includes the chunk read ahead for the next iteration
                int len = inputStream.read(buffer);
                count += len;
                while ( len >=0 ) {
                    // Interruption is checked once per 2 KiB chunk. On interruption the task
                    // closes both streams, releases the lock, reports failure and returns null
                    // without retrying.
                    if ( Thread.currentThread().isInterrupted() ) {
                        if (inputStream != null) { // not sure all the implementations throw on close(), so try/catch it
                            try { inputStream.close(); } catch (Throwable t) { ErrorLogger.report(t); }
                            inputStream = null;
                        }
                        if (outputStream != null) {
                            try { outputStream.close(); } catch (Throwable t) { ErrorLogger.report(t); }
                            outputStream = null;
                        }
                        if (callback != null) {
                            // The lock is released only when there is a callback, because without
                            // one fetchFile unlocks after the Future returns.
                            owner.keyLocks.unlock(url);
                            callback.onFailed(url);
                        }
                        return null;
                    }

                    outputStream.write(buffer, 0, len);
                    len = inputStream.read(buffer);
                    count += len;
                    // A sample is taken after more than 50 KiB since the last one. It holds those
                    // bytes, the wall time elapsed and the sleep time spent inside that span.
                    if (count - lastSpeedUpdateByteCount>SPEED_UPDATE_BYTE_COUNT_STEP) {
                        SpeedTracker.getInstance().addSample(count - lastSpeedUpdateByteCount, SystemClock.elapsedRealtime() - lastSpeedUpdateTime, lastSleepDuration);

                        // The sleep total is reset after each sample so that sleep is not counted
                        // twice in later samples.
                        lastSleepDuration = 0;

                        lastSpeedUpdateByteCount = count;
                        lastSpeedUpdateTime = SystemClock.elapsedRealtime();
                    }
                    // put the process to sleep after it has done some work (LIMIT_UPDATE_TIME)
                    long now = SystemClock.elapsedRealtime();
                    // Throttling is recomputed at most about every 100 ms, and only while the
                    // tracker reports a positive speed.
                    if (now-lastSleepTimeCalculationTime>LIMITER_UPDATE_TIME) {
                        // calculate how much we need to sleep
                        long downloadSpeed = SpeedTracker.getInstance().getSpeed();
                        if (downloadSpeed > 0) {
                            long downloadLimit = -1;
                            Pair<Integer,Long> downloadQuota = DownloadQuota.getLimit(this.context);
                            // no quota or mode 0 means no throttling
                            if (downloadQuota != null && downloadQuota.first != 0) {
                                if (downloadQuota.first == 2) { // percent; just assign it
                                    downloadLimit = downloadQuota.second;
                                }else if (downloadQuota.first == 1) { // bytes; convert to percentage
                                    if (downloadQuota.second > downloadSpeed) { // byte limit is above current connection speed
                                        // When the byte quota is higher than the current speed,
                                        // this works out to 100%, so the sleep is zero.
                                        downloadLimit = 100*downloadSpeed /downloadSpeed;
                                    }else {
                                        // A quota of 200 at a speed of 800 in the same units gives
                                        // 100*200/800 = 25%.
                                        downloadLimit = 100*downloadQuota.second/downloadSpeed;
                                    }
                                }

                                // ensure percentage limit is in bound
                                if (downloadLimit <MIN_PERCENT_TO_DOWNLOAD) {
                                    // A 5% limit is raised to 10%, so a single sleep is at most
                                    // nine times the elapsed window.
                                    downloadLimit = MIN_PERCENT_TO_DOWNLOAD;
                                }else if(downloadLimit >MAX_PERCENT_TO_DOWNLOAD){
                                    downloadLimit = MAX_PERCENT_TO_DOWNLOAD;
                                }
                                // *** This will perhaps yield inaccurate results if the download speed
                                // changes a lot when it is slowing itself down (user starts/stops tethering for example)
                                long sleepTime = (now-lastSleepTimeCalculationTime) * (100 - downloadLimit) /downloadLimit; // milliseconds
                                // add to last sleep time to help with speed tracking
                                lastSleepDuration += sleepTime;
                                // sleep
                                try {
                                    // The sleep is window*(100-limit)/limit. A 120 ms window at
                                    // 25% gives 120*75/25 = 360 ms, so the download is active 120
                                    // of every 480 ms.
                                    Thread.sleep(sleepTime);
                                } catch (Throwable t) {
                                    ErrorLogger.report(t);
                                    // keep the interruption for the check at the top of the loop
                                    if (t instanceof InterruptedException)
                                        Thread.currentThread().interrupt();
                                }
                            }
                        }

                        // The window restarts after the sleep, so the next window does not include
                        // the pause itself.
                        lastSleepTimeCalculationTime = SystemClock.elapsedRealtime();
                    }
                }

                try { outputStream.flush(); outputStream.close(); } catch (Throwable t) { ErrorLogger.report(t); }

                // close all I/O
                if (inputStream != null) { // not sure all the implementations throw on close(), so try/catch it
                    try { inputStream.close(); } catch (Throwable t) { ErrorLogger.report(t); }
                    inputStream = null;
                }


                // The target name is given to the data only after the whole stream has been
                // written and closed.
                tempFile.renameTo(targetFile);

                if(callback != null){
                    owner.keyLocks.unlock(url);
                    // Trimming runs after the lock is released and before onDownloaded, so the
                    // callback sees the cache already within its limit.
                    if(cacheLimit != 0) {
                        CacheCleaner.trimToSize(cacheDir, cacheLimit);
                    }
                    callback.onDownloaded(url, this.targetFile);
                }

                return targetFile;
            } catch (Throwable t) {
                ErrorLogger.report(t);
                // Don't leave a corrupt file
                try { tempFile.delete(); } catch (Throwable t2) { ErrorLogger.report(t2); }
                // close streams, just to be sure
                if (inputStream != null) {
                    try { inputStream.close(); } catch (Throwable t2) { ErrorLogger.report(t2); }
                    inputStream = null;
                }
                if (outputStream != null) {
                    try { outputStream.close(); } catch (Throwable t2) { ErrorLogger.report(t2); }
                    outputStream = null;
                }
                ErrorLogger.report(t);
            }
        }
        // Reached only after three failed attempts.
        if(callback != null){
            owner.keyLocks.unlock(url);
            callback.onFailed(url);

        }
        return null;
    }

    /**
     * Lets the executor run the download and hand its result to the Future.
     */
    @Override
    public File call() {
        return downloadWithRetries();
    }
}
