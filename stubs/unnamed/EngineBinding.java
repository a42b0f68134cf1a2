// Stand-in for the Flutter engine as the host activity hands it to the app: whether its plugins
// are registered, and the Dart executor's messenger.
package unnamed;

public final class EngineBinding {

    public static final class Executor {
        public final BinaryMessenger messenger = new BinaryMessenger();
    }

    public final Executor executor = new Executor();
    public boolean pluginsRegistered;
}
