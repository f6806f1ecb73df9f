package ng.army.nkwagu.dds.remote;

/**
 * The body of a failed remote call.
 *
 * <p>{@link #message()} is the sentence shown to the user. {@link #kind()} lets the client tell
 * apart the failures it must treat differently — in particular {@code SessionExpiredException},
 * which sends the app back to the login page, and {@code AccessDeniedException}, which does not.
 */
public record RpcError(String kind, String message) {

    /** {@code AccessDeniedException}: the signed-in account lacks the permission. */
    public static final String ACCESS_DENIED = "ACCESS_DENIED";
    /** {@link IllegalArgumentException}: the request was refused on its content. */
    public static final String INVALID = "INVALID";
    /** {@link IllegalStateException}: the request conflicts with the current state. */
    public static final String STATE = "STATE";
    /** The session is not valid. */
    public static final String UNAUTHENTICATED = "UNAUTHENTICATED";
    /** Too many attempts. */
    public static final String RATE_LIMITED = "RATE_LIMITED";
    /** An unexpected server-side fault. */
    public static final String SERVER = "SERVER";
    /** The endpoint does not exist. */
    public static final String NOT_FOUND = "NOT_FOUND";
}
