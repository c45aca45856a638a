/*
 * Base for SQL-backed target collections. It records whether the metadata marks an index table,
 * the cartridge table and column names, a replaceable connection handler, and whether the database
 * is Oracle, and exposes all of these to subclasses through protected getters. The three
 * createScreenHitIterator overloads turn a JDBC result set, or an iterator of structure records,
 * into a HitIterator of int IDs. Subclasses can then hand query results to the hash-screening step
 * of TargetCollectionBase. close does nothing here; each hit iterator closes its own source
 * instead.
 */
package beldetia.jchem.base.storage.impl.sql.search;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.search.CurrentTargetCollection;
import beldetia.jchem.base.storage.search.TargetCollection;
import beldetia.jchem.base.storage.search.TargetCollectionBase;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.base.storage.util.Closeable;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.base.storage.util.LookAheadIterator;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * SQL based base class of target collections, providing the connection
 * and helpers that turn query results into hit iterators.
 */
public abstract class SqlTargetCollectionBase extends TargetCollectionBase implements CurrentTargetCollection {

    /**
     * Row fetch size offered to subclasses through getFetchSize; this class itself never applies
     * it to a statement.
     */
    private static final int FETCH_SIZE = 2000;

    private final boolean cartridgeMode;
    /**
     * Fixed at construction from the database type of the first handler; setConnectionHandler does
     * not recompute it.
     */
    private final boolean rowidNeeded;
    private final String cartridgeIndexedTable;
    private final String cartridgeIndexedColumn;
    /**
     * Not final, so setConnectionHandler can swap it. getConnection asks the current handler on
     * every call, so a swap takes effect on the next call.
     */
    private ConnectionHandler connectionHandler;


    protected SqlTargetCollectionBase(ConnectionHandler connectionHandler, TargetCollectionMetaData metaData,
            String cartridgeIndexedTable, String cartridgeIndexedColumn) throws SQLException {
        super(metaData);
        this.cartridgeMode = metaData.isIndexTable();
        this.cartridgeIndexedTable = cartridgeIndexedTable;
        this.cartridgeIndexedColumn = cartridgeIndexedColumn;
        this.connectionHandler = connectionHandler;
        // Asking the handler for the database type is why the constructor can throw SQLException.
        this.rowidNeeded = DatabaseOptions.getDBMSType(connectionHandler) == DatabaseOptions.ORACLE;
    }

    @Override
    public void close() throws PersistenceException {}

    protected String getCartridgeIndexedColumn() {
        return cartridgeIndexedColumn;
    }

    protected String getCartridgeIndexedTable() {
        return cartridgeIndexedTable;
    }

    protected boolean isCartridgeMode() {
        return cartridgeMode;
    }

    protected int getFetchSize() {
        return FETCH_SIZE;
    }

    protected Connection getConnection() {
        return connectionHandler.getConnection();
    }

    protected ConnectionHandler getConnectionHandler() {
        return connectionHandler;
    }

    @Override
    public void setConnectionHandler(ConnectionHandler connectionHandler) {
        this.connectionHandler = connectionHandler;
    }

    /**
     * Reads column 1 of each row as an int ID, pulling rows lazily through the look-ahead
     * iterator. Closing the result closes the result set first and then the optional closeable,
     * and wraps any SQLException in PersistenceException.
     */
    protected HitIterator createScreenHitIterator(final ResultSet rs, final Closeable closeable) {
        return new HitIterator() {
            private final LookAheadIterator<Integer> slave = new LookAheadIterator<Integer>() {
                protected Integer lookAhead() throws SQLException {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                    return setExhausted();
                }

                public void close() throws PersistenceException {
                    try {
                        rs.close();
                        // A null closeable is allowed; in that case only the result set is closed.
                        if (closeable != null) {
                            closeable.close();
                        }
                    } catch (SQLException ex) {
                        throw new PersistenceException(ex);
                    }
                }
            };

            @Override
            public int next() throws PersistenceException {
                return slave.next();
            }

            @Override
            public boolean hasNext() throws PersistenceException {
                return slave.hasNext();
            }

            @Override
            public void close() throws PersistenceException {
                slave.close();
            }
        };
    }

    /**
     * Exposes only each record's ID as an int; hasNext and close delegate straight to the wrapped
     * look-ahead iterator.
     */
    protected HitIterator createScreenHitIterator(final LookAheadIterator<StructureRecord> laIterator) {
        return new HitIterator() {
            @Override
            public int next() throws PersistenceException {
                StructureRecord sr = laIterator.next();
                return sr.getId().intValue();
            }

            public boolean hasNext() throws PersistenceException {
                return laIterator.hasNext();
            }

            @Override
            public void close() throws PersistenceException {
                laIterator.close();
            }
        };
    }

    /**
     * Same adaptation as the look-ahead overload, but for any closeable iterator of structure
     * records.
     */
    protected HitIterator createScreenHitIterator(final CloseableExIterator<StructureRecord, PersistenceException> structureRecordIterator) {
        return new HitIterator() {
            @Override
            public int next() throws PersistenceException {
                StructureRecord sr = structureRecordIterator.next();
                return sr.getId().intValue();
            }

            public boolean hasNext() throws PersistenceException {
                return structureRecordIterator.hasNext();
            }

            @Override
            public void close() throws PersistenceException {
                structureRecordIterator.close();
            }
        };
    }

    @Override
    public String toString() {
        // Formats as qualified collection name, '@', repository metadata UUID.
        return getMetaData().getQualifiedCollectionName() + '@' + getMetaData().getRepositoryMetaDataUUID();
    }

    protected boolean isRowidNeeded() {
        return rowidNeeded;
    }
}
