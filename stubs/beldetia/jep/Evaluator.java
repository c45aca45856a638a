/*
 * Stand-in for the chemistry toolkit's Chemical Terms evaluator (not part of this program): a
 * small expression language on CDK descriptors.
 */
package beldetia.jep;

import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.ParseException;

/**
 * Compiles Chemical Terms expressions.
 * <p>
 * An expression combines numbers, strings ('...' or "..."), {@code true}/{@code false} and
 * function calls with {@code + - * / % ^}, the comparisons {@code < <= > >= == != =} and the
 * logical operators {@code && || !} (also {@code and or not}). Functions of the molecule:
 * {@code mass()}, {@code exactMass()}, {@code formula()}, {@code atomCount()} (every atom, the
 * implicit hydrogens included), {@code atomCount("N")} (atoms of one element),
 * {@code heavyAtomCount()}, {@code bondCount()}, {@code logp()} (XLogP),
 * {@code rotatableBondCount()}, {@code donorCount()}, {@code acceptorCount()},
 * {@code ringCount()}, {@code aromaticRingCount()}, {@code tpsa()}, {@code fragmentCount()},
 * {@code match("SMARTS")} and {@code field("name")} (a property of the molecule); and
 * {@code abs(x)}, {@code min(x, y)}, {@code max(x, y)}.
 */
public class Evaluator {

    /**
     * @param expression the expression
     * @param contextClass the context type the expression is evaluated in
     * @param <C> the context type
     * @return the compiled expression
     * @throws ParseException if the expression is not valid
     */
    public <C extends MolContext> ChemJEP<C> compile(String expression, Class<C> contextClass) throws ParseException {
        if (expression == null || expression.trim().isEmpty()) {
            throw new ParseException("Empty Chemical Terms expression");
        }
        return new ChemJEP<>(expression, new ExpressionParser(expression).parse());
    }
}
