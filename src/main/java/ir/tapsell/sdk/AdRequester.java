/*
 * Requests ads, keeps them per zone and times them out. requestAd registers the listener, gives up
 * with notifyNoNetwork when offline, and otherwise asks RequestSender. A cached ad's video is
 * downloaded through VideoDownloader before store, while any other cache type is stored at once.
 * store adds the ad, announces it through EventDispatcher and schedules its removal after the
 * validity period. removeAd is shared by that timer and by TapsellAdActivity.close, so whichever
 * runs first wins. All access to storedAds is synchronized on the map itself.
 */
package ir.tapsell.sdk;

import android.content.Context;

import ir.tapsell.sdk.cache.DownloadCallback;
import ir.tapsell.sdk.cache.DownloadQuota;
import ir.tapsell.sdk.cache.VideoCacheFactory;
import ir.tapsell.sdk.cache.VideoDownloader;
import ir.tapsell.sdk.events.EventDispatcher;
import ir.tapsell.sdk.logging.DebugLogger;
import ir.tapsell.sdk.network.requests.RequestSender;
import ir.tapsell.sdk.network.requests.ResponseListener;
import ir.tapsell.sdk.network.response.ad.AdResponse;
import ir.tapsell.sdk.utils.ConnectivityUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Asks the server for ads and keeps the ones that arrived, per zone, until they are shown or their
 * validity ends.
 */
public class AdRequester {

	/**
	 * Zone id to its ads in arrival order. Request callbacks, download callbacks, expiry timers
	 * and the activity all touch it, hence the lock on every access.
	 */
	private static final Map<String, List<TapsellAd>> storedAds = new HashMap<String, List<TapsellAd>>();

	/**
	 * The zone's stored ad of the asked cache type, or null.
	 */
	public static TapsellAd getCachedAd(Context context, String zoneId, TapsellAdRequestOptions options) {
		synchronized (storedAds) {
			List<TapsellAd> ads = storedAds.get(zoneId);
			if (ads != null) {
				// The first stored ad of the matching cache type wins, so the oldest of that type
				// is returned.
				for (TapsellAd ad : ads) {
					if (ad.getCacheType() == options.getCacheType())
						return ad;
				}
			}
		}
		return null;
	}

	public static boolean isAdReadyToShow(Context context, String zoneId) {
		synchronized (storedAds) {
			List<TapsellAd> ads = storedAds.get(zoneId);
			// True for any stored ad, whatever its cache type.
			return ads != null && !ads.isEmpty();
		}
	}

	/**
	 * Every outcome reaches the zone through EventDispatcher; a non-null listener is registered for
	 * the zone first.
	 */
	public static void requestAd(final Context context, final String zoneId,
								 final TapsellAdRequestOptions options, AdListener listener) {
		// Registered before the connectivity check, so the listener also hears notifyNoNetwork.
		if (listener != null)
			EventDispatcher.getInstance().addListener(zoneId, listener);
		if (!ConnectivityUtils.isConnected(context)) {
			EventDispatcher.getInstance().notifyNoNetwork(zoneId);
			return;
		}
		RequestSender.requestAd(context, zoneId, new ResponseListener<AdResponse>() {
			@Override
			public void onStart() {
				DebugLogger.log("Requesting ad for zone " + zoneId);
			}

			@Override
			public void onSuccess(AdResponse response) {
				// A null response is reported as no ad, not as an error.
				if (response == null) {
					EventDispatcher.getInstance().notifyNoAdAvailable(zoneId);
					return;
				}
				TapsellAd ad = new TapsellAd(zoneId, response, options.getCacheType());
				// Only CACHE_TYPE_CACHED downloads. CACHE_TYPE_STREAMED and any other value skip
				// straight to store.
				if (options.getCacheType() == TapsellAdRequestOptions.CACHE_TYPE_CACHED)
					download(context, ad);
				else
					store(ad);
			}

			@Override
			public void onFailure(int responseCode, Throwable t) {
				EventDispatcher.getInstance().notifyError(zoneId, "Ad request failed: " + t.getMessage());
			}
		});
	}

	private static void download(Context context, final TapsellAd ad) {
		final String zoneId = ad.getZoneId();
		// The video is saved under the ad id plus .mp4 in the cache from VideoCacheFactory, and
		// its outcome arrives on one of the DownloadCallback methods.
		VideoDownloader.getInstance().download(context, ad.getResponse().getVideoUrl(),
				VideoCacheFactory.createVideoCache(context), ad.getId() + ".mp4", new DownloadCallback() {
					@Override
					public void onDownloaded(String url, File file) {
						// Set before store, so that the announced ad already carries the file
						// TapsellAdActivity plays by path.
						ad.setCachedFile(file);
						store(ad);
					}

					@Override
					public void onFailed(String url) {
						EventDispatcher.getInstance().notifyError(zoneId, "Video download failed");
					}

					@Override
					public void onNoConnection(String url) {
						EventDispatcher.getInstance().notifyNoNetwork(zoneId);
					}
				});
	}

	/**
	 * Keeps the ad, announces it, and drops it with notifyExpiring when its validity ends.
	 */
	private static void store(final TapsellAd ad) {
		synchronized (storedAds) {
			List<TapsellAd> ads = storedAds.get(ad.getZoneId());
			if (ads == null) {
				ads = new ArrayList<TapsellAd>();
				storedAds.put(ad.getZoneId(), ads);
			}
			ads.add(ad);
		}
		// Announced outside the lock, after the ad is stored, so a listener that asks
		// isAdReadyToShow or getCachedAd already finds it.
		EventDispatcher.getInstance().notifyAdAvailable(ad.getZoneId(), ad);
		// Every stored ad gets its own timer on the main handler. With a validity period of 60000
		// it fires a minute later, and notifyExpiring is sent only if the ad was still stored,
		// that is, not already closed in TapsellAdActivity.
		EventDispatcher.mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (removeAd(ad))
					EventDispatcher.getInstance().notifyExpiring(ad.getZoneId(), ad);
			}
		}, ad.getResponse().getValidityPeriod());
	}

	/**
	 * Drops the stored ad with this ad's id; false when none was stored.
	 */
	static boolean removeAd(TapsellAd ad) {
		synchronized (storedAds) {
			List<TapsellAd> ads = storedAds.get(ad.getZoneId());
			if (ads != null) {
				for (Iterator<TapsellAd> iterator = ads.iterator(); iterator.hasNext(); ) {
					// Matches by id, not by object identity, so a TapsellAd deserialized from an
					// intent still removes the stored one. Only the first match goes.
					if (iterator.next().getId().equals(ad.getId())) {
						iterator.remove();
						return true;
					}
				}
			}
		}
		return false;
	}

	public static void setMaxAllowedBandwidthUsage(Context context, long bytes) {
		DownloadQuota.setByteLimit(context, bytes);
	}

	public static void setMaxAllowedBandwidthUsagePercentage(Context context, int percentage) {
		DownloadQuota.setPercentLimit(context, percentage);
	}

	public static void clearBandwidthUsageConstrains(Context context) {
		DownloadQuota.reset(context);
	}
}
