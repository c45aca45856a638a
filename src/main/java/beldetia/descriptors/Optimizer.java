package beldetia.descriptors;

/**
 * Encapsulates a grid search maximizer that refines one variable at a time.
 */
public class Optimizer {

    /**
     * Starting number of points
     */
    private static final int STARTING_NR_OF_POINTS = 11;

    /**
     * Reference to the optimization problem
     */
    private final OptimizerProblem p;
    /**
     * Value of all optimization variables
     */
    private float[] variables = null;

    /**
     * Creates a new instance of Optimizer
     *
     * @param p
     */
    public Optimizer(final OptimizerProblem p) {
        // The problem defines the number of variables, their bounds, the objective f, and which
        // variables are independent.
        this.p = p;

        this.variables = new float[p.nVariables()];
        // The start is the middle point of an 11-point grid. For example, with bounds 0..1, n=10
        // gives 0 + 0.1*5 = 0.5.
        final int n = STARTING_NR_OF_POINTS - 1;
        for (int v = 0; v < this.variables.length; ++v) {
            final float a = p.variableMinValue(v);
            final float b = p.variableMaxValue(v);
            this.variables[v] = a + (b - a) / n * (n / 2);
        }
    }

    /**
     * Optimizes the current problem.
     * @param maxNIterations Maximum number of iterations
     * @param maxErrorInF    Maximum error in the scoring function
     * @param maxErrorInX    Maximum error in the variables
     * @return Flag to signal if optimization was successful
     */
    public boolean optimize(final int maxNIterations, final float maxErrorInF, final float maxErrorInX) {
        // Working copy used to scan one coordinate while the others stay at their current best
        // values.
        final float[] actVariables = variables.clone();
        final float[] oldVariables = new float[actVariables.length];
        final float[] previousVariables = new float[actVariables.length];
        int v;
        for (v = 0; v < variables.length; ++v) {
            // MAX_VALUE sentinels make sure the first termination checks cannot pass by accident.
            oldVariables[v] = Float.MAX_VALUE;
            previousVariables[v] = Float.MAX_VALUE;
        }
        float maxFVal = p.f(variables);
        float oldMaxFVal = -Float.MAX_VALUE;
        float previousMaxFVal = -Float.MAX_VALUE;
        int n = STARTING_NR_OF_POINTS;
        for (int i = 0; i < maxNIterations; ++i) {
            boolean valuesChange = true;
            while (valuesChange) {
                for (v = 0; v < variables.length; ++v) {
                    // For more than 50 variables, coordinates whose value did not change since the
                    // last sweep are skipped to save evaluations.
                    if (variables.length <= 50 || variables[v] != previousVariables[v]) {
                        previousVariables[v] = variables[v];
                        final float a = p.variableMinValue(v);
                        final float b = p.variableMaxValue(v);
                        // There are n grid points including both ends. For example, with 0..1 and
                        // n=11 the step is 0.1.
                        final float step = (b - a) / (n - 1);
                        maxFVal = -Float.MAX_VALUE;
                        actVariables[v] = a;
                        for (int j = 0; j < n; ++j) {
                            final float fval = p.f(actVariables);
                            // The >= comparison means that on ties the later, higher grid point
                            // wins.
                            if (fval >= maxFVal) {
                                maxFVal = fval;
                                variables[v] = actVariables[v];
                            }
                            actVariables[v] += step;
                        }
                        // The coordinate is reset to its best value before the next variable is
                        // scanned.
                        actVariables[v] = variables[v];
                    }
                }
                // Coordinate sweeps repeat at this resolution until neither the variables nor f
                // change beyond the tolerances.
                valuesChange = !checkTerminationCondition(variables, previousVariables, maxFVal, previousMaxFVal, maxErrorInX, maxErrorInF);
                previousMaxFVal = maxFVal;
            }
            // The outer check compares against the result of the previous resolution level, not
            // the previous sweep.
            if (checkTerminationCondition(variables, oldVariables, maxFVal, oldMaxFVal, maxErrorInX, maxErrorInF)) {
                return true;
            }
            oldMaxFVal = maxFVal;
            for (v = 0; v < variables.length; ++v) {
                // The previous level's values become the baseline, so the next level's first sweep
                // scans every coordinate again.
                previousVariables[v] = oldVariables[v];
                oldVariables[v] = variables[v];
            }
            // The grid is refined by inserting midpoints: 11 -> 21 -> 41 points, so the step
            // halves each time.
            n += (n - 1);
        }
        return false;
    }

    /**
     * Gets the value of an optimization variable after optimization.
     *
     * @param i Index of an optimization variable
     * @return Value of an optimization variable
     */
    public float getVariable(int i) {
        return variables[i];
    }

    /**
     * Gives back all optimization variables
     *
     * @return Array of all optimization variables
     */
    public float[] getVariables() {
        // Returns the internal array itself, not a copy, so changes by the caller affect the
        // optimizer.
        return variables;
    }

    /**
     * Checks if the termination condition of the optimization algorithm is met.
     * The algorithm stops if neither the function value nor the value of the variables change significantly.
     *
     * @param variables         Value of all variables.
     * @param previousVariables Values of the variables in the previous step
     * @param maxFVal           Value of the function
     * @param previousMaxFVal   Value of the function in the previous step
     * @param maxErrorInX       Maximum error in the variables
     * @param maxErrorInF       Maximum error in the function value
     * @return Flag - indicating if the termination condition of the optimization algorithm is met
     */
    private boolean checkTerminationCondition(final float[] variables, final float[] previousVariables, final float maxFVal, final float previousMaxFVal, final float maxErrorInX, final float maxErrorInF) {
        float errorInX = 0;
        boolean allIndependent = true;
        // Dependent variables at or below 1% of maxErrorInX count as zero.
        final float quasiZero = maxErrorInX / 100;
        int v;
        for (v = 0; v < variables.length; ++v) {
            allIndependent &= p.isIndependentVariable(v);
            if (!allIndependent && variables[v] > quasiZero) {
                break;
            }
        }
        if (!allIndependent && v == variables.length) {
            // If all dependent variables are effectively zero, no rescale ratio can be formed, so
            // the search is aborted.
            throw new RuntimeException("All variables are set to zero");
        }
        for (; v < variables.length; ++v) {
            allIndependent &= p.isIndependentVariable(v);
            if (!allIndependent && variables[v] > maxErrorInX) {
                break;
            }
        }
        // Dependent variables are compared after rescaling by the ratio of one reference variable,
        // so a uniform scaling of them does not count as change.
        final float rescale = (allIndependent || v == variables.length || previousVariables[v] <= maxErrorInX) ? 1 : previousVariables[v] / variables[v];
        for (v = 0; v < variables.length; ++v) {
            final float scale = p.isIndependentVariable(v) ? 1 : rescale;
            errorInX = Math.max(errorInX, Math.abs(scale * variables[v] - previousVariables[v]));
        }
        // Both f and every (rescaled) variable must have settled within their tolerances.
        return Math.abs(maxFVal - previousMaxFVal) <= maxErrorInF && errorInX <= maxErrorInX;
    }
}
