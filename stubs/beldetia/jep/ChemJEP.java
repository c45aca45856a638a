/*
 * Stand-in for the chemistry toolkit's compiled Chemical Terms expression (not part of this
 * program).
 */
package beldetia.jep;

import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.ParseException;

/**
 * A compiled Chemical Terms expression, made by {@link Evaluator#compile(String, Class)}.
 *
 * @param <C> the context type
 */
public class ChemJEP<C extends MolContext> {

    private final String expression;
    private final Expression root;

    ChemJEP(String expression, Expression root) {
        this.expression = expression;
        this.root = root;
    }

    /**
     * @param context the context holding the molecule
     * @return the value: a Boolean, an Integer, a Double or a String
     * @throws ParseException if the expression cannot be evaluated on the molecule
     */
    public Object evaluate(C context) throws ParseException {
        if (context.getMolecule() == null) {
            throw new ParseException("No molecule to evaluate '" + expression + "' on");
        }
        try {
            return root.evaluate(context.getMolecule());
        } catch (RuntimeException e) {
            // a calculation that fails on this structure (e.g. an atom CDK cannot type)
            throw new ParseException("Cannot evaluate '" + expression + "': " + e);
        }
    }

    /**
     * @param context the context holding the molecule
     * @return the value as a boolean (a number is true when it is not zero)
     * @throws ParseException if the expression cannot be evaluated or its value is no boolean
     */
    public boolean evaluate_boolean(C context) throws ParseException {
        return Expression.toBoolean(evaluate(context));
    }
}
