package beldetia.sss.formula;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Search by molecular formula: compares the element counts of a query formula with those of
 * target formulas.
 * <ul>
 * <li>{@link #EXACT}: the same elements with the same counts;</li>
 * <li>{@link #EXACT_SUBFORMULA}: the query elements with the same counts, the target may have
 * further elements;</li>
 * <li>{@link #SUBFORMULA}: every query element at least as many times in the target.</li>
 * </ul>
 */
public class FormulaSearch {

    /** Exact formula match. */
    public static final int EXACT = 1;

    /** Exact counts of the query elements. */
    public static final int EXACT_SUBFORMULA = 2;

    /** The query formula is contained in the target formula. */
    public static final int SUBFORMULA = 3;

    /**
     * An element symbol (capital letter, optional lower-case letter) and an optional count; text
     * between matches is skipped.
     */
    private static final Pattern ELEMENT = Pattern.compile("([A-Z][a-z]?)(\\d*)");

    private Map<String, Integer> query = new TreeMap<>();
    private Map<String, Integer> target = new TreeMap<>();
    /**
     * Any value other than SUBFORMULA or EXACT_SUBFORMULA is treated as EXACT by isMatching.
     */
    private int searchType = EXACT;

    /**
     * @param formula the query formula, e.g. "C6H6O"
     */
    public void setQuery(String formula) {
        query = parse(formula);
    }

    /**
     * @param searchType {@link #EXACT}, {@link #EXACT_SUBFORMULA} or {@link #SUBFORMULA}
     */
    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }

    /**
     * @param formula the target formula
     */
    public void setTarget(String formula) {
        target = parse(formula);
    }

    /**
     * @return true if the target formula matches the query formula
     */
    public boolean isMatching() {
        switch (searchType) {
            case SUBFORMULA:
                for (Map.Entry<String, Integer> e : query.entrySet()) {
                    // Elements absent from the target count as 0, so "C6H6O" is contained in
                    // "C7H8O2" but not in "C6H6".
                    if (target.getOrDefault(e.getKey(), 0) < e.getValue()) {
                        return false;
                    }
                }
                return true;
            case EXACT_SUBFORMULA:
                for (Map.Entry<String, Integer> e : query.entrySet()) {
                    // Boxed Integers are compared with equals, because == would compare references
                    // for counts outside the small-integer cache.
                    if (!target.getOrDefault(e.getKey(), 0).equals(e.getValue())) {
                        return false;
                    }
                }
                return true;
            default:
                // TreeMap equality ignores key order, so "OH2" equals "H2O".
                return query.equals(target);
        }
    }

    private static Map<String, Integer> parse(String formula) {
        Map<String, Integer> counts = new TreeMap<>();
        // A null formula gives an empty map; an empty query then passes SUBFORMULA and
        // EXACT_SUBFORMULA for every target.
        if (formula == null) {
            return counts;
        }
        // Whitespace, dots, plus and minus signs are removed first, so "C2H5 OH" is read as
        // "C2H5OH".
        Matcher m = ELEMENT.matcher(formula.replaceAll("[\\s.+\\-]", ""));
        while (m.find()) {
            // A missing count means 1; a count beyond int range throws NumberFormatException.
            int n = m.group(2).isEmpty() ? 1 : Integer.parseInt(m.group(2));
            // Repeated elements add up: "CH3CH2OH" gives C2 H6 O1.
            counts.merge(m.group(1), n, Integer::sum);
        }
        return counts;
    }
}
