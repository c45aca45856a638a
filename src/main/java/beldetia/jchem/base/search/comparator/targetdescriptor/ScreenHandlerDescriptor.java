package beldetia.jchem.base.search.comparator.targetdescriptor;

/**
 * Screening data of a target: its screen descriptor.
 */
public interface ScreenHandlerDescriptor {

    /**
     * @return the screen descriptor, or null if the target has none
     */
    byte[] getScreenDescriptor();
}
