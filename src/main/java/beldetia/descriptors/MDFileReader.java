package beldetia.descriptors;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.common.annotations.PublicApi;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.StringTokenizer;

/**
 * MDFileReader supplies all the services of an MDReader for files.
 * A file is accessed in molfile format, all additional information are derrived from
 * the remaining part of the SDfile. A MDSet can be initialized, the keys of certain 
 * descriptors can be specified, with missing keys the referred descriptors are generated.
 */
@PublicApi
public class MDFileReader extends MDReader {
  
  private String[] inputFileNames = null;
  private BufferedReader[] inputs = null;
  private boolean moleculeReader;
  private InputStream molInput = null; 
  private MolImporter molImp = null;
  private boolean keepOriginalMolecule = false;
  
  //------------------------------------------------------------------------------------
  
  public MDFileReader(String inputFileName) throws MDReaderException {
    // This single-file constructor leaves moleculeReader false, so reading goes through the
    // descriptor-file path.
    inputFileNames = new String[1];
    inputFileNames[0] = inputFileName;
    inputs = new BufferedReader[1];
    setInput(0);
    // createMDSet reads the two header lines, type and parameters, from each opened file, so the
    // inputs must be opened first.
    createMDSet(1);
  } 
  
  public MDFileReader(String[] inputFileNames) throws MDReaderException {
    this.inputFileNames = inputFileNames;
    inputs = new BufferedReader[inputFileNames.length];
    for(int i=0;i<this.inputFileNames.length;++i) {
      setInput(i);
    }
    createMDSet(this.inputFileNames.length);
    moleculeReader = false;
  }
  
  /**
   * Creates a new MDFileReader. Input files contain molecules in one of the molecule formats.
   * Descriptor names, settings are taken from MDSet object
   * @throws MDReaderException Problems with reading files and format 
   */
  public MDFileReader(String inputFileName, MDSet mdSet) throws MDReaderException {
    super(mdSet);
    inputFileNames = new String[1];
    inputFileNames[0] = inputFileName;
    
    try {
      // Molecule mode reads only the first file name; reset reopens that same name.
      molInput = new BufferedInputStream(new FileInputStream(inputFileName));
      molImp = new MolImporter(new MolInputStream(molInput));
      moleculeReader = true;
    } catch (IOException ioe) {
      throw new MDReaderException(ioe.getMessage());
    }
  }
  
  /**
   * Creates a new MDFileReader. Input file contains a molecule in one of the molecule formats.
   * Descriptor names, settings are taken from MDSet object
   * @throws MDReaderException Problems with reading files and format 
   */
  public MDFileReader(InputStream inputFile, MDSet mdSet) throws MDReaderException {
    super(mdSet);
    // inputFileNames stays null here, which is what makes reset refuse to rewind a stream-based
    // reader.
    this.molInput = inputFile;
    
    try {
      molImp = new MolImporter(new MolInputStream(molInput));
      moleculeReader = true;
    } catch (IOException ieo) {
      throw new MDReaderException("Failed to read file." + ieo.getMessage());
    }
  }

  /**
   * Sets a flag to keep the original molecule(s) after processing while reading in molecule format.
   * @param keep set to on with true
   */
  public void setKeepOriginalMolecule(boolean keep) {
    keepOriginalMolecule = keep;
  }
  
  
  /**
   * Returns the last read molecule in molecule format, if original molecules are kept.
   * (The molecule is accessible for descriptor exporters and application objects.)
   */
  @Override
  public Molecule getMolecule() throws MDReaderException {
    // This stays null unless keepOriginalMolecule was set before reading. When set, it holds a
    // clone of the latest molecule with generated tags copied onto it.
    return lastReadMolecule;
  }

  /** 
   * Resets the reader. The next call of <code>next()</code> will return the first element.
   */
  @Override
  public void reset() throws MDReaderException {
    super.reset();
    if (moleculeReader) {
      if (inputFileNames == null) {
        throw new MDReaderException("Error in MDFileReader.reset(): Standardinput cannot be reset.");
      }
      try {
        molInput = new BufferedInputStream(new FileInputStream(inputFileNames[0]));
        molImp = new MolImporter(new MolInputStream(molInput));
      } catch (IOException ioe) {
        throw new MDReaderException("Error in MDFileReader.reset(): "+ioe.getMessage());
      }
    } else {
    for(int i=0;i<inputFileNames.length;++i) {
      if(inputFileNames[i] == null) {
        throw new MDReaderException("Error in MDFileReader.reset(). Standard input cannot be reset.");
      }
      setInput(i);
      try {
        // skips the type and parameter lines read by createMDSet
        inputs[i].readLine();
        inputs[i].readLine();
      } catch (IOException ioe) {
        throw new MDReaderException("Error in MDFileReader.reset(): "+ioe.getMessage());
      }
    }
  }
  }
  
  /** 
   * Returns the next element.
   */
  @Override
  public MDSet next() throws MDReaderException {
    // With cloneResult off, the same MDSet is returned and overwritten by every call, so callers
    // must copy it if they keep it.
    MDSet mds = cloneResult ? (MDSet)mdSet.clone() : this.mdSet;
    
    if(generateId) {
      mds.setId(id);
      ++id;
    }
    if (moleculeReader) {
      if (readFromMolecule(mds)) {
        return mds;
      }
      return null;
    } else  {
      if (readFromDescriptors(mds)) {
        return mds;
      }
      return null;
    }
  }


  /*
   * Reads from previously generated descriptor file. Tries to parse descriptor if does not succeed
   * stops.
   * @param mds the mdset to put into
   * @return true after successful reading update false end-of-stream
   */
  private boolean readFromDescriptors(MDSet mds) throws MDReaderException {
    // Each call reads one line from every component file, all expected to be aligned row by row. A
    // line is "id descriptor": the first space-separated token is the id, and the rest of the line
    // is the descriptor text. The id read from the file replaces any generated id.
    String line = null;
    try {
      for(int ci=0;ci<mds.size();++ci) {
        line = inputs[ci].readLine();
        // An end of file in any component ends the whole read, even if earlier components in this
        // row were already filled.
        if (line==null) {
          return false;
        }
        StringTokenizer st = new StringTokenizer(line, " ");
        String dsStr = st.nextToken();
        id = Integer.parseInt(dsStr);
        mds.setId(id);
        // Switching the delimiter to newline makes the tokenizer return the whole rest of the
        // line, including any spaces, as the descriptor text. For "17 0 1 1 0" the id is 17 and
        // the descriptor text is "0 1 1 0".
        dsStr = st.hasMoreTokens() ? st.nextToken("\n") : null;
        if (dsStr != null) {
          mds.getDescriptor(ci).fromString(dsStr);
        }
      }
      return true;
    } catch (IOException ieo) {
      throw new MDReaderException("Failed to fetch next line in MDFileReader. Corrupt file? "+ieo.getMessage());
    }
    catch (ParseException pe) {
      pe.printStackTrace();
      throw new MDReaderException("Failed to parse descriptor: "+pe.getMessage()+", in line: "+line);
    }
  }


  /*
   * Reads descriptors from molecules
   * @param mds the mdset to put into
   * @return true after successful reading update false end-of-stream
   */
  private boolean readFromMolecule(MDSet mds) throws MDReaderException {
    try{
      Molecule mol = molImp.read();
      if (mol == null) return false;
      if(mol instanceof RgMolecule) {
        // For an R-group query only the root structure is described.
        mol = ((RgMolecule)mol).getRoot();        
      }
    
      if (keepOriginalMolecule) {
        lastReadMolecule = mol.clone();
      }
      
      for (int i=0;i<mds.size();++i) {
        MolecularDescriptor md = mds.getDescriptor(i);
        // A descriptor is parsed from the SD tag named in takeTags for its index if the molecule
        // carries that tag. Otherwise it is generated, and any tags the generator adds are copied
        // onto the kept clone.
        if(i<takeTags.size() && takeTags.get(i) != null && MPropHandler.getPropertyString(mol,takeTags.get(i)) != null) {
          md.fromString(MPropHandler.getPropertyString(mol,takeTags.get(i)));
        } else {
          String[] newTags = md.generate(mol);
          if (lastReadMolecule != null && newTags != null) {
            for (int ti=0;ti<newTags.length;++ti) {
            	lastReadMolecule.setProperty(
              		newTags[ti], MPropHandler.getPropertyString(mol, newTags[ti]));
            }
          }
        }
      }
      // if any, then read id
      if (idTagName != null) {
        mds.setNaturalId(MPropHandler.getPropertyString(mol, idTagName));
      }
    } 
    catch (IOException ioe) {
      ioe.printStackTrace();
      throw new MDReaderException("I/O error in MDMolFileReader.next(): "+ioe.getMessage());
    } 
    catch (MDGeneratorException gene) {
      gene.printStackTrace();
      throw new MDReaderException("Error in MDMolFileReader.next(), reason: "+gene.getMessage());
    } 
    catch (ParseException pe) {
      pe.printStackTrace();
      throw new MDReaderException("Invalid tag format in SDfile");
    }
    return true;
  }

  /** 
   * Closes the input streams of the reader.<br>
   * Warning: stdin will not be closed for parametrizers created with multiple file
   * access.
   */
  @Override
  public void close() throws MDReaderException {
    try {
      if(moleculeReader) {
        molImp.close();
      }else{
      for (int i=0;i<inputs.length;++i) {
        // A null file name means that input was not opened from a file, so it is left open.
        if(inputFileNames[i] != null) {
          inputs[i].close();
        }
      }
    }
    } catch (IOException ieo) {
      throw new MDReaderException("Failed to close input file in MDFileReader. "+ieo.getMessage());
    }
  }

  private void setInput(int componentIndex) throws MDReaderException {
    try {
      inputs[componentIndex] =
        new BufferedReader(
        new InputStreamReader(
        new BufferedInputStream(
        new FileInputStream(inputFileNames[componentIndex]))));
    } catch (FileNotFoundException fnf) {
      throw new MDReaderException("File "+inputFileNames[componentIndex]+" not found ");
    }
  }
  
  private void createMDSet(int nComponents) throws MDReaderException {
    mdSet = new MDSet(nComponents);
    mdSet.setParameters(new MDSetParameters(nComponents));
    String type;
    String param;
    for(int i=0;i<mdSet.size();++i) {
      try {
        type = inputs[i].readLine();
        param = inputs[i].readLine();
        // Parameter text was written on one line with newlines escaped as the two characters
        // backslash n, and this turns them back into real newlines.
        param = param.replace("\\n", "\n");
        createMDSetComponent(i, type, param);
      } catch(IOException io) {
        if(inputFileNames != null) {
          throw new MDReaderException("Error reading file "+inputFileNames[i]+". "+io.getMessage());
        }else {
          throw new MDReaderException("Error reading standard input. "+io.getMessage());
        }
      } catch(MDParametersException p) {
        throw new MDReaderException("Bad configuration: "+p.getMessage());
      }
    }
  }

}
