/*
 * Stand-in for the chemistry toolkit's 3D alignment settings (not part of this program).
 */
package beldetia.marvin.alignment;

/**
 * Settings of 3D alignment.
 */
public final class AlignmentProperties {

    private AlignmentProperties() {
    }

    /** How atoms are coloured (typed) for the overlay; the plain overlay compares heavy atoms alike. */
    public enum ColoringScheme {
        PHARMACOPHORE, EXTENDED_ATOMTYPES
    }

    /**
     * How a molecule may move: stay fixed, or be translated, rotated and flexed. The plain overlay
     * only translates.
     */
    public enum DegreeOfFreedomType {
        FIXED, TRANSLATE_ROTATE_FLEXIBLE
    }
}
