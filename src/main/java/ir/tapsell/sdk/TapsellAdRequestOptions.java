/*
 * Carries the cache type AdRequester reads when the response arrives, choosing between
 * download-then-announce and announce-at-once.
 */
package ir.tapsell.sdk;

public class TapsellAdRequestOptions {

	/**
	 * The ad's video is downloaded before the ad is announced.
	 */
	public static final int CACHE_TYPE_CACHED = 1;
	/**
	 * The ad is announced at once and its video is played from its url.
	 */
	public static final int CACHE_TYPE_STREAMED = 2;

	private int cacheType;

	public TapsellAdRequestOptions(int cacheType) {
		this.cacheType = cacheType;
	}

	public int getCacheType() {
		return cacheType;
	}

	public void setCacheType(int cacheType) {
		this.cacheType = cacheType;
	}
}
