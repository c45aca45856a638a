package beldetia.jchem.db.util;

import java.lang.reflect.InvocationTargetException;

public class RowIdToStringUtil {
    
    /**
     * Static helper class; not meant to be instantiated.
     */
    private RowIdToStringUtil() {};
    
    
    /**
     * This method calls rowid.toString() method except of in case 
     * when rowid is an instance of Oracle ROWID class. 
     * In that case it calls the Oracle ROWID stringValue() method 
     * which returns the correct String representation of Oracle ROWID.
     * @param rowid a RowId object.
     * @return the String representation of the rowid.
     */
    public static String toString(Object rowid) {
        if (rowid == null) {
            return null;
        }
        // The class is matched by name and its method called by reflection, so no Oracle driver is
        // needed at compile time.
        if (rowid.getClass().getName().equals("oracle.sql.ROWID")) {
            try {
                return 
                    (String)rowid.getClass().getMethod("stringValue").invoke(rowid);
            } catch (
                IllegalAccessException 
                | IllegalArgumentException
                | InvocationTargetException
                | NoSuchMethodException
                | SecurityException e) {
               
                // Any reflection failure becomes unchecked, so callers need not handle checked
                // exceptions.
                throw new IllegalStateException(
                        "could not call rowid.stringValue() ", e);
            }
         } 
            
        return rowid.toString();
    }
}
