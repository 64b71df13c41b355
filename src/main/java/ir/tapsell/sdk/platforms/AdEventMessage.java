/*
 * Passes zone and ad id straight to AdEventPayload and adds nothing, so only its type differs.
 */
package ir.tapsell.sdk.platforms;

/**
 * The EventBridgeAlt host's form of AdEventPayload.
 */
public class AdEventMessage extends AdEventPayload {

    public AdEventMessage(String zoneId, String adId) {
        super(zoneId, adId);
    }
}
