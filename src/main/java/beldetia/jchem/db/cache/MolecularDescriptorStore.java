/*
 * Holds one lazily built list of descriptor data per descriptor name, indexed by cache position,
 * loaded from a supplied entry iterator and then shared by all callers. Each name maps to a
 * memoized supplier in a concurrent map, so concurrent first requests settle on one supplier, and
 * the load runs once per name unless it fails. While loading, an estimated byte count is added per
 * entry and the owning JChemCache is asked to enforce its space limits, which aborts the load if
 * they cannot be met. reset drops every list and zeroes the running size.
 */
package beldetia.jchem.db.cache;

import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.util.CloseableExIterator;
import beldetia.jchem.db.index.MolIndexEntry;
import beldetia.util.SupplierException;

import com.google.common.base.Suppliers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MolecularDescriptorStore {
    private static final Logger LOGGER = Logger
            .getLogger(MolecularDescriptorStore.class.getName());
    /**
     * Estimated bytes held by all loaded lists; it is increased by increaseStoreSize and zeroed by
     * reset.
     */
    private long storeSize = 0;
    public static final String DESCRIPTOR_CACHING_ENABLING_PROPERTY = "descriptor.caching.enabled";
    public static final String DESCRIPTOR_ENABLING_PROPERTY_DEFAULT = "false";

    private final ConcurrentHashMap<String, Supplier<List<DescriptorWithId>>> descriptorStore = new ConcurrentHashMap<>();
    private final JChemCache myJchemCache;

    public MolecularDescriptorStore(JChemCache jChemCache) {
        myJchemCache = jChemCache;
    }


    public void reset() {
        descriptorStore.clear();
        storeSize = 0;
    }

    /**
     * iteratorProvider and cdId2IndexConverter are used only when no list exists yet for
     * descriptorName, so later calls with other arguments still get the first list built.
     */
    public Iterator<DescriptorWithId> getDescriptorData(
            String descriptorName,
            Supplier<CloseableExIterator<MolIndexEntry, PersistenceException>> iteratorProvider,
            Function<Integer, Integer> cdId2IndexConverter) throws PersistenceException {
        final List<DescriptorWithId> descriptorList = getDescriptorDataList(
                descriptorName, iteratorProvider, cdId2IndexConverter);
        return descriptorList.iterator();
    }

    private List<DescriptorWithId> getDescriptorDataList(
            String descriptorName,
            Supplier<CloseableExIterator<MolIndexEntry, PersistenceException>> iteratorProvider,
            Function<Integer, Integer> cdId2IndexConverter) throws PersistenceException {
        Supplier<List<DescriptorWithId>> supplierToUse = descriptorStore.get(descriptorName);
        if (supplierToUse == null) {
            Supplier<List<DescriptorWithId>> newSupplier = createMdDataCacheSupplier(
                    iteratorProvider, cdId2IndexConverter);
            // If another thread stored a supplier first, that one is used and newSupplier is
            // discarded without ever running.
            Supplier<List<DescriptorWithId>> oldSupplier = descriptorStore.putIfAbsent(descriptorName, newSupplier);
            supplierToUse = oldSupplier==null?newSupplier:oldSupplier;
        }
        // The first get on a supplier triggers the read; a failed load surfaces as
        // SupplierException.
        final List<DescriptorWithId> descriptorList = supplierToUse.get();
        return descriptorList;
    }

    private Supplier<List<DescriptorWithId>> createMdDataCacheSupplier(
            Supplier<CloseableExIterator<MolIndexEntry, PersistenceException>> iteratorProvider,
            Function<Integer, Integer> cdId2IndexConverter)
            throws PersistenceException {
        return Suppliers.memoize(() -> calculateDescriptorWithIdList(iteratorProvider, cdId2IndexConverter));
    }

    private List<DescriptorWithId> calculateDescriptorWithIdList(Supplier<CloseableExIterator<MolIndexEntry, PersistenceException>> iteratorProvider, Function<Integer, Integer> cdId2IndexConverter) {
        try {
            CloseableExIterator<MolIndexEntry, PersistenceException> iterator = iteratorProvider.get();
            try {
                final List<DescriptorWithId> newList = new ArrayList<>();
                while (iterator.hasNext()) {
                    MolIndexEntry entry = iterator.next();
                    Integer cacheIndex = cdId2IndexConverter.apply(entry.getCdId());
                    // Pads with nulls so the list can be addressed by cache position. For an empty
                    // list and index 5, six nulls are added and slot 5 is set, and positions with
                    // no entry stay null.
                    while (cacheIndex >= newList.size()) {
                        newList.add(null);
                    }
                    DescriptorWithId descriptor = new DescriptorWithId(cacheIndex, entry.getMdData());
                    newList.set(cacheIndex, descriptor);
                    increaseStoreSize(descriptor);
                }
                return newList;
            } finally {
                // The source iterator is closed whether the loop finishes or throws.
                iterator.close();
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception caught", e);
            // Every failure, including the space-limit RuntimeException, is logged and wrapped
            // unchecked, because Supplier.get cannot throw checked exceptions.
            throw new SupplierException(e);
        }
    }

    private void increaseStoreSize(DescriptorWithId descriptor) {
        final int OBJECT_ARRAY_HEADER_SIZE = 24;
        final int CACHE_INDEX_SIZE = 4;
        final int REFERENCE_SIZE = 8;
        // Each entry costs its descriptor data length plus two array headers, a 4-byte index and
        // an 8-byte reference; a descriptor of length 100 adds 100 + 48 + 4 + 8 = 160.
        storeSize += descriptor.descriptorData.length + 2 * OBJECT_ARRAY_HEADER_SIZE + CACHE_INDEX_SIZE + REFERENCE_SIZE;
        if (!myJchemCache.ensureSpaceConstraints()) {
            throw new RuntimeException("unable to load descriptor into memory");
        }
    }

    public long getEstimatedSize() {
        return storeSize;
    }

    public DescriptorWithId getSingleDescriptorData(
            int idx,
            String descriptorName,
            Supplier<CloseableExIterator<MolIndexEntry, PersistenceException>> iteratorProvider,
            Function<Integer, Integer> cdId2IndexConverter) throws PersistenceException {
        List<DescriptorWithId> descriptorDataList = getDescriptorDataList(
                descriptorName, iteratorProvider, cdId2IndexConverter);
        // idx must be below the list size; a position that received no entry returns null.
        return descriptorDataList.get(idx);
    }
}
