/*
 * Reads and writes the SDK settings through a singleton over one private SharedPreferences file,
 * opened by name on each call. Writes use apply, so the new value is visible at once in memory
 * while it reaches disk in the background. Suggestions are kept as one JSON array string through
 * Gson. Their read-modify-write methods are synchronized on the instance, so concurrent
 * addSuggestion and markSuggestionSent calls cannot overwrite each other's changes.
 */
package ir.tapsell.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import ir.tapsell.sdk.model.SuggestionItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The SDK's settings, all in one SharedPreferences file.
 */
public class PrefsStore {

	/**
	 * The file and key names are what stored values are found under, so renaming any of them
	 * orphans the data already saved.
	 */
	private static final String FILE_NAME = "ir.tapsell.sdk.prefs";
	private static final String APP_ID = "appId";
	private static final String APP_USER_ID = "appUserId";
	private static final String DEBUG_MODE = "debugMode";
	private static final String AUTO_HANDLE_PERMISSIONS = "autoHandlePermissions";
	private static final String LIMIT_MODE = "limitMode";
	private static final String LIMIT_BYTES = "limitBytes";
	private static final String LIMIT_PERCENT = "limitPercent";
	private static final String LAST_SUGGESTION_CHECK = "lastSuggestionCheckTime";
	private static final String SUGGESTIONS = "suggestions";

	private static final PrefsStore instance = new PrefsStore();
	private final Gson gson = new Gson();

	public static PrefsStore getInstance() {
		return instance;
	}

	private SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public String getAppId(Context context) {
		return prefs(context).getString(APP_ID, null);
	}

	public void setAppId(Context context, String appId) {
		prefs(context).edit().putString(APP_ID, appId).apply();
	}

	public String getAppUserId(Context context) {
		return prefs(context).getString(APP_USER_ID, null);
	}

	public void setAppUserId(Context context, String appUserId) {
		prefs(context).edit().putString(APP_USER_ID, appUserId).apply();
	}

	public boolean isDebugMode(Context context) {
		return prefs(context).getBoolean(DEBUG_MODE, false);
	}

	public void setDebugMode(Context context, boolean debugMode) {
		prefs(context).edit().putBoolean(DEBUG_MODE, debugMode).apply();
	}

	public boolean isAutoHandlePermissions(Context context) {
		return prefs(context).getBoolean(AUTO_HANDLE_PERMISSIONS, false);
	}

	public void setAutoHandlePermissions(Context context, boolean autoHandle) {
		prefs(context).edit().putBoolean(AUTO_HANDLE_PERMISSIONS, autoHandle).apply();
	}

	/**
	 * The caller supplies the default, which is returned until saveLimitMode has run.
	 */
	public int getLimitMode(Context context, int defaultMode) {
		return prefs(context).getInt(LIMIT_MODE, defaultMode);
	}

	public void saveLimitMode(Context context, int mode) {
		prefs(context).edit().putInt(LIMIT_MODE, mode).apply();
	}

	public long getLimitBytes(Context context, long defaultBytes) {
		return prefs(context).getLong(LIMIT_BYTES, defaultBytes);
	}

	public void saveLimitBytes(Context context, long bytes) {
		prefs(context).edit().putLong(LIMIT_BYTES, bytes).apply();
	}

	/**
	 * Stored as a long even though percentages are set as ints elsewhere, so reads must use this
	 * getter and not getInt.
	 */
	public long getLimitPercent(Context context, long defaultPercent) {
		return prefs(context).getLong(LIMIT_PERCENT, defaultPercent);
	}

	public void saveLimitPercent(Context context, long percent) {
		prefs(context).edit().putLong(LIMIT_PERCENT, percent).apply();
	}

	/**
	 * Null until a check has been stored.
	 */
	public Long getLastSuggestionCheckTime(Context context) {
		SharedPreferences prefs = prefs(context);
		// contains tells "never stored" apart from a stored 0, which getLong alone could not do.
		return prefs.contains(LAST_SUGGESTION_CHECK) ? prefs.getLong(LAST_SUGGESTION_CHECK, 0) : null;
	}

	public void setLastSuggestionCheckTime(Context context, long time) {
		prefs(context).edit().putLong(LAST_SUGGESTION_CHECK, time).apply();
	}

	/**
	 * The suggestions not yet marked sent.
	 */
	public synchronized SuggestionItem[] getSuggestions(Context context) {
		// With no saved string, Gson's fromJson on null returns null. That case becomes an empty
		// array, so callers never see null.
		SuggestionItem[] items = gson.fromJson(prefs(context).getString(SUGGESTIONS, null), SuggestionItem[].class);
		return items == null ? new SuggestionItem[0] : items;
	}

	public synchronized void addSuggestion(Context context, SuggestionItem item) {
		// Copied into an ArrayList because Arrays.asList is fixed-size and add would throw.
		List<SuggestionItem> items = new ArrayList<SuggestionItem>(Arrays.asList(getSuggestions(context)));
		items.add(item);
		saveSuggestions(context, items);
	}

	public synchronized void markSuggestionSent(Context context, UUID suggestionId) {
		List<SuggestionItem> items = new ArrayList<SuggestionItem>();
		for (SuggestionItem item : getSuggestions(context)) {
			// Drops every item with this id, so duplicates all go. Null entries left in the JSON
			// are dropped too.
			if (item != null && !suggestionId.equals(item.getSuggestionId()))
				items.add(item);
		}
		saveSuggestions(context, items);
	}

	private void saveSuggestions(Context context, List<SuggestionItem> items) {
		// The whole list is rewritten on every change.
		prefs(context).edit().putString(SUGGESTIONS, gson.toJson(items)).apply();
	}
}
