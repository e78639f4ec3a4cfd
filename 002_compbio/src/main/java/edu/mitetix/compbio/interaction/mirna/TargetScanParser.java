/*
 * Reads TargetScan release tables into MiRNATargetDB objects: a miRNA family table, a
 * predicted-site table, an optional UTR table for id translation and, for the 4.2 and 5.0 layouts,
 * a context-score table. Each loader first builds a lower-cased family-to-members map. It then
 * adds one site per matching row, keyed either by family or by every mature member of that family.
 * A context-score pass then fills the score slot of sites already in the db, so sites must be
 * loaded before scores. The db, the per-miRNA per-target site count map and the db-id-to-file-id
 * map are shared, filled in place across these calls.
 */
package edu.mitetix.compbio.interaction.mirna;

import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/*
 * TODO: Check that each family member is reported as mature RNA
 * of a pre-miR - as expected by TargetScan rules
 */
public class TargetScanParser {

  String root = null;


  /**
   * Builds a map from lower-cased family name to its lower-cased member names. Lower-casing both
   * keeps lookups by the lower-cased family column of the site files matching. The member column
   * and the species filter depend on the format. Duplicate members collapse in the HashSet.
   */
  public static Map<String,Set<String>> loadTargetScanFamily2Members (Species species,
      String filename, TargetScanFormat format
  ) throws IOException {
    Map<String,Set<String>> family2members = new HashMap<String,Set<String>>();
    BufferedReader br = OutputUtilities.openInput(filename,
        OutputUtilities.CompressionType.UNCOMPRESSED);
    // The first line is a header and is discarded; the loop then reads data rows until end of
    // file.
    String line = br.readLine();
    while (true) {
      line = br.readLine();
      if (line == null)
        break;
      String []toks = line.split("\t");
      // Every TargetScanFormat value sets the column here, so the -1 start value is never used for
      // indexing.
      int mirColumn = -1;
      switch (format) {
        case TARGETSCAN_OLD:
          mirColumn = 5;
          break;
        case TARGETSCAN42:
          mirColumn = 2;
          break;
        case TARGETSCAN5:
          mirColumn = 3;
          break;
      }
      String family = toks[0].toLowerCase();
      String mirna = toks[mirColumn].toLowerCase();
      // TARGETSCAN5 rows carry a taxon id in column 2, and rows of other taxa are skipped. For the
      // older layouts, the first three letters of the member name are checked for six listed taxa
      // only. For example, with taxon 9606, "mmu-mir-1" is skipped. For a taxon outside the six,
      // every row is kept.
      if ((format.equals(TargetScanFormat.TARGETSCAN5)
          ? species.getTaxaID() != Integer.parseInt(toks[2])
          : (((species.getTaxaID() == 9606 && !mirna.substring(0,3).equals("hsa")) ||
          (species.getTaxaID() == 10090 && !mirna.substring(0,3).equals("mmu")) || 
          (species.getTaxaID() == 10116 && !mirna.substring(0,3).equals("rno")) ||
          (species.getTaxaID() == 9615 && !mirna.substring(0,3).equals("cfa")) ||
          (species.getTaxaID() == 6239 && !mirna.substring(0, 3).equals("cel")) ||
          (species.getTaxaID() == 7227 && !mirna.substring(0, 3).equals("dme"))))
       )) continue;
      // Families are created on first sight, so a family with no row for this species never
      // appears as a key.
      if (!family2members.containsKey(family))
        family2members.put(family, new HashSet<String>());
      family2members.get(family).add(mirna);
    }
    br.close();
    return family2members;
  }
  
  /**
   * Loads the conserved targets of conserved families, or their nonconserved targets when conserved
   * is false. With REFSEQ as default, REFSEQ ids are kept as they are. FLYBASE, WORMBASE and ENTREZ_GENE ids
   * go through the RefSeq2WormBase mapping; the RefSeq2Gene map is never read on this path.
   */
  public MiRNATargetDB loadTargetScanWormPredictions (Species species, String root, boolean separateIntoMiRNA,
      IdentifierType idType, GeneDB domain, boolean conserved) throws IOException {
    System.out.println("Loading TargetScan predictions for C. elegans ");
    // TARGETSCAN_OLD reads members from column 5 and, for taxon 6239, keeps only names starting
    // with "cel".
    Map<String,Set<String>> family2members = loadTargetScanFamily2Members(species,
        root + "miR_Family_info.txt", TargetScanFormat.TARGETSCAN_OLD);
    Map<String,String> refseq2gene = TranslationUtilities.loadMapping(root + "RefSeq2Gene.txt");
    Map<String,String> refseq2wormbase = TranslationUtilities.loadMapping(root + "RefSeq2WormBase.txt");
    MiRNATargetDB db = new MiRNATargetDB("TargetScanWorm");
    // Per-miRNA, per-target site counts are filled by the parser but stay local, so they are
    // dropped when this method returns.
    Map<String,Map<String,Integer>> map = new HashMap<String, Map<String,Integer>>();
    // The file is chosen by the conserved flag. REFSEQ is passed as the default id type, so
    // translation uses the RefSeq2WormBase table given as map2refseq.
    parseTargetScanPredictions(species, separateIntoMiRNA, root + (conserved ? "Conserved_Family_Conserved_Targets_Info.txt.gz" : "Conserved_Family_Nonconserved_Targets_Info.txt.gz"),
        OutputUtilities.CompressionType.GZIP, family2members,
        db, map, idType, refseq2wormbase, refseq2gene, domain, IdentifierType.REFSEQ);
    return db;
  }
  
  /**
   * Loads conserved or nonconserved targets of conserved families, as for worm.
   * Predictions are keyed by UTR column 1 and translated to gene symbols or FlyBase ids built from
   * the UTR file.
   */
  public MiRNATargetDB loadTargetScanFlyPredictions (Species species, String root, boolean separateIntoMiRNA,
      IdentifierType idType, GeneDB domain, boolean conserved) throws IOException {
    System.out.println("Loading TargetScan predictions for D. melanogaster ");
    // The 4.2 layout reads members from column 2 and, for taxon 7227, keeps names starting with
    // "dme".
    Map<String,Set<String>> family2members = loadTargetScanFamily2Members(species,
        root + "miR_Family_info.txt", TargetScanFormat.TARGETSCAN42);
    Map<String,String> fb2gene = TranslationUtilities.loadMapping(root + "FlyBase2Gene.txt");
    Map<String,String> fbTR2GN = TranslationUtilities.loadMapping(root + "FlyBaseTR2GN.txt");
    Map<String,String> map2refseq = new HashMap<String, String>();
    Map<String,String> map2gene = new HashMap<String,String>();
    BufferedReader brSeqs = OutputUtilities.openInput(root + "UTR_sequences.txt.gz",
        OutputUtilities.CompressionType.GZIP);
    Set<String> bgGenes = new TreeSet<String>();
    String line = brSeqs.readLine();
    while (true) {
      line = brSeqs.readLine();
      if (line == null)
        break;
      String []toks = line.split("\t");
      // Only rows of taxon 7227 are read, whatever species was passed.
      if (!toks[3].equals("7227")) continue;
      String fb = toks[2];
      String gene = fb2gene.get(fb);
      // A UTR row whose FlyBase id (column 2) has no gene symbol adds nothing to either map.
      // Predictions on that UTR id then fail to translate in the parser.
      if (gene == null) continue;
      if (fb2gene.containsKey(toks[2])) {
        // Maps the UTR id of column 1 to a gene symbol. The parser reads this map only for
        // ENTREZ_GENE with GENE_SYMBOL as default.
        map2gene.put(toks[1], fb2gene.get(toks[2]));
        bgGenes.add(fb2gene.get(toks[2]));
      }
      // map2refseq depends on idType. FLYBASE_TR maps to the transcript id of column 2.
      // FLYBASE_GENE maps through FlyBaseTR2GN and drops transcripts without a gene. Any other
      // type leaves it empty, so parser lookups through it return null.
      if (idType.equals(IdentifierType.FLYBASE_TR))
        map2refseq.put(toks[1], toks[2]);
      else if (idType.equals(IdentifierType.FLYBASE_GENE) && fbTR2GN.containsKey(toks[2]))
        map2refseq.put(toks[1], fbTR2GN.get(toks[2]));
    }
    brSeqs.close();
    MiRNATargetDB db = new MiRNATargetDB("TargetScanFly");
    Map<String,Map<String,Integer>> map = new HashMap<String, Map<String,Integer>>();
    // With GENE_SYMBOL as default, ENTREZ_GENE targets come from map2gene. REFSEQ and FlyBase
    // types come from map2refseq.
    parseTargetScanPredictions(species, separateIntoMiRNA, root + (conserved ? "Conserved_Family_Conserved_Targets_Info.txt.gz" : "Conserved_Family_Nonconserved_Targets_Info.txt.gz"),
        OutputUtilities.CompressionType.GZIP, family2members,
        db, map, idType, map2refseq, map2gene, domain, IdentifierType.GENE_SYMBOL);
    return db;
  }

  public MiRNATargetDB loadTargetScan42Predictions (Species species, String root, boolean separateIntoMiRNA,
      boolean conserved, boolean useGeneIds, GeneDB domain) throws IOException {
    System.out.println("Loading TargetScan 4.2 predictions");
    Map<String,Set<String>> family2members = loadTargetScanFamily2Members(species,
        root + "miR_Family_info.txt", TargetScanFormat.TARGETSCAN42);
    // Inverse of family2members, used when scores are pooled per family. A member listed under two
    // families keeps whichever family the HashMap iteration visits last.
    Map<String,String> member2family = new HashMap<String, String>();
    for (String fam: family2members.keySet())
      for (String member: family2members.get(fam))
        member2family.put(member, fam);
    String taxaStr = String.valueOf(species.getTaxaID());
    Map<String,String> map2refseq = new HashMap<String, String>();
    // Without gene ids, targets are renamed from UTR column 1 to column 3, only for rows whose
    // column 4 equals this taxon.
    if (!useGeneIds) {
      BufferedReader brSeqs = OutputUtilities.openInput(root + "UTR_Sequences.txt.gz",
          OutputUtilities.CompressionType.GZIP);
      String line = brSeqs.readLine();
      while (true) {
        line = brSeqs.readLine();
        if (line == null)
          break;
        String []toks = line.split("\t");
        if (!toks[4].equals(taxaStr)) continue;
        map2refseq.put(toks[1], toks[3]);
      }
      brSeqs.close();
    }
    MiRNATargetDB db = new MiRNATargetDB("TargetScan 4.2");
    Map<String,Map<String,Integer>> map = new HashMap<String, Map<String,Integer>>();
    // Records, for each db target id, the id the site file used. It is handed to the db once all
    // sites are in.
    HashMap<String,String> used2original = new HashMap<String, String>();
    BufferedReader br = null;
    String target;
    // Conserved targets of conserved families, or the nonconserved-family table; the context-score
    // pass below runs only for the first.
    if (conserved)
      br = OutputUtilities.openInput(root + "Conserved_Family_Conserved_Targets_Info.txt.gz", OutputUtilities.CompressionType.GZIP);
    else 
      br = OutputUtilities.openInput(root + "Nonconserved_Family_Info.txt.gz", OutputUtilities.CompressionType.GZIP);
    String line = br.readLine();
    // The header's token array is kept and reused as the buffer that each data row is split into.
    String []toks = line.split("\t");
    while (true) {
      line = br.readLine();
      if (line == null)
        break;
      Strings.splitIntoBuffer(line, "\t", toks);
      // Site rows carry the taxon id in column 3; rows of other species are skipped.
      if (toks.length < 3 || !toks[3].equals(taxaStr))
        continue;
      String family = null;
      if (separateIntoMiRNA) {
        family = toks[0].toLowerCase();
        // In per-member mode a family absent from the family table cannot be expanded, so the row
        // is reported and skipped.
        if (!family2members.containsKey(family)) {
          System.err.println("Unknown family " + family);
          continue;
        }
      }
      int start = Integer.parseInt(toks[4]);
      // NaN marks a site without a context score yet. It is filled from the site-details file or
      // set to 50 at the end.
      float score = Float.NaN;
      target = null;
      // With gene ids, the file's id is used as is. Otherwise a row whose UTR id has no mapping
      // for this taxon is dropped.
      if (useGeneIds) {
        target = toks[1];
        used2original.put(toks[1], toks[1]);
      } else {
        target = map2refseq.get(toks[1]);
        if (target == null)
          continue;
        used2original.put(target,toks[1]);
      }
      if (separateIntoMiRNA) {
        // Each member gets its own site object, so a score written later for one member does not
        // change the others.
        for (String miRNA: family2members.get(family)) {
          MiRNATargetSiteInfo siteInfo = new MiRNATargetSiteInfo(start, new float[]{score});
          // Counts rows per miRNA and target. For example, two rows of a family with members a and
          // b, both on target T, give a→T = 2 and b→T = 2.
          if (!map.containsKey(miRNA))
            map.put(miRNA, new HashMap<String, Integer>());
          Map<String,Integer> map2 = map.get(miRNA);
          if (!map2.containsKey(target))
            map2.put(target, 1);
          else
            map2.put(target, map2.get(target)+1);
          db.addPrediction(miRNA,target,siteInfo);
        }
      } else {
        // Family mode keys the site, the count and the prediction by the lower-cased family name
        // from column 0.
        MiRNATargetSiteInfo siteInfo = new MiRNATargetSiteInfo(start, new float[]{score});
        if (!map.containsKey(toks[0].toLowerCase()))
          map.put(toks[0].toLowerCase(), new HashMap<String, Integer>());
        Map<String,Integer> map2 = map.get(toks[0].toLowerCase());
        if (!map2.containsKey(target))
          map2.put(target, 1);
        else
          map2.put(target, map2.get(target)+1);
        db.addPrediction(toks[0].toLowerCase(),target,siteInfo);
      }
    }
    System.out.println("Loaded TargetScan 4.2 Interactions between " + 
        db.sizeMiRNA() + " mirs and " + db.sizeTargets() + " targets. Loading context scores...");
    // Must follow the site loop, since used2original is complete only after all rows are read.
    db.setTarget2OriginalId(used2original);

    br.close();
    /*
     * Finally - load site information
     */
    if (conserved) {
      // reload the data and add
      BufferedReader brScores = OutputUtilities.openInput(root + "Conserved_Site_Details.txt.gz", OutputUtilities.CompressionType.GZIP);
      try {
        line = brScores.readLine();
        toks = line.split("\t");
        int count = 0;
        while (true) {
          line = brScores.readLine();
          if (line == null)
            break;
          Strings.splitIntoBuffer(line, "\t", toks);
          if (!toks[2].equals(taxaStr)) continue;
          target = toks[0];
          if (!useGeneIds)
            target = map2refseq.get(toks[0]);
          // no signif. score
          if (toks[11].equals("NULL"))
            continue;
          int siteInd;
          float score = Float.parseFloat(toks[11]);
          if (separateIntoMiRNA) {
            // Per-member mode looks the site up by the member named in column 3. A pair absent
            // from the db is skipped, but a known pair whose start is not among its site positions
            // raises an exception.
            MiRNATargetSiteInfo siteInfo = db.getSiteInfo(toks[3].toLowerCase(), target);
            if (siteInfo == null) continue;
            int siteStart = Integer.parseInt(toks[5]);
            siteInd = siteInfo.getSitePositions().indexOf(siteStart);
            if (siteInd == -1)
              throw new IllegalStateException("Unable to find the site at position " + siteStart);
            siteInfo.getSiteScores().get(siteInd)[0] = score;
          } else {
            // Family mode resolves the member to its family. Here a known family with no site
            // object for the target also raises an exception.
            String fam = member2family.get(toks[3].toLowerCase());
            if (!db.containsMiRNA(fam)) continue;
            MiRNATargetSiteInfo siteInfo = db.getSiteInfo(fam, target);
            if (siteInfo == null) 
              throw new IllegalStateException("Unable to find the site for " + fam + " / " + target);
            int siteStart = Integer.parseInt(toks[5]);
            siteInd = siteInfo.getSitePositions().indexOf(siteStart);
            if (siteInd == -1)
              throw new IllegalStateException("Unable to find the site at position " + siteStart);
            float curScore = siteInfo.getSiteScores().get(siteInd)[0];
            // Several members of one family can score the same site, and the larger value wins.
            // For example, member scores of -0.3 and -0.1 leave -0.1.
            if (Float.isNaN(curScore) || curScore < score)
              // choose the site with the best score over all the miRNAs
              siteInfo.getSiteScores().get(siteInd)[0] = score;
          }
          ++count;
        }
      } finally {
        brScores.close();
      }
      // Every site still NaN gets 50. The printout counts the rest, e.g. 7 scored of 10 sites
      // prints "Assigned 7/10".
      int assigned = 0;
      int total = 0;
      for (String mir: db.getMiRNAs())
        for (String t: db.getTargets(mir)) {
          MiRNATargetSiteInfo siteInfo = db.getSiteInfo(mir, t);
          total += siteInfo.getSiteScores().size();
          for (int k =0; k < siteInfo.getSiteScores().size(); ++k) {
            if (Float.isNaN(siteInfo.getSiteScores().get(k)[0])) {
              // did not score context - assume moderate score
              siteInfo.getSiteScores().get(k)[0] = 50.0f;
            } else
              ++assigned;
          }
        }
      System.out.println("Assigned " + assigned + "/" + total + " context scores!");
    }
    return db;
  }

  /**
   * Reads the file containing the predicted target sites and adds them to the DB.
   * When conserved, sites whose PCT is below minPCT (or missing while minPCT is positive)
   * are skipped. Counts of sites per miRNA and target are accumulated in map.
   *
   * @param db
   * @param filename
   * @param compType
   * @param taxaStr
   * @param conserved
   * @param minPCT
   * @param separateIntoMiRNA
   * @param useGeneIds
   * @param family2members
   * @param used2original
   * @param map2refseq
   * @param map
   * @throws java.io.IOException
   */
  protected void readTargetScan5SiteInfo (MiRNATargetDB db, String filename,
      OutputUtilities.CompressionType compType, String taxaStr,
      boolean conserved, float minPCT,
      boolean separateIntoMiRNA,
      boolean useGeneIds,
      Map<String,Set<String>> family2members,
      Map<String,String> used2original,
      Map<String,String> map2refseq,
      Map<String,Map<String,Integer>> map
  ) throws IOException {
    BufferedReader br = OutputUtilities.openInput(filename,
        compType);
    String line = br.readLine();
    String []toks = line.split("\t");
    String target;
    while (true) {
      line = br.readLine();
      if (line == null)
        break;
      Strings.splitIntoBuffer(line, "\t", toks);
      // Site rows carry the taxon id in column 3; rows of other species are skipped.
      if (toks.length < 3 || !toks[3].equals(taxaStr))
        continue;
      // The PCT is read from column 9, and the literal NULL becomes NaN.
      float pct = Float.NaN;
      if (!toks[9].equals("NULL"))
        pct = Float.parseFloat(toks[9]);
      // Only conserved loads filter. With minPCT 0.5, a PCT of 0.3 and a NULL PCT are both
      // skipped. With minPCT 0, NULL rows are kept, since neither condition holds.
      if (conserved && ((Float.isNaN(pct) && minPCT > 0) || (!Float.isNaN(pct) && pct < minPCT)))
        continue;

      String family = null;
      if (separateIntoMiRNA) {
        family = toks[0].toLowerCase();
        // An unknown family cannot be expanded into members, so the row is reported and skipped.
        if (!family2members.containsKey(family)) {
          System.err.println("Unknown family " + family);
          continue;
        }
      }
      int start = Integer.parseInt(toks[4]);
      // NaN marks the site as unscored until the context-score pass writes or defaults it.
      float score = Float.NaN;
      target = null;
      // Without gene ids, the row is dropped when the UTR id of column 1 has no mapping for this
      // taxon.
      if (useGeneIds) {
        target = toks[1];
        used2original.put(toks[1],toks[1]);
      } else {
        target = map2refseq.get(toks[1]);
        if (target == null)
          continue;
        used2original.put(target,toks[1]);
      }
      if (separateIntoMiRNA) {
        // Each member gets its own site object and its own count, as in the 4.2 loader.
        for (String miRNA: family2members.get(family)) {
          MiRNATargetSiteInfo siteInfo = new MiRNATargetSiteInfo(start, new float[]{score});
          if (!map.containsKey(miRNA))
            map.put(miRNA, new HashMap<String, Integer>());
          Map<String,Integer> map2 = map.get(miRNA);
          if (!map2.containsKey(target))
            map2.put(target, 1);
          else
            map2.put(target, map2.get(target)+1);
          db.addPrediction(miRNA,target,siteInfo);
        }
      } else {
        // Family mode keys the site, the count and the prediction by the lower-cased family name.
        MiRNATargetSiteInfo siteInfo = new MiRNATargetSiteInfo(start, new float[]{score});
        if (!map.containsKey(toks[0].toLowerCase()))
          map.put(toks[0].toLowerCase(), new HashMap<String, Integer>());
        Map<String,Integer> map2 = map.get(toks[0].toLowerCase());
        if (!map2.containsKey(target))
          map2.put(target, 1);
        else
          map2.put(target, map2.get(target)+1);
        db.addPrediction(toks[0].toLowerCase(),target,siteInfo);
      }
    }
    br.close();
  }

  /**
   * Unlike the 4.2 loader, rows whose site position (or, per family, target) cannot be matched are
   * skipped rather than raising an exception. The file is always opened as GZIP.
   */
  protected void loadTargetScan5ContextScores (MiRNATargetDB db, String filename,
      String taxaStr, boolean separateIntoMiRNA, boolean useGeneIds,
      Map<String,String> map2refseq,
      Map<String,String> member2family) throws IOException {
    // reload the data and add
    BufferedReader brScores = OutputUtilities.openInput(filename, OutputUtilities.CompressionType.GZIP);
    String line = brScores.readLine();
    String []toks = line.split("\t");
    String target;
    int count = 0;
    while (true) {
      line = brScores.readLine();
      if (line == null)
        break;
      Strings.splitIntoBuffer(line, "\t", toks);
      // Score rows carry the taxon in column 2, the UTR id in column 0, the mature miRNA in column
      // 3, the site start in column 5 and the score in column 11.
      if (!toks[2].equals(taxaStr)) continue;
      target = toks[0];
      if (!useGeneIds) 
        target = map2refseq.get(toks[0]);
      // no signif. score - ignore
      if (toks[11].equals("NULL"))
        continue;
      int siteInd;
      float score = Float.parseFloat(toks[11]);
      if (separateIntoMiRNA) {
        String mir = toks[3].toLowerCase();
        // Only miRNAs already in the db are scored, so members whose family had no sites are
        // skipped here.
        if (!db.containsMiRNA(mir)) continue;
        MiRNATargetSiteInfo siteInfo = db.getSiteInfo(mir, target);
        if (siteInfo == null) continue;
        int siteStart = Integer.parseInt(toks[5]);
        siteInd = siteInfo.getSitePositions().indexOf(siteStart);
        if (siteInd == -1) continue;
        siteInfo.getSiteScores().get(siteInd)[0] = score;
      } else {
        // Scores are pooled per family through member2family. Among several members scoring the
        // same site, the larger score stays.
        String fam = member2family.get(toks[3].toLowerCase());
        if (!db.containsMiRNA(fam)) continue;
        MiRNATargetSiteInfo siteInfo = db.getSiteInfo(fam, target);
        if (siteInfo == null) 
          continue;
        int siteStart = Integer.parseInt(toks[5]);
        siteInd = siteInfo.getSitePositions().indexOf(siteStart);
        if (siteInd == -1) 
          continue;
        float curScore = siteInfo.getSiteScores().get(siteInd)[0];
        if (Float.isNaN(curScore) || curScore < score)
          // choose the site with the best score over all the miRNAs
          siteInfo.getSiteScores().get(siteInd)[0] = score;
      }
      ++count;
    }
    brScores.close();
    // Every site of every miRNA in the db that still holds NaN gets 50, including sites without a
    // row in this file. Sites added by earlier loads into the same db are therefore covered as
    // well.
    int assigned = 0;
    int total = 0;
    for (String mir: db.getMiRNAs())
      for (String t: db.getTargets(mir)) {
        MiRNATargetSiteInfo siteInfo = db.getSiteInfo(mir, t);
        total += siteInfo.getSiteScores().size();
        for (int k =0; k < siteInfo.getSiteScores().size(); ++k) {
          if (Float.isNaN(siteInfo.getSiteScores().get(k)[0])) {
            // did not score context - assume moderate score
            siteInfo.getSiteScores().get(k)[0] = 50.0f;
          } else
            ++assigned;
        }
      }
    System.out.println("Assigned " + assigned + "/" + total + " context scores!");
  }

  public MiRNATargetDB loadTargetScan5Predictions (Species species, String root, boolean separateIntoMiRNA,
      boolean conserved, boolean useGeneIds, GeneDB domain, float minPCT) throws IOException {
    System.out.println("Loading TargetScan 5.0 predictions");
    // TARGETSCAN5 reads members from column 3 and keeps rows whose column 2 equals the species'
    // taxon.
    Map<String,Set<String>> family2members = loadTargetScanFamily2Members(species,
        root + "miR_Family_Info.txt", TargetScanFormat.TARGETSCAN5);
    Map<String,String> member2family = new HashMap<String, String>();
    for (String fam: family2members.keySet()) {
      Set<String> mature = family2members.get(fam);
      for (String member: mature)
        member2family.put(member,fam);
    }
    String taxaStr = String.valueOf(species.getTaxaID());
    Map<String,String> map2refseq = new HashMap<String, String>();
    /*
     * Load the ID mapping from the UTR file if necessary
     */
    if (!useGeneIds) {
      // Without gene ids, each UTR id of column 1 is renamed to column 0 for rows whose column 3
      // is this taxon. loadTargetScan5MapToRefseq builds the same map.
      BufferedReader brSeqs = OutputUtilities.openInput(root + "UTR_Sequences.txt.gz",
          OutputUtilities.CompressionType.GZIP);
      String line = brSeqs.readLine();
      while (true) {
        line = brSeqs.readLine();
        if (line == null)
          break;
        String []toks = line.split("\t");
        if (!toks[3].equals(taxaStr)) continue;
        map2refseq.put(toks[1], toks[0]);
      }
      brSeqs.close();
    }
    MiRNATargetDB db = new MiRNATargetDB("TargetScan 5.0");
    Map<String,Map<String,Integer>> map = new HashMap<String, Map<String,Integer>>();
    HashMap<String,String> used2original = new HashMap<String, String>();

    /*
     * Load the target sites
     */
    if (conserved)
      readTargetScan5SiteInfo(db, root + "Predicted_Targets_Info.txt.gz",
          OutputUtilities.CompressionType.GZIP, taxaStr, conserved, minPCT,
          separateIntoMiRNA, useGeneIds, family2members, used2original,
          map2refseq, map);
    else {
      readTargetScan5SiteInfo(db, root + "Conserved_Family_Info.txt.gz",
          OutputUtilities.CompressionType.GZIP, taxaStr, conserved, minPCT,
          separateIntoMiRNA, useGeneIds, family2members, used2original,
          map2refseq, map);
    }
    String line = null;
    String []toks = null; 
    System.out.println("Loaded TargetScan 5.0 Interactions between " + 
        db.sizeMiRNA() + " mirs and " + db.sizeTargets() + " targets. Loading context scores...");
    // Set after the site tables are read, when used2original holds every target added.
    db.setTarget2OriginalId(used2original);

    /*
     * Finally - load site information
     */
    if (conserved)
      loadTargetScan5ContextScores(db, root + "Conserved_Site_Context_Scores.txt.gz",
          taxaStr, separateIntoMiRNA, useGeneIds, map2refseq, member2family);
    else
      loadTargetScan5ContextScores(db, root + "Nonconserved_Site_Context_Scores.txt.gz",
          taxaStr, separateIntoMiRNA, useGeneIds, map2refseq, member2family);
    return db;
  }


  /**
   * Maps the id of UTR_Sequences.txt.gz column 1 (the one the prediction files use) to column 0,
   * for the species' rows, as loadTargetScan5Predictions does when not using gene ids.
   */
  public static Map<String,String> loadTargetScan5MapToRefseq (String root, Species species) throws IOException {
    String taxaStr = String.valueOf(species.getTaxaID());
    Map<String,String> map2refseq = new HashMap<String, String>();
    BufferedReader brSeqs = OutputUtilities.openInput(root + "UTR_Sequences.txt.gz",
        OutputUtilities.CompressionType.GZIP);
    String line = brSeqs.readLine();
    while (true) {
      line = brSeqs.readLine();
      if (line == null)
        break;
      String []toks = line.split("\t");
      if (!toks[3].equals(taxaStr)) continue;
      // If a UTR id appears twice for the taxon, the later row's column 0 wins.
      map2refseq.put(toks[1], toks[0]);
    }
    brSeqs.close();
    return map2refseq;
  }

  /**
   * Loads the (aligned, so possibly '-'-containing) UTR sequences of UTR_Sequences.txt.gz for one
   * taxon, keyed by the id of column 1, the one the prediction files use. Column 4 holds the
   * sequence; an id listed twice keeps the later sequence.
   */
  public Map<String,String> loadSequences (String root, String taxaStr) throws IOException {
    Map<String,String> id2seq = new HashMap<String, String>();
    BufferedReader brSeqs = OutputUtilities.openInput(root + "UTR_Sequences.txt.gz",
        OutputUtilities.CompressionType.GZIP);
    String line = brSeqs.readLine();
    while (true) {
      line = brSeqs.readLine();
      if (line == null)
        break;
      String []toks = line.split("\t");
      // Rows with fewer than five columns have no sequence field and are skipped along with other
      // taxa.
      if (toks.length < 5 || !toks[3].equals(taxaStr)) continue;
      id2seq.put(toks[1], toks[4]);
    }
    brSeqs.close();
    return id2seq;
  }

  /**
   * Reads the output of the stand-alone TargetScan script into db, keyed by the lower-cased miRNA
   * family, then the context scores of those sites as in loadTargetScan5Predictions. The targets
   * file has a header line and the columns: gene id, miRNA family, species id, MSA start, MSA end,
   * UTR start, ... Only rows of taxaStr are kept.
   */
  public void readTargetScan5StandAlone (MiRNATargetDB db, String filename, String contextFilename,
      OutputUtilities.CompressionType compType, String taxaStr, boolean useGeneIds,
      Map<String,String> used2original, Map<String,String> map2refseq,
      Map<String,Map<String,Integer>> map, Map<String,String> member2family) throws IOException {
    // NaN as minPCT turns the PCT test off, so every site of the taxon is kept.
    readTargetScan5StandAloneWithPct(db, filename, contextFilename, compType, taxaStr, useGeneIds,
        used2original, map2refseq, map, Float.NaN, member2family);
  }

  /**
   * As readTargetScan5StandAlone, on the output of the stand-alone PCT script: sites whose value in
   * the column headed "Pct" is below minPCT, or is not a number, are skipped. A NaN minPCT keeps all
   * sites.
   */
  public void readTargetScan5StandAloneWithPct (MiRNATargetDB db, String filename, String contextFilename,
      OutputUtilities.CompressionType compType, String taxaStr, boolean useGeneIds,
      Map<String,String> used2original, Map<String,String> map2refseq,
      Map<String,Map<String,Integer>> map, float minPCT, Map<String,String> member2family) throws IOException {
    BufferedReader br = OutputUtilities.openInput(filename, compType);
    String line = br.readLine();
    // The PCT column is found by its header name. When minPCT is a number, the header must contain
    // "Pct", or the index -1 fails on the first row that passes the taxon check.
    int pctCol = Arrays.asList(line.split("\t")).indexOf("Pct");
    while (true) {
      line = br.readLine();
      if (line == null)
        break;
      String []toks = line.split("\t");
      // Rows need at least six columns, because the UTR start is read from column 5.
      if (toks.length < 6 || !toks[2].equals(taxaStr))
        continue;
      if (!Float.isNaN(minPCT)) {
        float pct = Float.NaN;
        // An unparsable PCT leaves NaN, which the comparison below rejects.
        try {
          pct = Float.parseFloat(toks[pctCol]);
        } catch (NumberFormatException exp) {
        }
        // NaN fails the comparison, so sites without a number are skipped
        if (!(pct >= minPCT))
          continue;
      }
      // With gene ids the column-0 id is kept. Otherwise it is translated, and rows without a
      // mapping are dropped.
      String target = useGeneIds ? toks[0] : map2refseq.get(toks[0]);
      if (target == null)
        continue;
      used2original.put(target, toks[0]);
      String family = toks[1].toLowerCase();
      if (!map.containsKey(family))
        map.put(family, new HashMap<String, Integer>());
      CollectionUtil.incCountMap(map.get(family), target);
      // The site starts at the UTR start of column 5 with a NaN score, which the context pass
      // fills or sets to 50.
      db.addPrediction(family, target, new MiRNATargetSiteInfo(Integer.parseInt(toks[5]), new float[]{Float.NaN}));
    }
    br.close();
    System.out.println("Loaded stand-alone TargetScan interactions between " +
        db.sizeMiRNA() + " mirs and " + db.sizeTargets() + " targets. Loading context scores...");
    db.setTarget2OriginalId(used2original);
    // Sites here are keyed by family, so context scores are pooled per family through
    // member2family, keeping the larger one.
    loadTargetScan5ContextScores(db, contextFilename, taxaStr, false, useGeneIds, map2refseq, member2family);
  }

  /**
   * Conserved 4.2 loading, which includes the site-details context scores.
   */
  public MiRNATargetDB loadTargetScan42ConservedPredictions (Species species,
      String root, boolean separateIntoMiRNA, boolean useGeneIds,
      GeneDB domain) throws IOException {
    return loadTargetScan42Predictions(species, root, separateIntoMiRNA, true, useGeneIds, domain);
  }
  
  /**
   * Conserved 5.0 loading; PCT filtering applies with the given minPCT.
   */
  public MiRNATargetDB loadTargetScan5ConservedPredictions (Species species,
      String root, boolean separateIntoMiRNA, boolean useGeneIds,
      GeneDB domain, float minPCT) throws IOException {
    return loadTargetScan5Predictions(species, root, separateIntoMiRNA, true, useGeneIds, domain, minPCT);
  }

  /**
   * Nonconserved 5.0 loading. minPCT is passed on but has no effect, since the site reader filters
   * only conserved loads.
   */
  public MiRNATargetDB loadTargetScan5NonConservedPredictions (Species species, String root, boolean separateIntoMiRNA, boolean useGeneIds, GeneDB domain, float minPCT) throws IOException {
    return loadTargetScan5Predictions(species, root, separateIntoMiRNA, false, useGeneIds, domain, minPCT);
  }
  
  /**
   * Reads rows with the taxon in column 2, family in 0, target id in 1 and site start in 5. Sites
   * get score 0.0 rather than NaN, and no context-score pass follows in the worm and fly loaders.
   * In per-member mode, unknown families are skipped silently.
   */
  public static void parseTargetScanPredictions(Species species, boolean separateIntoMiRNA, String filename,
      OutputUtilities.CompressionType compType, Map<String,Set<String>> family2members, MiRNATargetDB db, Map<String,Map<String,Integer>> map, IdentifierType idType, Map<String,String> map2refseq,
      Map<String,String> map2gene, GeneDB domain, IdentifierType defaultID) throws IOException {
    BufferedReader br = OutputUtilities.openInput(filename, compType);
    String line = br.readLine();
    String taxaStr = String.valueOf(species.getTaxaID());
    Set<String> failedToMap = new HashSet<String>();
    while (true) {
      line = br.readLine();
      if (line == null)
        break;
      String []toks = line.split("\t");
      if (toks.length < 3 || !toks[2].equals(taxaStr))
        continue;
      String family = null;
      if (separateIntoMiRNA) {
        family = toks[0].toLowerCase();
        if (!family2members.containsKey(family))
          continue;
      }
      int start = Integer.parseInt(toks[5]);
      int stop = Integer.parseInt(toks[6]);
      float score = 0.0f;
      String target = null;
      // first map loci IDs to target IDs
      if (defaultID == IdentifierType.GENE_SYMBOL) {
        switch(idType) {
          case ENTREZ_GENE:
            if (map2gene == null) {
              GeneDBEntry entry = domain.getEntry(toks[1]);
              if (entry == null) {
                failedToMap.add(toks[1]);
                continue;
              }
              target = entry.getIdentifier();
            } else
              target = map2gene.get(toks[1]);
            break;
          case REFSEQ:
          case FLYBASE_GENE:
          case FLYBASE_TR:
          case WORMBASE_SEQ_ID:
            target = map2refseq.get(toks[1]);
            if (target == null) {
              failedToMap.add(toks[1]);
              continue;
            }
            break;
        }
      } else if (defaultID == IdentifierType.REFSEQ) {
        switch(idType) {
          case ENTREZ_GENE:
            target = map2refseq.get(toks[1]);
            break;
          case REFSEQ:
            target = toks[1];
            break;
          case FLYBASE_GENE:
          case FLYBASE_TR:
          case WORMBASE_SEQ_ID:
            target = map2refseq.get(toks[1]);
            break;
        }
      }
      // Catches every case left null above, such as an ENTREZ_GENE id missing from map2gene or an
      // unlisted id type. The set counts each failing id once, however many rows use it.
      if (target == null) {
        failedToMap.add(toks[1]);
        continue;
      }
      if (separateIntoMiRNA) {
        // Each member gets its own site object and count, as in the 4.2 and 5.0 readers.
        for (String miRNA: family2members.get(family)) {
          MiRNATargetSiteInfo siteInfo = new MiRNATargetSiteInfo(start, new float[]{score});
          if (!map.containsKey(miRNA))
            map.put(miRNA, new HashMap<String, Integer>());
          Map<String,Integer> map2 = map.get(miRNA);
          if (!map2.containsKey(target))
            map2.put(target, 1);
          else
            map2.put(target, map2.get(target)+1);
          db.addPrediction(miRNA,target,siteInfo);
        }
      } else {
        MiRNATargetSiteInfo siteInfo = new MiRNATargetSiteInfo(start, new float[]{score});
        if (!map.containsKey(toks[0].toLowerCase()))
          map.put(toks[0].toLowerCase(), new HashMap<String, Integer>());
        Map<String,Integer> map2 = map.get(toks[0].toLowerCase());
        if (!map2.containsKey(target))
          map2.put(target, 1);
        else
          map2.put(target, map2.get(target)+1);
        db.addPrediction(toks[0].toLowerCase(),target,siteInfo);
      }
    }
    br.close();
    // sizeTargets counts all targets in the db, including any added before this call.
    System.out.println("Failed to map " + failedToMap.size() + " genes; managed to map " + db.sizeTargets());
  }
  
  /**
   * Selects the family table's member column: 5 for TARGETSCAN_OLD, 2 for TARGETSCAN42 and 3 for
   * TARGETSCAN5. Only TARGETSCAN5 filters by a taxon column.
   */
  public enum TargetScanFormat {
    TARGETSCAN_OLD,
    TARGETSCAN42,
    TARGETSCAN5
  }
}
