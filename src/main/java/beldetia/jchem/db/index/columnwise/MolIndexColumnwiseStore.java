/*
 * Keeps molecule index entries in memory column by column: each part of a MolIndexEntry goes into
 * its own column object, addressed by the entry's position. set writes every column at one
 * position and raises entryCount to one past the highest position written. get returns a
 * ColumnwiseStoreIndexEntry that refers back to this store and that position. Fields marked with
 * @Column are collected by reflection at the end of construction, so getEstimatedSize can sum
 * their estimates, and the finished instance registers itself with MBeanManager.
 */
package beldetia.jchem.db.index.columnwise;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.persister.PersistedFormatType;
import beldetia.jchem.base.storage.StructureFlag;
import beldetia.jchem.base.storage.StructureFlagSet;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.jchem.db.index.MolIndexStore;
import beldetia.jchem.db.index.columnwise.column.ByteArrayColumn;
import beldetia.jchem.db.index.columnwise.column.ByteColumn;
import beldetia.jchem.db.index.columnwise.column.Column;
import beldetia.jchem.db.index.columnwise.column.HasEstimatedSize;
import beldetia.jchem.db.index.columnwise.column.IndexColumn;
import beldetia.jchem.db.index.columnwise.column.IntArrayColumn;
import beldetia.jchem.db.index.columnwise.column.IntColumn;
import beldetia.jchem.db.index.columnwise.column.NIOFixedWidthColumn;
import beldetia.jchem.db.index.columnwise.column.block.BlockOrganizedColumn;
import beldetia.jchem.db.index.columnwise.column.decorators.ByteArrayToByteBufferTransformer;
import beldetia.jchem.db.index.columnwise.column.decorators.LazyColumn;
import beldetia.jchem.db.index.columnwise.column.decorators.NullFilteringColumn;
import beldetia.jchem.db.index.columnwise.column.decorators.StructureFlagSetToByteTransformer;
import beldetia.jchem.db.index.columnwise.column.decorators.TransformingColumn;
import beldetia.jchem.db.index.columnwise.column.fingerprint.LongArrayAccessor;
import beldetia.jchem.db.index.columnwise.column.fingerprint.LongArrayBlockAllocator;
import beldetia.jchem.db.jmx.MBeanManager;
import beldetia.jchem.db.model.Fingerprint;

import com.beldetia.util.sizeinfo.SizeInfo;
import com.google.common.base.Preconditions;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An in memory implementation of {@link MolIndexStore}. A column for each type of data from an index entry is maintained.
 */
public class MolIndexColumnwiseStore implements MolIndexStore, MolIndexColumnwiseStoreMXBean {
    static {
        // The flags column stores a whole StructureFlagSet in one byte through
        // StructureFlagSetToByteTransformer, so at most 8 flags fit; with more, class
        // initialization fails here.
        if (StructureFlag.values().length > 8) {
            throw new IllegalArgumentException("Flags column should store int values instead of bytes.");
        }
    }
    
    /**
     * Page size for the fingerprint block column and for the NIO screen descriptor column.
     */
    private static final int ELEMENTS_PER_PAGE = 1024;

    @Column
    IntColumn cdIdColumn;

    @Column
    IndexColumn<byte[]> origStructureColumn;

    @Column
    IndexColumn<SearchStructureWithType> searchStructureColumn;
    
    @Column
    IndexColumn<StructureFlagSet> flagsColumn;
    
    @Column
    IndexColumn<Fingerprint> fpColumn;
    
    @Column
    IntColumn hashColumn;
    
    @Column
    IntColumn tautomerHashColumn;
    
    @Column
    IndexColumn<int[]> tautomerFragHashColumn;
    
    @Column
    IndexColumn<byte[]> screenDescriptorColumn;
    
    @Column
    IndexColumn<byte[]> mdColumn;
    
    @Column
    IndexColumn<byte[]> extraInformationColumn;
    
    /**
     * Stays empty until the constructor collects the columns, so size estimates taken before that
     * sum nothing.
     */
    private Collection<HasEstimatedSize> columnsList = Collections.emptyList();
    
    /**
     * One past the highest position ever passed to set; invalidate does not lower it.
     */
    private int entryCount;

    /**
     * 
     * @param fingerprintIntCount Number of ints the fingerprint part of the index entries is composed of.
     * @param screenDescriptorByteCount Byte count of the bit array of the screening calculation descriptor.
     * @param useSmilesCompressor Whether using SmilesCompressor compression is enabled or not. 
     */
    public MolIndexColumnwiseStore(int fingerprintIntCount, int screenDescriptorByteCount, boolean useSmilesCompressor) {
        cdIdColumn = new IntColumn();
        origStructureColumn = new LazyColumn<>(new ByteArrayColumn());

        // The flags column is built before the search structure column because the factory
        // receives it as an argument.
        flagsColumn = new TransformingColumn<>(new ByteColumn(), new StructureFlagSetToByteTransformer());
        searchStructureColumn = SearchStructureColumnFactory.createColumn(useSmilesCompressor, flagsColumn);
        
        // fingerprint ints packed into longs, rounded up
        int fpSizeInLong = fingerprintIntCount / 2 + (fingerprintIntCount & 1); 
        // For example, 16 fingerprint ints give 8 longs per element, and 17 ints give 8 + 1 = 9.
        fpColumn = new BlockOrganizedColumn<>(fpSizeInLong, ELEMENTS_PER_PAGE, 
                new LongArrayBlockAllocator(), new LongArrayAccessor(fpSizeInLong));
        
        hashColumn = new IntColumn();
        tautomerHashColumn = new IntColumn();

        tautomerFragHashColumn = new LazyColumn<>(new IntArrayColumn());

        // Layers from the inside out: fixed-width NIO pages holding screenDescriptorByteCount
        // bytes per element, a transformer between byte[] and ByteBuffer, then a
        // NullFilteringColumn and a LazyColumn.
        screenDescriptorColumn = new LazyColumn<>(new NullFilteringColumn<>(
                new TransformingColumn<byte[], ByteBuffer>(
                        new NIOFixedWidthColumn(screenDescriptorByteCount, ELEMENTS_PER_PAGE),
                        new ByteArrayToByteBufferTransformer(screenDescriptorByteCount))));

        mdColumn = new LazyColumn<>(new ByteArrayColumn());
        extraInformationColumn = new LazyColumn<>(new ByteArrayColumn());
        
        // Must run after every column field is assigned, because collectColumns reads the current
        // field values; run earlier, it would collect nulls.
        columnsList = collectColumns();
        MBeanManager.register(this);
    }

    private Collection<HasEstimatedSize> collectColumns() {
        List<HasEstimatedSize> result = new ArrayList<>();
        
        for (Field field : getClass().getDeclaredFields()) {
            if (field.getAnnotation(Column.class) != null) {
                Preconditions.checkState(HasEstimatedSize.class.isAssignableFrom(field.getType()), "Column '" 
                        + field + "' must implement '" + HasEstimatedSize.class.getName() + "' interface.");
                try {
                    result.add((HasEstimatedSize) field.get(this));
                } catch (Exception e) {
                }
            }
        }
        
        return result;
    }
    
    /**
     * Checks only against entryCount, so an invalidated entry is still returned, with cd_id -1.
     */
    public MolIndexEntry get(int index) {
        if (index >= 0 && index < entryCount) {
            return new ColumnwiseStoreIndexEntry(this, index);
        } else {
            throw new IndexOutOfBoundsException("Invalid index " + index + " , entry count: " + entryCount);
        }
    }

    public int getEntryCount() {
        return entryCount;
    }

    /**
     * @return The calculated size of the whole storage's memory consumption.
     */
    public long getCalculatedSize() {
        // Walks the whole object graph with SizeInfo, unlike getEstimatedSize, which only adds up
        // the columns' own estimates.
        SizeInfo si = SizeInfo.newInstance();
        return si.deepSizeOf(this);
    }
    
    public long getEstimatedSize() {
        long totalSize = 0;
        for (HasEstimatedSize col : columnsList) {
            totalSize += col.getEstimatedSize();
        }
        return totalSize;
    }
    
    public void set(int idx, MolIndexEntry molIndexEntry) {
        cdIdColumn.set(idx, molIndexEntry.getCdId());
        origStructureColumn.set(idx, molIndexEntry.getOriginalStructure());
        // The search structure is stored together with the PersistedFormatType derived from the
        // entry's flags.
        searchStructureColumn.set(idx, new SearchStructureWithType(
                PersistedFormatType.fromStructureFlagSet(molIndexEntry.getFlags()), molIndexEntry.getSearchStructure()));
        flagsColumn.set(idx, molIndexEntry.getFlags());
        fpColumn.set(idx, molIndexEntry.getFingerprint());

        hashColumn.set(idx, molIndexEntry.getHash());
        tautomerHashColumn.set(idx, molIndexEntry.getTautomerHash());
        int[] tautomerFragmentHash = molIndexEntry.getTautomerFragmentHash();
        // A tautomer fragment hash array of length 1 is stored as null; null and longer arrays are
        // stored as given.
        if (tautomerFragmentHash != null && tautomerFragmentHash.length == 1) {
            tautomerFragmentHash = null;
        }
        tautomerFragHashColumn.set(idx, tautomerFragmentHash);
        screenDescriptorColumn.set(idx, molIndexEntry.getScreenDescriptor());
        mdColumn.set(idx, molIndexEntry.getMdData());
        extraInformationColumn.set(idx, molIndexEntry.getExtraInformation());
        
        // Only ever grows. Setting position 5 in an empty store makes entryCount 6, and positions
        // 0 to 4 then count as entries holding whatever their columns contain.
        if (idx >= entryCount) {
            entryCount = idx + 1;
        }        
    }

    /**
     * Only cd_id is changed; the other columns and entryCount are untouched.
     */
    public void invalidate(int index) {
        // a cd_id of -1 marks the entry as invalid
        cdIdColumn.set(index, -1);
    }

    /**
     * Visits the given positions in order through get, so a position outside 0..entryCount-1
     * throws IndexOutOfBoundsException from next. Calling next past the end throws
     * IllegalArgumentException, and remove is not supported.
     */
    public Iterator<MolIndexEntry> iterator(final IntVector entryIndexes) {
        
        return new Iterator<MolIndexEntry>() {
            
            int currIndexInEntryIndexes = 0;

            public boolean hasNext() {
                return currIndexInEntryIndexes < entryIndexes.size();
            }

            public MolIndexEntry next() {
                if (hasNext()) {
                    return get(entryIndexes.get(currIndexInEntryIndexes++));
                } else {
                    throw new IllegalArgumentException(
                            "you are at the end of this iterator...you should call hasNext more frequently ;)");                
                }
            }

            public void remove() {
                throw new UnsupportedOperationException("not implemented");
            }
        };
    }
}
