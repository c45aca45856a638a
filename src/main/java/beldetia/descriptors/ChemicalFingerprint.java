package beldetia.descriptors;

import beldetia.struc.Molecule;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;

/**
 * Hashed chemical fingerprint: every linear path of the molecule's heavy atoms up to
 * <code>BondCount</code> bonds is hashed to <code>BitCount</code> bits of a bit string of
 * <code>Length</code> bits (see {@link CFParameters}). A path is written with its atom symbols
 * (aromatic atoms in lower case) and bond symbols (<code>- = # :</code>), in the direction that
 * gives the smaller text, so both directions hash alike. Aromaticity is perceived on a copy of
 * the molecule first.
 * <p>
 * Text form: the fingerprint as 32-bit integers in decimal, separated by spaces. Binary form: the
 * bits, 32 to a group, groups separated by <code>|</code>. Float form: one 0 or 1 for each bit.
 */
public class ChemicalFingerprint extends MolecularDescriptor {

    private int[] fp;

    /**
     * Creates a fingerprint with the default parameters.
     */
    public ChemicalFingerprint() {
        this(new CFParameters());
    }

    /**
     * Creates an empty fingerprint.
     *
     * @param params the parameters
     */
    public ChemicalFingerprint(CFParameters params) {
        super(params);
        // One int for each 32 bits: Length 512 gives 16 ints.
        fp = new int[params.getLength() / 32];
    }

    @Override
    protected void parametersChanged() {
        // A new array is allocated here, so any bits set before the parameter change are lost.
        fp = new int[((CFParameters) params).getLength() / 32];
    }

    @Override
    public ChemicalFingerprint clone() {
        ChemicalFingerprint c = new ChemicalFingerprint((CFParameters) params);
        // The array is copied so that the clone and the original never share bits.
        c.fp = fp.clone();
        return c;
    }

    @Override
    public String getShortName() {
        return "CF";
    }

    @Override
    public String getParametersClassName() {
        return CFParameters.class.getName();
    }

    @Override
    public String[] generate(Molecule m) throws MDGeneratorException {
        CFParameters p = (CFParameters) params;
        // Cleared first because hashPaths only ORs bits in.
        Arrays.fill(fp, 0);
        hashPaths(m, p.getBondCount(), p.getBitCount(), fp, true);
        return null;
    }

    @Override
    public byte[] toData() {
        return toData(fp);
    }

    @Override
    public void fromData(byte[] data) {
        fromData(data, fp);
    }

    /**
     * @return the integers as big-endian 32-bit integers
     */
    static byte[] toData(int[] fp) {
        // Four bytes for each int: 16 ints give 64 bytes.
        ByteBuffer b = ByteBuffer.allocate(fp.length * 4);
        for (int v : fp) {
            b.putInt(v);
        }
        return b.array();
    }

    /**
     * Fills the integers from big-endian 32-bit integers; missing ones are 0.
     */
    static void fromData(byte[] data, int[] fp) {
        Arrays.fill(fp, 0);
        if (data != null) {
            ByteBuffer b = ByteBuffer.wrap(data);
            // Reading stops at whichever runs out first, the array or the data. A tail of fewer
            // than 4 bytes is ignored, and so are ints beyond the array length.
            for (int i = 0; i < fp.length && b.remaining() >= 4; i++) {
                fp[i] = b.getInt();
            }
        }
    }

    @Override
    public String toString() {
        return InHouseDefaultParser.intArray2String(fp);
    }

    @Override
    public String toDecimalString() {
        return toString();
    }

    @Override
    public String toBinaryString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fp.length; i++) {
            if (i > 0) {
                sb.append('|');
            }
            // Bit 31 is written first, so character i of each group is coordinate i, as in
            // toFloatArray and setBits.
            for (int bit = 31; bit >= 0; bit--) {
                sb.append((fp[i] >>> bit & 1) == 1 ? '1' : '0');
            }
        }
        return sb.toString();
    }

    @Override
    public void fromString(String descr) throws ParseException {
        // The count must equal the current array length, so text written with a different Length
        // is rejected. The array is replaced only when parsing succeeds.
        int[] values = parseInts(descr, fp.length);
        fp = values;
    }

    @Override
    public float[] toFloatArray() {
        float[] f = new float[fp.length * 32];
        for (int i = 0; i < f.length; i++) {
            // Coordinate i is bit 31 - i % 32 of int i / 32. For example, i = 33 is bit 30 of
            // fp[1].
            f[i] = fp[i / 32] >>> (31 - i % 32) & 1;
        }
        return f;
    }

    /**
     * Sets a bit for every value of at least 0.5.
     */
    @Override
    public void fromFloatArray(float[] values) {
        Arrays.fill(fp, 0);
        // Values beyond Length are ignored, and bits past the end of values stay 0.
        for (int i = 0; i < values.length && i < fp.length * 32; i++) {
            if (values[i] >= 0.5f) {
                fp[i / 32] |= 1 << (31 - i % 32);
            }
        }
    }

    /**
     * Parses whitespace-separated integers; <code>|</code> separators are skipped.
     *
     * @param s the text
     * @param count the number of integers expected
     * @return the integers
     * @throws ParseException if a token is not an integer or the count differs
     */
    static int[] parseInts(String s, int count) throws ParseException {
        // A '|' counts as whitespace between tokens.
        StringTokenizer st = new StringTokenizer(s.replace('|', ' '));
        if (st.countTokens() != count) {
            throw new ParseException(count + " integers expected, " + st.countTokens() + " found", 0);
        }
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            String t = st.nextToken();
            try {
                // Parsed as a long, then cast, so only the low 32 bits are kept. This means
                // 4294967295 reads back as -1, the same bits toString writes.
                values[i] = (int) Long.parseLong(t);
            } catch (NumberFormatException e) {
                throw new ParseException("Invalid integer: " + t, i);
            }
        }
        return values;
    }

    /**
     * Hashes the linear paths of the heavy atoms of a molecule into a fingerprint.
     *
     * @param m the molecule
     * @param maxBonds the number of bonds of the longest path
     * @param bitsPerPath the number of bits set for each path
     * @param fp the fingerprint to set bits in
     * @param aromatize true to perceive aromaticity on a copy of the molecule first
     */
    static void hashPaths(Molecule m, int maxBonds, int bitsPerPath, int[] fp, boolean aromatize) {
        Molecule mol = m;
        if (aromatize) {
            mol = m.clone();
            mol.aromatize();
        }
        IAtomContainer c = mol.getContainer();
        int nBits = fp.length * 32;
        // A zero-length fingerprint has nothing to set; returning here also keeps setBits from
        // taking a modulo by zero.
        if (nBits == 0) {
            return;
        }
        // Indexed by getIndex(), so every atom index must be below the atom count.
        boolean[] visited = new boolean[c.getAtomCount()];
        List<String> atoms = new ArrayList<String>();
        List<String> bonds = new ArrayList<String>();
        for (IAtom a : c.atoms()) {
            if (isHydrogen(a)) {
                continue;
            }
            atoms.add(atomSymbol(a));
            // The start atom is marked so paths never come back to it. It is unmarked and removed
            // afterwards so the next start begins from a clean state.
            visited[a.getIndex()] = true;
            walk(c, a, maxBonds, bitsPerPath, fp, nBits, visited, atoms, bonds);
            visited[a.getIndex()] = false;
            atoms.remove(atoms.size() - 1);
        }
    }

    private static void walk(IAtomContainer c, IAtom a, int maxBonds, int bitsPerPath, int[] fp, int nBits,
                             boolean[] visited, List<String> atoms, List<String> bonds) {
        // Every prefix is hashed, including the lone start atom, so a path of n bonds sets bits
        // for all lengths 0..n. Each path is also reached from both of its ends, but pathText
        // gives the same text either way, so the second OR changes nothing.
        setBits(pathText(atoms, bonds), bitsPerPath, fp, nBits);
        // maxBonds 7 allows paths of up to 8 atoms.
        if (bonds.size() == maxBonds) {
            return;
        }
        for (IBond b : c.getConnectedBondsList(a)) {
            IAtom next = b.getOther(a);
            // Skipping visited atoms keeps paths simple, so walks through rings end.
            if (isHydrogen(next) || visited[next.getIndex()]) {
                continue;
            }
            visited[next.getIndex()] = true;
            atoms.add(atomSymbol(next));
            bonds.add(bondSymbol(b));
            walk(c, next, maxBonds, bitsPerPath, fp, nBits, visited, atoms, bonds);
            bonds.remove(bonds.size() - 1);
            atoms.remove(atoms.size() - 1);
            visited[next.getIndex()] = false;
        }
    }

    private static String pathText(List<String> atoms, List<String> bonds) {
        StringBuilder forward = new StringBuilder();
        StringBuilder backward = new StringBuilder();
        int n = atoms.size();
        for (int i = 0; i < n; i++) {
            forward.append(atoms.get(i));
            backward.append(atoms.get(n - 1 - i));
            if (i < n - 1) {
                forward.append(bonds.get(i));
                // Bond i of the reversed path is bond n - 2 - i. For example, atoms C, O, N with
                // bonds - and = give "C-O=N" forward and "N=O-C" backward.
                backward.append(bonds.get(n - 2 - i));
            }
        }
        String f = forward.toString();
        String b = backward.toString();
        // The smaller text is taken so both directions of a path hash alike.
        return f.compareTo(b) <= 0 ? f : b;
    }

    private static void setBits(String path, int bitsPerPath, int[] fp, int nBits) {
        // 64-bit FNV-1a over the UTF-16 chars of the path.
        long h = 0xcbf29ce484222325L;
        for (int i = 0; i < path.length(); i++) {
            h ^= path.charAt(i);
            h *= 0x100000001b3L;
        }
        for (int k = 0; k < bitsPerPath; k++) {
            // Each further bit comes from one step of a 64-bit linear congruential generator
            // seeded with the hash. The shift keeps 31 bits, so the value is non-negative and the
            // modulo stays within 0..nBits-1. Two steps may land on the same bit, so fewer than
            // bitsPerPath bits can end up set.
            h = h * 6364136223846793005L + 1442695040888963407L;
            int bit = (int) ((h >>> 33) % nBits);
            fp[bit / 32] |= 1 << (31 - bit % 32);
        }
    }

    private static boolean isHydrogen(IAtom a) {
        Integer z = a.getAtomicNumber();
        // Counted as hydrogen by atomic number 1 or by the symbol "H".
        return (z != null && z == 1) || "H".equals(a.getSymbol());
    }

    private static String atomSymbol(IAtom a) {
        String s = a.getSymbol() == null ? "*" : a.getSymbol();
        return a.isAromatic() ? s.toLowerCase() : s;
    }

    private static String bondSymbol(IBond b) {
        // Checked before the order, so an aromatic bond is ':' whatever its order. A missing or
        // unlisted order gives '~'.
        if (b.isAromatic()) {
            return ":";
        }
        if (b.getOrder() == null) {
            return "~";
        }
        switch (b.getOrder()) {
            case DOUBLE:
                return "=";
            case TRIPLE:
                return "#";
            case SINGLE:
                return "-";
            default:
                return "~";
        }
    }
}
