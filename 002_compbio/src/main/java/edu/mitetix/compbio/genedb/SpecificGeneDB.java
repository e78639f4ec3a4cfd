/*
 * Builds a lookup of one species' genes from a gzipped, tab-separated NCBI gene-info file, then
 * answers queries on it and exports it. The constructors store the species and file path and call
 * loadGenes. loadGenes fills the inherited _genes map so that a record's locus, aliases, gene id
 * and symbol all lead to the same SpecificGeneEntry, and it keeps the distinct gene ids in
 * _geneIds. Lookup, type and approval queries read _genes. generateLocationDB groups genes into
 * chromosome, arm and band sets using the two map-string parsers, and the write methods export the
 * ids in _geneIds.
 */
package edu.mitetix.compbio.genedb;

import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.util.StringOps;
import edu.mitetix.compbio.util.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.swing.JOptionPane;

public class SpecificGeneDB extends GeneUniverseDB
{
  /**
   * Path of the gzipped gene file; it stays null when the one-argument constructor is used.
   */
  private String _dbFile;
  private Species _species = null;

  public SpecificGeneDB(Species species, String dbFile)
  {
    _dbFile = dbFile;
    _species = species;
    loadGenes();
  }

  /**
   * With no path, loadGenes shows the missing-file warning and the database stays empty.
   */
  public SpecificGeneDB(Species species)
  {
    _species = species;
    loadGenes();
  }

  /** The gene ids loaded by this instance. */
  private Set<String> _geneIds;

  @SuppressWarnings("resource")
	private void loadGenes()
  {
    // Empties the inherited map so that only records from this load remain.
    if (!_genes.isEmpty()) _genes.clear();

    _geneIds = new HashSet<String>();
    System.out.println("Loading NCBI gene list for " + this._species);
    BufferedReader br = null;
    FileInputStream fileStream = null;
    try
    {
      GZIPInputStream gzipStream = null;

      // A null path is sent to the FileNotFoundException handler below, so the user sees the same
      // warning as for a file that is not there.
      if (_dbFile == null)
        throw new FileNotFoundException();
      fileStream = new FileInputStream(_dbFile);
      gzipStream = new GZIPInputStream(fileStream);
      br = new BufferedReader(new InputStreamReader(gzipStream));

      String line = br.readLine();

      // One buffer is reused for every line; indexes up to 12 are read from it below.
      String[] tokens = new String[13];

      while (line != null)
      {
        if (line != null)
        {
          Strings.splitIntoBuffer(line, "\t", tokens);
          String strId = tokens[0].trim();
          int taxaId = 0;
          try
          {
            taxaId = Integer.valueOf(strId);
          }
          catch (NumberFormatException e)
          {
            // Lines without a numeric taxa id (such as the header) are skipped
            line = br.readLine();
            continue;
          }
          // Check if the species is of interest
          if (taxaId != _species.getTaxaID())
          {
            line = br.readLine();
            continue;
          }

          String sGeneId = tokens[1].trim();

          // A gene id of "-" marks a row without an id, and such a row is neither counted nor
          // indexed.
          if (sGeneId == null || sGeneId.compareToIgnoreCase("-") == 0)
          {
            line = br.readLine();
            continue;
          }
          // The ids go into a set, so an id repeated in the file is counted once and written once
          // by the export methods.
          _geneIds.add(sGeneId);

          String sSymbol = tokens[2];
          String sLocus = tokens[3];
          String sAliases = tokens[4];
          String sDBRefs = tokens[5];
          String sChromosome = tokens[6];
          String sMap = tokens[7];
          String sDescription = tokens[8];
          String sType = tokens[9];
          String sStatus = tokens[12];

          SpecificGeneEntry entry = new SpecificGeneEntry();
          entry.setName(sSymbol);
          entry.setGeneID(sGeneId);

          Vector<String> vAliases = new Vector<String>();

          if (sAliases != null)
          {
            // Aliases are separated by '|', so "A|B" gives two aliases; StringTokenizer drops the
            // empty piece between two adjacent bars.
            StringTokenizer tokenizer = new StringTokenizer(sAliases, "|");
            while (tokenizer.hasMoreTokens())
            {
              vAliases.addElement(tokenizer.nextToken());
            }
          }

          entry.setAliases(vAliases);
          entry.setDescription(sDescription);
          entry.setChromosome(sChromosome);
          entry.setMap(sMap);
          entry.setLocus(sLocus);

          // Status "O" or "I" marks the entry approved, and any other value leaves it unapproved.
          if (sStatus.equals("O") || sStatus.equals("I"))
            entry.setApproved(true);
          else
            entry.setApproved(false);
          entry.setType(sType);

          // Key order settles collisions between records. The locus key is always written, aliases
          // only take keys that are still free, and the gene id and symbol, written last,
          // overwrite whatever an earlier record left under those keys.
          _genes.put(sLocus.trim(), entry);

          // Add the aliases
          for (int k = 0; k < vAliases.size(); k++)
          {
            if (vAliases.get(k) == null)
              continue;
            String str = vAliases.get(k).trim();
            // An alias never replaces an existing key, so an earlier record keeps any name it
            // already holds.
            if (!_genes.containsKey(str))
              _genes.put(str, entry);
          }

          _genes.put(sGeneId, entry);
          // The symbol key is used as read, untrimmed, while the locus key above is trimmed.
          _genes.put(sSymbol, entry);
        } else
          break;

        // Read next record
        line = br.readLine();
      }

      // This counts map keys, not genes: a record with a locus, two aliases, an id and a symbol
      // can add up to five; the next line prints the distinct-id count.
      System.out.println(_genes.size() + " genes loaded.");
      System.out.println(_geneIds.size() + " unique gene ids loaded.");
    }
    catch (java.io.FileNotFoundException e)
    {
      System.err.println("Can't find NCBI gene information file"
          + _dbFile);
      // This dialog appears when the file is missing or no path was given, and nothing has been
      // read at that point.
      JOptionPane
          .showMessageDialog(
              null,
              "Organism specific file was not found at:\n"
                  + _dbFile
                  + "\nAutofill of gene symbols will not be performed.",
              "Notification", JOptionPane.WARNING_MESSAGE);
    }
    catch (java.io.IOException e)
    {
      // A read error partway through keeps the entries already added.
      System.err.println("Error reading NCBI gene information names file");
    }
    finally
    {
      try
      {
        // Closing the reader also closes the gzip and file streams beneath it. The file stream is
        // closed on its own only when the reader was never built, for example when GZIPInputStream
        // rejects the file header.
        if (br != null)
          br.close();
        else if (fileStream != null)
          fileStream.close();
      }
      catch (IOException e)
      {
        System.err.println("Error closing NCBI gene information names file");
      }
    }
  }

  /**
   * Looks up each name in turn, skips names that have no entry, and keeps input order; two names
   * for the same gene, such as its symbol and its id, put that entry in the result twice.
   */
  public SpecificGeneEntry[] getEntries(Collection<String> names)
  {
    ArrayList<GeneDBEntry> outList = new ArrayList<GeneDBEntry>();

    for (String name : names)
    {
      SpecificGeneEntry ent = (SpecificGeneEntry) _genes
          .get(name);

      if (ent == null)
        continue;
      outList.add(ent);
    }
    SpecificGeneEntry[] entries = new SpecificGeneEntry[outList.size()];
    outList.toArray(entries);
    return entries;
  }

  @Override
  public GeneDBEntry getEntry(String name)
  {
    // A null name returns null instead of reaching the map lookup.
    if (name != null)
      return _genes.get(name);
    return null;
  }

  @Override
  public Species getSpecies()
  {
    return _species;
  }

  /**
   * Counts lookup keys, not distinct genes, because one entry is stored under several names.
   */
  public int sizeGenes()
  {
    return _genes.size();
  }

  public Set<String> getByType(String type)
  {
    Set<String> outSet = new HashSet<String>();
    // The values hold each entry once per key, but the id set leaves one id per gene.
    for (GeneDBEntry geneEntry : _genes.values())
    {
      SpecificGeneEntry entry = (SpecificGeneEntry) geneEntry;
      // Types are compared exactly, case included.
      if (entry.getType().equals(type))
        outSet.add(geneEntry.getIdentifier());
    }

    return outSet;
  }

  public Set<String> getApproved()
  {
    Set<String> outSet = new HashSet<String>();
    // As in getByType, the id set removes repeats that come from one entry stored under several
    // keys.
    for (GeneDBEntry geneEntry : _genes.values())
    {
      SpecificGeneEntry entry = (SpecificGeneEntry) geneEntry;
      if (entry.getApproved())
        outSet.add(entry.getIdentifier());
    }

    return outSet;
  }

  @Override
  public Set<String> getDatabaseAccessions()
  {
    return getIdentifiers();
  }

  @Override
  public SimpleAnnotationDB generateLocationDB(boolean chromosomes,
                                               boolean arms,
                                               boolean bands)
  {
    SimpleAnnotationDB outDB =
            new SimpleAnnotationDB("Chromosome");

    // With all three flags off, the empty database is returned as is.
    if (!chromosomes && !arms && !bands) {
      return outDB;
    }

    // SpecificGeneEntry does not override equals or hashCode, so this set holds one element per
    // loaded record and each gene is placed once per pass.
    HashSet<GeneDBEntry> uniqueGenes =
            new HashSet<GeneDBEntry>(_genes.values());

    for (GeneDBEntry geneEntry : uniqueGenes)
    {
      SpecificGeneEntry entry = (SpecificGeneEntry) geneEntry;

      String geneId = entry.getIdentifier();
      String chrom = entry.getChromosome();

      // Chromosome sets are named by the raw chromosome string and created on first use.
      if (chromosomes)
      {
        AnnotationSet annotationSet =
                outDB.getAnnotationSet(chrom);

        if (annotationSet == null)
        {
          annotationSet =
                  new SimpleAnnotationSet(chrom, chrom);
          outDB.addAnnotationSet(annotationSet);
        }

        annotationSet.addGene(geneId);
      }

      if (arms || bands)
      {
        String map = entry.getMap();

        // A gene without map text gets no arm or band set; its chromosome set was already filled
        // above.
        if (map == null || map.equals("") || map.equals("-"))
          continue;

        // Stays null when arms is off, so in that case no band is skipped as a copy of the arm.
        String armStr = null;

        if (arms)
        {
          armStr =
                  extractArmFromMap(map, chrom);
          // For example, chromosome "11" with map "11q13" puts the gene in a set named "11q".
          if (armStr != null && !armStr.equals(chrom))
          {
            AnnotationSet annotationSet =
                    outDB.getAnnotationSet(armStr);

            if (annotationSet == null)
            {
              annotationSet =
                      new SimpleAnnotationSet(armStr, armStr);

              outDB.addAnnotationSet(annotationSet);
            }
            annotationSet.addGene(geneId);
          }
        }

        if (bands)
        {
          ArrayList<String> bandStrs =
                  extractBandsFromMap(map, chrom);

          // A null list (map not parsable) and an empty list (species without a band parser) both
          // add nothing.
          if (bandStrs != null && !bandStrs.isEmpty())
          {
            for (String band : bandStrs)
            {
              // A band with the same name as the gene's arm is not added a second time.
              if (armStr != null &&
                  band.equals(armStr))
              {
                continue;
              }

              AnnotationSet annotationSet =
                      outDB.getAnnotationSet(band);

              if (annotationSet == null)
              {
                annotationSet =
                        new SimpleAnnotationSet(band,
                                                band);
                outDB.addAnnotationSet(annotationSet);
              }

              annotationSet.addGene(geneId);
            }
          }
        }
      }
    }
    return outDB;
  }

  /**
   * Get whether chromosome info is stored for the species.
   *
   * @return boolean flag.
   */
  @Override
  public boolean hasChromInfo()
  {
    // Only taxonomy id 83333 reports no chromosome data; every other id, listed or not, returns
    // true.
    int taxaID = _species.getTaxaID();
    switch (taxaID)
    {
      case 83333: //ECOLI K-12
        return false;
      case 3702: //ARATH
        return true;
      case 9606: //Human
        return true;
      case 10090: //MOUSE
        return true;
      case 10116: //RAT_NORVEGICUS
        return true;
      case 7227:
        return true;
      case 9913: //Cattle - based on species abbreviation BOVIN
        return true;
      case 3708: //ORYSA
        return true;
      case 8364: //XENTR -
        return true;
      case 6239: //Caenorhabditis elegans
        return true;
      case 9823: // Sus Scrofa
        return true;
      default:
        return true;
    }
  }

  /**
   * Get whether band info is stored for the species.
   *
   * @return boolean flag.
   */
  @Override
  public boolean hasBandInfo()
  {
    int taxaID = _species.getTaxaID();

    // These are the four ids that extractBandsFromMap has cases for.
    switch (taxaID)
    {
      case 9606: //Human
        return true;
      case 10090: //MOUSE
        return true;
      case 10116: //RAT_NORVEGICUS
        return true;
      case 7227:
        return true;
      default:
        return false;
    }
  }

  /**
   * Get whether arm info is stored for the species.
   *
   * @return boolean flag.
   */
  @Override
  public boolean hasArmInfo()
  {
    int taxaID = _species.getTaxaID();
    // These are the two ids that extractArmFromMap handles; it returns null for all others.
    switch (taxaID)
    {
      case 9606: //Human
        return true;
      case 10116: //RAT_NORVEGICUS
        return true;
      default:
        return false;
    }
  }

  /**
   * Get the arm from a map string.
   *
   * @param inMap      the map string.
   * @param inChromStr the chromosome string.
   * @return the arm string (if any) NULL otherwise
   */
  private String extractArmFromMap(String inMap,
                                   String inChromStr)
  {
    int taxaID = _species.getTaxaID();

    if (inMap == null) return null;

    String res = null;

    // Species other than the two cases below fall through and return null.
    switch (taxaID)
    {
      case 9606: //Human
      case 10116: //RAT_NORVEGICUS
        // The map must begin with the chromosome and have at least one more character, which is
        // taken as the arm.
        if (!inMap.startsWith(inChromStr) ||
            inMap.length() <= inChromStr.length())
        {
          return null;
        }
        res = inMap.substring(0, inChromStr.length() + 1);

        // Only p or q counts as an arm. Chromosome "11" with map "11q12.2" gives "11q". Chromosome
        // "1" with map "11q12" passes the prefix test but yields "11", which is rejected.
        if (!res.endsWith("q") &&
            !res.endsWith("p"))
        {
          res = null;
        }
        break;
    }
    return res;
  }

  /**
   * Get the bands from a map string.
   *
   * @param inMap      the map string.
   * @param inChromStr the chromosome string.
   * @return the band strings, or null if the map can't be parsed.
   */
  private ArrayList<String> extractBandsFromMap(String inMap,
                                                String inChromStr)
  {
    // A map containing "cen" gives no bands.
    if (inMap.contains("cen"))
    {
      return null;
    }

    String processedMap = inMap;

    // Only the text before the first '|' is parsed, so "11q12.2-q12.3|11p15.5" becomes
    // "11q12.2-q12.3".
    int indOfPartition = processedMap.indexOf("|");

    if (indOfPartition >= 0)
    {
      processedMap = processedMap.substring(0, indOfPartition);
    }

    int taxaID = _species.getTaxaID();
    ArrayList<String> res = new ArrayList<String>();
    // Only the first and last '-' pieces are used as the ends of the range; any middle pieces are
    // ignored.
    String[] splitMap =
        StringOps.split(processedMap, "-");

    switch (taxaID)
    {
      //map example: 11q12.2-q12.3|11p15.5
      case 9606: //Human
      case 10116: //RAT_NORVEGICUS
      {
        String firstBand = splitMap[0];
        String lastBand =
            splitMap[splitMap.length - 1];

        // A last piece written without its chromosome, such as "q12.3", gets the chromosome added
        // in front and becomes "11q12.3".
        if (!lastBand.startsWith(inChromStr))
        {
          lastBand = inChromStr + lastBand;
        }

        // The arm comes from the full map, and a map with no p or q after the chromosome is
        // rejected.
        String arm = extractArmFromMap(inMap, inChromStr);

        if (arm == null) return null;

        // Sub-bands after '.' are dropped, so ranges are expanded at whole-band level.
        int dotInd = firstBand.indexOf(".");

        if (dotInd >= 0)
        {
          firstBand = firstBand.substring(0, dotInd);
        }

        dotInd = lastBand.indexOf(".");

        if (dotInd >= 0)
        {
          lastBand = lastBand.substring(0, dotInd);
        }

        int armLength = arm.length();
        String prefix = arm;
        // Cutting off the arm text from both ends leaves the band numbers, which assumes that both
        // ends begin with that arm.
        String suffix1 = firstBand.substring(armLength);
        String suffix2 = lastBand.substring(armLength);

        try
        {
          // For chromosome "11" and map "11q13-q23", the arm is "11q" and the numbers run from 13
          // to 23, giving the eleven bands "11q13" through "11q23". Map "11q12.2-q12.3" gives only
          // "11q12".
          int startBand = Integer.parseInt(suffix1);
          int endBand = Integer.parseInt(suffix2);

          // A descending range is rejected, not reversed.
          if (startBand > endBand)
          {
            return null;
          }

          for (int band = startBand; band <= endBand; ++band)
          {
            res.add(prefix + band);
          }
        }
        catch (NumberFormatException nfe)
        {
          // A remainder that is not a number, such as the empty one left by a map of just "11q",
          // prints the trace and gives null.
          nfe.printStackTrace();
          return null;
        }
      }
      break;

      //map example: 3L-(62F-70C) || 3L-(80D3-93A10) || 3R(97C1-100B2)-(100B10-100B10) || 2L(26A5-26B4)-(39A4-47E8)
      case 7227:
      {
        String firstBand = splitMap[0];

        String lastBand =
            splitMap[splitMap.length - 1];

        int dotInd = firstBand.indexOf(".");

        if (dotInd >= 0)
        {
          firstBand = firstBand.substring(0, dotInd);
        }

        dotInd = lastBand.indexOf(".");

        if (dotInd >= 0)
        {
          lastBand = lastBand.substring(0, dotInd);
        }

        // An end is rejected if it is empty or if StringOps.isParsableToInt accepts it.
        if (firstBand.equals("") || StringOps.isParsableToInt(firstBand) ||
            lastBand.equals("") || StringOps.isParsableToInt(lastBand))
        {
          return null;
        }

        // Trailing digits are stripped so that the last character is the band letter.
        while (Character.isDigit(
            firstBand.charAt(firstBand.length() - 1)))
        {
          firstBand = firstBand.substring(0, firstBand.length() - 1);
        }

        while (Character.isDigit(lastBand.charAt(lastBand.length() - 1)))
        {
          lastBand = lastBand.substring(0, lastBand.length() - 1);
        }

        char start = firstBand.charAt(firstBand.length() - 1);
        char end = lastBand.charAt(lastBand.length() - 1);
        String prefix =
            firstBand.substring(0, firstBand.length() - 1);

        // Both ends must share the text before the letter, so "62F-70C" (prefix "62", last end
        // "70C") is rejected.
        if (!lastBand.startsWith(prefix))
        {
          return null;
        }
        prefix = inChromStr + " " + prefix;

        if (end < start) return null;

        // For chromosome "3L" and map "62A1-62D4", the ends become "62A" and "62D" and the prefix
        // becomes "3L 62", giving "3L 62A" to "3L 62D".
        for (char band = start; band <= end; ++band)
        {
          res.add(prefix + Character.toString(band));
        }
        // The division itself, "3L 62" in the example above, is added as a set as well.
        res.add(prefix);
      }
      break;

      //map example: 8 A3.3 A3.2
      //map example: X B1|8 B3.3|X A7 | 14 A3.1 A3.3 | X A3 |17 17 A B.1 B.2 B.3 C|X F.2 F.3| X A4 A6 |X D|X
      case 10090: //MOUSE
      {
        String firstBand = splitMap[0];

        String lastBand =
            splitMap[splitMap.length - 1];

        // Maps containing "cM" are rejected.
        if (firstBand.contains("cM") || lastBand.contains("cM"))
        {
          return null;
        }

        int dotInd = firstBand.indexOf(".");

        if (dotInd >= 0)
        {
          firstBand = firstBand.substring(0, dotInd);
        }

        dotInd = lastBand.indexOf(".");

        if (dotInd >= 0)
        {
          lastBand = lastBand.substring(0, dotInd);
        }

        if (firstBand.equals("") || StringOps.isParsableToInt(firstBand) ||
            lastBand.equals("") || StringOps.isParsableToInt(lastBand))
        {
          return null;
        }

        while (Character.isDigit(
            firstBand.charAt(firstBand.length() - 1)))
        {
          firstBand = firstBand.substring(0, firstBand.length() - 1);
        }

        while (Character.isDigit(lastBand.charAt(lastBand.length() - 1)))
        {
          lastBand = lastBand.substring(0, lastBand.length() - 1);
        }

        char start = firstBand.charAt(firstBand.length() - 1);
        char end = lastBand.charAt(lastBand.length() - 1);
        // Bands are named as chromosome, space, letter. For chromosome "8", map "A1-C3" gives "8
        // A", "8 B" and "8 C", and the single piece "8 A3.3" gives only "8 A".
        String prefix = inChromStr + " ";

        if (end < start) return null;

        for (char band = start; band <= end; ++band)
        {
          res.add(prefix + Character.toString(band));
        }
      }
      break;
    }
    // A species without a case here gets an empty list, not null.
    return res;
  }

  @Override
  public void writeVarob(String filename)
  {
    try (BufferedWriter writer = new BufferedWriter(new FileWriter(filename)))
    {
      int count = 0;
      // Rows follow _geneIds, a HashSet, so their order is not fixed. Each row is an index, a tab,
      // the symbol (or "-" when it is empty), a tab and the gene id.
      for (String id : _geneIds)
      {
        GeneDBEntry entry = this.getEntry(id);
        if (entry.getIdentifier().equals(""))
          continue;

        // The index rises only for rows that are written, so it runs 0, 1, 2 without gaps.
        writer.write(count++ + "\t");
        if (entry.getName().equals(""))
        {
          writer.write("-\t");
        } else
        {
          writer.write(entry.getName() + "\t");
        }
        writer.write(entry.getIdentifier() + "\n");
      }
      writer.close();
    }
    catch (IOException e)
    {
      System.err.println("Error writing " + filename);
    }
  }

  public void writeVarobAndAllGenes(String dirPath)
  {
    // dirPath is joined by plain concatenation, so it needs a trailing separator: "out/" writes
    // "out/varob.txt" and "out/allGenes.txt".
    try (BufferedWriter writer =
          new BufferedWriter(new FileWriter(dirPath + "varob.txt"));
        BufferedWriter allGenesWriter =
          new BufferedWriter(new FileWriter(dirPath + "allGenes.txt")))
    {
      int count = 0;
      for (String id : _geneIds)
      {
        GeneDBEntry entry = this.getEntry(id);
        if (entry.getIdentifier().equals(""))
          continue;

        writer.write(count++ + "\t");
        if (entry.getName().equals(""))
        {
          writer.write("-\t");
        } else
        {
          writer.write(entry.getName() + "\t");
        }
        writer.write(entry.getIdentifier() + "\n");
        // allGenes.txt gets the same ids as the varob rows, in the same order, one per line.
        allGenesWriter.write(entry.getIdentifier() + "\n");
      }
      writer.close();
      allGenesWriter.close();
    }
    catch (IOException e)
    {
      System.err.println("Error writing varob / allGenes in dir " + dirPath);
    }
  }

}
