// Stand-in for a Flutter method call: h is the method name, i the arguments.
package unnamed;

public final class m30 {

    public final String h;
    public final Object i;

    public m30(String method, Object arguments) {
        h = method;
        i = arguments;
    }
}
