/*
 * Holds the settings gathered from a command line so that later code can read them through
 * getters. Most numeric settings are stored as boxed Integer fields that stay null until their
 * setter runs, and their getters wrap them in Optional, so callers can tell "not given" apart from
 * a real value such as zero. The offset and saveProps fields are primitives, so they read as 0 and
 * false when never set. Command options collect into one Properties object that lives as long as
 * the instance.
 */
package beldetia.jchem;

import java.util.Map;
import java.util.Optional;
import java.util.Properties;

public class CmdLineArguments {

    /**
     * Null until setFpNumberOfInts is called; the setter takes an int, so once set it can never go
     * back to null.
     */
    private Integer fpNumberOfInts;
    private Integer fpNumberOfOnes;
    private Integer fpNumberOfBonds;
    private Map<String, String> chemTermColsConfig;
    private Integer tableType;
    private String tableName;
    private String command;
    private boolean saveProps;
    /**
     * Created once with the object and never replaced, so every addCommandOption call adds to the
     * same Properties.
     */
    private final Properties commandOptions = new Properties();
    private Integer row;
    /**
     * Primitive, so getOffset returns 0 when no offset was set; unlike row there is no way to tell
     * "unset" from zero.
     */
    private int offset;
    private String colDefs;
    private String standardizerConfig;
    private String connections;
	private String nameField;

	public void setFpNumberOfInts(int fpNumberOfInts) {
		this.fpNumberOfInts = fpNumberOfInts;
	}

	public Optional<Integer> getFpNumberOfInts() {
		// Optional.ofNullable turns the unset (null) field into an empty Optional rather than a
		// null result.
		return Optional.ofNullable(fpNumberOfInts);
	}

	public void setFpNumberOfOnes(int fpNumberOfOnes) {
		this.fpNumberOfOnes = fpNumberOfOnes;
	}

	public Optional<Integer> getFpNumberOfOnes() {
		return Optional.ofNullable(fpNumberOfOnes);
	}

	public void setFpNumberOfBonds(int fpNumberOfBonds) {
		this.fpNumberOfBonds = fpNumberOfBonds;
	}

	public Optional<Integer> getFpNumberOfBonds() {
		return Optional.ofNullable(fpNumberOfBonds);
	}

	public void setChemTermColsConfig(Map<String, String> chemTermColsConfig) {
		this.chemTermColsConfig = chemTermColsConfig;
	}

	public Map<String, String> getChemTermColsConfig() {
		return chemTermColsConfig;
	}

	public void setTableType(int tableType) {
		this.tableType = tableType;
	}

	public Optional<Integer> getTableType() {
		return Optional.ofNullable(tableType);
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public Optional<String> getCommand() {
		return Optional.ofNullable(command);
	}

	public void setSaveProps(boolean saveProps) {
		this.saveProps = saveProps;
	}

	public boolean isSaveProps() {
		return saveProps;
	}

	public void addCommandOption(String optionName, Object optionValue) {
		// Properties is a Hashtable, so a null name or value makes put throw, and a repeated name
		// replaces the earlier value.
		commandOptions.put(optionName, optionValue);
	}

	/**
	 * Returns the stored instance itself, so changes made by the caller show up here.
	 */
	public Properties getCommandOptions() {
		return commandOptions;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public Optional<Integer> getRow() {
		return Optional.ofNullable(this.row);
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getOffset() {
		return offset;
	}

	public void setColDefs(String colDefs) {
		this.colDefs = colDefs;
	}

	public String getColDefs() {
		return colDefs;
	}

	public void setStandardizerConfig(String standardizerConfig) {
		this.standardizerConfig = standardizerConfig;
	}

	public String getStandardizerConfig() {
		return standardizerConfig;
	}

	public void setConnections(String connections) {
		this.connections = connections;
	}

	public String getConnections() {
		return connections;
	}

	public void setNameField(String nameField) {
		this.nameField = nameField;
	}

	public String getNameField() {
		return nameField;
	}

}
