/*
 * Passes SDK events to a single registered receiver as an event name plus a payload. Each public
 * method fixes the name. send reads the volatile receiver once into a local, so a concurrent
 * setReceiver(null) cannot clear it between the null check and the call. With no receiver set,
 * events are dropped.
 */
package ir.tapsell.sdk;

import ir.tapsell.sdk.platforms.AdEventPayload;
import ir.tapsell.sdk.platforms.ErrorEventPayload;

/**
 * Hands ad events to the event-bridge host, which registers its one receiver here.
 */
public class EventBridge {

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
		EventBridge.receiver = receiver;
	}

	public static Receiver getReceiver() {
		return receiver;
	}

	public static void onAdAvailable(AdEventPayload payload) {
		send("onAdAvailable", payload);
	}

	public static void onError(ErrorEventPayload payload) {
		send("onError", payload);
	}

	public static void onNoAdAvailable(String zoneId) {
		send("onNoAdAvailable", zoneId);
	}

	public static void onNoNetwork(String zoneId) {
		send("onNoNetwork", zoneId);
	}

	public static void onExpiring(AdEventPayload payload) {
		send("onExpiring", payload);
	}

	private static void send(String event, Object payload) {
		Receiver current = receiver;
		if (current != null)
			current.onEvent(event, payload);
	}
}
