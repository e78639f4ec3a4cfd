package edu.mitetix.compbio.geneorder;

import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
* Class that represents pillars and serves to transform between genomes.
*/
public class Pillars  {

  //Species occurrences in given file
  private Species[] _species = null;

  //Distinct species occurrence
  private Species[] _distinctSpecies = null;
  /**
   * Per column, the index of an earlier column with the same used species, or -1. With copies in
   * columns 0, 1 and 2, column 2 ends up pointing to 1, because the later pass overwrites it.
   */
  private int[] _firstOccurance = null;
  private boolean[] _hasWGD = null;

  //Set of pillars
  private String[][] _pillars = null;

  //Mapping between gene_name and pillar, per species column
  private Map[] _gene2pillar = null;

  //Actually used species
  private Species[] _usedSpecs = null;


  public Pillars(Species[] species, Species[] usedSpecs) {
    this._species = species;
    this._usedSpecs = usedSpecs;

    this._firstOccurance = new int[this._species.length];
    this._hasWGD = new boolean[this._species.length];
    int distinctSpecies = this._usedSpecs.length;

    Arrays.fill(this._firstOccurance, -1);
    for (int i = 0; i < this._species.length; i++) {
      if (!isUsed(this._species[i])) {
        continue;
      }
      for (int j = i + 1; j < this._species.length; j++) {
        if (!isUsed(this._species[j])) {
          continue;
        }
        if (this._species[i].equals(this._species[j])) {
          this._firstOccurance[j] = i;
          distinctSpecies--;
          // Every copy of a repeated species is flagged, including the first.
          this._hasWGD[i] = this._hasWGD[j] = true;
        }
      }
    }
    AbstractList distLst = new ArrayList();
    for (int i = 0; i < this._species.length; i++) {
      // Keeps each used species once, at its first column, in column order.
      if (this._firstOccurance[i] == -1 && isUsed(this._species[i])) {
        distLst.add(this._species[i]);
      }
    }
    this._distinctSpecies = new Species[distLst.size()];
    distLst.toArray(this._distinctSpecies);
  }

  //Returns set of all genes corresponding to given species
  public Set getAllGenes(Species query) {
    Set res = new HashSet();
    for (int i1 = 0; i1 < this._species.length; i1++) {
      // A species with two columns contributes genes from both.
      if (!this._species[i1].equals(query)) {
        continue;
      }
      for (int i = 0; i < this._pillars.length; i++) {
        String curGene = this._pillars[i][i1];
        if (curGene != null) {
          res.add(curGene);
        }
      }
    }
    return res;
  }

  //Returns number of actually used species
  public int sizeUsedSpecies() {
    return this._usedSpecs.length;
  }

  //Does given species belong to the used species
  public boolean isUsed(Species query) {
    for (int i = 0; i < this._usedSpecs.length; i++) {
      if (query.equals(this._usedSpecs[i])) {
        return true;
      }
    }
    return false;
  }

  //Returns all species without double-WGD'ed ones
  public Species[] getDistinctSpecies() {
    return this._distinctSpecies;
  }

  //Returns index of original specie for the given species
  public int getFirstOccurance(int index) {
    return this._firstOccurance[index];
  }

  //Returns array of species occurrences
  public Species[] getSpecies() {
    return this._species;
  }

  //Returns i-th species occurrence
  public Species getSpecies(int index) {
    return this._species[index];
  }

  //Returns number of species occurrences
  public int sizeSpecies() {
    return this._species.length;
  }

  //Returns index of the first occurrence of species
  public int getSpeciesFirstIndex(Species query) {
    for (int i = 0; i < this._species.length; i++) {
      if (this._species[i].equals(query)) {
        return i;
      }
    }
    return -1;
  }

  //Returns all possible combinations in genes from given pillar
  public String[][] getAllWindows(Species src_spec, Species dest_spec, String[] window) {
    String[][] vec = new String[window.length][];
    //We store separately all the possible combinations
    int num_series = 1;
    for (int i = 0; i < window.length; i++) {
      vec[i] = getOrthologs(src_spec, dest_spec, window[i]);
      if (vec[i].length > 1) {
        //We have more ways to scan
        num_series *= vec[i].length;
      }
    }
    String[][] result = new String[num_series][window.length];
    for (int i = 0; i < num_series; i++) {
      int curNum = i;
      for (int p = 0; p < window.length; p++) {
        // Positions without an ortholog stay null in every combination.
        if (vec[p].length == 0) {
          continue;
        } else if (vec[p].length == 1) {
          result[i][p] = vec[p][0];
        } else {
          // Mixed-radix decoding of i, with the first multi-ortholog position varying fastest; for
          // counts 2 and 3, i=4 picks index 0 and then index 2.
          int pos = curNum % vec[p].length;
          result[i][p] = vec[p][pos];
          curNum /= vec[p].length;
        }
      }
    }
    return result;
  }

  //Returns index of the second occurrence of species
  public int getSpeciesSecondIndex(Species query) {
    boolean first = true;
    for (int i = 0; i < this._species.length; i++) {
      if (this._species[i].equals(query)) {
        if (!first) {
          return i;
        }
        first = false;
      }
    }
    return -1;
  }


  //Returns pillar that contains given entry
  public String[] getPillar(Species srcSpec, String gene_id) {
    for (int i = 0; i < this._species.length; i++) {
      if (!this._species[i].equals(srcSpec)) {
        continue;
      }
      // Only columns of srcSpec are searched, in column order, so a duplicated species is looked
      // up in its first column first.
      String[] res_pillar = (String[])this._gene2pillar[i].get(gene_id);
      if (res_pillar != null) {
        return res_pillar;
      }
    }
    return null;
  }



  //Returns all orthologs of given gene in given species
  public String[] getOrthologs(Species src_spec, Species dest_spec, String gene) {
    AbstractList res = new ArrayList();
    String[] pillar = getPillar(src_spec, gene);
    // Unlike getPillar, this throws instead of returning null.
    if (pillar == null) {
      throw new IllegalStateException("Gene without pillar");
    }
    for (int i = 0; i < pillar.length; i++) {
      // Pillar columns line up with _species, so a duplicated dest_spec can yield two orthologs.
      if (!this._species[i].equals(dest_spec)) {
        continue;
      }
      if (pillar[i] == null) {
        continue;
      }
      res.add(pillar[i]);
    }
    String[] outs = new String[res.size()];
    res.toArray(outs);
    return outs;
  }

  //Reads information about pillars from given tab-separated file
  public void readYGOBPillars(String input_pillars) throws IOException {
    // Lookups need this to run first; _gene2pillar and _pillars stay null until then.
    this._gene2pillar = new Map[this._species.length];
    for (int i = 0; i < this._gene2pillar.length; i++) {
      this._gene2pillar[i] = new HashMap();
    }
    BufferedReader reader = OutputUtilities.openInput(input_pillars);
    String line = "";
    AbstractList curPillars = new ArrayList();
    try {
      while (line != null) {
        line = reader.readLine();
        if (line == null) {
          break;
        }
        String[] cols = line.split("\t");
        // Each line needs exactly one tab-separated field per species column; String.split drops
        // trailing empty fields, so a line ending in empty fields fails here.
        if (cols.length != this._species.length) {
          throw new IllegalStateException("Problems with column number");
        }
        String[] cur_pillar = new String[this._species.length];
        for (int i = 0; i < cols.length; i++) {
          cur_pillar[i] = cols[i];
          // "---" marks an empty column; it is stored as null and not indexed.
          if (cur_pillar[i].trim().equals("---")) {
            cur_pillar[i] = null;
          } else {
            // All columns of a line share one array, so any of its genes maps to the whole pillar; a
            // repeated gene in a column keeps the later line.
            this._gene2pillar[i].put(cur_pillar[i], cur_pillar);
          }
        }
        curPillars.add(cur_pillar);
      }
    } finally {
      reader.close();
    }

    this._pillars = new String[curPillars.size()][];
    curPillars.toArray(this._pillars);
  }

  //Returns number of pillars
  public int sizePillars() {
    // Zero before readYGOBPillars has run.
    return (this._pillars == null) ? 0 : this._pillars.length;
  }

  //Removes pillars containing  ids from given collection with given ref_specie
  public void removePillars(Species ref_specie, Collection ids) {
    AbstractList res = new ArrayList();
    int removed = 0;
    for (int i = 0; i < this._pillars.length; i++) {
      String[] cur_pill = this._pillars[i];
      boolean bad = false;
      for (int j = 0; j <  this._species.length; j++) {
        if (cur_pill[j] != null && cur_pill[j].equals("YOL163W")) {
          int dummy = 1;
        }

        if (!this._species[j].equals(ref_specie)) {
          continue;
        }
        // A pillar goes if its gene in any ref_specie column is in ids.
        if (!ids.contains(cur_pill[j])) {
          continue;
        }
        for (int p = 0; p < cur_pill.length; p++) {
          // Unindexing every gene of the pillar makes getPillar return null for all of them.
          this._gene2pillar[p].remove(cur_pill[p]);
        }
        bad = true;
        removed++;
        break;
      }
      if (!bad) {
        res.add(cur_pill);
      }
    }
    this._pillars = new String[res.size()][];
    res.toArray(this._pillars);
    System.out.println("Filtered out " + removed + " pillars");
  }
}
