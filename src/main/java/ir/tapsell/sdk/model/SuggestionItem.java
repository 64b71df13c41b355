/*
 * Holds one ad's suggestion id, call-to-action id and install condition under the JSON names Gson
 * uses for them. The constructor sets all three and there are no setters, so an item built in code
 * keeps the values it was given.
 */
package ir.tapsell.sdk.model;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 * A shown ad's install condition, kept until SuggestionUpdater has reported it.
 */
public class SuggestionItem {

    @SerializedName("suggestionId")
    private UUID suggestionId;

    @SerializedName("callToActionId")
    private UUID callToActionId;

    @SerializedName("condition")
    private SuggestionCondition condition;

    public SuggestionItem(UUID suggestionId, UUID callToActionId, SuggestionCondition condition) {
        this.suggestionId = suggestionId;
        this.callToActionId = callToActionId;
        this.condition = condition;
    }

    public UUID getSuggestionId() {
        return suggestionId;
    }

    public UUID getCallToActionId() {
        return callToActionId;
    }

    public SuggestionCondition getCondition() {
        return condition;
    }
}
