package eu.obvivo.obvivo_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibratorManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import unnamed.MethodResult;
import unnamed.MethodCall;
import unnamed.BinaryMessenger;

/**
 * Android's part around the app under Robolectric, for the tests and the console: it launches
 * MainActivity, carries the Dart side's calls on the method channel, hands each service start or
 * stop that the app sends to LocalTestAlarmService, delivers notification taps and actions, answers
 * the permission dialog and lets time pass. The app's own part all comes from the project's code.
 */
final class Host {

    static final String CHANNEL = "eu.obvivo.obvivo_mobile/notifications";

    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /** Calls that the app sent to the Dart side, by method name, and the answers it got, as text. */
    final List<String> toDart = new ArrayList<>();
    final List<String> answers = new ArrayList<>();
    ActivityController<MainActivity> activity;
    ServiceController<LocalTestAlarmService> service;
    private ShadowActivity.PermissionsRequest answered;
    private int startId;

    Host() {
        // A phone's notification volume is not 0, as Robolectric's is at first.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // What a phone's decoder gives for the alarm sound: half a second, ready at once. At its
        // end a looping player rewinds; Robolectric's own end event would also schedule the next
        // one twice, doubling the events with each loop.
        ShadowMediaPlayer.MediaInfo sound = new ShadowMediaPlayer.MediaInfo(500, 0);
        sound.events.clear();
        sound.scheduleEventAtOffset(500, (player, shadow) -> {
            ReflectionHelpers.setField(shadow, "startOffset", 0);
            ReflectionHelpers.setField(shadow, "startTime", SystemClock.uptimeMillis());
        });
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                Uri.parse("android.resource://eu.obvivo.obvivo_mobile/2131558400")), sound);
    }

    /** Android starts MainActivity from the launcher, with the given string extras. */
    MainActivity launch(String... extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        for (int i = 0; i + 1 < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return launch(intent);
    }

    MainActivity launch(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        messenger().dartSide = (call, callback) -> toDart.add(call.method);
        return activity.get();
    }

    private BinaryMessenger messenger() {
        return activity.get().engineState.executor.messenger;
    }

    void close() {
        activity.pause().stop().destroy();
        activity = null;
    }

    /** The Dart side calls the method; gives the answer as text, or null while it is deferred. */
    String call(String method, Object arguments) {
        int before = answers.size();
        messenger().callFromDart(CHANNEL, new MethodCall(method, arguments),
                new MethodResult() {
                    @Override public void success(Object result) {
                        answers.add(String.valueOf(result));
                    }

                    @Override public void error(String code, String message, Object details) {
                        answers.add("error " + code + ": " + message);
                    }

                    @Override public void notImplemented() {
                        answers.add("not implemented");
                    }
                });
        settle();
        return answers.size() > before ? answers.get(before) : null;
    }

    /** The person taps notification id: its content intent reaches the app. */
    void tap(int id) throws PendingIntent.CanceledException {
        Notification notification = shadowOf(notifications).getNotification(id);
        notification.contentIntent.send();
        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) notifications.cancel(id);
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (activity != null) activity.newIntent(intent);
        else launch(intent);
    }

    /** The person presses the notification's action button. */
    void action(int id) throws PendingIntent.CanceledException {
        shadowOf(notifications).getNotification(id).actions[0].actionIntent.send();
        settle();
    }

    void grantNotifications() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The person sets the alarm channel to the given importance. */
    void setAlarmChannel(int importance) {
        notifications.deleteNotificationChannel("obvivo_alarms_v1");
        notifications.createNotificationChannel(new NotificationChannel("obvivo_alarms_v1", "alarm", importance));
    }

    /** The person answers the pending permission dialog; false when none is pending. */
    boolean answerPermission(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity.get()).getLastRequestedPermission();
        if (request == null || request == answered) return false;
        answered = request;
        if (allow) grantNotifications();
        activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        settle();
        return true;
    }

    void waitSeconds(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        settle();
    }

    /** Hands the service the intents sent to it, and destroys it once it has stopped itself. */
    void settle() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(LocalTestAlarmService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    ShadowVibrator vibrator() {
        return shadowOf(app.getSystemService(VibratorManager.class).getDefaultVibrator());
    }
}
