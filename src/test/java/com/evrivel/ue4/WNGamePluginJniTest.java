/*
 * WNGamePluginJni's jobs on a GameActivity, as native code calls them, and TaskCompleteListener's
 * log entry when its task completes.
 */
package com.evrivel.ue4;

import static com.evrivel.ue4.HostExample.idle;
import static com.evrivel.ue4.HostExample.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Build;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import strings.StringTable;

/**
 * Each test builds a new GameActivity and keeps its controller, so a test can destroy the activity
 * partway through. Log checks look up entries by tags from StringTable ids and compare them with
 * labels from the same table.
 */
@RunWith(RobolectricTestRunner.class)
public class WNGamePluginJniTest {
	private ActivityController<GameActivity> controller;
	private HostExample.Jni jni;

	@Before
	public void create() {
		// received is shared static state, so it is emptied before each test.
		received.clear();
		controller = Robolectric.buildActivity(GameActivity.class).setup();
		jni = new HostExample.Jni(controller.get());
	}

	@Test
	public void sdkVersionIsThePlatformLevel() {
		assertEquals(Build.VERSION.SDK_INT, jni.getSdkVersion());
		// The version call writes one log entry under that tag, and its first entry must match.
		assertEquals(StringTable.get(16709), ShadowLog.getLogsForTag(StringTable.get(16708)).get(0).msg);
	}

	@Test
	public void gmeIsLoadedAfterInitGmeAndNeverWithoutAGameActivity() {
		assertFalse(jni.isGmeLoaded());
		jni.initGme();
		assertTrue(jni.isGmeLoaded());
		// Destroying the activity clears GameActivity.Get(), so the following initGme finds no
		// activity and nothing loads.
		controller.destroy();
		jni.initGme();
		assertFalse(jni.isGmeLoaded());
	}

	@Test
	public void rationaleIsWhatTheSystemSays() {
		shadowOf(controller.get().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
		assertTrue(jni.shouldShowRationale(Manifest.permission.RECORD_AUDIO));
		// CAMERA was never given a rationale, so the system answers false.
		assertFalse(jni.shouldShowRationale(Manifest.permission.CAMERA));
	}

	@Test
	public void platformSdkIsInitialisedWithTheActivity() {
		jni.initPlatformSdk();
		assertTrue(ShadowLog.getLogsForTag("PlatformInitializer").get(0).msg.endsWith("GameActivity"));
	}

	@Test
	public void emulatorResultArrivesAfterDetectReturns() {
		jni.detectEmulator();
		// Nothing arrives until the looper is idled, because the result is posted.
		assertTrue(received.isEmpty());
		idle();
		// This fingerprint starts with generic, so the second detect reports true, while the
		// first, using the test build's defaults, reported false.
		ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1.201013.001/6903271:userdebug/dev-keys");
		jni.detectEmulator();
		idle();
		assertEquals(List.of("nativeDetectEmulator(false)", "nativeDetectEmulator(true)"), received);
	}

	@Test
	public void deviceStateIsLoggedAndForwardedUnchanged() {
		jni.reportDeviceState(7);
		assertEquals(List.of("nativeUpdateDeviceState(7)"), received);
		// The message is the label followed by the unchanged state, so 7 is logged as the label
		// plus "7".
		assertEquals(StringTable.get(16716) + 7, ShadowLog.getLogsForTag(StringTable.get(16717)).get(0).msg);
	}

	@Test
	public void taskCompleteListenerLogsWhenItsTaskCompletes() {
		TaskCompletionSource<String> source = new TaskCompletionSource<>();
		source.getTask().addOnCompleteListener(new TaskCompleteListener(new HostExample.Login(controller.get())));
		idle();
		// Before the task completes, the tag has no entries.
		assertTrue(ShadowLog.getLogsForTag(StringTable.get(28919)).isEmpty());
		source.setResult("done");
		idle();
		assertEquals(StringTable.get(28920), ShadowLog.getLogsForTag(StringTable.get(28919)).get(0).msg);
	}
}
