package beldetia.jchem.db.index.columnwise.column.decorators;

import beldetia.jchem.db.index.columnwise.column.IndexColumn;

/**
 * A column for data that is often missing altogether. Nothing is written to the backend column
 * until the first non-null value arrives, so a column that only ever receives nulls keeps its
 * backend empty. From then on every index below the highest one written is filled in the
 * backend (nulls included); any other index reads as null.
 *
 * @param <T> the type of the elements
 */
public class LazyColumn<T> implements IndexColumn<T> {

    private static final long HEADER_SIZE = 8 * 4;

    private final IndexColumn<T> backendColumn;

    /**
     * Whether a non-null value has been written.
     */
    private boolean hasValue = false;

    /**
     * One more than the highest index written to the backend; the indexes below it are all
     * filled there.
     */
    private int written = 0;

    /**
     * @param backendColumn the column that stores the elements once the first value arrives
     */
    public LazyColumn(IndexColumn<T> backendColumn) {
        this.backendColumn = backendColumn;
    }

    @Override
    public long getEstimatedSize() {
        return HEADER_SIZE + backendColumn.getEstimatedSize();
    }

    @Override
    public void set(int index, T value) {
        if (!hasValue) {
            // Nulls that arrive before the first value are dropped. They still read as null,
            // because their indexes stay at or above written.
            if (value == null) {
                return;
            }
            hasValue = true;
        }
        // The indexes below a new highest one are filled with nulls first, in order, so that
        // backends that only append can follow.
        for (int i = written; i < index; i++) {
            backendColumn.set(i, null);
        }
        backendColumn.set(index, value);
        written = Math.max(written, index + 1);
    }

    @Override
    public T get(int index) {
        // Indexes never written read as null without the backend being asked.
        if (index >= written) {
            return null;
        }
        return backendColumn.get(index);
    }
}
