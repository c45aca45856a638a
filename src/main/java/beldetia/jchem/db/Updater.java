/*
 * Detects and applies, one step at a time, the upgrades a database needs: property-table columns,
 * missing global and per-table properties, new or retyped structure-table columns, cache and log
 * tables, Markush descriptor tables, and recalculation of stored structure data. getNextUpdateInfo
 * advances currentStep through steps 1 to 20, running each step's detector until one returns a
 * non-null UpdateInfo, and stores that info's entityList and additionalInformation in fields.
 * performCurrentUpdate then runs the static executor for that same step with the stored arrays, so
 * each perform call must follow a getNextUpdateInfo call on the same instance. When a filter list
 * is given, intersectTables drops every detected table not on it, but only in the steps that call
 * intersectTables. The step counter only moves forward, and reaching step 20 ends the sequence for
 * this instance.
 */
package beldetia.jchem.db;

import beldetia.jchem.base.APIEvolutionSupport;
import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.cache.CacheUpdaterType;
import beldetia.jchem.db.sql.TableUtil;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.jchem.file.ProgressWriter;
import beldetia.util.ConnectionHandler;

import com.beldetia.common.annotations.PublicApi;
import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Class for maintaining JChem table metastructures.
 * <p>
 * Updating metastructures is a sequence of steps. The state of the object
 * is the sequence number of the current step.
 * In order to perform these steps use {@link #getNextUpdateInfo()} followed
 * by {@link #performCurrentUpdate()}.
 * @see #getNextUpdateInfo()
 * @see #performCurrentUpdate()
 */
@PublicApi
public class Updater {
    /**
     * Heading shown on the progress writer while each step is being checked; the per-step note
     * shown beside it comes from getUpdateInfoMessage.
     */
    private static final String UPDATE_INFO_TEXT =
        "Checking whether table update is necessary";


    /** Class for storing information about the metastructure that needs to be performed.
     * This class is for information purposes only. It has no effect on the performed actions.
     */
    public static class UpdateInfo implements Serializable {
        private static final long serialVersionUID = 4160146885445230514L;

        /** Text describing what needs to be done to update the metastructure.
         * The text is in the form of a question, meant to be presented to the user for approval.
         */
        public String message = null;

        /** List of tables that need to be updated. */
        public String[] entityList = null;

				/**
				 * Parallel to entityList where set: steps 11 and 12 put at index i the
				 * CdTableField constant name of the column to change in table entityList[i], so
				 * one table appears once per column it needs. Every other step leaves it null.
				 */
				public String[] additionalInformation;

        /** Text describing that the indicated {@link #entityList} is being processed.	 */
        public String processingMessage = null;

        /**
         * Set to true only by the detector of step 20, the full recalculation of regeneration type
         * 0.
         */
        @Deprecated(forRemoval = true)
        @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
        /** True if this metastructure is currently about molecular/chemical object regeneration. */
        public boolean isRegeneration = false;

        /** True if this metastructure supports progress monitoring. */
        public boolean isProgressMonitoringSupported = false;

        /** Regeneration type. -1 if not regeneration. */
        public int regenerationType = -1;

        /** Whether the operation is required. Default: true.	 */
        public boolean isOperationRequired = true;

				/** Whether this UpdateInfo describes a structural change. Default: true. */
        public boolean isStructuralChange = true;
    }

    /**
     * Supplies the connection and the property-table name to every detector and, passed as an
     * argument, to every static executor.
     */
    private ConnectionHandler conh = null;
    /**
     * Number of the step the last getNextUpdateInfo call stopped at: 0 before the first call, then
     * 1 to MAX_STEPS. performCurrentUpdate dispatches on it, so it is the state that links the two
     * calls.
     */
    private int currentStep = 0;
    /**
     * Must equal the highest case in both step switches; raising it without adding cases would
     * make getNextUpdateInfo run through steps that always yield null.
     */
    private final static int MAX_STEPS = 20;
    /**
     * Tables, or in step 3 property names, from the UpdateInfo last returned by getNextUpdateInfo;
     * null after that call returned null. The executor of the current step receives this exact
     * array.
     */
    private String[] lastEntityList = null;
		/**
		 * Column names paired by index with lastEntityList for steps 11 and 12; null for every
		 * other step.
		 */
		private String[] lastAdditionalInformation = null;
    private final static Log log = LogFactory.getLog(Updater.class);
		/**
		 * Schema-qualified names accepted by intersectTables; null means no filtering. Only the
		 * two-argument constructor fills it.
		 */
		private List<String> tablesToLookAt;

    /** Sets the connection handler that will be used to update the metastructure.
     * Also sets the current step to first. */
    public Updater(ConnectionHandler conh) {
        // The step counter starts at 0 so the first getNextUpdateInfo call checks step 1;
        // tablesToLookAt stays null, which leaves every table eligible.
        this.conh = conh;
        currentStep = 0;
    }

    /** Sets the connection handler that will be used to update the metastructure.
     * Also sets the current step to first.
		 * Updates can be performed (exceptions: CacheRegTable, PropTable, DatabaseProperties table) only on the matching(by tableName)
		 * tables from the list feeded here
     */
    public Updater(ConnectionHandler conh, List<String> tablesToConsider) {
        // Names are stored in the schema-qualified form returned by
        // TableInfo.getTableNameWithSchema, because intersectTables compares them with
        // List.contains, an exact, case-sensitive equals. A name whose lookup throws SQLException
        // is logged and left out; if every lookup fails, the filter is empty rather than null, so
        // every step that intersects finds no tables. A null list makes the for loop throw
        // NullPointerException.
        this(conh);
				this.tablesToLookAt = new ArrayList<String>();

			for (String tableName : tablesToConsider) {
				try {
					this.tablesToLookAt.add(TableInfo.getTableNameWithSchema(conh.getConnection(), tableName));
				} catch (SQLException ex) {
					log.info("Table doesn't exist: " + tableName);
					ex.printStackTrace();
				}
			}
    }


    /** Returns {@link Updater.UpdateInfo} describing the current step of the update process.
     * Also, sets internally the {@link #currentStep} to the current step that needs to be performed.
     * If there is no such step, returns null.
     */
    public UpdateInfo getNextUpdateInfo() throws SQLException {
        // Same step search without a progress writer, so no headings or notes are shown and the
        // recalculation detectors receive null.
        return getNextUpdateInfo(null);
    }


    /** Returns {@link Updater.UpdateInfo} describing the current step of the update process.
     * Also, sets internally the {@link #currentStep} to the current step that needs to be performed.
     * If there is no such step, returns null.
     */
    public UpdateInfo getNextUpdateInfo(ProgressWriter pw) throws SQLException {
        // ui stays null until a detector reports work, so the loop skips every step with nothing
        // to do. Example: if steps 1 to 4 find nothing and step 5 finds tables without cd_hash,
        // one call leaves currentStep at 5 and returns that info; the next call resumes at step 6.
        UpdateInfo ui = null;
        // Stops at the first non-null result or once currentStep reaches MAX_STEPS; with
        // currentStep already at 20, a later call does no work and returns null.
        while (ui == null && currentStep < MAX_STEPS) {
            // Incremented before the detector runs, so on return currentStep names the step whose
            // info is handed out, which is what performCurrentUpdate dispatches on.
            currentStep++;
            if (log.isDebugEnabled()) {
                log.debug("currentStep in getNextUpdateInfo: "+currentStep);
            }
						// Each step gets the common heading plus its own note; for example step 6
						// shows the cache-table note.
						if (pw != null) {
							pw.setText(UPDATE_INFO_TEXT);
							pw.setNote(getUpdateInfoMessage(currentStep));
						}
						//only steps 1,4-14 depend on the iteration on tables
            Iterator<String> tables = (currentStep == 1 || currentStep >= 4 && currentStep <= 14)
						  ? TableNames.iterator(conh, pw)
							: null;
            // A NoSuchElementException from the table iterator is treated as the user having
            // cancelled through the progress writer.
            try {
            // Each case calls one detector; cases 1 and 4 to 14 drain the fresh table iterator
            // built above, while the others query the database on their own. Case numbers must
            // stay aligned with performCurrentUpdate and getUpdateInfoMessage.
            switch(currentStep) {
                case 1: ui = getUpdateInfoForMissingPgSchemaPrefix(tables); break;
                case 2: ui = getUpdateInfoForPropertyTableUpdate(); break;
                case 3: ui = getUpdateInfoForGlobalProperties(); break;
                case 4: ui = getUpdateInfoForTableProperties(tables); break;
                case 5: ui = getUpdateInfoForAddingHashColumn(tables); break;
                case 6: ui = getUpdateInfoForCacheTables(tables); break;
                case 7: ui = getUpdateInfoForAddingSortableFormulaColumn(tables); break;
                case 8: ui = getUpdateInfoForUpdatingSortableFormulaColumn(tables); break;
                case 9: ui = getUpdateInfoForAddingPreCalculatedColumn(tables); break;
                case 10: ui = getUpdateInfoForUpdatingCdSmartsColumns(tables); break;
                case 11: ui = getUpdateInfoForUpdatingCdTableColumns(tables); break;
                case 12: ui = getUpdateInfoForAddingCdTableColumns(tables); break;
                case 13: ui = getUpdateInfoForModifyingLogTables(tables); break;
                case 14: ui = getUpdateInfoForUpgradingMarkushDescriptorTables(tables); break;
                case 15: ui = getUpdateInfoForPropertyTablePropValueExtUpdate(); break;
                case 16: ui = getUpdateInfoForPreCalculatedData(pw); break;
                case 17: ui = getUpdateInfoForRegeneratingMDTables(pw); break;
                case 18: ui = getUpdateInfoForRegeneratingCTColumns(pw); break;
                case 19: ui = getUpdateInfoForRegeneratingWithoutCTColumns(pw); break;
                case 20: ui = getUpdateInfoForRegeneratingTables(pw); break;
            } //switch
            } catch (NoSuchElementException e) {
            	// table iteration was interrupted (cancelled)
            	log.debug("------- INTERRUPT -------");
            	// Checked only when assertions are enabled; it states that an interrupted
            	// iteration is expected only with a cancelled progress writer.
            	assert pw != null && pw.isCanceled();
            	// Discards any partial result and leaves the while loop; currentStep stays at the
            	// interrupted step, so a following call resumes with the next step.
            	ui = null;
            	break;
            }
        }
				// Runs even when ui is null, which clears both stored arrays, so
				// performCurrentUpdate never acts on a list left over from an earlier step.
				storeEntityList(ui);
        return ui;
    }


    /**
     * Step notes for the progress writer, numbered like the getNextUpdateInfo switch; any other
     * number yields an empty string.
     */
    private static String getUpdateInfoMessage(int step) {
        switch(step) {
					case 1: return "Tables with missing schema prefix ...";
            case 2: return "Deciding Property table update ...";
            case 3: return "Global properties ...";
            case 4: return "Table properties ...";
            case 5: return "Tables with adition of hash column ...";
            case 6: return "Cache tables ...";
            case 7: return "Tables with addition of sortable forumla column ...";
            case 8: return "Tables with sortable formula column ....";
            case 9: return "Tables with addition of precalculated column ...";
            case 10: return "Tables with upgrade of columns ...";
            case 11: return "Tables with upgrade of new columns ...";
            case 12: return "Tables with addition of new columns ...";
            case 13: return "Log tables ...";
            case 14: return "Markush descriptor tables ...";
						case 15: return "Deciding Property table prop_value_ext column update ...";
            case 16: return "Precalculated data ...";
            case 17: return "MD tables ...";
            case 18: return "Tables with CT columns ...";
            case 19: return "Tables without CT columns ...";
            case 20: return "Tables to regenerate ...";
            default: return "";
        }
    }


    /** Checks if an update of the metastructure is required of the given table
     * considering the current database and table options.
     */
    public boolean isUpdateNeededForTable(String tableName) throws SQLException {
        // Compared without schema so that a qualified and an unqualified name of the same table
        // match, and case-insensitively below. The loop consumes steps of the shared counter: on
        // true, currentStep stays at the matching step; on false the sequence is exhausted and
        // later getNextUpdateInfo calls return null.
        tableName = TableInfo.getTableNameWithoutSchema(tableName);
        UpdateInfo ui;
        while ((ui = getNextUpdateInfo()) != null) {
            // Only mandatory structural steps count: steps 3, 4, 13 and 16 set isOperationRequired
            // to false and steps 16 to 20 set isStructuralChange to false, so none of them can
            // make this true. isProgressMonitoringSupported is also true only in steps 16 to 20.
            if (ui.isOperationRequired && ui.isStructuralChange && !ui.isProgressMonitoringSupported) {
                // A null list is a database-wide change, as in steps 2 and 15, or step 6 when only
                // the registration table is missing, so it counts for every table.
                if (ui.entityList == null) {
                    return true;
                } else {
                    for (String entity : ui.entityList) {
                        entity = TableInfo.getTableNameWithoutSchema(entity);
                        if (entity.equalsIgnoreCase(tableName)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }


    /** Performs the current action to update the metastructure.
     * @return one-line message describing the performed steps, appropriate to be shown to the user.
     */
    public String performCurrentUpdate() throws SQLException {
        // Executes without progress reporting; the recalculation steps pass the null writer on, so
        // their cancellation checks never fire.
        return performCurrentUpdate(null);
    }


    /** Performs the current action to update the metastructure.
     * @return one-line message describing the performed steps, appropriate to be shown to the user.
     */
    public String performCurrentUpdate(ProgressWriter pw) throws SQLException {
        if (log.isDebugEnabled()) {
            log.debug("currentStep in performCurrentUpdate: "+currentStep);
        }
				// The throwable is never thrown; it only makes the trace log record the caller's
				// stack.
				if (log.isTraceEnabled()) {
					log.trace("performCurrentUpdate", new Throwable("performCurrentUpdate"));
				}
        // Dispatches on the step left by getNextUpdateInfo and hands it the stored arrays; steps 2
        // and 15 ignore them, and step 3 receives property names. Before any getNextUpdateInfo
        // call currentStep is 0 and null is returned. Calling this twice without advancing runs
        // the same step's statements again.
        switch(currentStep) {
					case 1: return addPgSchemaPrefix(conh, lastEntityList);
          case 2: return updatePropertyTable(conh);
          case 3: return ensureGlobalProperties(conh, lastEntityList);
          case 4: return ensureTableProperties(conh, lastEntityList);
          case 5: return addHashColumn(conh, lastEntityList);
          case 6: return createCacheTables(conh, lastEntityList);
          case 7: return addSortableFormulaColumn(conh, lastEntityList);
          case 8: return dropSortableFormulaColumn(conh, lastEntityList);
          case 9: return addPreCalculatedColumn(conh, lastEntityList);
          case 10: return updateCdSmartsColumns(conh, lastEntityList);
          case 11: return updateCdTableColumns(conh, lastEntityList, lastAdditionalInformation);
          case 12: return addCdTableColumns(conh, lastEntityList, lastAdditionalInformation);
          case 13: return modifyUpdateLogTables(conh, lastEntityList);
          case 14: return upgradeMarkushDescriptorTables(conh, lastEntityList);
          case 15: return updatePropValueExtColumnInPropertyTable(conh);
          case 16: return applyPreCalculatedData(conh, lastEntityList, pw);
          case 17: return regenerateMDTables(conh, lastEntityList, pw);
          case 18: return regenerateCTColumns(conh, lastEntityList, pw);
          case 19: return regenerateAllButCTColumns(conh, lastEntityList, pw);
          case 20: return regenerateTables(conh, lastEntityList, pw);
					default:	return null;
        }
    }


		/**
		 * Applies the constructor's filter to a detector's findings and turns them into an array,
		 * using null for nothing to do. Example: found [S.T1, S.T2] with filter [S.T2, S.T3] gives
		 * [S.T2]; found [] gives null before the filter is consulted; found [S.T1] with that
		 * filter gives null. Order follows the found list, and duplicates in it are kept.
		 */
		private String[] intersectTables(List<String> oldTables) {
			if (oldTables.isEmpty()) {
				if (log.isDebugEnabled()) {
					log.debug("No tables were found");
				}
				return null;
			}
			if (log.isDebugEnabled()) {
				if (this.tablesToLookAt == null) {
					log.debug("No table names defined for filtering");
				} else {
          for (String t : this.tablesToLookAt) {
            log.debug(t);
          }
				}
			}
			List<String> upgradedTableList = new ArrayList<>();
			//without a filter list every found table is kept
			if (this.tablesToLookAt == null) {
				upgradedTableList = oldTables;
			} else {
				for (String oldTable : oldTables) {
					// Exact match: the found name must be spelled and qualified exactly like the
					// stored filter entry.
					if (this.tablesToLookAt.contains(oldTable)) {
						upgradedTableList.add(oldTable);
					}
				}
			}

			// A filter that rejects every found table also reports nothing to do.
			if (upgradedTableList.isEmpty()) {
				return null;
			}

			String[] tables = new String[upgradedTableList.size()];
			upgradedTableList.toArray(tables);
			return tables;
		}

		/**
		 * The arrays are kept by reference, so changes a caller makes to the returned UpdateInfo's
		 * arrays before performCurrentUpdate change what gets processed.
		 */
		private void storeEntityList(UpdateInfo ui) {
			if (ui == null) {
				lastEntityList = null;
				lastAdditionalInformation = null;
			} else {
				lastEntityList = ui.entityList;
				lastAdditionalInformation = ui.additionalInformation;
      }
		}


    /**
     * Step 2 reports the whole property table with no entity list, so isUpdateNeededForTable
     * treats it as affecting every table, and the table filter does not apply.
     */
    private UpdateInfo getUpdateInfoForPropertyTableUpdate()
            throws SQLException {
        if (!propertyTableUpdateNeeded(conh))
            return null;

        String propTable = conh.getPropertyTable();
        UpdateInfo ui = new UpdateInfo();
				ui.message =
            "JChem has detected that property table \"" + propTable + "\" was created with an older version of JChem.\n"
            + "\nDo you want JChem to upgrade the table now?"
            + "\n\nBefore you select Proceed, please stop all other JChem applications."
            + "\nNOTE: You must have the sufficient rights to ALTER this table.";
        ui.processingMessage = "Upgrading property table \"" + propTable + "\"";
        return ui;
    }


		/**
		 * Step 15 works like step 2 but for the type of the prop_value_ext column;
		 * propertyTablePropValueExtUpdateNeeded answers false except on Oracle, so other databases
		 * skip the step.
		 */
		private UpdateInfo getUpdateInfoForPropertyTablePropValueExtUpdate()
					throws SQLException {
			if (!propertyTablePropValueExtUpdateNeeded(conh))
					return null;

			String propTable = conh.getPropertyTable();
			UpdateInfo ui = new UpdateInfo();
			ui.message =
					"JChem has detected that property table \"" + propTable + "\" was created with an older version of JChem.\n"
					+ "\nDo you want JChem to upgrade the table now?"
					+ "\n\nBefore you select Proceed, please stop all other JChem applications."
					+ "\nNOTE: You must have the sufficient rights to ALTER this table.";
			ui.processingMessage = "Upgrading column prop_value_ext of property table \"" + propTable + "\"";
			return ui;
	}

    /**
     * Step 3: the check list holds a single property name, and ensureGlobalProperties only knows
     * how to add that one, so the two must be extended together. The returned list names
     * properties, not tables, and is not filtered.
     */
    private UpdateInfo getUpdateInfoForGlobalProperties()
            throws SQLException {
        UpdateInfo ui = new UpdateInfo();
        List<String> generalPropertiesToCheck = new ArrayList<String>();
        generalPropertiesToCheck.add("propertytable.identifier");

        DatabaseProperties dbProps = new DatabaseProperties(conh, false);
        List<String> missingProps = new ArrayList<String>();
        for (String prop : generalPropertiesToCheck) {
            if (dbProps.getProperty(prop) == null) {
                missingProps.add(prop);
            }
        }
        if (missingProps.isEmpty()) {
            return null;
        }

        ui.message =
            "JChem has detected that some important properties are missing from the property table.\n"
            + "\nDo you want JChem to add these properties now?"
            + "\n\nBefore you select Proceed, please stop all other JChem applications."
            + "\nNOTE: You must have the sufficient rights to UPDATE the property table.";
        ui.processingMessage = "Adding new properties";
        ui.entityList = missingProps.toArray(new String[0]);
        // Marked optional, so isUpdateNeededForTable ignores this step.
        ui.isOperationRequired = false;
        return ui;
    }


    /**
     * Step 4 collects every table that fails TableInfo.checkRequiredGeneralProperties. It does not
     * call intersectTables, so the constructor's filter does not narrow it; an empty iterator
     * returns null.
     */
    private UpdateInfo getUpdateInfoForTableProperties(Iterator<String> tables)
            throws SQLException {
        UpdateInfo ui = new UpdateInfo();
        List<String> oldTables = new ArrayList<String>();
        while (tables.hasNext()) {
            String tableName = tables.next();
            if (!TableInfo.checkRequiredGeneralProperties(conh, false, tableName)) {
                oldTables.add(tableName);
            }
        }
        if (oldTables.isEmpty())
            return null;

        ui.message =
                "JChem has detected that some important table properties are missing from the property table.\n"
                + "\nDo you want JChem to add these properties now?"
                + "\n\nBefore you select Proceed, please stop all other JChem applications."
                + "\nNOTE: You must have the sufficient rights to UPDATE the property table.";
        ui.processingMessage = "Adding new table properties";
        ui.entityList = oldTables.toArray(new String[0]);
        ui.isOperationRequired = false;
        return ui;
    }


    /**
     * Step 5: tables lacking cd_hash; performing it adds cd_hash, cd_flags and cd_timestamp
     * together.
     */
    private UpdateInfo getUpdateInfoForAddingHashColumn(Iterator<String> tables)
            throws SQLException {
        List<String> oldTables = getTablesWithColumnMissing(conh, "cd_hash", tables);
				String[] alterTables = intersectTables(oldTables);
        if (alterTables == null) {
            return null;
        }

        UpdateInfo ui = new UpdateInfo();
        ui.message =
                "JChem has detected that some tables were created with an older version of JChem, and should be altered to be usable with this version."
                + "\n\nDo you want JChem to upgrade these tables now?"
                + "\n\nBefore you select Proceed, please stop all other JChem applications."
                + "\nNOTE: You must have the sufficient rights to ALTER these tables.";
        ui.processingMessage = "Altering tables";
        ui.entityList = alterTables;
        return ui;
    }


    /**
     * Selects tables only on MySQL servers with a major version below 5, and there only tables
     * whose stored table version is 107. For any other database the iterator is left unread and
     * the list is empty. A driver lacking getDatabaseMajorVersion throws AbstractMethodError,
     * which is taken as nothing to do.
     */
    private static List<String> getTablesWithWrongSortableFormulaColumn(ConnectionHandler conh, Iterator<String> tables)
            throws SQLException {
        List<String> oldTables = new ArrayList<String>();
     	Connection con = conh.getConnection();
        int dbmsType = DatabaseOptions.getDBMSType(con);
        if (dbmsType == DatabaseOptions.MYSQL) {
        	DatabaseMetaData metaData = con.getMetaData();
        	int dataBaseVersion = 0;
        	try{
        		dataBaseVersion = metaData.getDatabaseMajorVersion();
        	}catch (AbstractMethodError e) {
        		return new ArrayList<String>();
        	}
        	if(dataBaseVersion < 5){
        		while (tables.hasNext()) {
        			String tName = tables.next();
        			int version = TableInfo.getTableVersion(conh, tName);
        			if (version == 107) {
        				oldTables.add(tName);
        			}
        		}
        	}
        }
        return oldTables;
    }

    /**
     * Lists tables whose colName column exists with the local type name the TypeConverter gives
     * for wrongColumnType. A table whose check throws SQLException is printed to standard error
     * and skipped, so it is never reported as needing the change.
     */
    private static List<String> getTablesWithWrongCdTableColumn(ConnectionHandler conh, String colName, int wrongColumnType, Iterator<String> tables)
            throws SQLException {
    	TypeConverter tc = new TypeConverter(conh.getConnection());
      List<String> oldTables = new ArrayList<String>();
      while (tables.hasNext()) {
      	String tName = tables.next();
      	boolean containsColumn = false;
      	try {
        containsColumn = TableInfo.containsColumn(conh, tName, colName, tc.getLocalTypeByCode(wrongColumnType));
      	} catch (SQLException e) {
      		System.err.println("Error for table "+tName);
      		e.printStackTrace();
      		continue;
      	}
          if (containsColumn) {
              oldTables.add(tName);
          }
      }
      return oldTables;
  }


    /**
     * Step 8 uses the MySQL version check above; performing it drops and re-adds
     * cd_sortable_formula with its index, and the re-added column starts empty.
     */
    private UpdateInfo getUpdateInfoForUpdatingSortableFormulaColumn(Iterator<String> tables)
            throws SQLException {
        List<String> oldTables = getTablesWithWrongSortableFormulaColumn(conh, tables);
				String[] alterTables = intersectTables(oldTables);
        if (alterTables == null) {
            return null;
        }

        UpdateInfo ui = new UpdateInfo();
        ui.message = "JChem has detected that some tables were created with an older version of JChem, "
                + "and the column type \"of cd_sortable_formula\" has changed in this version."
                + "\n\nDo you want JChem to upgrade these tables now?"
                + "\n\nBefore you select Proceed, please stop all other JChem applications."
                + "\nNOTE: You must have the sufficient rights to ALTER these tables.";
        ui.processingMessage = "Altering tables";
        ui.entityList = alterTables;
        return ui;
    }


    /**
     * Step 7: tables without a cd_sortable_formula column.
     */
    private UpdateInfo getUpdateInfoForAddingSortableFormulaColumn(Iterator<String> tables)
            throws SQLException {
        List<String> oldTables = getTablesWithColumnMissing(conh, "cd_sortable_formula", tables);
				String[] alterTables = intersectTables(oldTables);
        if (alterTables == null) {
            return null;
        }

        UpdateInfo ui = new UpdateInfo();
        ui.message = "JChem has detected that some tables were created with an older version of JChem,"
                + "\n and the column \"cd_sortable_formula\" should be added to be usable with this version."
                + "\n\nDo you want JChem to upgrade these tables now?"
                + "\n\nBefore you select Proceed, please stop all other JChem applications."
                + "\nNOTE: You must have the sufficient rights to ALTER these tables.";
        ui.processingMessage = "Altering tables";
        ui.entityList = alterTables;
        return ui;
    }


    /**
     * Step 9: tables without a cd_pre_calculated column.
     */
    private UpdateInfo getUpdateInfoForAddingPreCalculatedColumn(Iterator<String> tables)
            throws SQLException {
        List<String> oldTables = getTablesWithColumnMissing(conh, "cd_pre_calculated", tables);
        String[] alterTables = intersectTables(oldTables);
        if (alterTables == null)
            return null;

        UpdateInfo ui = new UpdateInfo();
        ui.message = "JChem has detected that some tables were created with an older version of JChem,"
                + "\n and the column \"cd_pre_calculated\" should be added to be usable with this version."
                + "\n\nDo you want JChem to upgrade these tables now?"
                + "\n\nThis may take several minutes for large tables."
                + "\nBefore you select Proceed, please stop all other JChem applications."
                + "\nNOTE: You must have the sufficient rights to ALTER these tables.";
        ui.processingMessage = "Altering tables";
        ui.entityList = alterTables;
        return ui;
    }

    /**
     * Step 12 checks every CdTableField for a missing column and flattens the results into two
     * parallel arrays: entityList holds the table and additionalInformation the enum constant
     * name. Example: if field A is missing in T1 and T2 and field B only in T2, size is 3 and the
     * arrays are [T1, T2, T2] and [A, A, B].
     */
    private UpdateInfo getUpdateInfoForAddingCdTableColumns(Iterator<String> tables)
    		throws SQLException {
    	Map<CdTableField, String[]> changedTables = new EnumMap<CdTableField, String[]>(CdTableField.class);
    	int size = 0;
    	//collect the tables so that they can be iterated once per field
    	List<String> iteratedTables = new ArrayList<String>();
    	while (tables.hasNext()) {
    		iteratedTables.add(tables.next());
    	}
    	// Each field scans a new iterator over the collected list, and the filter is applied per
    	// field.
    	for (CdTableField cdTableField : CdTableField.values()) {
    		List<String> oldTables = getTablesWithColumnMissing(conh, cdTableField.getFieldName(), iteratedTables.iterator());
    		String[] interSectedTables = intersectTables(oldTables);
    		if (interSectedTables != null) {
    			size=size + interSectedTables.length;
    			changedTables.put(cdTableField, interSectedTables);
    		}
    	}
    	if (size==0) {
    		return null;
    	}
    	String[] alterTables=new String[size];
    	String[] columnNames=new String[size];
    	int current = 0;
    	// An EnumMap's key set runs in enum declaration order, so columns are added field by field
    	// in that order.
    	for (CdTableField cdTableField : changedTables.keySet()) {
    		String[] interSectedTables = changedTables.get(cdTableField);
    		for (int i=0; i < interSectedTables.length; i++) {
    			alterTables[current]=interSectedTables[i];
    			columnNames[current] = cdTableField.name();
    			current ++;
    		}
    	}

      UpdateInfo ui = new UpdateInfo();
      ui.message = "JChem has detected that some tables were created with an older version of JChem,"
              + "\n and some columns should be added to be usable with this version."
              + "\n\nDo you want JChem to upgrade these tables now?"
              + "\n\nThis may take several minutes for large tables."
              + "\nBefore you select Proceed, please stop all other JChem applications."
              + "\nNOTE: You must have the sufficient rights to ALTER these tables.";
      ui.processingMessage = "Altering tables";
      ui.entityList = alterTables;
      ui.additionalInformation = columnNames;
      return ui;
    }

    /**
     * Step 11 mirrors step 12 but selects tables where a field's column still has its obsolete SQL
     * type; fields without an obsolete type are skipped. Performing it drops and re-adds each
     * listed column.
     */
    private UpdateInfo getUpdateInfoForUpdatingCdTableColumns(Iterator<String> tables)
    		throws SQLException {
    	Map<CdTableField, String[]> changedTables = new EnumMap<CdTableField, String[]>(CdTableField.class);
    	int size = 0;
    	//collect the tables so that they can be iterated once per field
    	List<String> iteratedTables = new ArrayList<String>();
    	while (tables.hasNext()) {
    		iteratedTables.add(tables.next());
    	}
    	for (CdTableField cdTableField : CdTableField.values()) {
    		if (cdTableField.getObsoleteSqlType() != null) {
    			List<String> oldTables = getTablesWithWrongCdTableColumn(conh, cdTableField.getFieldName(), cdTableField.getObsoleteSqlType(), iteratedTables.iterator());
    			String[] interSectedTables = intersectTables(oldTables);
    			if (interSectedTables != null) {
    				size=size + interSectedTables.length;
    				changedTables.put(cdTableField, interSectedTables);
    			}
    		}
    	}
    	if (size==0) {
    		return null;
    	}
    	String[] alterTables=new String[size];
    	String[] columnNames=new String[size];
    	int current = 0;
    	for (CdTableField cdTableField : changedTables.keySet()) {
    		String[] interSectedTables = changedTables.get(cdTableField);
    		for (int i=0; i < interSectedTables.length; i++) {
    			alterTables[current]=interSectedTables[i];
    			columnNames[current] = cdTableField.name();
    			current ++;
    		}
    	}
      UpdateInfo ui = new UpdateInfo();
      ui.message = "JChem has detected that some tables were created with an older version of JChem,"
              + "\n and the type of some columns should be modified to be usable with this version."
              + "\n\nDo you want JChem to upgrade these tables now?"
              + "\n\nThis may take several minutes for large tables."
              + "\nBefore you select Proceed, please stop all other JChem applications."
              + "\nNOTE: You must have the sufficient rights to ALTER these tables.";
      ui.processingMessage = "Altering tables";
      ui.entityList = alterTables;
      ui.additionalInformation = columnNames;
      return ui;
    }

		/**
		 * Step 10 picks tables whose cd_smarts column still has the local type for Types.BLOB.
		 */
		private UpdateInfo getUpdateInfoForUpdatingCdSmartsColumns(Iterator<String> tables)
    		throws SQLException {
    	final int INFORMAL_COLUMN_TYPE = Types.BLOB;
		final List<String> oldTables = getTablesWithWrongCdTableColumn(conh, "cd_smarts", INFORMAL_COLUMN_TYPE, tables);
		final String[] alterTables = intersectTables(oldTables);
        if (alterTables == null || alterTables.length == 0) {
            return null;
        }
        final UpdateInfo ui = new UpdateInfo();
        ui.message = "JChem has detected that some tables were created with an older version of JChem,"
                + "\n and the type of cd_smarts columns should be modified to be usable with this version."
                + "\n\nDo you want JChem to upgrade these tables now?"
                + "\n\nThis may take several minutes for large tables."
                + "\nBefore you select Proceed, please stop all other JChem applications."
                + "\nNOTE: You must have the sufficient rights to ALTER these tables.";
        ui.processingMessage = "Altering tables";
        ui.entityList = alterTables;
        return ui;
  }


    /**
     * Step 6 returns null only when no table needs its cache tables rebuilt and the cache
     * registration table is named and exists. Otherwise it returns an info whose entityList may be
     * null, for instance when only the registration table is missing; createCacheTables accepts
     * that and still creates the registration table.
     */
    private UpdateInfo getUpdateInfoForCacheTables(Iterator<String> tables) throws SQLException {
        DatabaseProperties dbProps = new DatabaseProperties(conh, false);
        List<String> oldTables = getTablesForWrongLogTables(conh, dbProps, tables);
        String[] alterTables = intersectTables(oldTables);
        String regTableName = dbProps.getCacheRegistrationTableName();
        if (alterTables == null && regTableName != null
                    && TableUtil.isTableExists(conh.getConnection(), regTableName)) {
            return null;
        }

        UpdateInfo ui = new UpdateInfo();
        ui.message =
            "JChem has detected that some tables were created with an older version of JChem, and cache tables should be created for them to be usable with this version."
            + "\n\nDo you want JChem to create these cache tables now?"
            + "\n\nBefore you select Proceed, please stop all JChem operations and searches."
            + "\nNOTE: You must have the CREATE TABLE right for this.";
        ui.processingMessage = "Creating log tables";
  		ui.entityList =  alterTables;
        return ui;
    }


    /**
     * Step 13 selects tables whose cache updater type reports an invalid cache column size. Each
     * table's type is read from the database properties and resolved with
     * CacheUpdaterType.getTypeOnMaster, and a PersistenceException is handed to
     * APIEvolutionSupport.throwSQLException. The step is marked optional.
     */
    private UpdateInfo getUpdateInfoForModifyingLogTables(Iterator<String> stTables) throws SQLException {
        DatabaseProperties dbProps = new DatabaseProperties(conh, false);

        List<String> modTables = new ArrayList<String>();
        while (stTables.hasNext()) {
            String table = stTables.next();
            CacheUpdaterType cacheUpdaterType = CacheUpdaterType.getTypeOnMaster(dbProps.getCacheUpdaterType(table));
            try {
                if (cacheUpdaterType.isCacheColumnSizeInvalid(conh, table)) {
                    modTables.add(table);
                }
            } catch (PersistenceException e) {
                APIEvolutionSupport.throwSQLException(e);
            }
        }
        String[] tables = intersectTables(modTables);
        if (tables == null) {
            return null;
        }

        UpdateInfo ui = new UpdateInfo();
        ui.message =
            "JChem has detected that some tables were created with an older version of JChem"
            + "\nand the field definition of the corresponding cache log tables are obsolete."
            + "\n\nDo you want JChem to update cache log tables now?"
            + "\n\nBefore you select Proceed, please stop all JChem operations and searches."
            + "\nNOTE: You must have the ALTER TABLE right for this.";
        ui.processingMessage = "Modifying log tables";
        ui.isOperationRequired = false;
  		ui.entityList = tables;
        return ui;
    }


    /**
     * Step 14: Markush library tables whose descriptor tables fail the check in
     * getMarkushTablesToUpgrade.
     */
    private UpdateInfo getUpdateInfoForUpgradingMarkushDescriptorTables(Iterator<String> tables)
            throws SQLException {
        List<String> oldTables = getMarkushTablesToUpgrade(conh, tables);
        String[] uiTables = intersectTables(oldTables);
        if (uiTables == null)
            return null;

        UpdateInfo ui = new UpdateInfo();
  		ui.message =
            "JChem has detected that some Markush library tables were created with an older version of JChem,"
            + "\nand internal descriptor tables should be created or upgraded for them to be usable with this version."
            + "\n\nDo you want JChem to upgrade these tables now?"
            + "\n\nBefore you select Proceed, please stop all other JChem applications."
            + "\nNOTE: You must have the sufficient rights to upgrade descriptor tables.";
  		ui.processingMessage = "Upgrading internal Markush descriptor tables";
  		ui.entityList = uiTables;
  		return ui;
    }


    /**
     * Step 16 gathers the tables needing regeneration of types 0, 1 and 2 and keeps those for
     * which pre-regenerated data already exist. The three lists are concatenated, so a table in
     * more than one of them is listed more than once. The step is optional, not structural, and
     * supports progress monitoring.
     */
    private UpdateInfo getUpdateInfoForPreCalculatedData(ProgressWriter pw) throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("getUpdateInfoForPreCalculatedData", new Throwable("getUpdateInfoForPreCalculatedData"));
        }
        List<String> oldTables = RegenerationChecker.getTablesToRegenerate(conh, 0, pw);
        oldTables.addAll(RegenerationChecker.getTablesToRegenerate(conh, 1, pw));
        oldTables.addAll(RegenerationChecker.getTablesToRegenerate(conh, 2, pw));

        List<String> preCalcTables = new ArrayList<String>();
        PreRegeneration pr = new PreRegeneration(conh);
        for (String table : oldTables) {
        	if (pr.preRegeneratedDataExist(table))
                preCalcTables.add(table);
        }
        if (log.isDebugEnabled()) {
            log.debug("These tables are examined if they need to be regenerated:");
            for (String tableName : preCalcTables) {
                log.debug(tableName);
            }
        }
        String[] tables = intersectTables(preCalcTables);
        if (tables == null) {
            if (log.isDebugEnabled()) {
                log.debug("nothing to do");
            }
            return null;
        }

        UpdateInfo ui = new UpdateInfo();
		ui.message =
            "JChem has detected that some tables were precalculated with this version of JChem."
            + "\n\nDo you want JChem to apply these changes ?"
            + "\n\nThis may take some time, depending on the size of your database." 
            + "\nIf you select Skip, recalculation may be needed on the live system.\n"; 
		ui.processingMessage = "Applying precalculated data";
		ui.entityList =  tables;
		ui.isProgressMonitoringSupported = true;
		ui.isOperationRequired = false;
		ui.isStructuralChange = false;
		return ui;
    }


    /**
     * Step 20: full recalculation, regeneration type 0, and the only step that sets
     * isRegeneration. It stays required but not structural, so isUpdateNeededForTable ignores it.
     */
    private UpdateInfo getUpdateInfoForRegeneratingTables(ProgressWriter pw) throws SQLException {
        List<String> oldTables = RegenerationChecker.getTablesToRegenerate(conh, 0, pw);
        String[] tables = intersectTables(oldTables);
        if (tables == null) {
            return null;
        }
        UpdateInfo ui = new UpdateInfo();
		ui.message =
            "JChem has detected that some tables were created with an older version of JChem,"
            + "\nand may contain obsolete calculated values or Chemical Terms data that need" 
            + "\nfull recalculation."
            + "\n\nDo you want JChem to recalculate these tables?"
            + "\n\nThis may take some time, possibly hours, depending on the size of your database."
            + "\nIf you select Skip, search results will be inaccurate for these tables.\n";
		ui.processingMessage = "Recalculating structure tables";
		ui.entityList =  tables;
		ui.isRegeneration = true;
		ui.isProgressMonitoringSupported = true;
		ui.regenerationType = 0;
		ui.isStructuralChange = false;
		return ui;
    }


    /**
     * Step 19: regeneration type 2, recalculating everything except Chemical Terms columns.
     */
    private UpdateInfo getUpdateInfoForRegeneratingWithoutCTColumns(ProgressWriter pw) throws SQLException {
        List<String> oldTables = RegenerationChecker.getTablesToRegenerate(conh, 2, pw);
        String[] tables = intersectTables(oldTables);
        if (tables == null) {
            return null;
        }
        UpdateInfo ui = new UpdateInfo();
		ui.message =
            "JChem has detected that some tables were created with an older version of JChem,"
            + "\nand may contain obsolete calculated values that need recalculation."
            + "\n\nDo you want JChem to recalculate these tables?"
            + "\n\nThis may take some time, possibly hours, depending on the size of your database."
            + "\nIf you select Skip, search results will be inaccurate for these tables.\n";
		ui.processingMessage = "Recalculating structure tables";
		ui.entityList =  tables;
		ui.isProgressMonitoringSupported = true;
		ui.regenerationType = 2;
		ui.isStructuralChange = false;
		return ui;
    }


    /**
     * Step 18: regeneration type 1, Chemical Terms columns only.
     */
    private UpdateInfo getUpdateInfoForRegeneratingCTColumns(ProgressWriter pw) throws SQLException {
        List<String> oldTables = RegenerationChecker.getTablesToRegenerate(conh, 1, pw);
        String[] tables = intersectTables(oldTables);
        if (tables == null) {
            return null;
        }
        UpdateInfo ui = new UpdateInfo();
		ui.message =
            "JChem has detected that some tables were created with an older version of JChem,"
            + "\nand may contain obsolete Chemical Terms data that need to be recalculated."
            + "\n\nDo you want JChem to recalculate these tables?"
            + "\n\nThis may take some time, possibly hours, depending on the size of your database."
            + "\nIf you select Skip, search results will be inaccurate for these tables.\n";
		ui.processingMessage = "Recalculating chemical terms in structure tables";
		ui.entityList =  tables;
		ui.isProgressMonitoringSupported = true;
		ui.regenerationType = 1;
		ui.isStructuralChange = false;
		return ui;
    }

    /**
     * Step 17: regeneration type 3, molecular descriptor tables. Steps 17 to 20 therefore handle
     * types 3, 1, 2 and 0 in that order.
     */
    private UpdateInfo getUpdateInfoForRegeneratingMDTables(ProgressWriter pw) throws SQLException {
        List<String> oldTables = RegenerationChecker.getTablesToRegenerate(conh, 3, pw);
        String[] tables = intersectTables(oldTables);
        if (tables == null) {
            return null;
        }
        UpdateInfo ui = new UpdateInfo();
		ui.message =
            "JChem has detected that some tables were created with an older version of JChem,"
            + "\nand may contain obsolete Molecular Decriptors that need to be recalculated."
            + "\n\nDo you want JChem to recalculate these tables?" 
            + "\n\nThis may take some time, possibly hours, depending on the size of your database."
            + "\nIf you select Skip, search results will be inaccurate for these tables.\n";		
		ui.processingMessage = "Recalculating molecular descriptors";
		ui.entityList =  tables;
		ui.isProgressMonitoringSupported = true;
		ui.regenerationType = 3;
		ui.isStructuralChange = false;
		return ui;
    }
    
    /**
     * Step 1 applies only on PostgreSQL; on other databases it returns null without reading the
     * iterator.
     */
    private UpdateInfo getUpdateInfoForMissingPgSchemaPrefix(Iterator<String> tables) throws SQLException {
        if (DatabaseOptions.getDBMSType(conh.getConnection()) != DatabaseOptions.POSTGRESQL) {
            return null;
        }

        List<String> tablesToProcess = getTablesWithMissingPgSchemaPrefix(conh, tables);
        String[] uiTables = intersectTables(tablesToProcess);
        if (uiTables == null) {
            return null;
        }

        UpdateInfo ui = new UpdateInfo();
  		ui.message =
            "JChem has detected that some tables were created with an older version of JChem,"
            + "\nand their names in the JChemProperties table are not schema-prefixed."
            + "\n In order for these tables to work properly with the current version of JChem, "
            + "\nthe names of these tables must be prefixed with the proper schema name."
            + "\n\nDo you want JChem to add the schema-prefixes now?"
            + "\n\nBefore you select Proceed, please stop all other JChem applications.\n";
  		ui.processingMessage = "Prefixing names of structure tables";
  		ui.entityList = uiTables;
  		return ui;
    }


//-------------------------------------------------------------------------------------
    private static final String SELECT_COLUMN_DATA_SQL =
            "SELECT * FROM [TABLENAME] WHERE 1=2";
    /**
     * The SELECT with WHERE 1=2 returns no rows and is used only for its column metadata.
     * [TABLENAME] in these templates is replaced by SqlInjectionSafe with the single name argument
     * or the TABLENAME entry of a parameter map. The two PostgreSQL statements add NOT NULL to
     * columns that addHashColumn first added without it.
     */
    private static final String ALTER_HASH_POSTGRES_SQL =
        "ALTER TABLE [TABLENAME] ALTER COLUMN cd_hash SET NOT NULL";
    private static final String ALTER_DATE_POSTGRES_SQL =
        "ALTER TABLE [TABLENAME] ALTER COLUMN cd_timestamp SET NOT NULL";
    private static final String DROP_SORTED_FORMULA_SQL = "ALTER TABLE [TABLENAME] DROP COLUMN cd_sortable_formula";
    private static final String DROP_SMARTS_SQL = "ALTER TABLE [TABLENAME] DROP COLUMN cd_smarts";
    /**
     * DB2 administrative REORG, run after a column is dropped and before it is re-added.
     */
    private static final String REORG_SQL = "CALL SYSPROC.ADMIN_CMD ('REORG TABLE [TABLENAME]')";
    /**
     * Removes update counters and update.* entries from the property table once cache tables are
     * recreated.
     */
    private static final String DELETE_UPDATE_FROM_PROPTABLE_SQL =
            "DELETE FROM [TABLENAME] WHERE prop_name LIKE 'table.%.updateCounter' OR prop_name LIKE 'update.%'";
    /**
     * The ? takes an upper-cased LIKE pattern, matched against upper(prop_name) so case
     * differences do not matter.
     */
    private static final String SELECT_PROPTABLE_SQL =
    		"select prop_name from [TABLENAME] where upper(prop_name) like ?";
    private static final String UPDATE_PROPTABLE_SQL =
    		"update [TABLENAME] set prop_name = ? where prop_name = ?";


    /**
     * Reads only the result-set metadata of the empty query. The result is false only when the
     * property table has exactly three columns; any other count, four included, leaves it true.
     */
    static private boolean propertyTableUpdateNeeded(ConnectionHandler conh)
            throws SQLException {
        String propTable = conh.getPropertyTable();
        Connection con = conh.getConnection();


        boolean result = true;
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, SELECT_COLUMN_DATA_SQL, propTable);
	        ResultSet rs = stmt.executeQuery()) {
	        ResultSetMetaData rsmd = rs.getMetaData();
	        if (rsmd.getColumnCount() == 3) // prop_value_ext not yet present
	            result = false;
        }
        return result;
    }


    /**
     * Oracle only. Compares the type name of the third column (JDBC columns count from 1) with the
     * local LONGVARBINARY type name; a match means the column already has that type and nothing is
     * needed.
     */
    static private boolean propertyTablePropValueExtUpdateNeeded(ConnectionHandler conh)
    		throws SQLException {
    	Connection con = conh.getConnection();
			int dbmsType = DatabaseOptions.getDBMSType(con);
    	if(dbmsType != DatabaseOptions.ORACLE) return false;
    	
    	boolean result = true;

    	TypeConverter tc = new TypeConverter(con);
    	String typeName = tc.getLocalTypeByCode(Types.LONGVARBINARY);

    	try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, SELECT_COLUMN_DATA_SQL, conh.getPropertyTable());
    		ResultSet rs = stmt.executeQuery()) {
    		ResultSetMetaData rsmd = rs.getMetaData();
    		if (typeName.equals(rsmd.getColumnTypeName(3))) // third column already has the expected type
    			result = false;
    	}
    	return result;
    }

    /**
     * Adds prop_value_ext as the local LONGVARBINARY type. DB2 needs a size, so (1M) is appended,
     * and DB2 and InterBase get no explicit NULL. Example on Oracle: ALTER TABLE [TABLENAME] ADD
     * prop_value_ext <type> NULL.
     */
    static private String updatePropertyTable(ConnectionHandler conh)
            throws SQLException {
        Connection con = conh.getConnection();
        String propTable = conh.getPropertyTable();

        int dbmsType = DatabaseOptions.getDBMSType(con);
        TypeConverter tc = new TypeConverter(con);
        String typeName = tc.getLocalTypeByCode(Types.LONGVARBINARY);
        if (dbmsType == DatabaseOptions.DB2) {
            typeName += "(1M)";
        }
        String sql = "ALTER TABLE [TABLENAME] ADD prop_value_ext " + typeName;
        if (dbmsType != DatabaseOptions.DB2 && dbmsType != DatabaseOptions.INTERBASE) {
            sql += " NULL";
        }

        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sql, propTable)) {
       		stmt.executeUpdate();
        }
        return "Property table " + propTable + " has been upgraded successfully.";
    }

	/**
	 * Checks the DBMS type again, so a non-Oracle database gets a message instead of an ALTER.
	 */
	private static String updatePropValueExtColumnInPropertyTable(
			ConnectionHandler conh) throws SQLException {
		int dbmsType = DatabaseOptions.getDBMSType(conh);
		if(dbmsType != DatabaseOptions.ORACLE) {
			return "Property table NOT upgraded as underlying DB is not Oracle.";
		}
		
		modifyExtColumnInOraclePropertyTable(conh);
		return "Property table " + conh.getPropertyTable() + " has been upgraded successfully.";
	}
	
	/**
	 * Modifies the type of the prop_value_ext column of the property table and
	 * rebuilds the invalidated indexes of the table. Only for Oracle.
	 * @param connectionHandler Connection handler
	 * @throws SQLException 
	 */
	public static void modifyExtColumnInOraclePropertyTable(ConnectionHandler connectionHandler) throws SQLException {
		// Changes the column type first, then searches all_indexes for NORMAL indexes on the table
		// whose status is not VALID and rebuilds each by its owner-qualified name.
		Connection connection = connectionHandler.getConnection();
		String propTable = connectionHandler.getPropertyTable();
		TypeConverter tc = new TypeConverter(connection);
		String typeName = tc.getLocalTypeByCode(Types.LONGVARBINARY);
		
        String sql = "ALTER TABLE [TABLENAME] MODIFY(prop_value_ext " + typeName + ")";
		try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(connection, sql, propTable)) {
      stmt.executeUpdate();
    }
		// An owner prefix is split off at the first dot. Example: APP.PROPS gives table PROPS and
		// owner APP; PROPS gives no owner, and a name starting with a dot is also treated as
		// unqualified because indexOf must exceed 0.
		int indexOf = propTable.indexOf('.');
		final String tableName;
		final String userName;
		if (indexOf > 0) {
			tableName = propTable.substring(indexOf + 1);
			userName = propTable.substring(0, indexOf);
		} else {
			tableName = propTable;
			userName = null;
		}
		final String sqlIndex;
		// Without an owner, tables of that name in every schema match; both names are compared
		// upper-cased.
		if (userName == null) {
			sqlIndex = "select owner,index_name from all_indexes where upper(table_name)= upper(?) and index_type='NORMAL' and status!='VALID'";
		} else {
			sqlIndex = "select owner,index_name from all_indexes where upper(table_name)= upper(?) and upper(table_owner) = upper(?) and index_type='NORMAL' and status!='VALID'";
		}
		final String sqlIndexRebuild = "ALTER INDEX [INDEXNAME] REBUILD"; 
		try (PreparedStatement sqlIndexStmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(connection, sqlIndex)) {
			sqlIndexStmt.setString(1, tableName);
			if (userName != null) {
				sqlIndexStmt.setString(2, userName);
			}
			try (ResultSet indexList = sqlIndexStmt.executeQuery()) {
				while (indexList.next()) {
					String indexOwner = indexList.getString(1);
					String indexName = indexList.getString(2);
					Map<String, String> parameters = new HashMap<String, String>();
					// The rebuild target is qualified with the owner read from all_indexes.
					parameters.put("INDEXNAME", indexOwner + "." + indexName);
					try (PreparedStatement preparedStatementSqlInjectionSafe = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(connection, sqlIndexRebuild, parameters)) {
						preparedStatementSqlInjectionSafe.executeUpdate();
					}
				}
			}
		}
	}

    /**
     * Only propertytable.identifier is recognised; any other name in the list is ignored and the
     * success message is still returned.
     */
    static private String ensureGlobalProperties(ConnectionHandler conh, String[] properties)
            throws SQLException {
        DatabaseProperties dbProps = new DatabaseProperties(conh, false);
        for (String prop : properties) {
            if (prop.equals("propertytable.identifier")) {
                DatabaseOptions.setPropertyTableIdentifier(dbProps);
            }
        }
        return "Properties have been added successfully.";
    }


    /**
     * Step 4: adds the required general properties for each listed table.
     */
    static private String ensureTableProperties(ConnectionHandler conh, String[] oldTables)
            throws SQLException {
        for (String tName : oldTables) {
            TableInfo.ensureRequiredGeneralProperties(conh, false, tName);
        }
        return "Table properties have been added successfully.";
    }

    /**
     * Lists tables where TableInfo.containsColumn reports colName absent. A table whose check
     * throws SQLException is printed and skipped, so it is neither listed nor altered later.
     */
    static private List<String> getTablesWithColumnMissing(ConnectionHandler conh, String colName,
            Iterator<String> tables) throws SQLException {
        List<String> oldTables = new ArrayList<String>();
        while (tables.hasNext()) {
        	String tName = tables.next();
        	boolean containsColumn = false;
        	try {
            containsColumn = TableInfo.containsColumn(conh, tName, colName);
        	} catch (SQLException e) {
			System.err.println("Error for table " + tName);
        		e.printStackTrace();
        		continue;
        	}
            if (!containsColumn) {
                oldTables.add(tName);
            }
		}
        return oldTables;
    }


    /**
     * Step 5: for each table adds cd_hash, cd_flags and cd_timestamp, fills cd_timestamp where
     * needed, replaces the old fingerprint index with a hash index and, on Oracle, creates a
     * sequence. Column clauses are built per DBMS, so one logical definition becomes different SQL
     * on each.
     */
    static private String addHashColumn(ConnectionHandler conh, String[] oldTables)
            throws SQLException {
        Connection con = conh.getConnection();
        int dbmsType = DatabaseOptions.getDBMSType(con);
        // Database-specific current-time expression, used both as a column default and in the fill
        // UPDATE below.
        String timeStamp = DatabaseOptions.getTimestamp(dbmsType);

        for (int x = 0; x < oldTables.length; x++) {
            String tableName = oldTables[x];
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("TABLENAME", tableName);

            TypeConverter tc = new TypeConverter(con);
            String typeName = tc.getLocalTypeByCode(Types.INTEGER);
            String hashDef = "cd_hash " + typeName;
            // PostgreSQL gets a bare column here and NOT NULL later through
            // ALTER_HASH_POSTGRES_SQL; Access gets NOT NULL without a default. Example on Oracle:
            // cd_hash <int type> DEFAULT 0 NOT NULL.
            if (dbmsType != DatabaseOptions.POSTGRESQL) {
                if (dbmsType != DatabaseOptions.ACCESS)
                    hashDef += " DEFAULT 0 ";
                hashDef += " NOT NULL";
            }
            String flagsDef = "cd_flags " + tc.getLocalTypeByCode(Types.VARCHAR) + "(20)";
            // DB2, InterBase and Derby leave out the explicit NULL.
            if (dbmsType != DatabaseOptions.DB2 && dbmsType != DatabaseOptions.INTERBASE
                    && dbmsType != DatabaseOptions.DERBY) {
                flagsDef += " NULL";
            }
            String timeStampDef = "cd_timestamp " + tc.getLocalTypeByCode(Types.TIMESTAMP);
            // PostgreSQL again defers NOT NULL; MySQL and Access get NOT NULL without a default
            // and rely on the fill UPDATE below.
            if (dbmsType != DatabaseOptions.POSTGRESQL) {
                if (dbmsType != DatabaseOptions.MYSQL && dbmsType != DatabaseOptions.ACCESS) {
                    timeStampDef += " DEFAULT " + timeStamp;
                }
                timeStampDef += " NOT NULL";
            }

            String sql;
            // These four add one column per statement, Access with the extra COLUMN keyword; the
            // rest add all three in one statement, parenthesised except on SQL Server. Example on
            // MySQL: ALTER TABLE [TABLENAME] ADD (cd_hash ..., cd_flags ..., cd_timestamp ...).
            if (dbmsType == DatabaseOptions.ACCESS || dbmsType == DatabaseOptions.POSTGRESQL
                    || dbmsType == DatabaseOptions.DB2 || dbmsType == DatabaseOptions.INTERBASE) {
                String column = dbmsType == DatabaseOptions.ACCESS ? "COLUMN " : "";
                sql = "ALTER TABLE [TABLENAME] ADD " + column + hashDef;
                try (PreparedStatement pstmtHash = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sql, parameters)) {
                	pstmtHash.executeUpdate();
                }
                sql = "ALTER TABLE [TABLENAME] ADD " + column + flagsDef;
                try (PreparedStatement pstmtFlags = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sql, parameters)) {
                	pstmtFlags.executeUpdate();
                }
                sql = "ALTER TABLE [TABLENAME] ADD " + column + timeStampDef;
                try (PreparedStatement pstmtTimeStamp = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sql, parameters)) {
                	pstmtTimeStamp.executeUpdate();
                }
            } else {
                sql = "ALTER TABLE [TABLENAME] ADD ";
                if (dbmsType != DatabaseOptions.MSSQLSERVER) {
                    sql += "(";
                }
                sql += hashDef + ", " + flagsDef + ", " + timeStampDef;
                if (dbmsType != DatabaseOptions.MSSQLSERVER) {
                    sql += ")";
                }
                try (PreparedStatement pstmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sql, parameters)) {
                	pstmt.executeUpdate();
                }
            }

            // Sets cd_timestamp on every existing row for these four DBMS types; on PostgreSQL
            // this runs before the SET NOT NULL statements below.
            if (dbmsType == DatabaseOptions.MYSQL || dbmsType == DatabaseOptions.ACCESS
                    || dbmsType == DatabaseOptions.POSTGRESQL || dbmsType == DatabaseOptions.INTERBASE) {
                sql = "UPDATE [TABLENAME] SET cd_timestamp=" + timeStamp;
                try (PreparedStatement pstmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sql, parameters)) {
                	pstmt.executeUpdate();
                }
            }

            if (dbmsType == DatabaseOptions.POSTGRESQL) {
                try (PreparedStatement pstmtAlterHash = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, ALTER_HASH_POSTGRES_SQL, tableName)) {
                	pstmtAlterHash.executeUpdate();
                }
                try (PreparedStatement pstmtAlterDate = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, ALTER_DATE_POSTGRES_SQL, tableName)) {
                	pstmtAlterDate.executeUpdate();
                }
            }

            // The old index name is the table name plus _fp; SQL Server qualifies it with the
            // table, and MySQL and Access need an ON clause.
            try {
                sql = "DROP INDEX ";
                if (dbmsType == DatabaseOptions.MSSQLSERVER) {
                    sql += "[TABLENAME].";
                }
                sql += "[TABLENAME]_fp";
                if (dbmsType == DatabaseOptions.MYSQL || dbmsType == DatabaseOptions.ACCESS) {
                    sql += " ON [TABLENAME]";
                }
								try (PreparedStatement pstmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(
										con, sql, parameters)) {
										pstmt.executeUpdate();
								}
            } catch (SQLException e) {
                // the index may not exist; the failure is only reported
                e.printStackTrace();
            }

            // Built by TableInfo from the table name, column cd_hash and hx, then run with the
            // same parameter map.
            sql = TableInfo.createCreateIndexOnHashStatement(con, tableName, "cd_hash", "hx", parameters);
            try (PreparedStatement pstmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sql, parameters)) {
            	pstmt.executeUpdate();
            }

            // Oracle only: a sequence named after the table plus _USQ, starting at 1 and stepping
            // by 1.
            if (dbmsType == DatabaseOptions.ORACLE) {
                Map<String, String> sequenceParameters = new HashMap<String, String>();
                sequenceParameters.put("SEQUENCENAME", tableName+"_USQ");
                sequenceParameters.put("STARTWITH", "1");
                try (PreparedStatement createSequencStatmeent = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, "CREATE SEQUENCE [SEQUENCENAME] INCREMENT BY 1 START WITH [STARTWITH]", sequenceParameters)) {
                    createSequencStatmeent.execute();
                }
            }
        }
        return "New columns have been added successfully to structure tables.";
    }

    /**
     * Step 8: drops cd_sortable_formula from each table, then re-adds it with its index through
     * addSortableFormulaColumn; values in the old column are not carried over. An empty list
     * returns an empty message.
     */
    static private String dropSortableFormulaColumn(ConnectionHandler conh, String[] oldTables)
    throws SQLException {
			String message = "";
			if (oldTables.length != 0) {
					Connection con = conh.getConnection();

					for (int x = 0; x < oldTables.length; x++) {
							String tableName = oldTables[x];
							try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, DROP_SORTED_FORMULA_SQL, tableName)) {
									stmt.executeUpdate();
							}
					}
					message = addSortableFormulaColumn(conh, oldTables);
			}
			return message;
    }

    /**
     * Step 7: the column is VARCHAR of length 500 on Oracle and 249 elsewhere, followed by an
     * index whose statement TableInfo builds.
     */
    static private String addSortableFormulaColumn(ConnectionHandler conh, String[] oldTables)
            throws SQLException {
        Connection con = conh.getConnection();
        int dbmsType = DatabaseOptions.getDBMSType(con);
        int sortableFormulaLength = 249;
        if(dbmsType == DatabaseOptions.ORACLE)
        	sortableFormulaLength = 500;
        
        for (int x = 0; x < oldTables.length; x++) {
            String tableName = oldTables[x];
            TypeConverter tc = new TypeConverter(con);
            String fieldDef = "cd_sortable_formula " + tc.getLocalTypeByCode(Types.VARCHAR) + "(" + sortableFormulaLength + ")";
            String column = dbmsType == DatabaseOptions.ACCESS ? "COLUMN " : "";
            String sql = "ALTER TABLE [TABLENAME] ADD " + column + " " + fieldDef;
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("TABLENAME", tableName);
            try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sql, parameters)) {
            	stmt.executeUpdate();
            }
            sql = TableInfo.createCreateIndexOnSortableFormulaStatement(con, tableName, parameters);
            try (PreparedStatement stmtIndex = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sql, parameters)) {
            	stmtIndex.executeUpdate();
            }
        }
        return "Column \"cd_sortable_formula\" has been added successfully to structure tables.";
    }


    /**
     * Step 9: adds cd_pre_calculated as the local BIT type, NOT NULL, with DEFAULT 0 except on
     * Access, then creates its index.
     */
    static private String addPreCalculatedColumn(ConnectionHandler conh, String[] oldTables)
            throws SQLException {
        Connection con = conh.getConnection();
        int dbmsType = DatabaseOptions.getDBMSType(con);

        for (int x = 0; x < oldTables.length; x++) {
            String tableName = oldTables[x];
            TypeConverter tc = new TypeConverter(con);
            String fieldDef = "cd_pre_calculated " + tc.getLocalTypeByCode(Types.BIT)
                    + (dbmsType == DatabaseOptions.ACCESS ? "" : " DEFAULT 0") + " NOT NULL";
            String column = dbmsType == DatabaseOptions.ACCESS ? "COLUMN " : "";
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("TABLENAME", tableName);
            String sql = "ALTER TABLE [TABLENAME] ADD " + column + " " + fieldDef;
            try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sql, parameters)) {
            	stmt.executeUpdate();
            }
            sql = TableInfo.createCreateIndexOnPreCalculatedStatement(con, tableName, parameters);
            try (PreparedStatement stmtIndex = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sql, parameters)) {
            	stmtIndex.execute();
            }
        }
        return "Column \"cd_pre_calculated\" has been added successfully to structure tables.";
    }
    
    /**
     * Step 12: each table in oldTables gets the column named at the same index of
     * cdTableFieldString.
     */
    static private String addCdTableColumns(ConnectionHandler conh, String[] oldTables, String[] cdTableFieldString)
    		throws SQLException {
    	changeCdTableColumns(conh, oldTables, cdTableFieldString, false);
    	return "Columns have been added successfully to structure tables.";
    }
    
    /**
     * Step 11: as step 12, but each column is dropped before being re-added with its current
     * definition.
     */
    static private String updateCdTableColumns(ConnectionHandler conh, String[] oldTables, String[] cdTableFieldString)
		throws SQLException {
    	changeCdTableColumns(conh, oldTables, cdTableFieldString, true);
	    return "Columns have been updated successfully in structure tables.";
    }
    
    /**
     * Step 10: drops cd_smarts, reorganises the table on DB2, and re-adds it as VARCHAR sized 4000
     * on Oracle, 255 on Access and 1000 elsewhere; the re-added column starts empty. A failing
     * statement is printed and rethrown, which leaves later tables untouched.
     */
    static private String updateCdSmartsColumns(final ConnectionHandler conh, final String[] oldTables)
		throws SQLException {
		final Connection con = conh.getConnection();
		final int dbmsType = DatabaseOptions.getDBMSType(con);
		for (int x = 0; x < oldTables.length; x++) {
			String tableName = oldTables[x];
			TypeConverter tc = new TypeConverter(con);
			//drop and re-create column
			try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, DROP_SMARTS_SQL, tableName)) {
				stmt.executeUpdate();
			}
			catch (SQLException sqlE) {
				System.err.println("Error for query "+DROP_SMARTS_SQL+" with table "+tableName);
				throw sqlE;
			}
			//special commands for DB2
			if (dbmsType == DatabaseOptions.DB2) {
				//reorganize table
				try (PreparedStatement stmtReorg = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, REORG_SQL, tableName)) {
					stmtReorg.execute();
				}
				catch (SQLException sqlE) {
					System.err.println("Error for query " + REORG_SQL+ " with table " + tableName);
					throw sqlE;
				}
			}
			//add column
			String column = dbmsType == DatabaseOptions.ACCESS ? "COLUMN " : "";
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("TABLENAME", tableName);
			StringBuilder sbAlter = new StringBuilder("ALTER TABLE [TABLENAME] ADD " + column);
			String localType = tc.getLocalTypeByCode(Types.VARCHAR);
			sbAlter.append("cd_smarts " + localType);
			int size;
			if (dbmsType == DatabaseOptions.ORACLE) {
				size = 4000;
			}
			else {
				if (dbmsType == DatabaseOptions.ACCESS) {
					size = 255;
				}
				else {
					size = 1000;
				}
			}
			sbAlter.append("("+size+")");
			// DB2, InterBase and Derby leave out the explicit NULL.
			if (dbmsType != DatabaseOptions.DB2  && dbmsType != DatabaseOptions.INTERBASE && dbmsType != DatabaseOptions.DERBY) {
				sbAlter.append(" NULL");
			}
			try (PreparedStatement stmtAlter = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sbAlter.toString(), parameters)) {
				stmtAlter.executeUpdate();
			}
			catch (SQLException sqlE) {
				System.err.println("Error for query " + sbAlter + " with parameters "+parameters);
				throw sqlE;
			}
		}
	  return "Cd_smarts column have been updated successfully in structure tables.";
	}
    
    /**
     * Shared body of steps 11 and 12. Both arrays must have the same length, oldTables[x] pairing
     * with cdTableFieldString[x]; an unknown constant name makes CdTableField.valueOf throw
     * IllegalArgumentException. Per pair it drops the column when dropFirst is set, reorganises on
     * DB2, adds the column from CdTableFieldHandler, then applies an optional ALTER COLUMN
     * finalization and an optional index. A table listed for two fields is processed twice.
     */
    static private void changeCdTableColumns(ConnectionHandler conh, String[] oldTables, String[] cdTableFieldString, boolean dropFirst)
        		throws SQLException {
    	Connection con = conh.getConnection();
    	int dbmsType = DatabaseOptions.getDBMSType(con);

    	for (int x = 0; x < oldTables.length; x++) {
    		String tableName = oldTables[x];
    		Map<String, String> parameters = new HashMap<String, String>();
    		parameters.put("TABLENAME", tableName);
    		TypeConverter tc = new TypeConverter(con);
    		CdTableField cdTableField = CdTableField.valueOf(cdTableFieldString[x]);
    		CdTableFieldHandler cdTableFieldHandler = new CdTableFieldHandler(cdTableField);
    		if (dropFirst) {
    			//drop and re-create column
    			String sqlDrop = "ALTER TABLE [TABLENAME] DROP COLUMN "+ cdTableField.getFieldName();
    			try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sqlDrop, parameters)) {
    				stmt.executeUpdate();
    			}
    			catch (SQLException sqlE) {
    				System.err.println("Error for query " + sqlDrop);
    				throw sqlE;
    			}
    		}
    		//special commands for DB2
    		if (dbmsType == DatabaseOptions.DB2) {
    			//reorganize table
    			try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, REORG_SQL, tableName)) {
    				stmt.execute();
    			}
    			catch (SQLException sqlE) {
    				System.err.println("Error for query " + REORG_SQL + " with query " + tableName);
    				throw sqlE;
    			}
    		}
    		//add column
    		String column = dbmsType == DatabaseOptions.ACCESS ? "COLUMN " : "";
    		StringBuilder sbAlter = new StringBuilder("ALTER TABLE [TABLENAME] ADD " + column);
    		sbAlter.append(cdTableFieldHandler.getAlterTableScript(tc, dbmsType));
    		try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sbAlter.toString(), parameters)) {
    			stmt.executeUpdate();
    		}
    		catch (SQLException sqlE) {
    			System.err.println("Error for query " + sbAlter+ " with table " + tableName);
    			throw sqlE;
    		}
    		//constraints are added by a separate ALTER COLUMN statement
    		String alterFinalization =  cdTableFieldHandler.getAlterTableScriptFinalization(dbmsType);
    		// Null means the field needs no separate constraint statement on this DBMS.
    		if (alterFinalization !=null) {
    			String sqlFinalize= "ALTER TABLE [TABLENAME] ALTER COLUMN "+alterFinalization;
    			try (PreparedStatement stmtFinalize = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sqlFinalize, parameters)) {
    				stmtFinalize.executeUpdate();
    			}
    			catch (SQLException sqlE) {
    				System.err.println("Error for query " + sqlFinalize + " with table " + tableName);
    				throw sqlE;
    			}
    		}
    		String sqlCreateIndex = cdTableFieldHandler.getCreateIndexScript(tableName, dbmsType, parameters);
    		// Null means the field gets no index on this DBMS.
    		if (sqlCreateIndex != null) {
    			try (PreparedStatement stmtCreateIndex = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, sqlCreateIndex, parameters)) {
    				stmtCreateIndex.execute();
    			}
    			catch (SQLException sqlE) {
    				System.err.println("Error for query " + sqlCreateIndex);
    				throw sqlE;
    			}
    		}
    	}
        	
      }


    /**
     * Step 6 detection: tables whose cache updater type reports an invalid cache structure.
     */
    static private List<String> getTablesForWrongLogTables(
            ConnectionHandler conh, DatabaseProperties dbProps, Iterator<String> tables)
            throws SQLException {
        List<String> oldTables = new ArrayList<String>();
        while (tables.hasNext()) {
			String tName = tables.next();
			CacheUpdaterType cacheUpdaterType = CacheUpdaterType.getTypeOnMaster(dbProps.getCacheUpdaterType(tName));
			try {
				if (cacheUpdaterType.isCacheStructureInvalid(conh, tName)) {
					oldTables.add(tName);
				}
			} catch (PersistenceException e) {
				APIEvolutionSupport.throwSQLException(e);
			}
		}        
        return oldTables;
    }
    
    /**
     * Step 6: recreates cache tables for each listed table, then creates the cache registration
     * table and deletes stale update entries from the property table. A null list skips the first
     * part. A failing delete does not throw; its message is put before the success text, separated
     * by a newline.
     */
    static private String createCacheTables(ConnectionHandler conh, String[] oldTables)
            throws SQLException {
        Connection con = conh.getConnection();
        DatabaseOptions dbOptions = new DatabaseOptions(conh);

        if (oldTables != null) {
            for (String tableName : oldTables) {
                DatabaseProperties dbProps = new DatabaseProperties(conh, false);
                CacheUpdaterType cacheUpdaterType = CacheUpdaterType.getTypeOnMaster(dbProps.getCacheUpdaterType(tableName));
                try {
					cacheUpdaterType.reCreateTableScript(conh, dbOptions, tableName, 0);
				} catch (PersistenceException e) {
					APIEvolutionSupport.throwSQLException(e);
				}
			}
        }
        TableInfo.createCacheRegistrationTableWithProperty(conh);

        String propTable = conh.getPropertyTable();
        String msg = "Cache tables have been created successfully.";
        try (PreparedStatement stmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, DELETE_UPDATE_FROM_PROPTABLE_SQL, propTable)) {
        	stmt.execute();
        }
        catch (SQLException e) {
            msg = e.getMessage() + "\n" + msg;
        }
        return msg;
    }


    /**
     * Step 13: rebuilds each listed table's helper table through its cache updater type.
     */
    static private String modifyUpdateLogTables(ConnectionHandler conh, String[] modTables)
            throws SQLException {
        DatabaseProperties dbProp = new DatabaseProperties(conh, false);
        for (String table : modTables) {
            CacheUpdaterType cacheUpdaterType = CacheUpdaterType.getTypeOnMaster(dbProp.getCacheUpdaterType(table));
            try {
				cacheUpdaterType.modifyHelperTable(conh, table);
			} catch (PersistenceException e) {
				APIEvolutionSupport.throwSQLException(e);
			}
        }
        return "Cache log tables have been modified successfully.";
    }


    /**
     * Keeps tables whose stored table type is 3 and whose descriptor tables fail
     * MarkushTableInfo.checkMarkushDescriptorTables.
     */
    static private List<String> getMarkushTablesToUpgrade(ConnectionHandler conh, Iterator<String> tables)
            throws SQLException {
        List<String> oldTables = new ArrayList<String>();
        DatabaseProperties dp = new DatabaseProperties(conh, false);
        while (tables.hasNext()) {
        	String tName = tables.next();
            if (dp.getTableType(tName) == 3 &&
                    !MarkushTableInfo.checkMarkushDescriptorTables(conh, tName)) {
                oldTables.add(tName);
            }
        }
        return oldTables;
    }


    static private String upgradeMarkushDescriptorTables(ConnectionHandler conh, String[] oldTables)
            throws SQLException {
        for (String tName : oldTables) {
            MarkushTableInfo.upgradeMarkushDescriptorTables(conh, tName);
        }
        return "Internal Markush descriptor tables have been upgraded successfully.";
    }


    /**
     * Step 16. For each table that still has pre-regenerated data, applies it, reads its
     * regeneration type and runs the matching recalculation: 0 full, 2 without Chemical Terms, 1
     * Chemical Terms only. Type -1 is printed, and the table then gets no recalculation, no
     * temp-table removal and no cancellation check; any other type runs no recalculation, but its
     * temp table is removed while success holds.
     */
    static private String applyPreCalculatedData(ConnectionHandler conh, String[] preCalculatedTables, ProgressWriter pw)
            throws SQLException {
        if (log.isTraceEnabled()) {
            log.trace("applyPreCalculatedData", new Throwable("applyPreCalculatedData"));
        }
        // Cumulative: once one table fails, success stays false, later temp tables are not removed
        // and the final message reports errors.
        boolean success = true;
        PreRegeneration pr = new PreRegeneration(conh);
        for (String table : preCalculatedTables) {
        	if (pr.preRegeneratedDataExist(table)) {
        		if (pw != null) {
        			pw.reset();
        			pw.setText("Applying precalculated data for " + table + "...\n");
        		}
                pr.applyRegeneratedData(table);
        		int regenType = pr.getPreRegenerationType(table);
                if (regenType == -1) {
                    System.err.println("Recalculation type not found for table: "+table);
                }
        		else {
        			try {
        				// Each condition is true only when its type matches and the recalculation
        				// returns false; a successful call falls through the chain with success
        				// unchanged.
        				if (regenType == 0 &&
        				 		!UpdateHandler.recalculateTable(conh, table, false, null, null, null, 
        				 				pw, 2)) {
        					success = false;
        				}
        				else if (regenType == 2 && 
        				 		!UpdateHandler.recalculateWithoutCTColumns(conh, table, false, null, null, pw, 
    		    				 		2)) {
        					success = false;
        				}
        				else if (regenType == 1 &&
        				 		!UpdateHandler.recalculateCTColumns(conh, table, 
        				 				pr.getDbProperties().getChemTermColumns(table), pw, 
        				 				2)) {
        					success = false;
        				}
        				if (success) {
        					pr.removeTempTable(table);
        				}
        			} catch (Exception e) {
						e.printStackTrace();
						// Any exception aborts the remaining tables and is rethrown as
						// SQLException carrying only the message.
						throw new SQLException(e.getMessage());
					}
        			// Checked after each table of known type; cancelling returns at once without
        			// processing the rest.
        			if (pw != null && pw.isCanceled()) {
        				if (success) {
        					return "Applying precalculation results cancelled.";
        				}
        				else {
        					return "Applying precalculation results canceled.\nCheck the console output because errors have occurred during recalculation.";
        				}
        			}
        		}
        	}
        }
        if (success) {
        	return "Precalculation results have been set successfully.";
        }
        else {
        	return "Errors have occurred during the application of precalculated results.\nCheck the console output for details.";
        }
    }

    /**
     * Step 20: full recalculation of each table in turn, resetting the progress writer per table.
     * A false result marks failure but the loop goes on; cancellation returns after the current
     * table; any exception stops the loop and is rethrown as SQLException with only its message.
     */
    static private String regenerateTables(ConnectionHandler conh, String[] oldTables, ProgressWriter pw)
    throws SQLException {
    	boolean success = true;
        for (int x = 0; x < oldTables.length; x++) {
            String tableName = oldTables[x];
            if (pw != null) {
            	pw.reset();
            	pw.setText("Recalculating " + tableName + "...\n");
            }
      		try {
      			if (!UpdateHandler.recalculateTable(conh, tableName, false, null, null, null, pw)) {
      				success = false;
      			}
      			if (pw != null && pw.isCanceled()) {
      				if (success) {
      					return "Recalculation cancelled.";
      				}
      				else {
      					return "Recalculation cancelled.\nCheck the console output because errors have occurred during recalculation.";
      				}
      			}  
      		} catch (Exception e) {
				e.printStackTrace();
				throw new SQLException(e.getMessage());
			}
        }
        if (success) {
        	return "Tables have been recalculated successfully.";
        }
        else {
        	return "Errors have occurred during recalculation.\nCheck the console output for details.";
        }
    }

    
    /**
     * Step 19: as regenerateTables, but recalculates everything except the Chemical Terms columns.
     */
    static private String regenerateAllButCTColumns(ConnectionHandler conh, String[] oldTables, ProgressWriter pw)
    		throws SQLException {
    	boolean success = true;
    	for (int x = 0; x < oldTables.length; x++) {
    		String tableName = oldTables[x];
    		if (pw != null) {
    			pw.reset();
    			pw.setText("Recalculating " + tableName + "...\n");
    		}
    		try {
    			if (!UpdateHandler.recalculateWithoutCTColumns(conh, tableName, false, null, null, pw)) {
    				success = false;
    			}
        		if (pw != null && pw.isCanceled()) {
        			if (success) {
        				return "Recalculation cancelled";
        			}
        			else {
        				return "Recalculation cancelled.\nCheck the console output because errors have occurred during recalculation.";
        			}
        		}  
    		} catch (Exception e) {
    			e.printStackTrace();
    			throw new SQLException(e.getMessage());
    		}
    	}
    		if (success) {
    			return "Tables have been recalculated successfully";
    		}
    		else {
    			return "Errors have occurred during recalculation.\nCheck the console output for details.";
    		}
    }

    
 
    /**
     * Step 18: recalculates the Chemical Terms columns that the database properties list for each
     * table.
     */
    static private String regenerateCTColumns(ConnectionHandler conh, String[] oldTables, ProgressWriter pw)
    		throws SQLException {
    	boolean success = true;
    	DatabaseProperties dbProp = new DatabaseProperties(conh, false);
    	for (int x = 0; x < oldTables.length; x++) {
    		String tableName = oldTables[x];
    		if (pw != null) {
    			pw.reset();
    			pw.setText("Recalculating Chemical Terms of " + tableName + "...\n");
    		}
    		try {
    			if (!UpdateHandler.recalculateCTColumns(conh, tableName, dbProp.getChemTermColumns(tableName), pw)) {
    				success = false;
    			}
        		if (pw != null && pw.isCanceled()) {
        			if (success) {
        				return "Chemical Terms recalculation cancelled";
        			}
        			else {
        				return "Chemical Terms recalculation cancelled.\nCheck the console output because errors have occurred during recalculation.";
        			}
        		}
    		} catch (Exception e) {
    			e.printStackTrace();
    			throw new SQLException(e.getMessage());
    		}
    	}
    	if (success) {
    		return "Chemical Terms columns have been recalculated successfully.";
    	}
    	else {
    		return "Errors have occurred during Chermical Terms recalculation.Check the console output for details.";
    	}
    }

    /**
     * Step 17: recalculates each table's molecular descriptor tables, with the same failure and
     * cancellation handling as the other recalculation steps.
     */
    static private String regenerateMDTables(ConnectionHandler conh, String[] oldTables, ProgressWriter pw)
		throws SQLException {
	boolean success = true;
	for (int x = 0; x < oldTables.length; x++) {
		String tableName = oldTables[x];
		if (pw != null) {
			pw.reset();
			pw.setText("Recalculating Molecular Descriptors of " + tableName + "...\n");
		}
		try {
			if (!UpdateHandler.recalculateMDTables(conh, tableName, pw)) {
				success = false;
			}
    		if (pw != null && pw.isCanceled()) {
    			if (success) {
    				return "Molecular Descriptors recalculation cancelled";
    			}
    			else {
    				return "Molecular Descriptors recalculation cancelled.Check the console output because errors have occurred during recalculation.";
    			}
    		}
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e.getMessage());
		}
	}
	if (success) {
		return "Molecular Descriptors have been recalculated successfully";
	}
	else {
		return "Errors have occurred during Molecular Descriptors recalculation.\nCheck the console output for details.";
	}
}


    /**
     * A name counts only if it has no dot and TableInfo.getPgSchemaName finds a schema for it.
     */
    static private List<String> getTablesWithMissingPgSchemaPrefix(ConnectionHandler conh, Iterator<String> tables)
            throws SQLException {
        List<String> tablesWithMissingPrefix = new ArrayList<String>();
        while (tables.hasNext()) {
        	String tName = tables.next();
        	if (tName.indexOf('.') == -1) {
        		String schemaName = TableInfo.getPgSchemaName(conh.getConnection(), tName);
        		if (schemaName != null) {
        			tablesWithMissingPrefix.add(tName);
        		}
        	}
        }
        return tablesWithMissingPrefix;
    }
    
    
    /**
     * Step 1: rewrites every property name that starts with the table's prefix so that the table
     * name inside it becomes schema-qualified.
     */
    static private String addPgSchemaPrefix(ConnectionHandler conh, String[] tables)
            throws SQLException {
    	Connection con = conh.getConnection();
    	for (int x = 0; x < tables.length; x++) {
    		String tableName = tables[x];
    		String schemaName = TableInfo.getPgSchemaName(con, tableName);
    		DatabaseProperties dbProp = new DatabaseProperties(conh, false);
    		// The pattern is the table prefix from DatabaseProperties plus %, upper-cased because
    		// the query compares upper(prop_name).
    		String propNamePattern = dbProp.tablePrefix(tableName) + '%';
    		propNamePattern = propNamePattern.toUpperCase();
    			try (PreparedStatement psSelect = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, SELECT_PROPTABLE_SQL, conh.getPropertyTable())) {
    				psSelect.setString(1, propNamePattern);
    				try (ResultSet rs = psSelect.executeQuery()) {
    					while (rs.next()) {
    						String oldPropName = rs.getString(1);
    						StringBuilder propName = new StringBuilder(oldPropName);
    						// The schema and a dot are inserted right after the first dot.
    						// Example: schema s and name a.T1.b give a.s.T1.b; a name without a
    						// dot gives indexOf -1, so s. goes at the start.
    						int firstDotPos = propName.indexOf(".");
    						propName.insert(firstDotPos + 1, schemaName + '.');
    						try (PreparedStatement psUpdate = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(con, UPDATE_PROPTABLE_SQL, conh.getPropertyTable())) {
    							psUpdate.setString(1, propName.toString());
    							psUpdate.setString(2, oldPropName);
    							psUpdate.execute();
    						}
    					}
    				}
    			}
    	}
    	// A single commit after all tables when auto-commit is off, so all the renames are
    	// committed together.
    	if (!con.getAutoCommit())
            con.commit();
        return "Schema-prefixes have been added successfully";
    }

}
