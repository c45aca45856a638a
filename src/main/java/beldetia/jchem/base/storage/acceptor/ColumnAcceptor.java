package beldetia.jchem.base.storage.acceptor;

/**
 * Filters result rows by the value of one column with an {@link IdAcceptor}.
 */
public interface ColumnAcceptor {

    /**
     * @return name of the column whose value is tested
     */
    String getColumnName();

    /**
     * @return the acceptor that tests the column value
     */
    IdAcceptor getIdAcceptor();
}
