package ir.tapsell.sdk.events;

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
import ir.tapsell.sdk.platforms.PlatformChecker;
import ir.tapsell.sdk.platforms.UnityAdEvent;

import java.util.List;

/**
 * Unlike the error, no-ad, no-network and expiring events, this leaves listeners registered, so a
 * listener hears every later ad for its zone.
 */
class EventDispatcher$2
        implements Runnable {

    final String zoneId;
    final EventDispatcher dispatcher;
    final TapsellAd ad;

    EventDispatcher$2(EventDispatcher dispatcher, String zoneId, TapsellAd ad) {
        this.dispatcher = dispatcher;
        this.zoneId = zoneId;
        this.ad = ad;
    }

    public void run() {
        if (PlatformChecker.isAndroid()) {
            if (zoneId == null) {
                for (AdListener listener : dispatcher.globalListeners) {
                    if (listener != null)
                        listener.onAdAvailable(ad);
                }
            } else {
                // A zone with no entry is skipped. The global listener is not used as a fallback.
                if (dispatcher.zoneListeners.containsKey(zoneId)) {
                    List<AdListener> listeners = dispatcher.zoneListeners.get(zoneId);
                    for (AdListener listener : listeners) {
                        if (listener != null)
                            listener.onAdAvailable(ad);
                    }
                }
            }
        } else if (PlatformChecker.isUnity()) {
            // The other hosts receive only the zone and the ad id, so the ad is cached first for
            // showAd. On these paths ad must not be null.
            TapsellExtraPlatforms.cacheAd(ad);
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
