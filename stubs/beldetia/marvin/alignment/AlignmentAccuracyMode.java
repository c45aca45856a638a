/*
 * Stand-in for the chemistry toolkit's 3D alignment accuracy modes (not part of this program).
 * The plain alignment of this stand-in has one accuracy, so the modes change nothing.
 */
package beldetia.marvin.alignment;

/**
 * Accuracy of a 3D alignment.
 */
public final class AlignmentAccuracyMode {

    public static final AlignmentAccuracyMode FAST = new AlignmentAccuracyMode();
    public static final AlignmentAccuracyMode NORMAL = new AlignmentAccuracyMode();
    public static final AlignmentAccuracyMode ACCURATE = new AlignmentAccuracyMode();

    private AlignmentAccuracyMode() {
    }
}
