package beldetia.descriptors;

import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

/**
 * Object of this class write the result of a
 * {@link MDSimilarity} to an output pane.
 */

public class MDSimilarityTableWriter extends MDSimilarityResultWriter {
	private static final int DEFAULT_OUTPUT_PRECISION = 2;
	private static final String separator = "\t";
	
	private final NumberFormat decimalForm;
	
	private boolean printId = false;
	private boolean printNaturalId = false;
	private String naturalIdName = "ID";

	/**
	 * Creates a descriptor set writer. The descriptor
	 * sets will be written to the specified
	 * output stream. The default print precision
	 * of 2 is used. 
	 * @param output stream to write the descriptor sets.
	 */
	public MDSimilarityTableWriter(PrintStream output) {
		super();
		this.output = output;
		decimalForm = NumberFormat.getInstance();
		setPrecision(DEFAULT_OUTPUT_PRECISION);
	}
    
   /**
     * Creates a descriptor set writer. The descriptor
     * sets will be written to the specified
     * output stream. The print precision is defined
     * by the user.
     * @param output stream to write the descriptor sets.
     * @param precision number of digits printed after decimal point
     */
   public MDSimilarityTableWriter(PrintStream output, int precision) {
      super();
      this.output = output;
      decimalForm = NumberFormat.getInstance();
      setPrecision(precision);
   }
   
   
   /**
    * Sets the output precision of the descriptors.
    * @param precision number of digits after
    * decimal point
    */
   public void setPrecision(int precision) {
   	if (decimalForm instanceof DecimalFormat) {
   	   decimalForm.setMinimumFractionDigits(precision);
   	   decimalForm.setMaximumFractionDigits(precision);
   	   decimalForm.setGroupingUsed(false);
   	   DecimalFormatSymbols symbols = ((DecimalFormat) decimalForm).getDecimalFormatSymbols();
   	   symbols.setDecimalSeparator('.');
   	   ((DecimalFormat) decimalForm).setDecimalFormatSymbols(symbols);
   	}
   }

	
	/**
	 * Prints the id of the descriptor sets.
	 * The default is <code>false</code>.
	 * @param printId whether to print the id
	 */
	public void setPrintId(boolean printId) {
		this.printId = printId;
	}

	/**
	 * Prints the natural id of the descriptor sets.
	 * The default is <code>false</code>.
	 * @param printNaturalId whether to print the natural id
	 */
	public void setPrintNaturalId(boolean printNaturalId) {
		this.printNaturalId = printNaturalId;
	}
	
	/**
	 * Sets the header name of the natural id column
	 * @param idName the name of the natural id
	 */
	public void setNaturalIdName(String idName) {
		this.naturalIdName = idName;
	}
	
	/**
	 * Opens the descriptor set writer.
	 * After opening the descriptor sets can be writen
	 * one-by-one.
	 */
	@Override
	public void open(MDSimilarity cdSimilarity) {
		super.open(cdSimilarity);
		if (printId)
			output.print("id");

		if (printNaturalId) {
			if (printId)
				output.print(separator);
			output.print(naturalIdName);
		}
		int nQueries = similarity.getNrOfQueries();
		MDSet sample = similarity.getQuery(0);
		createLabels(sample);
	
		int pi = 0;
		for (int q = 0; q < nQueries; q++) {
			if (similarity.isComponentWise()) {
				for (int d = 0; d < sample.size(); d++) {
					MolecularDescriptor descr = sample.getDescriptor(d);
					for (int m = 0; m < descr.getNumberOfMetrics(); m++) {
						if (! similarity.isUsedMetric(d, m))
							continue;
						output.print("\t" + labels.get(pi++));
					}
				}				
			}
			else {
				// In overall mode there is one column per query.
				output.print("\t" + labels.get(pi++));				
			}
		}
		output.println();
	}
	
	/**
	 * Writes a descriptor set to the output if it passed. The 
	 * descriptor set must contain the same number
	 * and types of descriptors as the first descriptor
	 * written to the object. 
	 * @param descr descriptor set of a molecule
	 * @param passed whether the molecule passed the screening
	 */
	@Override
	public void write(MDSet descr, boolean passed) {
		if (passed) {
			if (printId)
				output.print(descr.getId());
			
			if (printNaturalId) {
				if (printId)
					output.print(separator);
				output.print(descr.getNaturalId());
			}
				
			for (int q = 0; q < similarity.getNrOfQueries(); q++) {
				if (similarity.isComponentWise()) {
					for (int d = 0; d < descr.size(); d++) {
						MolecularDescriptor descrComp = descr.getDescriptor(d);
						for (int m = 0; m < descrComp.getNumberOfMetrics(); m++) {
							if (! similarity.isUsedMetric(d, m))
								continue;
							output.print(separator);
							// Columns must be traversed in the same query, descriptor and
							// used-metric order as the header. Otherwise values land under the
							// wrong labels.
							output.print(decimalForm.format(similarity.getDissimilarityCoeff(q, d, m)));
						}
					}
				}
				else {
					output.print(separator);
					// The overall dissimilarity is stored only in cell [0][0].
					output.print(decimalForm.format(similarity.getDissimilarityCoeff(q, 0, 0)));
				}
			}
			output.println();
		}
		// Counts every target processed, not only the ones that passed.
		count();
	}

	/**
	 * Close the descriptor set writer.
	 */
	@Override
	public void close() {
		output.close();
	}
}
