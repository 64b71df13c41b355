/*
 * Tests showing an ad. A cached request downloads the video; showAd with an unknown id starts
 * nothing, and with the real id it starts TapsellAdActivity in landscape with the navigation bar
 * hidden, playing the local file. Finishing playback closes the player and reports 100 percent
 * done. With back disabled the press is ignored; with the dialog option, back asks first, and
 * confirming reports 0 percent.
 */
package ir.tapsell.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;

import ir.tapsell.sdk.events.EventDispatcher;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ShowAdTest extends HostTestBase {

	@Test
	public void showAdPlaysTheCachedVideoAndReportsTheViewStateOnCompletion() {
		zones.put("show-1", video);
		TapsellExtraPlatforms.initialize(activity, "app-1");
		RecordingListener listener = new RecordingListener();
		EventDispatcher.getInstance().addListener("show-1", listener);
		TapsellExtraPlatforms.requestAd(activity, "show-1", true);
		waitFor(() -> listener.lastAd != null);
		TapsellAd ad = listener.lastAd;
		// cacheAd keeps the ad under its id, so showAd can find it from that string.
		TapsellExtraPlatforms.cacheAd(ad);

		TapsellExtraPlatforms.showAd(activity, "unknown", false, true, TapsellShowOptions.ROTATION_LOCKED_LANDSCAPE, false);
		// peek leaves the queue untouched, so getNextStartedActivity below still sees only the
		// real show's intent.
		assertNull(shadowOf(activity).peekNextStartedActivity());
		TapsellExtraPlatforms.showAd(activity, ad.getId(), false, true, TapsellShowOptions.ROTATION_LOCKED_LANDSCAPE, false);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(TapsellAdActivity.class.getName(), intent.getComponent().getClassName());
		TapsellAdActivity player = Robolectric.buildActivity(TapsellAdActivity.class, intent).setup().get();

		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
		assertTrue((player.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
		// A cached request plays the downloaded file by its path, not the server URL.
		assertEquals(ad.getCachedFile().getAbsolutePath(), shadowOf(videoOf(player)).getVideoPath());

		// Completing playback closes the player and sends the view state to the server.
		shadowOf(videoOf(player)).getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());
		waitFor(() -> !server.viewStates.isEmpty());
		// The server records exactly this JSON, field order included.
		assertEquals("{\"suggestionId\":\"" + ad.getId() + "\",\"callToActionId\":\""
				+ ad.getResponse().getCallToActionId() + "\",\"donePercentage\":100,\"doneSeconds\":0}",
				server.viewStates.get(0));
		// Once shown, the ad is no longer ready for its zone.
		assertFalse(TapsellExtraPlatforms.isAdReadyToShow(activity, "show-1"));
	}

	@Test
	public void backIsIgnoredWhenDisabledAndAsksFirstWithTheDialog() {
		TapsellShowOptions options = new TapsellShowOptions();
		options.setBackDisabled(true);
		TapsellAdActivity player = play(ad("show-2", null), options);
		// An ad made by ad() was never downloaded, so the player streams its server URL instead.
		assertEquals(server.getBaseUrl() + "/video/show-2", shadowOf(videoOf(player)).getVideoURIString());
		// With back disabled, the press is ignored and the player stays open.
		player.onBackPressed();
		assertFalse(player.isFinishing());

		options.setBackDisabled(false);
		options.setShowDialog(true);
		player = play(ad("show-3", null), options);
		player.onBackPressed();
		assertFalse(player.isFinishing());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(dialog);
		// Confirming the dialog closes the player, and the view state sent reports 0 percent done.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isFinishing());
		waitFor(() -> !server.viewStates.isEmpty());
		assertTrue(server.viewStates.get(0).contains("\"donePercentage\":0"));
	}
}
