package beldetia.jchem.db;

/**
 * Constants of the database systems the program knows.
 */
public final class DatabaseConstants {

    /**
     * Upper-case prefixes of the database product names, at the position of the matching
     * type code of {@link DatabaseOptions} (ORACLE = 1, ..., COMPOSITE = 10). Position 0
     * (UNKNOWN) is never matched. The first matching prefix wins, so the MySQL position holds
     * "M", which takes both MYSQL and MARIADB, and stays behind MICROSOFT SQL SERVER.
     */
    public static final String[] DBMS_TYPE_NAMES = {
        "UNKNOWN",
        "ORACLE",
        "MICROSOFT SQL SERVER",
        "M",
        "ACCESS",
        "INTERBASE",
        "DB2",
        "POSTGRESQL",
        "HSQL",
        "APACHE DERBY",
        "COMPOSITE"
    };

    /**
     * Holds constants only. Positions in DBMS_TYPE_NAMES are type codes, so reordering it changes
     * the mapping.
     */
    private DatabaseConstants() {
    }
}
