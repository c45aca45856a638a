package beldetia.util;

import java.awt.Color;
import java.util.Locale;

/**
 * Options of the display of hits: colouring of the matched atoms and bonds, alignment to the
 * query, Markush display and similarity score display.
 * <p>
 * The command-line form of the options ({@link #setOptions(HitColoringAndAlignmentOptions, String)})
 * is a space-separated list of {@code name[:value]} items: {@code hitColoring},
 * {@code hitColor:<color>}, {@code hitHomologyColor:<color>}, {@code nonHitColor:<color>},
 * {@code nonHitColor3D:<color>}, {@code removeUnusedDef}, {@code markushDisplayMode:o/r/rhg},
 * {@code align[:r/p]}, {@code similarity:s/d/o}, {@code queryDisplay:n/y},
 * {@code displayLabelsAndBoxes:n/y}. Colours are names (e.g. "red") or {@code #RRGGBB}.
 */
public class HitColoringAndAlignmentOptions implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /** No alignment of hits. */
    public static final int ALIGNMENT_OFF = 0;

    /** Hits are rotated to the orientation of the query. */
    public static final int ALIGNMENT_ROTATE = 1;

    /** Hits are partially cleaned with the query as template. */
    public static final int ALIGNMENT_PARTIAL_CLEAN = 2;

    /**
     * Must list every name the switch in setOptions accepts, since isAcceptedOptionName checks
     * against this list alone.
     */
    private static final String[] OPTION_NAMES = {
        "hitColoring", "hitColor", "hitHomologyColor", "nonHitColor", "nonHitColor3D",
        "removeUnusedDef", "markushDisplayMode", "align", "similarity", "queryDisplay",
        "displayLabelsAndBoxes"
    };

    /**
     * Defaults: no colouring or alignment, hits red, homology hits blue, non-hits black, or gray
     * in 3D.
     */
    private boolean coloringEnabled = false;
    private int alignmentMode = ALIGNMENT_OFF;
    private boolean removeUnusedDefinitions = false;
    private Color hitColor = Color.RED;
    private Color hitHomologyColor = Color.BLUE;
    private Color nonHitColor = Color.BLACK;
    private Color nonHitColor3D = Color.GRAY;
    private String markushDisplayMode = "o";
    private String similarityDisplay = "s";
    private boolean queryDisplay = false;
    private boolean labelsAndBoxes = false;

    /**
     * @param option an option without its leading "--", e.g. "hitColor:red"
     * @return true if it names a hit display option
     */
    public static boolean isAcceptedOptionName(String option) {
        // Only the part before the first ':' or '=' is compared, so "hitColor:red" and
        // "hitColor=red" are both accepted.
        String name = nameOf(option);
        for (String n : OPTION_NAMES) {
            if (n.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies options given in command-line form.
     *
     * @param options the options to change
     * @param optionString space-separated options
     * @throws IllegalArgumentException if an option or value is unknown
     */
    public static void setOptions(HitColoringAndAlignmentOptions options, String optionString) {
        // Runs of whitespace separate items; an all-blank string still yields one empty item,
        // which is skipped below.
        for (String item : optionString.trim().split("\\s+")) {
            if (item.isEmpty()) {
                continue;
            }
            String name = nameOf(item);
            // The separator is a single character, so the value starts one past the name;
            // "hitColor:red" gives "red", a bare name gives "".
            String value = item.length() > name.length() ? item.substring(name.length() + 1) : "";
            switch (name) {
                case "hitColoring":
                    // A bare name switches the flag on; a value must be y or n, in any case.
                    options.coloringEnabled = value.isEmpty() || yes(item, value);
                    break;
                case "hitColor":
                    options.hitColor = color(item, value);
                    break;
                case "hitHomologyColor":
                    options.hitHomologyColor = color(item, value);
                    break;
                case "nonHitColor":
                    options.nonHitColor = color(item, value);
                    break;
                case "nonHitColor3D":
                    options.nonHitColor3D = color(item, value);
                    break;
                case "removeUnusedDef":
                    options.removeUnusedDefinitions = value.isEmpty() || yes(item, value);
                    break;
                case "markushDisplayMode":
                    options.markushDisplayMode = oneOf(item, value, "o", "r", "rhg");
                    break;
                case "align":
                    // A bare "align" or the value "r" rotates; any value other than "p" (in any
                    // case) throws in oneOf.
                    options.alignmentMode = value.isEmpty() || value.equals("r") ? ALIGNMENT_ROTATE
                            : oneOf(item, value, "p").equals("p") ? ALIGNMENT_PARTIAL_CLEAN : ALIGNMENT_OFF;
                    break;
                case "similarity":
                    options.similarityDisplay = oneOf(item, value, "s", "d", "o");
                    break;
                case "queryDisplay":
                    // Unlike hitColoring, a bare name is not accepted here: the empty value fails
                    // in oneOf.
                    options.queryDisplay = yes(item, value);
                    break;
                case "displayLabelsAndBoxes":
                    options.labelsAndBoxes = yes(item, value);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown hit display option: " + item);
            }
        }
    }

    private static String nameOf(String option) {
        int end = option.length();
        for (int i = 0; i < option.length(); i++) {
            char c = option.charAt(i);
            // Either ':' or '=' ends the name; without one, the whole item is the name.
            if (c == ':' || c == '=') {
                end = i;
                break;
            }
        }
        return option.substring(0, end);
    }

    private static boolean yes(String item, String value) {
        return oneOf(item, value, "y", "n").equals("y");
    }

    /**
     * Case is ignored, but the spelling from the list is returned, so "RHG" is stored as "rhg".
     */
    private static String oneOf(String item, String value, String... values) {
        for (String v : values) {
            if (v.equalsIgnoreCase(value)) {
                return v;
            }
        }
        throw new IllegalArgumentException("Invalid value of hit display option: " + item);
    }

    private static Color color(String item, String value) {
        // Quotes are dropped so that a value quoted on the command line still parses.
        String v = value.trim().replace("\"", "");
        try {
            if (v.startsWith("#")) {
                // The hex digits after '#' give the RGB value, e.g. "#FF8000" is 0xFF8000; the
                // one-argument Color constructor makes it opaque.
                return new Color(Integer.parseInt(v.substring(1), 16));
            }
            // A name is read as a static field of Color, e.g. "red" reads Color.RED; Locale.ROOT
            // keeps the upper-casing independent of the default locale.
            return (Color) Color.class.getField(v.toUpperCase(Locale.ROOT)).get(null);
        } catch (ReflectiveOperationException | NumberFormatException | ClassCastException e) {
            throw new IllegalArgumentException("Invalid colour of hit display option: " + item, e);
        }
    }

    public boolean isColoringEnabled() {
        return coloringEnabled;
    }

    public void setColoringEnabled(boolean coloringEnabled) {
        this.coloringEnabled = coloringEnabled;
    }

    /**
     * @param alignmentMode {@link #ALIGNMENT_OFF}, {@link #ALIGNMENT_ROTATE} or
     *        {@link #ALIGNMENT_PARTIAL_CLEAN}
     */
    public void setAlignmentMode(int alignmentMode) {
        this.alignmentMode = alignmentMode;
    }

    /**
     * @param removeUnusedDefinitions true to remove the R-group definitions a Markush hit does not use
     */
    public void setRemoveUnusedDefinitions(boolean removeUnusedDefinitions) {
        this.removeUnusedDefinitions = removeUnusedDefinitions;
    }

    /**
     * These package-private getters are read by HitDisplayTool.
     */
    int getAlignmentMode() {
        return alignmentMode;
    }

    Color getHitColor() {
        return hitColor;
    }

    Color getNonHitColor() {
        return nonHitColor;
    }

    Color getNonHitColor3D() {
        return nonHitColor3D;
    }

    /** @return "s" to show the similarity of a similarity hit, "d" its dissimilarity, "o" neither */
    String getSimilarityDisplay() {
        return similarityDisplay;
    }

    boolean isQueryDisplayed() {
        return queryDisplay;
    }

    boolean isLabelsAndBoxesDisplayed() {
        return labelsAndBoxes;
    }

    @Override
    public String toString() {
        return "HitColoringAndAlignmentOptions[coloring=" + coloringEnabled + ", alignment=" + alignmentMode
                + ", removeUnusedDef=" + removeUnusedDefinitions + ", hitColor=" + hitColor
                + ", hitHomologyColor=" + hitHomologyColor + ", nonHitColor=" + nonHitColor
                + ", nonHitColor3D=" + nonHitColor3D + ", markushDisplayMode=" + markushDisplayMode
                + ", similarity=" + similarityDisplay + ", queryDisplay=" + queryDisplay
                + ", labelsAndBoxes=" + labelsAndBoxes + "]";
    }
}
