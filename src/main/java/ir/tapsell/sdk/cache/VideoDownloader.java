package ir.tapsell.sdk.cache;

import android.content.Context;

import ir.tapsell.sdk.logging.ErrorLogger;
import ir.tapsell.sdk.utils.ConnectivityUtils;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

public class VideoDownloader {

    private static VideoDownloader instance = null;
    /**
     * One-permit semaphore guards lazy creation. instance is rechecked after acquiring, so only
     * one downloader is built.
     */
    private static final Semaphore semaphore = new Semaphore(1);

    KeyLockManager keyLocks;
    private ExecutorService executor;

    private VideoDownloader(){
        this.keyLocks = new KeyLockManager();
        // At most four downloads run at once. Extra tasks wait in the executor queue.
        this.executor =  Executors.newFixedThreadPool(4);
    }

    public static VideoDownloader getInstance() {
        if (instance == null) {
            semaphore.acquireUninterruptibly();

            if (instance == null)
                instance = new VideoDownloader();

            semaphore.release();
        }
        return instance;
    }

    /**
     * With a callback, the result is delivered through the callback and null is returned. Without
     * one, the call blocks and returns the file, or null on failure.
     */
    private File fetchFile(final Context context, final String url, final String fileName,
                           final File cacheDirectory, boolean refetch, long maxCacheSize,
                           final DownloadCallback callback) {
        File toReturn = null;
        if (context == null || url == null || fileName == null || cacheDirectory == null) {
            if(callback != null)
                callback.onFailed(url);
            return null;
        }
        // do this to block simultaneous downloads of the same file and commit to download its
        // target
        try {
            // The per-url lock is held until the download finishes, so a second request for
            // the same url waits and then finds the cached file.
            this.keyLocks.lock(url);
        } catch (InterruptedException e) {
            ErrorLogger.report(e);
            if(callback != null)
                callback.onFailed(url);
            return null;
        }
        // create cache directory if it doesn't already exist
        if (!cacheDirectory.exists())
            cacheDirectory.mkdirs();
        // delete all old stale files, i.e. files that haven't been modified recently (half an hour ago)
        CacheCleaner.deleteStaleFiles(cacheDirectory);
        // get target cache file path
        File file = new File(cacheDirectory, fileName);
        // A cached file is reused unless refetch is set and the device is connected. In that case it
        // is fetched again.
        if (file.exists() && !(refetch && ConnectivityUtils.isConnected(context))) { // check if target file exists in cache
            this.keyLocks.unlock(url);
            toReturn = file;
            if(callback != null)
                callback.onDownloaded(url, toReturn);
        } else { // file doesn't exist or has to be fetched again
            if(!ConnectivityUtils.isConnected(context)){ // no internet connection
                this.keyLocks.unlock(url);
                if(callback != null)
                    callback.onNoConnection(url);
                return null;
            }

            SpeedTracker.getInstance();
            // Bytes are written to "Temp"+fileName and renamed on success. A leftover temp file
            // from an earlier attempt is removed first.
            final File tempFile = new File(cacheDirectory, "Temp" + fileName);
            if (tempFile.isFile())
                tempFile.delete();

            DownloadTask downloadTask = new DownloadTask(this, url, tempFile, callback, context, file, maxCacheSize, cacheDirectory);
            Future<File> futureFile = this.executor.submit(downloadTask);
            // Without a callback, this thread waits on the future and then releases the url lock.
            // With a callback, DownloadTask releases it.
            if(callback == null) {
                // download synchronous.
                try {
                    toReturn = futureFile.get();
                } catch (InterruptedException e) {
                    ErrorLogger.report(e);
                } catch (ExecutionException e) {
                    ErrorLogger.report(e);
                }
                this.keyLocks.unlock(url);
                // Trimming runs only after a successful download with a nonzero limit.
                if(toReturn != null && maxCacheSize != 0) {
                    CacheCleaner.trimToSize(cacheDirectory, maxCacheSize);
                }
            }
        }
        return toReturn;
    }

    /**
     * refetch is false here, so an existing cached file is always reused.
     */
    public void download(Context context, String url, CacheConfig config, String fileName, DownloadCallback callback){
        fetchFile(context, url, fileName, config.getDirectory(), false, config.getMaxSize(), callback);
    }
}
