package device;

import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Facts about the device that depend on its SDK level.
 */
public final class DeviceInfo {
    private final int sdk;

    /**
     * @param sdk the device's SDK level, e.g. Build.VERSION.SDK_INT
     */
    public DeviceInfo(int sdk) {
        this.sdk = sdk;
    }

    public DisplayHelper getDisplayHelper() {
        return new DisplayHelper(sdk);
    }

    /**
     * Reads display values that older SDK levels lack.
     */
    public static final class DisplayHelper {
        private final int sdk;

        DisplayHelper(int sdk) {
            this.sdk = sdk;
        }

        /**
         * @return the display density; 1 before SDK 4, which has no density support
         */
        public float resolve(DisplayMetrics metrics) {
            return sdk < Build.VERSION_CODES.DONUT ? 1f : metrics.density;
        }
    }
}
