package beldetia.jchem.base.persist.cache.impl;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Remembers the modifications logged for the caches of a structure table during the life of one
 * writer, so that a cache registered meanwhile gets the log entries it missed.
 * <p>
 * A log entry ({@code update_info}) is one of {@code "Insert:<id>"}, {@code "Inserts"},
 * {@code "Update:<id>"}, {@code "Updates"}; the cache updater reading the log reloads what they
 * name.
 */
public class UpdateLogCache {

    /** Update code of one updated record. */
    private static final byte SINGLE_UPDATE = 0;

    /** Update code of several updated records. */
    private static final byte MULTIPLE_UPDATES = 1;

    /** Update code of one inserted record. */
    private static final byte SINGLE_INSERT = 4;

    /** Update code of several inserted records. */
    private static final byte MULTIPLE_INSERTS = 5;

    /** Beyond this many entries the remembered entries are merged into summary entries. */
    private static final int MAX_ENTRIES = 1000;

    private final List<String> entries = new ArrayList<>();

    /**
     * @param updateCode 0: one update, 1: several updates, 4: one insert, 5: several inserts
     * @param id id of the record for the single codes
     * @param withId whether the id is named for the single codes; without it they are logged as
     *        their several-records form
     * @return the log entry
     */
    public static String createLogInfo(byte updateCode, int id, boolean withId) {
        switch (updateCode) {
            case SINGLE_UPDATE:
                // An id of zero or below cannot be named, so the entry falls back to "Updates";
                // the same holds for inserts below.
                return withId && id > 0 ? "Update:" + id : "Updates";
            case MULTIPLE_UPDATES:
                return "Updates";
            case SINGLE_INSERT:
                return withId && id > 0 ? "Insert:" + id : "Inserts";
            case MULTIPLE_INSERTS:
                return "Inserts";
            default:
                throw new IllegalArgumentException("Unknown update code: " + updateCode);
        }
    }

    /**
     * Remembers a logged modification.
     *
     * @param updateCode update code, see {@link #createLogInfo(byte, int, boolean)}
     * @param id id of the record
     */
    public synchronized void storeUpdate(byte updateCode, int id) {
        // Example: with 1000 entries remembered, the next call leaves "Inserts", "Updates" and the
        // new entry, three in all; the list then grows again.
        if (entries.size() >= MAX_ENTRIES) {
            // Too many single entries: the caches reload by comparing id lists instead.
            entries.clear();
            entries.add(createLogInfo(MULTIPLE_INSERTS, -1, false));
            entries.add(createLogInfo(MULTIPLE_UPDATES, -1, false));
        }
        String entry = createLogInfo(updateCode, id, true);
        // Duplicates are skipped, so each record is remembered once per kind; the check is a
        // linear scan.
        if (!entries.contains(entry)) {
            entries.add(entry);
        }
    }

    /**
     * Writes the remembered entries for caches registered since they were logged.
     *
     * @param newCaches ids of the new caches
     * @param logStatement the insert statement of the log table, taking the entry as its first
     *        and the cache id as its second parameter
     */
    public synchronized void logsForNewCaches(List<String> newCaches, PreparedStatement logStatement)
            throws SQLException {
        // Nothing to write without entries, caches or a statement.
        if (entries.isEmpty() || newCaches == null || newCaches.isEmpty() || logStatement == null) {
            return;
        }
        // One row per cache and entry: 2 caches and 3 entries give 6 rows in one batch. The
        // entries stay remembered for caches added later.
        for (String cache : newCaches) {
            for (String entry : entries) {
                logStatement.setString(1, entry);
                logStatement.setString(2, cache);
                logStatement.addBatch();
            }
        }
        logStatement.executeBatch();
        logStatement.clearBatch();
    }
}
