package ir.tapsell.sdk.events;

import com.unity3d.player.UnityPlayer;

import ir.tapsell.sdk.AdListener;
import ir.tapsell.sdk.EventBridge;
import ir.tapsell.sdk.EventBridgeAlt;
import ir.tapsell.sdk.TapsellB4A;
import ir.tapsell.sdk.platforms.PlatformChecker;

import java.util.Iterator;
import java.util.List;

/**
 * Same one-shot rule as EventDispatcher$3: listeners are called, then removed, and the zone entry
 * is dropped. A listener must not re-register for the same zone from inside the callback.
 */
class EventDispatcher$4
        implements Runnable {

    final String zoneId;
    final EventDispatcher dispatcher;

    EventDispatcher$4(EventDispatcher dispatcher, String zoneId) {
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
            // Unity receives the bare zone id, including null when the event is global.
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
