package beldetia.descriptors;

import beldetia.jchem.base.persist.StructureCollectionMdData;
import beldetia.jchem.base.storage.PersistenceObjectFactory;
import beldetia.jchem.db.MDTableHandler;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import com.beldetia.common.annotations.PublicApi;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * An MDDBWriter generates molecular descriptors for compounds and stores them into the descriptor
 * tables belonging to a structure table of the connected database. Descriptor types and settings
 * are taken from the database.
 */
@PublicApi
public class MDDBWriter extends MDWriter {

  /**
   * Name of the target table
   */
  private String strucTableName = null;

  /**
   * An open and correctly initialized connection
   */
  private Connection con = null;
  
  /**
   * The ConnectionHandler to get the connection from
   */
  private ConnectionHandler conh = null;

  /**
   * Descriptor data stores of the target table, one per descriptor
   */
  private final StructureCollectionMdData[] structureCollectionMdData
        = new StructureCollectionMdData[20];

  /**
   * Use update mode instead of insert
   */
  private boolean updateMode = false;
  
 
  /**
   * current descriptors of the ComoundVectorRow
   */
  MolecularDescriptor[] descriptors = null;
  
  /**
   * Should an index table created at putting descriptors in table
   */
  private boolean indexTable = false;


  /**
   * Message of the SQLException thrown by initDescriptors when a descriptor name has no type in
   * the database. The setters compare against it so that this case is not printed as an error.
   */
  private static final String MD_PROPERTY_NOT_FOUND = "MD property not found";

  public MDDBWriter() {
  }
  
  public MDDBWriter(boolean indexTable) {
    this.indexTable = indexTable;
  }
  
  /**
   * Open descriptor stores are closed before the connection is swapped, so no store stays bound to
   * the old connection. A failure while closing is printed and the swap goes ahead anyway.
   */
  public void setConnectionHandler(ConnectionHandler ch){
    try {
      closeStructureCollectionMdData();
    } catch(Exception e) {
      e.printStackTrace();
    }
    conh = ch;
    con = conh.getConnection();
  }
    
  public ConnectionHandler getConnectionHandler(){
    return conh;
  }
  
  /**
   * Sets the target compound vector descriptors are going to be written into. Data from the
   * previous invocation of the <code>put()</code> method is saved before switching to the new
   * compound vector.
   * @param strucTableName the name of the new compound vector
   */
  public void setStructureTable(String strucTableName) {
    this.strucTableName = strucTableName;
    try {
      // Stores opened for the previous table are closed first, so later puts reopen stores for the
      // new table name.
      closeStructureCollectionMdData();
      initDescriptors();
    }
    catch(Exception e){
      // An unknown descriptor name leaves descriptors null without a stack trace, and the next put
      // or getMDParameters retries initDescriptors.
      if (!(MD_PROPERTY_NOT_FOUND.equals(e.getMessage()))) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Returns the name of the current target compound vector.
   * @return the name of the target table
   */
  public String getStructureTable() {
    return strucTableName;
  }
 
  /**
   * Sets the list of descriptor names this writer utilizes.
   * @param mdNames names of the desired descriptors
   */
  public void setMDNames(String[] mdNames) {
    this.mdNames = mdNames;
    try {
      // The stores are indexed by position in mdNames, so a new name list must drop the stores
      // opened for the old one.
      closeStructureCollectionMdData();
      initDescriptors();
    } catch(Exception e) {
      if (!(MD_PROPERTY_NOT_FOUND.equals(e.getMessage()))) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns the names of the descriptors produced by this writer.
   */
  public String[] getMDNames() {
    return mdNames;
  }
  
  /**
   * Returns a parameters object containing the settings of the descriptor with the specified id.
   * This method returns descriptor parameters stored in the database corresponding to data in the target
   * compound vector.
   * @param id The zero based id of the requested descriptor.
   */
  @Override
  public MDParameters getMDParameters(int id) {
    // Descriptors are built lazily. If initDescriptors fails, null is returned instead of an
    // exception. If it returns early because names or table are unset, descriptors stays null and
    // the index below throws NullPointerException.
    if (descriptors == null) {
      try {
        initDescriptors();
      }
      catch(Exception e){
        e.printStackTrace();
        return null;
      }
    }
    return descriptors[id].getParameters();
  }

  /**
   * Initializes/resets calculation mode
   * @param updateMode true for update mode, false for insert mode
   */  
  public void setUpdateMode(boolean updateMode) {
    this.updateMode = updateMode;
  }

  /**
   * Generates descriptors and writes descriptor values into the currently set table
   * at the given compound vector row.
   * 
   * @param molString compound to describe in some of the BeldeTia compatible string formats
   * @param id the target row
   * @throws MDWriterException
   * @see MDDBWriter#setStructureTable(String)
   * @see MDDBWriter#setMDNames(String[])
   */
  public void put(String molString, int id) throws MDWriterException {
    put(molString, false, id);
  }
  
  /**
   * Generates descriptors and writes descriptor values into the currently set table
   * at the given compound vector row.
   * 
   * @param mol compound to describe
   * @param id the target row
   * @throws MDWriterException
   * @see MDDBWriter#setStructureTable(String) 
   * @see MDDBWriter#setMDNames(String[])
   */
  @Override
  public void put(Molecule mol, int id) throws MDWriterException {
    put(mol, true, id);
  }

  /**
   * Shared body of both put overloads; the flag selects the Molecule or the String generate
   * overload. Generation failures are logged with the row id and rethrown as MDWriterException,
   * and every other failure is wrapped too.
   */
  private void put(Object molRep,boolean molRepIsMoculeObj, int id) throws MDWriterException {
    try {
      if (descriptors == null) {
        initDescriptors();
      }

      //generate descriptors
      if (molRepIsMoculeObj) {
        // Every descriptor is generated before any row is written, so a generation error leaves
        // this row untouched in all tables.
        for(int x=0; x< descriptors.length; x++){
          descriptors[x].generate((Molecule)molRep);
        }
      } else {
        for(int x=0; x< descriptors.length; x++){
          descriptors[x].generate((String)molRep);
        }
      }

      if (updateMode) {
        //update
        update(id);
      } else {
        //insert
        for(int i=0; i<descriptors.length; i++){
          // Stores are opened lazily, one per descriptor, and stay open across puts until
          // closeStructureCollectionMdData. The fixed array of 20 limits how many descriptor names
          // this works for.
          if(structureCollectionMdData[i] == null) {
            structureCollectionMdData[i] = PersistenceObjectFactory.createStructureCollectionMdData(conh, 
                                           MDTableHandler.getMDTableName(strucTableName,mdNames[i]));
          }
          structureCollectionMdData[i].insertMdData(id, descriptors[i].toData());
        }
      }
    }
    catch(MDGeneratorException e){
      System.err.println("Descriptor generation error at cd_id: "+ id);
      e.printStackTrace();
      throw new MDWriterException(e.getMessage(), e);
    }
    catch(Exception e){
      throw new MDWriterException(e.getMessage(), e);
    }
  }

  
  /**
   * Builds one descriptor per name from the type and settings stored for the structure table. With
   * either names or table unset it just clears descriptors and returns.
   */
  private void initDescriptors() throws SQLException {
    if(mdNames == null || strucTableName == null) {
      descriptors = null;
      return;
    }
    MDTableHandler mdth = new MDTableHandler(conh, strucTableName, indexTable);
    descriptors= new MolecularDescriptor[mdNames.length];

    for(int x=0; x<descriptors.length; x++){
      String type = mdth.getMDType(mdNames[x]);
      // A missing type discards the half-built array before throwing, so no later call uses a
      // partly filled one.
      if (type == null) {
        descriptors = null;
        throw new SQLException(MD_PROPERTY_NOT_FOUND);
      }
      String settings = mdth.getMDSettings(mdNames[x]);
      MolecularDescriptor descriptor  = MolecularDescriptor.newInstance(type);
      descriptor.setParameters(settings);
      descriptors[x] = descriptor;
    }
  }
  
  /**
   * Updates an exist descriptor set. The ids of the calculated descriptors
   * act as extra condition.
   */
  private void update(int id) throws MDWriterException {
    try {
      for(int i=0; i<descriptors.length; i++) {
        if (structureCollectionMdData[i] == null) {
          structureCollectionMdData[i] = PersistenceObjectFactory.createStructureCollectionMdData(conh, 
                                         MDTableHandler.getMDTableName(strucTableName,mdNames[i]));
        }
        structureCollectionMdData[i].updateMdData(id, descriptors[i].toData());
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw new MDWriterException(e.getMessage(), e);
    }
  }
  
  /**
   * Commits transactions and releases all database resources held by the writer.
   */
  @Override
  public void close() throws MDWriterException {
    try {
      // The commit is issued only when auto-commit is off, since with auto-commit on each write is
      // already committed. Stores are closed after the commit.
      if(!con.getAutoCommit()){
        con.commit();
      }
      closeStructureCollectionMdData();
    } catch(Exception e) {
      throw new MDWriterException(e.getMessage(), e);
    }
  }

  /**
   * Slots are nulled after closing so the lazy open in put and update reopens them on next use.
   */
  private void closeStructureCollectionMdData() throws Exception {
    for(int i=0; i<structureCollectionMdData.length; i++){
      if(structureCollectionMdData[i] != null){
          structureCollectionMdData[i].close();
          structureCollectionMdData[i] = null;
      }
    }
  }

}
