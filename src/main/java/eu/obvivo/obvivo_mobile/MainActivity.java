/*
 * Hosts the Flutter engine and serves the notifications method channel. At engine setup it creates
 * an alarm channel and an events channel on O and later, then installs the channel handler.
 * handleMethodCall dispatches by method name: it starts or stops the local test service, posts
 * one-shot test and alarm notifications, and hands out launch targets. Launch targets come from
 * resolveLaunchTarget, which maps the LOCAL_TEST and OPEN_ALARM intents built here and in the
 * service to "local_test" or "alarm:<id>". onNewIntent caches a target in launchTarget and tells
 * Dart through launchTargetAvailable, and takeLaunchTarget hands it over once and clears it. A
 * local test that needs POST_NOTIFICATIONS parks its result in pendingResult until
 * onRequestPermissionsResult answers it.
 */
package eu.obvivo.obvivo_mobile;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unnamed.NotificationChannels;
import unnamed.StringUtil;
import unnamed.MethodResult;
import unnamed.EngineBinding;
import unnamed.EngineHelper;
import unnamed.ChannelHandler;
import unnamed.MethodCall;
import unnamed.ErrorReporter;
import unnamed.FlutterBaseActivity;
import unnamed.MethodChannel;
import unnamed.AndroidOCompat;
import unnamed.ListUtil;

public final class MainActivity extends FlutterBaseActivity {

    /**
     * A Flutter method channel only connects when the Dart side uses this exact name.
     */
    public final String channelName = "eu.obvivo.obvivo_mobile/notifications";
    /**
     * Used both to create the channel and to look it up when checking whether the user has blocked
     * it, so all uses must agree.
     */
    public final String alarmChannelId = "obvivo_alarms_v1";
    public final String eventChannelId = "obvivo_events_v1";
    public final String localTestAction = "eu.obvivo.obvivo_mobile.LOCAL_TEST";
    public final String openAlarmAction = "eu.obvivo.obvivo_mobile.OPEN_ALARM";
    public final String alarmIdKey = "alarm_id";
    /**
     * onRequestPermissionsResult matches on this code before answering pendingResult.
     */
    public final int permissionRequestCode = 4107;
    public MethodChannel channel;
    /**
     * Holds at most one unanswered local-test result; while it is set, further local-test calls
     * get "busy".
     */
    public MethodResult pendingResult;
    /**
     * Filled by onNewIntent and cleared by takeLaunchTarget, so each target is delivered at most
     * once.
     */
    public String launchTarget;

    @Override public final void configureEngine(EngineBinding binding) {
        // Plugins are registered only when engineState reports that this has not already been
        // done.
        if (!engineState.pluginsRegistered) {
            EngineHelper.registerPlugins(binding);
        }
        // Channels exist only on O and later; creating them again at each engine setup keeps
        // user-changed settings, because creating an existing channel does not reset them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Uri sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                    getPackageName() + "/2131558400");
            AudioAttributes audio = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            AndroidOCompat.prepareChannel();
            NotificationChannel alarm = new NotificationChannel(alarmChannelId, "Kritiske BAS Argus-alarmer",
                    NotificationManager.IMPORTANCE_HIGH);
            alarm.setDescription("Alarmer med egen lyd og vibrasjon");
            alarm.setSound(sound, audio);
            alarm.enableVibration(true);
            // Two 350 ms pulses 150 ms apart, about 850 ms in all, matching the pre-O pattern in
            // the service notification.
            alarm.setVibrationPattern(new long[]{0, 350, 150, 350});
            AndroidOCompat.prepareChannel();
            NotificationChannel events = new NotificationChannel(eventChannelId, "Vanlige hendelser",
                    NotificationManager.IMPORTANCE_DEFAULT);
            events.setDescription("Hendelser som ikke er alarmer");
            getNotificationManager().createNotificationChannels(
                    ListUtil.toList(new NotificationChannel[]{alarm, events}));
        }
        // Stored so onNewIntent can call into Dart; it stays null until this runs, which
        // onNewIntent checks.
        channel = new MethodChannel(binding.executor.messenger, channelName);
        channel.setMethodCallHandler(new ChannelHandler(6, this));
    }

    // Handles method calls arriving on the notifications channel.
    public static final void handleMethodCall(MainActivity activity, MethodCall call, MethodResult result) {
        // Local-test calls answer "busy", "denied", "disabled", "shown" or "failed"; the two
        // foreground calls answer a boolean for whether a notification was posted; stopLocalTest
        // answers "stopped"; and takeLaunchTarget answers the target or null.
        String alarmIdKey = activity.alarmIdKey;
        String alarmChannelId = activity.alarmChannelId;
        String method = call.method;
        if (method.equals("showLocalTest")) {
            // On Tiramisu and later without POST_NOTIFICATIONS, the reply is deferred until the
            // user answers the permission prompt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                            PackageManager.PERMISSION_GRANTED) {
                if (activity.pendingResult != null) {
                    result.success("busy");
                    return;
                }
                // Answered later in onRequestPermissionsResult with "denied" or with
                // startLocalTest's result.
                activity.pendingResult = result;
                activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        activity.permissionRequestCode);
                return;
            }
            activity.startLocalTest(result);
            return;
        }
        if (method.equals("showForegroundTest")) {
            // Before Tiramisu there is no runtime notification permission, so it counts as
            // granted.
            boolean hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                            PackageManager.PERMISSION_GRANTED;
            boolean shown = false;
            if (hasPermission && activity.getNotificationManager().areNotificationsEnabled()) {
                NotificationChannel alarmChannel;
                // A missing channel counts as usable; only a channel the user set to
                // IMPORTANCE_NONE blocks posting.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                        (alarmChannel = activity.getNotificationManager().getNotificationChannel(alarmChannelId)) == null ||
                        alarmChannel.getImportance() != NotificationManager.IMPORTANCE_NONE) {
                    Intent openIntent = new Intent(activity, MainActivity.class);
                    openIntent.setAction(activity.localTestAction);
                    openIntent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    );
                    // Request code 4108 keeps this PendingIntent separate from the one the service
                    // builds under 4107 for the same open intent.
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            activity,
                            4108,
                            openIntent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    );
                    Notification.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannels.prepare();
                        builder = new Notification.Builder(activity, alarmChannelId);
                    } else {
                        builder = new Notification.Builder(activity).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                    }
                    // Id 4108 keeps this notification from replacing the service's test
                    // notification, and a repeated call replaces only the previous foreground
                    // test.
                    activity.getNotificationManager().notify(4108, builder.setSmallIcon(2131492864)
                            .setContentTitle("BAS Argus – TEST")
                            .setContentText("Kun varseltest. Ingen virkelig alarm er utløst.")
                            .setCategory(Notification.CATEGORY_ALARM)
                            .setVisibility(Notification.VISIBILITY_PUBLIC)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .build());
                    shown = true;
                }
            }
            result.success(shown);
            return;
        }
        if (method.equals("stopLocalTest")) {
            Intent intent = new Intent(activity, LocalTestAlarmService.class);
            intent.setAction("eu.obvivo.obvivo_mobile.STOP_LOCAL_TEST");
            // The service handles STOP whether or not a test is running, and the reply is
            // "stopped" without waiting for it.
            activity.startService(intent);
            result.success("stopped");
            return;
        }
        if (method.equals("showForegroundAlarm")) {
            Object rawArguments = call.arguments;
            String alarmId = null;
            if (rawArguments != null) {
                // Arguments may arrive as a Map or a JSONObject; any other type goes to
                // ErrorReporter.report.
                if (rawArguments instanceof Map) {
                    alarmId = (String) ((Map<?, ?>) rawArguments).get(alarmIdKey);
                } else if (rawArguments instanceof JSONObject) {
                    alarmId = (String) ((JSONObject) rawArguments).opt(alarmIdKey);
                } else {
                    ErrorReporter.report();
                    return;
                }
            }
            // The id must have UUID shape, 8-4-4-4-12 hex digits in either case, such as
            // "123e4567-e89b-12d3-a456-426614174000"; a missing or differently shaped id yields
            // false.
            boolean shown = alarmId != null && Pattern.matches(
                    "^[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}$",
                    alarmId
            );
            boolean hasPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                            PackageManager.PERMISSION_GRANTED;
            shown = shown && hasPermission &&
                    activity.getNotificationManager().areNotificationsEnabled();
            NotificationChannel alarmChannel;
            // Same channel rule as for the foreground test: only a channel blocked with
            // IMPORTANCE_NONE prevents the alarm.
            shown = shown && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                    (alarmChannel = activity.getNotificationManager().getNotificationChannel(alarmChannelId)) == null ||
                    alarmChannel.getImportance() != NotificationManager.IMPORTANCE_NONE);
            if (shown) {
                Intent openIntent = new Intent(activity, MainActivity.class);
                openIntent.setAction(activity.openAlarmAction);
                // resolveLaunchTarget reads this extra back when the notification is tapped.
                openIntent.putExtra(alarmIdKey, alarmId);
                openIntent.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                );
                // Using alarmId.hashCode() as both request code and notification id gives each
                // alarm its own PendingIntent and notification, while a repeat of the same id
                // string replaces the earlier one.
                PendingIntent openPending = PendingIntent.getActivity(
                        activity,
                        alarmId.hashCode(),
                        openIntent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                );
                Notification.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannels.prepare();
                    builder = new Notification.Builder(activity, alarmChannelId);
                } else {
                    builder = new Notification.Builder(activity).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                }
                activity.getNotificationManager().notify(alarmId.hashCode(), builder.setSmallIcon(2131492864)
                        .setContentTitle("BAS Argus – alarm")
                        .setContentText("Åpne appen for å se alarmen")
                        .setCategory(Notification.CATEGORY_ALARM)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setAutoCancel(true)
                        .setContentIntent(openPending)
                        .build());
            }
            result.success(shown);
            return;
        }
        if (method.equals("takeLaunchTarget")) {
            // A target cached by onNewIntent wins; otherwise the current intent is resolved, which
            // covers a cold start from a notification.
            String target = activity.launchTarget != null
                    ? activity.launchTarget
                    : activity.resolveLaunchTarget(activity.getIntent());
            activity.launchTarget = null;
            if (target != null) {
                Intent intent = activity.getIntent();
                // Resetting the action and dropping the "type" extra keep resolveLaunchTarget
                // from matching this intent again.
                if (intent != null) intent.setAction(Intent.ACTION_MAIN).removeExtra("type");
            }
            result.success(target);
            return;
        }
        result.notImplemented();
    }

    @Override public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the newest intent the one takeLaunchTarget later resolves and clears.
        setIntent(intent);
        String target = resolveLaunchTarget(intent);
        if (target != null) {
            launchTarget = target;
            // The target stays cached even when the channel is not set up yet, so Dart can still
            // collect it with takeLaunchTarget.
            if (channel != null) channel.invokeMethod("launchTargetAvailable", null, null);
        }
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The stored result is cleared before it is answered, so a new local-test request can be
        // accepted.
        if (requestCode == permissionRequestCode && pendingResult != null) {
            MethodResult result = pendingResult;
            pendingResult = null;
            // An interrupted permission request delivers an empty grantResults, which is answered
            // as "denied".
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) startLocalTest(result);
            else result.success("denied");
        }
    }

    public final NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    public final void startLocalTest(MethodResult result) {
        // Both app-wide disabled notifications and a blocked alarm channel report "disabled"
        // before the service is started.
        if (!getNotificationManager().areNotificationsEnabled()) {
            result.success("disabled");
            return;
        }
        NotificationChannel alarmChannel;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                (alarmChannel = getNotificationManager().getNotificationChannel(alarmChannelId)) != null &&
                alarmChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
            result.success("disabled");
            return;
        }
        try {
            Intent intent = new Intent(this, LocalTestAlarmService.class);
            intent.setAction("eu.obvivo.obvivo_mobile.START_LOCAL_TEST");
            // On O and later the service must be started as a foreground service, and the service
            // meets that by calling startForeground in startOrRefresh.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AndroidOCompat.startForegroundService(this, intent);
            } else {
                startService(intent);
            }
            result.success("shown");
        } catch (RuntimeException exception) {
            result.success("failed");
        }
    }

    public final String resolveLaunchTarget(Intent intent) {
        // Either the LOCAL_TEST action or a "type" extra of "alarm_test" yields "local_test", and
        // both are checked before OPEN_ALARM.
        if (StringUtil.areEqual(intent != null ? intent.getAction() : null, localTestAction)) return "local_test";
        if (StringUtil.areEqual(intent != null ? intent.getStringExtra("type") : null, "alarm_test")) return "local_test";
        if (!StringUtil.areEqual(intent != null ? intent.getAction() : null, openAlarmAction)) return null;
        String alarmId = intent.getStringExtra(alarmIdKey);
        if (alarmId == null || !Pattern.matches(
                "^[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}$",
                alarmId
        )) return null;
        // The id is lowercased, so "ABCDEF12-..." and "abcdef12-..." both give
        // "alarm:abcdef12-...".
        return "alarm:" + alarmId.toLowerCase(Locale.ROOT);
    }
}
