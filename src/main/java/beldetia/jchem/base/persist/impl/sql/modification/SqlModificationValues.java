package beldetia.jchem.base.persist.impl.sql.modification;

import java.util.List;

/**
 * The values a modification statement writes, by column name.
 */
public interface SqlModificationValues {

    /** @return names of the columns that must be written */
    List<String> getRequiredFieldNameList();

    /**
     * @param fieldName column name
     * @return the type given for the value (a {@link java.sql.Types} code), or null
     */
    Object getType(String fieldName);

    /**
     * @param fieldName column name
     * @return the value
     */
    Object getValue(String fieldName);

    /**
     * @param fieldName column name
     * @return true if the column is left as it is
     */
    boolean isUnchanged(String fieldName);
}
