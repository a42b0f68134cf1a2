/*
 * Runs a time-limited local test alarm as a foreground service. A START_LOCAL_TEST command begins
 * one test: it posts an ongoing notification, holds a partial wake lock, schedules stopTestTask
 * for 60 seconds later and, if the interruption filter, ringer and alarm channel allow it, plays a
 * looping sound and a repeating vibration. A STOP_LOCAL_TEST command runs stopTest, which releases
 * these resources, turns the notification into a finished one and stops the service. The running
 * flag, player, wake lock and main-thread handler are shared between these paths, and
 * releaseResources tears down whatever was set up.
 */
package eu.obvivo.obvivo_mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.os.VibratorManager;

import unnamed.NotificationChannels;
import unnamed.StopTestTask;
import unnamed.ForegroundServiceCompat;
import unnamed.VibrationAttributesCompat;
import unnamed.AndroidOCompat;

public final class LocalTestAlarmService extends Service {

    /**
     * The same instance is posted with a delay in startOrRefresh and removed in stopTest and
     * onDestroy, so removeCallbacks finds exactly the pending run.
     */
    public final StopTestTask stopTestTask = new StopTestTask(9, this);
    /**
     * Bound to the main looper, so the delayed stopTestTask runs on the same thread as the service
     * lifecycle callbacks.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public MediaPlayer player;
    public PowerManager.WakeLock wakeLock;
    /**
     * True only between a successful startOrRefresh and stopTest, so a second START does not stack
     * wake locks, timers or players.
     */
    public boolean running;

    /**
     * The service is only started, never bound, so it offers no binder.
     */
    @Override public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through to stopSelf(startId) below.
        String action = intent != null ? intent.getAction() : null;
        if ("eu.obvivo.obvivo_mobile.START_LOCAL_TEST".equals(action)) {
            startOrRefresh();
            // START_NOT_STICKY keeps the system from recreating the service after its process is
            // killed, so a test never restarts on its own.
            return START_NOT_STICKY;
        }
        if ("eu.obvivo.obvivo_mobile.STOP_LOCAL_TEST".equals(action)) {
            // When no test is running, stopSelf(startId) stops the service only if this is its
            // latest start request, so a START that arrived later is not cut off.
            if (running) stopTest();
            else stopSelf(startId);
            return START_NOT_STICKY;
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        // This also runs when the system destroys the service without stopTest, so the pending
        // task is dropped and the sound, vibration and wake lock are still released.
        handler.removeCallbacks(stopTestTask);
        releaseResources();
        super.onDestroy();
    }

    private void startOrRefresh() {
        // If a test is already running, the call changes nothing, so the timer, wake lock and
        // sound from the first start stay in place.
        if (!running) {
            running = true;

            Notification notification = buildNotification(true);
            // On Q and later the compat helper starts the foreground state; older versions use id
            // 4107, the same id stopTest later uses to post the finished notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundServiceCompat.startForeground(this, notification);
            } else {
                startForeground(4107, notification);
            }
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":local-test");
            // The 65 s timeout is 5 s longer than the 60 s stop delay, so the lock covers the
            // whole test and still expires on its own if stop never runs.
            long acquireTimeoutMs = 65_000L;
            wakeLock.acquire(acquireTimeoutMs);
            long delayMs = 60_000L;
            handler.postDelayed(stopTestTask, delayMs);
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Only play sound or vibrate when all interruptions are allowed and the ringer is not silent.
            boolean canAlert =
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).getCurrentInterruptionFilter() ==
                            NotificationManager.INTERRUPTION_FILTER_ALL &&
                    audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT;
            if (canAlert) {
                // Before O there are no channels; the null channel is then treated below as
                // allowing both sound and vibration.
                NotificationChannel channel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? AndroidOCompat.alarmChannel((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                        : null;
                // A channel importance below DEFAULT, for example LOW, skips both sound and
                // vibration.
                boolean channelCanNotify = channel == null || channel.getImportance() >= NotificationManager.IMPORTANCE_DEFAULT;
                if (channelCanNotify) {
                    AudioAttributes alarmAudio = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();
                    // On O and later the sound comes from the channel and may be null, which means
                    // no sound; older versions use the app's bundled resource URI.
                    Uri sound = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? (channel != null ? channel.getSound() : null)
                            : Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                                    getPackageName() + "/2131558400");
                    // Besides the earlier non-silent check, sound also needs the NORMAL ringer
                    // mode and a nonzero notification volume; vibrate mode can still vibrate
                    // below.
                    if (sound != null &&
                            audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL &&
                            audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 0) {
                        // prepare() is synchronous; on any failure the half-built player is
                        // released and left null so releaseResources skips it, and vibration still
                        // proceeds.
                        try {
                            player = new MediaPlayer();
                            player.setAudioAttributes(alarmAudio);
                            player.setDataSource(getApplicationContext(), sound);
                            player.setLooping(true);
                            player.prepare();
                            player.start();
                        } catch (Exception ignored) {
                            if (player != null) player.release();
                            player = null;
                        }
                    }
                    if (channel == null || channel.shouldVibrate()) {
                        // The timings are off/on in milliseconds: 0 wait, 350 on, 650 off, 350 on,
                        // 650 off, so one cycle lasts 2000 ms and repeats from the start until it
                        // is cancelled.
                        long[] pattern = new long[]{0, 350, 650, 350, 650};
                        // Tiramisu and later take vibration attributes, O to S take the audio
                        // attributes, and older versions use the legacy repeat-index call.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            getVibrator().vibrate(AndroidOCompat.repeatingWaveform(pattern), VibrationAttributesCompat.create());
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            getVibrator().vibrate(AndroidOCompat.repeatingWaveform(pattern), alarmAudio);
                        } else {
                            getVibrator().vibrate(pattern, 0);
                        }
                    }
                }
            }
        }
    }

    public final void stopTest() {
        // A second call, such as a late stopTestTask after a manual stop, returns here without
        // effect.
        if (!running) return;
        running = false;
        handler.removeCallbacks(stopTestTask);
        releaseResources();
        // DETACH leaves the notification visible after leaving the foreground; the notify under
        // 4107 then posts the finished version before the service stops.
        stopForeground(STOP_FOREGROUND_DETACH);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(
                4107,
                buildNotification(false)
        );
        stopSelf();
    }

    public final void releaseResources() {
        if (player != null) {
            // stop() throws IllegalStateException when the player was never started; it is ignored
            // so release() still runs.
            try { player.stop(); } catch (IllegalStateException ignored) {}
            player.release();
        }
        player = null;
        getVibrator().cancel();
        // The lock may already have timed out after 65 s, and releasing a lock that is not held
        // throws, hence the isHeld check.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
    }

    public final Vibrator getVibrator() {
        // S and later get the default vibrator through VibratorManager; older versions use the
        // older VIBRATOR_SERVICE lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
            return manager.getDefaultVibrator();
        }
        return (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    /**
     * An active notification is ongoing, cannot be dismissed and has a stop action; the finished
     * one is dismissible and cancels itself when tapped.
     */
    public final Notification buildNotification(boolean active) {
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setAction("eu.obvivo.obvivo_mobile.LOCAL_TEST");
        openIntent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        // FLAG_UPDATE_CURRENT with a fixed request code reuses one PendingIntent for every build,
        // and FLAG_IMMUTABLE satisfies the mutability flag required on S and later.
        PendingIntent openPending = PendingIntent.getActivity(
                this,
                4107,
                openIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        Notification.Builder builder;
        // On O and later sound, vibration and priority come from the channel; before O they must
        // be set on the notification itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannels.prepare();
            builder = AndroidOCompat.alarmNotificationBuilder(this);
        } else {
            builder = new Notification.Builder(this)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/2131558400"))
                    .setVibrate(new long[]{0, 350, 150, 350});
        }
        // Because of setOnlyAlertOnce, the finished notification that replaces the active one
        // under the same id does not sound or vibrate again.
        builder.setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("BAS Argus – TEST")
                .setContentText(active
                        ? "Lokal TEST – lyd i høyst 60 sekunder."
                        : "Lokal TEST avsluttet. Ingen alarm er utløst.")
                .setContentIntent(openPending)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_ALARM)
                .setOnlyAlertOnce(true)
                .setOngoing(active)
                .setAutoCancel(!active);
        if (active) {
            Intent stopIntent = new Intent(this, LocalTestAlarmService.class);
            stopIntent.setAction("eu.obvivo.obvivo_mobile.STOP_LOCAL_TEST");
            // Tapping the action sends STOP_LOCAL_TEST back to this service, which reaches
            // stopTest through onStartCommand.
            PendingIntent stopPending = PendingIntent.getService(
                    this,
                    4107,
                    stopIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
            );
            builder.addAction(android.R.drawable.ic_media_pause, "Stopp testalarm", stopPending);
        }
        return builder.build();
    }
}
