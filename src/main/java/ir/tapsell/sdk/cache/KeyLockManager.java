/*
 * Lets a thread wait until a key is free, then claims it. Any thread may release it.
 */
package ir.tapsell.sdk.cache;

import java.util.HashSet;
import java.util.Set;

/**
 * One lock per key. Unlike a ReentrantLock, a key may be unlocked by another thread than the one
 * that locked it, as DownloadTask does for what VideoDownloader locked.
 */
class KeyLockManager {

    private final Set<String> lockedKeys = new HashSet<String>();

    synchronized void lock(String key) throws InterruptedException {
        // Rechecked after every wake, because notifyAll wakes waiters on all keys.
        while (lockedKeys.contains(key))
            wait();
        lockedKeys.add(key);
    }

    synchronized void unlock(String key) {
        lockedKeys.remove(key);
        notifyAll();
    }
}
