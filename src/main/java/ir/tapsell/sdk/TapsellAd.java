/*
 * Holds one served ad: its zone, the server response, the cache type it was requested with and,
 * for cached ads, the downloaded file. AdRequester creates it, sets the file and stores it. show
 * serializes it into the intent that starts TapsellAdActivity, which plays and reports it. The id
 * comes from the response's suggestionId.
 */
package ir.tapsell.sdk;

import android.app.Activity;
import android.content.Intent;

import ir.tapsell.sdk.network.response.ad.AdResponse;

import java.io.File;
import java.io.Serializable;

/**
 * An ad the server gave for a zone. Its id is the response's suggestionId.
 */
public class TapsellAd implements Serializable {

	private final String zoneId;
	private final AdResponse response;
	private final int cacheType;
	/**
	 * The downloaded video of a cached ad; null for a streamed one.
	 */
	private File cachedFile;

	public TapsellAd(String zoneId, AdResponse response, int cacheType) {
		this.zoneId = zoneId;
		this.response = response;
		this.cacheType = cacheType;
	}

	public String getId() {
		// Null when the response carries no suggestionId. AdRequester names the cache file and
		// matches removals by this id.
		return response.getSuggestionId() == null ? null : response.getSuggestionId().toString();
	}

	public String getZoneId() {
		return zoneId;
	}

	public AdResponse getResponse() {
		return response;
	}

	public int getCacheType() {
		return cacheType;
	}

	public File getCachedFile() {
		return cachedFile;
	}

	/**
	 * Package-private, so only AdRequester's download callback sets it.
	 */
	void setCachedFile(File cachedFile) {
		this.cachedFile = cachedFile;
	}

	/**
	 * Plays the ad full screen in TapsellAdActivity.
	 */
	public void show(Activity activity, TapsellShowOptions options) {
		// The ad and its options travel as Serializable extras under the keys TapsellAdActivity
		// reads in onCreate.
		Intent intent = new Intent(activity, TapsellAdActivity.class);
		intent.putExtra(TapsellAdActivity.EXTRA_AD, this);
		intent.putExtra(TapsellAdActivity.EXTRA_OPTIONS, options);
		activity.startActivity(intent);
	}
}
