/*
 * Tests the video cache. It covers: cached ad requests storing files under files/videos; the
 * limits DownloadQuota records; VideoDownloader reusing finished files, retrying and reporting
 * failures; one shared download per URL; interrupted throttled downloads; CacheCleaner's trimming;
 * and SpeedTracker's arithmetic. A second local HttpServer serves a slow video so tests can catch
 * a download partway through. Downloads block the calling thread, so tests that must keep going
 * run them on threads of their own.
 */
package ir.tapsell.sdk.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Pair;

import com.sun.net.httpserver.HttpServer;
import ir.tapsell.sdk.HostTestBase;
import ir.tapsell.sdk.TapsellExtraPlatforms;
import ir.tapsell.sdk.events.EventDispatcher;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class CacheTest extends HostTestBase {

	/**
	 * Copy-on-write because callbacks arrive on download threads while the test thread reads the
	 * list.
	 */
	private final List<String> outcomes = new CopyOnWriteArrayList<>();
	/**
	 * Turns each outcome into a string; a finished download shows the file name and its length in
	 * bytes.
	 */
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

	/**
	 * 300 * 1024 bytes sent in 2048-byte pieces gives 150 pieces; at 10 ms each that takes about
	 * 1.5 s, long enough to act mid-download.
	 */
	private static final int SLOW_BYTES = 300 * 1024;
	/**
	 * Counts hits on /slow, so a test can prove that a second caller did not fetch again.
	 */
	private final AtomicInteger slowRequests = new AtomicInteger();
	private HttpServer slowServer;

	/**
	 * The url of a video served in 2 KB pieces, one every 10 ms.
	 */
	private String slowUrl() throws IOException {
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		slowServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		slowServer.setExecutor(Executors.newCachedThreadPool());
		slowServer.createContext("/slow", exchange -> {
			slowRequests.incrementAndGet();
			// Declaring the full length up front means the body is complete only after all 150
			// pieces.
			exchange.sendResponseHeaders(200, SLOW_BYTES);
			try (OutputStream out = exchange.getResponseBody()) {
				// SLOW_BYTES is an exact multiple of 2048, so the loop writes exactly the declared
				// length.
				for (int sent = 0; sent < SLOW_BYTES; sent += 2048) {
					out.write(new byte[2048]);
					out.flush();
					Thread.sleep(10);
				}
			} catch (InterruptedException e) {
				// An interrupted sleep ends the response as an IOException.
				throw new IOException(e);
			}
		});
		slowServer.start();
		return "http://" + slowServer.getAddress().getHostString() + ":" + slowServer.getAddress().getPort() + "/slow";
	}

	@After
	public void stopSlowServer() {
		// Only tests that called slowUrl have a server to stop.
		if (slowServer != null)
			slowServer.stop(0);
	}

	/**
	 * The thread whose DownloadTask is in its throttling sleep, if any.
	 */
	private static Thread throttledDownload() {
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] stack = entry.getValue();
			// Starting at 1 keeps stack[i - 1] in range; a match needs a DownloadTask frame whose
			// callee frame is named sleep.
			for (int i = 1; i < stack.length; i++)
				if (stack[i].getClassName().equals(DownloadTask.class.getName())
						&& stack[i - 1].getMethodName().equals("sleep"))
					return entry.getKey();
		}
		return null;
	}

	@Test
	public void aCachedRequestKeepsTheVideoBeforeAnnouncingTheAdWithinThePercentLimit() {
		zones.put("cached-1", video);
		TapsellExtraPlatforms.initialize(activity, "app-1");
		// A percentage limit reads back as (2, 20), a byte limit below as (1, 50000), and clearing
		// leaves no limit at all.
		TapsellExtraPlatforms.setMaxAllowedBandwidthUsagePercentage(activity, 20);
		assertEquals(new Pair<>(2, 20L), DownloadQuota.getLimit(activity));
		RecordingListener listener = new RecordingListener();
		EventDispatcher.getInstance().addListener("cached-1", listener);
		TapsellExtraPlatforms.requestAd(activity, "cached-1", true);
		// The ad is announced only once its file is complete, so the length check needs no further
		// wait.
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
		// Same URL and name again: the finished file is reused, reported as downloaded, and the
		// server sees no new request.
		downloader.download(activity, server.getBaseUrl() + "/video/video-1", config, "a.mp4", callback);
		// The missing video is requested three times before onFailed, as the server's request log
		// shows.
		downloader.download(activity, server.getBaseUrl() + "/video/missing", config, "b.mp4", callback);
		waitFor(() -> outcomes.size() == 3);
		assertEquals(List.of("video-1", "missing", "missing", "missing"), server.videoRequests);
		// A failed download leaves no Temp-prefixed partial file behind.
		assertFalse(new File(config.getDirectory(), "Tempb.mp4").exists());

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// With no network, the callback runs before download returns, so the list can be checked
		// at once.
		downloader.download(activity, server.getBaseUrl() + "/video/video-1", config, "c.mp4", callback);
		assertEquals(List.of("downloaded a.mp4 " + VIDEO_BYTES, "downloaded a.mp4 " + VIDEO_BYTES, "failed",
				"no connection"), outcomes);
	}

	@Test
	public void aSecondRequestForAUrlWaitsForItsDownloadWithoutHoldingUpOtherUrls() throws Exception {
		zones.put("video-1", video);
		CacheConfig config = new CacheConfig(Files.createTempDirectory("cache").toFile(), 0);
		VideoDownloader downloader = VideoDownloader.getInstance();
		String url = slowUrl();
		// Same URL and file name with no callback; each call blocks its own thread.
		Thread first = new Thread(() -> downloader.download(activity, url, config, "slow.mp4", null));
		Thread second = new Thread(() -> downloader.download(activity, url, config, "slow.mp4", null));
		first.start();
		waitFor(() -> slowRequests.get() == 1);
		second.start();
		// WAITING shows the second caller is parked on the first's download rather than fetching
		// it itself.
		waitFor(() -> second.getState() == Thread.State.WAITING);
		// A different URL is not held up: it completes while the first thread is still
		// downloading.
		downloader.download(activity, server.getBaseUrl() + "/video/video-1", config, "fast.mp4", callback);
		waitFor(() -> outcomes.size() == 1);
		assertTrue(first.isAlive());
		first.join();
		second.join();
		// A single /slow request served both callers, and the file has the full length.
		assertEquals(1, slowRequests.get());
		assertEquals(SLOW_BYTES, new File(config.getDirectory(), "slow.mp4").length());
	}

	@Test
	public void anInterruptedThrottledDownloadFailsAndFreesItsUrl() throws Exception {
		CacheConfig config = new CacheConfig(Files.createTempDirectory("cache").toFile(), 0);
		VideoDownloader downloader = VideoDownloader.getInstance();
		String url = slowUrl();
		// A 10 percent limit makes the download pause between reads.
		TapsellExtraPlatforms.setMaxAllowedBandwidthUsagePercentage(activity, 10);
		downloader.download(activity, url, config, "slow.mp4", callback);
		Thread[] worker = new Thread[1];
		// the download measures its speed on the clock that Robolectric keeps
		waitFor(() -> {
			// Each round moves Robolectric's clock 100 ms, then scans for a download thread asleep
			// in its throttle; the thread found is kept for the interrupt.
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			return (worker[0] = throttledDownload()) != null;
		});
		// Interrupting that sleep makes the download report a failure once.
		worker[0].interrupt();
		waitFor(() -> outcomes.size() == 1);
		// Removing the limit lets the retry below run without pauses.
		TapsellExtraPlatforms.clearBandwidthUsageConstrains(activity);
		assertEquals(List.of("failed"), outcomes);

		// The same URL downloads to completion afterwards, so the failed download left no claim on
		// it for later callers to wait on.
		new Thread(() -> downloader.download(activity, url, config, "slow.mp4", callback)).start();
		waitFor(() -> outcomes.size() == 2);
		assertEquals("downloaded slow.mp4 " + SLOW_BYTES, outcomes.get(1));
	}

	@Test
	public void trimToSizeDeletesTheOldestFirstAndStaleCleanUpSkipsAMissingDirectory() throws IOException {
		File dir = Files.createTempDirectory("cache").toFile();
		long now = System.currentTimeMillis();
		for (int i = 0; i < 3; i++) {
			File file = new File(dir, "video" + i);
			Files.write(file.toPath(), new byte[100]);
			// Ages of 3, 2 and 1 minutes make video0 the oldest and video2 the newest.
			file.setLastModified(now - (3 - i) * 60_000);
		}
		// 300 bytes against a limit of 150: deleting video0 leaves 200, still over, so video1 goes
		// too, leaving 100.
		CacheCleaner.trimToSize(dir, 150);
		assertEquals(List.of("video2"), List.of(dir.list()));

		Files.write(new File(dir, "video3").toPath(), new byte[100]);
		// Even a limit of 0 leaves 100 bytes, one file, rather than an empty directory.
		CacheCleaner.trimToSize(dir, 0);
		assertEquals(100, CacheCleaner.getDirectorySize(dir));
		// A directory that does not exist is passed over without an exception.
		CacheCleaner.deleteStaleFiles(new File(dir, "missing"));
	}

	@Test
	public void speedTrackerLeavesOutSleepAndIgnoresSamplesWithNoTimeLeft() {
		SpeedTracker tracker = SpeedTracker.getInstance();
		// The tracker is a shared singleton, so earlier samples are cleared first.
		tracker.reset();
		assertEquals(0, tracker.getSpeed());
		// 100 ms taken and 100 ms slept leaves no time, so the sample is ignored and the speed
		// stays 0.
		tracker.addSample(5000, 100, 100);
		assertEquals(0, tracker.getSpeed());
		// 5000 bytes over 300 − 200 = 100 ms of active time gives 50000 per second.
		tracker.addSample(5000, 300, 200);
		assertEquals(50000, tracker.getSpeed());
	}
}
