package beldetia.descriptors;

import com.beldetia.common.annotations.PublicApi;

/**
 * An hypothesis generator is a molecular descriptor consumer which is able to generate a molecular
 * descriptor that represents the messages received by it. The generated molecular descriptor is
 * called the hypothesis of the messages received. 
 * 
 */
@PublicApi
public interface MDHypothesisGenerator {
  
  /**
   * Add a message to be integrated into the generating hypothesis
   */
  public void add(MDSet message);
  
  /**
   * Returns the generated hypothesis. The hypothesis generator may clear its content.
   */
  public MDSet generate();
  
  
  /**
   * Get an indentification name of the generator.
   */
  public String getTypeName();
}
