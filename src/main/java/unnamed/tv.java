package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.VibrationEffect;

/** Calls of Android O and later that the activity and the test service share. */
public final class tv {

    /** A builder for a notification on the alarm channel. */
    public static Notification.Builder b(Context context) {
        return new Notification.Builder(context, "obvivo_alarms_v1");
    }

    /** The alarm channel, or null when it does not exist. */
    public static NotificationChannel c(NotificationManager manager) {
        return manager.getNotificationChannel("obvivo_alarms_v1");
    }

    /** A waveform that repeats from index 0, as the pre-O vibrate call does. */
    public static VibrationEffect i(long[] pattern) {
        return VibrationEffect.createWaveform(pattern, 0);
    }

    /** Starts a service that goes to the foreground. */
    public static void z(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static void D() {
    }
}
