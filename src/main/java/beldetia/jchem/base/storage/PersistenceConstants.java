package beldetia.jchem.base.storage;

import beldetia.sss.search.extended.util.StandardizerUtil;
import beldetia.standardizer.configuration.StandardizerConfiguration;

/**
 * Definition of persistent constants.
 */
public interface PersistenceConstants {

    /**
     * The default standardizer configuration XML.
     */
    String DEFAULT_STANDARDIZER_CONFIG_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<StandardizerConfiguration Version =\"1.0\">\n" +
            "\t<Actions>\n" +
            "\t\t<Aromatize ID=\"aromatize\" Type=\"general\"/>\n" +
            "\t\t<RemoveExplicitH ID=\"removeexplicith\"/>\n" +
            "\t</Actions>\n" +
            "</StandardizerConfiguration>";

    /**
     * The default standardizer configuration instance.
     */
    StandardizerConfiguration DEFAULT_STANDARDIZER_CONFIG = StandardizerUtil.DEFAULT_STANDARDIZER_CONFIG;
}
