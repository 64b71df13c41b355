package ir.tapsell.sdk.events;

import com.unity3d.player.UnityPlayer;

import ir.tapsell.sdk.AdListener;
import ir.tapsell.sdk.EventBridge;
import ir.tapsell.sdk.EventBridgeAlt;
import ir.tapsell.sdk.TapsellAd;
import ir.tapsell.sdk.TapsellB4A;
import ir.tapsell.sdk.platforms.AdEventData;
import ir.tapsell.sdk.platforms.AdEventMessage;
import ir.tapsell.sdk.platforms.AdEventPayload;
import ir.tapsell.sdk.platforms.PlatformChecker;
import ir.tapsell.sdk.platforms.UnityAdEvent;

import java.util.Iterator;
import java.util.List;

/**
 * One-shot like EventDispatcher$3. After expiring, the zone has no listeners left, so a later
 * onAdAvailable for it reaches no one until addListener is called again.
 */
class EventDispatcher$6
        implements Runnable {

    final String zoneId;
    final EventDispatcher dispatcher;
    final TapsellAd ad;

    EventDispatcher$6(EventDispatcher dispatcher, String zoneId, TapsellAd ad) {
        this.dispatcher = dispatcher;
        this.zoneId = zoneId;
        this.ad = ad;
    }

    public void run() {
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
            // Unlike EventDispatcher$2, the ad is not cached here. ad must not be null on these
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
