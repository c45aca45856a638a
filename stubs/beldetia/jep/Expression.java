/*
 * Part of the stand-in for the chemistry toolkit's Chemical Terms (not part of this program): a
 * node of a compiled expression.
 */
package beldetia.jep;

import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

/**
 * A compiled (sub)expression.
 */
interface Expression {

    /**
     * @param mol the molecule
     * @return the value: a Boolean, an Integer, a Double or a String
     * @throws ParseException if the value cannot be computed
     */
    Object evaluate(Molecule mol) throws ParseException;

    static boolean toBoolean(Object value) throws ParseException {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        throw new ParseException("Not a boolean value: " + value);
    }

    static double toDouble(Object value) throws ParseException {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                // reported below
            }
        }
        throw new ParseException("Not a number: " + value);
    }
}
