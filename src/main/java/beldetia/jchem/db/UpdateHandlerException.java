/*
 * Checked exception whose message also reports every cause in its chain.
 */
package beldetia.jchem.db;

import com.beldetia.common.annotations.PublicApi;

/**
 * Exception thrown by update handlers.
 */
@PublicApi
public class UpdateHandlerException extends Exception {

    private static final long serialVersionUID = -8755169336283449997L;

    public UpdateHandlerException() {
        super();
    }

    public UpdateHandlerException(String message) {
        super(message);
    }

    public UpdateHandlerException(String message, Throwable cause) {
        super(message, cause);
    }

    public UpdateHandlerException(Throwable cause) {
        super(cause);
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        // Appends each cause's message, or its class name when that is null. For example, "save
        // failed" with an IOException cause that has no message gives "save failed\nCaused
        // by:\njava.io.IOException". A null own message prints as "null".
        for (Throwable cause = getCause(); cause != null; cause = cause.getCause()) {
            String cM = cause.getMessage();
            message += "\nCaused by:\n" + (cM == null ? cause.getClass().getName() : cM);
        }
        return message;
    }
}
