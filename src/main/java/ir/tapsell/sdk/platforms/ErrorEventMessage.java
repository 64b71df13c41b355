/*
 * Only its type sets it apart; the zone and the message go straight to ErrorEventPayload.
 */
package ir.tapsell.sdk.platforms;

/**
 * The EventBridgeAlt host's form of ErrorEventPayload.
 */
public class ErrorEventMessage extends ErrorEventPayload {

    public ErrorEventMessage(String zoneId, String message) {
        super(zoneId, message);
    }
}
