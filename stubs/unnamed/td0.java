// Stand-in for a Flutter method channel: a name on the engine's messenger.
package unnamed;

public final class td0 {

    private final yu messenger;
    private final String name;

    public td0(yu messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler for calls from the Dart side. */
    public void w(MethodCallHandler handler) {
        messenger.handlers.put(name, handler);
    }

    /** Sends a call to the Dart side; the callback may be null. */
    public void q(String method, Object arguments, MethodResult callback) {
        messenger.callToDart(new m30(method, arguments), callback);
    }
}
