/*
 * Tells from the device's build fields whether the app runs on an emulator: a generic
 * fingerprint, brand or device, goldfish or ranchu hardware, or an sdk or emulator product or
 * model. detect hands the answer to its listener on the activity's main thread, after it returns.
 */
package emulator;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;

public final class EmulatorDetector {

    public interface OnEmulatorDetectorListener {
        void onResult(boolean isEmulator);
    }

    private final Activity activity;

    private EmulatorDetector(Activity activity) {
        this.activity = activity;
    }

    public static EmulatorDetector create(Activity activity) {
        return new EmulatorDetector(activity);
    }

    public void detect(final OnEmulatorDetectorListener listener) {
        final boolean isEmulator = isEmulator();
        new Handler(activity.getMainLooper()).post(() -> listener.onResult(isEmulator));
    }

    private static boolean isEmulator() {
        return startsWith(Build.FINGERPRINT, "generic") || startsWith(Build.BRAND, "generic")
                || startsWith(Build.DEVICE, "generic")
                || contains(Build.HARDWARE, "goldfish") || contains(Build.HARDWARE, "ranchu")
                || contains(Build.PRODUCT, "sdk") || contains(Build.PRODUCT, "emulator")
                || contains(Build.MODEL, "sdk") || contains(Build.MODEL, "emulator");
    }

    private static boolean startsWith(String value, String mark) {
        return value != null && value.toLowerCase().startsWith(mark);
    }

    private static boolean contains(String value, String mark) {
        return value != null && value.toLowerCase().contains(mark);
    }
}
