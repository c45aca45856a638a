package beldetia.descriptors;

import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicApi;
import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

/**
 * Continuous representation of molecules in form of a vector of {@link MolecularDescriptor} objects.
 * MDSet is for the representation molecules in the MDSet space, it contains an array of {@link MolecularDescriptor}s
 * representing a vector in this space.<br><br>
 *
 */
@PublicApi
public class MDSet {

  /**
   * Public and mutable. The copy constructor carries it over to the copy.
   */
  public float dissim;
  
  private int id;

  /**
   * Creates an instance of {@link MDSet} with properly constructed default descriptors.
   * @param componentTypes The {@link MolecularDescriptor} names of the descriptor elements of the MDSet.
   * @return MDSet instance with descriptors of requested types
   */
  public static MDSet newInstance(String[] componentTypes) {
    // The set size equals the number of type names. The component weights start at 1.
    MDSet mdSet = new MDSet(componentTypes.length);
    for (int i = 0; i < mdSet.size(); i++) {
      MolecularDescriptor md = MolecularDescriptor.newInstance(componentTypes[i]);
      mdSet.setDescriptor(i, md);
    }

    return mdSet;
  }


  /**
   * Creates an instance of {@link MDSet} with properly constructed default descriptors of requested types
   * and with parameters initialized from {@link String} descriptions.
   * @param componentTypes The {@link MolecularDescriptor} names of the descriptor elements of the MDSet.
   * @param params Parameter strings for the descriptor elements of the MDSet in the same order as the descriptor type names.
   * @return MDSet instance with descriptors of requested types with initialized parameters
   */
  public static MDSet newInstance(String[] componentTypes, String[] params) {
    // params needs at least as many entries as componentTypes. Any reflection failure returns null
    // rather than a partly set-up set.
    MDSet mdSet = newInstance(componentTypes);

    for (int i = 0; i < mdSet.size(); i++) {
      MolecularDescriptor md = mdSet.getDescriptor(i);
      try {
        // The parameter class is found by name and needs an accessible no-argument constructor.
        Class<?> paramsClass = Class.forName(md.getParametersClassName());
        MDParameters param = (MDParameters)paramsClass.getDeclaredConstructor().newInstance();
        param.fromString(params[i]);
        md.setParameters(param);
      } catch (ClassNotFoundException | InstantiationException | IllegalAccessException |
               InvocationTargetException | NoSuchMethodException ce) {
        return null;
      }
    }

    return mdSet;
  }


  /**
   * Creates an instance of {@link MDSet} with properly constructed default descriptors of requested types
   * and with parameters initialized from {@link File}s.
   * @param componentTypes The {@link MolecularDescriptor} names of the descriptor elements of the MDSet.
   * @param params Parameter {@link File}s for the descriptor elements of the MDSet in the same order as the descriptor
   *               type names.
   *               Parameters of those components of the MDSet, whose corresponding Files are null, will be initialized
   *               with default parameters.
   * @return MDSet instance with descriptors of requested types with initialized parameters
   */
  public static MDSet newInstance(String[] componentTypes, File[] params) {
    MDSet mdSet = newInstance(componentTypes);

    for (int i = 0; i < mdSet.size(); i++) {
      MolecularDescriptor md = mdSet.getDescriptor(i);
      try {
        Class<?> paramsClass = Class.forName(md.getParametersClassName());
        MDParameters param = (MDParameters)paramsClass.getDeclaredConstructor().newInstance();
        // A null file keeps the default values of a freshly constructed parameter object.
        if (params[i] != null) {
          param.fromFile(params[i]);
        }
        md.setParameters(param);
      } catch (ClassNotFoundException | InstantiationException | IllegalAccessException |
               InvocationTargetException | NoSuchMethodException ce) {
        ce.printStackTrace();
        return null;
      }
    }

    return mdSet;
  }

  /**
   * The id of a molecule stored in some external file or database as a molecule property.
   */
  private String naturalId = null;

  /**
   * Vector of {@link MolecularDescriptor}s representing a vector in the {@link MDSet} space.
   */
  private MolecularDescriptor[] descriptors = null;

  /**
   * Weights of the descriptors.
   */
  private MDSetParameters parameters = null;

  /**
   * Constructs an empty {@link MDSet} object. The descriptors and weights are initialized by setter methods.
   */
  public MDSet() {
  }

  /**
   * Copy constructor.
   *
   * @param c the source MDSet
   */
  public MDSet(MDSet c) {
    // Descriptors are cloned, but the parameters object is shared with the source, so changing
    // weights on one affects both. Every descriptor of c must be non-null.
    this.dissim = c.dissim;
    this.id = c.id;
    this.naturalId = c.naturalId;
    this.parameters = c.parameters;
    this.descriptors = new MolecularDescriptor[c.descriptors.length];
    for (int i = 0; i < this.descriptors.length; i++) {
      this.descriptors[i] = c.descriptors[i].clone();
    }
  }

  /**
   * Constructor setting the different components.
   *
   * @param nComponents number of components
   */
  public MDSet(int nComponents) {
    // Descriptors start as null and must be set before generate or getDissimilarity are called.
    // Weights start at 1 and metric indices at 0.
    descriptors = new MolecularDescriptor[nComponents];
    setParameters(new MDSetParameters(nComponents));
  }

  /**
   * Constructor setting the different components.
   * @param nComponents number of components
   * @param nUserData unused obsolete parameter
   */
  public MDSet(int nComponents, int nUserData) {
    // nUserData is ignored.
    descriptors = new MolecularDescriptor[nComponents];
    setParameters(new MDSetParameters(nComponents));
  }


  @Override
  public Object clone() {
    return new MDSet(this);
  }

  /**
   * Sets the number of descriptors constructing the {@link MDSet}.
   *
   * @param nComponents number of components
   * @param nUserData unused obsolete parameter
   */
  public void setSize(int nComponents, int nUserData) {
    // Replaces all descriptors with nulls and leaves the parameters untouched, so the weight count
    // can differ from the new size.
    descriptors = new MolecularDescriptor[nComponents];
  }


  /**
   * Sets the number of descriptors constructing the {@link MDSet}.
   *
   * @param nComponents number of components
   */
  public void setSize(int nComponents) {
    // Drops every existing descriptor. The parameters keep their old size.
    descriptors = new MolecularDescriptor[nComponents];
  }


  /**
   * Set the id of the {@link MDSet}. If the MDSet is from a set then it shall be its order index. If not it shall be 0.
   * @param id set id
   */
  public void setId(int id) {
    this.id = id;
  }


  /**
   * Get the id of the {@link MDSet}.
   * @return the order index of the MDSet in the set.
   */
  public int getId() {
    return id;
  }


  /**
   * Sets the natural id of the molecule if the molecule is extracted from an external file or database.
   *
   * @param naturalId id of the molecule
   */
  public void setNaturalId(String naturalId) {
    this.naturalId = naturalId;
  }


  /**
   * Gets the natural id of the molecule.
   *
   * @return the id of the molecule
   */
  public String getNaturalId() {
    return this.naturalId;
  }


  /**
   * Set descriptor parameters.
   *
   * @param params parameters
   */
  public void setParameters(MDSetParameters params) {
    this.parameters = params;
  }


  /**
   * Get descriptor parameters.
   *
   * @return current parameter values of the descriptor
   */
  public MDSetParameters getParameters() {
    return parameters;
  }


  /**
   * Sets the single component of this {@link MDSet}. If no parameters are set yet, parameters with a single
   * component of weight 1 are created.
   *
   * @param newDescriptor {@link MolecularDescriptor} to be set.
   */
  public void addDescriptor(MolecularDescriptor newDescriptor) {
    // Parameters are created only when absent. Existing parameters keep their size even though
    // only one descriptor remains.
    if (parameters == null) {
      this.parameters = new MDSetParameters();
      parameters.setSize(1);
      parameters.setWeight(0, 1.f);
    }
    this.descriptors = new MolecularDescriptor[1];
    this.descriptors[0] = newDescriptor;
  }

  /**
   * Sets elements of this {@link MDSet}.
   * @param newDescriptor array of {@link MolecularDescriptor}s to set
   */
  public void setDescriptors(MolecularDescriptor[] newDescriptor) {
    this.descriptors = newDescriptor;
  }

  
  public void setDescriptor(int componentIndex, MolecularDescriptor md) {
    descriptors[componentIndex] = md;
  }


  /**
   * Returns with the number of {@link MolecularDescriptor}s of which this {@link MDSet } consists.
   *
   * @return the number of {@link MolecularDescriptor}s of which this {@link MDSet } consists.
   */
  public int size() {
    // Safe to call before any descriptors are set; it returns 0 then.
    return descriptors == null ? 0 : descriptors.length;
  }


  /**
   * Returns with the i-th element of this {@link MDSet}.
   *
   * @param index the index of the element needed.
   * @return The i-th element of this {@link MDSet}.
   */
  public MolecularDescriptor getDescriptor(int index) {
    return descriptors[index];
  }

  /**
   * Immediately generates an {@link MDSet} for given {@link Molecule}.
   *
   * @param mol The {@link Molecule} that will be described by this {@link MDSet}. Componentwise operation.
   * @throws MDGeneratorException if an error occurs
   */
  public void generate(Molecule mol) throws MDGeneratorException {
    // Every slot must hold a descriptor, otherwise this throws on the first null.
    for (int i = 0; i < this.descriptors.length; i++) {
      this.descriptors[i].generate(mol);
    }
  }

  /**
   * Calculates the dissimilarity of this MDSet to an other one, given by param.
   *
   * @param cds calculate the distance between this two MDSets
   * @return the dissimilarity between the two MDSets
   */
  public float getDissimilarity(MDSet cds) {
    // A single component returns its raw dissimilarity, with no weight and no squaring. Example:
    // 0.5 stays 0.5.
    if (this.descriptors.length == 1) {
      return this.descriptors[0].getDissimilarity(cds.descriptors[0]);
    }

    // Several components give a weighted sum of squares without a square root. Example: weights
    // [1,2] and distances [0.5,0.25] give 0.25 + 2*0.0625 = 0.375.
    float d = 0.f;
    for (int i = 0; i < this.descriptors.length; i++) {
      float di = this.descriptors[i].getDissimilarity(cds.descriptors[i]);
      d += this.parameters.weights[i] * di * di;
    }
    return d;
  }


  /**
   * Returns the lower bound of the descriptor's dissimilarity to the descriptor given by param. Does not provide a
   * meaningful estimate in this instance.
   * 
   * @param cds the descriptor to estimate its lower bound to
   * @return lower bound estimate, 0
   */
  public float getLowerBound(Object cds) {
    // Always 0 whatever the argument, so it never excludes a candidate.
    return 0.f;
  }

  /**
   * Unused obsolete method.
   * @deprecated Never used
   */
  @Deprecated(forRemoval = true)
  @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
  public void setUserData(float[] data) {
  }

  /**
   * Unused obsolete method.
   * @deprecated Never used
   */
  @Deprecated(forRemoval = true)
  @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
  public void setUserData(int index, float val){
  }

  /**
   * Unused obsolete method.
   * @deprecated Never used
   */
  @Deprecated(forRemoval = true)
  @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
  public float getUserData(int index) {
    return 0.f;
  }

  /**
   * Unused obsolete method.
   * @deprecated Never used
   */
  @Deprecated(forRemoval = true)
  @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
  public float[] getUserData() {
    return null;
  }
}
