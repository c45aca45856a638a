/*
 * Stand-in for the chemistry toolkit's low level structure importer (not part of this program).
 */
package beldetia.marvin.io.formats;

import java.io.IOException;
import java.io.InputStream;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;

/**
 * Reads the structures of a stream in a given format.
 */
public class MoleculeImporter {

    private final MolImporter importer;

    /**
     * @param in     the content
     * @param format the format, optionally with ":options"; null to recognise it
     * @throws IOException if the format is unknown or the content cannot be read
     */
    public MoleculeImporter(InputStream in, String format) throws IOException {
        this.importer = new MolImporter(new MolInputStream(in, format));
    }

    /**
     * @return the next structure, or null at the end
     * @throws IOException if a record cannot be parsed
     */
    public Molecule read() throws IOException {
        return importer.read();
    }

    public void close() throws IOException {
        importer.close();
    }
}
