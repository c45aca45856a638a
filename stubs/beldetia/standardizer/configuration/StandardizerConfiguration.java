/*
 * Stand-in for the chemistry toolkit's standardizer configuration (not part of this program):
 * the list of actions a configuration names.
 */
package beldetia.standardizer.configuration;

import java.util.Collections;
import java.util.List;

import beldetia.standardizer.StandardizerAction;

/**
 * A standardizer configuration: its actions, in order.
 */
public class StandardizerConfiguration {

    private final List<StandardizerAction> actions;
    private final String source;

    /**
     * @param actions the actions, in order
     * @param source the configuration text the actions were read from
     */
    public StandardizerConfiguration(List<StandardizerAction> actions, String source) {
        this.actions = Collections.unmodifiableList(actions);
        this.source = source;
    }

    /** @return the actions, in order (read-only) */
    public List<StandardizerAction> getActions() {
        return actions;
    }

    /** @return the configuration text */
    @Override
    public String toString() {
        return source;
    }
}
