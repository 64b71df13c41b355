/*
 * Holds one suggestion condition, read and written by Gson under the SerializedName keys, so those
 * names must match the JSON. The Integer conditionType can be null when the key is absent, while a
 * missing minVersionCode reads as 0. It is Serializable so it can travel inside serialized objects
 * that hold it.
 */
package ir.tapsell.sdk.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * When a suggestion counts as followed. Type 1: the app packageName is installed at
 * minVersionCode or above.
 */
public class SuggestionCondition implements Serializable {

    @SerializedName("conditionType")
    private Integer conditionType;

    @SerializedName("packageName")
    private String packageName;

    @SerializedName("minVersionCode")
    private int minVersionCode;

    public SuggestionCondition(Integer conditionType, String packageName, int minVersionCode) {
        this.conditionType = conditionType;
        this.packageName = packageName;
        this.minVersionCode = minVersionCode;
    }

    public Integer getConditionType() {
        return conditionType;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getMinVersionCode() {
        return minVersionCode;
    }
}
