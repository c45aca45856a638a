/*
 * Supplies a new, parameterless `MarkushDescriptor` on each call, typed as `MolecularDescriptor`.
 */
package beldetia.descriptors;

/**
 * Instantiates {@link beldetia.descriptors.MarkushDescriptor}-s.
 */
public class MarkushDescriptorFactoryImpl implements MarkushDescriptorFactory {

    public MolecularDescriptor createMarkushDescriptor() {
        return new MarkushDescriptor();
    }

}
