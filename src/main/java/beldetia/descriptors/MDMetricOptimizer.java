package beldetia.descriptors;

import com.beldetia.common.annotations.PublicApi;

/**
 * Class for the optimization of the metric parameters of {@link MolecularDescriptor} components in an {@link MDSet}.
 * The metric parameters of the optimizeable metrics are optimized independently, one at a time.
 * The evaluation and optimization is based on the 'score' calculated by a given {@link MDHitEvaluator}.
 * The optimized metric parameters are set in the {@link MDParameters} of the corresponding molecular descriptor.
 */
@PublicApi
public class MDMetricOptimizer {

  /**
   * Class representing an optimization problem for the MDMetricOptimizer, in which the metric parameters of
   * {@link MolecularDescriptor} components in an {@link MDSet} are optimized.
   */
  private class Problem implements OptimizerProblem {

    /**
     * Reads one MDSet from similarSet to find the descriptor type, so similarSet must hold at
     * least one element. The variable layout built here must match the decoding in f and
     * setParameters: scale factor, then asymmetry factor, then the weights.
     */
    Problem(MDParameters params, int mdIndex, int metricIndex, MDHitEvaluator evaluator,
            MDArrayReader similarSet, MDArrayReader dissimilarSet) throws MDReaderException {
      this.params = params;
      this.mdIndex = mdIndex;
      this.metricIndex = metricIndex;
      this.evaluator = evaluator;
      this.similarSet = similarSet;
      this.dissimilarSet = dissimilarSet;

      // This consumes the first element of similarSet. The reset below rewinds it so the evaluator
      // starts reading from the beginning.
      MolecularDescriptor sampleDescriptor = similarSet.next().getDescriptor(mdIndex);
      // Weights are split into feature and distance parts only for pharmacophore fingerprints
      // without cellwise weights. Every other case uses one flat weight array.
      isReducedWeights = sampleDescriptor instanceof PharmacophoreFingerprint && !params.isCellwiseWeights();
      if (isReducedWeights) {
        nFeatures = ((PFParameters)params).getNumberOfFeatures();
        nDistances = ((PFParameters)params).getNDists();
      }
      similarSet.reset();

      // Example: scaled, asymmetric and 5 weights give nVars = 7. Index 0 is the scale, index 1
      // the asymmetry and indices 2 to 6 the weights. With no flag set, nVars is 0.
      nVars = params.isWeighted() ? params.getNumberOfWeights() : 0;
      int nWeights = nVars;
      nVars += params.isScaled() ? 1 : 0;
      nVars += params.isAsymmetric() ? 1 : 0;

      minValues = new float[nVars];
      maxValues = new float[nVars];
      isIndependent = new boolean[nVars];

      int currentIndex = 0;

      // The scale factor is searched in the range 1 to 8 and the asymmetry factor in 0 to 0.5.
      if (params.isScaled()) {
        minValues[currentIndex] = 1;
        maxValues[currentIndex] = 8;
        isIndependent[currentIndex++] = true;
      }

      if (params.isAsymmetric()) {
        minValues[currentIndex] = 0;
        maxValues[currentIndex] = 0.5f;
        isIndependent[currentIndex++] = true;
      }
      
      // Weights lie in 0 to 1 and are the only variables flagged as not independent.
      if (params.isWeighted()) {
        for (int i = 0; i < nWeights; i++) {
          minValues[currentIndex + i] = 0;
          maxValues[currentIndex + i] = 1;
          isIndependent[currentIndex + i] = false;
        }
        currentIndex += nWeights;
      }
    }

    /**
     * Writes the candidate values into the shared params before scoring them, so params always
     * holds the last evaluated point.
     */
    @Override
    public float f(float[] actualParameters) {
      //copying actualParameter values to the params:

      int currentIndex = 0;

      if (params.isScaled()) {
        params.setScaleFactor(actualParameters[currentIndex++]);
      }

      if (params.isAsymmetric()) {
        params.setAsymmetryFactor(actualParameters[currentIndex++]);
      }
      
      if (params.isWeighted()) {
        // In reduced mode the first nFeatures values are feature weights and the next nDistances
        // are distance weights. Example: with currentIndex 2, nFeatures 3 and nDistances 2,
        // features come from indices 2 to 4 and distances from 5 to 6.
        if (isReducedWeights) {
          float[] featureWeights = new float[nFeatures];
          float[] distanceWeights = new float[nDistances];
          System.arraycopy(actualParameters, currentIndex, featureWeights, 0, nFeatures);
          for (int d = 0; d < nDistances; ++d) {
            distanceWeights[d] = actualParameters[currentIndex + nFeatures + d];
          }
          currentIndex += nFeatures + nDistances;
          ((PFParameters)params).setWeights(featureWeights, distanceWeights);
        } else {
          float[] weights = new float[params.getNumberOfWeights()];
          for (int i = 0; i < weights.length; i++) {
            weights[i] = actualParameters[currentIndex + i];
          }
          currentIndex += weights.length;
          params.setWeights(weights);
        }
      }

      float toReturn = 0;
      try {
        // percentage is read from the enclosing optimizer on every call, so changing it during a
        // run affects later evaluations.
        toReturn = evaluator.evaluateByMetric(mdIndex, metricIndex, percentage, similarSet, dissimilarSet);
      } catch (MDReaderException e) {
        // f declares no checked exception. A reader failure here prints a message and ends the
        // whole process with status 1.
        System.out.println("Unexpected MDReaderException in MDMetricWeightGenerator.");
        System.exit(1);
      }

      return toReturn;
    }

    @Override
    public int nVariables() {
      return nVars;
    }

    @Override
    public float variableMinValue(int i) {
      return minValues[i];
    }

    @Override
    public float variableMaxValue(int i) {
      return maxValues[i];
    }

    @Override
    public boolean isIndependentVariable(int i) {
      return isIndependent[i];
    }


    /**
     * Decodes the same layout as f but does not evaluate. It is used to leave the optimizer's
     * chosen point in params.
     */
    public void setParameters(float[] parameters) {
      int currentIndex = 0;

      if (params.isScaled()) {
        params.setScaleFactor(parameters[currentIndex++]);
      }

      if (params.isAsymmetric()) {
        params.setAsymmetryFactor(parameters[currentIndex++]);
      }

      if (params.isWeighted()) {
        if (isReducedWeights) {
          float[] featureWeights = new float[nFeatures];
          float[] distanceWeights = new float[nDistances];
          System.arraycopy(parameters, currentIndex, featureWeights, 0, nFeatures);
          for (int d = 0; d < nDistances; ++d) {
            distanceWeights[d] = parameters[currentIndex + nFeatures + d];
          }
          currentIndex += nFeatures + nDistances;
          ((PFParameters)params).setWeights(featureWeights, distanceWeights);
        } else {
          float[] weights = new float[params.getNumberOfWeights()];
          for (int i = 0; i < weights.length; i++) {
            weights[i] = parameters[currentIndex + i];
          }
          currentIndex += weights.length;
          params.setWeights(weights);
        }
      }
    }

    private MDParameters params = null;
    private boolean isReducedWeights = false;
    private int nFeatures = 0;
    private int nDistances = 0;
    private int mdIndex = 0;
    private int metricIndex = 0;
    private int nVars = 0;
    private float[] minValues = null;
    private float[] maxValues = null;
    private boolean[] isIndependent = null;

    private MDHitEvaluator evaluator = null;
    private MDReader similarSet = null;
    private MDReader dissimilarSet = null;

  }

  /**
   * The maximum number of Optimizer iterations. The default value is 100.
   * A higher number increases the time needed.
   */
  public int nrOfIterations = 100;
  /**
   * The maximum tolerated relative error of the optimized function value. The default value is 0.05.
   */
  public float maxErrorInF = 0.05f;
  /**
   * The maximum tolerated relative error of the optimized parameter values. The default value is 0.05.
   */
  public float maxErrorInX = 0.05f;
  /**
   * The percentage of the dissimilar population. The optimization goal is to have this proportion of these lying on
   * the at least as much similar end of the similarity distribution as the most similar 'percentage' proportion of
   * the similar population lies on the same end of the similarity distribution.
   */
  public float percentage = 80;

  /**
   * Constructs an optimizer that will use the given evaluator.
   *
   * @param evaluator the given evaluator
   */

  public MDMetricOptimizer(MDHitEvaluator evaluator) {
    this.evaluator = evaluator;
  }


  /**
   * Optimizes the metric parameters (scale factor, asymmetry factor, weights) of the molecular descriptor indexed
   * by mdIndex, in the MDSets of the similarSet and the dissimilarSet. The optimization of the descriptor parameters
   * is independent from the other metrics of the parameters, all the other are hold constant.
   *
   * @param mdIndex       the index of the molecular descriptor
   * @param metricIndex   the index of the metric
   * @param similarSet    {@link MDReader} containing CDSets from the same class
   * @param dissimilarSet {@link MDReader} containing CDSets from an other class
   * @throws MDReaderException if an error occurs Exception while reading over the similarSet and dissimilarSet
   */
  public void optimizeParameters(int mdIndex, int metricIndex, MDReader similarSet, MDReader dissimilarSet)
          throws MDReaderException {
    // Readers that are not MDArrayReader instances are wrapped, so every later pass goes through
    // an MDArrayReader.
    MDArrayReader sSet = similarSet instanceof MDArrayReader ? (MDArrayReader)similarSet : new MDArrayReader(
            similarSet);
    // With cloning off, next() returns the reader's own objects, so the sample descriptor below is
    // not a copy.
    sSet.setCloneResult(false);
    MDArrayReader dsSet = dissimilarSet instanceof MDArrayReader ?
            (MDArrayReader)dissimilarSet :
            new MDArrayReader(dissimilarSet);
    dsSet.setCloneResult(false);

    // The similar set must not be empty. It is rewound before the Problem reads it again.
    MDSet sampleMDSet = sSet.next();
    sSet.reset();
    MolecularDescriptor sampleDescriptor = sampleMDSet.getDescriptor(mdIndex);
    MDParameters params = sampleDescriptor.getParameters();
    // The metric must be selected before the Problem is built, because its constructor reads the
    // scaled, asymmetric and weighted flags from params.
    params.setCurrentParametrizedMetric(metricIndex);
    Problem problem = new Problem(params, mdIndex, metricIndex, evaluator, sSet, dsSet);

    // With no variables, params are left exactly as they were.
    if (problem.nVariables() != 0) {
      Optimizer optimizer = new Optimizer(problem);
      optimizer.optimize(nrOfIterations, maxErrorInF, maxErrorInX);
      // f overwrites params on every evaluation, so this writes the optimizer's result back in
      // place of the last point tried.
      problem.setParameters(optimizer.getVariables());
    }

    // When the caller passed MDArrayReader instances, those same readers are closed here.
    sSet.close();
    dsSet.close();
  }


  private MDHitEvaluator evaluator = null;

}
