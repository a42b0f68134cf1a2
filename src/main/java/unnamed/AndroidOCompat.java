package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.VibrationEffect;

/** Calls of Android O and later that the activity and the test service share. */
public final class AndroidOCompat {

    /** A builder for a notification on the alarm channel. */
    public static Notification.Builder alarmNotificationBuilder(Context context) {
        return new Notification.Builder(context, "obvivo_alarms_v1");
    }

    /** The alarm channel, or null when it does not exist. */
    public static NotificationChannel alarmChannel(NotificationManager manager) {
        return manager.getNotificationChannel("obvivo_alarms_v1");
    }

    /** A waveform that repeats from index 0, as the pre-O vibrate call does. */
    public static VibrationEffect repeatingWaveform(long[] pattern) {
        return VibrationEffect.createWaveform(pattern, 0);
    }

    /** Starts a service that goes to the foreground. */
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    /** Called before each notification channel is made. */
    public static void prepareChannel() {
    }
}
