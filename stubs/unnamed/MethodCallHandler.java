// Stand-in for the handler of a Flutter method channel.
package unnamed;

public interface MethodCallHandler {

    void onMethodCall(MethodCall call, MethodResult result);
}
