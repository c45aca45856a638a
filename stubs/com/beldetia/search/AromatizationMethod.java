/*
 * Stand-in for the chemistry toolkit's search aromatisation methods (not part of this program).
 */
package com.beldetia.search;

/**
 * An aromatisation method, with its numeric code.
 */
public final class AromatizationMethod {

    /** No aromatisation. */
    public static final AromatizationMethod NONE = new AromatizationMethod(0, "NONE");
    /** General aromatisation (the method code that {@code Molecule.aromatize(int)} takes as 2). */
    public static final AromatizationMethod GENERAL = new AromatizationMethod(2, "GENERAL");

    private final int code;
    private final String name;

    private AromatizationMethod(int code, String name) {
        this.code = code;
        this.name = name;
    }

    /** @return the numeric code of the method */
    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return name;
    }
}
