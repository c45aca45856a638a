/*
 * Turns a hypothesis type name into a matching MDHypothesisGenerator, accepting each full name or
 * its three-letter short form. The main method builds a one-descriptor pharmacophore set from a
 * parameter file and reads a molecule file through MDFileReader. It passes each descriptor set it
 * reads to the chosen generator and then prints the hypothesis.
 */
package beldetia.descriptors;

import com.beldetia.common.annotations.PublicApi;
import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;

import java.io.File;

/**
 * Factory class for creating MDHypothesisGenerators by type.
 * 
 */
@PublicApi
public class MDHypothesisCreator {

  /**
   * These are the full names create accepts; the short forms "Min", "Avg" and "Med" are accepted
   * too but not listed here.
   */
  public static final String[] typeNames = { "Minimum", "Average", "Median" };
  public static final String defaultTypeName = "Minimum";

  public static MDHypothesisGenerator create(String hypothesisTypeName) {
    // Matching is case-sensitive, so "min" falls through to the IllegalArgumentException.
    if (hypothesisTypeName.equals("Minimum") || hypothesisTypeName.equals("Min")) {
      return new MDMinHypothesisGenerator();
    }
    else if (hypothesisTypeName.equals("Average") || hypothesisTypeName.equals("Avg")) {
      return new MDAvgHypothesisGenerator();
    }
    else if (hypothesisTypeName.equals("Median") || hypothesisTypeName.equals("Med")) {
      return new MDMedHypothesisGenerator();
    }
    throw new IllegalArgumentException("Unknown hypothesis type name");
  }


  /**
   * Reads pharmacophore fingerprints of the molecules in a file and prints the generated hypothesis.
   * @param args parameter file, molecule file, hypothesis type name
   */
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    @Deprecated(forRemoval = true)
    public static void main(String[] args) {
      
      try {
        MDSet ms = new MDSet(1);
        PFParameters par = new PFParameters(new File(args[0]));
        PharmacophoreFingerprint cfp = new PharmacophoreFingerprint(par); 
        ms.addDescriptor(cfp);
        MDFileReader r = new MDFileReader(args[1],ms);
        // With cloning off, next() refills and returns the same MDSet object each time.
        r.setCloneResult(false);
        MDHypothesisGenerator gen = MDHypothesisCreator.create(args[2]);
        // The loop ends when next() returns null at the end of the molecule file.
        for (ms=r.next();ms!=null;ms=r.next()) {
          System.out.println("read: "+ms.getDescriptor(0));
          gen.add(ms);
        }
        System.out.println(gen.generate().getDescriptor(0));
        System.out.println(gen.generate().getDescriptor(0).toDecimalString());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
}
