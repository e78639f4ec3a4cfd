/*
 * Lists the selectable multiple-testing corrections; toString returns each constant's display
 * label.
 */
package edu.mitetix.compbio.stat;

/**
 * Multiple testing correction 
 *
 */
public enum MultipleTestingCorrection {
  BONFERRONI_CORRECTION("Bonferroni correction"),
  FDR                  ("FDR"),
  NO_CORRECTION        ("No correction");

  private String label = "";
  private MultipleTestingCorrection(String label) {
    this.label = label;
  }
  public String toString() {
    return label;
  }

}
