/*
 * Holds a cache directory and its byte limit, as read by VideoDownloader.download.
 */
package ir.tapsell.sdk.cache;

import java.io.File;

public class CacheConfig {
    public File directory;
    public long maxSize;

    public CacheConfig(){}

    public CacheConfig(File directory, long maxSize) {
        this.directory = directory;
        this.maxSize = maxSize;
    }

    public File getDirectory() {
        return directory;
    }

    public long getMaxSize() {
        return maxSize;
    }
}
