package ir.tapsell.sdk.events;

import android.os.Handler;
import android.os.Looper;

import ir.tapsell.sdk.AdListener;
import ir.tapsell.sdk.TapsellAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Routes ad events to the host platform. Every notify call and clearListeners post a Runnable to
 * the main looper, so callbacks run on the main thread in post order and never inside the caller.
 */
public final class EventDispatcher {

    /**
     * Guards creation of the single instance. The outer null check skips the lock once the
     * instance exists.
     */
    private static final Semaphore lock = new Semaphore(1);
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A zone's entry stays until clearListeners or a one-shot event for that zone removes it.
     */
    final Map<String, List<AdListener>> zoneListeners = Collections.synchronizedMap(new HashMap<String, List<AdListener>>());
    final List<AdListener> globalListeners = newListenerList();
    private static EventDispatcher instance;

    public static EventDispatcher getInstance() {
        if (instance == null) {
            lock.acquireUninterruptibly();
            if (instance == null)
                instance = new EventDispatcher();
            lock.release();
        }
        return instance;
    }

    final List<AdListener> newListenerList() {
        return Collections.synchronizedList(new ArrayList<AdListener>());
    }

    public void clearListeners(final String zoneId) {
        mainHandler.post(new EventDispatcher$1(this, zoneId));
    }

    public void notifyAdAvailable(final String zoneId, final TapsellAd ad) {
        mainHandler.post(new EventDispatcher$2(this, zoneId, ad));
    }

    // Replaces any listener registered before; a null zone id means the global listener.
    public void addListener(String zoneId, AdListener listener) {
        if (zoneId == null) {
            globalListeners.clear();
            globalListeners.add(listener);
        } else {
            List<AdListener> listeners;
            if (zoneListeners.containsKey(zoneId)) {
                listeners = zoneListeners.get(zoneId);
                listeners.clear();
            } else {
                listeners = newListenerList();
            }
            listeners.add(listener);
            zoneListeners.put(zoneId, listeners);
        }
    }

    public void notifyError(final String zoneId, final String err) {
        mainHandler.post(new EventDispatcher$3(this, zoneId, err));
    }

    public void notifyNoAdAvailable(final String zoneId) {
        mainHandler.post(new EventDispatcher$4(this, zoneId));
    }

    public void notifyExpiring(final String zoneId, final TapsellAd ad) {
        mainHandler.post(new EventDispatcher$6(this, zoneId, ad));
    }

    public void notifyNoNetwork(final String zoneId) {
        mainHandler.post(new EventDispatcher$5(this, zoneId));
    }

}
