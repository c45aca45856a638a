package beldetia.descriptors;

import com.beldetia.common.annotations.PublicApi;

/**
 * Exception class for errors occurred while using a {@link MDWriter}.
 */
@PublicApi
public class MDWriterException extends Exception {
	/**
	 * Creates a new exception with a default error message.
	 */
	public MDWriterException() {
		// Default message for failures where no more specific text is given.
		super("An error occurred in MolecularDescriptorWriter");
	}
	
	/**
	 * Creates a new exception with the custom error message.
	 * @param msg specific error message
	 */
	public MDWriterException(String msg) {
		super(msg);
	}
	
	/**
	 * Creates a new exception with the custom error message.
	 * @param msg specific error message
	 * @param cause the cause of the error
	 */
	public MDWriterException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
