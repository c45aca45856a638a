package beldetia.jchem.base.storage.acceptor;

/**
 * Splits the ids into {@code modulo} parts by their remainder: accepts the ids whose remainder
 * modulo {@code modulo} is {@code remainder}.
 */
public class ModuloAcceptor extends IdAcceptor {

    private static final long serialVersionUID = 5034862187452760173L;

    private final int modulo;

    private final int remainder;

    /**
     * @param modulo number of parts, at least 1
     * @param remainder the part accepted, from 0 to modulo - 1
     */
    public ModuloAcceptor(int modulo, int remainder) {
        if (modulo < 1 || remainder < 0 || remainder >= modulo) {
            throw new IllegalArgumentException("Invalid modulo " + modulo + " or remainder " + remainder);
        }
        this.modulo = modulo;
        this.remainder = remainder;
    }

    @Override
    public boolean isAccepted(long id) {
        // floorMod keeps the remainder non-negative for negative ids. For example, id -3 with
        // modulo 4 gives 1, while -3 % 4 gives -3 and would match no valid remainder.
        return Math.floorMod(id, (long) modulo) == remainder;
    }

    @Override
    public boolean isEverythingAccepted() {
        // With a single part every id has remainder 0, and the constructor then allows only
        // remainder 0.
        return modulo == 1;
    }
}
