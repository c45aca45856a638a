/*
 * Defines the descriptor tables a Markush structure table must have, checks that they exist with
 * the expected type and settings, and recreates any that are missing or differ. The expected list
 * is built once from DefaultConfigSingleTable. It has one entry, "MSCR", of MarkushDescriptor
 * type, whose settings are the default document frame. Both the check and the upgrade go through
 * MDTableHandler, whose constructor throws unless the structure table is registered in the
 * property table.
 */
package beldetia.jchem.db;

import beldetia.descriptors.MarkushDescriptor;
import beldetia.descriptors.MarkushDescriptorParameters;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class MarkushTableInfo {

    private static final Log log = LogFactory.getLog(MarkushTableInfo.class);

    /**
     * The name is upper-cased on construction, so every lookup and created table uses the
     * upper-case descriptor name. The type is compared and stored as the class's full name.
     */
    protected static class MDTableInfo {

        public final String name;
        public final Class<? extends MolecularDescriptor> type;
        public final String settings;
        public final String comment;

        public MDTableInfo(String name, Class<? extends MolecularDescriptor> type, String settings, String comment) {
            this.name = name.toUpperCase();
            this.type = type;
            this.settings = settings;
            this.comment = comment;
        }

        public String getTypeAsString() {
            return type.getName();
        }

        @Override
        public String toString() {
            return "MDTableInfo { "
                + "name: " + name + " "
                + "type: " + type.getName() + " "
                + "comment: " + comment + " "
                + "settings: " + settings + " "
                + "}";
        }
    }

    interface RetrieveMDTableInfo {

        public MDTableInfo[] getMDTableInfoArray();
    }

    /**
     * Evaluated once, when the class is initialised.
     */
    private static final MDTableInfo[] MARKUSH_DESCRIPTOR_TABLES
        = new DefaultConfigSingleTable().getMDTableInfoArray();

    public static String[] getMarkushDescriptorNames() {
        String[] names = new String[MARKUSH_DESCRIPTOR_TABLES.length];

        int i = 0;
        for (MDTableInfo info: MARKUSH_DESCRIPTOR_TABLES) {
            names[i++] = info.name;
        }

        return names;
    }

    /**
     * Null-safe equality: two nulls are equal, and null against non-null is not.
     */
    private static boolean compareStrings(String s1, String s2) {
        return (s1 == null && s2 == null) || (s1 != null && s1.equals(s2));
    }

    /**
     * Matches when the stored type equals the class name and the stored settings equal the
     * expected settings exactly. The comment and update flag are not compared.
     */
    private static boolean checkDescriptorConfig(MDTableInfo mdti, MDTableHandler tableHandler) throws SQLException {
        return compareStrings(mdti.getTypeAsString(), tableHandler.getMDType(mdti.name))
            && compareStrings(mdti.settings, tableHandler.getMDSettings(mdti.name));
    }

    /**
     * Returns false at the first expected descriptor that is unregistered (null type) or
     * configured differently; otherwise returns true.
     */
    static boolean checkMarkushDescriptorTables(final ConnectionHandler ch, final String tableName) throws SQLException {
        MDTableHandler tableHandler = new MDTableHandler(ch, tableName);

        for (MDTableInfo ti: MARKUSH_DESCRIPTOR_TABLES) {
            if (null == tableHandler.getMDType(ti.name)) {
                return false;
            }
            if (!checkDescriptorConfig(ti, tableHandler)) {
                return false;
            }
        }

        return true;
    }

    /**
     * For each expected descriptor, an unregistered one first has any leftover table dropped,
     * ignoring failure. A registered one with matching configuration is skipped. A registered one
     * that differs is dropped. Every descriptor not skipped is then created with updateOnInsert
     * true and filled for existing structures.
     */
    static void upgradeMarkushDescriptorTables(final ConnectionHandler ch, final String tableName) throws SQLException {
        if (log.isDebugEnabled()) {
            log.debug("Upgrading internal markush descriptor tables of \"" + tableName + "\"");
        }
        MDTableHandler tableHandler = new MDTableHandler(ch, tableName);

        for (MDTableInfo ti: MARKUSH_DESCRIPTOR_TABLES) {
            if (null == tableHandler.getMDType(ti.name)) {
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("Trying to drop existing descriptor table \"" + ti.name + "\"");
                    }
                    // The properties are absent but a table may remain, so a failing drop is only
                    // logged at debug level.
                    tableHandler.deleteMDTable(ti.name);
                } catch (SQLException ex) {
                    if (log.isDebugEnabled()) {
                        log.debug("Table didn't exists \"" + ti.name + "\"" + ex.getMessage());
                    }
                }
            } else {
                if (checkDescriptorConfig(ti, tableHandler)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Descriptor table \"" + ti.name + "\" of type \"" + ti.type + "\" already exists and need not be upgraded");
                    }
                    continue;
                }
                if (log.isDebugEnabled()) {
                    log.debug("Descriptor table \"" + ti.name + "\" already exists, but it should be upgraded");
                    log.debug("Deleting descriptor table \"" + ti.name + "\"");
                }
                // Unlike the unregistered case, a failure here propagates and stops the upgrade.
                tableHandler.deleteMDTable(ti.name);
            }

            if (log.isDebugEnabled()) {
                log.debug("Creating descriptor table \"" + ti.name + "\" of type \"" + ti.type + "\" with comment \"" + ti.comment + "\"");
            }

            tableHandler.createMDTable(ti.name, ti.getTypeAsString(), ti.settings, ti.comment,
                                       true);

            if (log.isDebugEnabled()) {
                log.debug("Generating descriptors to table \"" + ti.name + "\"");
            }
            // The new table is empty, so every structure counts as missing and gets its descriptor
            // computed.
            tableHandler.incRegenerateDescriptorTable(ti.name);
        }
        if (log.isDebugEnabled()) {
            log.debug("Internal markush descriptor tables of \"" + tableName + "\" have been upgraded successfully");
        }
    }

    public static final class DefaultConfigSingleTable implements RetrieveMDTableInfo {

        @Override
        public MDTableInfo[] getMDTableInfoArray() {
            return new MDTableInfo[] {
                new MDTableInfo("MSCR", MarkushDescriptor.class,
                                new MarkushDescriptorParameters().getDefaultDocumentFrame(),
                                "Internal markush descriptor table")
            };
        }

    }

}
