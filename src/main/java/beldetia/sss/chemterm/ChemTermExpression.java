package beldetia.sss.chemterm;

import beldetia.struc.Molecule;

/**
 * A Chemical Terms expression evaluated as a filter condition on search targets.
 */
public abstract class ChemTermExpression {

    /**
     * Evaluates the expression on the target alone.
     *
     * @param target the target structure
     * @return the boolean value of the expression
     * @throws ChemTermEvaluationException if the expression cannot be evaluated
     */
    public abstract boolean evaluate(Molecule target) throws ChemTermEvaluationException;

    /**
     * Evaluates the expression with the query and the target.
     *
     * @param query the query structure
     * @param target the target structure
     * @return the boolean value of the expression
     * @throws ChemTermEvaluationException if the expression cannot be evaluated
     * @throws MissingHitArgumentException if the expression needs a search hit
     */
    public abstract boolean evaluate(Molecule query, Molecule target)
            throws ChemTermEvaluationException, MissingHitArgumentException;

    /**
     * Evaluates the expression with the query, the target and one hit of the query in the target.
     *
     * @param query the query structure
     * @param target the target structure
     * @param hit the target atom indexes matched by the query atoms
     * @return the boolean value of the expression
     * @throws ChemTermEvaluationException if the expression cannot be evaluated
     */
    public abstract boolean evaluate(Molecule query, Molecule target, int[] hit)
            throws ChemTermEvaluationException;
}
