/*
 * Screens targets through a composite screen handler. It holds the query descriptor, the handler
 * and the screen options given at construction, and each check asks the handler whether the
 * target's descriptor is accepted.
 */
package beldetia.jchem.base.search.comparator;

import beldetia.jchem.base.search.comparator.targetdescriptor.ScreenHandlerDescriptor;
import beldetia.sss.screen.composite.CompositeScreenHandlerBytes;
import beldetia.sss.screen.options.ScreenOptions;

public class ScreenHandlerComparator implements ScreenComparator<ScreenHandlerDescriptor> {

    private final byte[] queryDescriptor;
    private final CompositeScreenHandlerBytes screenHandlerBytes;
    private final ScreenOptions screenOptions;

    public ScreenHandlerComparator(byte[] descriptor, CompositeScreenHandlerBytes handlerBytes, ScreenOptions options) {
        queryDescriptor = descriptor;
        screenHandlerBytes = handlerBytes;
        screenOptions = options;
    }

    @Override
    public boolean check(ScreenHandlerDescriptor screenHandlerDescriptor) {
        final byte[] targetDescr = screenHandlerDescriptor.getScreenDescriptor();
        // A target without a screen descriptor passes without consulting the handler. The handler
        // is only called when a descriptor is present.
        return targetDescr == null || screenHandlerBytes.accept(queryDescriptor, targetDescr, screenOptions);
    }
}
