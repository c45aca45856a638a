package beldetia.descriptors;

import java.io.File;
import java.io.Reader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Reads XML documents with external entities and DTD loading switched off, so a configuration
 * file cannot make the parser read other files or the network.
 */
public final class SafeXmlReader {

    /**
     * The shared reader.
     */
    public static final SafeXmlReader INSTANCE = new SafeXmlReader();

    private SafeXmlReader() {
    }

    /**
     * Reads an XML file.
     *
     * @param fileName path of the file
     * @return the document
     * @throws DocumentException if the file cannot be read or parsed
     * @throws SAXException if the parser cannot be set up safely
     */
    public Document readXml(String fileName) throws DocumentException, SAXException {
        // The file path is opened as given; only entity and DTD resolution is blocked.
        return createReader().read(new File(fileName));
    }

    /**
     * Reads XML text.
     *
     * @param xml the XML text
     * @return the document
     * @throws DocumentException if the text cannot be parsed
     * @throws SAXException if the parser cannot be set up safely
     */
    Document readXml(Reader xml) throws DocumentException, SAXException {
        return createReader().read(xml);
    }

    /**
     * Each read gets a fresh reader with these settings.
     */
    private static SAXReader createReader() throws SAXException {
        SAXReader reader = new SAXReader();
        // Any DOCTYPE is rejected outright, which also prevents internal entity expansion.
        // setFeature throws SAXException if the parser lacks a feature, so reading fails rather
        // than proceeding without it.
        reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        reader.setIncludeExternalDTDDeclarations(false);
        // Backstop: any entity that still reaches resolution fails the parse.
        reader.setEntityResolver((publicId, systemId) -> {
            throw new SAXException("External entities are not allowed: " + systemId);
        });
        return reader;
    }
}
