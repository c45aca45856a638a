/*
 * Runs jcunique's realMain on SMILES files, on standard input and on a table in an in-memory Derby
 * database, checking the exit code and the output file. Duplicates are recognised by structure
 * rather than by text: other spellings of a molecule already seen are dropped, and the first
 * occurrence with its name is kept across all inputs. The table test saves the driver and URL into
 * the settings before the run, because the DB: input names only the table.
 */
package beldetia.jchem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * jcunique on files and on a table.
 */
class UniqueTest {

    /**
     * create=true makes the database on first connection. The same URL is saved into the settings
     * so that realMain reaches this database.
     */
    private static final String URL = "jdbc:derby:memory:uniqueTest;create=true";

    @TempDir
    Path dir;

    @Test
    void writesEachStructureOfTheFilesOnce() throws Exception {
        Path a = Files.write(dir.resolve("a.smi"), List.of("Clc1ccccc1 a", "CCO b", "ClC1=CC=CC=C1 c", "OCC d"));
        Path b = Files.write(dir.resolve("b.smi"), List.of("c1ccccc1Cl e", "[Na+].[Cl-] f", "CCN g"));
        Path out = dir.resolve("out.smi");
        assertEquals(0, Unique.realMain(new String[] {"-o", out.toString(), a.toString(), b.toString()}));
        // From the other file, e (chlorobenzene written another way) is dropped, while the salt f
        // and the amine g are new. Also dropped are c, a Kekulé form of a, and d, ethanol written
        // as OCC.
        assertEquals(List.of("Clc1ccccc1 a", "CCO b", "[Na+].[Cl-] f", "CCN g"), Files.readAllLines(out));
    }

    @Test
    void readsStandardInputWhenNoInputIsGiven() throws Exception {
        Path out = dir.resolve("out.smi");
        InputStream in = System.in;
        // Standard input is replaced only for this call and restored in finally, so that other
        // tests read the real stream.
        System.setIn(new ByteArrayInputStream("CCO a\nOCC b\n".getBytes()));
        try {
            assertEquals(0, Unique.realMain(new String[] {"-o", out.toString()}));
        } finally {
            System.setIn(in);
        }
        assertEquals(List.of("CCO a"), Files.readAllLines(out));
    }

    @Test
    void readsATableAndWritesSdf() throws Exception {
        ConnectionHandler ch = new ConnectionHandler();
        ch.setDriver("org.apache.derby.jdbc.EmbeddedDriver");
        ch.setUrl(URL);
        ch.connectToDatabase();
        // The property table is created only if missing, since the same in-memory database may
        // already have it.
        if (!DatabaseProperties.propertyTableExists(ch)) {
            DatabaseProperties.createPropertyTable(ch);
        }
        UpdateHandler.createStructureTable(ch, new StructureTableOptions("mols", 0));
        UpdateHandler uh = new UpdateHandler(ch, UpdateHandler.INSERT, "mols", null);
        for (String s : new String[] {"Clc1ccccc1", "ClC1=CC=CC=C1", "CCO", "c1ccccc1"}) {
            uh.setStructure(s);
            uh.execute();
        }
        uh.close();
        ch.close();
        SettingsHandler settings = new SettingsHandler();
        Properties props = settings.getSettings();
        props.setProperty("connection.jdbcDriver", "org.apache.derby.jdbc.EmbeddedDriver");
        props.setProperty("connection.jdbcUrl", URL);
        settings.save();

        Path out = dir.resolve("out.sdf");
        assertEquals(0, Unique.realMain(new String[] {"-f", "sdf", "-o", out.toString(), "DB:mols"}));
        // Four rows contain two chlorobenzene forms, so three SDF records remain; splitting on the
        // $$$$ separator gives one more piece than there are records.
        assertEquals(3, Files.readString(out).split("\\$\\$\\$\\$").length - 1);
        // An unknown table makes realMain return exit code 1 instead of throwing.
        assertEquals(1, Unique.realMain(new String[] {"-o", dir.resolve("none.smi").toString(), "DB:nosuch"}));
    }
}
