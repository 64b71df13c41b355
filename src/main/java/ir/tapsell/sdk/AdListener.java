/*
 * Declares the callbacks the Android host registers per zone with EventDispatcher.
 */
package ir.tapsell.sdk;

/**
 * The Android host's callbacks, registered through EventDispatcher.addListener.
 */
public interface AdListener {

	void onAdAvailable(TapsellAd ad);

	void onError(String error);

	void onNoAdAvailable();

	void onNoNetwork();

	void onExpiring(TapsellAd ad);
}
