package beldetia.jchem.db;

/**
 * Signals that more searches were started in a period than allowed. It is unchecked: the
 * search code passes it on without declaring it.
 */
public class MaxSearchFrequencyExceededException extends RuntimeException {

    /**
     * The class has only the default constructor, so instances carry no message or cause.
     */
    private static final long serialVersionUID = 1L;
}
