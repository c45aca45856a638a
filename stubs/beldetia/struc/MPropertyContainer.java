/*
 * Stand-in for the chemistry toolkit's property container of a molecule (not part of this
 * program).
 */
package beldetia.struc;

import java.util.Map;

/**
 * A view of the named properties of a molecule.
 */
public class MPropertyContainer {

    private final Map<String, Object> properties;

    MPropertyContainer(Map<String, Object> properties) {
        this.properties = properties;
    }

    /** @return the property names, in the order they were set */
    public String[] getKeys() {
        return properties.keySet().toArray(new String[0]);
    }
}
