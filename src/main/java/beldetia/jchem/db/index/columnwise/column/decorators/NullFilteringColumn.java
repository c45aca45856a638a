/*
 * Keeps nulls out of the backend by marking them in a bitset, so the backend only ever receives
 * non-null values.
 */
package beldetia.jchem.db.index.columnwise.column.decorators;

import beldetia.jchem.db.index.columnwise.column.IndexColumn;

import com.beldetia.util.sizeinfo.SizeConstants;

import java.util.BitSet;

public class NullFilteringColumn<T> implements IndexColumn<T> {
    static final long HEADER_SIZE = 8 * 8;
    private final IndexColumn<T> backendColumn;
    private final BitSet nullElements;

    public NullFilteringColumn(IndexColumn<T> backendColumn) {

        this.backendColumn = backendColumn;
        this.nullElements = new BitSet();
    }


    @Override
    public long getEstimatedSize() {
        // BitSet.size counts allocated bits, so dividing by Byte.SIZE gives its storage in bytes.
        return HEADER_SIZE + SizeConstants.roundUp(nullElements.size() / Byte.SIZE) +
            backendColumn.getEstimatedSize();
    }

    @Override
    public void set(int index, T value) {

        if (value == null) {
            // The backend is not touched, so any earlier value stays there but is hidden by the
            // bit.
            nullElements.set(index);
        } else {
            // The backend write comes first; if it throws, the index stays marked as null.
            backendColumn.set(index, value);
            nullElements.clear(index);

        }

    }

    @Override
    public T get(int index) {
        return nullElements.get(index) ? null : backendColumn.get(index);
    }

}
