/*
 * Runs one host integration end to end under Robolectric and prints what it sees. It starts
 * AdServerStandIn with a cached and a streamed zone and points RequestSender at it. It hooks the
 * chosen host's event path, then initializes and requests one ad per zone. It then pumps the main
 * looper until ad ids reach adIds, shows the first one, and drives TapsellAdActivity's video to
 * completion. Finally it waits for the server to record a view state. The calls are ordered: the
 * receiver or listener must be in place before requestAd, or the announcements are missed.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import adserver.AdServerStandIn;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.LayoutBuilder;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;
import ir.tapsell.sdk.AdListener;
import ir.tapsell.sdk.EventBridge;
import ir.tapsell.sdk.EventBridgeAlt;
import ir.tapsell.sdk.TapsellAd;
import ir.tapsell.sdk.TapsellAdActivity;
import ir.tapsell.sdk.TapsellB4A;
import ir.tapsell.sdk.TapsellExtraPlatforms;
import ir.tapsell.sdk.TapsellShowOptions;
import ir.tapsell.sdk.events.EventDispatcher;
import ir.tapsell.sdk.network.requests.RequestSender;
import ir.tapsell.sdk.platforms.AdEventPayload;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import sysatra.iranstudio.designerscripts.LS_main;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The start: plays the part of the host app named by -Dhost (android, unity, bridge, bridgealt,
 * b4a) against the ad-server stand-in, under Robolectric. Not part of the test suite; README tells
 * how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /**
     * Ad ids in arrival order, from whichever path the host uses: bridge receivers,
     * PrintingListener, or the polling loop over UnityPlayer.messages and ba.events. Index 0 is
     * the ad that gets shown.
     */
    private final List<String> adIds = new CopyOnWriteArrayList<>();
    /**
     * Filled only by PrintingListener, so only the default android host shows through
     * TapsellAd.show; every other host goes through TapsellExtraPlatforms.showAd.
     */
    private final Map<String, TapsellAd> androidAds = new LinkedHashMap<>();

    @Test
    public void run() throws Exception {
        String host = System.getProperty("host", "android");
        String cachedZone = System.getProperty("cachedZone", "zone-cached");
        String streamedZone = System.getProperty("streamedZone", "zone-streamed");
        // When the property names no existing file, a temporary .mp4 of 64 * 1024 bytes is written
        // so the server always has a file to serve.
        File video = new File(System.getProperty("video", ""));
        if (!video.isFile()) {
            video = File.createTempFile("video", ".mp4");
            Files.write(video.toPath(), new byte[64 * 1024]);
        }
        // Both zones are served the same video file.
        AdServerStandIn server = new AdServerStandIn(Map.of(cachedZone, video, streamedZone, video), 60_000, null, 0);
        // Must come before initialize and requestAd, so that every request reaches this server.
        RequestSender.setBaseUrl(server.getBaseUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Created for every host and polled below, but registered with TapsellB4A only in the b4a
        // case.
        BA ba = new BA();
        switch (host) {
            case "unity":
                UnityPlayer.currentActivity = activity;
                break;
            case "bridge":
                EventBridge.setReceiver((event, payload) -> onBridgeEvent("EventBridge", event, payload));
                break;
            case "bridgealt":
                EventBridgeAlt.setReceiver((event, payload) -> onBridgeEvent("EventBridgeAlt", event, payload));
                break;
            case "b4a":
                runLayoutScript(activity);
                TapsellB4A.register(ba, "Tapsell");
                break;
            // Covers "android" and any host value not listed above.
            default:
                EventDispatcher.getInstance().addListener(cachedZone, new PrintingListener());
                EventDispatcher.getInstance().addListener(streamedZone, new PrintingListener());
        }
        System.out.println("Host " + host + ": initialize gives "
                + TapsellExtraPlatforms.initialize(activity, System.getProperty("appId", "example-app")));
        // The cached zone is requested with true and the streamed zone with false.
        TapsellExtraPlatforms.requestAd(activity, cachedZone, true);
        TapsellExtraPlatforms.requestAd(activity, streamedZone, false);

        // Up to 1000 rounds of about 10 ms each, so roughly ten seconds, ending early once two ids
        // are in. That is one per zone when both zones answer.
        for (int i = 0; i < 1000 && adIds.size() < 2; i++) {
            // Runs the work queued on the main looper, where EventDispatcher.mainHandler delivers
            // SDK callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            // Unity messages are arrays whose index 1 is the method name and whose index 2 is JSON
            // carrying adId. Ids already seen are skipped, because the whole list is rescanned
            // every round.
            for (String[] message : UnityPlayer.messages) {
                String adId = message[1].equals("NotifyAdAvailable")
                        ? JsonParser.parseString(message[2]).getAsJsonObject().get("adId").getAsString() : null;
                if (adId != null && !adIds.contains(adId))
                    adIds.add(adId);
            }
            // B4A events are read as name at index 0 and ad id at index 2. This matches
            // TapsellB4A.raise, which passes zone then ad id after the name.
            for (Object[] event : ba.events) {
                if (event[0].toString().endsWith("_onadavailable") && !adIds.contains(event[2].toString()))
                    adIds.add(event[2].toString());
            }
        }
        // Fails when not even one ad was announced within the polling window.
        if (adIds.isEmpty())
            throw new AssertionError("no ad reached the host");

        String shown = adIds.get(0);
        if (androidAds.containsKey(shown))
            androidAds.get(shown).show(activity, new TapsellShowOptions());
        else
            TapsellExtraPlatforms.showAd(activity, shown, false, true, TapsellShowOptions.ROTATION_LOCKED_LANDSCAPE, false);
        // The intent that the show call started, which Robolectric records instead of launching
        // the activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        TapsellAdActivity player = Robolectric.buildActivity(TapsellAdActivity.class, intent).setup().get();
        // TapsellAdActivity sets a single VideoView as its content, so the first child of the
        // content frame is the player.
        VideoView videoView = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        // A cached ad is played from its downloaded file path and a streamed one from its URL, so
        // exactly one of these is set.
        String playing = shadowOf(videoView).getVideoPath();
        System.out.println("Player shows ad " + shown + " from " + (playing != null ? playing : shadowOf(videoView).getVideoURIString()));
        // Fires the activity's completion listener by hand. That listener ignores its MediaPlayer
        // argument and calls close(100, seconds), which sends the view state.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        // Polls for up to about five seconds for the server to record the view state, and only
        // then stops it.
        for (int i = 0; i < 500 && server.viewStates.isEmpty(); i++)
            Thread.sleep(10);
        server.stop();
    }

    /**
     * The payload is an AdEventPayload for ad events and otherwise is printed as the zone.
     */
    private void onBridgeEvent(String bridge, String event, Object payload) {
        boolean ad = payload instanceof AdEventPayload;
        System.out.println(bridge + " " + event + " zone " + (ad ? ((AdEventPayload) payload).getZoneId() : payload)
                + (ad ? " ad " + ((AdEventPayload) payload).getAdId() : ""));
        // onAdAvailable payloads are cast to AdEventPayload to take the ad id.
        if (event.equals("onAdAvailable"))
            adIds.add(((AdEventPayload) payload).getAdId());
    }

    /**
     * B4A's designer script, run on a view map as the B4A runtime would.
     */
    private static void runLayoutScript(Activity activity) {
        // A bare view stands in the map under the key mapfragment1, and its bounds are printed
        // after LS_general runs.
        View map = new View(activity);
        LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views = new LinkedHashMap<>();
        views.put("mapfragment1", new LayoutBuilder.ViewWrapperAndAnchor(map));
        LS_main.LS_general(views, 1080, 1920, 1);
        System.out.println("B4A layout: mapfragment1 at " + map.getLeft() + "," + map.getTop()
                + " size " + map.getWidth() + "x" + map.getHeight());
    }

    /**
     * Used only by the default host, registered once per zone. It keeps each announced ad so that
     * the ad can be shown directly.
     */
    private class PrintingListener implements AdListener {
        @Override
        public void onAdAvailable(TapsellAd ad) {
            System.out.println("Android onAdAvailable zone " + ad.getZoneId() + " ad " + ad.getId());
            // Keyed by ad id, so that run can find the TapsellAd for adIds.get(0).
            androidAds.put(ad.getId(), ad);
            adIds.add(ad.getId());
        }

        @Override
        public void onError(String error) {
            System.out.println("Android onError " + error);
        }

        @Override
        public void onNoAdAvailable() {
            System.out.println("Android onNoAdAvailable");
        }

        @Override
        public void onNoNetwork() {
            System.out.println("Android onNoNetwork");
        }

        @Override
        public void onExpiring(TapsellAd ad) {
            System.out.println("Android onExpiring ad " + ad.getId());
        }
    }
}
