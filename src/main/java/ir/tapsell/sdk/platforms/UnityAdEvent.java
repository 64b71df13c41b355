/*
 * toMessage serializes the inherited zoneId and adId with a new Gson each call, producing one JSON
 * object.
 */
package ir.tapsell.sdk.platforms;

import com.google.gson.Gson;

/**
 * The Unity host's form of AdEventPayload, sent as JSON.
 */
public class UnityAdEvent extends AdEventPayload {

    public UnityAdEvent(String zoneId, String adId) {
        super(zoneId, adId);
    }

    public String toMessage() {
        return new Gson().toJson(this);
    }
}
