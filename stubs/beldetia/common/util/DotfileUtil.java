/*
 * Stand-in for the common library's dot-file helper (not part of this program).
 */
package beldetia.common.util;

import java.io.File;

/**
 * Locates the user's dot directory, which holds the program settings.
 */
public final class DotfileUtil {

    /** Name of the dot directory inside the home directory. */
    private static final String DOT_DIR_NAME = ".beldetia";

    private DotfileUtil() {
    }

    /**
     * The dot directory: {@code .beldetia} in the home directory that the system property
     * {@code user.home} names (so it can be pointed elsewhere, e.g. in tests). It is not created
     * here.
     *
     * @return the path of the dot directory
     */
    public static String getDotDir() {
        return new File(System.getProperty("user.home"), DOT_DIR_NAME).getPath();
    }
}
