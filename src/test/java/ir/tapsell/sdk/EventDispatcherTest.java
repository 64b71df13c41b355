/*
 * Tests EventDispatcher's delivery rules and the host forwarding behind them. Zone listeners keep
 * hearing ad-available events, but any other event calls them once and then drops them. A null
 * zone stands for the global listeners. When a Unity activity, an EventBridge or EventBridgeAlt
 * receiver or a B4A registration is present, events go to that host in its own payload form. Every
 * check comes only after idle() has run the main looper's pending work.
 */
package ir.tapsell.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import anywheresoftware.b4a.BA;
import com.unity3d.player.UnityPlayer;
import ir.tapsell.sdk.events.EventDispatcher;
import ir.tapsell.sdk.platforms.AdEventPayload;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class EventDispatcherTest extends HostTestBase {

	private final EventDispatcher dispatcher = EventDispatcher.getInstance();

	/**
	 * Runs every task queued on the main looper, so all posted deliveries have happened before the
	 * asserts.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void adsKeepAZonesListenersAndOtherEventsCallThemOnce() {
		TapsellAd ad = ad("zone-1", null);
		RecordingListener listener = new RecordingListener();
		dispatcher.addListener("zone-1", listener);
		dispatcher.notifyAdAvailable("zone-1", ad);
		dispatcher.notifyAdAvailable("zone-1", ad);
		// Two available events keep the listener. The error reaches it and then drops it, so the
		// third available event is heard by nobody.
		dispatcher.notifyError("zone-1", "boom");
		dispatcher.notifyAdAvailable("zone-1", ad);
		idle();
		assertEquals(List.of("available", "available", "error: boom"), listener.events);

		RecordingListener noAd = new RecordingListener(), noNetwork = new RecordingListener(),
				expiring = new RecordingListener();
		dispatcher.addListener("zone-2", noAd);
		dispatcher.addListener("zone-3", noNetwork);
		dispatcher.addListener("zone-4", expiring);
		// Each event fires twice. noAd and expiring hear only the first, because that call dropped
		// them.
		for (int i = 0; i < 2; i++) {
			dispatcher.notifyNoAdAvailable("zone-2");
			dispatcher.notifyNoNetwork("zone-3");
			dispatcher.notifyExpiring("zone-4", ad);
		}
		// The key is a new String object with the same text. After System.gc(), the literal
		// "zone-8" still reaches this listener, so zones match by equal text and the registration
		// survives collection.
		dispatcher.addListener(new String("zone-8"), noNetwork);
		System.gc();
		dispatcher.notifyNoNetwork("zone-8");
		idle();
		assertEquals(List.of("no ad"), noAd.events);
		// The second "no network" comes from zone-8; zone-3 dropped this listener after its first
		// call.
		assertEquals(List.of("no network", "no network"), noNetwork.events);
		assertEquals(List.of("expiring"), expiring.events);
	}

	@Test
	public void aNullZoneGoesToTheGlobalListenersAndClearListenersEmptiesThem() {
		TapsellAd ad = ad("zone-5", null);
		RecordingListener global = new RecordingListener(), zoned = new RecordingListener();
		dispatcher.addListener(null, global);
		dispatcher.addListener("zone-5", zoned);
		dispatcher.notifyAdAvailable(null, ad);
		dispatcher.notifyError(null, "boom");
		// The error already dropped the global listener, so this no-network event is not recorded.
		dispatcher.notifyNoNetwork(null);
		// Removes zone-5's listener before it hears anything, so the available event below finds
		// no one.
		dispatcher.clearListeners("zone-5");
		dispatcher.notifyAdAvailable("zone-5", ad);
		idle();
		assertEquals(List.of("available", "error: boom"), global.events);
		assertTrue(zoned.events.isEmpty());

		dispatcher.addListener(null, global);
		// clearListeners(null) empties the global list again, so the count stays at the earlier
		// two.
		dispatcher.clearListeners(null);
		dispatcher.notifyAdAvailable(null, ad);
		idle();
		assertEquals(2, global.events.size());
	}

	@Test
	public void unityReceivesTheAdAsJsonAndTheFacadeKeepsItForShowAd() {
		TapsellAd ad = ad("zone-6", null);
		// A non-null currentActivity makes PlatformChecker.isUnity true, so events go to
		// UnityPlayer as messages instead of to listeners.
		UnityPlayer.currentActivity = activity;
		UnityPlayer.messages.clear();
		dispatcher.notifyAdAvailable("zone-6", ad);
		dispatcher.notifyError("zone-6", "boom");
		idle();
		// Each message is the target name TapsellManager, a method name, and the JSON from
		// UnityAdEvent or UnityErrorEvent.toMessage.
		assertArrayEquals(new String[]{"TapsellManager", "NotifyAdAvailable",
				"{\"zoneId\":\"zone-6\",\"adId\":\"" + ad.getId() + "\"}"}, UnityPlayer.messages.get(0));
		assertArrayEquals(new String[]{"TapsellManager", "NotifyError",
				"{\"zoneId\":\"zone-6\",\"message\":\"boom\"}"}, UnityPlayer.messages.get(1));

		// The ad that Unity was told about can be shown by its id alone. After
		// removeCachedAdWithId, the same call starts no activity.
		TapsellExtraPlatforms.showAd(activity, ad.getId(), false, false, 0, false);
		assertNotNull(shadowOf(activity).getNextStartedActivity());
		TapsellExtraPlatforms.removeCachedAdWithId(ad.getId());
		TapsellExtraPlatforms.showAd(activity, ad.getId(), false, false, 0, false);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void eachBridgeAndB4aReceiveTheEventsOnceRegistered() {
		TapsellAd ad = ad("zone-7", null);
		List<Object> bridge = new ArrayList<>(), bridgeAlt = new ArrayList<>();
		// The receiver gets the event name and the payload. Ad payloads are reduced to their ad id
		// and others are printed as they are, which shows that the no-network payload is the zone
		// id itself.
		EventBridge.setReceiver((event, payload) -> bridge.add(event + " "
				+ (payload instanceof AdEventPayload ? ((AdEventPayload) payload).getAdId() : payload)));
		dispatcher.notifyAdAvailable("zone-7", ad);
		dispatcher.notifyNoNetwork("zone-7");
		idle();
		// Clearing the receiver makes the next events go to EventBridgeAlt instead.
		EventBridge.setReceiver(null);
		EventBridgeAlt.setReceiver((event, payload) -> bridgeAlt.add(((AdEventPayload) payload).getAdId()));
		dispatcher.notifyExpiring("zone-7", ad);
		idle();
		EventBridgeAlt.setReceiver(null);
		BA ba = new BA();
		// After registering with "Tapsell", B4A events are named tapsell_onadavailable and
		// tapsell_onnoadavailable and carry the zone, plus the ad id for ads.
		TapsellB4A.register(ba, "Tapsell");
		dispatcher.notifyAdAvailable("zone-7", ad);
		dispatcher.notifyNoAdAvailable("zone-7");
		idle();

		assertEquals(List.of("onAdAvailable " + ad.getId(), "onNoNetwork zone-7"), bridge);
		assertEquals(List.of(ad.getId()), bridgeAlt);
		assertArrayEquals(new Object[]{"tapsell_onadavailable", "zone-7", ad.getId()}, ba.events.get(0));
		assertArrayEquals(new Object[]{"tapsell_onnoadavailable", "zone-7"}, ba.events.get(1));
	}
}
