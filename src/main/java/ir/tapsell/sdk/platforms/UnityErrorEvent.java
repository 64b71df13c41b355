/*
 * toMessage turns the inherited zoneId and message into one JSON object, using a new Gson on every
 * call.
 */
package ir.tapsell.sdk.platforms;

import com.google.gson.Gson;

/**
 * The Unity host's form of ErrorEventPayload, sent as JSON.
 */
public class UnityErrorEvent extends ErrorEventPayload {

    public UnityErrorEvent(String zoneId, String message) {
        super(zoneId, message);
    }

    public String toMessage() {
        return new Gson().toJson(this);
    }
}
