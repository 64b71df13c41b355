/*
 * Keeps one shared download speed: total bytes over active milliseconds, where active time is
 * elapsed time minus time slept.
 */
package ir.tapsell.sdk.cache;

/**
 * The download speed measured since the last reset, with the time spent sleeping left out.
 */
class SpeedTracker {

    private static final SpeedTracker instance = new SpeedTracker();

    private long totalBytes = 0;
    private long totalActiveMs = 0;

    static SpeedTracker getInstance() {
        return instance;
    }

    synchronized void reset() {
        totalBytes = 0;
        totalActiveMs = 0;
    }

    /**
     * A sample whose sleep takes all of its time is ignored.
     */
    synchronized void addSample(long bytes, long elapsedMs, long sleptMs) {
        if (elapsedMs - sleptMs <= 0)
            return;
        totalBytes += bytes;
        totalActiveMs += elapsedMs - sleptMs;
    }

    /**
     * Bytes per second; 0 until a sample is measured.
     */
    synchronized long getSpeed() {
        // With 500000 bytes over 2000 ms, 1000 of them slept, this gives 500000 * 1000 / 1000 =
        // 500000 bytes per second.
        return totalActiveMs == 0 ? 0 : totalBytes * 1000 / totalActiveMs;
    }
}
