package beldetia.descriptors;

import com.beldetia.common.annotations.PublicApi;

/**
 * MDReaderException is the base class for all exceptions that are thrown by {@link MDReader} methods.
 * When a situation occurs that the current parse cannot continue, this exception is thrown.<br><br>
 *
 * MDReaderException is a checked exception that extends {@link Exception} class so the java exception mechanism must be used.
 *
 */
@PublicApi
public class MDReaderException extends Exception {

  /**
   * Creates a new MDReaderException with a default detail message.
   */
  public MDReaderException() {
    // Fixed message used when no detail is available.
    super("An error occurred in MDReader");
  }


  /**
   * Creates a new MDReaderException with a detail message.
   *
   * @param msg informs what happened during the execution
   */
  public MDReaderException(String msg) {
    super(msg);
  }


  /**
   * Creates a new MDReaderException with a detail message and an underlying exception.
   *
   * @param msg   informs what happened during the execution
   * @param cause the underlying exception
   */
  public MDReaderException(String msg, Throwable cause) {
    // The cause is kept so that getCause() can report the underlying failure.
    super(msg, cause);
  }
}
