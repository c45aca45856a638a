package beldetia.descriptors;

/**
 * A maximisation problem solved by {@link Optimizer}: a goal function of a number of bounded
 * variables.
 */
public interface OptimizerProblem {

    /**
     * The goal function to be maximised.
     *
     * @param x the values of the variables
     * @return the function value
     */
    float f(float[] x);

    /**
     * @return the number of variables
     */
    int nVariables();

    /**
     * @param i index of a variable
     * @return the smallest allowed value of the variable
     */
    float variableMinValue(int i);

    /**
     * @param i index of a variable
     * @return the largest allowed value of the variable
     */
    float variableMaxValue(int i);

    /**
     * Independent variables keep their scale; dependent ones (e.g. weights) may be rescaled
     * together, since only their ratios matter.
     *
     * @param i index of a variable
     * @return true if the variable is independent of the others
     */
    boolean isIndependentVariable(int i);
}
