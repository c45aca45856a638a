/*
 * Base for filters that test each target against a chemical terms expression. The final accept
 * first stores the substitution's autocalculated values for the target id as molecule properties.
 * It then lets the subclass evaluate its expression and maps the boolean to a filter result.
 * Evaluation errors become a non-hit or a FilterException, depending on the constructor flag, and
 * close() triggers the cleanup handle registered for the substitution.
 */
package beldetia.jchem.base.search.filter.chemterm;

import beldetia.common.util.ResourceCleaner;
import beldetia.jchem.base.search.filter.FilterException;
import beldetia.jchem.base.search.filter.SearchFilter;
import beldetia.jchem.base.search.filter.SearchFilterResult;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.sss.chemterm.ChemTermEvaluationException;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;

import com.beldetia.search.model.ChemicalStructure;

import java.lang.ref.Cleaner;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

abstract class AbstractChemTermFilter implements SearchFilter, AutoCloseable {

    private final boolean ignoreChemTermException;
    private final ChemTermSubstitution ctSubstitution;
    private final Cleaner.Cleanable ctSubstitutionCleanable;

    protected AbstractChemTermFilter(boolean ignoreChemTermException, ChemTermSubstitution ctSubstitution) {
        super();
        Objects.requireNonNull(ctSubstitution);
        this.ignoreChemTermException = ignoreChemTermException;
        this.ctSubstitution = ctSubstitution;
        // The returned Cleanable is kept so close() can run the registered cleanup; requireNonNull
        // above ensures a substitution is always registered.
        this.ctSubstitutionCleanable = ResourceCleaner.register(this, ctSubstitution);
    }

    @Override
    public final SearchFilterResult accept(
            int cdId, 
            Supplier<ChemicalStructure> target, 
            MolIndexEntry targetMolIndexEntry,
            boolean isNonHitCollected) throws FilterException {
        try {
            applySubstitution(cdId, target.get().asMolecule());
            return SearchFilterResult.fromBoolean(evaluateChemTermExpression(target.get().asMolecule()));
        } catch (ChemTermEvaluationException e) {
            // With the flag set, a target whose expression cannot be evaluated is rejected and the
            // search goes on.
            if (ignoreChemTermException) {
                return SearchFilterResult.NOT_HIT;
            } else {
                throw new FilterException(e);
            }
        } catch (Exception e0) {
            throw new FilterException(e0);
        }
    }

    private void applySubstitution(int cdId, Molecule target) throws PersistenceException {
        List<Object> autoCalcValues = ctSubstitution.getAutcalcValue(cdId);
        for (int ctIdx = 0; ctIdx < autoCalcValues.size(); ctIdx++) {
            Object autoCalcValue = autoCalcValues.get(ctIdx);
            // Keys are the prefix plus the zero-based list index, so the first value, documented
            // as CT1, is stored under the prefix followed by 0; an empty list sets nothing.
            String key = ChemTermSubstitution.SUBSTITUTED_CT_FIELD_PROPERY_PREFIX + ctIdx;
            target.setPropertyObject(key, autoCalcValue);
        }
    }

    /**
     * @param target target to evaluate the expression on
     * @return true if the expression evaluates to true after attributes substitution
     * @throws ChemTermEvaluationException
     * @throws SearchException 
     */
    protected abstract boolean evaluateChemTermExpression(Molecule target) throws ChemTermEvaluationException, SearchException;

    @Override
    public void close() {
        // Cleaner.Cleanable runs its action at most once, so calling close() repeatedly is
        // harmless.
        ctSubstitutionCleanable.clean();
    }

}
