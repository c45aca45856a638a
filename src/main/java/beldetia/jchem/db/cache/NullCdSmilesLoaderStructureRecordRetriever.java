/*
 * Decorates another StructureRecordRetriever so that records with no SMILES in reaction-capable
 * collections get a persisted string computed on the fly. Records are pulled in batches of up to
 * BUFFER_SIZE, and each batch is processed in parallel. For each record missing a value, the
 * original structure is read from the database and standardized for the target. MoleculePersister
 * then turns it into a string and flags, which are written back into the record. Records that fail
 * or yield null keep their null SMILES.
 */
package beldetia.jchem.db.cache;

import beldetia.common.util.IntVector;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.base.persister.MoleculePersister;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.StructureCollectionType;
import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.jchem.base.storage.StructureRecordRetriever;
import beldetia.jchem.base.storage.acceptor.IdAcceptor;
import beldetia.jchem.base.storage.impl.sql.search.SqlOnlyTargetCollection;
import beldetia.jchem.base.storage.search.OriginalStructure;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.jchem.base.storage.update.StructureRecord;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.standardizer.QueryTargetStandardizer;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This {@link StructureRecordRetriever} is able to fill CD_SMILES null entries with calculation.
 */
public class NullCdSmilesLoaderStructureRecordRetriever implements StructureRecordRetriever {

	private static final Logger LOGGER = Logger.getLogger(NullCdSmilesLoaderStructureRecordRetriever.class.getName());

	protected static final int BUFFER_SIZE = 10000;

	private final StructureRecordRetriever structureRecordRetriever;
	private final StructureCollectionType collectionType;
	private final ConnectionHandler conh;
	private final TargetCollectionMetaData metaData;
	private final String indexedTableName;
	private final String indexedColumnName;
	/**
	 * One standardizer per thread, because batches are processed by parallel stream workers; each
	 * is built from the metadata's standardizer configuration.
	 */
	private final ThreadLocal<QueryTargetStandardizer> qtStandardizer;

	public NullCdSmilesLoaderStructureRecordRetriever(StructureRecordRetriever structureRecordRetriever, ConnectionHandler conh, TargetCollectionMetaData metaData, String indexedTableName, String indexedColumnName) {
		this.structureRecordRetriever = structureRecordRetriever;
		this.conh = conh;
		this.metaData = metaData;
		this.collectionType = metaData.getCollectionType();
		this.indexedTableName = indexedTableName;
		this.indexedColumnName = indexedColumnName;
		this.qtStandardizer = ThreadLocal.withInitial(() -> createQueryTargetStandardizer(metaData.getStandardizerConfig()));
	}

	private QueryTargetStandardizer createQueryTargetStandardizer(String standardizerConfig) {
		// A null configuration leaves the builder without a target standardizer.
		Standardizer targetStandardizer = standardizerConfig != null ? new Standardizer(standardizerConfig) : null;
		QueryTargetStandardizer qtStandardizer = new QueryTargetStandardizer.Builder()
				.searchType(2)
				.tableType(collectionType)
				.targetStandardizer(targetStandardizer)
				.create();
		return qtStandardizer;
	}

	@Override
	public CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(final IntVector idList, List<String> fieldNameList, IdAcceptor acceptor, boolean dbCache) throws PersistenceException{
		final CloseableExIterator<StructureRecord, PersistenceException> wrappedIterator = structureRecordRetriever.getRecordIterator(idList, fieldNameList, acceptor, dbCache);

		return new CloseableExIterator<StructureRecord, PersistenceException>() {
			final List<StructureRecord> buffer = new ArrayList<>();

			@Override
			public boolean hasNext() throws PersistenceException {
				// Buffered records still count as remaining after the wrapped iterator is
				// exhausted.
				return !buffer.isEmpty() || wrappedIterator.hasNext();
			}

			@Override
			public StructureRecord next() throws PersistenceException {
				// Refills only when the batch is used up, and the whole batch is repaired before
				// its first record is returned.
				if(buffer.isEmpty()) {
					fillBuffer(wrappedIterator);
					recalculatePersistedFormat();
				}
				// Takes from the tail, so a batch of records 1, 2, 3 comes back as 3, 2, 1.
				// Calling next with nothing left throws IndexOutOfBoundsException.
				return buffer.remove(buffer.size() - 1);
			}

			private void recalculatePersistedFormat() {					
				buffer.parallelStream().forEach(bufferedElem -> {
					try {
						// Only ANY_STRUCTURES and REACTIONS collections are repaired, and only for
						// records whose SMILES is null.
						boolean isReactionStoringTableType = collectionType == StructureCollectionType.ANY_STRUCTURES ||
								collectionType == StructureCollectionType.REACTIONS;
						if (!isReactionStoringTableType || bufferedElem.getSmiles() != null) {
							return;
						}
						Molecule origMol = getOrigMol(bufferedElem);
						qtStandardizer.get().standardizeTarget(origMol);
						MoleculePersister persister = new MoleculePersister(origMol);
						String persisted = persister.getStringRepresentation();
						StructureFlagSet flags = persister.getFlags();
						// A null persisted string leaves the record untouched, flags included.
						if (persisted == null) {
							return;
						}
						bufferedElem.setFlags(flags);
						bufferedElem.setSmiles(persisted);
					} catch (IOException | SQLException | PersistenceException e) {
						LOGGER.log(Level.FINE, "Could not calculate persisted to null cd_smiles entry.", e);
					}
				});		
			}

			private void fillBuffer(CloseableExIterator<StructureRecord, PersistenceException> wrappedIterator) throws PersistenceException {
				for (int i = 0; i < BUFFER_SIZE && wrappedIterator.hasNext(); i++) {
					buffer.add(wrappedIterator.next());
				}
			}

			private Molecule getOrigMol(StructureRecord wrappedReturn) throws PersistenceException, MolFormatException, SQLException {
				OriginalStructure origStruct;
				// Parallel workers share one connection handler, so each database read is
				// serialized on it; a new collection object is built per record.
				synchronized(conh) {
					SqlOnlyTargetCollection targetCollection = new SqlOnlyTargetCollection(conh, metaData, indexedTableName, indexedColumnName);
					origStruct = targetCollection.getOriginalStructureInBytes(wrappedReturn.getId());
				}
				Molecule dbMol = MolImporter.importMol(origStruct.getStructure());
				Boolean chiralFlag = origStruct.getChiralFlag();
				// Only an explicit chiral flag overrides the imported molecule's absolute stereo
				// setting.
				if(chiralFlag != null)
					dbMol.setAbsStereo(chiralFlag);
				return dbMol;
			}

			@Override
			public void close() throws PersistenceException {
				// Closes only the wrapped iterator; buffered records not yet returned are dropped.
				wrappedIterator.close();
			}
		};
	}

}
