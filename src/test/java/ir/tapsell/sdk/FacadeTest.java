/*
 * Tests the settings side of TapsellExtraPlatforms. initialize stores the app id only when it has
 * a context and READ_PHONE_STATE is granted. A missing permission is requested only after
 * setAutoHandlePermissions(true). The app user id and debug mode read back what was set, and debug
 * mode decides whether DebugLogger prints.
 */
package ir.tapsell.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.util.Log;

import ir.tapsell.sdk.logging.DebugLogger;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class FacadeTest extends HostTestBase {

	@Test
	public void initializeStoresTheAppIdWhenPermitted() {
		assertTrue(TapsellExtraPlatforms.initialize(activity, "app-1"));
		assertEquals("app-1", PrefsStore.getInstance().getAppId(activity));
		// A null context makes initialize return false without storing anything.
		assertFalse(TapsellExtraPlatforms.initialize(null, "app-1"));
	}

	@Test
	public void initializeWithoutThePermissionAsksForItOnlyWithAutoHandle() {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		assertFalse(TapsellExtraPlatforms.initialize(activity, "app-1"));
		// Without auto-handling, a denied permission is not requested, and initialize just returns
		// false.
		assertNull(shadowOf(activity).getLastRequestedPermission());

		TapsellExtraPlatforms.setAutoHandlePermissions(activity, true);
		assertFalse(TapsellExtraPlatforms.initialize(activity, "app-1"));
		assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		// A refused initialize stores no app id, even when it has asked for the permission.
		assertNull(PrefsStore.getInstance().getAppId(activity));
	}

	@Test
	public void settingsRoundTripAndDebugModeSwitchesLogging() {
		TapsellExtraPlatforms.setAppUserId(activity, "user-7");
		assertEquals("user-7", TapsellExtraPlatforms.getAppUserId(activity));

		TapsellExtraPlatforms.setDebugMode(activity, true);
		assertTrue(TapsellExtraPlatforms.isDebugMode(activity));
		DebugLogger.log("while on");
		TapsellExtraPlatforms.setDebugMode(activity, false);
		assertFalse(TapsellExtraPlatforms.isDebugMode(activity));
		DebugLogger.log("while off");

		List<String> printed = new ArrayList<>();
		// Only DEBUG entries under the TapsellSDK tag count. Of the two messages, only the one
		// logged while debug mode was on was printed.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TapsellSDK")) {
			if (item.type == Log.DEBUG)
				printed.add(item.msg);
		}
		assertEquals(List.of("while on"), printed);
	}
}
