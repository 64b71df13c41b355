/*
 * One ad as Gson reads it from the server's JSON: the ids that later reports send back, the video
 * to play, how long it stays usable and an optional install condition. Only Gson fills the fields,
 * and the getters just read them. It implements Serializable, so an instance can be written with
 * Java serialization.
 */
package ir.tapsell.sdk.network.response.ad;

import com.google.gson.annotations.SerializedName;

import ir.tapsell.sdk.model.SuggestionCondition;

import java.io.Serializable;
import java.util.UUID;

/**
 * The server's answer to an ad request.
 */
public class AdResponse implements Serializable {

    @SerializedName("suggestionId")
    private UUID suggestionId;

    @SerializedName("callToActionId")
    private UUID callToActionId;

    @SerializedName("videoUrl")
    private String videoUrl;

    /**
     * How long the ad may be shown after it arrives, in ms.
     */
    @SerializedName("validityPeriod")
    private long validityPeriod;

    /**
     * Optional; stored as a SuggestionItem once the ad has been shown.
     */
    @SerializedName("condition")
    private SuggestionCondition condition;

    public UUID getSuggestionId() {
        return suggestionId;
    }

    public UUID getCallToActionId() {
        return callToActionId;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public long getValidityPeriod() {
        return validityPeriod;
    }

    public SuggestionCondition getCondition() {
        return condition;
    }
}
