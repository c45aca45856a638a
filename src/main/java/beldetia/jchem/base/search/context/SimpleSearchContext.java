/*
 * Keeps the target's index entry in memory, so the id and extra information inherited from
 * SearchContext come from it without a store lookup.
 */
package beldetia.jchem.base.search.context;

import beldetia.jchem.db.index.MolIndexEntry;

/**
 * A search context that holds its index entry directly.
 */
public class SimpleSearchContext extends SearchContext {

    private final MolIndexEntry targetIndexEntry;

    public SimpleSearchContext(ConfigurationContext configContext, MolIndexEntry targetIndexEntry) {
        this.targetIndexEntry = targetIndexEntry;
    }

    @Override
    public MolIndexEntry getTargetIndexEntry() {
        // Always the entry given at construction.
        return targetIndexEntry;
    }
}
