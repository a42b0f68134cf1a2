package unnamed;

/** Called before a notification builder is made on Android O and later. */
public final class NotificationChannels {

    public static void prepare() {
    }
}
