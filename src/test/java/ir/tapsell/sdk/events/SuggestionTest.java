package ir.tapsell.sdk.events;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import ir.tapsell.sdk.HostTestBase;
import ir.tapsell.sdk.PrefsStore;
import ir.tapsell.sdk.TapsellAd;
import ir.tapsell.sdk.TapsellExtraPlatforms;
import ir.tapsell.sdk.TapsellShowOptions;
import ir.tapsell.sdk.model.SuggestionCondition;
import ir.tapsell.sdk.model.SuggestionItem;
import org.junit.Before;
import org.junit.Test;

import java.util.Map;
import java.util.UUID;

public class SuggestionTest extends HostTestBase {

	private final PrefsStore prefs = PrefsStore.getInstance();
	/**
	 * Taken per test instance, and JUnit makes a new instance for each test, so each test measures
	 * its stored check times from its own start.
	 */
	private final long now = System.currentTimeMillis();

	@Before
	public void installGameAtVersion5() throws Exception {
		// lastRunTime is static, so without this reset a run made in one test could hold back
		// startIfDue in the next.
		java.lang.reflect.Field lastRunTime = SuggestionUpdater.class.getDeclaredField("lastRunTime");
		lastRunTime.setAccessible(true);
		lastRunTime.set(null, 0L);
		PackageInfo game = new PackageInfo();
		game.packageName = "com.example.game";
		game.versionCode = 5;
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = game.packageName;
		// Makes the game visible to the package manager at versionCode 5, the version every
		// condition in these tests is measured against.
		shadowOf(activity.getPackageManager()).installPackage(game);
	}

	/**
	 * Stores a suggestion with fresh random ids, so repeated calls with the same condition still
	 * make distinct items.
	 */
	private SuggestionItem store(int conditionType, String packageName, int minVersionCode) {
		SuggestionItem item = new SuggestionItem(UUID.randomUUID(), UUID.randomUUID(),
				new SuggestionCondition(conditionType, packageName, minVersionCode));
		prefs.addSuggestion(activity, item);
		return item;
	}

	@Test
	public void aShownAdsInstalledAppIsReportedOnceAfterInitialize() throws Exception {
		TapsellAd ad = ad("suggesting", "{conditionType: 1, packageName: 'com.example.game', minVersionCode: 3}");
		// Firing the video's completion listener plays the ad to the end, after which its
		// suggestion (min version 3, met by 5) is expected among the stored items.
		shadowOf(videoOf(play(ad, new TapsellShowOptions()))).getOnCompletionListener().onCompletion(null);
		// None of these three may be reported: the package is not installed, 9 is above the
		// installed 5, and conditionType 2 is not the type-1 install check.
		store(1, "com.example.absent", 1);
		store(1, "com.example.game", 9);
		store(2, "com.example.game", 1);

		TapsellExtraPlatforms.initialize(activity, "app-1");
		// Four suggestions are stored and only the ad's one meets its condition, so three left
		// means it was reported and removed.
		waitFor(() -> prefs.getSuggestions(activity).length == 3);
		assertEquals(Map.of("suggestionId", ad.getId(), "callToActionId",
				ad.getResponse().getCallToActionId().toString()), server.suggestionReports.get(0));

		// A second run right after initialize must send no second report.
		SuggestionUpdater.startIfDue(activity);
		settle();
		assertEquals(1, server.suggestionReports.size());
	}

	@Test
	public void startIfDueRunsOncePerDayAndFiveMinutes() throws Exception {
		store(1, "com.example.game", 5);
		// One hour ago is within the day, so nothing may be reported.
		prefs.setLastSuggestionCheckTime(activity, now - 3600_000);
		SuggestionUpdater.startIfDue(activity);
		settle();
		assertEquals(0, server.suggestionReports.size());

		// 25 hours ago is past the day, so this run reports the minVersionCode 5 item.
		prefs.setLastSuggestionCheckTime(activity, now - 25 * 3600_000);
		SuggestionUpdater.startIfDue(activity);
		waitFor(() -> server.suggestionReports.size() == 1);

		store(1, "com.example.game", 4);
		// The stored time is due again, yet the run just made must hold this one back, leaving the
		// count at 1.
		prefs.setLastSuggestionCheckTime(activity, now - 25 * 3600_000);
		SuggestionUpdater.startIfDue(activity);
		settle();
		assertEquals(1, server.suggestionReports.size());
	}

	@Test
	public void aFailedReportLeavesTheSuggestionUnmarked() throws Exception {
		store(1, "com.example.game", 5);
		server.stop();
		// Runs the updater directly rather than through startIfDue.
		new SuggestionUpdater(activity).run();
		settle();
		// The report cannot reach the stopped server, so the item must stay stored for a later
		// run.
		assertEquals(1, prefs.getSuggestions(activity).length);
	}
}
