package beldetia.jchem.db.index.columnwise.column;

import com.beldetia.util.sizeinfo.SizeConstants;

/**
 * A column for {@code byte[]} elements, taking also the size of the {@code byte[]} into account.
 */
public class ByteArrayColumn extends GenericColumn<byte[]> {

    @Override
    protected long getSizeOf(byte[] element) {
        if (element == null) {
            return 0;
        } else {
            // A null element counts as nothing. A 10-byte array counts as the header size plus 10.
            return SizeConstants.ARRAY_HEADER_SIZE + (long) element.length;
        }
    }
}
