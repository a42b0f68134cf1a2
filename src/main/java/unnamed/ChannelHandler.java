/*
 * Hands each method-channel call to a handler chosen by a kind number fixed at construction. Only
 * kind 6 is handled: it casts the target to MainActivity and passes the call and result on, and
 * any other kind leaves the call unanswered.
 */
package unnamed;

import eu.obvivo.obvivo_mobile.MainActivity;

/** The method channel's handler; kind 6 hands each call to MainActivity. */
public final class ChannelHandler implements MethodCallHandler {

    private final int kind;
    private final Object target;

    public ChannelHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override public void onMethodCall(MethodCall call, MethodResult result) {
        switch (kind) {
            case 6:
                MainActivity.handleMethodCall((MainActivity) target, call, result);
                break;
        }
    }
}
