/*
 * Stand-in for the chemistry toolkit's structure standardizer (not part of this program): reads
 * a configuration (XML or action string) and applies its actions with CDK.
 */
package beldetia.standardizer;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import beldetia.standardizer.actions.MapReactionAction;
import beldetia.standardizer.configuration.StandardizerConfiguration;
import beldetia.struc.Molecule;

/**
 * Applies the actions of a configuration to molecules.
 * <p>
 * A configuration is either XML, whose {@code Actions} element lists one element per action
 * ({@code <Aromatize ID="aromatize"/>}, {@code <RemoveExplicitH ID="removeexplicith"/>}, ...),
 * or an action string: action names separated by {@code ..}, each optionally followed by
 * {@code :options} (e.g. {@code aromatize..removeexplicith}). Known actions (case and
 * punctuation do not matter): Aromatize, Dearomatize, RemoveExplicitH, AddExplicitH, Clean
 * (2D coordinates), Neutralize, StripSalts / KeepLargestFragment / RemoveFragment (keep the
 * largest fragment) and MapReaction.
 */
public class Standardizer {

    private final StandardizerConfiguration configuration;

    /**
     * @param config the configuration, XML or action string
     * @throws IllegalArgumentException if the configuration is empty or names an unknown action
     */
    public Standardizer(String config) {
        this(parse(config));
    }

    /**
     * @param configuration the configuration
     */
    public Standardizer(StandardizerConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("No standardizer configuration");
        }
        this.configuration = configuration;
    }

    /**
     * A standardizer with the same configuration (actions hold no state, so they are shared).
     *
     * @param other the standardizer to copy
     */
    public Standardizer(Standardizer other) {
        this(other.configuration);
    }

    /** @return the configuration */
    public StandardizerConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Applies the actions in order.
     *
     * @param mol the molecule, changed in place
     * @throws IllegalArgumentException if an action fails on the molecule
     */
    public void standardize(Molecule mol) {
        for (StandardizerAction action : configuration.getActions()) {
            action.standardize(mol);
        }
    }

    private static StandardizerConfiguration parse(String config) {
        if (config == null || config.trim().isEmpty()) {
            throw new IllegalArgumentException("Empty standardizer configuration");
        }
        String text = config.trim();
        List<StandardizerAction> actions = new ArrayList<>();
        if (text.startsWith("<")) {
            NodeList found = readXml(text).getElementsByTagName("Actions");
            if (found.getLength() == 0) {
                throw new IllegalArgumentException("No Actions element in standardizer configuration");
            }
            for (Node n = found.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    Element e = (Element) n;
                    String id = e.getAttribute("ID");
                    actions.add(createAction(e.getTagName(), id.isEmpty() ? e.getTagName() : id));
                }
            }
        } else {
            for (String token : text.split("\\.\\.")) {
                String name = token.trim();
                if (name.isEmpty()) {
                    continue;
                }
                int colon = name.indexOf(':');
                actions.add(createAction(colon < 0 ? name : name.substring(0, colon), name));
            }
        }
        return new StandardizerConfiguration(actions, config);
    }

    private static Document readXml(String text) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // report errors through the exception only, not on the console
            builder.setErrorHandler(new DefaultHandler());
            return builder.parse(new InputSource(new StringReader(text)));
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new IllegalArgumentException("Invalid standardizer configuration: " + e.getMessage(), e);
        }
    }

    private static StandardizerAction createAction(String name, String id) {
        switch (name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "")) {
            case "aromatize":
            case "aromatise":
                return new CdkAction(id, CdkAction.Kind.AROMATIZE);
            case "dearomatize":
            case "dearomatise":
            case "kekulize":
                return new CdkAction(id, CdkAction.Kind.DEAROMATIZE);
            case "removeexplicith":
            case "removeexplicithydrogens":
            case "removeh":
                return new CdkAction(id, CdkAction.Kind.REMOVE_EXPLICIT_H);
            case "addexplicith":
            case "addexplicithydrogens":
            case "addh":
                return new CdkAction(id, CdkAction.Kind.ADD_EXPLICIT_H);
            case "clean":
            case "clean2d":
                return new CdkAction(id, CdkAction.Kind.CLEAN);
            case "neutralize":
            case "neutralise":
                return new CdkAction(id, CdkAction.Kind.NEUTRALIZE);
            case "stripsalts":
            case "keeplargestfragment":
            case "removefragment":
            case "keeplargest":
                return new CdkAction(id, CdkAction.Kind.KEEP_LARGEST_FRAGMENT);
            case "mapreaction":
            case "map":
                return new MapReactionAction(id);
            default:
                throw new IllegalArgumentException("Unknown standardizer action: " + name);
        }
    }
}
