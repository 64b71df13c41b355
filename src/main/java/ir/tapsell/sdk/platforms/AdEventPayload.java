/*
 * Holds a zone id and an ad id, both final and set once by the constructor, which every
 * host-specific subclass reuses unchanged.
 */
package ir.tapsell.sdk.platforms;

/**
 * An ad event as the non-Android hosts receive it: the zone and the ad's id.
 */
public class AdEventPayload {

    private final String zoneId;
    private final String adId;

    public AdEventPayload(String zoneId, String adId) {
        this.zoneId = zoneId;
        this.adId = adId;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getAdId() {
        return adId;
    }
}
