package beldetia.descriptors;

import com.beldetia.common.annotations.PublicApi;

import java.util.ArrayList;
import java.util.List;

/**
 * This class wraps an array MDSet objects.
 *
 */
@PublicApi
public class MDArrayReader extends MDReader {

    private MDSet[] elements = null;
    private int nextElement = 0;

    /**
     * The given array is stored in the MDArrayReader and the object returned by
     * getMDSet() is used in the next() method as a data source.
     * @param elements  this list is the data source.
     */
    public MDArrayReader(MDSet[] elements) {
        this.elements = elements;
        nextElement = 0;
    }

    /**
     * The input MDReader is read completely and the result is stored internally. The
     * object returned by the getMDSet() method of the input reader is used as the
     * result object.
     *
     * @param reader the input MDReader
     * @throws MDReaderException if reading the input reader throws the exception.
     * @see beldetia.descriptors.MDArrayReader#MDArrayReader(MDSet[])
     */
    public MDArrayReader(MDReader reader) throws MDReaderException {
        List<MDSet> readerElements = new ArrayList<MDSet>();
        // Cloning is forced while draining so each stored set is a separate object instead of the
        // reader's reused one; the caller's setting is restored afterwards.
        boolean wasCloned = reader.getCloneResult();
        reader.setCloneResult(true);
        for (MDSet element = reader.next(); element != null; element=reader.next()) {
            readerElements.add(element);
        }
        reader.setCloneResult(wasCloned);
        elements = new MDSet[readerElements.size()];
        for (int i = 0; i < elements.length; i++) {
            elements[i] = readerElements.get(i);
        }
        // Reuses the input reader's template set and clone flag, so next() produces objects of the
        // same shape.
        mdSet = reader.mdSet;
        nextElement = 0;
        cloneResult = reader.cloneResult;
   }

    public void reset() throws MDReaderException {
        super.reset();
        nextElement = 0;
    }

    public MDSet next() throws MDReaderException {
        // The id is set and advanced before the end check, so each call past the end still
        // increments id when ids are generated.
        MDSet mds = (cloneResult) ? (MDSet) mdSet.clone() : mdSet;
        mds.setId(id);
        if (generateId) {
            id++;
        }
        if (nextElement == elements.length) {
            return null;
        } else {
            // Copies the stored descriptors into the template; without cloning, every returned set
            // is the same object overwritten by the next call.
            MDSet toCopy = elements[nextElement++];
            for (int index = 0; index < toCopy.size(); index++) {
                mds.setDescriptor(index, toCopy.getDescriptor(index));
            }
            return mds;
        }
    }

    public int size() {
        return elements.length;
    }

    /**
     * Only rewinds; the stored array is kept, so reading can start again.
     */
    public void close() throws MDReaderException {
        nextElement = 0;
    }

}
