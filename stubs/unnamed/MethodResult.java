// Stand-in for the answer to a Flutter method call.
package unnamed;

public interface MethodResult {

    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
