package beldetia.jchem.db.index.columnwise.column.decorators;

import beldetia.jchem.db.index.columnwise.column.IndexColumn;

/**
 * This class gives a column which uses an underlying column for persisting the elements,
 * but transforms the elements with the {@link ElementTransformer}.
 *
 * @param <O> Original elements type
 * @param <T> Backend column element type
 */
public class TransformingColumn<O, T> implements IndexColumn<O> {

    private final IndexColumn<T> backendColumn;
    private final ElementTransformer<O, T> elementTransformer;

    public TransformingColumn(IndexColumn<T> backendColumn,
                              ElementTransformer<O, T> transformer) {
        this.backendColumn = backendColumn;
        this.elementTransformer = transformer;
    }

    /**
     * Size reflects only the backend column; transformers add nothing.
     */
    @Override
    public long getEstimatedSize() {
        return backendColumn.getEstimatedSize();
    }

    @Override
    public void set(int index, O value) {
        backendColumn.set(index,
            getElementTransformerForInsert(value)
                .transform(value));
    }

    @Override
    public O get(int index) {
        return getElementTransformerForRetrieve(index)
            .transformBack(backendColumn.get(index));
    }

    protected ElementTransformer<O, T> getElementTransformerForInsert(
        O newElement) {
        return elementTransformer;
    }

    /**
     * Must return a transformer that can reverse whatever getElementTransformerForInsert chose for
     * the element stored at this index.
     */
    protected ElementTransformer<O, T> getElementTransformerForRetrieve(
        int index) {
        return elementTransformer;
    }
}
