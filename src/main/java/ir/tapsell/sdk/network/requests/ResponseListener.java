/*
 * The type parameter is what onSuccess receives: String gets the raw body, and any other class
 * gets Gson's parse.
 */
package ir.tapsell.sdk.network.requests;

/**
 * Called on RequestSender's worker thread: onStart before sending, then onSuccess for a 2xx
 * answer (null data for an empty body) or onFailure with the status, or -1 when none came.
 */
public interface ResponseListener<T> {

    void onStart();

    void onSuccess(T data);

    void onFailure(int responseCode, Throwable t);
}
