// Stand-in for a Flutter method channel: a name on the engine's messenger.
package unnamed;

public final class MethodChannel {

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler for calls from the Dart side. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.handlers.put(name, handler);
    }

    /** Sends a call to the Dart side; the callback may be null. */
    public void invokeMethod(String method, Object arguments, MethodResult callback) {
        messenger.callToDart(new MethodCall(method, arguments), callback);
    }
}
