/*
 * Builds combined screening fingerprints: a hashed chemical fingerprint, or a reaction fingerprint
 * in reaction mode, followed by a structural-key section with one bit per configured key
 * structure. The constructors load the key structures from a config string or a stream. init then
 * standardizes each key as a query, precomputes its own fingerprints and keeps a MolSearch with it
 * as the query. Each call to getCombinedFingerprints first stores the chemical fingerprint in the
 * cfp fields and then runs getStructuralKeys, which reads those fields. Each call overwrites cfp,
 * cfpWithNoRings and queryIsKey, so one instance carries state from one call to the next.
 */
package beldetia.sss.screen;

import beldetia.core.calculations.FindAllRings;
import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.RFParameters;
import beldetia.descriptors.ReactionFingerprint;
import beldetia.enumeration.MarkushChecker;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.jchem.db.model.Fingerprints;
import beldetia.jep.FingerprintGenerator;
import beldetia.sss.SearchConstants;
import beldetia.sss.screen.supergraph.SupergraphFindAllRings;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.bracket.PolymerMatcher;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.sss.search.options.MarkushAromaticityHandlingOption;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;
import beldetia.util.standardizer.QueryTargetStandardizer;

import com.beldetia.search.screen.util.BinaryDataUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class CombinedFingerprintGenerator implements FingerprintGenerator {
    /**
     * Per-key data built once in init; a key's position in structKeyData is the index that picks
     * its bit in the structural section.
     */
    private static class StructuralKeyData {
        public String structuralKeyString;

        /**
         * Index 0 holds the key's fingerprint without ring info and index 1 the one with it,
         * matching the order getStructuralKeys picks them in.
         */
        public int[][] fingerprint;

        /**
         * Its query is the key molecule; getStructuralKeys sets the target and options on it for
         * every match.
         */
        public MolSearch searcher;

        StructuralKeyData(final Molecule molecule, final String structuralKeyString,
                          final int[][] fingerprint, final MolSearch searcher) {
            this.structuralKeyString = structuralKeyString;
            this.fingerprint = fingerprint;
            this.searcher = searcher;
        }
    }

    /**
     * Size in ints of the structural-key section; a value below one turns key matching off in
     * getCombinedFingerprints.
     */
    private int numberOfInts = 0;
    private int numberOfBits = 0;
    private int numberOfKeys = 0;
    /**
     * Chemical fingerprint from the last getCombinedFingerprints call; getStructuralKeys uses it
     * and cfpWithNoRings as the screen target.
     */
    private int[] cfp = null;
    private int[] cfpWithNoRings = null;

    private final List<StructuralKeyData> structKeyData = new ArrayList<StructuralKeyData>();
    private final int cFPInts;
    private final int cFPPath;
    private final int cFPBits;
    /**
     * Set by getStructuralKeys when the molecule equals one of the keys, by string or by a
     * duplicate search; reset on every call.
     */
    private boolean queryIsKey;
    private boolean smartsMode;
    private final boolean reactionFP;
    private final RFParameters rfParam;

    /**
     * Only the implicit H matching value is read, to decide whether keys are skipped in query
     * mode.
     */
    private JChemSearchOptions searchOptions = new JChemSearchOptions(SearchConstants.SUBSTRUCTURE);

    private static final Logger LOGGER = Logger.getLogger(CombinedFingerprintGenerator.class.getName());


    public CombinedFingerprintGenerator(final int numberOfInts,
                                        final String config,
                                        final Standardizer std,
                                        final int cFPInts,
                                        final int cFPPath,
                                        final int cFPBits) throws IOException {
        this(numberOfInts, config, std, cFPInts, cFPPath, cFPBits, new JChemSearchOptions(SearchConstants.SUBSTRUCTURE));
    }

    /**
     * Takes caller search options; init does not read searchOptions, so assigning them after init
     * changes no key data.
     */
    public CombinedFingerprintGenerator(int numberOfInts,
                                        String config,
                                        Standardizer std,
                                        int cFPInts,
                                        int cFPPath,
                                        int cFPBits,
                                        final JChemSearchOptions searchOptions) throws IOException {
        StrucFPConfig sc = new StrucFPConfig();
        sc.parseConfig(config);

        this.reactionFP = false;
        this.rfParam = null;
        this.cFPInts = cFPInts;
        this.cFPPath = cFPPath;
        this.cFPBits = cFPBits;
        init(numberOfInts, sc, std);

        this.searchOptions = searchOptions;
    }

    /**
     * With reactionFP true, chemical fingerprints come from ReactionFingerprint rather than
     * ScreenMol.
     */
    public CombinedFingerprintGenerator(int fpintcount,
                                        String config,
                                        Standardizer standardizer,
                                        int cFPInts,
                                        int cFPPath,
                                        int cFPBits,
                                        boolean reactionFP) throws IOException {
        StrucFPConfig sc = new StrucFPConfig();
        sc.parseConfig(config);

        this.cFPInts = cFPInts;
        this.cFPPath = cFPPath;
        this.cFPBits = cFPBits;

        this.reactionFP = reactionFP;
        if (reactionFP) {
            // createRfParam reads cFPBits, cFPPath and cFPInts, so those fields must be assigned
            // before this call.
            rfParam = createRfParam();
        } else {
            rfParam = null;
        }
        init(fpintcount, sc, standardizer);
    }

    /**
     * Standardization is turned off here; fingerprint length, bond count and bit count follow the
     * chemical fingerprint settings.
     */
    private RFParameters createRfParam() {
        RFParameters rfParam = new RFParameters();
        rfParam.setBitCount(cFPBits);
        rfParam.setBondCount(cFPPath);
        // Length is given in bits, so for example 16 ints gives 512 bits.
        rfParam.setLength(cFPInts * 32);
        rfParam.setEnableStandardization(false);
        return rfParam;
    }

    /**
     * Reads the key structures from a stream rather than a config string; init takes smartsMode
     * back from the parsed config.
     */
    public CombinedFingerprintGenerator(int numberOfInts,
                                        InputStream structures,
                                        Standardizer std,
                                        int cFPInts,
                                        int cFPPath,
                                        int cFPBits,
                                        boolean smartsMode) throws IOException {
        StrucFPConfig sc = new StrucFPConfig();
        this.reactionFP = false;
        this.rfParam = null;
        sc.readMolecules(structures, smartsMode);
        this.cFPInts = cFPInts;
        this.cFPPath = cFPPath;
        this.cFPBits = cFPBits;
        init(numberOfInts, sc, std);
    }

    /**
     * standardizer: the target standardizer
     */
    private void init(int numberOfInts, StrucFPConfig sc, Standardizer std) {
        // Clears earlier keys, so a second init replaces the key set rather than adding to it.
        this.numberOfInts = numberOfInts;
        this.numberOfBits = BinaryDataUtil.translateIntCountToBitCount(numberOfInts);
        structKeyData.clear();
        numberOfKeys = sc.getNumberOfKeys();
        smartsMode = sc.getSmartsMode();

        final List<Molecule> molecules = sc.getMolecules();
        final List<String> molStrings = sc.getMolStrings();

        final QueryTargetStandardizer qtStandardizer
                = new QueryTargetStandardizer.Builder().targetStandardizer(std).create();

        // Keys are used in the order the config lists them; key index i later decides which bit is
        // set.
        for (int keyIndex = 0; keyIndex < numberOfKeys; keyIndex++) {
            Molecule mol = molecules.get(keyIndex);
            String keyString = molStrings.get(keyIndex);
            qtStandardizer.standardizeQuery(mol);

            // Key fingerprints are always computed with ring search on, so each key has both
            // variants.
            int[][] fingerprint = getFingerprints(mol, true).getBothFingerPrints();
            MolSearch ms = new MolSearch();
            ms.setQuery(mol);
            structKeyData.add(new StructuralKeyData(mol, keyString, fingerprint, ms));
        }
    }

    /**
     * Returns an all-ones fingerprint of cFPInts ints, with the same array for both variants and
     * ring info marked incomplete. A fingerprint with every bit set contains every key
     * fingerprint, so such a molecule passes every screen.
     */
    public CombinedFingerprint getBlackFingerprints() {
        final int[] res = new int[cFPInts];
        Arrays.fill(res, -1);
        return new CombinedFingerprint(res, res, true, false);
    }

    /**
     * Standardizes and screens the molecule, optionally with a ring search. It returns the no-ring
     * and with-ring fingerprints as ints and flags whether the ring info was incomplete.
     */
    private CombinedFingerprint getFingerprints(final Molecule mol, final boolean withRings) {
        boolean calcWithRings = withRings; // disable changing 'input'
        if (mol instanceof Supergraph) {
            calcWithRings = false; // supergraphs are screened without ring info
            // Supergraphs with Markush query atoms are not fingerprinted at all; they get the
            // all-ones result.
            if (MarkushChecker.containsMarkushQueryAtom(mol)) {
                return getBlackFingerprints();
            }
        }

        final Molecule molToScreen = ScreenMol.standardizeMolecule(mol);

        // Passes four times the int count, for example 64 for 16 ints.
        final ScreenMol screen = new ScreenMol(molToScreen, cFPInts * 4);

        boolean localRingInfoIncomplete;

        if (calcWithRings) {
            final FindAllRings allRingsSearcher = new SupergraphFindAllRings();
            allRingsSearcher.setGraph(molToScreen);
            allRingsSearcher.startRingSearch(14, false, 0, 180);
            final int[][][] rings = allRingsSearcher.getAromaticAndAliphaticRings();
            // When the ring search hits its limit, the result is flagged incomplete and
            // getStructuralKeys compares with the no-ring variants instead.
            localRingInfoIncomplete = allRingsSearcher.calculationLimitReached();
            screen.setRings(rings[1], rings[0]);
        } else {
            // Without a ring search the ring info counts as incomplete, so callers fall back to
            // the no-ring fingerprint.
            localRingInfoIncomplete = true;
        }

        final byte[][] fingerprints = screen.getFingerprints(cFPPath, cFPBits);
        return new CombinedFingerprint(convertBytesToInts(fingerprints[0]),
                convertBytesToInts(fingerprints[1]),
                localRingInfoIncomplete, false);
    }


    public boolean queryIsKey() {
        return queryIsKey;
    }

    /**
     * Returns numberOfInts ints of structural-key bits. For each key whose fingerprint is
     * contained in the target fingerprint, it decides a hit by exact key-string equality or by a
     * substructure search with the key as query. It uses cfp and cfpWithNoRings from the last
     * getCombinedFingerprints call, so that call must come first.
     */
    public int[] getStructuralKeys(final Molecule mol,
                                      final String molString,
                                      final boolean isSmarts,
                                      final boolean checkKeyEquivalence,
                                      final boolean isQueryMode,
                                      final boolean isRingInfoIncomplete) {
        // Reset here so a molecule that matches no key never keeps the flag from an earlier call.
        queryIsKey = false;
        int[] strucFP = new int[numberOfInts];

        int[] targetFP = null;
        if (reactionFP) {
            targetFP = new int[numberOfInts];
            // In reaction mode the target is rehashed from cfp, whatever the ring flag says.
            targetFP = ReactionFingerprint.getChemicalHashedFingerprint(cfp, cfp.length);
        } else
            targetFP = isRingInfoIncomplete ? cfpWithNoRings : cfp;

        // An implicit H matching value of 3 in query mode skips all keys and leaves the result all
        // zeros.
        final boolean isHMatchingIgnored = searchOptions.getImplicitHMatching() == 3;

        /* structural keys are skipped for queries that ignore implicit H matching */
        if (!isHMatchingIgnored || !isQueryMode) {
            for (int i = 0; i < numberOfKeys; i++) {
                final int[][] keyFPs = structKeyData.get(i).fingerprint;
                // Picks the key variant that matches the target's ring state, so both sides are
                // compared on the same footing.
                int[] keyFP = isRingInfoIncomplete ? keyFPs[0] : keyFPs[1];
                if (LOGGER.isLoggable(Level.FINE)) {
                    if (keyFP == null) LOGGER.fine("keyFP is null ");
                    if (targetFP == null) LOGGER.fine("targetFP is null ");
                }
                // Screen step: a key is only tried if its bits are all present in the target, or
                // if either fingerprint is missing.
                if (keyFP == null || targetFP == null
                        || Fingerprints.fromIntArray(targetFP).contains(Fingerprints.fromIntArray(keyFP))) {
                    // Default when no match is run or the search throws: set for targets, clear
                    // for queries, so a target is never screened out by a failed search.
                    boolean hit = !isQueryMode;

                    // A query string equal to a key string, in the same SMARTS mode and ignoring
                    // surrounding whitespace, counts as that key without running a search.
                    if (molString != null
                            && isSmarts == smartsMode
                            && molString.trim().equals(structKeyData.get(i).structuralKeyString.trim())) {
                        hit = true;
                        queryIsKey = true;
                    } else {
                        final MolSearch searcher = structKeyData.get(i).searcher;
                        final MolSearchOptions searchOptions = searcher.getSearchOptions();
                        try {
                            final int targetSideImplHMatching = isHMatchingIgnored ? 3 : 1;
                            // Query mode uses value 2, and target mode uses 3 or 1 depending on
                            // the caller's setting.
                            searchOptions.setImplicitHMatching(isQueryMode ? 2 : targetSideImplHMatching);

                            // Exact atom and bond matching depend on the molecule itself being a
                            // query, not on isQueryMode.
                            if (mol.isQuery()) { // query-mode
                                searchOptions.setExactQueryAtomMatching(true);
                                searchOptions.setExactBondMatching(true);
                            } else { // target-mode
                                searchOptions.setExactQueryAtomMatching(false);
                                searchOptions.setExactBondMatching(false);
                            }
                            searcher.setTarget(mol);

                            if (Supergraph.isMarkushMolecule(mol)) {
                                searchOptions.setMarkushAromHandling(MarkushAromaticityHandlingOption.KEKULE_MATCH_AMBIG);
                                searchOptions.setHomologyBroadTranslation(HomologyTranslationOption.ALL);
                                searchOptions.setMarkushEnabled(true);
                            }

                            hit = searcher.isMatching();

                            if (checkKeyEquivalence) {
                                if (hit) {
                                    if (!queryIsKey) {
                                        // A duplicate search with implicit H matching 2 checks
                                        // whether the molecule is the key itself, not just a
                                        // superstructure of it.
                                        searcher.setSearchOptions(new MolSearchOptions(SearchConstants.DUPLICATE));
                                        searcher.getSearchOptions().setImplicitHMatching(2);
                                        if (searcher.isMatching()) {
                                            queryIsKey = true;
                                        }
                                        // Puts back fresh substructure options; the settings that
                                        // matter are set again before the next key's match.
                                        searcher.setSearchOptions(new MolSearchOptions(SearchConstants.SUBSTRUCTURE));
                                    }
                                }
                            }
                        } catch (SearchException e) {
                            // A failed search is logged and the bit falls back to the default hit
                            // value.
                            if (LOGGER.isLoggable(Level.SEVERE)) {
                                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                            }
                        }
                    }

                    if (hit) { // sets a bit in the structural FP
                        // Wraps when there are more keys than bits. If numberOfBits were 64, key
                        // 70 would land on bit 6 of int 0 and key 37 on bit 5 of int 1.
                        final int bitToSet = i % numberOfBits;
                        final int intToSet = bitToSet / 32;
                        final int bitIndex = bitToSet % 32;
                        int theInt = strucFP[intToSet];
                        theInt |= (1 << bitIndex);
                        strucFP[intToSet] = theInt;
                    }
                }
            }
        }
        return strucFP;
    }

    /**
     * Treats the molecule as a query, with no key string and with ring search. It also checks
     * whether the query equals a key, then returns the with-ring fingerprint.
     */
    public int[] getFingerprint(final Molecule mol) {
        return getCombinedFingerprints(mol, null, false,
                true, true, true).getFingerprintWithRingInfo();
    }

    public int[] getCombinedFingerprint(final MolHandler mh,
                                           final String molString,
                                           final boolean isSmarts,
                                           final boolean checkKeyEquivalence) {
        return getCombinedFingerprint(mh.getMolecule(), molString, isSmarts, checkKeyEquivalence);
    }

    public int[] getCombinedFingerprint(final Molecule mol,
                                           final String molString,
                                           final boolean isSmarts,
                                           final boolean checkKeyEquivalence) {
        return getCombinedFingerprints(mol, molString, isSmarts,
                checkKeyEquivalence, true, true).getFingerprintWithRingInfo();
    }

    /**
     * Appends the structural-key section to both chemical fingerprint variants. For example, 16
     * chemical ints plus 2 key ints give 18-int arrays. The flags come over unchanged from the
     * chemical fingerprint.
     */
    public CombinedFingerprint getCombinedFingerprints(Molecule mol,
                                              String molString,
                                              boolean isSmarts,
                                              boolean checkKeyEquivalence,
                                              boolean isQueryMode,
                                              boolean withRings) {
        CombinedFingerprint fingerprints = null;

        // Polymers are turned into their general form first; the flag is the inverse of query
        // mode, and the same transformed molecule goes to both fingerprint steps.
        final Molecule transformedMol = PolymerMatcher.getGeneralRepresentation(mol, !isQueryMode);

        if (reactionFP)
            fingerprints = getReactionFingerprints(transformedMol);
        else fingerprints = getFingerprints(transformedMol, withRings);

        // Stored in fields because getStructuralKeys reads them rather than taking them as
        // arguments.
        cfp = fingerprints.getFingerprintWithRingInfo();
        cfpWithNoRings = fingerprints.getFingerprint();

        // With no structural section, only the chemical fingerprint is returned and no key
        // matching runs.
        if (numberOfInts < 1) {
            queryIsKey = false;
            return fingerprints;
        }
        int[] strucFP = getStructuralKeys(transformedMol, molString, isSmarts, checkKeyEquivalence,
                isQueryMode, fingerprints.isRingInfoIncomplete());

        final int[] cfpNoRingInfo = new int[cfpWithNoRings.length + strucFP.length];
        System.arraycopy(cfpWithNoRings, 0, cfpNoRingInfo, 0, cfpWithNoRings.length);
        System.arraycopy(strucFP, 0, cfpNoRingInfo, cfpWithNoRings.length, strucFP.length);

        final int[] cfpWithRingInfo = new int[cfp.length + strucFP.length];
        System.arraycopy(cfp, 0, cfpWithRingInfo, 0, cfp.length);
        System.arraycopy(strucFP, 0, cfpWithRingInfo, cfp.length, strucFP.length);

        final int[][] result = new int[2][];
        result[0] = cfpNoRingInfo;
        result[1] = cfpWithRingInfo;

        // Marks the reaction mapping as incomplete only when the reaction fingerprint did.
        return new CombinedFingerprint(cfpNoRingInfo, cfpWithRingInfo,
                fingerprints.isRingInfoIncomplete(), fingerprints.isReactionMappingIncomplete());
    }

    /**
     * Builds the reaction fingerprint with rfParam and returns the same array for both variants,
     * with ring info marked complete.
     */
    private CombinedFingerprint getReactionFingerprints(Molecule mol) {
        ReactionFingerprint reactionFp = new ReactionFingerprint();
        reactionFp.setParameters(rfParam);
        try {
            reactionFp.generate(mol);
        } catch (MDGeneratorException e) {
            // Generator errors are rethrown unchecked, so callers of getCombinedFingerprints get
            // no checked exception.
            throw new UnsupportedOperationException(e);
        }
        byte[] fpByte = reactionFp.toData();
        int[] fp = convertBytesToInts(fpByte);

        return new CombinedFingerprint(fp, fp, false,
                reactionFp.isReactionMappingIncomplete());
    }


    /**
     * Passes null through unchanged and otherwise packs the bytes into ints with BinaryDataUtil.
     */
    public static int[] convertBytesToInts(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        return BinaryDataUtil.getBytesInInts(bytes);
    }

}
