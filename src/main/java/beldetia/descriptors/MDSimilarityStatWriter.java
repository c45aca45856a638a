package beldetia.descriptors;

import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Object of this class write statistics on the result of a
 * {@link MDSimilarity} comparison to an output stream.
 */

public class MDSimilarityStatWriter extends MDSimilarityResultWriter {
	private static final int DEFAULT_OUTPUT_PRECISION = 2;
	private static final String separator = "\t";
	
	private final NumberFormat decimalForm;
	
	private boolean printId = false;
	private boolean printNaturalId = false;
	private String naturalIdName = "ID";
	private float[][] d1 = null;
	private float[][] d2 = null;

	/**
	 * Creates a descriptor set writer. The descriptor
	 * sets will be written to the specified
	 * output stream. The default print precision
	 * of 2 is used. 
	 * @param output stream to write the descriptor sets.
	 */
	public MDSimilarityStatWriter(PrintStream output) {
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
   public MDSimilarityStatWriter(PrintStream output, int precision) {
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
		// The settings apply only when the platform returns a DecimalFormat. The separator is
		// changed on a copy of the symbols, so it has no effect on the formatter.
		if (decimalForm instanceof DecimalFormat) {
			decimalForm.setMinimumFractionDigits(precision);
			decimalForm.setMaximumFractionDigits(precision);
			decimalForm.setGroupingUsed(false);
			((DecimalFormat) decimalForm).getDecimalFormatSymbols().setDecimalSeparator('.');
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

	public void setD1D2(float[][] d1, float[][]d2) {
		this.d1 = d1;
		this.d2 = d2;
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
		naturalIdName = idName;
	}

	/**
	 * Opens the descriptor set writer.
	 * After opening the descriptor sets can be writen
	 * one-by-one.
	 */
	@Override
	public void open(MDSimilarity cdSimilarity) {
		super.open(cdSimilarity);
		if (printId) {
			output.print("id");
		}

		if (printNaturalId) {
			if (printId) {
				output.print(separator);
			}
			output.print(naturalIdName);
		}
		int nQueries = similarity.getNrOfQueries();
		// Query 0 is used as the template for the headers, so at least one query must exist.
		// Otherwise getQuery throws.
		MDSet sample = similarity.getQuery(0);
		createLabels(sample);

		int pi = 0;
		for (int q = 0; q < nQueries; q++) {
			for (int d = 0; d < sample.size(); d++) {
				MolecularDescriptor descr = sample.getDescriptor(d);
				for (int m = 0; m < descr.getNumberOfMetrics(); m++) {
					if (!similarity.isUsedMetric(d, m)) {
						continue;
					}
					// This loop is always component-wise. In overall mode createLabels gives one
					// label per query, so printing stops once the label list is used up.
					if (pi < labels.size()) {
						output.print("\t" + labels.get(pi++));
					}
				}
			}
		}
		output.println();
	}

	/**
	 * Writes statistics for each pair of queries where the
	 * target's dissimilarities to the queries compare to the
	 * dissimilarity between the two queries as checked below.
	 * @param descr descriptor set of a molecule
	 * @param passed whether the molecule passed the screening
	 */
	@Override
	public void write(MDSet descr, boolean passed) {
		for (int q1 = 0; q1 < similarity.getNrOfQueries(); q1++) {
			// These metric indexes must match the ones openWriters used to fill d1 and d2.
			int m1 = 1;
			int m2 = 2;
			
			float d1tq1 = similarity.getDissimilarityCoeff(q1, 0, m1);
			
			for (int q2 = 0; q2 < q1; q2++) {
				float d1tq2 = similarity.getDissimilarityCoeff(q2, 0, m1);
				// The query pair's first-measure distance exceeds the target's distance to either
				// query. Coefficients of -1, left uncomputed in overall mode, make this test true.
				if (d1[q1][q2] > d1tq1 || d1[q1][q2] > d1tq2) {

					float d2tq1 = similarity.getDissimilarityCoeff(q1, 1, m2);
					float d2tq2 = similarity.getDissimilarityCoeff(q2, 1, m2);
					if (d2[q1][q2] < d2tq1 && d2[q1][q2] < d2tq2) {
						output.print(descr.getId() + " " + q1 + " " + q2 + " ");
						output.print(d1tq1);
						output.print(' ');
						output.print(d1tq2);
						output.print(' ');						
						output.print(d1[q1][q2]);
						output.print("   ");
						output.print(d2tq1);
						output.print(' ');
						output.print(d2tq2);
						output.print(' ');
						output.print(d2[q1][q2]);
						output.print(' ');
						// A second-measure coefficient of 0 makes these float divisions give
						// Infinity or NaN, not an exception.
						output.print(d1tq1 / d2tq1);
						output.print(' ');
						output.print(d1tq2 / d2tq2);
						output.print(' ');
						output.print(d1[q1][q2] / d2[q1][q2]);
						output.print("   ");
						output.print(d1[q1][q2] / d2[q1][q2] / (d1tq1 / d2tq1));
						output.print(' ');
						output.print(d1[q1][q2] / d2[q1][q2] / (d1tq2 / d2tq2));
						output.print(' ');
						output.println();
					}
				}
			}
		}
		
	}

	/**
	 * Close the descriptor set writer.
	 */
	@Override
	public void close() {
		// The closing marker is written before the stream is closed.
		output.println("End of table");
		output.close();
	}
	
}
