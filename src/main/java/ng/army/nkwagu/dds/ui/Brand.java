package ng.army.nkwagu.dds.ui;

/**
 * Every name the operator sees, in one place.
 */
public final class Brand {

    /** The deploying unit. */
    public static final String UNIT = "Nkwagu Cantonment";

    /** The product name. */
    public static final String PRODUCT = "Duty Detailing System";

    /** Short form of the product name. */
    public static final String SHORT = "Nkwagu DDS";

    /** The issuer name. */
    public static final String ISSUER = "Nkwagu DDS";

    /**
     * Holds constants only and is never instantiated.
     */
    private Brand() {
    }
}
