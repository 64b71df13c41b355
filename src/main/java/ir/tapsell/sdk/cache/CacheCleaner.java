/*
 * Keeps a cache directory within an age limit and a size limit. deleteStaleFiles removes top-level
 * entries older than 30 minutes. trimToSize sizes the whole tree with getDirectorySize, then
 * deletes top-level entries in comparator order until the excess is freed.
 */
package ir.tapsell.sdk.cache;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class CacheCleaner {

	/**
	 * delete old files in cache that are more than half an hour old
	 */
	public static void deleteStaleFiles(File cacheDirectory) {
		long now = Calendar.getInstance().getTimeInMillis();
		File[] cacheFiles = cacheDirectory.listFiles();
		if (cacheFiles == null)
			return;
		for (int i=0 ; i<cacheFiles.length ; i++) {
			// 1000*60*30 is 1,800,000 ms, so a file last modified 31 minutes ago is deleted and
			// one modified 29 minutes ago is kept.
			if (cacheFiles[i].lastModified() < now - 1000*60*30) // half hour
				cacheFiles[i].delete();
		}
	}
    
	/**
	 * delete cache files if the length of cache files goes above maximum size
	 */
    public static void trimToSize(File cacheDirectory, long maximumSize) {
    	long currentSize = getDirectorySize(cacheDirectory);
        // currentSize now holds the excess over the limit: 12 MiB used with a 10 MiB maximum
        // leaves 2 MiB, and any total at or under the limit skips trimming.
        currentSize -= maximumSize;
        
        if (currentSize > 0) {
        	File[] cacheFiles = cacheDirectory.listFiles();
        	if (cacheFiles == null)
        		return;
        	Map<File,Long> cacheFilesLastModificationTimes = new HashMap<File,Long>();
        	for (int i=0 ; i<cacheFiles.length ; i++) {
        		// Each modification time is read once, so the sort compares fixed values even if a
        		// file is touched during sorting.
        		cacheFilesLastModificationTimes.put(cacheFiles[i], cacheFiles[i].lastModified());
        	}
        	Arrays.sort(cacheFiles, new ModifiedTimeComparator(cacheFilesLastModificationTimes));
        	cacheFilesLastModificationTimes.clear();

        	long sizeDeleted = 0;
        	long fileLength;
        	File currentFile;
        	for (int i=0 ; i<cacheFiles.length-1 ; i++) {
        		currentFile = cacheFiles[i];
        		fileLength = currentFile.length();
        		if (currentFile.delete()) {
        			sizeDeleted += fileLength;
        		}
        		// Stops once the freed bytes reach the excess, so with a 2 MiB excess and 1.5 MiB
        		// and 1 MiB files first in order, both are deleted.
        		if (sizeDeleted >= currentSize) {
        			break;
        		}
        	}
        }
    }

    /**
     * Sums file lengths recursively, and a directory that cannot be listed counts as 0.
     */
    public static long getDirectorySize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (null != files) {
	        for (File file : files) {
	            if (file.isFile())
	                size += file.length();
	            else
	                size += getDirectorySize(file);
	        }
        }
        return size;
    }
	
}
