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
 * Same one-shot rule as EventDispatcher$3: each listener is called and removed, and the zone entry
 * is dropped. Re-registering from inside the callback breaks the iteration.
 */
class EventDispatcher$5
        implements Runnable {

    final String zoneId;
    final EventDispatcher dispatcher;

    EventDispatcher$5(EventDispatcher dispatcher, String zoneId) {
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
            // The other hosts receive only the zone id; no listener state changes.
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
