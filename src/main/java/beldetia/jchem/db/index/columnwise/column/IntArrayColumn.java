package beldetia.jchem.db.index.columnwise.column;

import com.beldetia.util.sizeinfo.SizeConstants;

/**
 * A column for {@code int[]} elements, taking also the size of the {@code int[]} into account.
 */
public class IntArrayColumn extends GenericColumn<int[]> {

    @Override
    protected long getSizeOf(int[] element) {
        if (element == null) {
            return 0;
        } else {
            // Array header plus 4 bytes per int, e.g. 10 ints give header + 40.
            return SizeConstants.ARRAY_HEADER_SIZE + element.length * 4L;
        }
    }

}
