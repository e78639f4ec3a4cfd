/*
 * Fills the TrivialDataset feature map from a name-to-value map, giving each genome feature whose
 * name is a key that value as a double.
 */
package edu.mitetix.compbio.geneorder;

import edu.stanford.genomics.domain.Feature;

import java.util.HashMap;
import java.util.Map;

/**
 * A dataset that takes the values of its features from a given
 * feature-name-to-value map.
 */
public class SimpleValuesDataset extends TrivialDataset {

  private Map<String, Float> _valueMap = null;

  /**
   * genome must be set before initializeValues, which reads it.
   */
  public SimpleValuesDataset(Map<String, Float> _valueMap, String name, SysbioAnnotatedGenome genome) {
    this.genome = genome;
    this.name = name;
    this._valueMap = _valueMap;
    initializeValues();
  }

  @Override
  public void initializeValues() {
    map = new HashMap<>();
    for (SysbioChromosome ch : genome.getChromosomes()) {
      for (Feature f : ch.getFeatures()) {
        // Skipping absent names avoids unboxing a null value.
        if (!_valueMap.containsKey(f.getName())) continue;
        map.put(f, _valueMap.get(f.getName()).doubleValue());
      }
    }
  }
}
