/*
 * Carries how far an ad was watched, keyed by its suggestion and call-to-action UUIDs. It is
 * Serializable, and Gson writes it using the names in @SerializedName.
 */
package ir.tapsell.sdk.model;

import com.google.gson.annotations.SerializedName;

import ir.tapsell.sdk.network.response.ad.AdResponse;

import java.io.Serializable;
import java.util.UUID;

public class AdViewState implements Serializable {

    @SerializedName("suggestionId")
    private UUID suggestionId;

    @SerializedName("callToActionId")
    private UUID callToActionId;

    @SerializedName("donePercentage")
    private int donePercentage = 0;

    @SerializedName("doneSeconds")
    private int doneSeconds = 0;


    /**
     * Copies both IDs from the response and records the given progress values. The progress fields
     * start at 0 if left unset.
     */
    public static AdViewState fromResponse(AdResponse adResponse, int donePercentage,
                                           int doneSeconds){
        AdViewState adViewState = new AdViewState();
        adViewState.setSuggestionId(adResponse.getSuggestionId());
        adViewState.setCallToActionId(adResponse.getCallToActionId());
        adViewState.setDonePercentage(donePercentage);
        adViewState.setDoneSeconds(doneSeconds);
        return adViewState;
    }

    public UUID getSuggestionId() {
        return suggestionId;
    }


    public void setDonePercentage(int donePercentage) {
        this.donePercentage = donePercentage;
    }

    public void setCallToActionId(UUID callToActionId) {
        this.callToActionId = callToActionId;
    }

    public void setDoneSeconds(int doneSeconds) {
        this.doneSeconds = doneSeconds;
    }

    public void setSuggestionId(UUID suggestionId) {
        this.suggestionId = suggestionId;
    }
}
