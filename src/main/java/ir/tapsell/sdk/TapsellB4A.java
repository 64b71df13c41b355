/*
 * Turns SDK events into B4A events through the registered BA, named by the lower-cased event name
 * plus a fixed suffix. Parameters are the zone, then the ad id or error message. Events are
 * dropped while no BA is registered.
 */
package ir.tapsell.sdk;

import anywheresoftware.b4a.BA;
import ir.tapsell.sdk.platforms.AdEventData;
import ir.tapsell.sdk.platforms.ErrorEventData;

import java.util.Locale;

/**
 * Raises ad events in a B4A app, which registers its BA and event name here. Events are named
 * eventname_onadavailable and so on, in lower case as B4A looks them up.
 */
public class TapsellB4A implements NoProguardB4A {

	private static volatile BA ba;
	private static String eventName;

	/**
	 * A null ba unregisters the app.
	 */
	public static void register(BA ba, String eventName) {
		// Lowered with Locale.ROOT, so the device locale cannot change the letters. A null name
		// gives events like _onadavailable.
		TapsellB4A.eventName = eventName == null ? "" : eventName.toLowerCase(Locale.ROOT);
		// Written after eventName. Because ba is volatile, a thread that sees the new BA also sees
		// the new name.
		TapsellB4A.ba = ba;
	}

	public static boolean isRegistered() {
		return ba != null;
	}

	public static void onAdAvailable(AdEventData data) {
		raise("_onadavailable", data.getZoneId(), data.getAdId());
	}

	public static void onError(ErrorEventData data) {
		raise("_onerror", data.getZoneId(), data.getMessage());
	}

	public static void onNoAdAvailable(String zoneId) {
		raise("_onnoadavailable", zoneId);
	}

	public static void onNoNetwork(String zoneId) {
		raise("_onnonetwork", zoneId);
	}

	public static void onExpiring(AdEventData data) {
		raise("_onexpiring", data.getZoneId(), data.getAdId());
	}

	private static void raise(String event, Object... params) {
		// Read once, so a concurrent register(null) cannot clear it between the check and the
		// call.
		BA current = ba;
		if (current != null)
			current.raiseEvent(null, eventName + event, params);
	}
}
