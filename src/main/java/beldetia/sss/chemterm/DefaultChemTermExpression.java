package beldetia.sss.chemterm;

import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.struc.Molecule;

/**
 * Chemical Terms expression compiled by the Chemical Terms {@link Evaluator} and evaluated on the
 * target molecule.
 * <p>
 * The expression refers to the target. An expression naming the search hit ("hit") cannot be
 * evaluated without one, so {@link #evaluate(Molecule, Molecule)} reports that with a
 * {@link MissingHitArgumentException}. The expression is compiled when the object is made, so a
 * syntax error is reported at once (and not as an evaluation failure, which a search may be set
 * to ignore).
 */
public class DefaultChemTermExpression extends ChemTermExpression {

    private final String expression;
    private final ChemJEP<MolContext> jep;
    /**
     * Created on first evaluation and reused. It holds the current target, which is why evaluateOn
     * is synchronized.
     */
    private MolContext context;

    /**
     * @param expression the Chemical Terms expression
     * @param config the Chemical Terms configuration (file name or XML), may be null; the
     *        standard function set is used
     * @throws IllegalArgumentException if the expression cannot be compiled
     */
    public DefaultChemTermExpression(String expression, Object config) {
        this.expression = expression;
        // A null or blank expression leaves jep null, and every target then passes the filter.
        if (expression == null || expression.trim().isEmpty()) {
            this.jep = null;
            return;
        }
        try {
            this.jep = new Evaluator().compile(expression, MolContext.class);
        } catch (Exception e) {
            throw new IllegalArgumentException(
                    "Invalid Chemical Terms expression '" + expression + "': " + e.getMessage(), e);
        }
    }

    @Override
    public boolean evaluate(Molecule target) throws ChemTermEvaluationException {
        return evaluateOn(target);
    }

    @Override
    public boolean evaluate(Molecule query, Molecule target)
            throws ChemTermEvaluationException, MissingHitArgumentException {
        if (usesHit()) {
            throw new MissingHitArgumentException("The expression needs a search hit: " + expression);
        }
        return evaluateOn(target);
    }

    @Override
    public boolean evaluate(Molecule query, Molecule target, int[] hit)
            throws ChemTermEvaluationException {
        return evaluateOn(target);
    }

    private boolean usesHit() {
        // A whole-word match: "hit" anywhere counts, even inside quoted text, but "hits" does not;
        // (?s) lets the match span lines.
        return expression != null && expression.matches("(?s).*\\bhit\\b.*");
    }

    /**
     * Synchronized because all calls share one context; concurrent calls would otherwise overwrite
     * each other's target before evaluating.
     */
    private synchronized boolean evaluateOn(Molecule target) throws ChemTermEvaluationException {
        if (jep == null) {
            return true;
        }
        try {
            if (context == null) {
                context = new MolContext();
            }
            context.setMolecule(target);
            return jep.evaluate_boolean(context);
        } catch (Exception e) {
            throw new ChemTermEvaluationException(
                    "Cannot evaluate Chemical Terms expression '" + expression + "': " + e.getMessage(), e);
        }
    }
}
