package beldetia.sss.search.extended.util;

import beldetia.standardizer.Standardizer;
import beldetia.standardizer.StandardizerAction;
import beldetia.standardizer.actions.MapReactionAction;
import beldetia.standardizer.configuration.StandardizerConfiguration;

import com.beldetia.search.AromatizationMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * Standardizer helpers of the search.
 */
public final class StandardizerUtil {

    /** The standardizer configuration of tables without their own: aromatization. */
    public static final StandardizerConfiguration DEFAULT_STANDARDIZER_CONFIG =
            new Standardizer("aromatize").getConfiguration();

    private StandardizerUtil() {
    }

    /**
     * Checks that a standardizer can be used for structure tables.
     *
     * @param standardizer the standardizer
     * @throws IllegalArgumentException if it has no actions
     */
    public static void checkStandardizer(Standardizer standardizer) {
        // A null standardizer or configuration is rejected as well, with the same message.
        if (standardizer == null || standardizer.getConfiguration() == null
                || standardizer.getConfiguration().getActions().isEmpty()) {
            throw new IllegalArgumentException("The standardizer configuration has no actions.");
        }
    }

    /**
     * The standardizer of queries matching a target standardizer: the same actions, except
     * reaction mapping, which only targets need.
     *
     * @param targetStandardizer the standardizer of the targets
     * @return the query standardizer
     */
    public static Standardizer createQueryStandardizer(Standardizer targetStandardizer) {
        StandardizerConfiguration conf = targetStandardizer.getConfiguration();
        List<StandardizerAction> actions = new ArrayList<>();
        for (StandardizerAction a : conf.getActions()) {
            // Every action except reaction mapping is kept, in order.
            if (!(a instanceof MapReactionAction)) {
                actions.add(a);
            }
        }
        // Nothing was removed, so a copy of the target standardizer is used as it is.
        if (actions.size() == conf.getActions().size()) {
            return new Standardizer(targetStandardizer);
        }
        return new Standardizer(new StandardizerConfiguration(actions, conf.toString()));
    }

    /**
     * @param standardizer a target standardizer, or null (structures are then only aromatized)
     * @return {@link AromatizationMethod#GENERAL} if the standardizer aromatizes, else
     *         {@link AromatizationMethod#NONE}
     */
    public static AromatizationMethod getAromatizationMethod(Standardizer standardizer) {
        // Null means structures are only aromatized, so aromatization applies.
        if (standardizer == null) {
            return AromatizationMethod.GENERAL;
        }
        for (StandardizerAction a : standardizer.getConfiguration().getActions()) {
            // Actions are matched by their lowercase string form.
            String id = String.valueOf(a).toLowerCase();
            // "dearomatize" contains "aromatize", so it has to be excluded explicitly.
            if (id.contains("aromatize") && !id.contains("dearomatize")) {
                return AromatizationMethod.GENERAL;
            }
        }
        return AromatizationMethod.NONE;
    }
}
