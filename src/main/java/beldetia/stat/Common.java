package beldetia.stat;

import beldetia.common.util.ArgumentException;
import beldetia.common.util.CLQ;
import beldetia.common.util.DotfileUtil;
import beldetia.jchem.db.SettingsHandler;
import beldetia.util.ConnectionHandler;

import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

@SubjectToRemoval(date = RemovalDate.JUL_01_2025)
@Deprecated
public abstract class Common {
    boolean onlyStat = false;
    boolean statsNeeded = false;
    int dimensions = 0;
    int fpSize = 0;
    float[] weights = null;
    boolean generateID = false;

    PrintStream statStream = System.out;
    static final String lineSep = System.getProperty("line.separator");
    static final String homeDir = System.getProperty("user.home");

    static final String configFile = new File(DotfileUtil.getDotDir(), ".jchem").getAbsolutePath();

    /**
     * Measurements tool
     */
    long startMemory = 0, startTime = 0;

    /**
     * Output and input handler. Should be not null befor run.
     */
    ResultProcessor output = null;

    /**
     * For setting InputStream instead of file. Not used
     */
    InputStream input = null;

    /**
     * Create DBwriter writing to table.
     * @param con Connection
     * @param insertSQL Insert command
     * @throws SQLException if can't prepare DBI
     */
    public void setOutput(Connection con, String insertSQL) throws SQLException {
	output = new ResultDBWriter(con, insertSQL);
    }
    /**
     * Open file and create PrintStream writing to it.
     * @param file File PrintStream
     * @throws FileNotFoundException if can't create PrintStream
     */
    public void setOutput(File file) throws FileNotFoundException {
	PrintStream fStream = null;
	try{
	    fStream = new PrintStream(new FileOutputStream(file));
	} catch (FileNotFoundException e) {
	    throw e;
	}
	output = new ResultPrintStream(fStream);
	// Statistics go to the same file as the results, replacing whatever stat stream was set
	// before.
	statStream = fStream;
    }
    /**
     * open file and create PrintStream writing to it.
     * @param fileName StringName of the File
     * @throws FileNotFoundException If can't create PrintStrem
     */

    public void setOutput(String fileName) throws FileNotFoundException {
	setOutput(new File(fileName));
    }
    /**
     * Create ResultPrintStream writting to ps
     * @param ps PrintStream
     */

    public void setOutput(PrintStream ps) {
	// Unlike the file overloads, this leaves the stat stream unchanged.
	output = new ResultPrintStream(ps);
    }
    /**
     * If b==true unique ID generated for every record.
     * @param b Is id generated
     */
    public void setIdGeneration(boolean b){
	generateID = b;
    }
    /**
     * Returns whether ID generation is on.
     * @return boolean
     */
    public boolean getIdGeneration(){
	return generateID;
    }
    /**
     * Sets the object is running only for statistic or not
     * @param b boolean
     */
    public void setOnlyStat(boolean b){
	onlyStat = b;
    }
    /**
     * If true calculate only statistic.
     * @return boolean
     */
    public boolean isOnlyStat() {
	return onlyStat;
    }
    /**
     * Sets statistic calculating neadness.
     * @param b boolean
     */
    public void setStatNeeded (boolean b){
	statsNeeded = b;
    }
    /**
     * Are statistic calculated or not.
     * @return boolean
     */
    public boolean isStatNeeded() {
	return statsNeeded;
    }
    /**
     * Sets ChemSpace dimensions.
     * @param dim int
     */
    public void setDimensions(int dim){
	dimensions = dim;
    }
    /**
     * Get ChemSpace dimensions.
     * @return int
     */
    public int getDimensions(){
	return dimensions;
    }
    /**
     * To set the size that is used by screen method.
     * @param fpSize int
     */
    public void setFpSize(int fpSize){
	this.fpSize = fpSize;
    }
    /**
     * Get the size that is used by screen method.
     * @return int
     */
    public int getFpSize(){
	return fpSize;
    }
    /**
     * Sets weights used in chemspace analysis.
     * @param weights float
     */
    public void setWeights (float[] weights){
	// Slot 0 holds a fixed weight of 1 ahead of the caller's weights, so three weights become an
	// array of four starting with 1.
	this.weights = new float[weights.length+1];
	System.arraycopy(weights, 0, this.weights, 1, weights.length);
	this.weights[0] = 1;
    }
    /**
     * Weights used in ChemSpace analysis.
     * @return float[]
     */
    public float[] getWeights(){
	// Strips the leading fixed weight added by setWeights; an array holding only that slot reads
	// back as null.
	if (weights == null) return null;
	if (weights.length <2) return null;
	float[] result = new float[weights.length -1];
	System.arraycopy(weights, 1, result, 0, result.length);
	return result;
    }

    public long getStartTime() {
	    return startTime;
    }
    /**
     * @return Returns the elapsedTime.
     */
    public long getElapsedTime() {

        // Measured from startTime, which starts at 0 and is not set in this class.
        return System.currentTimeMillis() - startTime;
    }

    /**
     * Set PrintStream if another must be.
     * @param pst PrintStream
     */
    public void setStatStream(PrintStream pst){
	statStream = pst;
    }
    /**
     * Returns PrintStream that is used to statistic function putput.
     * @return ps PrintStream
     */
    public PrintStream getStatStream(){
	return statStream;
    }

    static void saveConfig(Properties props) throws IOException {
	SettingsHandler sh = new SettingsHandler();
	sh.save(props);
    }
    /**
     * Check params define connection and try open it.
     * @param clq CLQ
     * @throws ArgumentException - error in params
     * @throws SQLException - can't open connection
     * @throws ClassNotFoundException - can't define Driver or other classes.
     * @throws InstantiationException bad DB-connection
     * @throws IllegalAccessException no acess
     * @return ConnectionHandler
     */
    static ConnectionHandler openConn(CLQ clq) throws ArgumentException, SQLException, ClassNotFoundException, InstantiationException, IllegalAccessException {

	ConnectionHandler conh = getConnectionHandler(clq);
	// The handler is connected before it is returned, so a failed connection surfaces here as an
	// exception.
	conh.connectToDatabase();
	return conh;
    }
    /**
     * Copy values from CLQ to DBConnection params
     * @param clq CLQ
     * @throws ArgumentException on bad params
     * @return ConnectionHandler
     */
    static ConnectionHandler getConnectionHandler(CLQ clq) throws ArgumentException {
	// Each connection value can come from a command-line flag or from the named config key.
	CLQ.Parameter driver = clq.lookup("-d", "--driver", "connection.jdbcDriver", 2, true, true);
	CLQ.Parameter url = clq.lookup("-u","--dburl", "connection.jdbcUrl", 2, true, true);
	CLQ.Parameter login = clq.lookup("-l", "--login", "connection.login", 2, true, true);
	CLQ.Parameter pwd = clq.lookup("-p", "--password", "connection.password", 2, true, true);
	CLQ.Parameter prop = clq.lookup("-P", "--proptable", "connection.propertyTable", 2, true, true);
	ConnectionHandler conh = new ConnectionHandler();
	conh.setUrl(url.getString());
	conh.setDriver(driver.getString());
	conh.setLoginName(login.getString());
	conh.setPassword(pwd.getString());
	String propTable = prop.getString();
	// A missing property table name falls back to JChemProperties.
	if (propTable == null) propTable = "JChemProperties";
	conh.setPropertyTable(propTable);
	return conh;
    }
    /**
     * The weight array must hold one entry per dimension plus the leading slot; with 3 dimensions
     * it needs 4 entries.
     */
    void checkWeights() throws IllegalArgumentException {
	final int wnum = 1 + dimensions;
	// With no weights given, every dimension and the leading slot default to 1.
	if (weights == null) {
	    weights = new float[wnum];
	    for (int i = 0; i < wnum; i++) {
		weights[i] = 1;

	    }
	}
	if (weights.length != wnum) {
	    // The message counts only the caller's weights, leaving out the leading slot on both
	    // sides.
	    throw new IllegalArgumentException("Incorrect number of weights.\n"
		    + "Expected: " + (wnum - 1) + "  Specified:"
		    + (weights.length - 1));
	}
    }
}
