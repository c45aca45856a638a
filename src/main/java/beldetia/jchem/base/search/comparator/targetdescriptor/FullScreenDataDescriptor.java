package beldetia.jchem.base.search.comparator.targetdescriptor;

/**
 * All screening data of a target, so that any screen comparator can check it.
 */
public interface FullScreenDataDescriptor
        extends FingerprintWithRingInfoDescriptor, ScreenHandlerDescriptor, TautomerFragmentHashDescriptor {
}
