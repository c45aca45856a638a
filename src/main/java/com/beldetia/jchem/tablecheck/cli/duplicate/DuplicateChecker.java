/*
 * Finds duplicate structures in one chemical structure table. It groups rows by a hash column,
 * keeps the hashes shared by more rows than the threshold, loads each such hash's molecules and
 * runs duplicate searches among them only. The cd_ids of later duplicates are written into a
 * "duplicates" property on the first molecule they match. The results collect in a shared map that
 * checkTable fills, so the getters are meaningful only after it runs. In cartridge mode the
 * structures are read from an index-backed table joined to the given table.
 */
package com.beldetia.jchem.tablecheck.cli.duplicate;

import static java.lang.System.Logger.Level.DEBUG;
import static java.lang.System.Logger.Level.INFO;
import static java.lang.System.Logger.Level.WARNING;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.JChemSearch;
import beldetia.marvin.io.formats.cml.MrvExport;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * The static helpers at the end each build a fresh instance, run checkTable once and then read the
 * collected results.
 */
public class DuplicateChecker {

	private static final System.Logger LOGGER = System.getLogger(DuplicateChecker.class.getName());

	/**
	 * Property holding the cd_ids of molecules found to duplicate this one, joined by ", ", which
	 * is the separator toCdIds splits on.
	 */
	private static final String DUPLICATES = "duplicates";
	private static final String CD_STRUCTURE = "cd_structure";
	private static final String CD_ID = "cd_id";

	private final ConnectionHandler connectionHandler;
	private final String tableName;
	private final int threashold;

	private final DatabaseProperties dbProps;

	private final JChemSearch searcher;

	/**
	 * Keyed by hash value; each list holds only the first-seen molecules that gathered at least
	 * one duplicate.
	 */
	private final Map<Integer, List<Molecule>> duplicateMap;

	/**
	 * Chosen once in the constructor: the tautomer hash column when tautomer duplicate filtering
	 * is enabled for the table.
	 */
	private final String hashColumnName;

	private final boolean isCartridgeMode;

	/**
	 * Both cartridge names stay null outside cartridge mode and are looked up in the database's
	 * index dictionary views when it is on.
	 */
	private final String cartridgeTable;

	private final String cartridgeColumn;

	public DuplicateChecker(ConnectionHandler connectionHandler, String tableName, int threshold,
			DatabaseProperties dbProps, String standardizerConfig) {
		this.connectionHandler = connectionHandler;
		this.tableName = tableName;
		this.threashold = threshold;
		this.dbProps = dbProps;
		this.duplicateMap = new HashMap<>();
		// The checked SQLException from the property lookup is wrapped as unchecked so the
		// constructor need not declare it.
		try {
			this.hashColumnName = dbProps.isTautomerDuplicateFilteringEnabled(tableName) ? "cd_taut_hash" : "cd_hash";
		} catch (SQLException e) {
			throw new IllegalArgumentException(e);
		}
		// Order matters: the two init methods test isCartridgeMode, and the cartridge JChemSearch
		// constructor needs both names, so the flag must be set first and the searcher last.
		this.isCartridgeMode = isCartridgeMode();
		this.cartridgeTable = this.initCartridgeTable();
		this.cartridgeColumn = this.initCartridgeColumn();

		this.searcher = this.isCartridgeMode? new JChemSearch(cartridgeTable, cartridgeColumn) : new JChemSearch();
		initSearcher(connectionHandler, tableName, searcher);
	}


	private String initCartridgeColumn() {
		if (this.isCartridgeMode) {
			try {
				// The index name comes from the table name; the first matching row gives the
				// column, no row raises IllegalStateException, and the outer catch wraps it as
				// IllegalArgumentException.
				try (PreparedStatement ps = this.connectionHandler.getConnection().prepareStatement("SELECT * FROM USER_IND_COLUMNS WHERE index_name = ?")) {
					ps.setString(1, getIdxNameFromTableName());
					try(ResultSet rs = ps.executeQuery()) {
						if (rs.next()) {
							return rs.getString("column_name");
						}
					}
					throw new IllegalStateException("Cartridge column can not be determined");
				}
			} catch (Exception e) {
				throw new IllegalArgumentException("Can not determine cartridge column", e);
			}
		}
		return null;
	}


	private String initCartridgeTable() {
		if (this.isCartridgeMode) {
			try {
				try (PreparedStatement ps = this.connectionHandler.getConnection().prepareStatement("SELECT * FROM all_indexes WHERE index_name = ?")) {
					ps.setString(1, getIdxNameFromTableName());
					try(ResultSet rs = ps.executeQuery()) {
						if (rs.next()) {
							return rs.getString("table_name");
						}
					}
					throw new IllegalStateException("Cartridge table is not found");
				}
			} catch (Exception e) {
				throw new IllegalArgumentException("Cartridge table can not be determined", e);
			}
		}
		return null;
	}

	/**
	 * The searcher runs DUPLICATE searches with tautomer search switched on, against tableName in
	 * both modes.
	 */
	private void initSearcher(ConnectionHandler ch, String tableName, JChemSearch jchemSearcher) {
		jchemSearcher.setConnectionHandler(ch);
		jchemSearcher.setStructureTable(tableName);

		JChemSearchOptions options = new JChemSearchOptions(SearchConstants.DUPLICATE);
		options.setTautomerSearch(1);
		jchemSearcher.setSearchOptions(options);

	}

	/**
	 * A failure while collecting hashes is only logged; a failure for one hash is caught inside
	 * checkHash, so the remaining hashes still run.
	 */
	public void checkTable() {
			try {
				collectHashes().forEach(checkHash());
			} catch (Exception e) {
				LOGGER.log(WARNING, "Error while collecting hashes from table: " + tableName, e);
			}
	}

	/**
	 * Duplicates in {@link Map} with hash key and {@link List} of {@link Molecule} values
	 * @return the duplicates found by hash
	 */
	public Map<Integer, List<Molecule>> getDuplicates() {
		return duplicateMap;
	}

	/**
	 * Each stored molecule becomes one list with its own cd_id first, then its duplicates: cd_id 5
	 * with duplicates "8, 12" gives [5, 8, 12]. Lists from every hash are flattened into one outer
	 * list.
	 */
	public List<List<Integer>> getDuplicatingCdIdLists() {
		final List<List<Integer>> result = new ArrayList<>();
		duplicateMap.entrySet().forEach(e -> {
			try {
				result.addAll(e.getValue().stream().map(this::toCdIds).toList());	
			} catch (Exception exc) {
				throw new IllegalStateException("could not process molecule", exc);
			}
		});
		return result;
	}

	private List<Integer> toCdIds(Molecule m) {
		List<Integer> result = new ArrayList<>();
		result.add((Integer)m.getPropertyObject(CD_ID));
		String duplicates = (String)m.getPropertyObject(DUPLICATES);
		// Only molecules that passed hasDuplicates reach the map, so the property is present here.
		Arrays.stream(duplicates.split(", ")).map(Integer::parseInt).forEach(result::add);
		return result;
	}

	private Consumer<? super Integer> checkHash() {
		return hash -> {
			try {
				List<Molecule> mols = getMoleculesForHash(hash);
				// Each molecule that has duplicates is tagged with the table name before being
				// stored.
				List<Molecule> duplicates = compareMolecules(mols).stream()
						.peek(m -> m.setPropertyObject("table", this.tableName)).collect(Collectors.toList());
				if (!duplicates.isEmpty()) {
					// The guard skips the MRV export when WARNING logging is off.
					if (LOGGER.isLoggable(WARNING)) {
						LOGGER.log(WARNING, "In table: {0} with hash {1} has duplicates: {2}", this.tableName, hash,
								MolExporter.exportToObject(duplicates.toArray(new Molecule[0]), "mrv",
										new MrvExport("UTF-8")));
					}
					// A later put with the same hash replaces the earlier list.
					this.duplicateMap.put(hash, duplicates);
				} else {
					if (LOGGER.isLoggable(DEBUG)) {
						LOGGER.log(DEBUG, "In table: {0} with hash {1} has no duplicates.", this.tableName, hash);
					}
				}
			} catch (Exception e) {
				LOGGER.log(WARNING, "Error while searching duplicates for hash " + hash + " in table: " + this.tableName, e);
			}
		};
	}

	/**
	 * The molecules are processed in list order, and each is searched only against those already
	 * kept. A hit adds its cd_id to the matched molecule; a miss makes it kept. For example, once
	 * 3 is kept, 7 matching 3 gives 3 the value "7", and 9 matching nothing is kept too.
	 */
	private List<Molecule> compareMolecules(List<Molecule> mols) {
		if (LOGGER.isLoggable(DEBUG)) {
			LOGGER.log(DEBUG, "Comparing {0} molecules that will result {1} duplicate searches", mols.size(), mols.size() * mols.size() - 1);
		}
		List<Molecule> checkedMols = new ArrayList<>();
		// Lets a cd_id returned by the search be turned back into the same Molecule object, so the
		// property lands on the kept instance.
		Map<Integer, Molecule> cdId2MolMap = mols.stream().collect(Collectors.toMap(m -> (Integer)m.getPropertyObject("cd_id"), m -> m));
		mols.forEach(m -> {
				searcher.setQueryStructure(m);
				addToCheckedMolsIfNotDuplicate(checkedMols, m, cdId2MolMap);
	
		});
		// Kept molecules that never matched a later one are dropped here.
		return checkedMols.stream().filter(m -> hasDuplicates(m)).collect(Collectors.toList());
	}

	private boolean hasDuplicates(Molecule m) {
		return null != m.getPropertyObject(DUPLICATES);
	}

	private void addToCheckedMolsIfNotDuplicate(List<Molecule> checkedMols, Molecule candidate, Map<Integer, Molecule> cdId2MolMap) {
		// The filter list is the cd_ids of the kept molecules, so a candidate is compared only
		// with earlier distinct structures.
		int[] cd_ids = checkedMols.stream().mapToInt(m -> (Integer)m.getPropertyObject("cd_id")).toArray();
		searcher.setFilterIDList(cd_ids);
		try {
			searcher.run();
			int[] results = searcher.getResults();
			// Kept molecules are not duplicates of one another, so at most one hit is expected;
			// the assert only runs with assertions enabled.
			assert results.length < 2;
			if (results.length == 1) {
				saveMolAsDuplicate(cdId2MolMap.get(results[0]), candidate);	
			} else {
				checkedMols.add(candidate);
			}
		} catch (Exception e) {
			// Rethrown unchecked, it leaves compareMolecules and reaches checkHash's catch, which
			// abandons the whole hash.
			logSearchException(candidate, e);
			throw new IllegalStateException("Could not duplicate search the molecules", e);
		}
	}

	private void logSearchException(Molecule query, Exception exception) {
		if (LOGGER.isLoggable(DEBUG)) {
			try {
				LOGGER.log(DEBUG, "Search has failed, with query:\n{0}", MolExporter.exportToFormat(query, "mrv"));	
			} catch (Exception exc) {
				LOGGER.log(DEBUG, "Could not export molecule", exc);
			}
		}
		LOGGER.log(WARNING, "Search exception", exception);
	}

	/**
	 * Appends to any existing list: "7" followed by cd_id 12 becomes "7, 12".
	 */
	private void saveMolAsDuplicate(Molecule savedMol, Molecule duplicateMol) {
		StringBuilder sb = new StringBuilder();
		String duplicateProp = (String) savedMol.getPropertyObject(DUPLICATES);
		if (duplicateProp != null) {
			sb.append(duplicateProp).append(", ");
		}
		sb.append(duplicateMol.getPropertyObject(CD_ID));
		savedMol.setProperty(DUPLICATES, sb.toString());
	}

	/**
	 * A failure on any single cd_id aborts the whole hash through the unchecked exception.
	 */
	private List<Molecule> getMoleculesForHash(Integer hash) throws SQLException {
		return getCdIdsForHash(hash).stream().map(id -> {
			try {
				return getMoleculeForCdId(id);
			} catch ( Exception e) {
				LOGGER.log(WARNING, "Exception during working with cd_id" + id + " in table: " + this.tableName, e);
				throw new IllegalStateException("Colud not work with cd_id: " + id + " on table: " + this.tableName, e);
			}
		}).collect(Collectors.toList());
	}

	private Molecule getMoleculeForCdId(int id) throws SQLException, IOException {
		if (isCartridgeMode) {
			return getCartridgeMolecule(id);
		}
		try(Statement stmt = this.connectionHandler.getConnection().createStatement()) {
			try (ResultSet rs = stmt.executeQuery("SELECT cd_structure FROM " + this.tableName + " WHERE cd_id=" + id)) {
				// The column type is read from the metadata before the row is read, to choose
				// stream or string import.
				boolean binary = isBinary(rs, 1);
				rs.next();
				Molecule m = readDbMolecule(rs, binary);
				m.setPropertyObject("cd_id", id);
				return m;	
			}
		}
	}

	/**
	 * Joins the cartridge table to tableName on ROWID = RID and aliases the structure column as
	 * CD_STRUCTURE, so readDbMolecule reads the same label in both modes.
	 */
	private Molecule getCartridgeMolecule(int cdId) throws SQLException, IOException {
		try (PreparedStatement ps = this.connectionHandler.getConnection().prepareStatement(
				"SELECT " + cartridgeTable + "." + cartridgeColumn + " AS CD_STRUCTURE, " 
				+ tableName + ".CD_ID AS CD_ID FROM " + cartridgeTable + ", "
				+ tableName + " WHERE " + cartridgeTable + ".ROWID = " 
				+ tableName + ".RID AND " + tableName + ".CD_ID=?")) {
			ps.setInt(1, cdId);
			ResultSet rs = ps.executeQuery();
			final boolean binary = isBinary(rs, 1);
			rs.next();
			Molecule m = readDbMolecule(rs, binary);
			m.setPropertyObject("cd_id", cdId);
			return m;
		}
	}

	/**
	 * Drops any schema prefix, then the last four characters (the length of "_JCX"):
	 * "APP.MOLS_JCX" gives "MOLS".
	 */
	private String getIdxNameFromTableName() {
		String table = null;
		if (tableName.contains(".")) {
			table = tableName.split("\\.")[1];
		} else  {
			table = tableName;
		}
		return table.substring(0, table.length() - "_JCX".length());
	}

	/**
	 * Binary columns are parsed from a stream that the try block closes; other types are read as a
	 * string and imported.
	 */
	private Molecule readDbMolecule(ResultSet rs, boolean binary) throws IOException, SQLException {
		if (binary) {
			try (MolImporter mi = new MolImporter(rs.getBinaryStream(CD_STRUCTURE))) {
				return mi.read();
			}
		}
		return MolImporter.importMol(rs.getString(CD_STRUCTURE));
	}

	/**
	 * Only BINARY, BLOB, LONGVARBINARY and VARBINARY count as binary; any other type, a character
	 * LOB for instance, is read as text.
	 */
	private boolean isBinary(ResultSet rs, int columnIndex) throws SQLException {
		ResultSetMetaData metaData;
		metaData = rs.getMetaData();
		int type = metaData.getColumnType(columnIndex);
		boolean binary = type == Types.BINARY || type == Types.BLOB || type == Types.LONGVARBINARY
				|| type == Types.VARBINARY;
		return binary;
	}

	/**
	 * Returns every row sharing the hash, in the order the database gives them, which sets the
	 * order of comparison later.
	 */
	private List<Integer> getCdIdsForHash(int hash) throws SQLException {
		List<Integer> results = new ArrayList<>();
		try (Statement stmt = this.connectionHandler.getConnection().createStatement()) {
			try (ResultSet rs = stmt.executeQuery("SELECT cd_id FROM " + this.tableName + " WHERE " + this.hashColumnName + "=" + hash)) {
				while (rs.next()) {
					results.add(rs.getInt(CD_ID));
				}
			}
		}
		return results;
	}

	/**
	 * Keeps only hashes whose row count is strictly above the threshold: a threshold of 1 keeps
	 * hashes shared by two or more rows.
	 */
	private List<Integer> collectHashes() throws SQLException {
		List<Integer> result = new ArrayList<>();

		// random alias for the intermediate subquery
		Random r = new Random(System.currentTimeMillis());
		int randomInt = r.nextInt(1_000_000_000);

		String query = "SELECT * FROM ( SELECT " + hashColumnName + ", COUNT(*) AS hash_count FROM " + this.tableName
				+ " GROUP BY " + this.hashColumnName + ") intermediate_" + randomInt + " WHERE intermediate_"
				+ randomInt + ".hash_count > " + this.threashold;
		LOGGER.log(DEBUG, "query: {0}", query);

		// Total rows across the selected hashes; it feeds only the INFO log line.
		long sum = 0;
		try (Statement stmt = this.connectionHandler.getConnection().createStatement()) {
			try (ResultSet rs = stmt.executeQuery(query)) {
				while (rs.next()) {
					if (LOGGER.isLoggable(DEBUG)) {
						LOGGER.log(DEBUG, hashColumnName + ": {0},\tcount: {1}", rs.getInt(hashColumnName),
								rs.getInt("hash_count"));
					}
					result.add(rs.getInt(hashColumnName));
					sum += rs.getInt("hash_count");
				}
			}
		}
		LOGGER.log(INFO, "{0} has {1} hashes to check which means {2} molecules", this.tableName, result.size(), sum);

		return result;
	}


	/**
	 * Cartridge mode is detected by searching the text of all properties for "idxtable".
	 */
	private boolean isCartridgeMode() {
		try {
			return this.dbProps.getAllProperties().toString().contains("idxtable");
		} catch (SQLException e) {
			throw new IllegalArgumentException("Could not work with Properties Table", e);
		}
	}


	/**
	 * Returns the flattened cd_id lists built by getDuplicatingCdIdLists.
	 */
	public static List<List<Integer>> getDuplicateMatrix(ConnectionHandler connectionHandler, String tableName,
			int threshold, DatabaseProperties dbProps, String standardizerConfig) {
		DuplicateChecker dc = new DuplicateChecker(connectionHandler, tableName, threshold, dbProps, standardizerConfig);
		dc.checkTable();
		return dc.getDuplicatingCdIdLists();
	}


	/**
	 * Returns the hash-to-molecules map itself rather than cd_id lists.
	 */
	public static Map<Integer, List<Molecule>> getDuplicateMolecules(ConnectionHandler connectionHandler,
			String tableName, int threshold, DatabaseProperties dbProps, String standardizerConfig) {
		DuplicateChecker dc = new DuplicateChecker(connectionHandler, tableName, threshold, dbProps, standardizerConfig);
		dc.checkTable();
		return dc.getDuplicates();
	}

}
