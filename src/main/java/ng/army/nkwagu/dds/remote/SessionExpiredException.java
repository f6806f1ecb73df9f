package ng.army.nkwagu.dds.remote;

/**
 * The server rejected the session token. The UI must drop back to the login page rather than
 * show this as an ordinary failure.
 */
public class SessionExpiredException extends IllegalStateException {
    private static final long serialVersionUID = 1L;

    /**
     * A subclass of IllegalStateException, so catch this before any IllegalStateException handler.
     */
    public SessionExpiredException(String message) {
        super(message);
    }
}
