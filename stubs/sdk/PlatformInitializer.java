/*
 * Stand-in for the publisher's platform SDK, which is not part of this project: init logs which
 * activity it was initialised with, and does nothing more.
 */
package sdk;

import android.app.Activity;
import android.util.Log;

public final class PlatformInitializer {

    private PlatformInitializer() {
    }

    public static void init(Activity activity) {
        Log.i("PlatformInitializer", "initialised with " + activity.getClass().getName());
    }
}
