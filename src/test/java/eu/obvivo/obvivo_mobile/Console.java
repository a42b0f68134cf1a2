/*
 * Runs the app under Robolectric as a single JUnit test that reads commands from standard input
 * until it ends. Each line is split into a command word and the rest. The rest is passed to Host,
 * either as extras, an id, seconds or JSON arguments for a channel method. After every line,
 * report prints what changed: answers and calls to Dart since the last line, notifications posted,
 * replaced or removed since the last report, and the test service's sound, vibration and wake-lock
 * state.
 */
package eu.obvivo.obvivo_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and lets a person drive it from standard input, a command a
 * line (README). Host plays Android's part; this prints what the person and the Dart side see.
 */
@RunWith(RobolectricTestRunner.class)
public class Console {

    /**
     * Runs drive through JUnitCore so Robolectric sets up the environment, prints each failure's
     * trace and exits 0 only on success.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Console.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Host host = new Host();
    /**
     * Notification text by id as of the previous report, used to print only the differences.
     */
    private Map<Integer, String> shown = new TreeMap<>();

    @Test public void drive() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("ready: launch, close, <method> [json], tap <id>, action <id>, allow, deny, wait <s>");
        for (String line; (line = in.readLine()) != null; ) {
            // A limit of 2 keeps JSON arguments with spaces in one piece; for "wait 5", words[0]
            // is "wait" and rest is "5".
            String[] words = line.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            try {
                run(words[0], rest);
            } catch (Exception exception) {
                System.out.println("! " + exception);
            }
            report();
        }
    }

    private void run(String command, String rest) throws Exception {
        switch (command) {
            case "":
                return;
            case "launch":
                // For "launch type=alarm_test", the '=' turns into a space, giving {"type",
                // "alarm_test"}, which Host pairs into one string extra.
                host.launch(rest.isEmpty() ? new String[0] : rest.replace('=', ' ').split("\\s+"));
                return;
            case "close":
                host.close();
                return;
            case "tap":
                host.tap(Integer.parseInt(rest));
                return;
            case "action":
                host.action(Integer.parseInt(rest));
                return;
            case "allow":
            case "deny":
                if (!host.answerPermission(command.equals("allow"))) System.out.println("no permission dialog open");
                return;
            case "wait":
                host.waitSeconds(Long.parseLong(rest));
                return;
            default:
                // Any other word is taken as a channel method name, and its arguments are parsed
                // as a JSON value, or null when none are given.
                if (host.activity == null) throw new IllegalStateException("the app is not open: launch it");
                Object arguments = rest.isEmpty() ? null : new JSONTokener(rest).nextValue();
                // Host.call gives null when the handler has not answered yet; a later report
                // prints the answer once it arrives.
                if (host.call(command, arguments) == null) System.out.println("no answer yet");
        }
    }

    private void report() {
        for (String answer : host.answers) System.out.println("answer: " + answer);
        host.answers.clear();
        for (String method : host.toDart) System.out.println("to Dart: " + method);
        host.toDart.clear();
        Map<Integer, String> now = new TreeMap<>();
        // Each active notification becomes one line of text: its title and text, whether it is
        // ongoing, and its action titles.
        for (StatusBarNotification posted : host.notifications.getActiveNotifications()) {
            Notification n = posted.getNotification();
            StringBuilder text = new StringBuilder(n.extras.getString(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getString(Notification.EXTRA_TEXT));
            if ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0) text.append(", ongoing");
            if (n.actions != null) for (Notification.Action action : n.actions) text.append(", action \"").append(action.title).append('"');
            now.put(posted.getId(), text.toString());
        }
        for (Map.Entry<Integer, String> entry : now.entrySet()) {
            String before = shown.get(entry.getKey());
            // Only a change in that line counts, so a notification reposted with the same content
            // is not printed again.
            if (!entry.getValue().equals(before)) {
                System.out.println("notification " + entry.getKey() + (before == null ? " posted: " : " replaced: ") + entry.getValue());
            }
        }
        for (Integer id : shown.keySet()) if (!now.containsKey(id)) System.out.println("notification " + id + " removed");
        shown = now;
        // host.service is null once Host.settle has destroyed a service that stopped itself.
        LocalTestAlarmService service = host.service == null ? null : host.service.get();
        System.out.println(service == null ? "test service: not running" : "test service: running"
                + (service.player != null && service.player.isPlaying() ? ", sound playing" : ", no sound")
                + (host.vibrator().isVibrating() ? ", vibrating" : ", not vibrating")
                + (service.wakeLock != null && service.wakeLock.isHeld() ? ", wake lock held" : ", no wake lock"));
    }
}
