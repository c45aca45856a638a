/*
 * Runs a command-line tool that manages structure tables in a relational database. run first calls
 * parseCmdLineArguments, which fills a CmdLineArguments object and sets instance flags. It then
 * lays the parsed options over saved settings and connects through ConnectionHandler, creating the
 * property table if it is absent. The first character of the command string then selects a
 * handler, which reads its inputs from the merged Properties or the flags and hands the work to
 * classes such as Importer, Exporter, UpdateHandler, Updater and DatabaseProperties. Parsing must
 * finish before dispatch because the handlers read the flags it sets.
 */
package beldetia.jchem;

import beldetia.common.util.DotfileUtil;
import beldetia.jchem.base.storage.impl.sql.SqlStructureCollectionMetaData;
import beldetia.jchem.db.CTColumnRegenerator;
import beldetia.jchem.db.DBUtil;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.Exporter;
import beldetia.jchem.db.FieldInfo;
import beldetia.jchem.db.Importer;
import beldetia.jchem.db.MDRegenerator;
import beldetia.jchem.db.PreRegeneration;
import beldetia.jchem.db.RegenerationChecker;
import beldetia.jchem.db.SettingsHandler;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.TableStatistics;
import beldetia.jchem.db.TableTypeConstants;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jchem.db.Updater;
import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.ProgressWriter;
import beldetia.sss.search.extended.util.StandardizerUtil;
import beldetia.standardizer.Standardizer;
import beldetia.util.ConnectionHandler;
import beldetia.util.JChemLicenseUtil;
import beldetia.util.SupportedPlatform;
import beldetia.util.config.ConfigTools;

import com.beldetia.version.VersionInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Instances hold per-run option flags, and each call to main builds a new instance. Only
 * isExitAllowed is static, so it outlives a single run.
 */
public class Command {

    private static final Logger logger = Logger.getLogger(Command.class.getName());
    /**
     * Prefix of the error printed before exit(1) when an argument is not recognised. The parser
     * appends either the whole '--' token or the single offending character of a letter group.
     */
    public static final String UNKNOWN_OPTION = "unknown option ";

    /**
     * Path of a file named .jchem inside the directory returned by DotfileUtil.getDotDir(). In
     * this class it is only shown in the help text for --saveconf. It must stay declared above
     * strhelp, because static fields initialise in textual order and strhelp embeds this value.
     */
    static final String configFile =
            new File(DotfileUtil.getDotDir(), ".jchem").getAbsolutePath();

    /**
     * Help text printed for no arguments, --help or the letter h. It is built once when the class
     * loads and includes the version and build year from VersionInfo. Options listed here are
     * matched by literal string in parseCmdLineArguments, so renaming an option means changing
     * both places.
     */
    private static final String strhelp = "JChemManager " + VersionInfo.getVersion() +  ", (C) 1998-" + VersionInfo.getBuildYear() +  " Example Software Ltd.\n"
        + "Usage of GUI program:\n"
        + "        jcmanager\n"
        + "Usage of command line program:\n"
        + "        jcman <command> [options]\n"
        + "\n"
        + "Commands:\n"
        + "c <table>                  create table in database\n"
        + "t [--rowcount]             list structure tables with or without row numbers\n"
        + "t <table>                  show information on a structure table\n"
        + "t <table> <row>            show the specified row\n"
        + "v                          show version information\n"
        + "a <table> < file>           import (add molecules) from a file into a table\n"
        + "x <table> <format>         export table to standard output.\n"
        + "                           format:\n"
        + "                               sdf   (MDL SDfile)\n"
        + "                               mol   (MDL Molfile)\n"
        + "                               rdf   (MDL RDMolfile)\n"
        + "                               smi   (Daylight smiles)\n"
        + "                               mol2  (Tripos Mol2 file)\n"
        + "                               inchi (IUPAC InChI file)\n"
        + "                               mrv   (Marvin document)\n"
        + "x <table> < file>           export a table into a file. (The format will be\n"
        + "                           determined from the extension:"
                    + ".sdf/"
                    + ".mol/"
                    + ".smi\n"
                    + "                           /.rdf/"
                    + ".mol2/"
                    + ".inchi/"
                    + ".mrv)\n"
        + "x <table> < file> <field>[:<field>]\n"
        + "                           export specific fields from a table into a file\n"
        + "x <table> < file> |<dbColumnName>:<outputName>[|<dbColumnName>:<outputName>]|\n"
        + "                           replace the original names of database columns\n"
        + "                           to user defined names in the export output file;\n"
        + "                           can be used together with the previous export option\n"
        + "d <table>                  drop (remove) a structure table\n"
        + "d <table> -where <\"where clause\">\n"
        + "                           delete all entries that satisfy the conditions\n"
        + "                           (valid 'where clause' between double quotes) from\n"
        + "                           a structure table\n"
        + "u                          upgrades database structure and recalculates all old\n"
        + "                           tables if necessary (typically after upgrade)\n"
        + "u <table>                  upgrades database structure and recalculates an old\n"
        + "                           table if necessary (typically after upgrade)\n"
        + "u --ptid                   upgrades database structure (with recalculation) and\n"
        + "                           generate a new unique identifier for the currently\n"
        + "                           used property table. This is needed by the cache if\n"
        + "                           you use multiple databases or schemas with different\n"
        + "                           property tables handling the same JChem table names.\n"
        + "r                          recalculate all structure tables except Chemical\n"
        + "                           Terms columns\n"
        + "r <table>                  recalculate a structure table except Chemical Terms\n"
        + "r --ct <table>             recalculate only the Chemical Terms columns of a\n"
        + "                           structure table\n"
        + "r --md [<table>] [<desc table>]\n"
        + "                           recalculate only the Molecular Descriptors\n"
        + "k                          precalculate all structure tables without Chemical Terms\n"
        + "k <table>                  precalculate a structure table without Chemical Terms\n"
        + "k --remove [<table>]       remove precalculated data for one or for every table\n"
        + "s <table>                  calculate and prints statistics for table\n"
        + "m <table>                  miscellaneous operations on the specified table\n"
        + "g <global-option>          set options affecting all tables\n"
        + "\n"
        + "Options (general):\n"
        + "-h --help                  this help message\n"
        + "   --driver <JDBC driver>  the JDBC driver to use\n"
        + "   --dburl <url>           the database URL to connect\n"
        + "   --proptable <table>     the name of property table\n"
        + "-l --login <login>         login name\n"
        + "-p --password <password>   password\n"
        + "-s --saveconf              save settings into\n\"" + configFile + "\"\n"
        + "\n"
        + "Options for table creation:\n"
        + "   --fplength <n>          fingerprint size in bits\n"
        + "                           (default depends on table type)\n"
        + "   --bits <n>              bits to be set for patterns\n"
        + "                           (default depends on table type)\n"
        + "   --bonds <n>             pattern length\n"
        + "                           (default depends on table type)\n"
        + "   --coldefs <column defs> column definitions. If not empty, then syntax is\n"
        + "                               \", name1 type1, name2 type2, ...\"\n"
        + "                           see doc of CREATE TABLE on how to define columns\n"
        + "   --stconfig < file>       standardizer configuration. If not given, default\n"
        + "                           standardization is used.\n"
        + "   --relative              only treats as absolute stereo if chiral flag set.\n"
        + "   --nodup                 does not import molecules already in database\n"
        + "   --ctcolcfg <cols-exprs> a semicolon separated list of pairs of\n"
        + "                           column names and Chemical Terms expressions.\n"
        + "                           Each pair specifies that the values of the given\n"
        + "                           column should be automatically calculated using\n"
        + "                           the given Chemical Terms expression.\n"
        + "                           In each pair, the column name and the\n"
        + "                           Chemical Terms expression is separated with\n"
        + "                           an equal sign ('=').\n"
        + "   --t:<type>              the type of the structure table\n"
        + "          --t:molecules    Specific structures, like single molecules,\n"
        + "                           mixtures, salts, polymers\n"
        + "          --t:any          All types of structures are allowed, but no\n"
        + "                           structure type-specific searching\n"
        + "          --t:reactions    single step reactions\n"
        + "          --t:markush      for the storage of Markush structures (this table\n"
        + "                           type is not allowed for MS Access DBMS)\n"
        + "          --t:query        query structures\n"
        + "   --tds:[y/n]             specify \"y\" to consider tautomers during duplicate\n"
        + "                           search (default is \"n\")\n"
        + "\n"
        + "Option for recalculation :\n"
        + "   --stconfig < file>       standardizer configuration. If not given, there is\n"
        + "                           no change in the standardizer configuration.\n"
        + "                           Specify \"reset_to_default\" to change to default\n"
        + "                           standardization.\n"
        + "   --tds:[y/n]             specify \"y\"to consider tautomers during duplicate\n"
        + "                           search (default is \"n\")\n"
        + "\n"
        + "Options for import:\n"
        + "   --connect <connections> assign custom table fields to SDFile tags\n"
        + "                           Note: If not given, only those SDFile tags will be\n"
        + "                           imported that have identical field names in the\n"
        + "                           structure table\n"
	+ "                           Example: --connect \"dbfield1=sdfield1;dbfield2=sdfield2\"\n"
        + "   --nametofield <field>   name of the database field that should store the\n"
        + "                           structures' names\n"
        + "   --skip <n>              skip the first n molecules in SD file\n"
        + "   --records <n>           check only the first n records for field names\n"
        + "   --noempty               do not import empty molecules\n"
        + "   --setchiralflag         set chiral flag for MDL file formats.\n"
        + "   --diff                  do not import ANY molecules, only output\n"
        + "   --duplicates            write duplicate molecules to output\n"
        + "   --nonduplicates         write non-duplicate molecules to output\n"
        + "   --output                redirect output to a file (otherwise stdout)\n"
        + "\n"
        + "Options for export:\n"
        + "   --where <condition>     where clause. Example: --where \"cd_id<1000\"\n"
        + "\n"
        + "Options for miscellaneous table management operations (command 'm'):\n"
        + "   --add-ctcolcfg <opt>    add Chemical Terms expressions to existing user-\n"
        + "                           defined columns. <opt> has the same format as the\n"
        + "                           argument to the --ctcolcfg parameter of the 'c'\n"
        + "                           (create table) command. The columns specified\n"
        + "                           must have no Chemical Terms expression\n"
        + "                           assigned to them.\n"
        + "   --set-ctcolcfg <opt>    set Chemical Terms expressions to existing user-\n"
        + "                           defined columns. <opt> has the same format as the\n"
        + "                           argument to the --ctcolcfg parameter of the 'c'\n"
        + "                           (create table) command. The columns specified may\n"
        + "                           have Chemical Terms expressions already assigned\n"
        + "                           to them.\n"
        + "   --del-ctcolcfg <opt>    remove the assignment of Chemical Terms expressions\n"
        + "                           from existing user-defined columns. <opt> is\n"
        + "                           a semi-colon-separated list of column names.\n"
        + "   --set-abs-stereo (true|false)\n"
        + "                           set the Absolute Stereo table option.\n"
        + "   --set-dupl-filtering (true|false)\n"
        + "                           set the Duplicate Filtering table option.\n"
        + "   --set-use-tautomers (true|false)\n"
        + "                           set the 'Duplicate search uses tautomers' table option.\n"
        + "                           Note: Recalculation is needed after the change.\n"
        + "   --set-switchoff-prots (true|false)\n"
        + "                           set the 'Switch off all protections for tautomer\n"
        + "                           duplicate checks' table option.\n"
        + "                           Note: Recalculation is needed after the change.\n"
        + "\n"
        + "Examples:\n"
        + "$ jcman c strdata --coldefs \", name CHAR(200), stock INTEGER\"\\\n"
        + "   --fplength 256 -l joe --driver org.mariadb.jdbc.Driver\\\n"
        + "   --dburl jdbc:mysql://localhost/mydb -s\n"
        + "$ jcman c ctcols --coldefs \", logp numeric(18,9), rotbl_bnd_cnt numeric(1,0)\"\\\n"
        + "   --ctcolcfg \"logp=logp();rotbl_bnd_cnt=rotatableBondCount()>4\"\n"
        + "...\n"
        + "$ jcman a str3d str3d.sdf.gz\n"
        + "$ jcman a str3d str3d.sdf.gz --connect \"MOLNAME=NAME;PH=PH_VAL\"\n"
        + "$ jcman t --rowcount\n"
        + "                                              Precalc.     Precalc.  Precalc.  Precalc.  Precalc.\n"
        + "    Table name              Version     Rows  recommended  version    status    valid    invalid rows\n"
        + "  1 str3d                   5020100   198556       N\n"
        + "  2 testdata                5020100     4260       Y       5020100    READY       Y                16\n"
        + "$ jcman t ncidata\n"
        + "    Column name     Type name\n"
        + "  1 cd_id           LONG\n"
        + "  2 cd_structure    BLOB\n"
        + "...\n"
        + " 18 cd_fp16         LONG\n"
        + "$ jcman m strtable --add-ctcolcfg \"logp=logp();rotbl_bnd_cnt=rotatableBondCount()>4\"\n"
        + "\n"
        + "See http://docs.example/jchem/doc/admin/index.html for more information.";

    /**
     * Static switch read by exit. True ends the JVM, while false (set by mainWithoutExit) turns
     * non-zero exits into RuntimeExceptions. Nothing in this class sets it back to true, so once
     * cleared it affects every later run in the same JVM.
     */
    private static boolean isExitAllowed = true;

    /**
     * Cleared by --nodup. For 'c' it turns on duplicate filtering in the table options. For 'a' it
     * triggers a warning, is passed to the Importer as 1 instead of 0, and adds the duplicate
     * count to the import report.
     */
    private boolean duplicatesAllowed = true;
    /**
     * Cleared by --noempty. It is passed to the Importer, and when false it adds the 'Not imported
     * (empty)' line to the import report.
     */
    private boolean emptyAllowed = true;
    /**
     * Set by --setchiralflag and passed unchanged to the Importer.
     */
    private boolean setChiralFlag = false;
    /**
     * Cleared by --relative. Only createTable reads it, as the table's absolute-stereo option.
     */
    private boolean absoluteStereo = true;
    /**
     * Three-state: null means neither --tds nor --tdf was given. createTable turns null into
     * false, while the recalculation and precalculation methods pass the Boolean on as it is, null
     * included.
     */
    private Boolean tautomerFiltering = null;
    /**
     * Set by --ptid. updateTables then generates a new property table identifier after its update
     * loop, whether or not any update ran.
     */
    private boolean setPropTableId = false;
    /**
     * Set by --force-yes, matched in any letter case. It makes updateTables perform every pending
     * update without prompting.
     */
    private boolean forceYes = false;


    /**
     * Entry point that registers the license information for this command-line tool and then runs
     * a new Command. Because the instance flags live on that new object, options from an earlier
     * main call never carry into a later one.
     */
    public static void main(String[] args) {
        JChemLicenseUtil.setLiceseInformation(JChemLicenseUtil.JChemProduct.JCHEM_BASE_CLI, "jcman");
        Command cmd = new Command();
        cmd.run(args);
    }

    /**
     * Embedding entry point that clears isExitAllowed before delegating. As a result exit(0)
     * returns to the caller, and non-zero codes surface as RuntimeException instead of stopping
     * the JVM.
     */
    public static void mainWithoutExit(String[] args) {
        isExitAllowed = false;
        main(args);
    }

    /**
     * With exits allowed, System.exit ends the process, so code after the call never runs and
     * enclosing finally blocks are skipped. With exits disabled, code 0 returns normally and
     * execution continues past the call, while any other code throws a RuntimeException carrying
     * that code. Callers therefore cannot count on exit(0) to stop control flow.
     */
    protected static void exit(int exitCode) {
        if (isExitAllowed) {
            System.exit(exitCode);
        } else {
            if (exitCode != 0) {
                throw new RuntimeException("jcsearch exit:" + exitCode);
            }
        }
    }

    /**
     * Drives one invocation: parse, merge settings, connect, dispatch and close. The connection is
     * closed in finally on every path that returns or throws, and a failure while closing is
     * ignored.
     */
    public void run(String[] args) {
        // Parsing happens before settings are read or the database is touched, so help requests
        // and argument errors end the run without a connection.
        CmdLineArguments cmdLineArguments = parseCmdLineArguments(args);
        /* read system setting */
        Properties props = new Properties();
        SettingsHandler settingsHandler = null;
        try {
            // If the saved settings cannot be read, the run stops with code 1. This is the only
            // path on which settingsHandler stays null.
            settingsHandler = new SettingsHandler();
            props = settingsHandler.getSettings();
        } catch (IOException exc) {
            exit(1);
        }

        // override properties
        Properties commandOptions = cmdLineArguments.getCommandOptions();
        // Command-line options take precedence: each parsed key replaces any saved value under the
        // same key. The stored values are the same objects the parser created, so regeneration.md
        // stays a String array and ctcolcfg stays a Map inside props.
        for (Enumeration<?> e = commandOptions.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            props.remove(key);
            props.put(key, commandOptions.get(key));
        }
        // Runs after the override loop and before connecting, so the save happens even if the
        // connection later fails.
        if (cmdLineArguments.isSaveProps()) {
            try {
                settingsHandler.save();
            } catch (IOException exc) {
                exit(1);
            }
        }

        // A non-null string from SupportedPlatform is only logged as a warning, and the run
        // continues.
        String jvmWarning = SupportedPlatform.getJavaVersionErrorString(props);
        if (jvmWarning != null) {
            logger.warning(jvmWarning + "\nSupported Oracle compatible JREs can be downloaded from:\n"
                    + "http://www.oracle.com/technetwork/java/javase/downloads/index.html");
        }
        ConnectionHandler conh = null;

        try {
            conh = new ConnectionHandler();
            // False means the merged properties lack what the connection needs. In that case the
            // run stops with code 1 before any connection attempt.
            if (!conh.loadValuesFromProperties(props)) {
                System.err.println("More properties needed to make the connection.");
                exit(1);
            }
            try {
                conh.connectToDatabase();
                // The property table is created on first use of a database, so later commands can
                // assume it exists. The message asks the user to grant other users access to it.
                if (!DatabaseProperties.propertyTableExists(conh)) {
                    DatabaseProperties.createPropertyTable(conh);
                    System.out.println("Table " + conh.getPropertyTable()
                            + " has been created.\n"
                            + "It will store information on tables containing structures.\n"
                            + "If necessary, please grant read/write access rights on this table to users.\n");
                }
            } catch (Exception exc) {
                System.err.println("Cannot connect:");
                exc.printStackTrace();
                exit(1);
            }
            // Parsing guarantees a command is present, because a missing one ends in exit(1),
            // which never returns. For 'r', 's' and 't', the text after the first two characters
            // is a table name; for example, "t strdata" gives "strdata".
            String commandString = cmdLineArguments.getCommand().get();
            switch (commandString.charAt(0)) {
                case 'a':
                    // The warning is printed before importing starts. importFromFile still
                    // forwards duplicatesAllowed to the Importer and uses it in its report.
                    if (!duplicatesAllowed) {
                        System.out.println("WARNING: '--nodup' option has been a table option from version 5.4. It can be used at table creation.");
                    }
                    importFromFile(conh, props, cmdLineArguments.getConnections(),
                            cmdLineArguments.getNameField(),
                            cmdLineArguments.getOffset());
                    break;
                case 'c':
                    // Built from the parsed table type and fingerprint sizes. The remaining flags
                    // are applied inside createTable.
                    StructureTableOptions options = createStructureTableOptions(cmdLineArguments);
                    // Only --nodup switches duplicate filtering on here. Without it, the option
                    // keeps whatever StructureTableOptions sets by default.
                    if (!duplicatesAllowed) {
                        options.setDuplicateFiltering(!duplicatesAllowed);
                    }
                    createTable(conh, options, cmdLineArguments.getColDefs(), cmdLineArguments.getStandardizerConfig());
                    break;
                case 'd':
                    // The 'd' parser stores delete.rows.query only when -where followed the table
                    // name, so the presence of this key chooses row deletion over dropping the
                    // whole table.
                    if (cmdLineArguments.getCommandOptions().get("delete.rows.query") != null) {
                        deleteTableRows(conh, props);
                    } else {
                        deleteTable(conh, props);
                    }
                    break;
                case 'g':
                    globalOptions(conh, commandOptions);
                    break;
                case 's':
                    // A bare 's' with no table name does nothing.
                    if (commandString.length() > 2) {
                        String tableName = commandString.substring(2);
                        printTableStatistics(conh, tableName);
                    }
                    break;
                case 't':
                    // With a table name, a row number prints that row and its absence prints the
                    // table's settings and columns. A bare 't' lists all tables, with row counts
                    // when --rowcount was given.
                    if (commandString.length() > 2) {
                        String tableName = commandString.substring(2);
                        if (cmdLineArguments.getRow().isPresent()) {
                            viewRow(conh, tableName, cmdLineArguments.getRow().get());
                        } else {
                            viewTable(conh, props, tableName);
                        }
                    } else {
                        listTables(conh, cmdLineArguments.getCommandOptions().get("list.count") != null);
                    }
                    break;
                case 'r':
                    // The order of checks matters: --ct wins over --noct, which wins over --md.
                    // Only after those are a table name or the all-tables form considered. Both
                    // --ct and --noct carry the table name as their value.
                    if (cmdLineArguments.getCommandOptions().get("regeneration.ct") != null) {
                        regenerateCTColumns(conh, cmdLineArguments.getCommandOptions().get("regeneration.ct").toString());
                    } else if (cmdLineArguments.getCommandOptions().get("regeneration.noct") != null) {
                        regenerateWithoutCT(conh, cmdLineArguments.getCommandOptions().get("regeneration.noct").toString(),
                                cmdLineArguments.getStandardizerConfig());
                    } else if (cmdLineArguments.getCommandOptions().get("regeneration.md") != null) {
                        // The --md parser always stores a two-element array. Its entries are null
                        // when the optional table or descriptor name was not given.
                        String[] ss = (String[]) cmdLineArguments.getCommandOptions().get("regeneration.md");
                        regenerateMDColumns(conh, ss[0], ss[1]);
                    } else if (commandString.length() > 2) {
                        String tableName = commandString.substring(2);
                        regenerateTable(conh, tableName, cmdLineArguments.getStandardizerConfig());
                    } else {
                        regenerateTables(conh, cmdLineArguments.getStandardizerConfig());
                    }
                    break;
                case 'k':
                    // The 'k' parser fills these keys. A table alone precalculates that table, a
                    // table with --remove drops its precalculated data, --remove alone clears data
                    // for every table, and neither key precalculates all tables.
                    String table = (String) cmdLineArguments.getCommandOptions().get("precalculation.table");
                    String remove = (String) cmdLineArguments.getCommandOptions().get("precalculation.remove");
                    if (table != null) {
                        try {
                            // A missing table only prints a message. An SQLException here is
                            // printed without calling exit, so run goes on to close the connection
                            // and return.
                            if (checkTableExists(conh, table)) {
                                if (remove == null) {
                                    precalculateTable(conh, table, cmdLineArguments.getStandardizerConfig());
                                } else {
                                    System.out.print("Remove precalculated data for table " + table + " ... ");
                                    PreRegeneration pr = new PreRegeneration(conh);
                                    pr.removeTempTable(table);
                                    System.out.println("  Done.");
                                }
                            } else {
                                System.out.println("Table not found: " + table);
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    } else if (remove == null) {
                        precalculateTables(conh, cmdLineArguments.getStandardizerConfig());
                    } else {
                        removePrecalculatedData(conh);
                    }
                    break;
                case 'u':
                    String upgradeTableName = (String) cmdLineArguments.getCommandOptions().get("upgrade.tableName");
                    // A null name, meaning 'u' had no table argument, makes updateTables process
                    // all tables.
                    updateTables(conh, upgradeTableName);
                    break;
                case 'm':
                    manageTable(conh, commandOptions);
                    break;
                case 'v':
                    // Receives the full original argument array, not just the command.
                    VersionInfo.main(args);
                    break;
                case 'x':
                    exportToFile(conh, props);
                    break;
                // Every command letter the parser can set has a case above, so this branch matches
                // nothing that parseCmdLineArguments produces.
                default:
            }
        } finally {
            // conh is null only if the ConnectionHandler constructor threw. Errors while closing
            // are swallowed so they do not replace the command's own outcome.
            try {
                if (conh != null) {
                    conh.close();
                }
            } catch (SQLException e) {
            }
        }
    }


    /**
     * Turns the raw arguments into a CmdLineArguments object plus instance flags. Arguments
     * starting with '--' are named options; any other argument is read one character at a time,
     * and each letter acts as a command or short option that may consume following arguments by
     * advancing i. Only the first command letter seen sets the command, and later ones set
     * nothing. Options may come before or after the command.
     */
    private CmdLineArguments parseCmdLineArguments(String[] args) {
        // With no arguments the help is printed. If exits are disabled, exit(0) returns, so
        // parsing continues with an empty array and then reports the missing command.
        if (args.length == 0) {
            System.out.println(strhelp);
            exit(0);
        }

        CmdLineArguments cmdLineArguments = new CmdLineArguments();
        String currentArgument = null;
        try {
            for (int i = 0; i < args.length; i++) {
                currentArgument = args[i];

                // Flag-style '--' options are matched before the generic '--' branch because they
                // take no value, and that branch would otherwise consume the following argument as
                // their value.
                if (currentArgument.equals("--help")) {
                    System.out.println(strhelp);
                    exit(0);
                } else if (currentArgument.equals("--version")) {
                    cmdLineArguments.setCommand("v");
                } else if ("--force-yes".equalsIgnoreCase(currentArgument)) {
                    forceYes = true;
                } else if (currentArgument.equals("--saveconf") || currentArgument.equals("-s")) {
                    cmdLineArguments.setSaveProps(true);
                } else if (currentArgument.equals("--nodup")) {
                    duplicatesAllowed = false;
                } else if (currentArgument.equals("--noempty")) {
                    emptyAllowed = false;
                } else if (currentArgument.equals("--diff")) {
                    cmdLineArguments.addCommandOption("import.diff", "true");
                } else if (currentArgument.equals("--duplicates")) {
                    cmdLineArguments.addCommandOption("import.matching", "true");
                } else if (currentArgument.equals("--nonduplicates")) {
                    cmdLineArguments.addCommandOption("import.nonmatching", "true");
                } else if (currentArgument.equals("--relative")) {
                    absoluteStereo = false;
                } else if (currentArgument.equals("--setchiralflag")) {
                    setChiralFlag = true;
                } else if (currentArgument.equals("--ptid")) {
                    setPropTableId = true;
                } else if (currentArgument.equals("--get-commit-interval")) {
                    cmdLineArguments.addCommandOption("option.name", "get.commit.interval");
                } else if (currentArgument.equals("--md")) {
                    // --md takes up to two optional positional values, each accepted only if it
                    // does not start with '-'. For example, "--md strdata d1" gives {"strdata",
                    // "d1"}, while "--md -l joe" gives {null, null} and leaves -l to be parsed
                    // next.
                    String[] ss = new String[2];
                    if (args.length > i + 1 && args[i + 1].charAt(0) != '-') {
                        ss[0] = args[++i];
                        if (args.length > i + 1 && args[i + 1].charAt(0) != '-') {
                            ss[1] = args[++i];
                        }
                    }
                    cmdLineArguments.addCommandOption("regeneration.md", ss);

                } else if (currentArgument.startsWith("--")) {
                    // A value can be attached with '=', or with ':' when there is no '='. For
                    // example, "--t:any" splits into option "--t" and value "any", and "--tds=y"
                    // into "--tds" and "y". Only the first separator counts, so "--where=a=b"
                    // yields the value "a=b".
                    int j = currentArgument.indexOf('=');
                    if (j == -1) {
                        j = currentArgument.indexOf(':');
                    }
                    String argValue;
                    if (j > 0) {
                        argValue = currentArgument.substring(j + 1);
                        currentArgument = currentArgument.substring(0, j);
                    } else {
                        // Otherwise the next argument is taken as the value, whatever it looks
                        // like. A trailing option with no value runs past the end of the array and
                        // is reported by the ArrayIndexOutOfBoundsException handler.
                        i++;
                        argValue = args[i];
                    }
                    if (currentArgument.equals("--dburl")) {
                        cmdLineArguments.addCommandOption("connection.jdbcUrl", argValue);
                    } else if (currentArgument.equals("--driver")) {
                        cmdLineArguments.addCommandOption("connection.jdbcDriver", argValue);
                    } else if (currentArgument.equals("--login")) {
                        cmdLineArguments.addCommandOption("connection.login", argValue);
                    } else if (currentArgument.equals("--password")) {
                        cmdLineArguments.addCommandOption("connection.password", argValue);
                    } else if (currentArgument.equals("--proptable")) {
                        cmdLineArguments.addCommandOption("connection.propertyTable", argValue);
                    } else if (currentArgument.equals("--connect")) {
                        cmdLineArguments.setConnections(argValue);
                    } else if (currentArgument.equals("--where")) {
                        cmdLineArguments.addCommandOption("where.clause", argValue);
                    } else if (currentArgument.equals("--skip")) {
                        cmdLineArguments.setOffset(Integer.parseInt(argValue));
                    } else if (currentArgument.equals("--records")) {
                        cmdLineArguments.addCommandOption("import.numberOfRecords", argValue);
                    } else if (currentArgument.equals("--output")) {
                        cmdLineArguments.addCommandOption("import.output", argValue);
                    } else if (currentArgument.equals("--ct")) {
                        cmdLineArguments.addCommandOption("regeneration.ct", argValue);
                    } else if (currentArgument.equals("--noct")) {
                        cmdLineArguments.addCommandOption("regeneration.noct", argValue);
                    } else if (currentArgument.equals("--nametofield")) {
                        cmdLineArguments.setNameField(argValue);
                    } else if (currentArgument.equals("--fplength")) {
                        // The fingerprint length is given in bits but stored as a count of 32-bit
                        // ints, so 512 becomes 16. A length that is not a multiple of 32 throws
                        // IllegalArgumentException, which the NumberFormatException handler does
                        // not catch, so it propagates out of run.
                        int l = Integer.parseInt(argValue);
                        if (l % 32 != 0) {
                            throw new IllegalArgumentException("Error: fingerprint length must be dividable by 32.");
                        }
                        l /= 32;
                        cmdLineArguments.setFpNumberOfInts(l);
                    } else if (currentArgument.equals("--bits")) {
                        cmdLineArguments.setFpNumberOfOnes(Integer.parseInt(argValue));
                    } else if (currentArgument.equals("--bonds")) {
                        cmdLineArguments.setFpNumberOfBonds(Integer.parseInt(argValue));
                    } else if (currentArgument.equals("--coldefs")) {
                        cmdLineArguments.setColDefs(argValue);
                    } else if (currentArgument.equals("--stconfig")) {
                        cmdLineArguments.setStandardizerConfig(argValue);
                    } else if (currentArgument.equals("--ctcolcfg")) {
                        cmdLineArguments.setChemTermColsConfig(parseChemTermColsCfg(argValue));
                    } else if (currentArgument.equals("--t")) {
                        // Table type names are matched ignoring case and mapped to the numeric
                        // codes that StructureTableOptions receives: molecules 0, reactions 1, any
                        // 2, markush 3 and query 4. Any other name exits with code 1.
                        String typeString = argValue;
                        if (typeString.equalsIgnoreCase("any")) {
                            cmdLineArguments.setTableType(2);
                        } else if (typeString.equalsIgnoreCase("molecules")) {
                            cmdLineArguments.setTableType(0);
                        } else if (typeString.equalsIgnoreCase("markush")) {
                            cmdLineArguments.setTableType(3);
                        } else if (typeString.equalsIgnoreCase("reactions")) {
                            cmdLineArguments.setTableType(1);
                        } else if (typeString.equalsIgnoreCase("query")) {
                            cmdLineArguments.setTableType(4);
                        } else {
                            System.err.println("Unknown table type: \"" + typeString + "\"");
                            exit(1);
                        }
                    } else if (currentArgument.equalsIgnoreCase("--tdf") || currentArgument.equalsIgnoreCase("--tds")) {
                        if (argValue.equalsIgnoreCase("y")) {
                            tautomerFiltering = Boolean.TRUE;
                        } else if (argValue.equalsIgnoreCase("n")) {
                            tautomerFiltering = Boolean.FALSE;
                        } else {
                            System.err.println("Unknown option for tautomer duplicate search: \"" + argValue + "\"");
                            exit(1);
                        }
                    } else if (currentArgument.equals("--add-ctcolcfg")) {
                        cmdLineArguments.addCommandOption("ctcolcfg.op", "add");
                        cmdLineArguments.addCommandOption("ctcolcfg",
                                parseChemTermColsCfg(argValue));
                    } else if (currentArgument.equals("--set-ctcolcfg")) {
                        cmdLineArguments.addCommandOption("ctcolcfg.op", "set");
                        cmdLineArguments.addCommandOption("ctcolcfg",
                                parseChemTermColsCfg(argValue));
                    } else if (currentArgument.equals("--del-ctcolcfg")) {
                        cmdLineArguments.addCommandOption("ctcolcfg.op", "del");
                        cmdLineArguments.addCommandOption("ctcolcfg",
                                argValue);
                    } else if (currentArgument.equals("--set-commit-interval")) {
                        // Global and table option settings store a name and a value under fixed
                        // keys. The value stays a string until globalOptions or manageTable uses
                        // it.
                        cmdLineArguments.addCommandOption("option.name", "set.commit.interval");
                        cmdLineArguments.addCommandOption("commit.interval.value", argValue);
                    } else if (currentArgument.equals("--set-dupl-filtering")) {
                        cmdLineArguments.addCommandOption("table.option.name", "duplicateFiltering");
                        cmdLineArguments.addCommandOption("table.option.value", argValue);
                    } else if (currentArgument.equals("--set-abs-stereo")) {
                        cmdLineArguments.addCommandOption("table.option.name", "absoluteStereo");
                        cmdLineArguments.addCommandOption("table.option.value", argValue);
                    } else if (currentArgument.equals("--set-use-tautomers")) {
                        cmdLineArguments.addCommandOption("table.option.name", "tautomerDuplicateFiltering");
                        cmdLineArguments.addCommandOption("table.option.value", argValue);
                    } else if (currentArgument.equals("--set-switchoff-prots")) {
                        cmdLineArguments.addCommandOption("table.option.name", "switchOffAllProtections");
                        cmdLineArguments.addCommandOption("table.option.value", argValue);
                    } else {
                        System.err.println(UNKNOWN_OPTION + currentArgument);
                        exit(1);
                    }
                } else {
                    // Letter groups are handled one character at a time, so "-lp joe secret" reads
                    // login joe and password secret. A command letter takes its table name through
                    // args[++i], so that name is never itself parsed as letters.
                    for (int j = 0; j < currentArgument.length(); j++) {
                        switch (currentArgument.charAt(j)) {
                            case 'a':
                                if (cmdLineArguments.getCommand().isEmpty()) {
                                    cmdLineArguments.setCommand("a");
                                    // 'a' consumes two arguments, the table and the input file, as
                                    // in "a str3d str3d.sdf.gz". The table name is stored both as
                                    // the table name and under import.selectedTable.
                                    String tableName = args[++i];
                                    cmdLineArguments.setTableName(tableName);
                                    cmdLineArguments.addCommandOption("import.selectedTable", tableName);
                                    cmdLineArguments.addCommandOption("import.fileName", args[++i]);
                                }
                                break;
                            case 'c':
                                if (cmdLineArguments.getCommand().isEmpty()) {
                                    cmdLineArguments.setCommand("c");
                                    cmdLineArguments.setTableName(args[++i]);
                                }
                                break;
                            case 'd':
                                if (cmdLineArguments.getCommand().isEmpty()) {
                                    cmdLineArguments.setCommand("d");
                                    String tableName = args[++i];
                                    cmdLineArguments.addCommandOption("delete.selectedTable", tableName);
                                    cmdLineArguments.setTableName(tableName);

                                    // An optional -where, matched in any case, after the table
                                    // consumes two more arguments. For example, 'd t1 -where
                                    // "cd_id>100"' stores "WHERE cd_id>100" as delete.rows.query,
                                    // which run then uses to choose row deletion.
                                    if (args.length > i + 1 && args[i + 1].equalsIgnoreCase("-where")) {
                                        i++;
                                        i++;
                                        String whereClause = "WHERE " + args[i];
                                        cmdLineArguments.addCommandOption("delete.rows.query", whereClause);
                                    }
                                }
                                break;
                            case 'g':
                                if (cmdLineArguments.getCommand().isEmpty()) {
                                    // 'g' consumes nothing itself. Its operation comes from
                                    // --set-commit-interval or --get-commit-interval.
                                    cmdLineArguments.setCommand("g");
                                }
                                break;
                            case 'h':
                                System.out.println(strhelp);
                                exit(0);
                                break;
                            case 'k':
                                if (cmdLineArguments.getCommand().isEmpty()) {
                                    cmdLineArguments.setCommand("k");
                                    // "k --remove [table]" removes precalculated data. "k table"
                                    // followed by --remove also sets remove.
                                    if (i + 1 < args.length) {
                                        // Any next argument other than --remove is taken as the
                                        // table name. So "k t1" precalculates t1, while "k
                                        // --remove" with nothing after it removes data for every
                                        // table.
                                        if (args[i + 1].equals("--remove")) {
                                            cmdLineArguments.addCommandOption("precalculation.remove", "true");
                                            i++;
                                            if (i + 1 < args.length) {
                                                cmdLineArguments.addCommandOption("precalculation.table", args[++i]);
                                            }
                                        } else {
                                            cmdLineArguments.addCommandOption("precalculation.table", args[++i]);
                                            if (i + 1 < args.length && args[i + 1].equals("--remove")) {
                                                cmdLineArguments.addCommandOption("precalculation.remove", "true");
                                                i++;
                                            }
                                        }
                                    }
                                }
                                break;
                            case 'l':
                                // -l and -p take the next argument. Unlike command letters, they
                                // apply even after a command has been chosen.
                                cmdLineArguments.addCommandOption("connection.login", args[++i]);
                                break;
                            case 'm':
                                if (cmdLineArguments.getCommand().isEmpty()) {
                                    cmdLineArguments.setCommand("m");
                                    // 'm' consumes only the table name. Its operation comes from a
                                    // later --add-ctcolcfg, --set-ctcolcfg, --del-ctcolcfg or
                                    // --set-* option.
                                    cmdLineArguments.addCommandOption("manage.table", args[++i]);
                                }
                                break;
                            case 'p':
                                cmdLineArguments.addCommandOption("connection.password", args[++i]);
                                break;
                            case 'r':
                                if (cmdLineArguments.getCommand().isEmpty()) {
                                    cmdLineArguments.setCommand("r");
                                    if (i + 1 < args.length) {
                                        // 'r' and 's' take an optional table name, recognised as a
                                        // next argument that does not start with '-', and fold it
                                        // into the command string. For example, "r strdata"
                                        // becomes the command "r strdata", while "r --ct t1"
                                        // leaves the command as "r" and lets the generic branch
                                        // pick up --ct.
                                        String ss = args[i + 1];
                                        if (ss.charAt(0) != '-') {
                                            cmdLineArguments.setCommand("r ".concat(ss));
                                            i++;
                                        }
                                    }
                                }
                                break;
                            case 's':
                                if (cmdLineArguments.getCommand().isEmpty()) {
                                    cmdLineArguments.setCommand("s");
                                    if (i + 1 < args.length) {
                                        String ss = args[i + 1];
                                        if (ss.charAt(0) != '-') {
                                            cmdLineArguments.setCommand("s ".concat(ss));
                                            i++;
                                        }
                                    }
                                }
                                break;
                            case 't':
                                if (cmdLineArguments.getCommand().isEmpty()) {
                                    cmdLineArguments.setCommand("t");
                                    if (i + 1 < args.length) {
                                        String ss = args[i + 1];
                                        // 't' accepts --rowcount, or a table name optionally
                                        // followed by a row number. For example, "t strdata 5"
                                        // sets command "t strdata" and row 5, while "t strdata x"
                                        // hits the NumberFormatException handler.
                                        if (ss.equals("--rowcount")) {
                                            cmdLineArguments.addCommandOption("list.count", "true");
                                            i++;
                                        } else if (ss.charAt(0) != '-') {
                                            cmdLineArguments.setCommand("t ".concat(ss));
                                            i++;
                                            if (i + 1 < args.length) {
                                                ss = args[i + 1];
                                                if (ss.charAt(0) != '-') {
                                                    cmdLineArguments.setRow(Integer.parseInt(ss));
                                                    i++;
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                            case 'u':
                                if (cmdLineArguments.getCommand().isEmpty()) {
                                    cmdLineArguments.setCommand("u");
                                    // An argument after 'u' is a table name unless it starts with
                                    // '-', so "u --ptid" leaves the name unset and lets --ptid be
                                    // parsed next.
                                    if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
                                        cmdLineArguments.addCommandOption("upgrade.tableName", args[++i]);
                                    }
                                }
                                break;
                            case 'v':
                                if (cmdLineArguments.getCommand().isEmpty()) {
                                    cmdLineArguments.setCommand("v");
                                }
                                break;
                            case 'x':
                                if (cmdLineArguments.getCommand().isEmpty()) {
                                    cmdLineArguments.setCommand("x");
                                    // 'x' consumes the table and then either a bare format name or
                                    // an output file name. Every following argument, up to the
                                    // next '--' option, is read as a field list or a column
                                    // renaming.
                                    cmdLineArguments.addCommandOption("export.selectedTable", args[++i]);
                                    cmdLineArguments.addCommandOption("export.fileName", args[++i]);

                                    fieldTransformation:
                                    while (args.length > ++i) {
                                        String fields = args[i];
                                        if (fields.startsWith("--")) {
                                            // Stepping back makes the outer loop's i++ land on the
                                            // '--' option, so it is parsed normally. When this
                                            // loop instead runs off the end, i equals args.length
                                            // and the outer loop finishes.
                                            --i;
                                            break;
                                        }
                                        // An argument containing '|' is a column renaming list
                                        // such as "|cd_id:ID|" and is stored whole.
                                        if (args[i].contains("|")) {
                                            cmdLineArguments.addCommandOption("export.fieldConversion", fields);
                                            continue fieldTransformation;
                                        }

                                        // Field lists use ':' as the separator on the command line
                                        // but are stored space-separated, so "cd_id:name" becomes
                                        // "cd_id name".
                                        fields = fields.replace(':', ' ');
                                        cmdLineArguments.addCommandOption("export.selectedFields", fields);
                                    }
                                }
                                break;
                            default:
                                // A leading '-' only marks a short-option group such as "-l" and
                                // is skipped. A '-' anywhere else, or any unlisted letter, is
                                // rejected with exit(1).
                                if (currentArgument.charAt(0) == '-' && j == 0) {
                                    break;
                                }
                                System.err.println(UNKNOWN_OPTION + currentArgument.charAt(j));
                                exit(1);
                                break;
                        }
                    }
                }
            }
        } catch (NumberFormatException exc) {
            System.err.println("Argument for option " + currentArgument + " must be integer");
            exit(1);
        } catch (ArrayIndexOutOfBoundsException exc) {
            System.err.println("Argument missing for option " + currentArgument);
            exit(1);
        }
        // Options alone are not enough; at least one command letter must have been seen.
        if (cmdLineArguments.getCommand().isEmpty()) {
            System.err.println("Command required: a, c, d, g, k, m, r, t, u, v, x");
            exit(1);
        }
        return cmdLineArguments;
    }


    /**
     * Copies only the fingerprint settings that were given on the command line, so any that were
     * not keep what the StructureTableOptions constructor chose for the table type. The CT column
     * map is set unconditionally.
     */
    private StructureTableOptions createStructureTableOptions(CmdLineArguments cmdLineArguments) {
        StructureTableOptions result = cmdLineArguments.getTableType().isPresent()
                ? new StructureTableOptions(cmdLineArguments.getTableName(),
                        cmdLineArguments.getTableType().get())
                : new StructureTableOptions(cmdLineArguments.getTableName());
        if (cmdLineArguments.getFpNumberOfInts().isPresent()) {
            result.setFpNumberOfInts(cmdLineArguments.getFpNumberOfInts().get());
        }
        if (cmdLineArguments.getFpNumberOfBonds().isPresent()) {
            result.setFpNumberOfBonds(cmdLineArguments.getFpNumberOfBonds().get());
        }
        if (cmdLineArguments.getFpNumberOfOnes().isPresent()) {
            result.setFpNumberOfOnes(cmdLineArguments.getFpNumberOfOnes().get());
        }
        result.setChemTermColsConfig(cmdLineArguments.getChemTermColsConfig());
        return result;
    }


    /**
     * Splits a ';'-separated list of name=expression pairs into a map keyed by upper-cased column
     * name. Only the first '=' divides a pair, so "logp=logp();rot=rotatableBondCount()>4" yields
     * LOGP→logp() and ROT→rotatableBondCount()>4. Empty segments are skipped by StringTokenizer, a
     * segment without '=' ends the run, and a repeated name keeps its last expression.
     */
    private static Map<String, String> parseChemTermColsCfg(String ctColCfgString) {
        Map<String, String> map = new HashMap<>();
        StringTokenizer tokenizer = new StringTokenizer(ctColCfgString, ";");
        while (tokenizer.hasMoreTokens()) {
            String ss = tokenizer.nextToken();
            int eqsPos = ss.indexOf('=');
            if (eqsPos == -1) {
                System.err.println("Invalid format for --ctcolcfg: " + ss);
                exit(1);
            }
            map.put(ss.substring(0, eqsPos).toUpperCase(), ss.substring(eqsPos + 1));
        }
        return map;
    }


    /**
     * Walks the pending updates from Updater one at a time, for all tables or only the named one.
     * Under --force-yes each update is performed without asking; otherwise it runs only after a
     * Yes answer. A declined optional update is skipped, while a declined required one ends the
     * loop and leaves later updates unapplied.
     */
    private void updateTables(ConnectionHandler conh, String tableName) {
        try {
            Updater ud;
            if (tableName == null) {
                ud = new Updater(conh);
            } else {
                ud = new Updater(conh, Arrays.asList(new String[]{tableName}));
            }

            Updater.UpdateInfo ui = null;

            while ((ui = ud.getNextUpdateInfo()) != null) {
                if (forceYes) {
                    String message = ud.performCurrentUpdate();
                    System.out.println(message);
                } else if (displayMessage(ui)) {
                    System.out.println('\n' + ui.processingMessage + "\n");
                    String message = ud.performCurrentUpdate();
                    System.out.println(message);
                } else if (ui.isOperationRequired) {
                    break;
                }
            }
            System.out.println("Done.");

            // Runs after the loop even when the loop was left early because a required update was
            // declined.
            if (setPropTableId) {
                DatabaseOptions.setPropertyTableIdentifier(new DatabaseProperties(conh, false));
                System.out.println("New property table identifier has been generated");
            }
        } catch (Exception e) {
            // Any failure in the updates or in generating the identifier prints the message and
            // stack trace, then exits with code 1.
            System.err.println(e.getMessage());
            e.printStackTrace();
            exit(1);
        }
    }


    /**
     * Prints an update's message and prompts until the answer decides. Y/YES or N/NO in any case
     * settle it. L/LIST shows the affected objects only when the update has an entity list, and
     * any other input repeats the prompt.
     */
    private static boolean displayMessage(Updater.UpdateInfo ui) throws IOException {
        System.out.println("\n\n\n");

        System.out.println(ui.message);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

        boolean perform = false;
        String[] objects = ui.entityList;
        while (true) {
            if (objects != null) {
                System.out.print("Perform operation  ([Y]es / [N]o / [L]ist objects) ? : ");
            } else {
                System.out.print("Perform operation  ([Y]es / [N]o) ? : ");

            }
            String line = in.readLine();
            line = line.toUpperCase();
            if (line.equals("Y") || line.equals("YES")) {
                perform = true;
                break;
            } else if (line.equals("N") || line.equals("NO")) {
                perform = false;
                break;
            } else if ((line.equals("L") || line.equals("LIST")) && objects != null) {
                listTables(objects);
            }
        }

        return perform;
    }

    /**
     * Prints the names paged for the console. The pause comes before the entries at indices 19,
     * 39, 59 and so on, so the first page shows 19 names and each later page shows 20.
     */
    private static void listTables(String[] oldTables) throws IOException {
        System.out.println("\n");
        for (int x = 0; x < oldTables.length; ++x) {
            if (x % 20 == 19) {
                System.out.print("Press [enter] to continue ...");
                new BufferedReader(new InputStreamReader(System.in)).readLine();
            }
            System.out.println(oldTables[x]);
        }
        System.out.println("\n");
    }

    /**
     * Accepts either a path or inline configuration text. If a file with that name exists, its
     * content is read with structure references inlined; otherwise the argument itself is used.
     * The result is validated by building a Standardizer, and an invalid configuration is reported
     * as IOException. Null passes through unchecked and means no custom configuration.
     */
    private static String getStandardizerConfig(String configFileOrString) throws IOException {
        String standardizerConfig = configFileOrString;
        if (configFileOrString != null) {
            File configFile = new File(configFileOrString);
            if (configFile.exists()) {
                try {
                    standardizerConfig = ConfigTools.inlineStructureReferences(configFile);
                } catch (IOException e) {
                    System.err.println(
                            "Error while reading custom standardizer configuration from file.");
                    throw e;
                }
            }
            try {
                StandardizerUtil.checkStandardizer(new Standardizer(standardizerConfig));
            } catch (IllegalArgumentException e) {
                throw new IOException("Invalid standardizer configuration.", e);
            }
        }
        return standardizerConfig;
    }

    /**
     * Applies the flags gathered during parsing to the options and creates the table. Any failure,
     * including an invalid standardizer configuration, prints a stack trace and exits with code 1.
     */
    private void createTable(ConnectionHandler conh, StructureTableOptions options, String coldefs, String stconfig) {
        try {
            options.setStandardizerConfig(getStandardizerConfig(stconfig));
            options.setAbsoluteStereo(absoluteStereo);
            // Without --tds the table is created with tautomer duplicate checking turned off.
            options.setTautomerDuplicateChecking(tautomerFiltering == null
                    ? false : tautomerFiltering.booleanValue());
            options.setExtraColumnDefinitions(coldefs);

            UpdateHandler.createStructureTable(conh, options);
        } catch (Exception e) {
            e.printStackTrace();
            exit(1);
        }
    }

    /**
     * Prints one aligned line per structure table. The two header lines must keep column widths
     * that match the print calls in the row loop. The Rows and invalid-rows columns appear only
     * when count is true, which also runs a row count query for each table.
     */
    private static void listTables(ConnectionHandler conh, boolean count) {
        try {
            DatabaseProperties dbProp = new DatabaseProperties(conh, false);

            Vector<String> tableNames = dbProp.getStructureTableNames();
            Iterator<String> iterator = tableNames.iterator();

            if (iterator.hasNext()) {
                print("", count ? 73 : 62);
                print("Precalc.", 13);

                for (int i = 0; i < (count ? 4 : 3); i++) {
                    print("Precalc.", 10);
                }
                System.out.println();

                print("", 3);
                System.out.print(" ");
                print("Table name", 45);
                System.out.print(" ");
                print("Version", 10);
                System.out.print(" ");
                if (count) {
                    print("      Rows", 10);
                    System.out.print(" ");
                }
                System.out.print(" ");
                print("recommended", 12);
                System.out.print(" ");
                print("version", 10);
                System.out.print(" ");
                print("status", 9);
                System.out.print(" ");
                print("valid", 8);
                System.out.print(" ");
                if (count) {
                    print("invalid rows", 12);
                }
                System.out.println();

                PreRegeneration pr = new PreRegeneration(conh);

                int i = 0;
                while (iterator.hasNext()) {
                    String tableName = iterator.next();
                    print(i + 1, 3);
                    System.out.print(" ");
                    print(tableName, 45);
                    System.out.print(" ");

                    String tableVersion = dbProp.getTableProperty(tableName, "version");
                    print(tableVersion, 10);
                    System.out.print(" ");

                    int rowCount = 0;
                    if (count) {
                        rowCount = DBUtil.getRowCount(conh.getConnection(), tableName);
                        print(rowCount, 10);
                        System.out.print(" ");
                    }

                    String prVersion = pr.getVersion(tableName);
                    boolean isValid = pr.isValid(tableName);
                    int regenNeeded = RegenerationChecker.isRegenerationNeeded(tableName, dbProp);
                    // Precalculation is recommended (Y) only when the checker returns 1 for the
                    // table and the precalculated data is missing, belongs to another table
                    // version, or is invalid. For example, a checker result of 1 with a matching
                    // version and valid data shows N.
                    if (regenNeeded == 1 && (prVersion == null || !prVersion.equals(tableVersion) || !isValid)) {
                        print("      Y", 14);
                    } else {
                        print("      N", 14);
                    }

                    // Tables without precalculated data end their line after the recommendation
                    // column.
                    if (prVersion != null) {
                        print(prVersion, 9);
                        System.out.print(" ");
                        String status = pr.getStatus(tableName);
                        // A status of "1" is shown as READY; anything else, including null, is
                        // shown as NOT READY.
                        print("1".equals(status) ? "  READY" : "NOT READY", 10);
                        System.out.print(" ");
                        print(isValid ? "  Y" : "  N", 7);
                        if (count) {
                            System.out.print(" ");
                            try {
                                // Invalid rows are the table's row count minus the precalculated
                                // row number, so 4276 rows with 4260 precalculated shows 16. A
                                // failure to read that number prints ERROR in the cell instead of
                                // aborting the listing.
                                print(rowCount -
                                        UpdateHandler.getPrecalculatedRowNumber(conh, tableName), 13);
                            } catch (SQLException ex) {
                                print("        ERROR", 13);
                            }

                        }
                    }

                    System.out.println();
                    i++;
                }
            } else {
                System.out.println("There are no structure tables in the database.");
            }
        } catch (SQLException exc) {
            System.err.println("Cannot get table information:");
            exc.printStackTrace();
            exit(1);
        }
    }

    /**
     * Prints a table's type, version, duplicate and tautomer settings, fingerprint parameters,
     * standardizer configuration and column list. The metadata object is built from the name as
     * given; the name is then replaced by its schema-qualified form for the DatabaseProperties and
     * TableInfo lookups that follow.
     */
    private static void viewTable(ConnectionHandler conh, Properties props, String tableName) {
        try {
            SqlStructureCollectionMetaData metaData = new SqlStructureCollectionMetaData(
                    conh, false, tableName);
            tableName = TableInfo.getTableNameWithSchema(conh.getConnection(), tableName);
            DatabaseProperties dbProp = new DatabaseProperties(conh, false);

            int tableType = dbProp.getTableType(tableName);
            // The numeric table type is used directly as an index into the name array.
            String tableTypeString = TableTypeConstants.TABLE_TYPE_NAMES[tableType];
            System.out.println("\nTable type: " + tableTypeString + "\n");

            String tableVersion = dbProp.getTableProperty(tableName, "version");
            System.out.println("Table version: " + tableVersion + "\n");

            String tautomerString = dbProp.isTautomerDuplicateFilteringEnabled(tableName)
                    ? "Yes" : "No";
            System.out.println("Uses tautomers for duplicate search: " + tautomerString + "\n");

            String duplicateFilteringOption = dbProp.isDuplicateFilteringOption(tableName)
                    ? "Yes" : "No";
            System.out.println("Filters out the duplicate structures: "
                    + duplicateFilteringOption + "\n");

            TableInfo tableFields = TableInfo.getTableInfo(conh, props, tableName);

            System.out.println("Fingerprint settings:\n");
            System.out.println("\tLength (bits): " + metaData.getNumberOfBits()
                    + "\n\tPattern length: " + metaData.getNumberOfEdges()
                    + "\n\tBits per pattern: " + metaData.getNumberOfOnes());

            // A null configuration means the table uses default standardization.
            String standardizerConfig = TableInfo.getStandardizerConfig(conh, tableName);
            if (standardizerConfig != null) {
                System.out.println("\nCustom standardization configuration:\n"
                        + "----------------------------------------\n"
                        + standardizerConfig
                        + "\n----------------------------------------\n");
            } else {
                System.out.println("\nTable uses default standardization.\n");
            }

            Enumeration<FieldInfo> e = tableFields.elements();

            print("", 3);
            System.out.print(" ");
            print("Column name", 15);
            System.out.print(" ");
            print("Type name", 15);
            System.out.println();

            // Columns are numbered from 1 in the order TableInfo enumerates them. Names and type
            // names longer than 15 characters are cut to fit.
            for (int i = 1; e.hasMoreElements(); i++) {
                FieldInfo fi = e.nextElement();

                String name = fi.getName();
                String tname = fi.getTypeName();

                print(i, 3);
                System.out.print(" ");
                print(name, 15);
                System.out.print(" ");
                print(tname, 15);
                System.out.println();
            }

        } catch (Exception exc) {
            System.err.println("Cannot get field information.");
            exc.getMessage();
            exc.printStackTrace();
            exit(1);
        }
    }

    /**
     * Prints every column of the given row as a numbered banner holding the column name, followed
     * by its value; a null value prints only the banner. The row number is passed to TableInfo as
     * parsed, with no range check here.
     */
    private static void viewRow(ConnectionHandler conh, String tableName, int row) {

        try {
            List<Map<String, String>> columnList;
            columnList = TableInfo.getRowDataForUi(conh, tableName, row);
            for (int i = 1; i <= columnList.size(); i++) {
                System.out.print("--------------------");
                print(i, 3);
                System.out.print(" ");
                print(columnList.get(i - 1).get("name"), 15);
                System.out.println(" --------------------");
                String s = columnList.get(i - 1).get("value");
                if (s != null) {
                    System.out.println(s);
                }
            }

        } catch (SQLException exc) {
            System.err.println("Cannot get row information:");
            exc.printStackTrace();
            exit(1);
        }
    }

    /**
     * Right-aligns a number in a field of w characters by prefixing 32 spaces and keeping the last
     * w characters. For example, print(7, 3) prints "  7", and a number wider than w loses its
     * leading digits, so 1234 at width 3 prints "234".
     */
    private static void print(int i, int w) {
        String s = "                                " + i;
        System.out.print(s.substring(s.length() - w));
    }

    /**
     * Left-aligns text in exactly w characters by padding with a fixed run of spaces and cutting
     * to w. Longer text is truncated, and null prints as "-".
     */
    private static void print(String s, int w) {
        if (s == null) {
            s = "-";
        }
        s = s.concat("                                                                                             ");
        System.out.print(s.substring(0, w));
    }

    /**
     * Imports a file into a table through Importer and prints a summary. File and table names come
     * from props, filled by the 'a' parser; offset, connections and the name field come from the
     * parsed arguments. Progress and the summary go to standard error, which keeps standard output
     * free for the molecules written by --diff, --duplicates or --nonduplicates when no --output
     * file is given.
     */
    private void importFromFile(ConnectionHandler conh, Properties props, String connections, String nameField, int offset) {
        String fname = (String) props.get("import.fileName");
        String tname = (String) props.get("import.selectedTable");
        boolean diffMode = props.get("import.diff") != null;
        String output = (String) props.get("import.output");
        boolean exportMatching = props.get("import.matching") != null;
        boolean exportNonMatching = props.get("import.nonmatching") != null;

        try {
            int nl = 0;
            // A --records value that is not an integer is ignored, and 0 is passed instead.
            String snl = (String) props.get("import.numberOfRecords");
            if (snl != null) {
                try {
                    nl = Integer.parseInt(snl);
                } catch (NumberFormatException e) {
                }
            }
            Importer importer = new Importer();
            importer.setConnectionHandler(conh);
            importer.setInput(fname);
            importer.setTableName(tname);
            importer.setRecordsToCheck(nl);
            importer.setHaltOnError(false);
            importer.setEmptyStructuresAllowed(emptyAllowed);
            // The Importer takes duplicate handling as an int: 0 when duplicates are allowed, 1
            // after --nodup.
            int duplAllowed = duplicatesAllowed ? 0 : 1;
            importer.setDuplicateImportAllowed(duplAllowed);
            importer.setSetChiralFlag(setChiralFlag);
            importer.setFieldConnections(connections);
            importer.setInfoStream(System.err);
            importer.setNameFieldInDB(nameField);

            System.err.println("Collecting file information ...");
            importer.init();
            System.err.println(" Done.");

            if (offset > 0) {
                System.err.println("Skipping " + offset + " structures ...");
                importer.skip(offset);
                System.err.println(" Done.");
            }

            String msg = "structures from " + fname + " ...";

            if (!diffMode) {
                msg = "Importing " + msg;
            } else {
                msg = "Collecting " + msg;
            }
            System.err.println(msg);

            // With --output the molecules go to a new file stream; otherwise they go to standard
            // output.
            OutputStream os = System.out;
            if (output != null) {
                os = new FileOutputStream(output);
            }

            importer.setOutputOptions(exportMatching, exportNonMatching, os, diffMode);
            long start = System.currentTimeMillis();
            int imported = importer.importMols();
            long end = System.currentTimeMillis();
            long time = (end - start);
            int duplicates = importer.getDuplicates();
            int processed = importer.getStructCount();
            int empties = importer.getEmptyStructures();

            DatabaseProperties dbProp = new DatabaseProperties(conh, false);

            String results = "";
            results += "\nTotal number of processed molecules: " + processed + "\n";
            // The duplicate line appears when the table has duplicate filtering on or --nodup was
            // given.
            if (dbProp.isDuplicateFilteringOption(tname) || !duplicatesAllowed) {
                results += "Not imported (duplicates): " + duplicates + "\n";
            }
            if (!emptyAllowed) {
                results += "Not imported (empty): " + empties + "\n";
            }
            // Errors are whatever remains after the other outcomes, so 100 processed, 5
            // duplicates, 2 empty and 90 imported gives 3 errors.
            results += "Not imported (error): " + (processed - duplicates - empties - imported) + "\n";
            results += "Successfully imported: " + imported;

            // Elapsed time is rounded up to whole seconds, so 1500 ms prints 2 and 0 ms prints 0.
            String timeString = "" + (int) Math.ceil((time) / 1000.0);
            results += "\nElapsed time: " + timeString + " seconds";
            System.err.println(results);

            System.err.println(" Done.");
        } catch (Throwable exc) {
            System.err.print("Cannot import to table.\n" + exc.getMessage());
            exc.printStackTrace();
            exit(1);
        }
    }

    /**
     * Precalculates each structure table listed in the property table in turn. A failure in one
     * table exits inside precalculateTable, so the tables after it are not processed.
     */
    private void precalculateTables(ConnectionHandler conh, String stconfig) {
        try {
            Iterator<String> iterator = (new DatabaseProperties(conh, false)).getStructureTableNames()
                    .iterator();
            while (iterator.hasNext()) {
                String tableName = iterator.next();
                precalculateTable(conh, tableName, stconfig);
            }
        } catch (SQLException exc) {
            exc.printStackTrace();
            exit(1);
        }
    }

    /**
     * Chooses the kind of work from RegenerationChecker: 1 recalculates only the CT columns, 2
     * everything except them, and 0 the whole table. Any other value needs no recalculation and
     * returns without printing Done. Unlike the 'r' handlers, each UpdateHandler call here
     * receives an extra trailing argument of 1.
     */
    private void precalculateTable(ConnectionHandler conh, String tableName, String stconfig) {
        System.out.print("Precalculating " + tableName + " ... ");
        try {
            boolean changeStandardization = false;
            String standardizerConfig = null;
            // stconfig has three cases. Null keeps the table's standardization. "reset_to_default"
            // marks it changed with a null configuration. Any other value is loaded and validated
            // by getStandardizerConfig and also marks it changed.
            if (stconfig != null) {
                changeStandardization = true;
                if (!stconfig.equals("reset_to_default")) {
                    standardizerConfig = getStandardizerConfig(stconfig);
                }
            }
            DatabaseProperties dbProps = new DatabaseProperties(conh, false);
            int regenType = RegenerationChecker.getRegenerationTypeForTable(dbProps, tableName);
            if (regenType == 1) {
                String[] columns = dbProps.getChemTermColumns(tableName);
                UpdateHandler.recalculateCTColumns(conh, tableName, columns,
                        new ProgressWriter("", 1, 1), 1);
            } else if (regenType == 2) {
                UpdateHandler.recalculateWithoutCTColumns(conh, tableName, changeStandardization, standardizerConfig,
                        tautomerFiltering, new ProgressWriter("", 1, 1), 1);
            } else if (regenType == 0) {
                UpdateHandler.recalculateTable(conh, tableName, changeStandardization, standardizerConfig,
                        null, tautomerFiltering, new ProgressWriter("", 1, 1), 1);
            } else {
                System.out.println("  Recalculation is not needed.");
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            exit(1);
        }
        System.out.println("  Done.");
    }

    /**
     * Removes the precalculated data of each listed structure table. An SQLException stops the
     * loop and exits, so tables after the failing one keep their data.
     */
    private void removePrecalculatedData(ConnectionHandler conh) {
        System.out.print("Remove precalculated data ... ");
        try {
            PreRegeneration pr = new PreRegeneration(conh);
            Iterator<String> iterator = (new DatabaseProperties(conh, false)).getStructureTableNames()
                    .iterator();
            while (iterator.hasNext()) {
                String tableName = iterator.next();
                pr.removeTempTable(tableName);
            }
        } catch (SQLException exc) {
            exc.printStackTrace();
            exit(1);
        }
        System.out.println("  Done.");
    }

    /**
     * Recalculates each listed structure table. A failure in any table exits inside
     * regenerateTable, leaving the tables after it untouched.
     */
    private void regenerateTables(ConnectionHandler conh, String stconfig) {
        try {
            Iterator<String> iterator = (new DatabaseProperties(conh, false)).getStructureTableNames()
                    .iterator();
            while (iterator.hasNext()) {
                String tableName = iterator.next();
                regenerateTable(conh, tableName, stconfig);
            }
        } catch (SQLException exc) {
            exc.printStackTrace();
            exit(1);
        }
    }

    /**
     * Delegates with a null CT column map.
     */
    private void regenerateTable(ConnectionHandler conh, String tableName, String stconfig) {
        regenerateTable(conh, tableName, stconfig, null);
    }

    /**
     * Recalculates the table through UpdateHandler, using the same three-way stconfig handling as
     * precalculateTable. The tautomer flag is passed as given, which is null when --tds was
     * absent.
     */
    private void regenerateTable(ConnectionHandler conh, String tableName, String stconfig,
            Map<String, String> chemTermColCfg) {
        System.out.print("Recalculating " + tableName + " ... ");
        try {
            boolean changeStandardization = false;
            String standardizerConfig = null;
            if (stconfig != null) {
                changeStandardization = true;
                if (!stconfig.equals("reset_to_default")) {
                    standardizerConfig = getStandardizerConfig(stconfig);
                }
            }
            UpdateHandler.recalculateTable(conh, tableName, changeStandardization, standardizerConfig,
                    chemTermColCfg, tautomerFiltering, new ProgressWriter("", 1, 1));
        } catch (Throwable e) {
            e.printStackTrace();
            exit(1);
        }
        System.out.println("  Done.");
    }

    /**
     * Looks up the table's CT columns and recalculates them. When none are configured nothing is
     * recalculated, but Done is still printed.
     */
    private void regenerateCTColumns(ConnectionHandler conh, String tableName) {
        System.out.print("Recalculating Chemical Terms in table " + tableName + " ... ");
        try {
            DatabaseProperties dbProp = new DatabaseProperties(conh, false);
            String[] columns = dbProp.getChemTermColumns(tableName);
            if (columns.length > 0) {
                UpdateHandler.recalculateCTColumns(conh, tableName, columns, new ProgressWriter("", 1, 1));
            }
        } catch (Throwable e) {
            e.printStackTrace();
            exit(1);
        }
        System.out.println("  Done.");
    }

    /**
     * Handler for --noct: recalculates a table except its CT columns, using the same stconfig
     * handling as the other recalculation methods.
     */
    private void regenerateWithoutCT(ConnectionHandler conh, String tableName, String stconfig) {
        System.out.print("Recalculating table " + tableName + " without Chemical Terms columns... ");
        try {
            // The standardization is marked as changed only when --stconfig is given.
            boolean changeStandardization = false;
            String standardizerConfig = null;
            if (stconfig != null) {
                changeStandardization = true;
                if (!stconfig.equals("reset_to_default")) {
                    standardizerConfig = getStandardizerConfig(stconfig);
                }
            }
            UpdateHandler.recalculateWithoutCTColumns(conh, tableName, changeStandardization, standardizerConfig,
                    tautomerFiltering, new ProgressWriter("", 1, 1));
        } catch (Throwable e) {
            e.printStackTrace();
            exit(1);
        }
        System.out.println("  Done.");
    }

    /**
     * Handler for --md. A null table name recalculates every descriptor, a table alone
     * recalculates all of that table's descriptors, and a table with a descriptor name
     * recalculates just that one. The regenerator is closed in the inner finally even when run
     * fails.
     */
    private void regenerateMDColumns(ConnectionHandler conh, String strucTableName, String descriptor) {
        try {
            MDRegenerator regen = new MDRegenerator(conh);
            try {
                if (strucTableName == null) {
                    System.out.println("Recalculating all Molecular Descriptors ...");
                    regen.run();
                } else if (descriptor == null) {
                    System.out.println("Recalculating Molecular Descriptors in table '" + strucTableName + "' ... ");
                    regen.run(strucTableName);
                } else {
                    System.out.println("Recalculating Molecular Descriptor '" + descriptor + "' in table '"
                            + strucTableName + "' ... ");
                    regen.run(strucTableName, descriptor);
                }
            } finally {
                regen.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            exit(1);
        }
        System.out.println("  Done.");
    }

    /**
     * Hands the table to TableStatistics, and any failure exits with code 1. A call without a
     * table name never reaches here, because run skips a bare 's'.
     */
    private static void printTableStatistics(ConnectionHandler conh, String tableName) {
        System.out.print("\nCollecting statistics for table: " + tableName + " ... \n");
        try {
            TableStatistics ts = new TableStatistics();
            ts.collectStatistics(conh, tableName);
        } catch (Throwable e) {
            e.printStackTrace();
            exit(1);
        }

    }

    /**
     * Exports a table through Exporter. The argument after the table is either a bare format
     * keyword, matched ignoring case, which sends the data to standard output, or a file name. For
     * example, "x t1 sdf" writes to standard output while "x t1 out.sdf" writes out.sdf. In both
     * cases FileInfo.getFormat picks the format from that same string.
     */
    private static void exportToFile(ConnectionHandler conh, Properties props) {
        String fname = (String) props.get("export.fileName");
        String tname = (String) props.get("export.selectedTable");
        String fieldString = (String) props.get("export.selectedFields");
        String fieldConversion = (String) props.get("export.fieldConversion");
        String whereClause = (String) props.get("where.clause");

        try {
            boolean toStdOut = fname.equalsIgnoreCase("smi")
                    || fname.equalsIgnoreCase("mol")
                    || fname.equalsIgnoreCase("sdf")
                    || fname.equalsIgnoreCase("mrv")
                    || fname.equalsIgnoreCase("rdf")
                    || fname.equalsIgnoreCase("mol2")
                    || fname.equalsIgnoreCase("inchi");

            int format = FileInfo.getFormat(fname);
            // -1 marks an unrecognised format. With exits disabled, the RuntimeException from exit
            // is caught by the Throwable handler below, which calls exit(1) again.
            if (format == -1) {
                System.err.println("Unrecognized file format");
                exit(1);
            }

            OutputStream os;
            if (toStdOut) {
                // Status messages go to standard error so they never mix with data written to
                // standard output.
                os = System.out;
            } else {
                File file = new File(fname);
                os = new FileOutputStream(file);
                System.err.println("Exporting structures into " + fname + " ...");
            }

            Exporter ex = new Exporter();
            ex.setConnectionHandler(conh);
            ex.setTableName(tname);
            ex.setFieldList(fieldString);
            ex.setOutputFieldConversion(fieldConversion);
            ex.setOutputStream(os);
            ex.setFormat(format);
            // The --where text is prefixed with "where ", so it must be a bare condition such as
            // "cd_id<1000". An empty string adds no condition.
            if (whereClause != null && whereClause.length() > 0) {
                ex.setConditions("where " + whereClause);
            }
            ex.setDefaults(true);
            int written = ex.writeAll();

            System.err.println(written + " molecules were exported.");

            if (!toStdOut) {
                System.err.println(" Done.");
            }
        } catch (Throwable e) {
            e.printStackTrace();
            exit(1);
        }
    }

    /**
     * Drops the table recorded by the 'd' parser through UpdateHandler. Any failure exits with
     * code 1.
     */
    private static void deleteTable(ConnectionHandler conh, Properties props) {
        String tname = (String) props.get("delete.selectedTable");
        try {
            UpdateHandler.dropStructureTable(conh, tname);
            System.out.println("Table " + tname + " dropped.");
        } catch (Throwable e) {
            e.printStackTrace();
            exit(1);
        }
    }

    /**
     * Deletes the rows that match the stored clause, which the parser already prefixed with "WHERE
     * ".
     */
    private static void deleteTableRows(ConnectionHandler conh, Properties props) {
        String tableName = (String) props.get("delete.selectedTable");
        String query = props.getProperty("delete.rows.query");
        try {
            UpdateHandler.deleteRows(conh, tableName, query);
            System.out.println("Selected table entries were deleted.");
        } catch (Throwable e) {
            e.printStackTrace();
            exit(1);
        }
    }

    /**
     * Handler for 'm'. It resolves the schema-qualified name, checks that the property table knows
     * it, and then either applies a CT column operation or writes one table option; with neither
     * given it exits. Success prints Done, and any exception exits with code 1.
     */
    private void manageTable(ConnectionHandler conh, Properties cmd) {
        String tableName = cmd.getProperty("manage.table");
        if (tableName == null) {
            System.err.println("Missing table name.");
            exit(1);
        }
        try {
            tableName = TableInfo.getTableNameWithSchema(conh.getConnection(), tableName);
            if (!checkTableExists(conh, tableName)) {
                throw new IllegalArgumentException("JChem table " + tableName
                        + " cannot be found in JChem properties table "
                        + conh.getPropertyTable());
            }
            // get is used instead of getProperty because for add and set the value is a Map, and
            // Properties.getProperty returns null for non-String values.
            if (cmd.get("ctcolcfg") != null) {
                manageChemTermColsCfg(conh, tableName, cmd);
            } else if (cmd.getProperty("table.option.name") != null
                    && cmd.get("table.option.value") != null) {
                DatabaseProperties dbProps = new DatabaseProperties(conh, false);
                // The option value is stored as the raw text from the command line, such as
                // "true", without being checked here.
                dbProps.setTableProperty(tableName, cmd.getProperty("table.option.name"),
                    cmd.getProperty("table.option.value"));
            } else {
                System.err.println("Missing parameter for command 'm' (manage JChem table)");
                exit(1);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            exit(1);
        }
        System.out.println("Done.");
    }

    /**
     * Case-insensitive lookup among the structure tables named in the property table. When the
     * argument has no schema part, stored names lose theirs before comparing, so a stored
     * APP.STRDATA matches strdata. A schema-qualified argument is compared with the full stored
     * name.
     */
    private static boolean checkTableExists(ConnectionHandler ch, String argTableName)
            throws SQLException {
        boolean found = false;
        DatabaseProperties dbProps = new DatabaseProperties(ch, false);
        Vector<String> tableNames = dbProps.getStructureTableNames();
        for (int i = 0; i < tableNames.size(); i++) {
            String tableName = tableNames.get(i);
            if (argTableName.indexOf('.') == -1) {
                // the user does not specify the schema name
                // -> cut the schema name from the table name
                int dotPos = tableName.indexOf('.');
                if (dotPos != -1) {
                    tableName = tableName.substring(dotPos + 1);
                }
            }
            if (tableName.equalsIgnoreCase(argTableName)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Dispatches on the operation recorded by the parser. add and set pass the parsed Map, del
     * passes the raw column list, and any other op does nothing.
     */
    private void manageChemTermColsCfg(ConnectionHandler conh, String tableName, Properties cmd)
            throws Exception {
        tableName = TableInfo.getTableNameWithSchema(conh.getConnection(), tableName);
        String op = cmd.getProperty("ctcolcfg.op");
        if (op.equals("add")) {
            Map<String, String> ctColCfg = (Map<String, String>) cmd.get("ctcolcfg");
            addChemTermColCfg(conh, tableName, ctColCfg);
        } else if (op.equals("set")) {
            Map<String, String> ctColCfg = (Map<String, String>) cmd.get("ctcolcfg");
            setChemTermColCfg(conh, tableName, ctColCfg);
        } else if (op.equals("del")) {
            String ctColList = (String) cmd.get("ctcolcfg");
            delChemTermColCfg(conh, tableName, ctColList);
        }
    }


    /**
     * Refuses the whole request if any named column already has a CT expression, and otherwise
     * behaves like set. Names from parseChemTermColsCfg are upper-case and are compared exactly
     * with the stored names.
     */
    private void addChemTermColCfg(ConnectionHandler conh, String tableName,
            Map<String, String> ctColCfg) throws Exception {
        Set<String> newCtColNames = ctColCfg.keySet();
        DatabaseProperties dbProps = new DatabaseProperties(conh, false);
        String[] ctColNames = dbProps.getChemTermColumns(tableName);
        for (int i = 0; i < ctColNames.length; i++) {
            String ctColName = ctColNames[i];
            if (newCtColNames.contains(ctColName)) {
                String existingCtExpression = dbProps.getChemTermForColumn(tableName, ctColName);
                throw new IllegalArgumentException("Column " + ctColName + " is already configured"
                        + " to use " + existingCtExpression);
            }
        }
        setChemTermColCfg(conh, tableName, ctColCfg);
    }


    /**
     * Saves the column names and their expressions, then runs CTColumnRegenerator over just those
     * columns.
     */
    private static void setChemTermColCfg(ConnectionHandler conh, String tableName,
            Map<String, String> ctColCfg) throws Exception {
        DatabaseProperties dbProps = new DatabaseProperties(conh, false);
        TableInfo.saveChemTermColNamesAndExprs(conh, dbProps, tableName, ctColCfg);

        String[] ctColNames = ctColCfg.keySet().toArray(new String[0]);
        CTColumnRegenerator ctColumnRegenerator = new CTColumnRegenerator(conh, tableName,
            ctColNames, null, 0);
        ctColumnRegenerator.run();
    }


    /**
     * Validates every named column before deleting any. Names are upper-cased and must already
     * have a CT expression, so a single unknown name, as in "logp;foo" when only LOGP is
     * configured, throws and changes nothing.
     */
    private static void delChemTermColCfg(ConnectionHandler conh, String tableName,
            String ctColList) throws Exception {

        DatabaseProperties dbProps = new DatabaseProperties(conh, false);
        String[] ctColNames = dbProps.getChemTermColumns(tableName);
        List<String> ctColNameList = Arrays.asList(ctColNames);

        List<String> delCtColList = new ArrayList<String>();
        StringTokenizer stringTokenizer = new StringTokenizer(ctColList, ";");
        while (stringTokenizer.hasMoreTokens()) {
            String delCtColName = stringTokenizer.nextToken().toUpperCase();
            if (!ctColNameList.contains(delCtColName)) {
                throw new IllegalArgumentException("Column " + delCtColName + " has no"
                        + " Chemical Terms expression assigned to it");
            }
            delCtColList.add(delCtColName);
        }

        Iterator<String> iter = delCtColList.iterator();
        while (iter.hasNext()) {
            String delCtColName = iter.next();
            dbProps.deleteChemTermForColumn(tableName, delCtColName);
        }
    }

    /**
     * Handler for 'g': reads or writes the commit interval through DatabaseOptions. A non-integer
     * value raises NumberFormatException, which the Exception handler reports before exiting with
     * code 1.
     */
    private void globalOptions(ConnectionHandler conh, Properties cmd) {
        String optionName = cmd.getProperty("option.name");
        if (optionName == null) {
            System.err.println("Mission option for command 'g'.");
            exit(1);
        }
        try {
            if (optionName.equals("set.commit.interval")) {
                String commintValueStr = cmd.getProperty("commit.interval.value");
                if (commintValueStr == null) {
                    System.err.println("Missing parameter for the --commit-interval global option");
                    exit(1);
                }
                int commitInterval = Integer.parseInt(commintValueStr);
                DatabaseProperties prop = new DatabaseProperties(conh, false);
                DatabaseOptions.setCommitInterval(prop, commitInterval);
                System.out.println("Commit interval has been successfully set");

            } else if (optionName.equals("get.commit.interval")) {
                System.out.println("Commit interval: "
                        + DatabaseOptions.getCommitInterval(new DatabaseProperties(conh, false)));
            } else {
                throw new IllegalArgumentException("Unknown global option: " + optionName);
            }

        } catch (Exception exc) {
            exc.printStackTrace();
            exit(1);
        }
    }

}
