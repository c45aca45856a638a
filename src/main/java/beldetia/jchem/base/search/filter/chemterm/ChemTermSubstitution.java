package beldetia.jchem.base.search.filter.chemterm;

import beldetia.jchem.base.storage.PersistenceException;

import java.util.List;

/**
 * Substitutes values of SDF autocalculatable fields CT1, CT2 etc.
 * Implementations must be thread-safe and must close cursor managed against storage inside {@link #close()} method.
 */
public interface ChemTermSubstitution extends AutoCloseable {

    /**
     * Prefix of the property name under which the value of the autocalculatable CT field can be retrieved.
     */
    static final String SUBSTITUTED_CT_FIELD_PROPERY_PREFIX = "detected_CT_column_";

    /**
     * @param entryId the ID of the entry in the table.
     * @return values of autocalculatable fields (index 0 contains CT1 values, index 1 => CT2,...).
     * @throws PersistenceException in case of error.
     */
    List<Object> getAutcalcValue(int entryId) throws PersistenceException;

    /**
     * Must be idempotent.
     */
    @Override
    void close() throws PersistenceException;

    /**
     * @return Source expression or the same string with full table name prepended to the CT placeholders
     */
    String getMergedFilterExpression();
}
