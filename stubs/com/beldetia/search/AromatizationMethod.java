/*
 * Stand-in for the chemistry toolkit's search aromatisation methods (not part of this program).
 */
package com.beldetia.search;

/**
 * An aromatisation method, with its numeric code.
 */
public final class AromatizationMethod {

    /** No aromatisation. */
    public static final AromatizationMethod NONE = new AromatizationMethod(0);
    /** General aromatisation (the method code that {@code Molecule.aromatize(int)} takes as 2). */
    public static final AromatizationMethod GENERAL = new AromatizationMethod(2);

    private final int code;

    private AromatizationMethod(int code) {
        this.code = code;
    }

    /** @return the numeric code of the method */
    public int getCode() {
        return code;
    }
}
