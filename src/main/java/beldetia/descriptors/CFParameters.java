package beldetia.descriptors;

import java.io.File;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Parameters of the {@link ChemicalFingerprint}. The configuration (every attribute and element
 * is optional, missing ones take the values shown):
 * <pre>
 * {@code
 * <ChemicalFingerprintConfiguration Version="1.0">
 *   <Parameters Length="512" BondCount="7" BitCount="3"/>
 *   <ScreeningConfiguration>
 *     <ParametrizedMetrics>
 *       <ParametrizedMetric Name="Tanimoto" ActiveFamily="Generic" Metric="Tanimoto" Threshold="0.5"/>
 *       <ParametrizedMetric Name="Euclidean" ActiveFamily="Generic" Metric="Euclidean"
 *           Normalized="true" Threshold="0.6"/>
 *     </ParametrizedMetrics>
 *   </ScreeningConfiguration>
 * </ChemicalFingerprintConfiguration>
 * }
 * </pre>
 * <code>Length</code> is the fingerprint length in bits (a multiple of 32), <code>BondCount</code>
 * the number of bonds of the longest hashed path and <code>BitCount</code> the number of bits set
 * for each path. Weighted metrics take one weight for each bit. See {@link MDParameters} for the
 * metric attributes.
 */
public class CFParameters extends MDParameters {

    /**
     * Root element name; checkDocumentVersion compares the configuration's root against it.
     */
    static final String ROOT = "ChemicalFingerprintConfiguration";
    private static final String VERSION = "1.0";

    private static final String DEFAULT_XML_CONFIG =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<" + ROOT + " Version=\"" + VERSION + "\">\n"
            + "    <Parameters Length=\"512\" BondCount=\"7\" BitCount=\"3\"/>\n"
            + "    <ScreeningConfiguration>\n"
            + "        <ParametrizedMetrics>\n"
            + "            <ParametrizedMetric Name=\"Tanimoto\" ActiveFamily=\"Generic\" Metric=\"Tanimoto\" Threshold=\"0.5\"/>\n"
            + "            <ParametrizedMetric Name=\"Euclidean\" ActiveFamily=\"Generic\" Metric=\"Euclidean\"\n"
            + "                Normalized=\"true\" Threshold=\"0.6\"/>\n"
            + "        </ParametrizedMetrics>\n"
            + "    </ScreeningConfiguration>\n"
            + "</" + ROOT + ">\n";

    private int length = 512;
    private int bondCount = 7;
    private int bitCount = 3;

    /**
     * Creates the default parameters.
     */
    public CFParameters() {
        initParameters();
    }

    /**
     * Reads the parameters from an XML configuration file.
     *
     * @param configFile the file
     * @throws MDParametersException if the file cannot be read or is invalid
     */
    public CFParameters(File configFile) throws MDParametersException {
        readFromXmlFile(configFile, false, true);
    }

    @Override
    public String getDefaultDocumentFrame() {
        return DEFAULT_XML_CONFIG;
    }

    @Override
    protected void readValues(boolean all) throws MDParametersException {
        super.readValues(all);
        // With all false only the base values are read, and length, bondCount and bitCount keep
        // their current values.
        if (all) {
            checkDocumentVersion(ROOT, VERSION);
            Element p = document.getRootElement().element("Parameters");
            if (p == null) {
                // a configuration without Parameters gets every default
                p = DocumentHelper.createElement("Parameters");
            }
            int l = intAttribute(p, "Length", 512);
            int bonds = intAttribute(p, "BondCount", 7);
            int bits = intAttribute(p, "BitCount", 3);
            // The fingerprint holds one int for each 32 bits, so Length must divide evenly. For
            // example, 512 gives 16 ints, while 500 would be cut to 15 ints, which is 480 bits.
            if (l <= 0 || l % 32 != 0) {
                throw new MDParametersException("Fingerprint length must be a positive multiple of 32: " + l);
            }
            // BondCount 0 is allowed and hashes single atoms only. BitCount 0 would set no bits at
            // all, so it is rejected.
            if (bonds < 0 || bits <= 0) {
                throw new MDParametersException("Invalid BondCount or BitCount: " + bonds + ", " + bits);
            }
            // The fields are assigned only after every check passes, so a rejected file leaves the
            // previous values in place.
            length = l;
            bondCount = bonds;
            bitCount = bits;
        }
    }

    /**
     * A weighted metric takes one weight for each bit.
     */
    @Override
    public int getNumberOfWeights() {
        // One weight for each bit: 512 for the default length.
        return length;
    }

    /**
     * @return the fingerprint length in bits
     */
    int getLength() {
        return length;
    }

    /**
     * @return the number of bonds of the longest hashed path
     */
    int getBondCount() {
        return bondCount;
    }

    /**
     * @return the number of bits set for each path
     */
    int getBitCount() {
        return bitCount;
    }
}
