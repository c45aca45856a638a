/*
 * Stand-in for the toolkit's version library (not part of this program).
 */
package com.beldetia.version;

/**
 * The product's version.
 */
public final class VersionInfo {

    private static final String VERSION = "1.0";
    private static final int BUILD_YEAR = 2026;

    private VersionInfo() {
    }

    public static String getVersion() {
        return VERSION;
    }

    public static int getBuildYear() {
        return BUILD_YEAR;
    }

    /** @return the version as a number that grows with each release */
    public static int getInternalVersionId() {
        return 10000;
    }

    /** Prints the version. */
    public static void main(String[] args) {
        System.out.println(VERSION);
    }
}
