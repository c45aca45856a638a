package beldetia.descriptors;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.openscience.cdk.smarts.SmartsPattern;
import org.xml.sax.SAXException;

/**
 * Parameters of the {@link PharmacophoreFingerprint}. The configuration (every attribute and
 * element is optional, missing ones take the values shown):
 * <pre>
 * {@code
 * <PharmacophoreFingerprintConfiguration Version="1.0">
 *   <Parameters NumberOfDistances="10" FuzzySmoothingFactor="0" FuzzyCutOff="2" FuzzyLowerBound="1"
 *       SymmetricalFuzzy="true" IgnoreRotatableBonds="false" FuzzinessFactor="0" PMAPTag=""/>
 *   <PharmacophoreMap>
 *     <Feature Symbol="a" Name="Acceptor" SMARTS="[O,$([n;H0;+0]),$([N;X1]#*)]"/>
 *     <Feature Symbol="d" Name="Donor" SMARTS="[N,n,O;!H0]"/>
 *     ...
 *   </PharmacophoreMap>
 *   <ScreeningConfiguration>
 *     <ParametrizedMetrics>
 *       <ParametrizedMetric Name="Tanimoto" ActiveFamily="Generic" Metric="Tanimoto" Threshold="0.5"/>
 *       <ParametrizedMetric Name="Euclidean" ActiveFamily="Generic" Metric="Euclidean"
 *           Normalized="true" Threshold="0.5"/>
 *     </ParametrizedMetrics>
 *   </ScreeningConfiguration>
 * </PharmacophoreFingerprintConfiguration>
 * }
 * </pre>
 * The pharmacophore map names the features and the SMARTS pattern of the atoms having each
 * (an atom may have several). The fingerprint counts the feature pairs of the molecule for each
 * topological distance from 1 to <code>NumberOfDistances</code> bonds (longer distances count in
 * the last one). A fuzzy fingerprint (<code>FuzzySmoothingFactor</code> above 0) spreads each
 * pair over the neighbouring distances with a Gaussian of width smoothing factor times the square
 * root of the distance, widened by the share of rotatable bonds unless
 * <code>IgnoreRotatableBonds</code>; it is cut at <code>FuzzyCutOff</code> widths, applies only
 * from distance <code>FuzzyLowerBound</code> up and, if not <code>SymmetricalFuzzy</code>, only
 * towards longer distances. <code>FuzzinessFactor</code> is the tolerance of the FBPA metric in
 * percent. With <code>PMAPTag</code> set, a molecule carrying that property takes its atom
 * features from it: one whitespace-separated token for each atom, the feature symbols of the atom
 * or <code>-</code>.
 * <p>
 * Weighted metrics take a weight for each feature and then one for each distance (the weight of a
 * cell is the product of the weights of its two features and its distance), or, with
 * <code>CellwiseWeights="true"</code>, one weight for each cell.
 */
public class PFParameters extends MDParameters {

    static final String ROOT = "PharmacophoreFingerprintConfiguration";
    private static final String VERSION = "1.0";

    /**
     * Served as the document frame, and the source of the feature map when a configuration has
     * none. Its values must match the field defaults below and the attribute defaults in
     * readValues.
     */
    private static final String DEFAULT_XML_CONFIG =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<" + ROOT + " Version=\"" + VERSION + "\">\n"
            + "    <Parameters NumberOfDistances=\"10\" FuzzySmoothingFactor=\"0\" FuzzyCutOff=\"2\"\n"
            + "        FuzzyLowerBound=\"1\" SymmetricalFuzzy=\"true\" IgnoreRotatableBonds=\"false\"\n"
            + "        FuzzinessFactor=\"0\"/>\n"
            + "    <PharmacophoreMap>\n"
            + "        <Feature Symbol=\"a\" Name=\"Acceptor\" SMARTS=\"[O,$([n;H0;+0]),$([N;X1]#*)]\"/>\n"
            + "        <Feature Symbol=\"d\" Name=\"Donor\" SMARTS=\"[N,n,O;!H0]\"/>\n"
            + "        <Feature Symbol=\"p\" Name=\"Cation\" SMARTS=\"[+,$([N;X3;H2,H1;!$(N-[C,S,P]=[O,S,N])]-[C;X4])]\"/>\n"
            + "        <Feature Symbol=\"n\" Name=\"Anion\" SMARTS=\"[-,$([O;H1]-[C,S,P]=O)]\"/>\n"
            + "        <Feature Symbol=\"r\" Name=\"Aromatic\" SMARTS=\"[a]\"/>\n"
            + "        <Feature Symbol=\"h\" Name=\"Hydrophobic\" SMARTS=\"[Cl,Br,I,$([C;X4;!$(C~[!#6;!#1])])]\"/>\n"
            + "    </PharmacophoreMap>\n"
            + "    <ScreeningConfiguration>\n"
            + "        <ParametrizedMetrics>\n"
            + "            <ParametrizedMetric Name=\"Tanimoto\" ActiveFamily=\"Generic\" Metric=\"Tanimoto\" Threshold=\"0.5\"/>\n"
            + "            <ParametrizedMetric Name=\"Euclidean\" ActiveFamily=\"Generic\" Metric=\"Euclidean\"\n"
            + "                Normalized=\"true\" Threshold=\"0.5\"/>\n"
            + "        </ParametrizedMetrics>\n"
            + "    </ScreeningConfiguration>\n"
            + "</" + ROOT + ">\n";

    /**
     * These field defaults repeat DEFAULT_XML_CONFIG and the defaults passed in readValues; change
     * all three together.
     */
    private int nDists = 10;
    private float smoothingFactor = 0;
    private float cutOff = 2;
    private int lowerBound = 1;
    private boolean symmetrical = true;
    private boolean ignoreRotatableBonds = false;
    private int fuzzinessFactor = 0;
    private String pmapTag = null;
    private final List<String> symbols = new ArrayList<String>();
    private final List<SmartsPattern> patterns = new ArrayList<SmartsPattern>();

    /**
     * Creates the default parameters.
     */
    public PFParameters() {
        initParameters();
    }

    /**
     * Reads the parameters from an XML configuration file.
     *
     * @param configFile the file
     * @throws MDParametersException if the file cannot be read or is invalid
     */
    public PFParameters(File configFile) throws MDParametersException {
        readFromXmlFile(configFile, false, true);
    }

    @Override
    public String getDefaultDocumentFrame() {
        return DEFAULT_XML_CONFIG;
    }

    @Override
    protected void readValues(boolean all) throws MDParametersException {
        super.readValues(all);
        // When not everything is read, the distances, fuzzy settings and feature map keep their
        // current values.
        if (!all) {
            return;
        }
        // The version is checked before any value is taken from the document.
        checkDocumentVersion(ROOT, VERSION);
        Element p = document.getRootElement().element("Parameters");
        if (p == null) {
            // a configuration without Parameters gets every default
            p = DocumentHelper.createElement("Parameters");
        }
        nDists = intAttribute(p, "NumberOfDistances", 10);
        // The cell count and the weight layout are built from nDists, so it must be at least 1.
        // The fuzzy values get no range check.
        if (nDists <= 0) {
            throw new MDParametersException("NumberOfDistances must be positive: " + nDists);
        }
        smoothingFactor = floatAttribute(p, "FuzzySmoothingFactor", 0);
        cutOff = floatAttribute(p, "FuzzyCutOff", 2);
        lowerBound = intAttribute(p, "FuzzyLowerBound", 1);
        // True unless the value is exactly "false" in any case; IgnoreRotatableBonds below is
        // false unless "true". An unreadable value such as "yes" therefore gives symmetrical
        // smoothing and honours rotatable bonds.
        symmetrical = !"false".equalsIgnoreCase(p.attributeValue("SymmetricalFuzzy"));
        ignoreRotatableBonds = Boolean.parseBoolean(p.attributeValue("IgnoreRotatableBonds"));
        fuzzinessFactor = intAttribute(p, "FuzzinessFactor", 0);
        String tag = p.attributeValue("PMAPTag");
        // An empty tag counts as no tag.
        pmapTag = tag == null || tag.isEmpty() ? null : tag;
        Element map = document.getRootElement().element("PharmacophoreMap");
        if (map == null) {
            // A missing map takes the whole default map; a map that is present is never merged
            // with it.
            map = readDefault().getRootElement().element("PharmacophoreMap");
        }
        // Both lists are rebuilt on every read, so re-reading does not append.
        symbols.clear();
        patterns.clear();
        // Document order fixes each feature's index, and so the cell layout and the order of
        // feature weights.
        for (Element f : map.elements("Feature")) {
            String symbol = f.attributeValue("Symbol");
            String smarts = f.attributeValue("SMARTS");
            if (symbol == null || symbol.isEmpty() || smarts == null) {
                throw new MDParametersException("A pharmacophore feature needs a Symbol and a SMARTS attribute");
            }
            try {
                // The pattern is added before its symbol and only if it compiles, so the two lists
                // stay index-aligned.
                patterns.add(SmartsPattern.create(smarts));
            } catch (IllegalArgumentException e) {
                throw new MDParametersException("Invalid SMARTS of feature " + symbol + ": " + smarts, e);
            }
            symbols.add(symbol);
        }
        // An empty map would give zero cells.
        if (symbols.isEmpty()) {
            throw new MDParametersException("The pharmacophore map has no features");
        }
    }

    private Document readDefault() throws MDParametersException {
        try {
            return SafeXmlReader.INSTANCE.readXml(new StringReader(DEFAULT_XML_CONFIG));
        } catch (DocumentException | SAXException e) {
            throw new MDParametersException("Invalid default configuration", e);
        }
    }

    /**
     * Sets an attribute of the Parameters element.
     */
    private void setParameter(String name, String value) {
        // The value is also written into the XML document, so a configuration written from it
        // keeps the change. The Parameters element is created if missing.
        initParameters();
        Element root = document.getRootElement();
        Element p = root.element("Parameters");
        if (p == null) {
            p = root.addElement("Parameters");
        }
        p.addAttribute(name, value);
    }

    /**
     * Weighted metrics take a weight for each feature and distance, or one for each cell.
     */
    @Override
    public int getNumberOfWeights() {
        // With 6 features and 10 distances: 6 + 10 = 16 weights, or 21 * 10 = 210 when cellwise.
        return isCellwiseWeights() ? getNumberOfCells() : getNumberOfFeatures() + nDists;
    }

    @Override
    float[] getCellWeights(Metric m, int length) {
        if (m.weights == null || m.cellwise) {
            return super.getCellWeights(m, length);
        }
        int nf = getNumberOfFeatures();
        // Feature weights come first, then distance weights, e.g. 6 features and 10 distances need
        // exactly 16.
        if (m.weights.length != nf + nDists) {
            throw new IllegalArgumentException("Metric " + m.name + " has " + m.weights.length
                    + " weights, " + (nf + nDists) + " expected");
        }
        // length must be at least getNumberOfCells(); any cells past that count keep weight 0.
        float[] w = new float[length];
        int cell = 0;
        // Cells run over feature pairs i <= j, with distance fastest. For 2 features and 2
        // distances the order is (0,0,d1), (0,0,d2), (0,1,d1), (0,1,d2), (1,1,d1), (1,1,d2).
        for (int i = 0; i < nf; i++) {
            for (int j = i; j < nf; j++) {
                for (int d = 0; d < nDists; d++) {
                    w[cell++] = m.weights[i] * m.weights[j] * m.weights[nf + d];
                }
            }
        }
        return w;
    }

    /**
     * @return the number of pharmacophore features
     */
    public int getNumberOfFeatures() {
        return symbols.size();
    }

    /**
     * @return the number of distances of each feature pair
     */
    public int getNDists() {
        return nDists;
    }

    /**
     * @return the fuzzy smoothing factor; 0 for a crisp fingerprint
     */
    public float getFuzzySmoothingFactor() {
        return smoothingFactor;
    }

    /**
     * @return true if the fingerprint is fuzzy
     */
    public boolean isFuzzyFingerprint() {
        return smoothingFactor > 0;
    }

    /**
     * @param factor the fuzzy smoothing factor; 0 for a crisp fingerprint
     */
    public void setFuzzySmoothingFactor(float factor) {
        smoothingFactor = factor;
        setParameter("FuzzySmoothingFactor", Float.toString(factor));
    }

    /**
     * @param cutOff the number of Gaussian widths beyond which no smoothing is done
     */
    public void setFuzzyCutOff(float cutOff) {
        this.cutOff = cutOff;
        setParameter("FuzzyCutOff", Float.toString(cutOff));
    }

    /**
     * @param lowerBound the shortest distance that is smoothed
     */
    public void setFuzzyLowerBound(int lowerBound) {
        this.lowerBound = lowerBound;
        setParameter("FuzzyLowerBound", Integer.toString(lowerBound));
    }

    /**
     * @param symmetrical false to smooth only towards longer distances
     */
    public void setSymmetricalFuzzy(boolean symmetrical) {
        this.symmetrical = symmetrical;
        setParameter("SymmetricalFuzzy", Boolean.toString(symmetrical));
    }

    /**
     * @param ignore true to leave the smoothing width independent of rotatable bonds
     */
    public void setIgnoreRotatableBonds(boolean ignore) {
        ignoreRotatableBonds = ignore;
        setParameter("IgnoreRotatableBonds", Boolean.toString(ignore));
    }

    /**
     * @param factor the tolerance of the FBPA metric in percent
     */
    public void setFuzzinessFactor(int factor) {
        fuzzinessFactor = factor;
        setParameter("FuzzinessFactor", Integer.toString(factor));
    }

    /**
     * Makes molecules carrying the given property take their atom features from it.
     *
     * @param tagName name of the property; null for <code>PMAP</code>
     */
    public void setUsePMAP(String tagName) {
        // Null selects the property name PMAP.
        pmapTag = tagName == null ? "PMAP" : tagName;
        setParameter("PMAPTag", pmapTag);
    }

    int getNumberOfCells() {
        int nf = getNumberOfFeatures();
        // Unordered pairs including same-feature pairs times distances. nf * (nf + 1) is always
        // even, so the division is exact: 6 features and 10 distances give 21 * 10 = 210.
        return nf * (nf + 1) / 2 * nDists;
    }

    List<String> getFeatureSymbols() {
        // The list itself, not a copy; its index order must stay aligned with
        // getFeaturePatterns().
        return symbols;
    }

    List<SmartsPattern> getFeaturePatterns() {
        return patterns;
    }

    float getFuzzyCutOff() {
        return cutOff;
    }

    int getFuzzyLowerBound() {
        return lowerBound;
    }

    boolean isSymmetricalFuzzy() {
        return symmetrical;
    }

    boolean isIgnoreRotatableBonds() {
        return ignoreRotatableBonds;
    }

    int getFuzzinessFactor() {
        return fuzzinessFactor;
    }

    String getPMAPTag() {
        return pmapTag;
    }
}
