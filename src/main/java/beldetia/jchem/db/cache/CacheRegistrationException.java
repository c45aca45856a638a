/*
 * Unchecked exception that carries a fixed Reason. The reason's description becomes the exception
 * message, and getReason lets callers branch on the cause without parsing text.
 */
package beldetia.jchem.db.cache;

public class CacheRegistrationException extends RuntimeException {

    public enum Reason {
        CONNECTION_MUST_BE_INTRANSACTION_OR_COMMITTABLE("The connection used to cache registration must be either in transaction or committable or the connection handler must hold sufficient information to open a new connection");

        private final String description;
        Reason(String description) {
            this.description = description;
        }

        public String description() {
            return description;
        }
    }

    private static final long serialVersionUID = 1L;

    private final Reason reason;

    public CacheRegistrationException(Reason reason) {
        // The message is always the enum description, so every instance for the same Reason has
        // identical text.
        super(reason.description());
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
