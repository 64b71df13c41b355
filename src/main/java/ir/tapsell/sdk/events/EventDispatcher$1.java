package ir.tapsell.sdk.events;

import ir.tapsell.sdk.platforms.PlatformChecker;

/**
 * Only the Android host keeps listeners here; for every other host this does nothing. A null zone
 * id clears the global list.
 */
class EventDispatcher$1
        implements Runnable {

    final String zoneId;
    final EventDispatcher dispatcher;

    EventDispatcher$1(EventDispatcher dispatcher, String zoneId) {
        this.dispatcher = dispatcher;
        this.zoneId = zoneId;
    }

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
