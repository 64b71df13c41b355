/*
 * Stores the download throttle in static fields and mirrors it into PrefsStore. Mode 0 means no
 * limit, mode 1 means a byte value and mode 2 means a percentage. Each setter overwrites all three
 * values, and the loaders fill still-null fields from preferences on first use.
 */
package ir.tapsell.sdk.cache;

import android.content.Context;
import android.util.Pair;

import ir.tapsell.sdk.PrefsStore;

public class DownloadQuota {

	/**
	 * A null field means the value is not loaded yet, so the next load reads it from PrefsStore.
	 */
	private static Long limitBytes = null;
	private static Long limitPercent = null;
	private static Integer mode = null;

	public static void reset(Context context){
		if (context == null)
			return;
		
		limitBytes = Long.MAX_VALUE;
		limitPercent = 100L;
		mode = 0;
		PrefsStore.getInstance().saveLimitMode(context, mode);
		PrefsStore.getInstance().saveLimitBytes(context, limitBytes);
		PrefsStore.getInstance().saveLimitPercent(context, limitPercent);
	}

	/**
	 * The percentage is stored as given, without bounds checks. DownloadTask later clamps it to
	 * 10–100.
	 */
	public static void setPercentLimit(Context context, int percentLimit){
		if (context == null)
			return;
		
		limitBytes = Long.MAX_VALUE;
		limitPercent = Long.valueOf(percentLimit);
		mode = 2;
		PrefsStore.getInstance().saveLimitMode(context, mode);
		PrefsStore.getInstance().saveLimitBytes(context, limitBytes);
		PrefsStore.getInstance().saveLimitPercent(context, limitPercent);
	}
	
	public static void setByteLimit(Context context, long byteLimit) {
		if (context == null)
			return;
		
		limitBytes = byteLimit;
		limitPercent = 100L;
		mode = 1;
		PrefsStore.getInstance().saveLimitMode(context, mode);
		PrefsStore.getInstance().saveLimitBytes(context, limitBytes);
		PrefsStore.getInstance().saveLimitPercent(context, limitPercent);
	}

	
	/**
	 * @return a pair representing the total limit
	 * 			<mode,value> --> <int ,long>
	 * possible values are:
	 * 		mode=1 means value is bytes,
	 *		mode=2 means it is a percentage (a.k.a. <100)  
	 */
	public static Pair<Integer,Long> getLimit(Context context) {
		if (context == null)
			return null;
		
		// For mode 0 or any other value, this returns null, which callers treat as no throttling.
		if (loadMode(context) == 1) {
			return new Pair<Integer, Long>(1, loadLimitBytes(context));
		}else if (loadMode(context) == 2) {
			return new Pair<Integer, Long>(2, loadLimitPercent(context));
		}
		return null;
	}
	
	
	private static long loadLimitPercent(Context context) {
		if (limitPercent == null) {
			limitPercent = PrefsStore.getInstance().getLimitPercent(context, 100L);
		}
		return limitPercent;
	}

	private static long loadLimitBytes(Context context){
		if (limitBytes == null) {
			limitBytes = PrefsStore.getInstance().getLimitBytes(context, Long.MAX_VALUE);
		}
		return limitBytes;
	}
	
	/**
	 * Defaults to mode 0 when preferences hold nothing, so an unset quota never throttles.
	 */
	private static int loadMode(Context context){
		if (mode == null) {
			mode = PrefsStore.getInstance().getLimitMode(context, 0);
		}
		return mode;
	}
}
