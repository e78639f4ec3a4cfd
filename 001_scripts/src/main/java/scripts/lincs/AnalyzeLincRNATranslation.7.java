package scripts.lincs;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.broad.igv.bbfile.BBFileReader;

import scripts.ScriptBase;
import scripts.mirna.AnalyzeTargetingSynergy;
import scripts.zf.AnalyzeChromatinMarks;

public class AnalyzeLincRNATranslation extends ScriptBase {

  protected static double _score = Double.NaN;

  public static final int[] c2ind = AnalyzeTargetingSynergy.initC2IND();
  public static final double[][] tisuPenalties = getTISUPenalties();

  public void analyzeTISU(boolean codingGenes, BasicSequenceContainer seqs,
      LocatedGeneDb humanLincs, LocatedGeneDb humanManual, String outFile, Map<String, BBFileReader[][]> readers,
      BBFileReader[] consReader, Map<String, Map<Long, AbstractList<long[]>>> repeats) throws IOException {

    double tisuScoreThres = -10;

    AbstractList<LocatedGene> reportedGenes = new ArrayList<LocatedGene>();

    final int minRNASeqStarts = 30;
    final int minRPFStarts = 15;

    Map<String, String> geneCode = TranslationUtilities.loadMapping("genetic_code.txt");
    Set<String> filtOut = new HashSet<String>(OutputUtilities.readIds("filtOut.txt"));

    final int windowStart = 0;
    final int windowEnd = 200;

    BufferedWriter bw = OutputUtilities.openOutput(outFile);
    bw.write("ID\tManual\tName\tIsMain\tLength\tuORF position\tPosition\tStrand\tTIS pos\tRelative position\tMatch string");
    writeUORFStartStopConservationHeaders(bw);
    bw.write("\tTISU score\tORF length\tStart delta\tEnd delta\tIn frame with coding\t5'UTR length");
    writeRPFOccupancyHeaders(readers, bw);
    bw.write("\tCellLinesWithEnrichment");
    bw.write("\tCellLinesWithoutEnrichment");
    bw.write("\tClass");
    bw.write("\tAverage attractor translation efficiency");
    writeGCContentHeaders(bw);
    bw.write("\n");

    BufferedWriter bwPeptides = OutputUtilities.openOutput(outFile + ".peptides.fa");

    // The AUG starts 4 bases after the match start. For example, a match at 10 puts the AUG at
    // 14–16 and the first scanned codon at 17.
    final int augPos = 4;

    LocatedGeneDb attractorORFs = new LocatedGeneDb(TaxonomyUniverse.getHuman());
    LocatedGeneDb distractorORFs = new LocatedGeneDb(TaxonomyUniverse.getHuman());

    AbstractList<String> allSeqs = new ArrayList<String>();
    AbstractList<String> attractorSeqs = new ArrayList<String>();
    AbstractList<String> distractorSeqs = new ArrayList<String>();

    int count = 0;
    for (String header : seqs.getAllHeaders()) {
      if (count++ % 100 == 0) {
        System.out.println(count + "/" + seqs.size());
      }

      if (header.equals("EnsASCoding|3P|XLOC_004229|Zv9_00008640:0.770776|99AA|45AA|")) {
        int i = 1; // Debugging
      }

      String seq = ((BasicSequence) seqs.getSequence(header).iterator().next()).getSeq();

      LocatedGene gene = humanLincs.getGeneByID(header);
      // Haplotype, random, HSCHR and MHC contigs are skipped by substring on the chromosome name.
      if (gene == null || filtOut.contains(gene.getIdentifier()) || gene.getChrName().indexOf("hap") > -1
          || gene.getChrName().indexOf("chrHSCHR") > -1 || gene.getChrName().indexOf("random") > -1
          || gene.getChrName().indexOf("MHC") > -1) {
        continue;
      }

      // In coding mode, transcripts need a 5'UTR of at least 50 exonic bases.
      if (codingGenes && gene.get5UTRExonicLength() < 50) {
        continue;
      }

      int myPepditeCount = 0;

      int match = findMatch(seq, 0, tisuPenalties, tisuScoreThres, c2ind);
      matches: while (match > -1) {
        // Copied before any later findMatch call, since _score is shared static state read right
        // after the call.
        double matchScore = _score;

        // Only motifs starting in [0, 200) are analysed. Each skip resumes the search one base
        // past the current match.
        if (match < windowStart || match >= windowEnd) {
          match = findMatch(seq, match + 1, tisuPenalties, tisuScoreThres, c2ind);
          continue;
        }

        int firstNonAUGCodon = match + augPos + 3;
        boolean foundEnd = false;
        int orfLength = 0;
        int firstUTRBase = 0;
        long uORFStart = extractRelativePosition(gene, match);
        long firstUTRBaseAbsPos = -1;
        String codingSeq = "";
        // The bound keeps substring(j, j + 3) inside seq. orfLength counts codons before the stop,
        // and firstUTRBase is the base just after the stop. For example, a stop found at j = 29
        // gives 32.
        for (int j = firstNonAUGCodon; j < seq.length() - 2; j += 3) {
          String codon = seq.substring(j, j + 3);
          codingSeq += codon;
          if (codon.equals("TAG") || codon.equals("TGA") || codon.equals("TAA")) {
            firstUTRBase = j + 3;
            firstUTRBaseAbsPos = extractRelativePosition(gene, firstUTRBase);
            foundEnd = true;
            break;
          }
          orfLength++;
        }

        if (!foundEnd) { // Skip matches without an in-frame stop codon
          match = findMatch(seq, match + 1, tisuPenalties, tisuScoreThres, c2ind);
          continue;
        }

        allSeqs.add(codingSeq);

        LocatedGene uORFGene = null;
        if (foundEnd) {
          // On '+' the AUG lies augPos bases downstream of the match in genomic coordinates; on
          // '-' it lies upstream, so the offset is subtracted.
          if (gene.getOrientation() == '+') {
            uORFGene = new LocatedGene(gene.getIdentifier(), new GenePositionInfo(gene.getChrName(),
                uORFStart + augPos + 1, firstUTRBaseAbsPos, gene.getOrientation()), gene.getName(),
                gene.getDescription(), uORFStart + augPos, firstUTRBaseAbsPos,
                gene.getExons(uORFStart + augPos, firstUTRBaseAbsPos), new HashMap<String, String>());
          } else {
            uORFGene = new LocatedGene(gene.getIdentifier(), new GenePositionInfo(gene.getChrName(),
                firstUTRBaseAbsPos + 1, uORFStart - augPos, gene.getOrientation()), gene.getName(), gene.getDescription(),
                firstUTRBaseAbsPos, uORFStart - augPos, gene.getExons(firstUTRBaseAbsPos + 1, uORFStart - augPos),
                new HashMap<String, String>());
          }
          // Bounds and CDS are reset to span exactly the returned exons, so the whole uORF counts
          // as CDS for the overlap test below.
          uORFGene.setStartPosition(uORFGene.getExon(0)[0]);
          uORFGene.setEndPosition(uORFGene.getExon(uORFGene.sizeExons() - 1)[1]);
          uORFGene.setCdsStart(uORFGene.getExon(0)[0]);
          uORFGene.setCdsEnd(uORFGene.getExon(uORFGene.sizeExons() - 1)[1]);

          // Ignore uORFs that overlap the coding region of any gene on the chromosome
          if (codingGenes) {
            boolean coding = false;
            for (LocatedGene otherGene : humanLincs.getGenesByChr(gene.getChrName())) {
              if (uORFGene.getCDSExonOverlapWithExons(otherGene.getExons(otherGene.getCdsStart(), otherGene.getCdsEnd())) > 0) {
                coding = true;
              }
            }
            if (coding) {
              match = findMatch(seq, match + 1, tisuPenalties, tisuScoreThres, c2ind);
              continue matches;
            }
          }
        }

        if (uORFGene == null) {
          match = findMatch(seq, match + 1, tisuPenalties, tisuScoreThres, c2ind);
          continue;
        }

        // Ignore uORFs that overlap repeats
        boolean overlapsRepeat = false;
        String chr = uORFGene.getChrName();
        if (repeats.containsKey(chr)) {
          // Repeats are keyed by megabase bin (position / 1,000,000), and one extra bin is scanned
          // on each side. For example, a uORF at 2,500,100–2,500,400 checks bins 1 to 3. A uORF
          // counts as repeat-overlapping at 10 or more shared exonic bases.
          long repeatBinStart = uORFGene.getStart() / 1000000;
          long repeatBinEnd = uORFGene.getEnd() / 1000000;
          for (long repeatBin = repeatBinStart - 1; repeatBin <= repeatBinEnd + 1; ++repeatBin) {
            if (repeats.get(chr).containsKey(repeatBin)) {
              for (long[] repeat : repeats.get(chr).get(repeatBin)) {
                if (uORFGene.getExonOverlap(repeat[0], repeat[1]) >= 10) {
                  overlapsRepeat = true;
                }
              }
            }
          }
        }
        if (overlapsRepeat) {
          match = findMatch(seq, match + 1, tisuPenalties, tisuScoreThres, c2ind);
          continue;
        }

        // Duplicates are matched on strand and 5' end across all transcripts, because
        // reportedGenes lives outside the header loop. A uORF is added to the list even when it is
        // a duplicate, and only the first occurrence is written.
        boolean alreadySeen = false;
        for (LocatedGene alreadyRepored : reportedGenes) {
          if (alreadyRepored.getOrientation() == uORFGene.getOrientation() && alreadyRepored.get5End() == uORFGene.get5End()) {
            alreadySeen = true;
          }
        }

        reportedGenes.add(uORFGene);

        if (alreadySeen) {
          match = findMatch(seq, match + 1, tisuPenalties, tisuScoreThres, c2ind);
          continue;
        }

        String peptide = RPFAnalysis.translatePeptide(seq, firstNonAUGCodon, firstUTRBase, geneCode);
        // Peptides under 5 residues are not written. The counter only advances on a write, so
        // suffixes per header stay consecutive from 0.
        if (peptide.length() >= 5) {
          bwPeptides.write(">" + header + "." + (myPepditeCount++) + "\n" + peptide + "\n");
        }

        Map<String, double[]> totalRPF = new HashMap<String, double[]>();
        Map<String, double[]> totalRNASeq = new HashMap<String, double[]>();
        Map<String, double[]> cdsRPF = new HashMap<String, double[]>();
        Map<String, double[]> cdsRNASeq = new HashMap<String, double[]>();
        Map<String, double[]> uorfRPF = new HashMap<String, double[]>();
        Map<String, double[]> uorfRNASeq = new HashMap<String, double[]>();

        computeRPFOccupancies(readers, totalRPF, totalRNASeq, cdsRPF, cdsRNASeq, uorfRPF, uorfRNASeq,
            gene, uORFGene, codingGenes, foundEnd, repeats);

        AbstractList<String> warnings = new ArrayList<String>();

        // Takes 5 bases of context on each side of the motif. When match < 5 it is left-padded
        // with '-' so the motif always starts at column 6; for example, match = 2 adds 3 dashes.
        String surroundSeq = seq.substring(Math.max(0, match - 5), Math.min(seq.length(), match + tisuPenalties.length + 5));
        if (match < 5) {
          for (int k = 0; k < 5 - match; ++k) {
            surroundSeq = "-" + surroundSeq;
          }
        }

        boolean inFrameWithCoding = false;
        int startDelta = -1;
        int endDelta = -1;

        if (codingGenes) {
          // On '-' the CDS 5' end is its last base (getCdsEnd() - 1). Frame is compared by
          // position mod 3 in mature-transcript coordinates. The deltas stay -1 for non-coding
          // input.
          long cdsStart = extractPositionInMature(gene, gene.getOrientation() == '+' ? gene.getCdsStart() : gene.getCdsEnd() - 1);
          inFrameWithCoding = (firstUTRBase % 3 == (cdsStart % 3));
          endDelta = (int) Math.abs(firstUTRBase - cdsStart);

          startDelta = (int) Math.abs(match - cdsStart);
        }

        Set<String> cellLinesExpressed = new HashSet<String>();
        Set<String> cellLinesEnriched = new HashSet<String>();
        Set<String> cellLinesNotEnriched = new HashSet<String>();
        AbstractList<Double> efficiencies = new ArrayList<Double>();

        for (String sample : readers.keySet()) {
          if (totalRNASeq.get(sample)[1] > minRNASeqStarts) {
            cellLinesExpressed.add(sample);
          }

          // Per-sample rule: the gene needs more than 30 RNA-seq starts and the uORF needs some
          // RNA-seq mass. Example: uORF RPF 20 of 200 total gives 0.1; uORF RNA-seq 5 of 100 gives
          // 0.05; enrichment is 0.1 / 0.05 = 2.
          if (totalRNASeq.get(sample)[1] > minRNASeqStarts
              && totalRPF.get(sample)[1] > 0 && !Double.isNaN(uorfRNASeq.get(sample)[1]) && uorfRNASeq.get(sample)[1] > 0) {
            double rpfsInUORF = ((double) uorfRPF.get(sample)[1] / totalRPF.get(sample)[1]);
            double enrichmentInUORF = ((double) uorfRPF.get(sample)[1] / totalRPF.get(sample)[1] / (uorfRNASeq.get(sample)[1] / totalRNASeq.get(sample)[1]));
            if (rpfsInUORF >= 0.05 && enrichmentInUORF >= 1 && uorfRPF.get(sample)[1] >= minRPFStarts) {
              // The identifier gets one "$sample" suffix per enriched sample. This object is
              // already in reportedGenes, so the suffixed name is what reaches the BED files.
              uORFGene.setIdentifier(uORFGene.getIdentifier() + "$" + sample);
              cellLinesEnriched.add(sample);
              efficiencies.add(uorfRPF.get(sample)[1] / uorfRNASeq.get(sample)[1]);
            } else if (rpfsInUORF < 0.02) {
              cellLinesNotEnriched.add(sample);
            }
          }
        }

        if (!cellLinesEnriched.isEmpty()) {
          attractorORFs.addGene(uORFGene);
          attractorSeqs.add(codingSeq);
        }
        if (!cellLinesNotEnriched.isEmpty()) {
          distractorORFs.addGene(uORFGene);
          distractorSeqs.add(codingSeq);
        }

        boolean close = false;
        if (uORFGene != null) {
          // IsMain is TRUE when the uORF's CDS 5' end is within 5 bases of the gene's CDS 5' end.
          close = (Math.abs(gene.getCds5() - uORFGene.getCds5()) < 5);
        }

        bw.write(header + "\t" + AnalyzeChromatinMarks.getManualAnnot(gene.getPosition(), humanManual) + "\t" +
            gene.getName() + "\t" + (close ? "TRUE" : "FALSE") + "\t" + (codingGenes ? gene.get5UTRExonicLength() : gene.getExonicLength()) +
            "\t" + (uORFGene == null ? "" : uORFGene.getPositionString()) + "\t" + gene.getPositionString() + "\t" + gene.getOrientation() + "\t" + match + "\t" + ((float) match / (gene.getExonicLength() - tisuPenalties.length)) + "\t'" + surroundSeq);

        writeUORFStartStopConservation(bw, uORFGene, consReader);

        bw.write("\t" + matchScore + "\t" + (foundEnd ? orfLength : "") + "\t" + startDelta + "\t" + endDelta + "\t" + inFrameWithCoding +
            "\t" + gene.get5UTRExonicLength());
        writeRPFOccupancies(readers, totalRPF, totalRNASeq, cdsRPF, cdsRNASeq, uorfRPF, uorfRNASeq, bw, minRNASeqStarts);
        bw.write("\t" + cellLinesEnriched.toString());
        bw.write("\t" + cellLinesNotEnriched.toString());
        // Class precedence is NotExpressed, then Attractor, then Distractor, then Other.
        if (cellLinesExpressed.isEmpty()) {
          bw.write("\tNotExpressed");
        } else if (!cellLinesEnriched.isEmpty()) {
          bw.write("\tAttractor");
        } else if (!cellLinesNotEnriched.isEmpty()) {
          bw.write("\tDistractor");
        } else {
          bw.write("\tOther");
        }

        if (!cellLinesEnriched.isEmpty()) {
          bw.write("\t" + ListCalc.average(efficiencies));
        } else {
          bw.write("\t");
        }

        writeGCContent(bw, seq, match + augPos, foundEnd, firstUTRBase);

        bw.write("\n");

        match = findMatch(seq, match + 1, tisuPenalties, tisuScoreThres, c2ind);
      }
    }

    // Both writers are closed before the BED and codon-frequency outputs are produced.
    bw.close();
    bwPeptides.close();

    LincUtils.writeBEDFile(attractorORFs, outFile + ".attractors.bed", "");
    LincUtils.writeBEDFile(distractorORFs, outFile + ".distractors.bed", "");

    analyzeCodonFrequencies(outFile, allSeqs);
    analyzeCodonFrequencies(outFile + ".attractors", attractorSeqs);
    analyzeCodonFrequencies(outFile + ".distractors", distractorSeqs);
  }

  protected void writeGCContent(BufferedWriter bw, String seq, int start, boolean foundEnd, int stopPos) throws IOException {
    double gcCont = Double.NaN;
    double upGCCont = Double.NaN;
    double dsGCCont = Double.NaN;

    // start is match + augPos, so the ORF GC includes the AUG but excludes the stop (stopPos - 3).
    // Upstream GC needs at least 10 bases; downstream takes up to 50 bases after the stop and
    // needs at least 20.
    if (start >= 0 && stopPos >= 0 && stopPos > start) {
      if (foundEnd) {
        gcCont = computeGCContent(seq.substring(start, stopPos - 3));
      }

      if (start >= 10) {
        String upstream = seq.substring(0, start);
        upGCCont = computeGCContent(upstream);
      }
      if (foundEnd) {
        long end = stopPos + 50;
        String downstream = seq.substring(stopPos, Math.min(seq.length(), (int) end));
        if (downstream.length() >= 20) {
          dsGCCont = computeGCContent(downstream);
        }
      }
    }

    // Every column is always written, left empty for NaN, so rows stay aligned with
    // writeGCContentHeaders.
    bw.write("\t" + (Double.isNaN(gcCont) ? "" : gcCont));
    bw.write("\t" + (Double.isNaN(upGCCont) ? "" : upGCCont));
    bw.write("\t" + (Double.isNaN(dsGCCont) ? "" : dsGCCont));
  }

  /**
   * The column order and count (10 per sample) must match writeRPFOccupancies. Both iterate the
   * same readers map.
   */
  public void writeRPFOccupancyHeaders(Map<String, BBFileReader[][]> readers, BufferedWriter bw) throws IOException {
    for (String sample : readers.keySet()) {
      bw.write(
          "\t" + sample + " Total RNA-Seq mass" + "\t" + sample + " Total RPF mass");
      bw.write("\t" + sample + " RNA-Seq mass in CDS" + "\t" + sample + " RPF mass in CDS" + "\t" + sample + " translation efficiency");
      bw.write("\t" + sample + " RNA-Seq mass in uORF" + "\t" + sample + " RPF mass in uORF");
      bw.write("\t" + sample + " uORF translation efficiency" + "\t" + sample + " Fraction of RPF captured in uORF" + "\t" + sample + " Enrichment of RPFs captured in uORF");
    }
  }

  public void writeRPFOccupancies(Map<String, BBFileReader[][]> readers, Map<String, double[]> totalRPF, Map<String, double[]> totalRNASeq,
      Map<String, double[]> cdsRPF, Map<String, double[]> cdsRNASeq, Map<String, double[]> uorfRPF, Map<String, double[]> uorfRNASeq, BufferedWriter bw, int minRNASeqStarts) throws IOException {
    String str = "";

    for (String sample : readers.keySet()) {
      double[] myUORFRPF = uorfRPF.get(sample);
      double[] myUORFRNASeq = uorfRNASeq.get(sample);
      // Translation efficiency is left blank below 100 CDS RNA-seq starts, and uORF efficiency
      // below 10 uORF RNA-seq starts. Only index 1 of each per-sample array is reported.
      str += "\t" + totalRNASeq.get(sample)[1] + "\t" + totalRPF.get(sample)[1] + "\t" + (Double.isNaN(cdsRNASeq.get(sample)[1]) ? "" : cdsRNASeq.get(sample)[1]) + "\t" + (Double.isNaN(cdsRPF.get(sample)[1]) ? "" : cdsRPF.get(sample)[1])
          + "\t" + (Double.isNaN(cdsRNASeq.get(sample)[1]) || cdsRNASeq.get(sample)[1] < 100 ? "" : cdsRPF.get(sample)[1] / cdsRNASeq.get(sample)[1])
          + "\t" + (Double.isNaN(myUORFRNASeq[1]) ? "" : myUORFRNASeq[1]) + "\t" + (Double.isNaN(myUORFRPF[1]) ? "" : myUORFRPF[1]) + "\t" + (Double.isNaN(myUORFRNASeq[1]) || myUORFRNASeq[1] < 10 ? "" : myUORFRPF[1] / myUORFRNASeq[1]);
      // This uses the same gate as the classification in analyzeTISU, so the fraction and
      // enrichment columns are filled exactly for samples that could be classified. Otherwise two
      // empty columns keep the row aligned.
      if (totalRNASeq.get(sample)[1] > minRNASeqStarts && totalRPF.get(sample)[1] > 0
          && !Double.isNaN(uorfRNASeq.get(sample)[1]) && uorfRNASeq.get(sample)[1] > 0) {
        double rpfsInUORF = ((double) uorfRPF.get(sample)[1] / totalRPF.get(sample)[1]);
        str += "\t" + rpfsInUORF;
        double enrichmentInUORF = ((double) myUORFRPF[1] / totalRPF.get(sample)[1] / (myUORFRNASeq[1] / totalRNASeq.get(sample)[1]));
        str += "\t" + enrichmentInUORF;
      } else {
        str += "\t\t";
      }
    }

    bw.write(str);
  }
}
