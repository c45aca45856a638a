/*
 * Configures Markush descriptors from XML given as the built-in default, a file or a string. While
 * the document is processed, the `Parameters` element is located and its `Type` and `Config`
 * attributes are handed to a factory that builds the screen handler that `MarkushDescriptor` reads
 * directly. Each constructor first creates the embedded descriptor, then loads the XML where one
 * is given, then sets up parameters and the generator, and resets the metric index to 0.
 * `readValues` dereferences `parameters`, which only `processDocument(true)` assigns.
 */
package beldetia.descriptors;

import beldetia.jchem.version.JChemVersionInfo;
import beldetia.sss.screen.MarkushScreenHandler;
import beldetia.sss.screen.MarkushScreenHandlerFactoryImpl;

import java.io.File;

import org.dom4j.Element;

/**
 * {@link beldetia.descriptors.MarkushDescriptorParameters} defines the  parameters for {@link
 * beldetia.descriptors.MarkushDescriptor}.
 * <p/>
 * The default XML configuration of {@link beldetia.descriptors.MarkushDescriptorParameters}
 * (the <code>Version</code> attribute is the JChem table version):
 * <pre>
 * {@code
 * <MarkushDescriptorConfiguration Version="1.0" schemaLocation="">
 *  <Parameters Type="AtomStat" Config="" Version="..."/>
 *  <StandardizerConfiguration Version="0.1">
 *     <Actions>
 *         <Aromatize ID="aromatize" Type="basic"/>
 *         <RemoveExplicitH ID="RemoveExplicitH" Groups="target" />
 *     </Actions>
 *   </StandardizerConfiguration>
 *   <ScreeningConfiguration>
 *       <ParametrizedMetrics>
 *           <ParametrizedMetric Name="Screen" ActiveFamily="Generic" Metric="Screen" Threshold="0.5" />
 *        </ParametrizedMetrics>
 *    </ScreeningConfiguration>
 * </MarkushDescriptorConfiguration>
 * }
 * </pre>
 */
public class MarkushDescriptorParameters extends MDParameters {

    /**
     * Shared by the full default document below and by `getDefaultStandardizerConfiguration`, so
     * both always return the same actions.
     */
    private static final String DEFAULT_STANDARDIZER_XML_CONFIG =
            "    <StandardizerConfiguration Version=\"0.1\">\n" +
            "        <Actions>\n" +
            "            <Aromatize ID=\"aromatize\" Type=\"basic\"/>\n" +
            "            <RemoveExplicitH ID=\"RemoveExplicitH\" Groups=\"target\"/>\n" +
            "        </Actions>\n" +
            "    </StandardizerConfiguration>\n";
    /**
     * The three placeholders of the `Parameters` element are filled once, at class load, with type
     * "AtomStat", an empty `Config` and the table version from the version-info class.
     */
    private static final String DEFAULT_XML_CONFIG = String.format("" +
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                    "<MarkushDescriptorConfiguration Version=\"1.0\" schemaLocation=\"\">\n" +
                    "    <Parameters Type=\"%s\" Config=\"%s\" Version=\"%s\"/>\n" +
                    DEFAULT_STANDARDIZER_XML_CONFIG +
                    "    <ScreeningConfiguration>\n" +
                    "       <ParametrizedMetrics>\n" +
                    "            <ParametrizedMetric Name=\"Screen\" ActiveFamily=\"Generic\"\n" +
                    "                 Metric=\"Screen\" Threshold=\"0.5\"/>\n" +
                    "       </ParametrizedMetrics>\n" +
                    "    </ScreeningConfiguration>\n" +
                    "</MarkushDescriptorConfiguration>\n",
            "AtomStat",
            "",
            JChemVersionInfo.getJChemTableVersion());

    /**
     * The <code>Parameters</code> element of the configuration document.
     */
    private Element parameters = null;

    /**
     * Package-private so `MarkushDescriptor` can read it; null until `readValues` runs, and
     * replaced on every later read.
     */
    MarkushScreenHandler screenHandler;

    /**
     * `initGenerator` only assigns a new generator, but its checked exception is wrapped as
     * `IllegalStateException` because this constructor declares none.
     */
    public MarkushDescriptorParameters() {
        this.initEmbeddedMD();
        this.initParameters();
        try {
            this.initGenerator();
        } catch (MDParametersException e) {
            throw new IllegalStateException(e);
        }
        currentMetricIndex = 0;
    }

    /**
     * The file is read before `initParameters` and `initGenerator`, and read errors propagate as
     * `MDParametersException`.
     */
    public MarkushDescriptorParameters(final File configFile) throws MDParametersException {
        this.initEmbeddedMD();
        readFromXmlFile(configFile, false, true);
        this.initParameters();
        this.initGenerator();
        currentMetricIndex = 0;
    }

    /**
     * Same order as the file constructor, but the XML comes from the string.
     */
    public MarkushDescriptorParameters(final String XMLconfig) throws MDParametersException {
        this.initEmbeddedMD();
        readFromXmlString(XMLconfig, false, true);
        this.initParameters();
        this.initGenerator();
        currentMetricIndex = 0;
    }

    /**
     * A new factory is created per call, and the new handler replaces any previous one.
     */
    private void initScreenHandler(final String screenType,
                                   final String screenConfig) {
        screenHandler = new MarkushScreenHandlerFactoryImpl().constructScreenHandler(screenType, screenConfig);
    }

    @Override
    public void fromString(String parameterString) throws MDParametersException {
        // The generator is recreated after the new settings are parsed.
        super.fromString(parameterString);
        this.initGenerator();
    }

    @Override
    public void fromFile(File parameterFile) throws MDParametersException {
        // Same as `fromString`, but the settings come from a file.
        super.fromFile(parameterFile);
        this.initGenerator();
    }

    protected final void initGenerator() throws MDParametersException {
        generator = new MarkushDescriptorGenerator();
    }

    /**
     * The embedded descriptor has no parameters of its own.
     */
    protected final void initEmbeddedMD() {
        md = new MarkushDescriptor();
    }

    @Override
    public String getDefaultDocumentFrame() {
        // The full default document, with the version-filled `Parameters` element.
        return DEFAULT_XML_CONFIG;
    }

    /**
     * Gives back the XML representation of the standardization actions. The only values set to their defaults.
     *
     * @return Gives back the XML representation of the standardization actions, in which the only values set
     * to their defaults.
     */
    public static String getDefaultStandardizerConfiguration() {
        return DEFAULT_STANDARDIZER_XML_CONFIG;
    }

    @Override
    protected void processDocument(boolean all) throws MDParametersException {
        // The version check on the root element runs before anything is read from the document.
        checkDocumentVersion("MarkushDescriptorConfiguration", JChemVersionInfo.getVersion());
        // The element is located only when all values are processed, and a missing one stops
        // processing with an `MDParametersException`.
        if (all) {
            parameters = (Element) document.selectSingleNode("//MarkushDescriptorConfiguration/Parameters");
            if (parameters == null) {
                throw new MDParametersException("MarkushDescriptor configuration error: missing <Parameters>");
            }
        }
        // The superclass processing runs only after `parameters` is set, since `readValues` needs
        // it.
        super.processDocument(all);
    }

    @Override
    protected void readValues(boolean all) throws MDParametersException {
        super.readValues(all);

        // A missing `Type` or `Config` attribute is passed to the factory as an empty string,
        // never as null.
        String type = this.parameters.attributeValue("Type");
        if (type == null) {
            type = "";
        }
        String config = this.parameters.attributeValue("Config");
        if (config == null) {
            config = "";
        }
        this.initScreenHandler(type, config);
    }

}
