package beldetia.jchem.base.persist.impl.sql.modification;

import java.util.List;

/**
 * The columns a modification statement is made for.
 */
public interface SqlModificationFields {

    /** @return name of the column holding the time of the last change; set by the statement */
    String getDateFieldName();

    /** @return name of the descriptor column, which is kept in the descriptor tables instead */
    String getDescriptorFieldName();

    /** @return every column of the table */
    List<SqlCollectionFieldType> getFieldList();

    /** @return name of the id column */
    String getIdFieldName();
}
