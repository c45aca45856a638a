package beldetia.jchem.base.storage.impl.sql;

import beldetia.jchem.base.storage.acceptor.ColumnAcceptor;
import beldetia.jchem.base.storage.impl.StructureRecordImpl;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.base.storage.util.LookAheadIterator;
import beldetia.util.DatabaseTools;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract class for iterating over an open ResultSet,
 * returning each accepted row as a StructureRecord.
 * 
 */
public abstract class ResultSetCloseableIterator extends LookAheadIterator<StructureRecord> {

  private static final Logger LOGGER = Logger.getLogger(ResultSetCloseableIterator.class.getName());
  
  private final ResultSet rs;
  
  /**
   * Keys are upper case so that the ResultSet can be queried
   * by using upper case names.
   */
  private final Map<String, Integer> normalFieldColumnIds;

  /**
   * Names like idx.\"TestBits\" and 0.binary are converted to
   * e.g. IDX_TESTBITS and A0_BINARY respectively.
   * This maps the converted names back to the original field names.
   */
  private final Map<String, String> origColumnNames;
  
  /**
   * Keys are upper case so that the ResultSet can be queried
   * by using upper case names.
   */
  private final Map<String, Integer> lobFieldColumnIds;
  
  private final ColumnAcceptor acceptor;
  
  /**
   * @param rs must be open
   * @param fieldNameList 
   *        Contains the fields we want to retrieve
   *        from the database as key, value or data fields.
   *        We assume that these fields will be present in the ResultSet.
   *        Neither cd_id nor rowid should be here since it is
   *        automatically retrieved. 
   *        They can be considered as pseudo-fields.
   *        These fields are considered normal data fields.
   * @throws SQLException 
   */
  protected ResultSetCloseableIterator(ResultSet rs, List<String> fieldNameList) throws SQLException {
    this(rs, fieldNameList, null);
  }

  /**
   * @param rs must be open
   * @param fieldNameList 
   *        Contains the fields we want to retrieve
   *        from the database as key, value or data fields.
   *        We assume that these fields will be present in the ResultSet.
   *        Neither cd_id nor rowid should be here since it is
   *        automatically retrieved. 
   *        They can be considered as pseudo-fields.
   *        These fields are considered normal data fields.
   * @param acceptor
   *        Used for key/value filtering
   * @throws SQLException 
   */
  protected ResultSetCloseableIterator(ResultSet rs, List<String> fieldNameList, ColumnAcceptor acceptor) throws SQLException {
    this.rs = rs;
    this.acceptor = acceptor;
    // Field names are turned into the column labels the query is expected to use, and
    // origColumnNames keeps the way back to the caller's names.
    List<String> expectedFieldNameList = new ArrayList<>();
    origColumnNames = new HashMap<>();
    for (String fieldName : fieldNameList) {
      String transformedName;
      
      int dotIndex = fieldName.indexOf('.');
      if ( dotIndex == -1) { // data fields: testdataid -> TESTDATAID
        transformedName = fieldName.toUpperCase();
      } else {
        String start = fieldName.substring(0, dotIndex);
        boolean startsWithInteger;
        try {
          Integer.parseInt(start);
          startsWithInteger = true;
        } catch (NumberFormatException nfe) {
          startsWithInteger = false;
        }
        // A prefix that parses as an integer marks a value field; anything else before a dot is
        // treated as a key field.
        if ( startsWithInteger ) {
                                           // value fields: 0.value ->  A0_VALUE
          transformedName = "a".toUpperCase() + start + "_" + fieldName.substring( dotIndex + 1 ).toUpperCase();
        } else {
          // Only the part after the last dot is kept and quotes are removed, e.g. idx."TestBits"
          // becomes IDX_TESTBITS.
          int lastDotIndex = fieldName.lastIndexOf('.');
                              // key fields: idx.\"TestBits\" -> IDX_TESTBITS
          transformedName = "idx".toUpperCase()+ "_" + fieldName.substring( lastDotIndex + 1 ).replace("\"","").toUpperCase();
        }
      }
      // Two field names that map to the same label overwrite each other here, leaving only the
      // last one.
      origColumnNames.put(transformedName, fieldName);
      expectedFieldNameList.add(transformedName);
    }
    
    normalFieldColumnIds = new HashMap<>();
    lobFieldColumnIds = new HashMap<>();
    
    // Columns are matched by upper-cased label; columns not in the field list are ignored, and an
    // expected field with no matching column is silently left out.
    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
      String columnName = rs.getMetaData().getColumnLabel(i).toUpperCase();
      int columnType = rs.getMetaData().getColumnType(i);
      if ( expectedFieldNameList.contains(columnName) ) {
        // BLOB, CLOB and LONGVARBINARY columns are read as bytes through DatabaseTools rather than
        // getObject.
        if ( 
               columnType == Types.BLOB 
            || columnType == Types.CLOB 
            || columnType == Types.LONGVARBINARY
        ) {
          lobFieldColumnIds.put(columnName, i);
        } else {
          normalFieldColumnIds.put(columnName, i);
        }
      }
    }
  }

  @Override
  protected StructureRecord lookAhead() throws Exception {
    
    long timerStart = System.nanoTime();
    
    // Advancing the cursor here means each lookAhead call consumes at least one row.
    boolean hasMoreValidRows = rs.next();
    
    long rsNextTime = System.nanoTime() - timerStart;
    
    /**
     * Step until reach a valid row
     */
    if (
              acceptor != null 
            &&
              ! acceptor.getIdAcceptor().isEverythingAccepted()
      ) {
      // When the acceptor filters ids, rows are skipped until the configured column's value is
      // accepted; the -1 placeholder is never tested because the loop requires a current row.
      long testedValue = -1;
      if ( hasMoreValidRows ) {
        testedValue = rs.getLong( acceptor.getColumnName() );
      }

      while (
                  hasMoreValidRows
                  && 
                  ! acceptor.getIdAcceptor().isAccepted(testedValue)
          ) {
        hasMoreValidRows = rs.next();
        if ( hasMoreValidRows ) {
          testedValue = rs.getLong( acceptor.getColumnName() );
        }
      }
    }
    if ( hasMoreValidRows) {
      StructureRecord structureRecord = new StructureRecordImpl();
      
      for ( String columnName : normalFieldColumnIds.keySet() ) {
        int columnIndex = normalFieldColumnIds.get(columnName);
        String origColumnName = origColumnNames.get(columnName);
        structureRecord.setValue(origColumnName, rs.getObject(columnIndex), /* isLob*/false);
      }

      for ( String columnName : lobFieldColumnIds.keySet() ) {
        int columnIndex = lobFieldColumnIds.get(columnName);
        String origColumnName = origColumnNames.get(columnName);
        // LOB values are stored with the same isLob=false flag as normal fields.
        structureRecord.setValue(origColumnName, DatabaseTools.readBytes(rs, columnIndex), /* isLob*/false);
      }
      
      if ( LOGGER.isLoggable(Level.FINEST) ) {
        long time = System.nanoTime() - timerStart;
        // Only retrievals taking over 1,000,000 ns (1 ms) are logged; e.g. 3,500,000 ns total with
        // 2,000,000 ns in rs.next() logs 2 millisec and 1500 microsec.
        if (time>1_000_000) { // only report slower retrievals
          LOGGER.finest("rsNext(): "+rsNextTime/1_000_000+" millisec, structBuild: "+(time-rsNextTime)/1_000+" microsec" );
        }
      }
      
      return structureRecord;
    } else {
      return setExhausted();
    }

  }
  
}
