/*
 * Decides for each target, from its id, a structure supplier, its index entry and a flag, whether
 * it is a hit, throwing FilterException on failure.
 */
package beldetia.jchem.base.search.filter;

import beldetia.jchem.db.index.MolIndexEntry;

import com.beldetia.search.model.ChemicalStructure;

import java.util.function.Supplier;

public interface SearchFilter {

    SearchFilterResult accept(
            int cdId, 
            Supplier<ChemicalStructure> target, 
            MolIndexEntry targetMolIndexEntry,
            boolean isNonHitCollected) throws FilterException;

}
