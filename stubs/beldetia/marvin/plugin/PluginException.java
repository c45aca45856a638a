/*
 * Stand-in for the chemistry toolkit's calculator plugin exception (not part of this program).
 */
package beldetia.marvin.plugin;

/**
 * A calculator plugin could not work on its input.
 */
public class PluginException extends Exception {

    private static final long serialVersionUID = 1L;

    public PluginException(String message) {
        super(message);
    }

    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
