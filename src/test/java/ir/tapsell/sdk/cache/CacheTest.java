package ir.tapsell.sdk.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Pair;

import ir.tapsell.sdk.HostTestBase;
import ir.tapsell.sdk.TapsellExtraPlatforms;
import ir.tapsell.sdk.events.EventDispatcher;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CacheTest extends HostTestBase {

	private final List<String> outcomes = new CopyOnWriteArrayList<>();
	private final DownloadCallback callback = new DownloadCallback() {
		@Override
		public void onDownloaded(String url, File file) {
			outcomes.add("downloaded " + file.getName() + " " + file.length());
		}

		@Override
		public void onFailed(String url) {
			outcomes.add("failed");
		}

		@Override
		public void onNoConnection(String url) {
			outcomes.add("no connection");
		}
	};

	@Test
	public void aCachedRequestKeepsTheVideoBeforeAnnouncingTheAdWithinThePercentLimit() {
		zones.put("cached-1", video);
		TapsellExtraPlatforms.initialize(activity, "app-1");
		TapsellExtraPlatforms.setMaxAllowedBandwidthUsagePercentage(activity, 20);
		assertEquals(new Pair<>(2, 20L), DownloadQuota.getLimit(activity));
		RecordingListener listener = new RecordingListener();
		EventDispatcher.getInstance().addListener("cached-1", listener);
		TapsellExtraPlatforms.requestAd(activity, "cached-1", true);
		waitFor(() -> listener.lastAd != null);

		File file = listener.lastAd.getCachedFile();
		assertEquals(new File(activity.getFilesDir(), "videos"), file.getParentFile());
		assertEquals(VIDEO_BYTES, file.length());

		TapsellExtraPlatforms.setMaxAllowedBandwidthUsage(activity, 50000);
		assertEquals(new Pair<>(1, 50000L), DownloadQuota.getLimit(activity));
		TapsellExtraPlatforms.clearBandwidthUsageConstrains(activity);
		assertNull(DownloadQuota.getLimit(activity));
	}

	@Test
	public void theDownloaderReusesItsFileAndReportsFailures() throws Exception {
		zones.put("video-1", video);
		CacheConfig config = new CacheConfig(Files.createTempDirectory("cache").toFile(), 0);
		VideoDownloader downloader = VideoDownloader.getInstance();
		downloader.download(activity, server.getBaseUrl() + "/video/video-1", config, "a.mp4", callback);
		waitFor(() -> outcomes.size() == 1);
		downloader.download(activity, server.getBaseUrl() + "/video/video-1", config, "a.mp4", callback);
		downloader.download(activity, server.getBaseUrl() + "/video/missing", config, "b.mp4", callback);
		waitFor(() -> outcomes.size() == 3);
		assertEquals(List.of("video-1", "missing", "missing", "missing"), server.videoRequests);
		assertFalse(new File(config.getDirectory(), "Tempb.mp4").exists());

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		downloader.download(activity, server.getBaseUrl() + "/video/video-1", config, "c.mp4", callback);
		assertEquals(List.of("downloaded a.mp4 " + VIDEO_BYTES, "downloaded a.mp4 " + VIDEO_BYTES, "failed",
				"no connection"), outcomes);
	}

	@Test
	public void trimToSizeDeletesTheOldestFirst() throws IOException {
		File dir = Files.createTempDirectory("cache").toFile();
		long now = System.currentTimeMillis();
		for (int i = 0; i < 3; i++) {
			File file = new File(dir, "video" + i);
			Files.write(file.toPath(), new byte[100]);
			file.setLastModified(now - (3 - i) * 60_000);
		}
		CacheCleaner.trimToSize(dir, 150);
		assertEquals(List.of("video2"), List.of(dir.list()));

		Files.write(new File(dir, "video3").toPath(), new byte[100]);
		CacheCleaner.trimToSize(dir, 0);
		assertEquals(100, CacheCleaner.getDirectorySize(dir));
	}

	@Test
	public void speedTrackerLeavesOutSleepAndIgnoresSamplesWithNoTimeLeft() {
		SpeedTracker tracker = SpeedTracker.getInstance();
		tracker.reset();
		assertEquals(0, tracker.getSpeed());
		tracker.addSample(5000, 100, 100);
		assertEquals(0, tracker.getSpeed());
		tracker.addSample(5000, 300, 200);
		assertEquals(50000, tracker.getSpeed());
	}
}
