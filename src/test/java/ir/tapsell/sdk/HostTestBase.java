/*
 * Gives each Robolectric test a fresh host: a zero-filled temporary video, an AdServerStandIn on
 * loopback serving the zones map, RequestSender pointed at it, and an Activity that is already set
 * up. stopHost stops the server and clears every host registration (Unity activity, both bridge
 * receivers, B4A), so the next test starts on plain Android. Helpers build ads from server-style
 * JSON, play them in TapsellAdActivity and wait on the main looper. RecordingListener turns each
 * callback into a string that tests compare.
 */
package ir.tapsell.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import adserver.AdServerStandIn;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;
import ir.tapsell.sdk.network.requests.RequestSender;
import ir.tapsell.sdk.network.response.ad.AdResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * A host activity with READ_PHONE_STATE granted and the ad-server stand-in on loopback. Zones that
 * a test puts in zones are served; static SDK state lasts across tests, so each test has its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {

	/**
	 * The video's size in bytes, which tests compare against the lengths of downloaded files.
	 */
	protected static final int VIDEO_BYTES = 120_000;

	/**
	 * A concurrent map because the server shares it, so zones added by the test are served on
	 * later requests.
	 */
	protected final Map<String, File> zones = new ConcurrentHashMap<>();
	protected AdServerStandIn server;
	protected Activity activity;
	protected File video;

	@Before
	public void startHost() throws IOException {
		video = File.createTempFile("video", ".mp4");
		video.deleteOnExit();
		Files.write(video.toPath(), new byte[VIDEO_BYTES]);
		// The 60_000 matches the 60 s validity that the expiry test in AdRequestTest relies on.
		server = new AdServerStandIn(zones, 60_000, null, 0);
		// Points every later SDK request at this test's server instead of the previous test's.
		RequestSender.setBaseUrl(server.getBaseUrl());
		// Granted here because initialize refuses without it; FacadeTest denies it again to check
		// that case.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopHost() {
		server.stop();
		UnityPlayer.currentActivity = null;
		EventBridge.setReceiver(null);
		EventBridgeAlt.setReceiver(null);
		// Registering nulls replaces any B4A registration that a test made.
		TapsellB4A.register(null, null);
	}

	/**
	 * An ad as the server would give it, streamed from the stand-in's video of that zone.
	 */
	protected TapsellAd ad(String zoneId, String conditionJson) {
		// Putting the zone in zones lets the server answer /video/<zone> with the temporary video.
		zones.put(zoneId, video);
		// Gson's lenient parsing accepts the unquoted names and single-quoted values. The random
		// ids make every ad distinct, and validityPeriod is 60000 ms.
		String json = "{suggestionId: '" + UUID.randomUUID() + "', callToActionId: '" + UUID.randomUUID()
				+ "', videoUrl: '" + server.getBaseUrl() + "/video/" + zoneId + "', validityPeriod: 60000"
				+ (conditionJson == null ? "" : ", condition: " + conditionJson) + "}";
		return new TapsellAd(zoneId, new Gson().fromJson(json, AdResponse.class), 2);
	}

	protected static VideoView videoOf(TapsellAdActivity player) {
		// Takes the first child of the content view as the VideoView; the cast fails if the player
		// lays out anything else first.
		return (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
	}

	protected TapsellAdActivity play(TapsellAd ad, TapsellShowOptions options) {
		ad.show(activity, options);
		// getNextStartedActivity also removes the intent, so each call to play consumes the one
		// start that show made.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return Robolectric.buildActivity(TapsellAdActivity.class, intent).setup().get();
	}

	/**
	 * Runs the main looper's due work until the condition holds, for ten seconds at most.
	 */
	protected static void waitFor(BooleanSupplier condition) {
		// Each round idles the looper so that work posted by background threads runs, then sleeps
		// 10 ms. 1000 rounds of 10 ms give the limit.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("timed out", i < 1000);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a test failure instead of being swallowed.
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Gives background work that should not happen the time to show itself.
	 */
	protected static void settle() throws InterruptedException {
		// Sleeps first so background threads have time to post, then idles once to run whatever
		// they posted.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Records callbacks in order as short strings and keeps the ad from the latest available or
	 * expiring event, so tests can compare the list directly.
	 */
	public static class RecordingListener implements AdListener {
		public final List<String> events = new ArrayList<>();
		public TapsellAd lastAd;

		@Override
		public void onAdAvailable(TapsellAd ad) {
			lastAd = ad;
			events.add("available");
		}

		@Override
		public void onError(String error) {
			events.add("error: " + error);
		}

		@Override
		public void onNoAdAvailable() {
			events.add("no ad");
		}

		@Override
		public void onNoNetwork() {
			events.add("no network");
		}

		@Override
		public void onExpiring(TapsellAd ad) {
			lastAd = ad;
			events.add("expiring");
		}
	}
}
