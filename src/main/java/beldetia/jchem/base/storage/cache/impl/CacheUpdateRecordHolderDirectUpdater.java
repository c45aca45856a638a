package beldetia.jchem.base.storage.cache.impl;

import beldetia.jchem.base.storage.cache.CacheUpdateRecordHolder;
import beldetia.jchem.base.storage.update.StructureRecord;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Record holder of the direct cache updaters. A {@link CacheDirectUpdater} is handed its changes
 * directly by the code that makes them, so nothing is recorded in the database here; the
 * modifications are only logged.
 */
public class CacheUpdateRecordHolderDirectUpdater implements CacheUpdateRecordHolder {

    /**
     * Only FINEST messages are written; the holder keeps no other state but the two names.
     */
    private static final Logger LOGGER = Logger.getLogger(CacheUpdateRecordHolderDirectUpdater.class.getName());

    private final String tableName;

    private final String repoUUID;

    /**
     * @param tableName name of the structure table
     * @param repoUUID UUID of the repository holding the table
     */
    public CacheUpdateRecordHolderDirectUpdater(String tableName, String repoUUID) {
        this.tableName = tableName;
        this.repoUUID = repoUUID;
    }

    @Override
    public void close() {
        // nothing held
    }

    @Override
    public void flush(CacheProvider cacheProvider) {
        // nothing kept back
    }

    @Override
    public boolean needsReturnIdOnInsert() {
        // Nothing here uses the id of an inserted record, so inserts need not return it.
        return false;
    }

    @Override
    public void storeDelete(long id, List<String> caches) {
        // The caches argument is ignored; only the id goes into the message.
        log("delete of " + id);
    }

    @Override
    public void storeInsert(StructureRecord structureRecord, CacheProvider cacheProvider) {
        log("insert of " + structureRecord.getId());
    }

    @Override
    public void storeMultipleDeletes(List<String> caches) {
        log("multiple deletes");
    }

    @Override
    public void storeUpdate(StructureRecord structureRecord, CacheProvider cacheProvider) {
        log("update of " + structureRecord.getId());
    }

    private void log(String modification) {
        // Checked first so the message string is built only when FINEST is enabled.
        if (LOGGER.isLoggable(Level.FINEST)) {
            LOGGER.finest(modification + " in " + tableName + " (repository " + repoUUID
                    + ") is left to the direct cache updater");
        }
    }
}
