/*
 * Adds no fields or behaviour; the constructor passes the zone and the message up unchanged.
 */
package ir.tapsell.sdk.platforms;

/**
 * The B4A host's form of ErrorEventPayload.
 */
public class ErrorEventData extends ErrorEventPayload {

    public ErrorEventData(String zoneId, String message) {
        super(zoneId, message);
    }
}
