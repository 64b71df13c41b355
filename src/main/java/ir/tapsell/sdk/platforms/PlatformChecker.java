/*
 * Each check reads host state at the moment it is called, so the answer changes as soon as a host
 * registers, sets or clears its receiver. isAndroid is true only when none of the other four
 * checks holds, which makes plain Android the fallback. Because isUnity uses reflection, a missing
 * class, a missing field and an unset activity all give false.
 */
package ir.tapsell.sdk.platforms;

import ir.tapsell.sdk.EventBridge;
import ir.tapsell.sdk.EventBridgeAlt;
import ir.tapsell.sdk.TapsellB4A;

/**
 * Tells which host the SDK runs in, from what that host has set or registered.
 */
public class PlatformChecker {

    /**
     * A Unity game sets UnityPlayer.currentActivity; outside Unity the class is absent.
     */
    public static boolean isUnity() {
        try {
            return Class.forName("com.unity3d.player.UnityPlayer")
                    .getField("currentActivity").get(null) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isEventBridge() {
        return EventBridge.getReceiver() != null;
    }

    public static boolean isEventBridgeAlt() {
        return EventBridgeAlt.getReceiver() != null;
    }

    public static boolean isB4A() {
        return TapsellB4A.isRegistered();
    }

    public static boolean isAndroid() {
        return !isUnity() && !isEventBridge() && !isEventBridgeAlt() && !isB4A();
    }
}
