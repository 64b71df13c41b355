/*
 * Holds a zone id and an error message, both final and set once, so each host's subclass shares
 * the same pair, which never changes.
 */
package ir.tapsell.sdk.platforms;

/**
 * An error event as the non-Android hosts receive it: the zone and the message.
 */
public class ErrorEventPayload {

    private final String zoneId;
    private final String message;

    public ErrorEventPayload(String zoneId, String message) {
        this.zoneId = zoneId;
        this.message = message;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getMessage() {
        return message;
    }
}
