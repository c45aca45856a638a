package beldetia.descriptors;

import java.io.File;
import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.xml.sax.SAXException;

/**
 * Base class of the parameter sets of molecular descriptors. The parameters are kept in an XML
 * configuration document whose root element is named by the descriptor type, for example:
 * <pre>
 * {@code
 * <ChemicalFingerprintConfiguration Version="1.0">
 *   <Parameters Length="512" BondCount="7" BitCount="3"/>
 *   <ScreeningConfiguration>
 *     <ParametrizedMetrics>
 *       <ParametrizedMetric Name="Tanimoto" ActiveFamily="Generic" Metric="Tanimoto" Threshold="0.5"/>
 *       <ParametrizedMetric Name="WeightedEuclidean" ActiveFamily="Generic" Metric="Euclidean"
 *           Threshold="0.4" Normalized="true" Weights="1 0.5 ..." ScaleFactor="2" AsymmetryFactor="0.1"/>
 *     </ParametrizedMetrics>
 *   </ScreeningConfiguration>
 * </ChemicalFingerprintConfiguration>
 * }
 * </pre>
 * The <code>Parameters</code> element holds the generation parameters of the subclass. The
 * <code>ScreeningConfiguration</code> lists the parametrized metrics: a name, the family of actives
 * the metric was tuned for, the base metric (<code>Tanimoto</code>, <code>Euclidean</code>,
 * <code>FBPA</code>), the dissimilarity threshold and the optional metric parameters: weights
 * (space-separated; <code>CellwiseWeights="true"</code> marks one weight per descriptor cell),
 * scale factor, asymmetry factor and normalization. A metric without the optional attributes is
 * unweighted, unscaled, symmetric and not normalized. One metric is the current one; the
 * single-metric accessors work on it.
 */
public abstract class MDParameters {

    private static final String SCREENING_CONFIGURATION = "ScreeningConfiguration";
    private static final String PARAMETRIZED_METRICS = "ParametrizedMetrics";
    private static final String PARAMETRIZED_METRIC = "ParametrizedMetric";
    /**
     * Threshold of metrics without a Threshold attribute and of metrics added by
     * addParametrizedMetric.
     */
    private static final float DEFAULT_THRESHOLD = 0.5f;

    /**
     * The configuration document; null until the first read.
     */
    protected Document document = null;
    /**
     * Index of the current parametrized metric.
     */
    protected int currentMetricIndex = 0;
    /**
     * Generator shared by the descriptors using these parameters, or null.
     */
    protected MDGenerator generator = null;
    /**
     * A descriptor of the type these parameters belong to, or null.
     */
    protected MolecularDescriptor md = null;

    /**
     * One Metric per ParametrizedMetric element, in document order after each read;
     * currentMetricIndex indexes this list.
     */
    private final List<Metric> metrics = new ArrayList<Metric>();
    /**
     * Fraction digits of written numbers; a change affects only numbers written afterwards.
     */
    private int outputPrecision = 2;
    /**
     * Stays 1 until a scaling hypothesis is set, so scaled dissimilarities are then only
     * multiplied by the factor.
     */
    private float scalingNorm = 1;

    /**
     * The XML configuration with every value at its default. Reading starts from it when no
     * document was read yet.
     *
     * @return the default XML configuration
     */
    public abstract String getDefaultDocumentFrame();

    /**
     * Reads the parameters from an XML configuration file, replacing the current ones.
     *
     * @param parameterFile the file
     * @throws MDParametersException if the file cannot be read or is invalid
     */
    public void fromFile(File parameterFile) throws MDParametersException {
        readFromXmlFile(parameterFile, false, true);
    }

    /**
     * Reads the parameters from XML text, replacing the current ones. Null or blank text gives the
     * defaults.
     *
     * @param parameterString the XML configuration
     * @throws MDParametersException if the text is invalid
     */
    public void fromString(String parameterString) throws MDParametersException {
        // Null, empty and whitespace-only text all give the default configuration.
        if (parameterString == null || parameterString.trim().isEmpty()) {
            parameterString = getDefaultDocumentFrame();
        }
        readFromXmlString(parameterString, false, true);
    }

    /**
     * Makes sure a configuration is present: without a document read so far, the default
     * configuration is read.
     */
    public void initParameters() {
        // Only the first call reads; later calls keep the current configuration.
        if (document == null) {
            readFromXmlString(getDefaultDocumentFrame(), false, true);
        }
    }

    /**
     * Reads an XML configuration file.
     *
     * @param file the file
     * @param merge true to replace only the elements the file has (e.g. a
     *              <code>ScreeningConfiguration</code>) and keep the rest of the current
     *              configuration; false to replace the whole configuration
     * @param all true to read every value, false to read only the screening configuration
     * @throws MDParametersException if the file cannot be read or is invalid
     */
    public void readFromXmlFile(File file, boolean merge, boolean all) throws MDParametersException {
        try {
            Document doc = SafeXmlReader.INSTANCE.readXml(file.getPath());
            read(doc, merge, all);
        } catch (DocumentException | SAXException e) {
            // The parser exception is kept as the cause.
            throw new MDParametersException("Cannot read descriptor configuration " + file + ": "
                    + e.getMessage(), e);
        }
    }

    /**
     * Reads XML configuration text.
     *
     * @param xml the XML text
     * @param merge true to replace only the elements the text has and keep the rest of the
     *              current configuration; false to replace the whole configuration
     * @param all true to read every value, false to read only the screening configuration
     * @throws MDParametersException if the text is invalid
     */
    public void readFromXmlString(String xml, boolean merge, boolean all) throws MDParametersException {
        try {
            Document doc = SafeXmlReader.INSTANCE.readXml(new StringReader(xml));
            read(doc, merge, all);
        } catch (DocumentException | SAXException e) {
            throw new MDParametersException("Invalid descriptor configuration: " + e.getMessage(), e);
        }
    }

    private void read(Document doc, boolean merge, boolean all) throws MDParametersException {
        // Without a current document there is nothing to merge into, so the new document is taken
        // whole even with merge set.
        if (merge && document != null) {
            Element root = document.getRootElement();
            Element newRoot = doc.getRootElement();
            // With the same root, each top-level child replaces its namesake. With another root,
            // such as a lone ScreeningConfiguration, the whole new root replaces the child of its
            // name.
            if (newRoot.getName().equals(root.getName())) {
                for (Element child : newRoot.elements()) {
                    replaceChild(root, child);
                }
            } else {
                replaceChild(root, newRoot);
            }
        } else {
            document = doc;
        }
        processDocument(all);
    }

    /**
     * Puts a copy of the element into the parent in place of the parent's child of the same name.
     */
    private static void replaceChild(Element parent, Element child) {
        // The child belongs to another document, and a dom4j node that has a parent cannot be
        // added elsewhere, so a copy is inserted.
        Element copy = child.createCopy();
        Element old = parent.element(child.getName());
        if (old == null) {
            parent.add(copy);
        } else {
            // Setting the slot in the live content list keeps the new element at the old one's
            // position among its siblings; only the first child of that name is replaced.
            List<Node> content = parent.content();
            content.set(content.indexOf(old), copy);
        }
    }

    /**
     * Processes the document just read.
     *
     * @param all true to process every value, false only the screening configuration
     * @throws MDParametersException if the document is invalid
     */
    protected void processDocument(boolean all) throws MDParametersException {
        readValues(all);
    }

    /**
     * Reads the values from the document. This class reads the parametrized metrics; a
     * configuration without them gets the metrics of the default configuration. Subclasses read
     * their generation parameters when <code>all</code> is true.
     *
     * @param all true to read every value, false only the screening configuration
     * @throws MDParametersException if a value is invalid
     */
    protected void readValues(boolean all) throws MDParametersException {
        Element list = metricList(document);
        // An absent or empty metric list is filled from the default configuration: its
        // ScreeningConfiguration replaces the document's one or is added under the root.
        if (list == null || list.elements(PARAMETRIZED_METRIC).isEmpty()) {
            try {
                Document def = SafeXmlReader.INSTANCE.readXml(new StringReader(getDefaultDocumentFrame()));
                Element defScreening = screening(def);
                if (defScreening != null) {
                    replaceChild(document.getRootElement(), defScreening);
                }
            } catch (DocumentException | SAXException e) {
                throw new MDParametersException("Invalid default configuration: " + e.getMessage(), e);
            }
            list = metricList(document);
        }
        // The list is rebuilt from the document on each read, so each Metric holds an element of
        // the current document and writes its changes there.
        metrics.clear();
        if (list != null) {
            for (Element e : list.elements(PARAMETRIZED_METRIC)) {
                metrics.add(new Metric(e));
            }
        }
        // A shorter list would leave the index past its end, so it falls back to the first metric;
        // otherwise the index is kept even if it now names another metric.
        if (currentMetricIndex >= metrics.size()) {
            currentMetricIndex = 0;
        }
    }

    /**
     * Checks that the document is a configuration of the expected kind.
     *
     * @param rootName the expected name of the root element
     * @param version the version of the program reading it, shown in the error message
     * @throws MDParametersException if the root element has another name
     */
    public void checkDocumentVersion(String rootName, Object version) throws MDParametersException {
        // Only the root name is checked; the version is used only in the message.
        String name = document.getRootElement().getName();
        if (!name.equals(rootName)) {
            throw new MDParametersException("Invalid configuration: root element <" + name + "> found, <"
                    + rootName + "> expected (program version " + version + ")");
        }
    }

    /**
     * Adds a parametrized metric, or reconfigures the metric of the same name. The new metric has
     * the default threshold and no optional parameters.
     *
     * @param name name of the metric; null means the base metric's name
     * @param metricType the base metric, e.g. Tanimoto or Euclidean
     * @param activeFamily the family of actives the metric is tuned for
     * @return the index of the metric
     */
    public int addParametrizedMetric(String name, String metricType, String activeFamily) {
        if (name == null) {
            name = metricType;
        }
        // The document must exist before elements can be added to it.
        initParameters();
        Element list = metricList(document);
        if (list == null) {
            // The root may lack a ScreeningConfiguration or have one without a metric list; each
            // missing level is created.
            Element screening = document.getRootElement().element(SCREENING_CONFIGURATION);
            if (screening == null) {
                screening = document.getRootElement().addElement(SCREENING_CONFIGURATION);
            }
            list = screening.addElement(PARAMETRIZED_METRICS);
        }
        // The element is added before the name check, so a reconfigured metric moves to the end of
        // the XML list while it keeps its index in the metrics list.
        Element e = list.addElement(PARAMETRIZED_METRIC);
        e.addAttribute("Name", name);
        // A null family becomes Generic.
        e.addAttribute("ActiveFamily", activeFamily == null ? "Generic" : activeFamily);
        e.addAttribute("Metric", metricType);
        e.addAttribute("Threshold", Float.toString(DEFAULT_THRESHOLD));
        for (int i = 0; i < metrics.size(); i++) {
            if (metrics.get(i).name.equals(name)) {
                // Detaching the old element leaves one element of this name in the document.
                metrics.get(i).element.detach();
                metrics.set(i, new Metric(e));
                return i;
            }
        }
        metrics.add(new Metric(e));
        return metrics.size() - 1;
    }

    /**
     * Makes a parametrized metric the current one.
     *
     * @param index index of the metric
     */
    public void setCurrentParametrizedMetric(int index) {
        if (index < 0 || index >= metrics.size()) {
            throw new IllegalArgumentException("No parametrized metric with index " + index);
        }
        currentMetricIndex = index;
    }

    /**
     * @return the name of the current metric
     */
    public String getMetricName() {
        return current().name;
    }

    /**
     * @return the dissimilarity threshold of the current metric
     */
    public float getThreshold() {
        return current().threshold;
    }

    /**
     * Sets the dissimilarity threshold of the current metric.
     *
     * @param threshold the threshold
     */
    public void setThreshold(float threshold) {
        Metric m = current();
        m.threshold = threshold;
        // Each setter updates both the field and the element, so toString and the getters agree.
        m.element.addAttribute("Threshold", format(threshold));
    }

    /**
     * @return true if the current metric is weighted
     */
    public boolean isWeighted() {
        return current().weights != null;
    }

    /**
     * The number of weights the current metric takes: the number of weights set, or 0 for an
     * unweighted metric. Subclasses give the number a weighted metric needs.
     *
     * @return the number of weights
     */
    public int getNumberOfWeights() {
        float[] w = current().weights;
        return w == null ? 0 : w.length;
    }

    /**
     * Sets the weights of the current metric, making it weighted.
     *
     * @param weights the weights
     */
    public void setWeights(float[] weights) {
        Metric m = current();
        // Copied, so later changes to the caller's array do not reach the metric. The attribute
        // holds the values rounded to the output precision, e.g. 0.333 as 0.33 at precision 2.
        m.weights = weights.clone();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < weights.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(format(weights[i]));
        }
        m.element.addAttribute("Weights", sb.toString());
    }

    /**
     * Sets the weights of the current metric as two groups, stored one after the other: for
     * pharmacophore fingerprints the feature weights and the distance weights.
     *
     * @param first the first group of weights
     * @param second the second group of weights
     */
    public void setWeights(float[] first, float[] second) {
        // Example: feature weights 1, 2 and distance weights 0.5 give 1 2 0.5.
        float[] w = new float[first.length + second.length];
        System.arraycopy(first, 0, w, 0, first.length);
        System.arraycopy(second, 0, w, first.length, second.length);
        setWeights(w);
    }

    /**
     * @return true if the current metric has one weight for each descriptor cell
     */
    public boolean isCellwiseWeights() {
        return current().cellwise;
    }

    /**
     * @param cellwise true to give the current metric one weight for each descriptor cell
     */
    public void setCellwiseWeights(boolean cellwise) {
        Metric m = current();
        m.cellwise = cellwise;
        m.element.addAttribute("CellwiseWeights", Boolean.toString(cellwise));
    }

    /**
     * @return true if the current metric is scaled
     */
    public boolean isScaled() {
        // NaN marks an absent factor; isNaN is needed because NaN compares unequal to itself.
        return !Float.isNaN(current().scaleFactor);
    }

    /**
     * Sets the scale factor of the current metric, making it scaled. A scaled dissimilarity is
     * multiplied by the factor and divided by the norm of the scaling hypothesis.
     *
     * @param scaleFactor the scale factor
     */
    public void setScaleFactor(float scaleFactor) {
        Metric m = current();
        m.scaleFactor = scaleFactor;
        m.element.addAttribute("ScaleFactor", format(scaleFactor));
    }

    /**
     * @return true if the current metric is asymmetric
     */
    public boolean isAsymmetric() {
        return !Float.isNaN(current().asymmetryFactor);
    }

    /**
     * Sets the asymmetry factor of the current metric, making it asymmetric. At 0 the metric is
     * symmetric; at 0.5 the features the target has beyond the query no longer count.
     *
     * @param asymmetryFactor the asymmetry factor, from 0 to 0.5
     */
    public void setAsymmetryFactor(float asymmetryFactor) {
        Metric m = current();
        m.asymmetryFactor = asymmetryFactor;
        m.element.addAttribute("AsymmetryFactor", format(asymmetryFactor));
    }

    /**
     * @return true if the current metric gives values between 0 and 1
     */
    public boolean isNormalized() {
        return current().normalized;
    }

    /**
     * @param normalized true to make the current metric give values between 0 and 1
     */
    public void setNormalized(boolean normalized) {
        Metric m = current();
        m.normalized = normalized;
        m.element.addAttribute("Normalized", Boolean.toString(normalized));
    }

    /**
     * Sets the descriptor scaled metrics are scaled with, typically a hypothesis of the actives.
     * Its Euclidean norm divides scaled dissimilarities.
     *
     * @param hypothesis the scaling descriptor
     */
    public void setScalingHypothesis(MolecularDescriptor hypothesis) {
        float[] h = hypothesis.toFloatArray();
        double sum = 0;
        for (float v : h) {
            // v * v is a float product; only the sum is kept in double.
            sum += v * v;
        }
        // An all-zero or empty hypothesis gives norm 1, so scaled values are not divided by zero.
        // Example: values 3 and 4 give 5.
        scalingNorm = sum > 0 ? (float) Math.sqrt(sum) : 1;
    }

    /**
     * Sets the number of fraction digits of the numbers written into the configuration and of
     * {@link #getDecForm()}.
     *
     * @param precision the number of fraction digits
     */
    public void setOutputPrecision(int precision) {
        outputPrecision = precision;
    }

    /**
     * @return a formatter writing numbers with the output precision
     */
    public DecimalFormat getDecForm() {
        // Locale.US keeps the decimal point a period whatever the default locale, so
        // Float.parseFloat can read the written attributes back. Example at precision 2: 0.4 is
        // written 0.40.
        DecimalFormat f = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
        f.setMaximumFractionDigits(outputPrecision);
        f.setMinimumFractionDigits(outputPrecision);
        return f;
    }

    /**
     * Gives the screening configuration with only the selected metric elements, e.g. the
     * parametrized metric of one name.
     *
     * @param elementName name of the elements to select from
     * @param attributeName the attribute to compare
     * @param value the value the attribute must have
     * @return the <code>ScreeningConfiguration</code> element as XML text
     */
    public String getScreeningConfigurationString(String elementName, String attributeName, String value) {
        initParameters();
        Element screening = screening(document);
        if (screening == null) {
            // Without a screening configuration an empty element is returned, not null.
            return "<" + SCREENING_CONFIGURATION + "/>";
        }
        // Working on a copy leaves the configuration itself unchanged.
        Element copy = screening.createCopy();
        removeOthers(copy, elementName, attributeName, value);
        return copy.asXML();
    }

    private static void removeOthers(Element e, String elementName, String attributeName, String value) {
        // Iterates over a snapshot because detach changes the element's list of children.
        for (Element child : new ArrayList<Element>(e.elements())) {
            // An element of the selected name is removed when its attribute differs or is missing,
            // and a kept one is not searched further. Elements of other names are searched
            // recursively.
            if (child.getName().equals(elementName) && !value.equals(child.attributeValue(attributeName))) {
                child.detach();
            } else {
                removeOthers(child, elementName, attributeName, value);
            }
        }
    }

    /**
     * @return the ScreeningConfiguration element of the document: the root or a child of it
     */
    private static Element screening(Document doc) {
        Element root = doc.getRootElement();
        // A document read by itself may have ScreeningConfiguration as its root, so the root is
        // checked before its children.
        return SCREENING_CONFIGURATION.equals(root.getName()) ? root : root.element(SCREENING_CONFIGURATION);
    }

    /**
     * @return the ParametrizedMetrics element of the document, or null
     */
    private static Element metricList(Document doc) {
        Element screening = screening(doc);
        return screening == null ? null : screening.element(PARAMETRIZED_METRICS);
    }

    /**
     * @return the configuration as XML text
     */
    @Override
    public String toString() {
        initParameters();
        return document.asXML();
    }

    /**
     * @return the number of parametrized metrics
     */
    int getNumberOfMetrics() {
        return metrics.size();
    }

    /**
     * @param index index of a parametrized metric
     * @return the metric
     */
    Metric getMetric(int index) {
        if (index < 0 || index >= metrics.size()) {
            throw new IllegalArgumentException("No parametrized metric with index " + index);
        }
        return metrics.get(index);
    }

    /**
     * @param name name of a parametrized metric, compared ignoring case
     * @return its index, or -1
     */
    int indexOfMetric(String name) {
        for (int i = 0; i < metrics.size(); i++) {
            if (metrics.get(i).name.equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the norm scaled metrics are divided by
     */
    float getScalingNorm() {
        return scalingNorm;
    }

    /**
     * The weight of each cell of a descriptor of the given length for a weighted metric. This
     * class uses the weights as they are; subclasses expand grouped weights.
     *
     * @param m the metric
     * @param length the number of descriptor cells
     * @return one weight for each cell, or null for an unweighted metric
     */
    float[] getCellWeights(Metric m, int length) {
        if (m.weights == null) {
            return null;
        }
        // A weight count that differs from the descriptor length is rejected; for example, 3
        // weights for a 512-cell descriptor throw.
        if (m.weights.length != length) {
            throw new IllegalArgumentException("Metric " + m.name + " has " + m.weights.length
                    + " weights, " + length + " expected");
        }
        // Returned as stored, not copied.
        return m.weights;
    }

    private Metric current() {
        // Reads the defaults when nothing was read, so the accessors work on a new object;
        // getMetric throws when the list is empty.
        initParameters();
        return getMetric(currentMetricIndex);
    }

    private String format(float value) {
        return getDecForm().format(value);
    }

    /**
     * Reads an attribute as a float.
     *
     * @param e the element
     * @param name the attribute
     * @param def the value if the attribute is missing
     * @return the value
     * @throws MDParametersException if the value is not a number
     */
    static float floatAttribute(Element e, String name, float def) throws MDParametersException {
        String s = e.attributeValue(name);
        // A blank attribute counts as missing, and surrounding whitespace is ignored.
        if (s == null || s.trim().isEmpty()) {
            return def;
        }
        try {
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException ex) {
            throw new MDParametersException("Invalid number in attribute " + name + ": " + s);
        }
    }

    /**
     * Reads an attribute as an integer.
     *
     * @param e the element
     * @param name the attribute
     * @param def the value if the attribute is missing
     * @return the value
     * @throws MDParametersException if the value is not an integer
     */
    static int intAttribute(Element e, String name, int def) throws MDParametersException {
        String s = e.attributeValue(name);
        if (s == null || s.trim().isEmpty()) {
            return def;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            throw new MDParametersException("Invalid integer in attribute " + name + ": " + s);
        }
    }

    /**
     * A parametrized metric, read from its <code>ParametrizedMetric</code> element. Changes are
     * written back to the element.
     */
    static final class Metric {
        final Element element;
        final String name;
        final String type;
        float threshold;
        float[] weights;
        boolean cellwise;
        float scaleFactor;
        float asymmetryFactor;
        boolean normalized;

        Metric(Element e) throws MDParametersException {
            element = e;
            type = e.attributeValue("Metric");
            // Metric is the only required attribute; every other one has a default.
            if (type == null) {
                throw new MDParametersException("Missing Metric attribute of a ParametrizedMetric");
            }
            String n = e.attributeValue("Name");
            // A metric without Name is named after its base metric.
            name = n == null ? type : n;
            threshold = floatAttribute(e, "Threshold", DEFAULT_THRESHOLD);
            scaleFactor = floatAttribute(e, "ScaleFactor", Float.NaN);
            asymmetryFactor = floatAttribute(e, "AsymmetryFactor", Float.NaN);
            // parseBoolean gives false for a missing attribute and for any text other than true,
            // ignoring case.
            normalized = Boolean.parseBoolean(e.attributeValue("Normalized"));
            cellwise = Boolean.parseBoolean(e.attributeValue("CellwiseWeights"));
            String w = e.attributeValue("Weights");
            // Weights are split on whitespace. An empty attribute gives a zero-length array, which
            // still counts as weighted.
            if (w != null) {
                StringTokenizer st = new StringTokenizer(w);
                weights = new float[st.countTokens()];
                try {
                    for (int i = 0; i < weights.length; i++) {
                        weights[i] = Float.parseFloat(st.nextToken());
                    }
                } catch (NumberFormatException ex) {
                    throw new MDParametersException("Invalid weights of metric " + name + ": " + w);
                }
            }
        }
    }
}
