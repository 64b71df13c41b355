/*
 * Adds no fields or behaviour; the constructor passes both values up unchanged.
 */
package ir.tapsell.sdk.platforms;

/**
 * The B4A host's form of AdEventPayload.
 */
public class AdEventData extends AdEventPayload {

    public AdEventData(String zoneId, String adId) {
        super(zoneId, adId);
    }
}
