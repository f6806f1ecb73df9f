package ng.army.nkwagu.dds.service;

/**
 * Thrown when a signed-in user tries an action their role does not permit.
 */
public class AccessDeniedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so Guard can throw it from inside db.tx lambdas without declaring it.
     */
    public AccessDeniedException(String message) {
        super(message);
    }
}
