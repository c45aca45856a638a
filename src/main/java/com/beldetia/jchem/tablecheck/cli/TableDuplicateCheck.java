/*
 * A command-line tool that connects to a structure database, runs a duplicate check on each
 * selected table and writes every molecule reported as a duplicate to one MRV file. main parses
 * the arguments into the static cliArgs, opens a connection and builds the static dbProps. Only
 * then does it resolve table names, because the fallback table lists read dbProps. Each table gets
 * its own DuplicateChecker through the function from checkTable, and the results of all tables are
 * flattened into one list. The connection is closed in a finally block whether the check succeeds
 * or throws.
 */
package com.beldetia.jchem.tablecheck.cli;

import beldetia.formats.MolExporter;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.JChemLicenseUtil;

import com.beldetia.jchem.tablecheck.cli.duplicate.DuplicateCheckCliArguments;
import com.beldetia.jchem.tablecheck.cli.duplicate.DuplicateChecker;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class TableDuplicateCheck {

    private static final System.Logger logger = System.getLogger(TableDuplicateCheck.class.getName());
    private static DuplicateCheckCliArguments cliArgs;
    private static DatabaseProperties dbProps;

    public static void main(String[] args) throws Exception {
        JChemLicenseUtil.setLiceseInformation(JChemLicenseUtil.JChemProduct.JCHEM_BASE_CLI, "duplicatecheck");
        cliArgs = new DuplicateCheckCliArguments(args);
        cliArgs.getTableNames();
        // Help is handled before any connection is opened, so it needs no database settings.
        if (cliArgs.isHelpRequested()) {
            cliArgs.printHelp();
            return;
        }
        ConnectionHandler ch = null;
        try {
            ch = getConnectedConnectionHandler();
            dbProps = new DatabaseProperties(ch, cliArgs.isCartridge());
            logger.log(System.Logger.Level.INFO, "Connection: {0}", ch);
            List<String> tables = getTableNames();
            List<Molecule> duplicateMols = getDuplicatesOfTables(ch, tables);
            // The file is created only when duplicates exist; it is written to the working
            // directory and replaces an existing file of that name.
            if (!duplicateMols.isEmpty()) {
                try (PrintWriter pw = new PrintWriter("duplicates.mrv")) {
                    pw.println((String) MolExporter.exportToObject(duplicateMols.toArray(new Molecule[0]), "mrv", new MrvExport("UTF-8")));
                    pw.flush();
                }
            }
        } finally {
            if (ch != null) {
                ch.close();
            }
        }
    }

    /**
     * Tables are checked one after another in list order, and each table's molecules are appended
     * to one combined list.
     */
    private static List<Molecule> getDuplicatesOfTables(ConnectionHandler ch, List<String> tables) {
        return tables
                .stream()
                .map(checkTable(ch))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * The returned function captures the shared connection handler; for each table it builds a new
     * DuplicateChecker, runs it, then flattens the collections held as values in its duplicates
     * map into one list.
     */
    private static Function<String, List<Molecule>> checkTable(ConnectionHandler ch) {
        return table -> {
            logger.log(System.Logger.Level.INFO, "Working on: {0}", table);
            // check mode: 128 when only the bug cases are checked, 1 otherwise
            DuplicateChecker dc = new DuplicateChecker(ch, table, cliArgs.isBugOnly()
                    ? 128
                    : 1, dbProps,
                    cliArgs.getStandardizerConfig());
            dc.checkTable();
            return dc.getDuplicates().values().stream()
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
        };
    }

    /**
     * Tables named with -t win; only when none are given is the list filled from the database
     * properties, and it can be added to because getTableNames returns a new list on each call.
     */
    private static List<String> getTableNames() throws SQLException {
        List<String> result = cliArgs.getTableNames();
        if (result.isEmpty()) {
            result.addAll(getTablesFromDatabaseProperties());
        }
        return result;
    }

    /**
     * With --bugOnly only tables with duplicate filtering or tautomer duplicate filtering are
     * taken; otherwise every structure table is taken.
     */
    private static List<String> getTablesFromDatabaseProperties() throws SQLException {
        if (cliArgs.isBugOnly()) {
            return collectDuplicateFilteringTables();
        } else {
            return new ArrayList<>(dbProps.getStructureTableNames());
        }
    }

    private static List<String> collectDuplicateFilteringTables() throws SQLException {
        return dbProps.getStructureTableNames().stream()
                .filter(TableDuplicateCheck::isDuplicateFilteringTable)
                .collect(Collectors.toList());
    }

    /**
     * The SQLException is wrapped in an unchecked exception because this method serves as a stream
     * filter; one unreadable table therefore ends the whole run after a warning is logged.
     */
    private static boolean isDuplicateFilteringTable(String name) {
        try {
            return dbProps.isDuplicateFilteringOption(name) || dbProps.isTautomerDuplicateFilteringEnabled(name);
        } catch (SQLException e) {
            logger.log(System.Logger.Level.WARNING, "Could not read properties for table: " + name, e);
            throw new IllegalStateException("Could not retrieve table properties for table: " + name, e);
        }
    }

    /**
     * Each setting comes from the command line or, failing that, the properties file, and is null
     * when neither has it.
     */
    private static ConnectionHandler getConnectedConnectionHandler() throws SQLException, ClassNotFoundException {
        ConnectionHandler ch = new ConnectionHandler();
        ch.setDriver(cliArgs.getDriver());
        ch.setLoginName(cliArgs.getUser());
        ch.setPassword(cliArgs.getPassword());
        ch.setPropertyTable(cliArgs.getProeprtiesTableName());
        ch.setUrl(cliArgs.getUrl());
        ch.connectToDatabase();
        return ch;
    }

}
