package unnamed;

public final class ErrorReporter {

    /** Reached for arguments of an unexpected type: fails as a bad cast of them would. */
    public static void report() {
        throw new ClassCastException("arguments are neither a Map nor a JSONObject");
    }
}
