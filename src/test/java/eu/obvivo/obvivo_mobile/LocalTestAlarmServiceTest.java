/*
 * Drives LocalTestAlarmService through Host as the app and the person would: the showLocalTest and
 * stopLocalTest channel calls, the notification's action button and the passing of time. The tests
 * check the service's foreground notification, its looping player, its vibration pattern and
 * attributes, and its wake lock. They also check how the ringer mode, notification volume,
 * interruption filter and alarm channel importance decide between sound, vibration only and
 * silence. They check that every way of ending releases everything, posts the final notification
 * and leaves no service.
 */
package eu.obvivo.obvivo_mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.os.VibrationAttributes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The local test alarm, started and stopped as the app and the person do it. */
@RunWith(RobolectricTestRunner.class)
public class LocalTestAlarmServiceTest {

    private final Host host = new Host();

    /**
     * Host.call settles after the call, so the service has been created and given its start
     * intent; without the granted permission the answer would be deferred instead of "shown".
     */
    private LocalTestAlarmService start() {
        host.grantNotifications();
        if (host.activity == null) host.launch();
        assertEquals("shown", host.call("showLocalTest", null));
        return host.service.get();
    }

    /** Asserts that the test ended: resources released, final notification, service gone. */
    private void assertEnded(MediaPlayer player, PowerManager.WakeLock wakeLock) {
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(host.vibrator().isVibrating());
        assertFalse(wakeLock.isHeld());
        Notification ended = shadowOf(host.notifications).getNotification(4107);
        assertEquals("Lokal TEST avsluttet. Ingen alarm er utløst.", ended.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, ended.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals(Notification.FLAG_AUTO_CANCEL, ended.flags & Notification.FLAG_AUTO_CANCEL);
        assertNull(host.service);
    }

    @Test public void localTestAlarmsInTheForeground() {
        LocalTestAlarmService service = start();
        assertEquals(4107, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Lokal TEST – lyd i høyst 60 sekunder.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.FLAG_ONGOING_EVENT, notification.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals("Stopp testalarm", notification.actions[0].title.toString());
        assertTrue(service.player.isPlaying());
        assertTrue(service.player.isLooping());
        assertTrue(host.vibrator().isVibrating());
        // The vibration waveform starts with no delay, and a repeat index of 0 loops it from the
        // start.
        assertArrayEquals(new long[]{0, 350, 650, 350, 650}, host.vibrator().getPattern());
        assertEquals(0, host.vibrator().getRepeat());
        assertEquals(VibrationAttributes.USAGE_NOTIFICATION,
                ((VibrationAttributes) host.vibrator().getVibrationAttributesFromLastVibration()).getUsage());
        assertTrue(service.wakeLock.isHeld());
        MediaPlayer player = service.player;
        // A second showLocalTest while the test runs still answers "shown" but keeps the same
        // player, so the sound is not started twice.
        assertEquals("shown", host.call("showLocalTest", null));
        assertSame(player, service.player);
    }

    @Test public void stopFromTheDartSideOrTheNotification() throws Exception {
        LocalTestAlarmService service = start();
        MediaPlayer player = service.player;
        PowerManager.WakeLock wakeLock = service.wakeLock;
        assertEquals("stopped", host.call("stopLocalTest", null));
        assertEnded(player, wakeLock);
        service = start();
        player = service.player;
        wakeLock = service.wakeLock;
        host.action(4107);
        assertEnded(player, wakeLock);
    }

    /**
     * stopLocalTest with no test running, and a start intent with an unknown action, each answer
     * or settle without posting anything; the service stops itself and Host destroys it.
     */
    @Test public void stopWithNoTestOrAnUnknownActionOnlyStopsTheService() {
        host.launch();
        assertEquals("stopped", host.call("stopLocalTest", null));
        host.app.startService(new Intent(host.app, LocalTestAlarmService.class).setAction("other"));
        host.settle();
        assertNull(host.service);
        assertEquals(0, host.notifications.getActiveNotifications().length);
    }

    /**
     * The limit falls at exactly 60 seconds: after 59 seconds the test still runs, and one more
     * second ends it.
     */
    @Test public void testEndsAfterSixtySeconds() {
        LocalTestAlarmService service = start();
        MediaPlayer player = service.player;
        PowerManager.WakeLock wakeLock = service.wakeLock;
        host.waitSeconds(59);
        assertTrue(service.running);
        assertTrue(wakeLock.isHeld());
        host.waitSeconds(1);
        assertEnded(player, wakeLock);
    }

    /**
     * Each case starts a fresh test and stops it again in the helper. Vibrate ringer mode gives
     * vibration only, and so does normal mode with a notification volume of 0. Silent mode, the
     * priority interruption filter and a low-importance alarm channel give neither sound nor
     * vibration. Setting the interruption filter needs notification policy access granted first.
     */
    @Test public void soundAndVibrationFollowRingerInterruptionsAndChannel() {
        AudioManager audio = host.app.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertVibratesOnly(start());
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
        assertVibratesOnly(start());
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertSilent(start());
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        shadowOf(host.notifications).setNotificationPolicyAccessGranted(true);
        host.notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        assertSilent(start());
        host.notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        host.setAlarmChannel(NotificationManager.IMPORTANCE_LOW);
        assertSilent(start());
    }

    private void assertVibratesOnly(LocalTestAlarmService service) {
        assertNull(service.player);
        assertTrue(host.vibrator().isVibrating());
        host.call("stopLocalTest", null);
    }

    /**
     * Even with no sound and no vibration, the service still holds its wake lock while the test
     * runs.
     */
    private void assertSilent(LocalTestAlarmService service) {
        assertNull(service.player);
        assertFalse(host.vibrator().isVibrating());
        assertTrue(service.wakeLock.isHeld());
        host.call("stopLocalTest", null);
    }
}
