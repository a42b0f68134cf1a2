/*
 * Checks MainActivity as Android launches it and as the Dart side calls its notifications channel.
 * The activity creates the alarm and event channels at launch. The tests check showLocalTest's
 * permission flow and its answers (shown, busy, denied, disabled, failed), and the foreground test
 * and alarm notifications with their gates. They also check how a tap or a launch extra becomes a
 * launch target that takeLaunchTarget hands out once. Every case runs through Host, which settles
 * services and records answers and calls to Dart.
 */
package eu.obvivo.obvivo_mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The activity's jobs, as Android launches it and the Dart side calls its channel. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * An uppercase UUID; the launch targets expected below carry it in lowercase after "alarm:".
     */
    static final String ALARM_ID = "ABCDEF01-2345-6789-ABCD-EF0123456789";

    private final Host host = new Host();

    @Test public void appStartCreatesTheChannelsAndAnswers() {
        host.launch();
        NotificationChannel alarm = host.notifications.getNotificationChannel("obvivo_alarms_v1");
        assertEquals(NotificationManager.IMPORTANCE_HIGH, alarm.getImportance());
        assertEquals("android.resource://eu.obvivo.obvivo_mobile/2131558400", alarm.getSound().toString());
        assertArrayEquals(new long[]{0, 350, 150, 350}, alarm.getVibrationPattern());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT,
                host.notifications.getNotificationChannel("obvivo_events_v1").getImportance());
        // With nothing pending, takeLaunchTarget answers null, which Host records as the text
        // "null".
        assertEquals("null", host.call("takeLaunchTarget", null));
    }

    @Test public void showLocalTestStartsTheTest() {
        host.grantNotifications();
        host.launch();
        assertEquals("shown", host.call("showLocalTest", null));
        assertTrue(host.service.get().running);
    }

    /**
     * Without the permission, the first call stays unanswered while the dialog is open, and a
     * second call meanwhile answers "busy". Allowing then answers the first call with "shown", so
     * the answers arrive as busy then shown.
     */
    @Test public void showLocalTestAsksForThePermissionOnce() {
        host.launch();
        assertNull(host.call("showLocalTest", null));
        assertEquals("busy", host.call("showLocalTest", null));
        assertTrue(host.answerPermission(true));
        assertEquals(List.of("busy", "shown"), host.answers);
        assertTrue(host.service.get().running);
    }

    /**
     * A refusal and a result with empty permission and grant arrays, as for a cancelled dialog,
     * each answer the pending call with "denied" and start no service.
     */
    @Test public void refusedOrCancelledPermissionAnswersDenied() {
        host.launch();
        host.call("showLocalTest", null);
        host.answerPermission(false);
        host.call("showLocalTest", null);
        host.activity.get().onRequestPermissionsResult(4107, new String[0], new int[0]);
        assertEquals(List.of("denied", "denied"), host.answers);
        assertNull(host.service);
    }

    @Test public void showLocalTestIsDisabledOrFails() {
        host.grantNotifications();
        MainActivity activity = host.launch();
        shadowOf(host.notifications).setNotificationsEnabled(false);
        assertEquals("disabled", host.call("showLocalTest", null));
        shadowOf(host.notifications).setNotificationsEnabled(true);
        // Android refuses a foreground service start, as for an app in the background.
        ReflectionHelpers.setField(activity, "mBase", new ContextWrapper(activity.getBaseContext()) {
            // The activity's base context is replaced so that this one call throws, and
            // showLocalTest must turn the throw into "failed". Notifications that are turned off,
            // and later an alarm channel of importance none, answer "disabled" instead.
            @Override public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("not allowed");
            }
        });
        assertEquals("failed", host.call("showLocalTest", null));
        host.setAlarmChannel(NotificationManager.IMPORTANCE_NONE);
        assertEquals("disabled", host.call("showLocalTest", null));
        assertNull(host.service);
    }

    /**
     * After close, tapping notification 4108 starts a new activity from its content intent, and
     * that intent's launch target is the local test.
     */
    @Test public void notificationTestOpensTheLocalTest() throws Exception {
        host.grantNotifications();
        host.launch();
        assertEquals("true", host.call("showForegroundTest", null));
        Notification notification = shadowOf(host.notifications).getNotification(4108);
        assertEquals("obvivo_alarms_v1", notification.getChannelId());
        assertEquals(2131492864, notification.getSmallIcon().getResId());
        assertEquals("Kun varseltest. Ingen virkelig alarm er utløst.",
                notification.extras.getString(Notification.EXTRA_TEXT));
        host.close();
        host.tap(4108);
        assertEquals("local_test", host.call("takeLaunchTarget", null));
    }

    /**
     * The alarm notification's id is the hash code of the alarm id string; after a tap the target
     * is handed out once, and the next call answers "null".
     */
    @Test public void alarmNotificationOpensTheAppAtTheAlarm() throws Exception {
        host.grantNotifications();
        host.launch();
        assertEquals("true", host.call("showForegroundAlarm", Map.of("alarm_id", ALARM_ID)));
        Notification notification = shadowOf(host.notifications).getNotification(ALARM_ID.hashCode());
        assertEquals("BAS Argus – alarm", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Åpne appen for å se alarmen", notification.extras.getString(Notification.EXTRA_TEXT));
        host.close();
        host.tap(ALARM_ID.hashCode());
        assertEquals("alarm:abcdef01-2345-6789-abcd-ef0123456789", host.call("takeLaunchTarget", null));
        assertEquals("null", host.call("takeLaunchTarget", null));
    }

    /**
     * A JSONObject is accepted like a Map. A 35-character id, a '+' in place of a '-', a missing
     * key and null arguments each answer "false". A list is neither a Map nor a JSONObject and
     * throws, and the messenger turns the throw into an error answer. So only the first call posts
     * a notification.
     */
    @Test public void alarmIdMustBeAUuidInAMapOrJsonObject() throws Exception {
        host.grantNotifications();
        host.launch();
        assertEquals("true", host.call("showForegroundAlarm", new JSONObject().put("alarm_id", ALARM_ID)));
        assertEquals("false", host.call("showForegroundAlarm", Map.of("alarm_id", "ABCDEF01-2345-6789-ABCD-EF012345678")));
        assertEquals("false", host.call("showForegroundAlarm", Map.of("alarm_id", "ABCDEF01+2345-6789-ABCD-EF0123456789")));
        assertEquals("false", host.call("showForegroundAlarm", Map.of()));
        assertEquals("false", host.call("showForegroundAlarm", null));
        assertTrue(host.call("showForegroundAlarm", List.of(ALARM_ID)).startsWith("error"));
        assertEquals(1, host.notifications.getActiveNotifications().length);
    }

    /**
     * Each gate alone blocks both kinds of notification: a missing permission, notifications
     * turned off, and an alarm channel of importance none.
     */
    @Test public void notificationsNeedPermissionAndAnEnabledAlarmChannel() {
        host.launch();
        Map<String, String> alarm = Map.of("alarm_id", ALARM_ID);
        assertEquals("false", host.call("showForegroundTest", null));
        assertEquals("false", host.call("showForegroundAlarm", alarm));
        host.grantNotifications();
        shadowOf(host.notifications).setNotificationsEnabled(false);
        assertEquals("false", host.call("showForegroundTest", null));
        assertEquals("false", host.call("showForegroundAlarm", alarm));
        shadowOf(host.notifications).setNotificationsEnabled(true);
        host.setAlarmChannel(NotificationManager.IMPORTANCE_NONE);
        assertEquals("false", host.call("showForegroundTest", null));
        assertEquals("false", host.call("showForegroundAlarm", alarm));
        assertEquals(0, host.notifications.getActiveNotifications().length);
    }

    /**
     * A launch with the extra type=alarm_test gives the local test as the target, once.
     */
    @Test public void launchTargetFromAnAlarmTestPush() {
        host.launch("type", "alarm_test");
        assertEquals("local_test", host.call("takeLaunchTarget", null));
        assertEquals("null", host.call("takeLaunchTarget", null));
    }

    /**
     * A tap while the activity is open arrives as a new intent; the app then sends
     * launchTargetAvailable to the Dart side, and the target waits for takeLaunchTarget.
     */
    @Test public void tapWhileOpenTellsTheDartSide() throws Exception {
        host.grantNotifications();
        host.launch();
        host.call("showForegroundAlarm", Map.of("alarm_id", ALARM_ID));
        host.tap(ALARM_ID.hashCode());
        assertEquals(List.of("launchTargetAvailable"), host.toDart);
        assertEquals("alarm:abcdef01-2345-6789-abcd-ef0123456789", host.call("takeLaunchTarget", null));
    }

    @Test public void otherMethodsAreNotImplemented() {
        host.launch();
        assertEquals("not implemented", host.call("showSomethingElse", null));
    }
}
