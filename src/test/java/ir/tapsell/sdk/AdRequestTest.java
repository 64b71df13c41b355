/*
 * Tests the ad request path through TapsellExtraPlatforms. A request for a zone that the test
 * server serves reaches that zone's listener with the server's ids, and a repeated request is
 * answered from the stored ad. Every failure arrives as a listener event: not initialized, empty
 * zone, no ad, no network, server down and expiry. Each test listens on zone names that no other
 * test uses.
 */
package ir.tapsell.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import ir.tapsell.sdk.events.EventDispatcher;
import org.junit.Test;

import java.time.Duration;
import java.util.List;
import java.util.Map;

public class AdRequestTest extends HostTestBase {

	/**
	 * Registers on the shared dispatcher; the listener is never removed by the test itself.
	 */
	private RecordingListener listen(String zoneId) {
		RecordingListener listener = new RecordingListener();
		EventDispatcher.getInstance().addListener(zoneId, listener);
		return listener;
	}

	@Test
	public void streamedAdsReachTheirZonesWithTheServersIds() {
		zones.put("streamed-1", video);
		zones.put("streamed-2", video);
		TapsellExtraPlatforms.initialize(activity, "app-1");
		TapsellExtraPlatforms.setAppUserId(activity, "user-1");
		RecordingListener first = listen("streamed-1");
		RecordingListener second = listen("streamed-2");

		assertTrue(TapsellExtraPlatforms.requestAd(activity, "streamed-1", false));
		assertTrue(TapsellExtraPlatforms.requestAd(activity, "streamed-2", false));
		waitFor(() -> first.lastAd != null && second.lastAd != null);

		assertNotEquals(first.lastAd.getId(), second.lastAd.getId());
		// The query holds exactly zoneId, appId and appUserId, with the values set by initialize
		// and setAppUserId.
		assertEquals(Map.of("zoneId", "streamed-1", "appId", "app-1", "appUserId", "user-1"),
				server.adRequests.stream().filter(q -> q.get("zoneId").equals("streamed-1")).findFirst().get());
		assertTrue(TapsellExtraPlatforms.isAdReadyToShow(activity, "streamed-1"));
		// A zone that was never requested has no ad ready.
		assertFalse(TapsellExtraPlatforms.isAdReadyToShow(activity, "streamed-3"));

		// A stored ad is handed out again without asking the server.
		TapsellExtraPlatforms.requestAd(activity, "streamed-1", false);
		waitFor(() -> first.events.size() == 2);
		assertSame(first.lastAd, AdRequester.getCachedAd(activity, "streamed-1", new TapsellAdRequestOptions(2)));
		// Two server requests, one per zone; the third requestAd did not add one.
		assertEquals(2, server.adRequests.size());
	}

	@Test
	public void eachFailureReachesTheZoneAsItsOwnEvent() throws Exception {
		RecordingListener listener = listen("zone-x");
		// Before initialize, requestAd returns false and the error still reaches the zone's
		// listener as an event.
		assertFalse(TapsellExtraPlatforms.requestAd(activity, "zone-x", false));
		waitFor(() -> !listener.events.isEmpty());
		TapsellExtraPlatforms.initialize(activity, "app-1");
		RecordingListener empty = listen("");
		assertFalse(TapsellExtraPlatforms.requestAd(activity, "", false));
		waitFor(() -> !empty.events.isEmpty());
		// Events other than ad-available drop a zone's listeners after calling them (see
		// EventDispatcherTest), so the listener must be added again to hear the next outcome.
		EventDispatcher.getInstance().addListener("zone-x", listener);
		TapsellExtraPlatforms.requestAd(activity, "zone-x", false);
		waitFor(() -> listener.events.size() == 2);
		// zone-x is not in zones, so once initialized, its request gets "no ad" from the server.
		assertEquals(List.of("error: Tapsell must be initialized before requesting ad", "no ad"), listener.events);
		assertEquals(List.of("error: Cannot request ad with empty zoneId."), empty.events);

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the request ends as "no network" before any server call.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		RecordingListener offline = listen("zone-y");
		TapsellExtraPlatforms.requestAd(activity, "zone-y", false);
		waitFor(() -> !offline.events.isEmpty());
		assertEquals(List.of("no network"), offline.events);
	}

	@Test
	public void aFailingServerGivesAnError() {
		TapsellExtraPlatforms.initialize(activity, "app-1");
		// With the server stopped the connection fails, and the event is an error whose text
		// starts with "Ad request failed".
		server.stop();
		RecordingListener listener = listen("zone-z");
		TapsellExtraPlatforms.requestAd(activity, "zone-z", true);
		waitFor(() -> !listener.events.isEmpty());
		assertTrue(listener.events.get(0).startsWith("error: Ad request failed"));
	}

	@Test
	public void anAdPastItsValidityIsDroppedWithOnExpiring() {
		zones.put("expiring", video);
		TapsellExtraPlatforms.initialize(activity, "app-1");
		RecordingListener listener = listen("expiring");
		TapsellExtraPlatforms.requestAd(activity, "expiring", false);
		waitFor(() -> listener.lastAd != null);

		// The server in HostTestBase is built with 60_000, and served ads expire after 60 s. At 59
		// s the ad is still ready; one more second reaches 60 s, removes it and fires onExpiring.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertTrue(TapsellExtraPlatforms.isAdReadyToShow(activity, "expiring"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(TapsellExtraPlatforms.isAdReadyToShow(activity, "expiring"));
		assertEquals(List.of("available", "expiring"), listener.events);
	}
}
