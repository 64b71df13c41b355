package ir.tapsell.sdk.events;

import com.unity3d.player.UnityPlayer;

import ir.tapsell.sdk.AdListener;
import ir.tapsell.sdk.EventBridge;
import ir.tapsell.sdk.EventBridgeAlt;
import ir.tapsell.sdk.TapsellB4A;
import ir.tapsell.sdk.platforms.ErrorEventData;
import ir.tapsell.sdk.platforms.ErrorEventMessage;
import ir.tapsell.sdk.platforms.ErrorEventPayload;
import ir.tapsell.sdk.platforms.PlatformChecker;
import ir.tapsell.sdk.platforms.UnityErrorEvent;

import java.util.Iterator;
import java.util.List;

/**
 * Errors are one-shot: each listener is called and then removed, and the zone entry is dropped. A
 * new addListener is needed to hear later events.
 */
class EventDispatcher$3
        implements Runnable {

    final String zoneId;
    final EventDispatcher dispatcher;
    final String message;

    EventDispatcher$3(EventDispatcher dispatcher, String zoneId, String errMessage) {
        this.dispatcher = dispatcher;
        this.zoneId = zoneId;
        message = errMessage;
    }

    public void run() {
        if (PlatformChecker.isAndroid()) {
            if (zoneId == null) {
                // Removal sits in the loop update, so it runs after each callback. If a callback
                // throws, its listener stays in the list. A callback must not call addListener for
                // the same zone, because clearing the list mid-iteration makes the iterator fail.
                for (Iterator<AdListener> iterator =
                             dispatcher.globalListeners.iterator(); iterator.hasNext(); iterator.remove()) {
                    AdListener listener = iterator.next();
                    if (listener != null)
                        listener.onError(message);
                }

            } else {
                List<AdListener> listeners;
                // A zone with no entry gets an empty list, so the loop does nothing.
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
                    iterator.remove();
                }

                dispatcher.zoneListeners.remove(zoneId);
            }
        } else if (PlatformChecker.isUnity()) {
            // These hosts receive only the zone and message; no listener state changes.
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
