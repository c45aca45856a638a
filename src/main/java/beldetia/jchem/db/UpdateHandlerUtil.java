package beldetia.jchem.db;

import beldetia.struc.Molecule;

/**
 * Checks made before a structure is stored in a structure table.
 */
public final class UpdateHandlerUtil {

    /**
     * Only static methods; no instances.
     */
    private UpdateHandlerUtil() {
    }

    /**
     * Tells whether a structure may be stored in a table of the given type: molecule tables
     * (0) take no reactions and no queries, reaction tables (1) take reactions only, the other
     * types take any structure. An empty structure is stored only where allowed.
     *
     * @param mol the structure
     * @param tableType the table type code
     * @param tableName the table name, for the message
     * @param emptyStructuresAllowed whether an empty structure may be stored
     * @return the reason the structure cannot be stored, or <code>null</code> if it can
     */
    public static String testIfInsertable(Molecule mol, int tableType, String tableName,
            boolean emptyStructuresAllowed) {
        // A null structure and one with no atoms both count as empty. This check comes before the
        // type check, so an allowed empty structure passes for every table type.
        if (mol == null || mol.getAtomCount() == 0) {
            return emptyStructuresAllowed ? null
                    : "Empty structures are not allowed in table " + tableName + ".";
        }
        switch (tableType) {
            case 0:
                // Checked before the query test, so a reaction that is also a query gets the
                // reaction message.
                if (mol.isReaction()) {
                    return "Reactions cannot be stored in table " + tableName
                            + " of type molecules.";
                }
                if (mol.isQuery()) {
                    return "Query structures cannot be stored in table " + tableName
                            + " of type molecules.";
                }
                return null;
            case 1:
                return mol.isReaction() ? null
                        : "Only reactions can be stored in table " + tableName
                        + " of type reactions.";
            // Any other type code accepts every non-empty structure.
            default:
                return null;
        }
    }
}
