/*
 * Stand-in for the chemistry toolkit's 3D alignment accuracy modes (not part of this program).
 * The plain alignment of this stand-in has one accuracy, so the modes change nothing.
 */
package beldetia.marvin.alignment;

/**
 * Accuracy of a 3D alignment.
 */
public final class AlignmentAccuracyMode {

    public static final AlignmentAccuracyMode FAST = new AlignmentAccuracyMode("FAST");
    public static final AlignmentAccuracyMode NORMAL = new AlignmentAccuracyMode("NORMAL");
    public static final AlignmentAccuracyMode ACCURATE = new AlignmentAccuracyMode("ACCURATE");

    private final String name;

    private AlignmentAccuracyMode(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
