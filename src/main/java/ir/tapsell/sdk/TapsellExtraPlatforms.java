/*
 * Gives hosts such as Unity, the event bridges and B4A static, activity-based calls. initialize
 * checks READ_PHONE_STATE and stores the app id. requestAd validates its input and either re-posts
 * a cached ad or starts a new request. showAd plays an ad stored earlier by its id. Many calls
 * null-check the activity, and the ad calls also re-check the permission, before passing the
 * application context to AdRequester or PrefsStore. requestAd refuses to run until an app id is
 * stored, and its results reach the host only as EventDispatcher events.
 */
package ir.tapsell.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import ir.tapsell.sdk.events.EventDispatcher;
import ir.tapsell.sdk.events.SuggestionUpdater;
import ir.tapsell.sdk.logging.DebugLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Static facade for the non-Android hosts. Ads that EventDispatcher.AdAvailableTask delivers to the Unity,
 * event-bridge and B4A branches are stored here by ad id, and showAd looks them up later.
 */
public class TapsellExtraPlatforms implements NoProguardB4A {

	/**
	 * The request code of initialize's READ_PHONE_STATE request, when auto-handle is on.
	 */
	public static final int PERMISSION_REQUEST_CODE = 1001;

	/**
	 * Keyed by ad id, so a later ad with the same id replaces the earlier one. showAd only reads
	 * entries; they stay until removeCachedAd or removeCachedAdWithId takes them out.
	 */
	private static final Map<String, TapsellAd> cachedAds = Collections
			.synchronizedMap(new HashMap<String, TapsellAd>());

	/**
	 * A null ad, or an ad with a null id, is ignored and so can never be found by showAd.
	 */
	public static void cacheAd(TapsellAd ad) {
		if (ad != null && ad.getId() != null) {
			cachedAds.put(ad.getId(), ad);
		}
	}

	/**
	 * Logs and returns on a null activity; otherwise the application context goes to AdRequester,
	 * the same target the two setMaxAllowedBandwidth methods use.
	 */
	public static void clearBandwidthUsageConstrains(
			final Activity context) {
		if (context == null) {
			DebugLogger.log("Null activity");
			return;
		}
		AdRequester.clearBandwidthUsageConstrains(context
				.getApplicationContext());
	}

	/**
	 * No null check here: the activity itself goes to PrefsStore, whereas setAppUserId passes the
	 * application context.
	 */
	public static String getAppUserId(Activity context) {
		return PrefsStore.getInstance().getAppUserId(context);
	}

	public static String getVersion() {
		return "3.0.6";
	}

	/**
	 * Returns false and stores nothing when the activity is null or READ_PHONE_STATE is not
	 * granted; in the latter case, with auto-handle permissions on, it asks the activity for it.
	 * appId is stored as given, with no null or empty check.
	 */
	public static boolean initialize(
			final Activity context,
			final String appId) {
		if (context == null) {
			DebugLogger.log("Null context");
			return false;
		}

		int phoneStatePermResult = context
				.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE);
		if (phoneStatePermResult != PackageManager.PERMISSION_GRANTED) {
			DebugLogger
					.log("Permission denied: android.permission.READ_PHONE_STATE");
			// The grant result comes back to the activity's onRequestPermissionsResult under
			// PERMISSION_REQUEST_CODE. Because nothing was stored, initialize must be called again
			// once the user grants.
			if (PrefsStore.getInstance().isAutoHandlePermissions(context)) {
				context.requestPermissions(
						new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSION_REQUEST_CODE);
			}
			return false;
		}

		PrefsStore.getInstance().setAppId(
				context.getApplicationContext(), appId);


		// Read again after the app id is stored. The suggestion thread starts only while the
		// permission reads as granted, and startIfDue then applies its own daily and five-minute
		// limits.
		phoneStatePermResult = context
				.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE);
		if (phoneStatePermResult == PackageManager.PERMISSION_GRANTED) {
			SuggestionUpdater.startIfDue(context.getApplicationContext());
		}

		return true;
	}

	/**
	 * False covers both "no ad ready" and a failed precondition (null activity, permission
	 * denied); only the log tells them apart.
	 */
	public static boolean isAdReadyToShow(
			final Activity context,
			String zoneId) {
		if (context == null) {
			DebugLogger.log("Null context");
			return false;
		}
		int phoneStatePermResult = context
				.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE);
		if (phoneStatePermResult != PackageManager.PERMISSION_GRANTED) {
			DebugLogger
					.log("Permission denied: android.permission.READ_PHONE_STATE");
			return false;
		}
		return AdRequester.isAdReadyToShow(
				context.getApplicationContext(), zoneId);
	}

	public static boolean isDebugMode(
			Activity context) {
		return PrefsStore.getInstance().isDebugMode(context);
	}

	public static void removeCachedAd(TapsellAd ad) {
		if (ad != null && ad.getId() != null)
			cachedAds.remove(ad.getId());
	}

	public static void removeCachedAdWithId(String id) {
		if (id != null)
			cachedAds.remove(id);
	}

	/**
	 * The boolean only says whether the request passed its checks; the ad, or the reason it
	 * failed, arrives as an EventDispatcher event for zoneId. The checks run in order: activity,
	 * permission, stored app id, empty zone id.
	 */
	public static boolean requestAd(
			final Activity context,
			final String zoneId,
			final boolean cached
	) {
		if (context == null) {
			DebugLogger.log("Null context");
			EventDispatcher.getInstance().notifyError(zoneId, "Null context");
			return false;
		}
		int phoneStatePermResult = context
				.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE);
		if (phoneStatePermResult != PackageManager.PERMISSION_GRANTED) {
			DebugLogger
					.log("Permission denied: android.permission.READ_PHONE_STATE");
			EventDispatcher.getInstance().notifyError(
					zoneId,
					"Permission denied: android.permission.READ_PHONE_STATE"
			);
			return false;
		}
		if (PrefsStore.getInstance().getAppId(
				context) == null) {
			DebugLogger.log("Tapsell must be initialized before requesting ad");
			EventDispatcher.getInstance().notifyError(
					zoneId,
					"Tapsell must be initialized before requesting ad"
			);
			return false;
		}
		// Only the empty string is rejected. A null zoneId passes and is used as is, and in
		// EventDispatcher a null zone id addresses the global listeners.
		if ("".equals(zoneId)) {
			DebugLogger.log("Cannot request ad with empty zoneId.");
			EventDispatcher.getInstance().notifyError(
					zoneId,
					"Cannot request ad with empty zoneId."
			);
			return false;
		}
		// The constructor value is always overwritten below. Example: cached=false sets
		// CACHE_TYPE_STREAMED, which is then used for both the cache lookup and the new request.
		final TapsellAdRequestOptions requestOptions = new TapsellAdRequestOptions(
				TapsellAdRequestOptions.CACHE_TYPE_CACHED);
		if (cached) {
			requestOptions
					.setCacheType(TapsellAdRequestOptions.CACHE_TYPE_CACHED);
		} else {
			requestOptions
					.setCacheType(TapsellAdRequestOptions.CACHE_TYPE_STREAMED);
		}
		DebugLogger.log("requestAd cached" + requestOptions.getCacheType());

		final TapsellAd ad = AdRequester.getCachedAd(
				context.getApplicationContext(), zoneId, requestOptions);

		// A hit is re-posted as an ad-available event, so on non-Android hosts the dispatcher
		// stores it in cachedAds before the host sees its id.
		if (ad != null) {
			DebugLogger.log("Ad is cached and valid! returning to listener");
			EventDispatcher.getInstance().notifyAdAvailable(
					zoneId,
					ad
			);
		} else {
			DebugLogger.log("Ad is not cached :-( caching new ad");
			AdRequester.requestAd(
					context.getApplicationContext(),
					zoneId,
					requestOptions,
					null
			);
		}
		return true;
	}

	/**
	 * A null activity throws NullPointerException here, whereas the bandwidth setters log and
	 * return.
	 */
	public static void setAppUserId(
			final Activity context,
			String appUserId) {
		PrefsStore.getInstance().setAppUserId(
				context.getApplicationContext(),
				appUserId
		);
	}

	public static void setAutoHandlePermissions(
			final Activity context,
			boolean autoHandlePermissions) {
		PrefsStore.getInstance().setAutoHandlePermissions(
				context.getApplicationContext(),
				autoHandlePermissions
		);
	}

	/**
	 * Switches logging for this process at once, then persists the flag through PrefsStore using
	 * the activity itself.
	 */
	public static void setDebugMode(
			final Activity context,
			boolean debug) {
		DebugLogger.setEnabled(debug);
		PrefsStore.getInstance().setDebugMode(context, debug);
	}

	public static void setMaxAllowedBandwidthUsage(
			final Activity context,
			long maxAllowedBandwidthUsageInBytes) {
		if (context == null) {
			DebugLogger.log("Null activity");
			return;
		}
		AdRequester.setMaxAllowedBandwidthUsage(
				context.getApplicationContext(),
				maxAllowedBandwidthUsageInBytes
		);
	}

	public static void setMaxAllowedBandwidthUsagePercentage(
			final Activity context,
			int percentage) {
		if (context == null) {
			DebugLogger.log("Null activity");
			return;
		}
		AdRequester.setMaxAllowedBandwidthUsagePercentage(
				context.getApplicationContext(),
				percentage
		);

	}

	/**
	 * Does nothing when adId is not in cachedAds, for example for an ad delivered on the Android
	 * branch, which never calls cacheAd. The ad stays cached after showing, so the same id can be
	 * shown again until it is removed.
	 */
	public static void showAd(
			final Activity context,
			String adId,
			boolean backDisabled,
			boolean immersiveMode,
			int rotationMode,
			boolean showDialog) {
		if (context == null) {
			DebugLogger.log("Null context");
			return;
		}
		int phoneStatePermResult = context
				.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE);
		if (phoneStatePermResult != PackageManager.PERMISSION_GRANTED) {
			DebugLogger
					.log("Permission denied: android.permission.READ_PHONE_STATE");
			return;
		}
		TapsellAd ad = cachedAds.get(adId);
		if (ad != null) {
			TapsellShowOptions options = new TapsellShowOptions();
			options.setBackDisabled(backDisabled);
			options.setImmersiveMode(immersiveMode);
			options.setRotationMode(rotationMode);
			options.setShowDialog(showDialog);
			ad.show(context, options);
		}
	}
}
