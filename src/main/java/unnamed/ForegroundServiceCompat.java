package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/** Foreground start on Android Q and later, with the service type that the manifest declares. */
public final class ForegroundServiceCompat {

    public static void startForeground(Service service, Notification notification) {
        // Notification id 4107 is reused when the test's final notification replaces this one.
        service.startForeground(4107, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }
}
