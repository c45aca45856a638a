/*
 * Chemical terms filter whose expression is evaluated on the fixed query molecule together with
 * each target; the expression is built once from the filter options, and the query is kept for
 * every call.
 */
package beldetia.jchem.base.search.filter.chemterm;

import beldetia.sss.chemterm.ChemTermEvaluationException;
import beldetia.sss.chemterm.ChemTermExpression;
import beldetia.sss.chemterm.DefaultChemTermExpression;
import beldetia.sss.chemterm.MissingHitArgumentException;
import beldetia.sss.search.options.ChemTermsFilterOption;
import beldetia.struc.Molecule;

public class TargetQueryDependentChemTermFilter extends AbstractChemTermFilter {

    private final ChemTermExpression chemTermFilter;
    private final Molecule query;
    
    public TargetQueryDependentChemTermFilter(
            ChemTermsFilterOption chemTermsFilterOptions,
            Molecule query, 
            ChemTermSubstitution ctSubstitution) {
        super(chemTermsFilterOptions.isIgnoreCTExceptions(), ctSubstitution);
        this.query = query;
        chemTermFilter = new DefaultChemTermExpression(
                chemTermsFilterOptions.getChemTermsFilter(), 
                chemTermsFilterOptions.getChemTermsFilterConfig());
    }

    @Override
    protected boolean evaluateChemTermExpression(Molecule target) throws ChemTermEvaluationException {
        try {
            return chemTermFilter.evaluate(query, target);
        } catch (MissingHitArgumentException e) {
            return true;
        }
    }

}
