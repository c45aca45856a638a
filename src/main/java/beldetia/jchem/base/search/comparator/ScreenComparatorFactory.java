/*
 * Builds the screen comparator used to pre-filter targets before a full search.
 * fromFingerprintsOnly pairs a fingerprint comparator with an optional screen-handler comparator.
 * fromScreenParameters picks one of three comparators. It chooses a tautomer-hash comparator when
 * a query hash exists, a plain fingerprint comparator for non-reaction collections, and otherwise
 * a reaction fingerprint comparator sized from the collection's column counts. Both methods return
 * a single comparator, so callers only ever call check on the result.
 */
package beldetia.jchem.base.search.comparator;

import beldetia.jchem.base.search.comparator.targetdescriptor.FingerprintWithRingInfoDescriptor;
import beldetia.jchem.base.search.comparator.targetdescriptor.FullScreenDataDescriptor;
import beldetia.jchem.base.storage.PersistenceException;
import beldetia.jchem.base.storage.search.TargetCollectionMetaData;
import beldetia.sss.SearchConstants;
import beldetia.sss.screen.composite.CompositeScreenHandlerBytes;
import beldetia.sss.screen.options.DefaultScreenOptions;
import beldetia.sss.screen.options.ScreenOptions;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.SearchOptions;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ScreenComparatorFactory {

    private static final Logger LOG = Logger.getLogger(ScreenComparatorFactory.class.getName());

    @SuppressWarnings("unchecked")
    public static ScreenComparator<? super FullScreenDataDescriptor> fromFingerprintsOnly(final int[][] fingerprints,
                                                                                          byte[] queryDescriptor,
                                                                                          SearchOptions searchOptions) {
        // Stays true unless the screen options and handler are both built. When it stays true,
        // only the fingerprint comparator is returned.
        boolean noHandlerAvailable = true;

        CompositeScreenHandlerBytes handlerBytes = null;
        ScreenOptions screenOptions = null;

        // A null query descriptor skips the handler entirely, so the handler path needs a non-null
        // query descriptor.
        if (queryDescriptor != null) {
            try {
                screenOptions = new DefaultScreenOptions(searchOptions);
                noHandlerAvailable = false;
                handlerBytes = new CompositeScreenHandlerBytes();
            } catch (Exception e) {
                // The DefaultScreenOptions constructor throws an exception if there is any
                // unsupported option in the search options.
                // If this happens, we just do not use screen options handler
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.log(Level.FINER, "Unsupported search options: " + searchOptions);
                }
                // A failure while building the screen options falls back to fingerprint-only
                // screening instead of propagating the exception.
                noHandlerAvailable = true;
            }
        }
        // Row 1 goes in the same argument position as the plain fingerprint in
        // fromScreenParameters, and row 0 goes where the ring-free fingerprint goes there. Both
        // flags are false here.
        final ScreenComparator<FingerprintWithRingInfoDescriptor> compFingerprint = new ScreenFingerprintComparator(fingerprints[1], fingerprints[0], false, false);
        if (!noHandlerAvailable) {
            // The handler comparator is added first, so it runs before the fingerprint check. A
            // handler rejection returns false without consulting the fingerprint.
            CompositeScreenComparator<FullScreenDataDescriptor> comparator = new CompositeScreenComparator<FullScreenDataDescriptor>();
            comparator.add(new ScreenHandlerComparator(queryDescriptor, handlerBytes, screenOptions));
            comparator.add(compFingerprint);
            return comparator;
        }
        return compFingerprint;
    }

    public static ScreenComparator<? super FullScreenDataDescriptor> fromScreenParameters(TargetCollectionMetaData metadata,
                                                                                          JChemSearchOptions searchOptions,
                                                                                          int[] tautomerFragmentWiseHash,
                                                                                          int[] fingerprint,
                                                                                          int[] fingerprintWithoutRings,
                                                                                          boolean forFullSearch) throws PersistenceException {
        // The search type is read before the tautomer check but is only used for the fingerprint
        // comparators.
        int searchType = searchOptions.getSearchType();
        // A non-null tautomer hash takes precedence over the collection type and search type, and
        // it ignores both fingerprints and forFullSearch.
        if (tautomerFragmentWiseHash != null) {
            return new ScreenFFTautomerHashCodeComparator(tautomerFragmentWiseHash);
        }
        // search type 6 is the superstructure search
        boolean isSuperstructure = searchType == SearchConstants.SUPERSTRUCTURE;
        // Any collection that is not a reaction collection gets the plain fingerprint comparator.
        // The reaction-specific column counts are read only after this check.
        if (!metadata.getCollectionType().isReaction()) {
            return new ScreenFingerprintComparator(fingerprint, fingerprintWithoutRings, isSuperstructure, forFullSearch);
        }
        int cfpColumnCount = metadata.getNumberOfChemicalHashedFPColumns();
        // fpColumnCount is the total of both column kinds. For example, 16 chemical hashed columns
        // and 4 structural columns give fpColumnCount 20 and cfpColumnCount 16.
        int fpColumnCount = cfpColumnCount + metadata.getNumberOfStructuralFPColumns();
        return new ScreenReactionFingerprintComparator(fingerprint, fingerprintWithoutRings, isSuperstructure, forFullSearch,
                                                       fpColumnCount, cfpColumnCount);
    }
}
