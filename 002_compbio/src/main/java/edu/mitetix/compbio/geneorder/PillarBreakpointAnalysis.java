/*
 * Measures how well the order of neighbouring query-species genes is kept in the other species,
 * using the ortholog rows held by Pillars and each species' chromosome layout in GeneOrder.
 * filterWindowsByPillars first drops genes without a pillar, because Pillars.getOrthologs throws
 * for such genes. countBreakPoints sorts each adjacent gene pair, species by species, into intact,
 * broken or split across chromosomes. countContigLengths expands windows into ortholog
 * combinations and looks for the longest run of nearby genes. Both return three values laid out
 * like HEADERS, and _score decides what an intact pair adds.
 */
package edu.mitetix.compbio.geneorder;

import edu.mitetix.compbio.species.Species;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;

/**
*   Main class that actually calculate different measurements that are defined
* for pillars. For a given query set of genes, genes in this set that don't
* have pillars in the initial set can be removed before the measurements.
*/

public class PillarBreakpointAnalysis {

  //Possible score names
  final public static String RELATIVE_INTACT_SCORE = "Relative intact score";
  final public static String TOTAL_INTACT_SCORE = "Total intact score";
  //Current used score
  private String _score = RELATIVE_INTACT_SCORE;


  private Pillars _pillars;
  private GeneOrder[] _orders;


  public String[] HEADERS = {"WindowSize", "NOPillars", "NOBreakpoints"};
  private Random _rand = new Random();

  /**
   * A pair is scored only when more than this many species gave it a status, so the default of 1
   * needs at least two.
   */
  private int _minValid = 1;          //Minimal number of valid species we require
  /**
   * calculatePairStatus keeps a gap of exactly 5 as intact, while checkStatus needs a gap below 5.
   */
  private int _maxDist = 5;          //Default max distance we accept between the genes

  //Creates new instance over given pillars and gene orders of the species
  public PillarBreakpointAnalysis(Pillars _pillars, Map orders, String score) {
    this._pillars = _pillars;
    // Indexed by species column, the same index Pillars uses, so a species listed in two columns
    // gets its GeneOrder twice.
    this._orders = new GeneOrder[_pillars.sizeSpecies()];
    this._score = score;
    for (int i = 0; i < this._pillars.sizeSpecies(); i++) {
      this._orders[i] = ((GeneOrder)orders.get(this._pillars.getSpecies(i)));
    }
  }

  public void setScoreMethod(String s) {
    _score = s;
  }


  /**
   * Gene order inside a window is kept. A window that falls below minimal_size after filtering is
   * dropped whole; for example, {a,b,c} with b missing and minimal_size 3 yields nothing. The
   * missing set counts distinct genes only for the printed message.
   */
  public String[][] filterWindowsByPillars(Species query, String[][] gene_windows, int minimal_size) {
    HashSet missing = new HashSet();
    AbstractList out_windows = new ArrayList();
    for (int j = 0; j < gene_windows.length; j++) {
      AbstractList out_window = new ArrayList();
      String[] window = gene_windows[j];
      for (int i = 0; i < window.length; i++) {
        if (this._pillars.getPillar(query, window[i]) == null) {
          missing.add(window[i]);
        } else {
          out_window.add(window[i]);
        }
      }
      if (out_window.size() >= minimal_size) {
        String[] out_vec = new String[out_window.size()];
        out_window.toArray(out_vec);
        out_windows.add(out_vec);
      }
    }
    System.out.println("Filtered out " + missing.size() + " genes");
    String[][] out = new String[out_windows.size() ][];
    out_windows.toArray(out);
    return out;
  }


  //Returns 0 if the pair is intact, 1 if broken, 2 if on different chromosomes, -1 otherwise
  private int calculatePairStatus(Species curQuery, Species curSpecies, int curSpeciesIndex, String gene1, String gene2) {
    if (curQuery.equals(curSpecies) || !this._pillars.isUsed(curSpecies)) {
       return -1;
    }
    String[] genes1 = this._pillars.getOrthologs(curQuery, curSpecies, gene1);
    String[] genes2 = this._pillars.getOrthologs(curQuery, curSpecies, gene2);
    if (genes1 == null || genes2 == null) {
      return -1;
    }
    boolean this_breaks = false, this_intacts = false, this_diff_chroms = false;

    // The search stops at the first intact pairing, so intact outranks broken, which outranks
    // different chromosomes. For example, orthologs {x1,x2} and {y}, where x1 and y lie on other
    // chromosomes and x2 and y are 3 apart, give 0.
    for (int i = 0; i < genes1.length && !this_intacts; i++) {
      for (int i1 = 0; i1 < genes2.length && !this_intacts; i1++) {
        Chromosome c1 = this._orders[curSpeciesIndex].getChromosome(genes1[i]);
        Chromosome c2 = this._orders[curSpeciesIndex].getChromosome(genes2[i1]);
        // Orthologs that this species' GeneOrder does not place are ignored.
        if (c1 == null || c2 == null) {
          continue;
        }
        if (c1 != c2) {
          this_diff_chroms = true;
          continue;
        }
        int p1 = c1.getIndex(genes1[i]);
        int p2 = c2.getIndex(genes2[i1]);
        if (Math.abs(p1 - p2) > this._maxDist) {
          this_breaks = true;
          continue;
        }
        this_intacts = true;
      }
    }
    if (this_intacts) {
      return 0;
    }
    if (this_breaks) {
      return 1;
    }
    if (this_diff_chroms) {
      return 2;
    }
    return -1;
  }

  //Counts species where the pair is on different chromosomes, broken and intact
  private int[] countBreakPoints(Species query, String last, String cur) {
    // Both genes must sit in pillars with at least two filled columns; otherwise every count is
    // zero and the pair never passes _minValid.
    if (countNonNulls(this._pillars.getPillar(query, last)) < 2) {
      return new int[3];
    }
    if (countNonNulls(this._pillars.getPillar(query, cur)) < 2) {
      return new int[3];
    }
    int breaks = 0;
    int intacts = 0;
    int diff_chroms = 0;
    for (int j = 0; j < this._pillars.getDistinctSpecies().length; j++) {
      Species curSpecies = this._pillars.getSpecies()[j];
      // j serves both as the position in getSpecies() and as the index into _orders.
      int curStatus = calculatePairStatus(query, curSpecies, j, last, cur);
      if (curStatus == 0) {
        intacts++;
      } else if (curStatus == 1) {
        breaks++;
      } else if (curStatus == 2) {
        diff_chroms++;
      }
    }
    return new int[] {diff_chroms, breaks, intacts};
  }


  private int countNonNulls(String[] vec) {
    int res = 0;
    for (int j = 0; j < vec.length; j++) {
      if (vec[j] != null) {
        res++;
      }
    }
    return res;
  }

  //Counts breakpoints for genes from given window
  public float[] countBreakPoints(Species query, String[] vec) {
    float count = 0.0f;
    int validPillars = 0;
    for (int i = 0; i < vec.length - 1; i++) {
      int[] all = countBreakPoints(query, vec[i], vec[i + 1]);
      // For all = {1,1,2}, the total of 4 exceeds 1: the relative score adds 2/4 = 0.5 and the
      // total score adds 2.
      if (all[0] + all[1] + all[2] > this._minValid) {
        if (this._score.equals(RELATIVE_INTACT_SCORE)) {
          count += (float)all[2] / (all[0] + all[1] + all[2]);
        } else if (this._score.equals(TOTAL_INTACT_SCORE)) {
          count += all[2];
        }
        validPillars++;
      }
    }
    // When no pair is valid, including windows of one gene, the average is 0/0 and comes out NaN.
    return new float[] {vec.length, validPillars, count / validPillars};
  }


  //Counts other species that have an ortholog of given gene
  public int countOrthologs(Species query, String entry) {
    int res = 0;
    for (int j = 0; j < this._pillars.getDistinctSpecies().length; j++) {
      Species curSpecies = this._pillars.getSpecies()[j];
      if (curSpecies.equals(query)) {
        continue;
      }
      String[] genes = this._pillars.getOrthologs(query, curSpecies, entry);
      // getOrthologs throws IllegalStateException for a gene with no pillar, so ids should already
      // be filtered.
      if (genes.length > 0) {
        res++;
      }
    }
    return res;
  }

  //Returns average number of species with orthologs per gene
  public float countOrthologs(Species query, String[] ids) {
    int count = 0;
    for (int i = 0; i < ids.length; i++) {
      count += countOrthologs(query, ids[i]);
    }
    // An empty ids array gives NaN.
    return (float)count / ids.length;
  }


  //Checks are how two genes separated in given species
  public int checkStatus(int species, String id1, String id2) {
    // Returns -1 for null ids, which calculateMaxContig skips without extending or restarting the
    // run.
    if (id1 == null || id2 == null) {
      return -1;
    }
    Chromosome c1 = this._orders[species].getChromosome(id1);
    Chromosome c2 = this._orders[species].getChromosome(id2);
    if (c1 == null || c2 == null) {
      return 0;
    }
    if (c1.equals(c2)) {
      int ind1 = c1.getIndex(id1);
      int ind2 = c2.getIndex(id2);
      if (Math.abs(ind1 - ind2) < this._maxDist) {
        return 1;
      } else {
        return 0;
      }
    } else {
      return 0;
    }
  }


  public int calculateMaxContig(int species, String[] vec) {
    int max = 0;
    // Status 1 extends the run and 0 restarts it at 1, both moving prev on. For example,
    // {a,null,b} with a and b two apart gives 2. If vec[0] is null, prev stays null and the result
    // is 0; a single-element vec also returns 0 because the loop never runs.
    int cur = vec[0] == null ? 0 : 1;
    String prev = vec[0];
    for (int i = 1; i < vec.length; i++) {
      int curStatus = checkStatus(species, prev, vec[i]);
      if (curStatus == 1) {
        cur++;
        prev = vec[i];
      } else if (curStatus == 0) {
        cur = 1;
        prev = vec[i];
      }
      if (cur > max) {
        max = cur;
      }
    }
    return max;
  }

  //Returns window size, number of valid species and average of longest contigs
  public float[] countContigLengths(Species query, String[] ids) {
    int num_valid = 0;
    int contigs = 0;
    for (int j = 0; j < this._pillars.getDistinctSpecies().length; j++) {
      Species curSpecies = this._pillars.getSpecies()[j];
      if (curSpecies.equals(query)) {
        continue;
      }
      // Each window combines one ortholog per gene, so there are as many as the product of the
      // multi-ortholog counts. A gene without orthologs leaves a null slot.
      String[][] windows = this._pillars.getAllWindows(query, curSpecies, ids);
      int cur_max = 0;
      for (int w = 0; w < windows.length; w++) {
        int cur = calculateMaxContig(j, windows[w]);
        if (cur > cur_max) {
          cur_max = cur;
        }
      }
      // Species whose best contig is 0 are left out of both the count and the average, which is
      // NaN if none remain.
      if (cur_max > 0) {
        num_valid++;
        contigs += cur_max;
      }
    }
    return new float[] {ids.length, num_valid, (float)contigs / num_valid};
  }
}
