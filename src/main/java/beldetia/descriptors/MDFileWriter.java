package beldetia.descriptors;

import beldetia.common.util.StringTools;
import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicApi;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * MDFileWriter is an MDWriter able to write descriptor values into a keyed file. It is initialized
 * with an MDSet and the file names it will write the descriptors into. At each put call, the value
 * of all descriptors will be written into one line of the corresponding file. The file will contain 
 * all the information needed to reproduce the same set of descriptors.
 * The created file can be accessed by a MDFileReader. 
 * If descriptors have natural keys, instead of output of ids the output of
 * natural keys is supported. Writing only descriptors without ids in decimal mode is supported.
 * Writing out in binary mode is possible all types of descriptors but does have effect only for
 * bitvector based descriptors. Use the mode also carefully: e.g. standard substructure machting can not 
 * be executed on the binary output.
 *@see MDWriter
 *@see MDFileReader
 *@see MDSet
 */
@PublicApi
public class MDFileWriter extends MDWriter {
  
  /**
   * In the SD constructors, out has a single stream and every descriptor goes into tags of one SDF
   * record. Otherwise out[i] is the file of component i.
   */
  private MDSet mdSet = null;
  
  private PrintStream[] out = null;
  private boolean headersWritten = false;
  
  private boolean sdfOutput = false;
  private boolean decimalOutputFormat = false;
  private boolean binaryOutputFormat = false;
  private boolean printId = false;
  
  /**
   * Constructs a set of descriptors to be written to the corresponding files
   * descrNames. The ith component of descrNames, types and settings describes how the
   * ith component of the mdset is created; it will be written into the ith file 
   * accessible in the MDFileReader class.
   */
  public MDFileWriter(String[] descrNames, String[] types, MDParameters[] settings) throws MDWriterException {
    super(descrNames.length);
    mdSet = new MDSet(descrNames.length);
    out = new PrintStream[descrNames.length];
    for(int i=0;i<descrNames.length;++i) {
      setComponent(i, descrNames[i], types[i], settings[i]);
    }
  }

  /**
   * Constructs a set of descriptors to be written to the corresponding files
   * descrNames. The ith component of descrNames, types and settings describes how the
   * ith component of the mdset is created; it will be written into the ith file 
   * accessible in the MDFileReader class.
   */
  public MDFileWriter(String[] descrNames, String[] types, String[] settings) throws MDWriterException {
    super(descrNames.length);
    mdSet = new MDSet(descrNames.length);
    out = new PrintStream[descrNames.length];
    for(int i=0;i<descrNames.length;++i) {
      setComponent(i, descrNames[i], types[i], settings[i]);
    }
  }

  /**
   * Constructs a writer with the given number of components; the components
   * are set later by <code>setComponent</code>.
   */
  public MDFileWriter(int nComponents) {
    super(nComponents);
    mdSet = new MDSet(nComponents);
    out = new PrintStream[nComponents];
  }
  
  /**
   * Constructs a one component set of descriptors to be written to a file
   * descrName. 
   */
  public MDFileWriter(String descrName, String type, MDParameters settings) 
  	throws MDWriterException {
    super(1);
    mdSet = new MDSet(1);
    out = new PrintStream[1];
    setComponent(0, descrName, type, settings);
    
  }

  /**
   * Constructs a one component set of descriptors to be written to a file
   * descrName. 
   */
  public MDFileWriter(String descrName, String type, String settings) throws MDWriterException {
    super(1);
    mdSet = new MDSet(1);
    out = new PrintStream[1];
    setComponent(0, descrName, type, settings);
  }

  /**
   * Constructs a molecular descriptor writer for an SD file with the values of the descriptors
   * written into SDTags named by the corresponding descriptor names.
   * @param SDfileName file name, if null standard output is used 
   */
  public MDFileWriter(String SDfileName, int nComponents) throws MDWriterException {
    super(nComponents);
    mdSet = new MDSet(nComponents);
    sdfOutput = true;
    out = new PrintStream[1];
    try {
      out[0] = (SDfileName != null) ? new PrintStream(new BufferedOutputStream(new FileOutputStream(SDfileName))) : System.out;
    } catch (FileNotFoundException fnf) {
      throw new MDWriterException("Cannot open " + SDfileName, fnf);
    }
  }

  /**
   * Constructs a molecular descriptor writer for an SD file with the values of the descriptors
   * written into SDTags named by the corresponding descriptor names.
   * @param SDfileName file name, if null standard output is used 
   */
  public MDFileWriter(String SDfileName, String[] descrNames, String[] types, MDParameters[] settings) throws MDWriterException {
    super(descrNames.length);
    mdSet = new MDSet(descrNames.length);
    for(int i=0;i<descrNames.length;++i) {
      setMDSetComponent(i, descrNames[i], types[i], settings[i]);
    }
    sdfOutput = true;
    out = new PrintStream[1];
    try {
      out[0] = (SDfileName != null) ? new PrintStream(new BufferedOutputStream(new FileOutputStream(SDfileName))) : System.out;
    } catch (FileNotFoundException fnf) {
      throw new MDWriterException("Cannot open " + SDfileName, fnf);
    }
  }
  
  /**
   * Constructs a molecular descriptor writer for an SD file with the values of the descriptors
   * written into SDTags named by the corresponding descriptor names.
   * @param SDfileName file name, if null standard output is used 
   */
  public MDFileWriter(String SDfileName, String[] descrNames, String[] types, String[] settings) throws MDWriterException {
    super(descrNames.length);
    mdSet = new MDSet(descrNames.length);
    for(int i=0;i<descrNames.length;++i) {
      setMDSetComponent(i, descrNames[i], types[i], settings[i]);
    }
    sdfOutput = true;
    out = new PrintStream[1];
    try {
      out[0] = (SDfileName != null) ? new PrintStream(new BufferedOutputStream(new FileOutputStream(SDfileName))) : System.out;
    } catch (FileNotFoundException fnf) {
      throw new MDWriterException("Cannot open " + SDfileName, fnf);
    }
  }

  /**
   * Sets the output format to decimal. In this case headers won't be printed out to the
   * descriptor values.
   */
  public void setDecimalOutputFormat(boolean decimalOutputFormat) {
    this.decimalOutputFormat = decimalOutputFormat;
  }

  /**
   * Sets the output format to binary. In this case headers won't be printed out to the
   * descriptor values.
   */
  public void setBinaryOutputFormat(boolean binaryOutputFormat) {
    this.binaryOutputFormat = binaryOutputFormat;
  }
  
  /**
   * Sets a desired component of the MDSet and the corresponding file.
   * @param index the index the component descriptor is placed in the MDSet
   * @param descrName the name of the descriptor, also used as the output file name. If null the standard output will be utillized
   * @param type the class type of the descriptor to be generated and written
   * @param settings descriptor parameters 
   */
  public void setComponent(int index, String descrName, String type, MDParameters settings) {
    setMDSetComponent(index, descrName, type, settings);
    if(!sdfOutput) {
      try {
        // In SD mode the name is only the tag name and no per-component file is opened.
        out[index] = (descrName != null) ? new PrintStream(new BufferedOutputStream(new FileOutputStream(descrName))) : System.out;
      } catch (FileNotFoundException fnf) {
        out[index] = System.out;
      }
    }
  }

  /**
   * Sets a desired component of the MDSet and the corresponding file.
   * @param index the index the component descriptor is placed in the MDSet
   * @param descrName the name of the descriptor, also used as the output file name. If null the standard output will be utillized
   * @param type the class type of the descriptor to be generated and written
   * @param settings descriptor parameters 
   */
  public void setComponent(int index, String descrName, String type, String settings) {
    setMDSetComponent(index, descrName, type, settings);
    if(!sdfOutput) {
      try {
        out[index] = (descrName != null) ? new PrintStream(new BufferedOutputStream(new FileOutputStream(descrName))) : System.out;
      } catch (FileNotFoundException fnf) {
        out[index] = System.out;
      }
    }
  }
  
  /**
   * Puts out natural ids or serial ids at invocations of put. Works only with decimal or binary format output.
   */
  public void setPrintId(boolean printId) {
    this.printId = printId;
  }

  
  /**
   * Returns a parameters object containing the settings of the descriptor with the specified id.
   * @param id the id of the requested descriptor. 
   */
  @Override
  public MDParameters getMDParameters(int id) {
    return mdSet.getDescriptor(id).getParameters();
  }

  /**
   * Returns the MDSet attached to this class
   */
  public MDSet getMDSet() {
    return mdSet;
  }
  
  /**
   * Writes a set of descriptors to its corresponding files. <br/>
   * No internal references to the received MDSet is hold.
   * 
   * @param ds The descriptors to be written
   */
  public void put(MDSet ds) throws MDWriterException {
    
    // First creation and write headers
    if(!headersWritten && !decimalOutputFormat && !binaryOutputFormat) {
      writeHeaders(ds);
    }

    // output descriptor values
    for(int i=0;i<ds.size();++i) {
      if(!decimalOutputFormat && !binaryOutputFormat) {
        // Keyed lines always carry the serial id, in the "id descriptor" form MDFileReader parses.
        // printId only affects decimal and binary output.
        out[i].print(ds.getId()+" ");
        out[i].println(ds.getDescriptor(i).toString());
      } else {
        if(printId) {
          // In decimal or binary output, the natural id is preferred when set, tab-separated;
          // otherwise the serial id is written.
          if(ds.getNaturalId() != null) {
            out[i].print(ds.getNaturalId() + "\t");
          }else {
            out[i].print(ds.getId() + "\t");
          }
        }
        if(decimalOutputFormat) {
          out[i].println(ds.getDescriptor(i).toDecimalString());
        }else {
          out[i].println(ds.getDescriptor(i).toBinaryString());
        }
      }
    }
    // A clone is kept so the writer holds no reference to the caller's set. It becomes the base
    // for the next generate call.
    mdSet = (MDSet)ds.clone();
  }

  /**
   * Generates and writes a set of descriptors to its corresponding files. <br/>
   * Prints only valid precalculation of MDSet if exception occured at new generation.<br/>
   * No reference to the received Molecule is hold.
   * 
   * @param mol The moleclule to be described
   */
  @Override
  public void put(Molecule mol, int id) throws MDWriterException {
    try {
      mdSet.generate(mol);
    } catch(MDGeneratorException g) {
      // On a generation error, the current set is written before the exception is rethrown, except
      // in SD mode, where put(MDSet) would write to out[i] for each component while SD mode
      // opened only out[0].
      if(!sdfOutput) put(mdSet); // writes out last valid precalculations
      throw new MDWriterException(g.getMessage());
    }
    mdSet.setId(id);
    if(sdfOutput) {
      for(int i=0; i<mdSet.size(); ++i) {
        // Tag names come from mdNames, filled by setMDSetComponent in the same index order as the
        // set.
        mol.setProperty(mdNames[i],mdSet.getDescriptor(i).toString());
      }
      try {
        out[0].print(MolExporter.exportToFormat(mol,"sdf"));
      } catch (IOException e) {
        throw new MDWriterException("Error at sdf export",e);
      }
    } else {
      put(mdSet);
    }
  }

  /**
   * Generates and writes a set of descriptors to its corresponding files. <br/>
   * Prints only valid precalculation of MDSet if exception occured at new generation.<br/>
   * No reference to the received Molecule is hold.
   * 
   * @param mol The moleclule to be described
   */
  public void put(Molecule mol, String naturalId) throws MDWriterException {
    try {
      mdSet.generate(mol);
    } catch(MDGeneratorException g) {
      if(!sdfOutput) put(mdSet); // writes out last valid precalculations
      throw new MDWriterException(g.getMessage());
    }
    mdSet.setNaturalId(naturalId);
    if(sdfOutput) {
      for(int i=0; i<mdSet.size(); ++i) {
        mol.setProperty(mdNames[i],mdSet.getDescriptor(i).toString());
      }
      try {
        out[0].print(MolExporter.exportToFormat(mol,"sdf"));
      } catch (IOException e) {
        throw new MDWriterException("Error at sdf export",e);
      }
    } else {
      put(mdSet);
    }
  }

  
  /**
   * Closes the output streams in the writer.
   */
  @Override
  public void close() throws MDWriterException {
    for(int i=0;i<out.length;++i) {
      // Standard output is shared with the rest of the process, so it is never closed here.
      if(out[i] != System.out) {
        out[i].close();
      }
    }
  }

  /**
   * Sets a desired component of the MDSet.
   * @param index the index the component descriptor is placed in the MDSet
   * @param descrName the name of the descriptor
   * @param type the class type of the descriptor to be generated and written
   * @param settings descriptor parameters 
   */
  private void setMDSetComponent(int index, String descrName, String type, String settings) throws MDParametersException {
    // create descriptor set
	MolecularDescriptor descriptor  = MolecularDescriptor.newInstance(type);
    descriptor.setParameters(settings);
    mdSet.setDescriptor(index, descriptor);
    mdNames[index] = descrName;
  }

  /**
   * Sets a desired component of the MDSet.
   * @param index the index the component descriptor is placed in the MDSet
   * @param descrName the name of the descriptor
   * @param type the class type of the descriptor to be generated and written
   * @param settings descriptor parameters 
   */
  private void setMDSetComponent(int index, String descrName, String type, MDParameters settings) {
    // create descriptor set
	  MolecularDescriptor descriptor  = MolecularDescriptor.newInstance(type);
    descriptor.setParameters(settings);
    mdSet.setDescriptor(index, descriptor);
    mdNames[index] = descrName;
  }
  

  private void writeHeaders(MDSet ds) {
    for(int i=0;i<ds.size();++i) {
      out[i].println(ds.getDescriptor(i).getClass().getName());
      String param =  ds.getDescriptor(i).getParameters().toString();
      // Existing literal backslash-n pairs become backslash-N first, so they are not confused with
      // the escaped newlines added below. After the Unix line ending conversion, each real newline
      // becomes backslash-n, keeping the parameters on the single line that MDFileReader expects.
      // MDFileReader turns only backslash-n back into newlines; it does not undo the backslash-N
      // step.
      param = param.replace("\\n", "\\N");
      param = StringTools.convertToUnixStyle(param);
      param = param.replace("\n", "\\n");
      out[i].println(param);
    }
    headersWritten = true;
  }
}
