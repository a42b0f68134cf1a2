// Stand-in for the Flutter engine's messenger: it carries method calls by channel name between the
// Dart side and Android as plain objects, with no codec.
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public final class BinaryMessenger {

    final Map<String, MethodCallHandler> handlers = new HashMap<>();
    /** The Dart side's receiver of the calls that Android sends it, with their callbacks. */
    public BiConsumer<MethodCall, MethodResult> dartSide;

    /** A call from the Dart side on the named channel. */
    public void callFromDart(String channelName, MethodCall call, MethodResult result) {
        MethodCallHandler handler = handlers.get(channelName);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, result);
        } catch (RuntimeException exception) {
            result.error("error", exception.toString(), null);
        }
    }

    void callToDart(MethodCall call, MethodResult callback) {
        if (dartSide != null) dartSide.accept(call, callback);
    }
}
