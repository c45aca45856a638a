/*
 * Builds a three-row structure table in an in-memory Derby database with two Command runs, fills a
 * CF descriptor table for it through a generator thread, and reads the descriptors back with
 * MDDBReader. Each set read is checked against a descriptor generated afresh from the molecule the
 * reader returns with it. The first pass uses the stored ids; the second lets the reader number
 * the sets itself, starting from 2.
 */
package beldetia.descriptors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import beldetia.jchem.Command;
import beldetia.jchem.db.MDUtilities;
import beldetia.util.ConnectionHandler;

/**
 * Descriptors of a table's structures written by MDDBWriter and read back by MDDBReader.
 */
class MDDBTest {

    @TempDir
    Path dir;

    @Test
    void writtenDescriptorsAreReadBack() throws Exception {
        // Without ;create=true, so the later JDBC connection reaches the database the first
        // command created, which stays in memory for the rest of the JVM run.
        String url = "jdbc:derby:memory:mddb";
        Path smi = Files.write(dir.resolve("in.smi"), List.of("c1ccccc1Cl", "CCO", "c1ccccc1O"));
        String[] db = {"--driver", "org.apache.derby.jdbc.EmbeddedDriver", "--dburl", url + ";create=true"};
        // Creation must come first, since the import writes into this table.
        Command.mainWithoutExit(new String[] {"c", "mols", db[0], db[1], db[2], db[3]});
        Command.mainWithoutExit(new String[] {"a", "mols", smi.toString(), db[0], db[1], db[2], db[3]});
        try (Connection con = DriverManager.getConnection(url)) {
            ConnectionHandler conh = new ConnectionHandler(con, "JChemProperties");
            // creates the descriptor table, then MDDBWriter fills it from what MDDBReader reads
            Path config = Files.writeString(dir.resolve("cf.xml"), new CFParameters().toString());
            MDUtilities.GeneratorThread generator = new MDUtilities(conh, "mols")
                    .getThreadForAddingDescriptor("CF", "cfp", config.toString(), null);
            generator.start();
            // Joining before reading wasError makes the check see the finished thread's result.
            generator.join();
            assertFalse(generator.wasError);

            MDDBReader reader = new MDDBReader(conh, "mols", new String[] {"cfp"}, null);
            int count = 0;
            for (MDSet s = reader.next(); s != null; s = reader.next()) {
                count++;
                assertEquals(count, s.getId());
                MolecularDescriptor expected = MolecularDescriptor.newInstance("CF");
                // newInstance gives default CF parameters, the same ones written into cf.xml from
                // new CFParameters(), so both sides describe the same fingerprint.
                expected.generate(reader.getMolecule());
                assertEquals(expected.toString(), s.getDescriptor(0).toString());
            }
            reader.close();
            assertEquals(3, count);

            // generated ids: row 1 gets id 2, and its molecule is still the one of row 1
            reader = new MDDBReader(conh, "mols", new String[] {"cfp"}, null);
            reader.setGenerateId(true);
            // With these two calls the first set gets id 2 whatever its row is numbered.
            reader.setFirstId(2);
            MDSet first = reader.next();
            assertEquals(2, first.getId());
            MolecularDescriptor expected = MolecularDescriptor.newInstance("CF");
            expected.generate(reader.getMolecule());
            assertEquals(expected.toString(), first.getDescriptor(0).toString());
            reader.close();
        }
    }
}
