/*
 * Holds the Markush screen data of one structure in `storage`, built by the screen handler that
 * its `MarkushDescriptorParameters` carries. The handler is read from the parameters on every
 * call, so parameters must be set before any data is generated, serialized or compared. `generate`
 * and `generateTargetDescriptor` build target data, and `generateQueryDescriptor` builds query
 * data together with converted screen options. `acceptTarget` is called on the query descriptor
 * and passes both data sets and those options to the handler. Every failure path leaves `storage`
 * null, which `toData` writes as one zero byte and `acceptTarget` treats as "accept".
 */
package beldetia.descriptors;

import beldetia.markush.graph.UnsupportedMarkushException;
import beldetia.sss.screen.MarkushScreenHandler;
import beldetia.sss.screen.MarkushScreenOptions;
import beldetia.sss.screen.MarkushScreenStorage;
import beldetia.struc.Molecule;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * {@link beldetia.descriptors.MarkushDescriptor} represents the screen data
 * attached to a Markush {@link beldetia.struc.Molecule}.
 */
public final class MarkushDescriptor extends MolecularDescriptor {

    /**
     * Value returned by `getShortName`, also used as the prefix of every log message here.
     */
    public static final String SHORT_NAME = "MSCR";

    private static final Log LOG = LogFactory.getLog(MarkushDescriptor.class);

    /**
     * Screen data from the handler; null means "no data", whether none was generated, generation
     * failed or the stored bytes were a placeholder.
     */
    MarkushScreenStorage storage = null;
    /**
     * Set only by `generateQueryDescriptor` and read only by `acceptTarget`, so it belongs to
     * query descriptors.
     */
    MarkushScreenOptions screenOptions = null;

    /**
     * Creates a new <code>MarkushDescriptor</code> without parameters.
     */
    public MarkushDescriptor() {
    }

    public MarkushDescriptor(final MarkushDescriptorParameters params) {
        super(params);
    }

    /**
     * Goes through `setParameters`, which builds a new parameters object from the XML string when
     * none is held yet.
     */
    public MarkushDescriptor(final String params) {
        this.setParameters(params);
    }

    /**
     * The metric index is ignored: every index gets 0.5.
     */
    public float getDefaultThreshold(int metricIndex) {
        return 0.5f;
    }

    public float[] getDefaultDissimilarityMetricThresholds() {
        // This descriptor has only one scaled metric (similarity) which is not dissimilarity
        return new float[] { 0.5f };
    }

    // Copy constructor
    public MarkushDescriptor(final MarkushDescriptor md) {
        super(md.params);
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public MarkushDescriptor clone() {
        return new MarkushDescriptor(this);
    }

    public String getName() {
        return "Markush screen descriptor";
    }

    public String getShortName() {
        return SHORT_NAME;
    }

    @Override
    public String getParametersClassName() {
        return MarkushDescriptorParameters.class.getName();
    }

    /**
     * INTERNAL
     *
     * @param parameters
     * @throws beldetia.descriptors.MDParametersException
     */
    public void setParameters(String parameters) throws MDParametersException {
        // Without parameters a new object is parsed from the string; otherwise the existing one is
        // reparsed in place.
        if (this.params == null) {
            super.setParameters(new MarkushDescriptorParameters(parameters));
        } else {
            this.params.fromString(parameters);
        }
        // Screen data built under the old settings is dropped, so stale data is never serialized
        // or compared.
        storage = null;
    }

    /**
     * Standard generate method - invokes {@link
     * MarkushScreenHandler#generateTargetDescriptor(beldetia.struc.Molecule)
     * generateTargetDescriptor}
     *
     * @param m
     * @return always <code>null</code>
     * @throws MDGeneratorException
     */
    public String[] generate(final Molecule m) throws MDGeneratorException {
        // The result lives in `storage` and leaves through `toData`, not through the returned
        // array.
        this.generateTargetDescriptor(m);
        return null;
    }

    /**
     * Returns the byte size of the internal representation of the data.
     */
    public int getDataSize() {
        // One byte matches the size of the single-zero placeholder that `toData` returns in the
        // same case.
        if (storage == null || ((MarkushDescriptorParameters)this.params).screenHandler == null) {
            return 1;
        } else {
            return storage.getRawDataSize();
        }
    }

    /**
     * Any exception is logged and turned into the same one-byte placeholder as missing data, so
     * callers always get a non-empty array.
     */
    public byte[] toData() {
        try {
            final MarkushScreenHandler screenHandler = ((MarkushDescriptorParameters)this.params).screenHandler;
            if (storage == null || screenHandler == null) {
                return new byte[] { 0 };
            } else {
                return storage.toRawData();
            }
        } catch (Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("MSCR exception: " + e.getMessage(), e);
            }
            return new byte[] { 0 };
        }
    }

    public void fromData(final byte[] dbRepr) {
        try {
            final MarkushScreenHandler screenHandler = ((MarkushDescriptorParameters)this.params).screenHandler;
            // Arrays of length 0 or 1 count as no data, so the `{ 0 }` placeholder from `toData`
            // round-trips back to a null `storage`.
            if (dbRepr != null && dbRepr.length > 1 && screenHandler != null) {
                this.storage = screenHandler.fromRawData(dbRepr);
            } else {
                this.storage = null;
            }
        } catch (Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("MSCR exception: " + e.getMessage(), e);
            }
            this.storage = null;
        }
    }

    /**
     * Writes each byte as a signed decimal, separated by single spaces, e.g. bytes `{5, -3}` give
     * "5 -3" and the placeholder gives "0".
     */
    public String toString() {
        final byte[] data = toData();
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; ++i) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(data[i]);
        }
        return sb.toString();
    }

    /**
     * Same text as `toString`; `toBinaryString` below returns it too.
     */
    public String toDecimalString() {
        return this.toString();
    }

    public void fromString(String descr) throws ParseException {
        throw new UnsupportedOperationException("Not supported.");
    }

    public float[] toFloatArray() {
        throw new UnsupportedOperationException("Not supported.");
    }

    public void fromFloatArray(float[] descr) {
        throw new UnsupportedOperationException("Not supported.");
    }

    public String toBinaryString() {
        return this.toString();
    }

    /**
     * One metric name, matching the single threshold in `getDefaultDissimilarityMetricThresholds`.
     */
    public String[] getDissimilarityMetrics() {
        return new String[] { "Similarity" };
    }

    public float getDissimilarity(final MolecularDescriptor other) {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public float getDissimilarity(MolecularDescriptor o, int parametrizedMetricIndex) {
        // The metric index is ignored and the one-argument form decides the result.
        return this.getDissimilarity(o);
    }

    /**
     * Generates the Markush screen data of the target structure.
     *
     * @param targetMol
     * @throws MDGeneratorException
     */
    public void generateTargetDescriptor(final Molecule targetMol) throws MDGeneratorException {
        // `UnsupportedMarkushException` is logged only at debug level as a known limitation, other
        // exceptions at warn level, and both leave `storage` null.
        try {
            final MarkushScreenHandler screenHandler = ((MarkushDescriptorParameters) this.params).screenHandler;
            if (screenHandler == null) {
                this.storage = null;
            } else {
                this.storage = screenHandler.generateTargetDescriptor(targetMol);
            }
        } catch (UnsupportedMarkushException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("MSCR known limitation: " + (e.getMessage()), e);
            }
            this.storage = null;
        } catch (Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("MSCR exception: " + e.getMessage(), e);
            }
            this.storage = null;
        }
    }

    /**
     * Generates the Markush screen data of the query structure
     *
     * @param queryMol
     * @throws MDGeneratorException
     */
    public void generateQueryDescriptor(final Molecule queryMol, final MarkushScreenOptions screenOptions) throws MDGeneratorException {
        try {
            final MarkushScreenHandler screenHandler = ((MarkushDescriptorParameters) this.params).screenHandler;
            if (screenHandler == null) {
                this.storage = null;
            } else {
                // The caller's options are converted against this query structure and kept, so
                // that `acceptTarget` later uses the same converted options as the generation
                // step.
                this.screenOptions = screenHandler.convertScreenOptions(screenOptions, queryMol);
                this.storage = screenHandler.generateQueryDescriptor(queryMol, this.screenOptions);
            }
        } catch (UnsupportedMarkushException e) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("MSCR known limitation: " + (e.getMessage()), e);
            }
            this.storage = null;
        } catch (Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("MSCR exception: " + e.getMessage(), e);
            }
            this.storage = null;
        }
    }

    /**
     * Checks if the query descriptor will accept (s.e. NOT screen out) the target descriptor.
     * <p/>
     * The query descriptor of this object contains the query's Markush screen data, while the target descriptor
     * contains the screen data of the target Markush structure.
     *
     * @param targetDescr
     * @return <code>true</code> if the target is accepted or the screen data is missing
     */
    public boolean acceptTarget(MarkushDescriptor targetDescr) {
        // Missing data on either side, a missing handler or any exception all return true, so a
        // target is never screened out without a real comparison. A null `targetDescr` fails
        // inside the try and is accepted too.
        try {
            final MarkushScreenHandler screenHandler = ((MarkushDescriptorParameters) this.params).screenHandler;
            if (this.storage == null || targetDescr.storage == null || screenHandler == null) {
                return true;
            } else {
                return screenHandler.accept(this.storage, targetDescr.storage, this.screenOptions);
            }
        } catch (Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("MSCR exception: " + e.getMessage(), e);
            }
            return true;
        }
    }

    /**
     * Returns a new empty list on each call.
     */
    List<String> getAliasNames() {
        return new ArrayList<String>();
    }
}
