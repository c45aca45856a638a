/*
 * Stand-in for the chemistry toolkit's query bond (not part of this program): a bond that
 * carries a query string.
 */
package beldetia.struc;

import org.openscience.cdk.interfaces.IBond;

/**
 * A bond with a query feature, as read from SMARTS.
 */
public class QueryBond extends MolBond {

    QueryBond(IBond bond, Molecule parent) {
        super(bond, parent);
    }

    /** @param querystr the query string, null for none */
    public void setQuerystr(Object querystr) {
        setQuerystrValue(querystr == null ? null : querystr.toString());
    }
}
