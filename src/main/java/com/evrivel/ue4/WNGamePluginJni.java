/*
 * Java bridge for native code: each method answers a query (platform SDK level, whether
 * GameActivity loaded its library, whether to show a permission rationale) or starts work on the
 * stored activity. Emulator detection and device-state reports come back to native code through
 * the two native callbacks.
 */
package com.evrivel.ue4;

import android.app.Activity;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import strings.StringTable;

class WNGamePluginJni {

    private Activity activity;

    public WNGamePluginJni(final Activity activity) {
        this.activity = activity;
    }

    public int getSdkVersion() {
        Log.d(StringTable.get(16708), StringTable.get(16709));
        return android.os.Build.VERSION.SDK_INT;
    }

    public boolean isGmeLoaded() {
        Log.d(StringTable.get(16710),StringTable.get(16711));
        // Returns false when no GameActivity instance exists.
        return GameActivity.Get() != null && GameActivity.Get().IsLoadGMELibrary();
    }

    public boolean shouldShowRationale(String permission) {
        Log.d(StringTable.get(16712),StringTable.get(16713));
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public void initGme() {
        Log.d(StringTable.get(16714),StringTable.get(16715));
        // Does nothing when no GameActivity instance exists.
        if (GameActivity.Get() != null) {
            GameActivity.Get().OnInitGMEJnv();
        }
    }

    public void initPlatformSdk() {
        sdk.PlatformInitializer.init(activity);
    }

    public void detectEmulator() {
        // The detector's callback forwards its result to native code whenever it fires, so the
        // result arrives separately from this call.
        emulator.EmulatorDetector.create(activity).detect(isEmulator -> this.nativeDetectEmulator(isEmulator));
    }

    /**
     * Logs the state with a prefix, then forwards the same integer to native code unchanged.
     */
    public void reportDeviceState(int deviceState) {
        Log.d(StringTable.get(16717),StringTable.get(16716) + deviceState);
        this.nativeUpdateDeviceState(deviceState);
    }

    public native void nativeDetectEmulator(boolean isEmulator);
    public native void nativeUpdateDeviceState(int deviceState);
}
