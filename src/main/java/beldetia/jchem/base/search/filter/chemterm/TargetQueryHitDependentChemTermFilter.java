/*
 * Chemical terms filter evaluated per match. It enumerates the query's hits in the target through
 * the caching matcher and evaluates the expression with query, target and one hit at a time. The
 * target is accepted as soon as any hit satisfies the expression.
 */
package beldetia.jchem.base.search.filter.chemterm;

import beldetia.jchem.base.search.filter.match.CachingStructureMatcher;
import beldetia.sss.chemterm.ChemTermEvaluationException;
import beldetia.sss.chemterm.ChemTermExpression;
import beldetia.sss.chemterm.DefaultChemTermExpression;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.options.ChemTermsFilterOption;
import beldetia.struc.Molecule;

import com.beldetia.search.model.MoleculeGraphWrapper;

import java.util.Iterator;

public class TargetQueryHitDependentChemTermFilter extends AbstractChemTermFilter {

    private final ChemTermExpression chemTermFilter;
    private final Molecule query;
    private final CachingStructureMatcher matcher;

    public TargetQueryHitDependentChemTermFilter(
            ChemTermsFilterOption chemTermsFilterOption,
            Molecule query, 
            CachingStructureMatcher matcher,
            ChemTermSubstitution ctSubstitution) {
        super(chemTermsFilterOption.isIgnoreCTExceptions(), ctSubstitution);
        this.query = query;
        this.matcher = matcher;
        chemTermFilter = new DefaultChemTermExpression(chemTermsFilterOption.getChemTermsFilter(), chemTermsFilterOption.getChemTermsFilterConfig());
    }

    @Override
    protected boolean evaluateChemTermExpression(Molecule target) throws ChemTermEvaluationException, SearchException {
        // A new wrapper object is built on every call, so the matcher's reference check always
        // treats it as a new target and starts a fresh hit cache.
        Iterator<SearchHit> matches = matcher.match(new MoleculeGraphWrapper(target));      
        while (matches.hasNext()) {
            SearchHit hit = matches.next();
            if (chemTermFilter.evaluate(query, target, hit.getSingleHit()) ) {
                return true;
            }
        }
        // Also reached when the target has no hits at all, so unmatched targets are rejected.
        return false;
    }
    
}
