/*
 * Stand-in for the chemistry toolkit's binary molecule serialisation (not part of this program):
 * the bytes are an SD record (UTF-8), written and read by the format stand-ins.
 */
package com.beldetia.util.serialization;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

/**
 * Turns molecules into bytes and back.
 */
public final class MoleculeSerializer {

    private MoleculeSerializer() {
    }

    /**
     * @param mol a molecule
     * @return its bytes
     * @throws IllegalArgumentException if the molecule cannot be written
     */
    public static byte[] writeMol(Molecule mol) {
        try {
            return MolExporter.exportToBinFormat(mol, "sdf");
        } catch (MolFormatException e) {
            throw new IllegalArgumentException("Cannot serialize molecule: " + e.getMessage(), e);
        }
    }

    /**
     * @param data bytes made by {@link #writeMol(Molecule)}
     * @return the molecule
     * @throws IllegalArgumentException if the bytes hold no molecule
     */
    public static Molecule readMol(byte[] data) {
        try {
            return MolImporter.importMol(data);
        } catch (MolFormatException e) {
            throw new IllegalArgumentException("Cannot deserialize molecule: " + e.getMessage(), e);
        }
    }
}
