package beldetia.descriptors;

import com.beldetia.common.annotations.PublicApi;

import java.util.Arrays;

/**
 * Contains the weights of the {@link MolecularDescriptor}s in the {@link MDSet}.
 */
@PublicApi
public class MDSetParameters {

  /**
   * One weight per MDSet component. size() reports the length of this array.
   */
  protected float[] weights = null;
  /**
   * Weights of the user data.
   */
  protected float[] userDataWeights = null;
  /**
   * One metric index per component, parallel to weights.
   */
  protected int[] metricIndex = null;

  /**
   * Empty constructor.
   */
  public MDSetParameters() {
  }

  /**
   * Constructor defining the different array sizes of this {@link MDSetParameters}.
   *
   * @param nComponents Number of MDSet components.
   */
  public MDSetParameters(int nComponents) {
    // Weights start at 1 and metric indices at 0.
    weights = new float[nComponents];
    metricIndex = new int[nComponents];
    initWeights();
  }

  /**
   * Constructor defining the different array sizes of this {@link MDSetParameters}.
   *
   * @param nComponents Number of MDSet components.
   * @param nUserData Number of user data weights.
   */
  public MDSetParameters(int nComponents, int nUserData) {
    weights = new float[nComponents];
    userDataWeights = new float[nUserData];
    metricIndex = new int[nComponents];
    initWeights();
  }

  /**
   * Constructor. To initialize the weight parameters.
   *
   * @param weights     Weights of MDSet descriptors.
   * @param metricIndex For each MDSet component, the index of the distance calculating metric.
   */
  public MDSetParameters(float[] weights, int[] metricIndex) {
    // The arrays are stored as given, so later changes by the caller are seen here.
    this.weights = weights;
    this.metricIndex = metricIndex;
  }

  /**
   * Constructor. To initialize the weight parameters.
   * @param weights         Weights of MDSet descriptors.
   * @param userDataWeights Weights of the user data.
   * @param metricIndex     For each MDSet component, the index of the distance calculating metric.
   */
  public MDSetParameters(float[] weights, float[] userDataWeights, int[] metricIndex) {
    this.weights =  weights;
    this.userDataWeights = userDataWeights;
    this.metricIndex = metricIndex;
  }


  /**
   * Sets the number of components this {@link MDSet} consists of. Used if no user data is present.
   *
   * @param nComponents Number of components.
   */
  public void setSize(int nComponents) {
    // The new weights are 0, not 1, until setWeight is called. Example: after setSize(2) both
    // weights are 0. The user data weights are kept.
    weights = new float[nComponents];
    metricIndex = new int[nComponents];
  }


  /**
   * Sets the number of components this {@link MDSet} consists of and the length of the user data vector.
   * @param nComponents Number of components.
   * @param nUserData Number of user data weights.
   */
  public void setSize(int nComponents, int nUserData) {
    weights = new float[nComponents];
    metricIndex = new int[nComponents];
    // The new user data weights are also 0.
    userDataWeights = new float[nUserData];
  }

  /**
   * Initializes the weights parameter array with given weights.
   *
   * @param weights Weights to set.
   */
  public void setWeights(float[] weights) {
    this.weights = weights;
  }

  /**
   * Sets the user data weights.
   * @param weights user data weights to set
   */
  public void setUserDataWeights(float[] weights) {
      this.userDataWeights = weights;
  }

  /**
   * Initializes the weights parameter array with given indices.
   *
   * @param metricIndices Metric indices to set.
   */
  public void setMetricIndices(int[] metricIndices) {
      this.metricIndex = metricIndices;
  }

  /**
   * Used for initializing the weights to construct an {@link MDSet} componentwise.
   *
   * @param componentIndex Index of the component in the MDSet. If this value is wrong an exception in computing
   *                       will be thrown.
   * @param w Weight to be set in the MDSet.
   */
  public void setWeight(int componentIndex, float w) {
    weights[componentIndex] = w;
  }

  /**
   * Sets the indexed user data weight.
   * @param index index of the user data weight
   * @param w weight to set
   */
  public void setUserDataWeight(int index, float w) {
      this.userDataWeights[index] = w;
  }

  /**
   * Used for initializing the metricIndex to construct an {@link MDSet} componentwise.
   *
   * @param componentIndex Index of the component in the MDSet. If this value is wrong an exception in computing
   *                       will be thrown.
   * @param mi Index to be set in the MDSet.
   */
  public void setMetricIndex(int componentIndex, int mi) {
    metricIndex[componentIndex] = mi;
  }


  /**
   * Returns with the number of {@link beldetia.descriptors.MolecularDescriptor} components the {@link MDSet} consists of.
   *
   * @return Number of {@link beldetia.descriptors.MolecularDescriptor} components the {@link MDSet} consists of.
   */
  public int size() {
    // Fails if weights was never set, as happens after the empty constructor.
    return weights.length;
  }


  /**
   * Returns with the indexed element of the weights array.
   *
   * @return The indexed element of the weights array.
   */
  public float getWeight(int index) {
    return weights[index];
  }

  /**
   * Returns with the indexed user data weight.
   * @param index index of the user data weight
   * @return the indexed user data weight
   */
  public float getUserDataWeight(int index) {
    return this.userDataWeights[index];
  }

  /**
   * Returns with the indexed element of the metricIndex array.
   *
   * @return The indexed element of the metricIndex array.
   */
  public int getMetricIndex(int index) {
    return metricIndex[index];
  }

  /**
   * Must run after the arrays are allocated. User data weights are filled only when they exist.
   */
  private void initWeights() {
    Arrays.fill(weights, 1.0F);
    if(userDataWeights != null) {
        Arrays.fill(userDataWeights, 1.0F);
    }
  }
}
