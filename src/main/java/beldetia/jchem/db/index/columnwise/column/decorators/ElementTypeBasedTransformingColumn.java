/*
 * Picks a transformer per element. On insert the choice follows the element's own format type. On
 * retrieve it follows the flag column at the same index, because the stored bytes no longer carry
 * the type. The flag entry for an index must therefore agree with the type used when that index
 * was written, or the wrong transformer decodes it.
 */
package beldetia.jchem.db.index.columnwise.column.decorators;

import beldetia.jchem.base.persister.PersistedFormatType;
import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.jchem.db.index.columnwise.SearchStructureWithType;
import beldetia.jchem.db.index.columnwise.column.IndexColumn;

import java.util.Objects;

/**
 * This column type chooses the {@link ElementTransformer} for each element
 * based on the structure flag column (compact or other format).
 */

public class ElementTypeBasedTransformingColumn
    extends TransformingColumn<SearchStructureWithType, byte[]> {

    private final ElementTransformer<SearchStructureWithType, byte[]> compactTransformer;
    private final ElementTransformer<SearchStructureWithType, byte[]> transformer;
    private final IndexColumn<StructureFlagSet> flagColumn;

    public ElementTypeBasedTransformingColumn(
        IndexColumn<byte[]> backendColumn,
        ElementTransformer<SearchStructureWithType, byte[]> transformer,
        IndexColumn<StructureFlagSet> flagColumn,
        ElementTransformer<SearchStructureWithType, byte[]> compactTransformer) {


        // The base class keeps transformer as its default, but both hooks below are overridden, so
        // every read and write goes through chooseElementTransformer.
        super(backendColumn, transformer);
        this.transformer = transformer;
        this.flagColumn = Objects.requireNonNull(flagColumn,
            "flag column should already be created");
        this.compactTransformer = compactTransformer;

    }

    private ElementTransformer<SearchStructureWithType, byte[]> chooseElementTransformer(
        boolean isCompact) {
        return isCompact ?
            compactTransformer :
            transformer;
    }


    @Override
    protected ElementTransformer<SearchStructureWithType, byte[]> getElementTransformerForRetrieve(
        int index) {
        // Needs a flag set stored at this index; the lookup is made before the backend value is
        // read.
        return chooseElementTransformer(
            flagColumn.get(index).isCompressedFormat());
    }

    @Override
    protected ElementTransformer<SearchStructureWithType, byte[]> getElementTransformerForInsert(
        SearchStructureWithType newElement) {
        // Only COMPACT selects the compact transformer; every other format type uses the general
        // one.
        return chooseElementTransformer(
            newElement.getType() == PersistedFormatType.COMPACT);

    }
}
