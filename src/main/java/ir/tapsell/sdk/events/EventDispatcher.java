/*
 * Routes ad lifecycle events to whichever host the app runs in. Every notify method and
 * clearListeners posts a task to the main-thread handler, so tasks run on the main thread in
 * posting order. addListener, by contrast, changes the maps at once on the caller's thread. Each
 * task takes the first matching PlatformChecker branch. On Android it calls AdListeners, with a
 * null zone id meaning the global list. On other hosts it forwards the zone id plus an ad id or a
 * message. Only ad-available events leave Android listeners registered.
 */
package ir.tapsell.sdk.events;

import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import ir.tapsell.sdk.AdListener;
import ir.tapsell.sdk.EventBridge;
import ir.tapsell.sdk.EventBridgeAlt;
import ir.tapsell.sdk.TapsellAd;
import ir.tapsell.sdk.TapsellB4A;
import ir.tapsell.sdk.TapsellExtraPlatforms;
import ir.tapsell.sdk.platforms.AdEventData;
import ir.tapsell.sdk.platforms.AdEventMessage;
import ir.tapsell.sdk.platforms.AdEventPayload;
import ir.tapsell.sdk.platforms.ErrorEventData;
import ir.tapsell.sdk.platforms.ErrorEventMessage;
import ir.tapsell.sdk.platforms.ErrorEventPayload;
import ir.tapsell.sdk.platforms.PlatformChecker;
import ir.tapsell.sdk.platforms.UnityAdEvent;
import ir.tapsell.sdk.platforms.UnityErrorEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public final class EventDispatcher {

    /**
     * A semaphore with one permit, used as the mutex for creating the singleton;
     * acquireUninterruptibly ignores thread interrupts while waiting.
     */
    private static final Semaphore lock = new Semaphore(1);
    /**
     * Bound to the main looper when the class loads; every task below runs through it.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A zone's entry stays until clearListeners or a one-shot event for that zone removes it.
     */
    final Map<String, List<AdListener>> zoneListeners = Collections.synchronizedMap(new HashMap<String, List<AdListener>>());
    /**
     * Through addListener this holds at most one listener, because a null zone id clears the list
     * before adding. Every one-shot task with a null zone id empties it.
     */
    final List<AdListener> globalListeners = newListenerList();
    private static EventDispatcher instance;

    public static EventDispatcher getInstance() {
        if (instance == null) {
            lock.acquireUninterruptibly();
            // The second check inside the lock means that when two threads both see null, only the
            // first to get the permit creates the instance.
            if (instance == null)
                instance = new EventDispatcher();
            lock.release();
        }
        return instance;
    }

    /**
     * Each list is a synchronized wrapper, so single add, clear and remove calls from different
     * threads do not interleave.
     */
    final List<AdListener> newListenerList() {
        return Collections.synchronizedList(new ArrayList<AdListener>());
    }

    /**
     * The removal is deferred to the main thread. Example: clearListeners("z") followed by
     * addListener("z", L) on a background thread, before the task runs, leaves "z" with no
     * listener, because L is added at once and the later task removes the whole entry.
     */
    public void clearListeners(final String zoneId) {
        mainHandler.post(new ClearListenersTask(this, zoneId));
    }

    /**
     * ad must be non-null on every non-Android branch, because the task calls getId on it there.
     */
    public void notifyAdAvailable(final String zoneId, final TapsellAd ad) {
        mainHandler.post(new AdAvailableTask(this, zoneId, ad));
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
            // For a new zone this stores the fresh list; for an existing zone it stores the same,
            // just-cleared list again.
            zoneListeners.put(zoneId, listeners);
        }
    }

    public void notifyError(final String zoneId, final String err) {
        mainHandler.post(new ErrorTask(this, zoneId, err));
    }

    public void notifyNoAdAvailable(final String zoneId) {
        mainHandler.post(new NoAdAvailableTask(this, zoneId));
    }

    public void notifyExpiring(final String zoneId, final TapsellAd ad) {
        mainHandler.post(new ExpiringTask(this, zoneId, ad));
    }

    public void notifyNoNetwork(final String zoneId) {
        mainHandler.post(new NoNetworkTask(this, zoneId));
    }

    private static class ClearListenersTask
            implements Runnable {

        final String zoneId;
        final EventDispatcher dispatcher;

        ClearListenersTask(EventDispatcher dispatcher, String zoneId) {
            this.dispatcher = dispatcher;
            this.zoneId = zoneId;
        }

        /**
         * The non-Android branches do nothing, so clearing affects only Android AdListeners.
         */
        public void run() {
            if (PlatformChecker.isAndroid()) {
                if (zoneId == null) {
                    dispatcher.globalListeners.clear();
                } else {
                    dispatcher.zoneListeners.remove(zoneId);
                }
            } else if (PlatformChecker.isUnity()) {
            } else if (PlatformChecker.isEventBridge()) {
            } else if (PlatformChecker.isEventBridgeAlt()) {
            } else if (PlatformChecker.isB4A()) {
            }
        }
    }

    private static class AdAvailableTask
            implements Runnable {

        final String zoneId;
        final EventDispatcher dispatcher;
        final TapsellAd ad;

        AdAvailableTask(EventDispatcher dispatcher, String zoneId, TapsellAd ad) {
            this.dispatcher = dispatcher;
            this.zoneId = zoneId;
            this.ad = ad;
        }

        /**
         * Unlike the other tasks, this one removes no listener, so Android listeners keep
         * receiving later events for the zone.
         */
        public void run() {
            if (PlatformChecker.isAndroid()) {
                if (zoneId == null) {
                    for (AdListener listener : dispatcher.globalListeners) {
                        if (listener != null)
                            listener.onAdAvailable(ad);
                    }
                } else {
                    // A zoned event never reaches the global listeners, and a zone with no entry
                    // drops the event silently.
                    if (dispatcher.zoneListeners.containsKey(zoneId)) {
                        List<AdListener> listeners = dispatcher.zoneListeners.get(zoneId);
                        for (AdListener listener : listeners) {
                            if (listener != null)
                                listener.onAdAvailable(ad);
                        }
                    }
                }
            } else if (PlatformChecker.isUnity()) {
                // Stored first so that a later showAd call with the id the host receives can find
                // the ad; hosts get only the zone id and the ad id, never the ad object.
                TapsellExtraPlatforms.cacheAd(ad);
                // UnitySendMessage calls the named method on the Unity game object
                // "TapsellManager", with the string built by toMessage as its only argument.
                UnityPlayer.UnitySendMessage(
                        "TapsellManager",
                        "NotifyAdAvailable",
                        new UnityAdEvent(zoneId, ad.getId()).toMessage()
                );
            } else if (PlatformChecker.isEventBridge()) {
                TapsellExtraPlatforms.cacheAd(ad);
                EventBridge.onAdAvailable(new AdEventPayload(zoneId, ad.getId()));
            } else if (PlatformChecker.isEventBridgeAlt()) {
                TapsellExtraPlatforms.cacheAd(ad);
                EventBridgeAlt.onAdAvailable(new AdEventMessage(zoneId, ad.getId()));

            } else if (PlatformChecker.isB4A()) {
                TapsellExtraPlatforms.cacheAd(ad);
                TapsellB4A.onAdAvailable(new AdEventData(zoneId, ad.getId()));
            }
        }
    }

    private static class ErrorTask
            implements Runnable {

        final String zoneId;
        final EventDispatcher dispatcher;
        final String message;

        ErrorTask(EventDispatcher dispatcher, String zoneId, String errMessage) {
            this.dispatcher = dispatcher;
            this.zoneId = zoneId;
            message = errMessage;
        }

        public void run() {
            if (PlatformChecker.isAndroid()) {
                if (zoneId == null) {
                    // iterator.remove sits in the update clause, so it runs after each callback
                    // and the global list ends empty; the global listener must be added again to
                    // hear the next event.
                    for (Iterator<AdListener> iterator =
                                 dispatcher.globalListeners.iterator(); iterator.hasNext(); iterator.remove()) {
                        AdListener listener = iterator.next();
                        if (listener != null)
                            listener.onError(message);
                    }

                } else {
                    List<AdListener> listeners;
                    // A zone with no entry gets a throwaway empty list, so the loop calls nothing
                    // and the remove below has no effect.
                    if (dispatcher.zoneListeners.containsKey(zoneId))
                        listeners = dispatcher.zoneListeners.get(zoneId);
                    else
                        listeners = dispatcher.newListenerList();
                    for (Iterator<AdListener> iterator = listeners.iterator();
                         iterator.hasNext();
                            ) {
                        AdListener listener = iterator.next();
                        if (listener != null)
                            listener.onError(message);
                        // Each listener is removed once it has been called. The entry is then
                        // dropped, so the next addListener for this zone builds a new list.
                        iterator.remove();
                    }

                    dispatcher.zoneListeners.remove(zoneId);
                }
            } else if (PlatformChecker.isUnity()) {
                // Error events carry the message text in place of an ad id.
                UnityPlayer.UnitySendMessage("TapsellManager", "NotifyError",
                        new UnityErrorEvent(zoneId, message).toMessage());
            } else if (PlatformChecker.isEventBridge()) {
                EventBridge.onError(new ErrorEventPayload(zoneId, message));
            } else if (PlatformChecker.isEventBridgeAlt()) {
                EventBridgeAlt.onError(new ErrorEventMessage(zoneId, message));
            } else if (PlatformChecker.isB4A()) {
                TapsellB4A.onError(new ErrorEventData(zoneId, message));
            }
        }
    }

    /**
     * Same one-shot rule as ErrorTask: listeners are called, then removed, and the zone entry
     * is dropped. A listener must not re-register for the same zone from inside the callback.
     */
    private static class NoAdAvailableTask
            implements Runnable {

        final String zoneId;
        final EventDispatcher dispatcher;

        NoAdAvailableTask(EventDispatcher dispatcher, String zoneId) {
            this.dispatcher = dispatcher;
            this.zoneId = zoneId;
        }

        public void run() {
            if (PlatformChecker.isAndroid()) {
                if (zoneId == null) {
                    for (Iterator<AdListener> iterator =
                                 dispatcher.globalListeners.iterator(); iterator.hasNext(); iterator.remove()) {
                        AdListener listener = iterator.next();
                        if (listener != null)
                            listener.onNoAdAvailable();
                    }

                } else {
                    List<AdListener> listeners;
                    if (dispatcher.zoneListeners.containsKey(zoneId))
                        listeners = dispatcher.zoneListeners.get(zoneId);
                    else
                        listeners = dispatcher.newListenerList();
                    for (Iterator<AdListener> iterator = listeners.iterator();
                         iterator.hasNext();
                            ) {
                        AdListener listener = iterator.next();
                        if (listener != null)
                            listener.onNoAdAvailable();
                        iterator.remove();
                    }

                    dispatcher.zoneListeners.remove(zoneId);
                }
            } else if (PlatformChecker.isUnity()) {
                // The zone id is sent as the raw message string, with no event wrapper.
                UnityPlayer.UnitySendMessage("TapsellManager", "NotifyNoAdAvailable", zoneId);
            } else if (PlatformChecker.isEventBridge()) {
                EventBridge.onNoAdAvailable(zoneId);
            } else if (PlatformChecker.isEventBridgeAlt()) {
                EventBridgeAlt.onNoAdAvailable(zoneId);
            } else if (PlatformChecker.isB4A()) {
                TapsellB4A.onNoAdAvailable(zoneId);
            }

        }
    }

    /**
     * Same one-shot rule as ErrorTask: each listener is called and removed, and the zone entry
     * is dropped. Re-registering from inside the callback breaks the iteration.
     */
    private static class NoNetworkTask
            implements Runnable {

        final String zoneId;
        final EventDispatcher dispatcher;

        NoNetworkTask(EventDispatcher dispatcher, String zoneId) {
            this.dispatcher = dispatcher;
            this.zoneId = zoneId;
        }

        public void run() {
            if (PlatformChecker.isAndroid()) {
                if (zoneId == null) {
                    for (Iterator<AdListener> iterator =
                                 dispatcher.globalListeners.iterator(); iterator.hasNext(); iterator.remove()) {
                        AdListener listener = iterator.next();
                        if (listener != null)
                            listener.onNoNetwork();
                    }

                } else {
                    List<AdListener> listeners;
                    if (dispatcher.zoneListeners.containsKey(zoneId))
                        listeners = dispatcher.zoneListeners.get(zoneId);
                    else
                        listeners = dispatcher.newListenerList();
                    // Example: if zone "z" holds [A, null], A.onNoNetwork runs, the null is
                    // skipped, both are removed, and zoneListeners no longer contains "z".
                    for (Iterator<AdListener> iterator = listeners.iterator();
                         iterator.hasNext();
                            ) {
                        AdListener listener = iterator.next();
                        if (listener != null)
                            listener.onNoNetwork();
                        iterator.remove();
                    }

                    dispatcher.zoneListeners.remove(zoneId);
                }
            } else if (PlatformChecker.isUnity()) {
                UnityPlayer.UnitySendMessage("TapsellManager", "NotifyNoNetwork", zoneId);
            } else if (PlatformChecker.isEventBridge()) {
                EventBridge.onNoNetwork(zoneId);
            } else if (PlatformChecker.isEventBridgeAlt()) {
                EventBridgeAlt.onNoNetwork(zoneId);
            } else if (PlatformChecker.isB4A()) {
                TapsellB4A.onNoNetwork(zoneId);
            }
        }
    }

    /**
     * One-shot like ErrorTask. After expiring, the zone has no listeners left, so a later
     * onAdAvailable for it reaches no one until addListener is called again.
     */
    private static class ExpiringTask
            implements Runnable {

        final String zoneId;
        final EventDispatcher dispatcher;
        final TapsellAd ad;

        ExpiringTask(EventDispatcher dispatcher, String zoneId, TapsellAd ad) {
            this.dispatcher = dispatcher;
            this.zoneId = zoneId;
            this.ad = ad;
        }

        public void run() {
            // On the Android branch the ad is only handed to the listeners and is never
            // dereferenced here.
            if (PlatformChecker.isAndroid()) {
                if (zoneId == null) {
                    for (Iterator<AdListener> iterator =
                                 dispatcher.globalListeners.iterator(); iterator.hasNext(); iterator.remove()) {
                        AdListener listener = iterator.next();
                        if (listener != null)
                            listener.onExpiring(ad);
                    }

                } else {
                    List<AdListener> listeners;
                    if (dispatcher.zoneListeners.containsKey(zoneId))
                        listeners = dispatcher.zoneListeners.get(zoneId);
                    else
                        listeners = dispatcher.newListenerList();
                    for (Iterator<AdListener> iterator = listeners.iterator();
                         iterator.hasNext();
                            ) {
                        AdListener listener = iterator.next();
                        if (listener != null)
                            listener.onExpiring(ad);
                        iterator.remove();
                    }

                    dispatcher.zoneListeners.remove(zoneId);
                }
            } else if (PlatformChecker.isUnity()) {
                // Unlike AdAvailableTask, the ad is not cached here. ad must not be null on these
                // paths because getId is called on it.
                UnityPlayer.UnitySendMessage("TapsellManager", "NotifyExpiring",
                        new UnityAdEvent(zoneId, ad.getId()).toMessage());
            } else if (PlatformChecker.isEventBridge()) {
                EventBridge.onExpiring(new AdEventPayload(zoneId, ad.getId()));
            } else if (PlatformChecker.isEventBridgeAlt()) {
                EventBridgeAlt.onExpiring(new AdEventMessage(zoneId, ad.getId()));
            } else if (PlatformChecker.isB4A()) {
                TapsellB4A.onExpiring(new AdEventData(zoneId, ad.getId()));
            }
        }
    }
}
