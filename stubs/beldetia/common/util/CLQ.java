/*
 * Stand-in for the common library's command-line query (not part of this program): looks up
 * options in the command-line arguments, with a fall-back to saved settings.
 */
package beldetia.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.StringJoiner;

/**
 * Command-line option parser. Each {@link #lookup} finds an option by its short or long name
 * and takes the given number of tokens (the option and its values); the tokens taken are marked
 * used, and {@link #notUsed()} reports the rest.
 */
public class CLQ {

    private final String[] args;
    private final boolean[] used;
    private final Properties properties;

    /**
     * @param args the command-line arguments
     * @param properties the saved settings: the fall-back for options with a property key, and
     *        the store of values looked up with {@code store} set (may be null)
     */
    public CLQ(String[] args, Properties properties) {
        this.args = args.clone();
        this.used = new boolean[args.length];
        this.properties = properties == null ? new Properties() : properties;
    }

    /**
     * Looks an option up.
     *
     * @param shortName the short form, e.g. {@code -t}
     * @param longName the long form, e.g. {@code --threshold}
     * @param propertyKey the settings key whose value is used when the option is not given
     *        ("" for none)
     * @param count the number of tokens the option takes, itself included: 1 for a flag, 2 for
     *        an option with one value, 3 for two values, ...
     * @param alwaysReturn return an empty parameter instead of null when the option is neither
     *        given nor set
     * @param store put a value given on the command line into the settings under the key
     * @return the parameter, or null if the option is neither given nor set (and
     *         {@code alwaysReturn} is false)
     * @throws ArgumentException if the option is given with too few values
     */
    public Parameter lookup(String shortName, String longName, String propertyKey, int count,
            boolean alwaysReturn, boolean store) throws ArgumentException {
        boolean hasKey = propertyKey != null && !propertyKey.isEmpty();
        for (int i = 0; i < args.length; i++) {
            if (!args[i].equals(shortName) && !args[i].equals(longName)) {
                continue;
            }
            if (i + count > args.length) {
                throw new ArgumentException("Missing value for option " + args[i]);
            }
            String[] values = Arrays.copyOfRange(args, i + 1, i + count);
            Arrays.fill(used, i, i + count, true);
            if (store && hasKey && values.length > 0) {
                properties.setProperty(propertyKey, String.join(" ", values));
            }
            return new Parameter(values);
        }
        if (hasKey) {
            String value = properties.getProperty(propertyKey);
            if (value != null) {
                return new Parameter(count > 2 ? value.trim().split("\\s+") : new String[] {value});
            }
        }
        return alwaysReturn ? new Parameter(new String[0]) : null;
    }

    /**
     * @return the arguments no lookup has taken, separated by spaces, or null if every argument
     *         was taken
     */
    public String notUsed() {
        StringJoiner rest = new StringJoiner(" ");
        boolean any = false;
        for (int i = 0; i < args.length; i++) {
            if (!used[i]) {
                rest.add(args[i]);
                any = true;
            }
        }
        return any ? rest.toString() : null;
    }

    /**
     * An option found by {@link CLQ#lookup}: its values (none for a flag).
     */
    public static class Parameter {

        private final String[] values;

        Parameter(String[] values) {
            this.values = values;
        }

        /**
         * @return the first value, or null if there is none
         */
        public String getString() {
            return values.length == 0 ? null : values[0];
        }

        /**
         * @param i the index of the value
         * @return the value
         * @throws IndexOutOfBoundsException if there is no such value
         */
        public String getString(int i) {
            if (i < 0 || i >= values.length) {
                throw new IndexOutOfBoundsException("Option has no value #" + (i + 1));
            }
            return values[i];
        }

        /**
         * @return the first value as an int
         * @throws NumberFormatException if it is missing or not an integer
         */
        public int getInt() {
            return Integer.parseInt(getNumberToken(0));
        }

        /**
         * @return the first number
         * @throws NumberFormatException if it is missing or not a number
         */
        public double getDouble() {
            return getDouble(0);
        }

        /**
         * The numbers of an option are its values, where one value may also hold a
         * colon-separated list (e.g. {@code -w 0.5:2}).
         *
         * @param i the index of the number
         * @return the number
         * @throws NumberFormatException if it is missing or not a number
         */
        public double getDouble(int i) {
            return Double.parseDouble(getNumberToken(i));
        }

        private String getNumberToken(int i) {
            List<String> numbers = new ArrayList<>();
            for (String value : values) {
                numbers.addAll(Arrays.asList(value.split(":")));
            }
            if (i < 0 || i >= numbers.size()) {
                throw new NumberFormatException("Option has no number #" + (i + 1));
            }
            return numbers.get(i).trim();
        }
    }
}
