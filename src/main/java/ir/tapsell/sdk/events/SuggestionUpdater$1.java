package ir.tapsell.sdk.events;

import ir.tapsell.sdk.PrefsStore;
import ir.tapsell.sdk.network.requests.ResponseListener;

import java.util.UUID;

/**
 * Marks a suggestion sent only on success; a failure leaves it unmarked. suggestionId must be a
 * valid UUID string, or UUID.fromString throws.
 */
class SuggestionUpdater$1 implements ResponseListener<String> {
    final String suggestionId;
    final SuggestionUpdater updater;

    SuggestionUpdater$1(SuggestionUpdater updater, String suggestionId) {
        this.updater = updater;
        this.suggestionId = suggestionId;
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onSuccess(String data) {
        PrefsStore.getInstance().markSuggestionSent(updater.context, UUID.fromString(suggestionId));
    }

    @Override
    public void onFailure(int responseCode, Throwable t) {

    }
}
