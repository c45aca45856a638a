/*
 * Builds two structure tables in an in-memory Derby database and runs the duplicate check program
 * on them. The first run covers only table2, which has no duplicates, and the second covers both
 * tables. The test expects one molecule in the output, containing chlorine and tagged with table1:
 * chlorobenzene appears there in aromatic and Kekulé form. CCO, found in both tables, adds no
 * entry.
 */
package com.beldetia.jchem.tablecheck.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * duplicatecheck on embedded Derby. The program writes duplicates.mrv to the working directory,
 * so the test removes it before and after.
 */
class TableDuplicateCheckTest {

    private static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
    private static final String URL = "jdbc:derby:memory:duplicateCheckTest;create=true";

    private static void table(ConnectionHandler ch, String name, String... structures) throws Exception {
        // The table is created first, then each structure is inserted through the same handler,
        // which is closed at the end.
        UpdateHandler.createStructureTable(ch, new StructureTableOptions(name, 0));
        UpdateHandler uh = new UpdateHandler(ch, UpdateHandler.INSERT, name, null);
        for (String s : structures) {
            uh.setStructure(s);
            uh.execute();
        }
        uh.close();
    }

    @Test
    void writesTheDuplicatesOfTheTables() throws Exception {
        ConnectionHandler ch = new ConnectionHandler();
        ch.setDriver(DRIVER);
        ch.setUrl(URL);
        ch.connectToDatabase();
        // The property table must exist before the structure tables. The program later finds it
        // under the name JChemProperties passed with -p.
        DatabaseProperties.createPropertyTable(ch);
        table(ch, "table1", "Clc1ccccc1", "CCO", "ClC1=CC=CC=C1", "c1ccccc1");
        table(ch, "table2", "CCO", "CCN");
        // The in-memory database outlives this connection, so the program can open its own and see
        // both tables.
        ch.close();

        Path file = Path.of("duplicates.mrv");
        // A file left over from an earlier run is removed, so the absence check sees only this
        // run's output.
        Files.deleteIfExists(file);
        try {
            TableDuplicateCheck.main(new String[] {"-u", URL, "-d", DRIVER, "-p", "JChemProperties", "-t", "table2"});
            assertFalse(Files.exists(file));
            TableDuplicateCheck.main(new String[] {"-u", URL, "-d", DRIVER, "-p", "JChemProperties",
                "-t", "table1", "table2"});
            String mrv = Files.readString(file);
            // Splitting on "<molecule " yields one piece more than the number of molecules.
            assertEquals(1, mrv.split("<molecule ").length - 1, mrv);
            assertTrue(mrv.contains("<scalar>table1</scalar>"), mrv);
            assertTrue(mrv.contains("elementType=\"Cl\""), mrv);
        } finally {
            Files.deleteIfExists(file);
        }
    }
}
