/*
 * Validates an update handler's Chemical Terms column setup and decides whether weight and formula
 * are computed. initChemTermColumns reads the column names and rejects any clash with additional
 * columns. It then compiles each column's expression through the shared pool, so a bad expression
 * fails here, and returns a column-to-expression map.
 */
package beldetia.jchem.base.search.structurerecord;

import beldetia.jchem.base.storage.AdditionalColumn;
import beldetia.jchem.db.UpdateHandlerMetaData;
import beldetia.jep.ChemJEP;
import beldetia.jep.context.MolContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class StructureRecordMakerUtil {

    static boolean isWeightAndFormulaNeeded(final boolean isEnumerable, final boolean isMarkushTable) {
        // True only when the table is neither Markush nor enumerable; for example, isEnumerable
        // true gives false whatever isMarkushTable is.
        return !isMarkushTable && !isEnumerable;
    }

    static void checkIfChemTermsAreUnique(final List<AdditionalColumn> additionalColumns, final String[] chemTermColumnNames) {
        for (String columnName : chemTermColumnNames) {
            for (AdditionalColumn additionalColumn : additionalColumns) {
                // Names are compared ignoring case, so an additional column CT clashes with a
                // chem-term column ct; the first chem-term name in array order that has a match is
                // reported.
                if (additionalColumn.getCollectionFieldType().getName().equalsIgnoreCase(columnName)) {
                    throw new IllegalArgumentException("additionalColumns cannot contain columns which will be assigned pre-computed values"
                            + " based on Chemical Terms expressions. (Offending column name: " + columnName + ".)");
                }
            }
        }
    }

    static Map<String, String> initChemTermColumns(final UpdateHandlerMetaData updateHandlerMetaData,
            final List<AdditionalColumn> additionalColumns) {
        final String[] chemTermColumnNames = updateHandlerMetaData.getChemTermColumns();
        if (chemTermColumnNames == null || chemTermColumnNames.length == 0) {
            // A null return, not an empty map, tells callers that no Chemical Terms columns exist.
            return null;
        }

        checkIfChemTermsAreUnique(additionalColumns, chemTermColumnNames);

        String expression;
        Map<String, String> chemTermColumnsConfig = new HashMap<>();
        try {
            for (int i = 0; i < chemTermColumnNames.length; i++) {
                String columnName = chemTermColumnNames[i];
                expression = updateHandlerMetaData.getChemTermForColumn(columnName);
                ChemJEP<MolContext> chemJep = ChemJepCacheMolContext.getCreateChemJep(expression);
                // The compiled expression goes straight back to the pool, since compiling here
                // only checks the expression and leaves the compiled form in the pool for later
                // use.
                ChemJepCacheMolContext.recycleChemJep(expression, chemJep);
                chemTermColumnsConfig.put(columnName, expression);
            }
        } catch (final Exception e) {
            // Any failure from the metadata lookup or from compiling becomes an
            // IllegalArgumentException that carries only the original message.
            throw new IllegalArgumentException("An exception occurred while initializing Chemical Term expressions: " + e.getMessage());
        }

        return chemTermColumnsConfig;
    }
}
