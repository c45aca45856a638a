/*
 * Accepts every target by returning HIT whatever the arguments; Filters recognises the shared
 * INSTANCE by reference and drops it when combining filters with AND.
 */
package beldetia.jchem.base.search.filter;

import beldetia.jchem.db.index.MolIndexEntry;

import com.beldetia.search.model.ChemicalStructure;

import java.util.function.Supplier;

public class NullSearchFilter implements SearchFilter {
    
    public static final NullSearchFilter INSTANCE = new NullSearchFilter();
    
    @Override
    public SearchFilterResult accept(int cdId, Supplier<ChemicalStructure> target, MolIndexEntry targetMolIndexEntry, boolean isNonHitCollected) throws FilterException {
        return SearchFilterResult.HIT;
    }
}
