package ng.army.nkwagu.dds.remote;

/** Something went wrong on the server that was not a decision about this request. */
public class RemoteFailureException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so service interfaces need not declare it.
     */
    public RemoteFailureException(String message) {
        super(message);
    }
}
