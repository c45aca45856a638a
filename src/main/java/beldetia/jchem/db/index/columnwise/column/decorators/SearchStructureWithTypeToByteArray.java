package beldetia.jchem.db.index.columnwise.column.decorators;

import beldetia.jchem.db.index.columnwise.SearchStructureWithType;

/**
 * Stores search structures as byte arrays.
 */
public interface SearchStructureWithTypeToByteArray
        extends ElementTransformer<SearchStructureWithType, byte[]> {
}
