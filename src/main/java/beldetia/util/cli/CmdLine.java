package beldetia.util.cli;

import beldetia.common.util.ArgumentException;

/**
 * Command-line model of the descriptor tools. File names come first, then options given by a
 * short (<code>-k</code>) or long (<code>--descriptor</code>) name, each followed by its
 * parameters. Every argument is marked as used once an option, parameter or file name claims it,
 * so a repeated option is found occurrence by occurrence and {@link #getUnused()} lists what no
 * one claimed. A dynamic block limits the search to the options that follow one occurrence of a
 * repeated option, up to its next occurrence.
 */
public class CmdLine {

    private final String[] args;
    private final boolean[] used;
    /**
     * Parameter count of the option found at each position
     */
    private final int[] paramCounts;
    /**
     * Search range: [blockStart, blockEnd)
     */
    private int blockStart = 0;
    private int blockEnd;
    /**
     * Ranges in force before each lock
     */
    private final java.util.Deque<int[]> blocks = new java.util.ArrayDeque<>();

    public CmdLine(String[] args) {
        // A copy, so later changes to the caller's array do not show here.
        this.args = args.clone();
        this.used = new boolean[args.length];
        this.paramCounts = new int[args.length];
        this.blockEnd = args.length;
    }

    /**
     * @return true if there are no arguments at all
     */
    public boolean isEmpty() {
        return args.length == 0;
    }

    /**
     * An option is an argument that starts with a dash, except a lone dash and negative numbers.
     */
    private boolean isOption(int pos) {
        String a = args[pos];
        // "-5" and "-.5" count as values, not options. A lone "-" is not an option either.
        return a.length() > 1 && a.charAt(0) == '-' && !Character.isDigit(a.charAt(1)) && a.charAt(1) != '.';
    }

    private boolean matches(int pos, char shortName, String longName) {
        // Exact match only; a glued value such as "-k5" does not match.
        return args[pos].equals("-" + shortName) || args[pos].equals("--" + longName);
    }

    /**
     * @return the number of occurrences of the option in the current range
     */
    public int countFlag(char shortName, String longName) {
        int count = 0;
        // Counts occurrences whether they are used or not.
        for (int i = blockStart; i < blockEnd; ++i) {
            if (matches(i, shortName, longName)) {
                ++count;
            }
        }
        return count;
    }

    /**
     * @return true if the option is given; it is marked as used
     */
    public boolean exists(char shortName, String longName) throws ArgumentException {
        return find(shortName, longName) != -1;
    }

    /**
     * Finds the next unused occurrence of an option without parameters.
     *
     * @return its position, or -1
     */
    public int find(char shortName, String longName) throws ArgumentException {
        return find(shortName, longName, 0, 0);
    }

    /**
     * Finds the next unused occurrence of an option with exactly <code>nParams</code> parameters.
     *
     * @return its position, or -1
     */
    public int find(char shortName, String longName, int nParams) throws ArgumentException {
        return find(shortName, longName, nParams, nParams);
    }

    /**
     * Finds the next unused occurrence of an option with <code>minParams</code> to
     * <code>maxParams</code> parameters, and marks the option and its parameters as used.
     *
     * @return its position, or -1
     * @throws ArgumentException if fewer than <code>minParams</code> parameters follow it
     */
    public int find(char shortName, String longName, int minParams, int maxParams) throws ArgumentException {
        for (int i = blockStart; i < blockEnd; ++i) {
            if (!used[i] && matches(i, shortName, longName)) {
                int n = 0;
                // Required parameters (n < minParams) are taken even if they look like options,
                // such as "-x". Optional ones stop at the next option. Example: "-M Tanimoto
                // Tanimoto -o f" with 2 parameters claims both names and leaves "-o".
                while (n < maxParams && i + n + 1 < blockEnd && !used[i + n + 1] && (n < minParams || !isOption(i + n + 1))) {
                    ++n;
                }
                if (n < minParams) {
                    // Only reached when the range ends or an already used argument comes before
                    // minParams parameters.
                    throw new ArgumentException("Missing parameter after the " + args[i] + " option");
                }
                // The option and all n parameters are claimed together, so a later search never
                // treats a parameter as an option or a file name.
                for (int j = i; j <= i + n; ++j) {
                    used[j] = true;
                }
                paramCounts[i] = n;
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the number of parameters of the option found at <code>pos</code>
     */
    public int getParamCount(int pos) {
        return paramCounts[pos];
    }

    /**
     * @return the <code>index</code>-th file name, the file names being the arguments before the
     *         first option; null if there are fewer
     */
    public String getFileName(int index) {
        // File names stop at the first option. An index past them gives null, and only the
        // returned argument is marked.
        for (int i = 0; i < args.length && !isOption(i); ++i) {
            if (i == index) {
                used[i] = true;
                return args[i];
            }
        }
        return null;
    }

    /**
     * @return the argument at <code>pos</code>
     * @throws ArgumentException if there is no such argument
     */
    public String getString(int pos) throws ArgumentException {
        if (pos < 0 || pos >= args.length) {
            // Names the argument before pos when there is one. pos 0 or a negative pos gives the
            // generic text.
            throw new ArgumentException("Missing parameter after " + (pos > 0 && pos <= args.length ? args[pos - 1] : "the last option"));
        }
        used[pos] = true;
        return args[pos];
    }

    /**
     * @throws ArgumentException if the argument is not an integer
     */
    public int getInt(int pos) throws ArgumentException {
        String s = getString(pos);
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new ArgumentException("Integer expected after " + args[pos - 1] + ": " + s);
        }
    }

    /**
     * @throws ArgumentException if the argument is not a number
     */
    public float getFloat(int pos) throws ArgumentException {
        String s = getString(pos);
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
            throw new ArgumentException("Number expected after " + args[pos - 1] + ": " + s);
        }
    }

    /**
     * Limits the search to the next unused occurrence of the option within the current range:
     * from it up to its next occurrence or the end of the range. Blocks nest: each lock is undone
     * by one {@link #unlockDynamicBlock()}.
     */
    public void lockDynamicBlock(char shortName, String longName) {
        // The outer range is saved first so unlockDynamicBlock can restore it.
        blocks.push(new int[] {blockStart, blockEnd});
        int start = blockStart;
        // Skips occurrences already claimed. If none is left, start ends at blockEnd and the new
        // range is empty.
        while (start < blockEnd && (used[start] || !matches(start, shortName, longName))) {
            ++start;
        }
        int end = start + 1;
        // The next occurrence ends the block whether it is used or not. Example: in "-k CF -c a -k
        // PF", locking on -k gives the range "-k CF -c a".
        while (end < blockEnd && !matches(end, shortName, longName)) {
            ++end;
        }
        blockStart = start;
        // Keeps end inside the outer range when no occurrence was found and end is blockEnd + 1.
        blockEnd = Math.min(end, blockEnd);
    }

    /**
     * Restores the range that was in force before the last lock.
     */
    public void unlockDynamicBlock() {
        // An unmatched unlock falls back to the whole argument list instead of failing.
        int[] range = blocks.isEmpty() ? new int[] {0, args.length} : blocks.pop();
        blockStart = range[0];
        blockEnd = range[1];
    }

    /**
     * @return the parameter of the option that starts the locked block, or null if it has none;
     *         the option and its parameter are marked as used
     */
    public String getParamString(char shortName, String longName) {
        int pos = blockStart + 1;
        // Only the option that starts the range counts, so this is meant to follow
        // lockDynamicBlock. The option is marked even when it has no parameter.
        if (blockStart >= blockEnd || !matches(blockStart, shortName, longName)) {
            return null;
        }
        used[blockStart] = true;
        if (pos >= blockEnd || isOption(pos)) {
            return null;
        }
        used[pos] = true;
        return args[pos];
    }

    /**
     * @return the next argument that nothing claimed, marking it as used; null if none is left
     */
    public String getUnused() {
        // Scans all arguments, ignoring any locked range.
        for (int i = 0; i < args.length; ++i) {
            if (!used[i]) {
                used[i] = true;
                return args[i];
            }
        }
        return null;
    }
}
