package unnamed;

import android.os.VibrationAttributes;

/** Vibration attributes for Android 13 and later, of notification usage. */
public final class VibrationAttributesCompat {

    public static VibrationAttributes create() {
        return VibrationAttributes.createForUsage(VibrationAttributes.USAGE_NOTIFICATION);
    }
}
