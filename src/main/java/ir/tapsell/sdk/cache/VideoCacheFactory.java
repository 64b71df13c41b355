/*
 * Builds the video cache settings: a "videos" folder in the app's files directory, limited to 10
 * MiB.
 */
package ir.tapsell.sdk.cache;

import android.content.Context;

import java.io.File;

public class VideoCacheFactory {

    public static CacheConfig createVideoCache(Context context){
        return new CacheConfig(new File(context.getFilesDir(), "videos"), 1024 * 1024 * 10);
    }
}
