/*
 * Chemical terms filter whose expression sees only the target: the expression text and
 * configuration come from the filter options, and evaluation gets the target molecule after the
 * base class has added the substituted values.
 */
package beldetia.jchem.base.search.filter.chemterm;

import beldetia.sss.chemterm.ChemTermEvaluationException;
import beldetia.sss.chemterm.ChemTermExpression;
import beldetia.sss.chemterm.DefaultChemTermExpression;
import beldetia.sss.search.options.ChemTermsFilterOption;
import beldetia.struc.Molecule;

public class TargetDependentChemTermFilter extends AbstractChemTermFilter {

    private final ChemTermExpression chemTermExpression;

    public TargetDependentChemTermFilter(
            ChemTermsFilterOption chemTermsFilterOptions, 
            ChemTermSubstitution ctSubstitution) {
        // The options' ignore flag decides whether an expression evaluation error rejects the
        // target or fails the search, as handled in the base accept.
        super(chemTermsFilterOptions.isIgnoreCTExceptions(), ctSubstitution);

        this.chemTermExpression = new DefaultChemTermExpression(
                chemTermsFilterOptions.getChemTermsFilter(), 
                chemTermsFilterOptions.getChemTermsFilterConfig());
    }

    @Override
    protected boolean evaluateChemTermExpression(Molecule target) throws ChemTermEvaluationException {
        return chemTermExpression.evaluate(target);
    }

}
