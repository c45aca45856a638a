/*
 * Abstract base for descriptor writers: subclasses give parameters per descriptor index, take
 * molecules through put, and are then closed.
 */
package beldetia.descriptors;

import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicApi;

@PublicApi
public abstract class MDWriter {
	protected String[] mdNames = null;
	
	/**
	 * Leaves mdNames null; only the other constructor sizes it to the descriptor count.
	 */
	protected MDWriter() {}
	
	protected MDWriter(int descriptorCount) {
		mdNames = new String[descriptorCount];
	}
	
	public abstract MDParameters getMDParameters(int descriptorIdx);
	
	public abstract void put(Molecule mol, int descriptorIndex) throws MDWriterException;
	
	public abstract void close()throws MDWriterException;
}
