package beldetia.jchem.base.search.structurerecord;

/**
 * Signals that the Chemical Terms column values of a structure could not be calculated. It is a
 * {@link StructureRecordMakerException}, since it makes the record fail.
 */
public class ChemicalTermsCalculationException extends StructureRecordMakerException {

    private static final long serialVersionUID = 1L;

    /**
     * Code that catches StructureRecordMakerException also catches this one.
     */
    public ChemicalTermsCalculationException(String message) {
        super(message);
    }
}
