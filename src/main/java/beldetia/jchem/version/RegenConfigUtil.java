package beldetia.jchem.version;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Gives the regeneration rules: for each table layout version (<code>version</code> elements
 * with an <code>id</code>), the conditions under which an older table must be regenerated.
 */
public final class RegenConfigUtil {

    /**
     * The rules of this program: the first table layout version has no predecessor, so no table
     * needs regeneration.
     */
    private static final String DEFAULT_CONFIG = "<regeneration/>";

    private RegenConfigUtil() {
    }

    /**
     * Parses the regeneration rules.
     *
     * @param config the rules as XML text, or <code>null</code> for the program's own rules
     * @return the rules document
     * @throws IllegalArgumentException if the text is not well-formed XML
     */
    public static Document getXml(String config) {
        // Only null selects the built-in rules, which name no version.
        String xml = config == null ? DEFAULT_CONFIG : config;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Any document with a DOCTYPE is rejected, so no entity is declared or loaded. A
            // parser lacking this feature makes setFeature fail, which also ends as
            // IllegalArgumentException.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new IllegalArgumentException("Invalid regeneration configuration: " + e.getMessage(), e);
        }
    }
}
