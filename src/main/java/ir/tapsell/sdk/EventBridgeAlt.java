/*
 * Passes SDK events to a single registered receiver as an event name plus a payload, with
 * AdEventMessage and ErrorEventMessage for the ad and error events. send reads the volatile
 * receiver once into a local, so a concurrent setReceiver(null) cannot clear it between the check
 * and the call. With no receiver set, events are dropped.
 */
package ir.tapsell.sdk;

import ir.tapsell.sdk.platforms.AdEventMessage;
import ir.tapsell.sdk.platforms.ErrorEventMessage;

/**
 * Hands ad events to the second event-bridge host, which registers its one receiver here.
 */
public class EventBridgeAlt {

	/**
	 * The host's side: each event's name (onAdAvailable, onError, onNoAdAvailable, onNoNetwork,
	 * onExpiring) and its payload, which is the zone id alone where the event has no more.
	 */
	public interface Receiver {
		void onEvent(String event, Object payload);
	}

	private static volatile Receiver receiver;

	/**
	 * Null unregisters the host.
	 */
	public static void setReceiver(Receiver receiver) {
		EventBridgeAlt.receiver = receiver;
	}

	public static Receiver getReceiver() {
		return receiver;
	}

	public static void onAdAvailable(AdEventMessage payload) {
		send("onAdAvailable", payload);
	}

	public static void onError(ErrorEventMessage payload) {
		send("onError", payload);
	}

	public static void onNoAdAvailable(String zoneId) {
		send("onNoAdAvailable", zoneId);
	}

	public static void onNoNetwork(String zoneId) {
		send("onNoNetwork", zoneId);
	}

	public static void onExpiring(AdEventMessage payload) {
		send("onExpiring", payload);
	}

	private static void send(String event, Object payload) {
		Receiver current = receiver;
		if (current != null)
			current.onEvent(event, payload);
	}
}
