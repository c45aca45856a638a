/*
 * Parses the duplicate-check command line with Apache Commons CLI and answers each connection
 * setting from the command line first, then from a properties file. The constructor parses the
 * arguments before loading the properties file, because the file's path may itself come from the
 * --propsFile option. The static option set is built once and shared by parsing and printHelp. The
 * getters read the parsed CommandLine and the loaded Properties on each call and keep no other
 * state.
 */
package com.beldetia.jchem.tablecheck.cli.duplicate;

import beldetia.common.util.DotfileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class DuplicateCheckCliArguments {

    private static final String STANDARDIZER_CONFIG = "standardizerConfig";
    private static final String JC_PROPS = "jcProps";
    private static final String JC_TABLE = "jcTable";
    private static final String DRIVER = "driver";
    private static final String PASSWORD = "password";
    private static final String USER = "user";
    private static final String HELP = "help";
    private static final String PROPS_FILE = "propsFile";
    private static final String URL = "url";
    private static final String BUG_ONLY = "bugOnly";
    private static final String CARTRIDGE_MODE = "cartridgeMode";

    /**
     * Must stay declared before OPTIONS: static fields initialize in textual order, and
     * buildOptions reads this file's absolute path for the --propsFile description, so a
     * reordering would hand it null.
     */
    private final static File JCHEM_PROPERTIES_FILE = buildDotFile();

    private final static Options OPTIONS = buildOptions();

    private final CommandLine commandLine;
    private final Properties loadedProperties;

    public DuplicateCheckCliArguments(String[] arguments) throws ParseException, IOException {
        commandLine = new DefaultParser().parse(OPTIONS, arguments);
        loadedProperties = loadProperties();
    }

    /**
     * A missing file is not an error and yields empty Properties, so every properties-backed
     * getter then returns null unless its option is given. A file that exists but cannot be read
     * throws IOException out of the constructor.
     */
    private Properties loadProperties() throws IOException {
        File f = getPropertiesFile();
        if (f.exists()) {
            Properties p = new Properties();
            try (FileInputStream fis = new FileInputStream(f)) {
                p.load(fis);
            }
            return p;
        }
        return new Properties();
    }

    /**
     * The -p option overrides the connection.propertyTable key; the same option-then-property
     * order holds for the driver, password, user and URL getters below.
     */
    public String getProeprtiesTableName() {
        if (commandLine.hasOption(JC_PROPS)) {
            return commandLine.getOptionValue(JC_PROPS);
        }
        return loadedProperties.getProperty("connection.propertyTable");
    }

    /**
     * Builds a new list on every call, empty when -t is absent; -t accepts several values, so "-t
     * table1 table2" or two --jcTable options give two entries.
     */
    public List<String> getTableNames() {
        List<String> result = new ArrayList<>();
        if (commandLine.hasOption(JC_TABLE)) {
            result.addAll(Arrays.asList(commandLine.getOptionValues(JC_TABLE)));
        }
        return result;
    }

    public String getDriver() {
        if (commandLine.hasOption(DRIVER)) {
            return commandLine.getOptionValue(DRIVER);
        }
        return loadedProperties.getProperty("connection.jdbcDriver");
    }

    public String getPassword() {
        if (commandLine.hasOption(PASSWORD)) {
            return commandLine.getOptionValue(PASSWORD);
        }
        return loadedProperties.getProperty("connection.password");
    }

    public String getUser() {
        if (commandLine.hasOption(USER)) {
            return commandLine.getOptionValue(USER);
        }
        return loadedProperties.getProperty("connection.login");
    }

    public String getUrl() {
        if (commandLine.hasOption(URL)) {
            return commandLine.getOptionValue(URL);
        }
        return loadedProperties.getProperty("connection.jdbcUrl");
    }

    /**
     * --propsFile replaces the default .jchem file; the path is not checked here, and
     * loadProperties handles a missing file.
     */
    private File getPropertiesFile() {
        if (commandLine.hasOption(PROPS_FILE)) {
            return new File(commandLine.getOptionValue(PROPS_FILE));
        }
        return JCHEM_PROPERTIES_FILE;
    }

    /**
     * Returns the config file's lines joined with newline characters and no trailing newline, so
     * lines a and b give "a\nb"; without the option it returns an empty string. Any failure to
     * open or read the file is rethrown as IllegalArgumentException naming the path.
     */
    public String getStandardizerConfig() {
        StringBuilder sb = new StringBuilder();
        if (commandLine.hasOption(STANDARDIZER_CONFIG)) {
            try (BufferedReader br = new BufferedReader(new FileReader(commandLine.getOptionValue(
                    STANDARDIZER_CONFIG)))) {
                String line = null;
                while ((line = br.readLine()) != null) {
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(line);
                }
            } catch (Exception e) {
                throw new IllegalArgumentException("The provided config file: " + commandLine.getOptionValue(
                        STANDARDIZER_CONFIG) + " can not be used.", e);
            }
        }
        return sb.toString();
    }

    public boolean isHelpRequested() {
        return commandLine.hasOption(HELP);
    }

    public boolean isBugOnly() {
        return commandLine.hasOption(BUG_ONLY);
    }

    public boolean isCartridge() {
        return commandLine.hasOption(CARTRIDGE_MODE);
    }

    /**
     * A null option comparator lists options in the order buildOptions adds them, and the equals
     * separator prints long options as --url=<URL>; the final true argument adds an automatic
     * usage line.
     */
    public void printHelp() {
        HelpFormatter hf = new HelpFormatter();
        hf.setLongOptSeparator("=");
        hf.setWidth(120);
        hf.setOptionComparator(null);
        hf.printHelp("duplicatecheck",
                "preforms a duplicate check on the tables to see if any molecule is inserted multiple times",
                OPTIONS,
                "the resulted id pairs are the same molecules"
                + "\nExamples:"
                + "\nduplicatecheck -u jdbc:derby:./db/jcdb;create=true  -un user -pw secret"
                + " -d org.apache.derby.jdbc.EmbeddedDriver -p JChemProperties -t table1 table2\n"
                + "\nduplicatecheck --url=jdbc:derby:./db/jcdb;create=true  --user=user --password=secret"
                + " --driver=org.apache.derby.jdbc.EmbeddedDriver --jcProps=JChemProperties --jcTable=table1 --jcTable=table2\n"
                + "\nduplicatecheck --propsFile=./jchem_connection.properties -t myJchemTable --cartridgeMode --bugOnly\n\n",
                true);
    }

    /**
     * None of the options is required, because missing connection values fall back to the
     * properties file. Only -t takes several values; -c, -b and -h take no argument and act as
     * flags read with hasOption.
     */
    private static Options buildOptions() {
        Options opts = new Options();
        opts.addOption(Option.builder("u")
                .longOpt(URL)
                .argName("URL")
                .desc("jdbc connection url")
                .hasArg()
                .required(false)
                .build());
        opts.addOption(Option.builder("d")
                .longOpt(DRIVER)
                .desc("jdbc driver's fully quvalified name")
                .hasArg()
                .argName("driver")
                .required(false)
                .build());
        opts.addOption(Option.builder("un")
                .longOpt(USER)
                .desc("User name to connect to database")
                .hasArg()
                .argName("username")
                .required(false)
                .build());
        opts.addOption(Option.builder("pw")
                .longOpt(PASSWORD)
                .desc("Password to connect to database")
                .hasArg()
                .argName("password")
                .required(false)
                .build());
        opts.addOption(Option.builder("p")
                .longOpt(JC_PROPS)
                .desc("name of the JChem Properties Table")
                .hasArg()
                .argName("tableName")
                .required(false)
                .build());
        opts.addOption(Option.builder("t")
                .longOpt(JC_TABLE)
                .desc("name of the JChem Tables")
                .hasArgs()
                .argName("tableName")
                .required(false)
                .build());
        opts.addOption(Option.builder("f")
                .longOpt(PROPS_FILE)
                .desc("properties file to load the settings from by default it is "
                        + JCHEM_PROPERTIES_FILE.getAbsolutePath())
                .hasArg()
                .argName("filePath")
                .required(false)
                .build());
        opts.addOption(Option.builder("s")
                .longOpt(STANDARDIZER_CONFIG)
                .desc("path to standardizer config file if it is not set defaults are used.")
                .hasArg()
                .argName("filePath")
                .required(false)
                .build());
        opts.addOption(Option.builder("c")
                .longOpt(CARTRIDGE_MODE)
                .desc("Execute check on cartridge index table")
                .build());
        opts.addOption(Option.builder("b")
                .longOpt(BUG_ONLY)
                .desc("Only checks for possible bug cases before 17.29.0")
                .build());
        opts.addOption(Option.builder("h")
                .longOpt(HELP)
                .desc("Prints this help")
                .build());
        return opts;
    }

    /**
     * The default properties file, named .jchem, inside the directory returned by
     * DotfileUtil.getDotDir.
     */
    private static File buildDotFile() {
        return new File(DotfileUtil.getDotDir(), ".jchem");
    }

}
