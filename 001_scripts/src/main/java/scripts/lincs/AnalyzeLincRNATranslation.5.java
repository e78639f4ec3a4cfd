package scripts.lincs;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.broad.igv.bbfile.BBFileReader;

import scripts.ScriptBase;
import scripts.lincs.global.LincRNAMetaGeneAnalysis;

public class AnalyzeLincRNATranslation extends ScriptBase {

	/**
	 * Maps sample name to {RNA-seq readers, RPF readers}, each a {plus, minus} pair. A TreeMap
	 * makes samples iterate in name order.
	 */
	public static SortedMap<String, BBFileReader[][]> loadHumanReaders() throws IOException {

		BBFileReader[] hekRPFs = new BBFileReader[]{
			new BBFileReader("/home/labs/rnalab/shared/ucsctracks/hg19/hek293RPF.5plus.bw"),
			new BBFileReader("/home/labs/rnalab/shared/ucsctracks/hg19/hek293RPF.5minus.bw")};

		BBFileReader[] hekRNASeqs = new BBFileReader[]{
			new BBFileReader("/home/labs/rnalab/shared/ucsctracks/hg19/hek293RNASeq.5plus.bw"),
			new BBFileReader("/home/labs/rnalab/shared/ucsctracks/hg19/hek293RNASeq.5minus.bw")};

		BBFileReader[] helaRPFs = new BBFileReader[]{
			new BBFileReader("/home/labs/rnalab/shared/data/human/HeLa/HeLa_RPF_all/HeLaRPF.5plus.bw"),
			new BBFileReader("/home/labs/rnalab/shared/data/human/HeLa/HeLa_RPF_all/HeLaRPF.5minus.bw")};

		BBFileReader[] helaRNASeqs = new BBFileReader[]{
			new BBFileReader("/home/labs/rnalab/shared/data/human/HeLa/HeLa_RNASeq_all/HeLaRNASeq.5plus.bw"),
			new BBFileReader("/home/labs/rnalab/shared/data/human/HeLa/HeLa_RNASeq_all/HeLaRNASeq.5minus.bw")};

		BBFileReader[] u2osRPFs = new BBFileReader[]{
			new BBFileReader("/home/labs/rnalab/shared/ucsctracks/hg19/O2OS_all_h19.5plus.bw"),
			new BBFileReader("/home/labs/rnalab/shared/ucsctracks/hg19/O2OS_all_h19.5minus.bw")
		};

		BBFileReader[] u2osRNASeqs = new BBFileReader[]{
			new BBFileReader("/home/labs/rnalab/shared/ucsctracks/hg19/O2OS_RNASeq_h19.5plus.bw"),
			new BBFileReader("/home/labs/rnalab/shared/ucsctracks/hg19/O2OS_RNASeq_h19.5minus.bw")
		};

		BBFileReader[] hekControlRPFs = new BBFileReader[]{
			new BBFileReader("/home/labs/rnalab/shared/data/human/ribo/QTIseq/RiboSeq_HEK293_Control.5plus.bw"),
			new BBFileReader("/home/labs/rnalab/shared/data/human/ribo/QTIseq/RiboSeq_HEK293_Control.5minus.bw")
		};

		BBFileReader[] hekControlRNASeqs = new BBFileReader[]{
			new BBFileReader("/home/labs/rnalab/shared/data/human/ribo/QTIseq/RNAseq_HEK293_Control.5plus.bw"),
			new BBFileReader("/home/labs/rnalab/shared/data/human/ribo/QTIseq/RNAseq_HEK293_Control.5minus.bw")
		};
	

		BBFileReader[] hekStarvationRPFs = new BBFileReader[]{
			new BBFileReader("/home/labs/rnalab/shared/data/human/ribo/QTIseq/RiboSeq_HEK293_AAStravation.5plus.bw"),
			new BBFileReader("/home/labs/rnalab/shared/data/human/ribo/QTIseq/RiboSeq_HEK293_AAStravation.5minus.bw")
		};

		BBFileReader[] hekStarvationRNASeqs = new BBFileReader[]{
			new BBFileReader("/home/labs/rnalab/shared/data/human/ribo/QTIseq/RNAseq_HEK293_AAStravation.5plus.bw"),
			new BBFileReader("/home/labs/rnalab/shared/data/human/ribo/QTIseq/RNAseq_HEK293_AAStravation.5minus.bw")
		};

		BBFileReader[] neuroRPFs = new BBFileReader[]{
			new BBFileReader("/home/labs/rnalab/shared/ucsctracks/hg19/iPSNeuronRPF.5plus.bw"),
			new BBFileReader("/home/labs/rnalab/shared/ucsctracks/hg19/iPSNeuronRPF.5minus.bw")
		};

		BBFileReader[] neuroRNASeqs = new BBFileReader[]{
			new BBFileReader("/home/labs/rnalab/shared/ucsctracks/hg19/iPSNeuronRNASeq.5plus.bw"),
			new BBFileReader("/home/labs/rnalab/shared/ucsctracks/hg19/iPSNeuronRNASeq.5minus.bw")
		};

		SortedMap<String, BBFileReader[][]> result = new TreeMap<String, BBFileReader[][]>();
		result.put("U2OS", new BBFileReader[][]{u2osRNASeqs, u2osRPFs});
		result.put("HEK293", new BBFileReader[][]{hekRNASeqs, hekRPFs});
		result.put("HEK293_Control", new BBFileReader[][]{hekControlRNASeqs, hekControlRPFs});
		result.put("HEK293_Starvation", new BBFileReader[][]{hekStarvationRNASeqs, hekStarvationRPFs});
		result.put("HeLa", new BBFileReader[][]{helaRNASeqs, helaRPFs});
		result.put("Neuro", new BBFileReader[][]{neuroRNASeqs, neuroRPFs});
		
		
		addReaders("HeLa_G1", "/home/labs/rnalab/shared/data/human/ribo/CellCycle/HeLa.G1", result);
		addReaders("HeLa_S", "/home/labs/rnalab/shared/data/human/ribo/CellCycle/HeLa.S", result);
		addReaders("HeLa_Mitotic", "/home/labs/rnalab/shared/data/human/ribo/CellCycle/HeLa.Mitotic", result);
		addReaders("MDA-MB-231", "/home/labs/rnalab/shared/data/human/ribo/eIF4A/MDA-MB-231.DMSO_2hr",result);
		addReaders("MDA-MB-231 Silvestrol","/home/labs/rnalab/shared/data/human/ribo/eIF4A/MDA-MB-231.Silvestrol_2hr",result);
		addReaders("KOPT-K1 DMSO","/home/labs/rnalab/shared/data/human/ribo/Silverstol/KOPT-K1.T-ALL.DMSO",result);
		addReaders("KOPT-K1 Silvestrol","/home/labs/rnalab/shared/data/human/ribo/Silverstol/KOPT-K1.T-ALL.Silvestrol",result);
		addReaders("HEK293T_Control","/home/labs/rnalab/shared/data/human/ribo/Arsenite/Control",result);
		addReaders("HEK293T_Arsenite","/home/labs/rnalab/shared/data/human/ribo/Arsenite/Arsenite",result);
		addReaders("HEK293_Untreated","/home/labs/rnalab/shared/data/human/ribo/ISRIB/untr",result);
		addReaders("HEK293_Tm","/home/labs/rnalab/shared/data/human/ribo/ISRIB/tm",result);
		addReaders("HEK293_ISRIB","/home/labs/rnalab/shared/data/human/ribo/ISRIB/isrib",result);
		addReaders("HEK293_Tm+ISRIB","/home/labs/rnalab/shared/data/human/ribo/ISRIB/tmisrib",result);		
		
		System.out.println("Finished initializing " + result.size() + " readers");
		
		return result;
	}

	/**
	 * Adds a sample in the same {RNA, RPF} x {plus, minus} layout as the fixed entries, from files
	 * named base + ".RNA.5plus.bw" and similar. An existing name is replaced.
	 */
	protected static void addReaders(String name, String base,
			SortedMap<String, BBFileReader[][]> readers) throws IOException {
		readers.put(name, new BBFileReader[][]{
					{new BBFileReader(base + ".RNA.5plus.bw"),
						new BBFileReader(base + ".RNA.5minus.bw")},
					{new BBFileReader(base + ".RPF.5plus.bw"),
						new BBFileReader(base + ".RPF.5minus.bw")}});		
	}

	/**
	 * Per chromosome and strand, pools CDS, 5' UTR, 3' UTR and linc exons and writes RPF and
	 * RNA-seq coverage for each sample. Sample names become file-name prefixes, for example
	 * "HEK293_Tm+ISRIB.byChr.txt".
	 */
	public void quantifyGlobal() throws IOException {
		LocatedGeneDb removedLocations = LocatedGeneDb.generateDbFromCoords(TaxonomyUniverse.getHuman(), "filterRegions.txt");
		LocatedGeneDb pseudoLocations = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "hg19.gencode19.pseudoGene.bed.gz", true, OutputUtilities.CompressionType.GZIP,"\t");

		Map<String, Map<Long, AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats("hg19.repeats.nosimple.bin");
		LocatedGeneDb humanLincs = AnalyzeDevelopmentalTFs.loadHumanLincs();
		SortedMap<String, BBFileReader[][]> humanReaders = loadHumanReaders();
		LocatedGeneDb humanGenes = AnalyzeDevelopmentalTFs.loadHumanGenes();
		
		
		
		humanGenes.removeNonCoding(0);
		// Order matters: lincs are filtered against the gene set before retainAll narrows it to
		// protein_coding IDs. So lincs overlapping genes that are dropped later are still removed.
		humanLincs.removeExonicOverlapping(humanGenes,true);
		humanGenes.removeExonicOverlapping(removedLocations, false);
		humanLincs.removeExonicOverlapping(removedLocations, false);
		humanGenes.removeExonicOverlapping(pseudoLocations,false);
		humanLincs.removeExonicOverlapping(pseudoLocations, false);
		
		Set<String> proteinCoding = new HashSet<String>();
		for (String[] row : OutputUtilities.readStringTable("hg19.ens70.ensData1.txt", false)) {
			// Each row needs at least three columns. Column 2 holds the biotype and column 1 the
			// identifier that is kept.
			if (row[2].equals("protein_coding")) {
				proteinCoding.add(row[1]);
			}
		}
		
		humanGenes.retainAll(proteinCoding);
		
		Map<String, BufferedWriter> bwByChr = new HashMap<String, BufferedWriter>();
		Map<String, BufferedWriter> bwExonCoding = new HashMap<String, BufferedWriter>();
		Map<String, BufferedWriter> bwExonLinc = new HashMap<String, BufferedWriter>();
		Map<String, BufferedWriter> bwExon5UTR = new HashMap<String, BufferedWriter>();
		Map<String, BufferedWriter> bwExon3UTR = new HashMap<String, BufferedWriter>();
		
		for (String sample : humanReaders.keySet()) {
			bwByChr.put(sample,OutputUtilities.openOutput(sample + ".byChr.txt"));
			bwExonCoding.put(sample,OutputUtilities.openOutput(sample + ".cdsExons.txt"));
			bwExonLinc.put(sample,OutputUtilities.openOutput(sample + ".lincExons.txt"));			
			bwExon5UTR.put(sample,OutputUtilities.openOutput(sample + ".utr5Exons.txt"));
			bwExon3UTR.put(sample,OutputUtilities.openOutput(sample + ".utr3Exons.txt"));
		}
		
		// coding exons overlapping this region are printed for inspection
		GenePositionInfo tempPos = new GenePositionInfo("chr15",45009601,45010343,'+');
		for (String chr: humanGenes.getChrNames()) {
			// indexOf > 0 excludes a name only when the marker appears after its first character.
			if (chr.indexOf("GL") > 0 || chr.indexOf("random") > 0
				|| chr.indexOf("LRG") > 0 || chr.indexOf("HSCHR") > 0
				|| chr.indexOf("PATCH") > 0
				) {
				continue;
			}
			// Strands are handled separately, so exons of opposite strands are never pooled into
			// one set.
			for (char strand : new char[]{'+','-'}) {
				System.out.println(chr + "\t" + strand);
				AbstractList<long[]> cdsExons = new ArrayList<long[]>();
				AbstractList<long[]> utr5Exons = new ArrayList<long[]>();
				AbstractList<long[]> utr3Exons = new ArrayList<long[]>();
				for (LocatedGene gene : humanGenes.getGenesByChr(chr)) {
					if (gene.getCDSExonicLength() == 0 || gene.getOrientation() != strand) {
						continue;
					}
					AbstractList<long[]> myUtr5Exons = null;
					AbstractList<long[]> myUtr3Exons = null;
					// On '-' the 5' end is at the high coordinate, so the 5' UTR runs from the CDS
					// end to the gene end and the 3' UTR from the gene start to the CDS start.
					if (gene.getOrientation() == '+') {
						myUtr5Exons = gene.getExons(gene.getStart(), gene.getCdsStart());
						myUtr3Exons = gene.getExons(gene.getCdsEnd(), gene.getEnd());
					} else {
						myUtr5Exons = gene.getExons(gene.getCdsEnd(), gene.getEnd());
						myUtr3Exons = gene.getExons(gene.getStart(), gene.getCdsStart());
					}
					AbstractList<long[]> myCdsExons = gene.getExons(gene.getCdsStart(), gene.getCdsEnd());
					// UTR exons are pooled only for genes that have at least one CDS exon in their
					// CDS range.
					if (myCdsExons.size() > 0) {
						// extend the CDS 15 nt upstream of the start codon
						if (gene.getOrientation() == '+') {
							// This changes the exon arrays that getExons returned, before they are
							// pooled. On '+' the first CDS exon's start moves down, so an exon
							// starting at 1000 now starts at 985. On '-' the last exon's end moves
							// up, since upstream of the start codon lies at higher coordinates
							// there.
							myCdsExons.get(0)[0] -= 15L;
						} else {
							myCdsExons.get(myCdsExons.size()-1)[1] += 15L;
						}
						for (long[] exon : myCdsExons) {
							if (tempPos.getOverlap(exon[0], exon[1]) > 0) {
								System.out.println(gene.getIdentifier() + " " + exon[0] + " " + exon[1] + " " + gene.getCdsStart() + " " +gene.getCdsEnd());
							}
						}
						cdsExons.addAll(myCdsExons);
						utr3Exons.addAll(myUtr3Exons);
						utr5Exons.addAll(myUtr5Exons);				
					}
				}
				
				AbstractList <long[]> nrCDSExons = new ArrayList<long[]>();
				LincUtils.unifyRegions(nrCDSExons, cdsExons);
				// Strands with fewer than 10 merged CDS exons are skipped for every sample, so no
				// line for this chr/strand appears in any output file.
				if (nrCDSExons.size() < 10) {
					continue;
				}
				// Both UTR sets go through the same cleaning against the merged CDS exons.
				cleanUTR5Set(utr5Exons, nrCDSExons);				
				cleanUTR5Set(utr3Exons, nrCDSExons);
	
				AbstractList<long[]> lincExons = new ArrayList<long[]>();
				// A chromosome with no lincs leaves lincExons empty rather than failing.
				if (humanLincs.getChrNames().contains(chr)) {
					for (LocatedGene humanLinc : humanLincs.getGenesByChr(chr)) {
						// Only same-strand lincs are used. Identifiers containing "EnsAS" or
						// "Short" are excluded.
						if (humanLinc.getOrientation() != strand || humanLinc.getIdentifier().indexOf("EnsAS") > -1 || humanLinc.getIdentifier().indexOf("Short") > -1) {
							continue;
						}
						lincExons.addAll(humanLinc.getExons());
					}
				}
				
				LocatedGene nrCdsGene = buildNRGene(chr, strand, cdsExons);
				LocatedGene nrLincGene = buildNRGene(chr, strand, lincExons);
				LocatedGene nrUTR5Gene = buildNRGene(chr, strand, utr5Exons);
				LocatedGene nrUTR3Gene = buildNRGene(chr, strand, utr3Exons);

				for (String sample : humanReaders.keySet()) {
					AbstractList<Double> rpfCoveragesCDS = new ArrayList<Double>();
					AbstractList<Double> rnaseqCoveragesCDS = new ArrayList<Double>();
					AbstractList<Double> rpfCoveragesLinc = new ArrayList<Double>();
					AbstractList<Double> rnaseqCoveragesLinc = new ArrayList<Double>();
					AbstractList<Double> rpfCoveragesUTR5 = new ArrayList<Double>();
					AbstractList<Double> rnaseqCoveragesUTR5 = new ArrayList<Double>();
					AbstractList<Double> rpfCoveragesUTR3 = new ArrayList<Double>();
					AbstractList<Double> rnaseqCoveragesUTR3 = new ArrayList<Double>();

					HashMap<String,Double> utr5RPFMap = new HashMap<String,Double>();
					HashMap<String,Double> utr5RNASeqMap = new HashMap<String,Double>();
					HashMap<String,Double> utr3RPFMap = new HashMap<String,Double>();
					HashMap<String,Double> utr3RNASeqMap = new HashMap<String,Double>();
					HashMap<String,Double> lincRPFMap = new HashMap<String,Double>();
					HashMap<String,Double> lincRNASeqMap = new HashMap<String,Double>();
					HashMap<String,Double> codingRPFMap = new HashMap<String,Double>();
					HashMap<String,Double> codingRNASeqMap = new HashMap<String,Double>();
					
					// Reader slot [1] is the RPF pair and [0] the RNA-seq pair, as built in
					// loadHumanReaders. Only element [1] of the returned array is kept, while the
					// passed map is filled with per-region values for writePaired.
					double rpfCoverageUTR5 = LincRNAMetaGeneAnalysis.computeExonCoverage(
							humanReaders.get(sample)[1],
							nrUTR5Gene, 
							nrUTR5Gene.getStart(), 
							nrUTR5Gene.getEnd(), 
							repeats, true, utr5RPFMap)[1];

					double rnaseqCoverageUTR5 = LincRNAMetaGeneAnalysis.computeExonCoverage(
							humanReaders.get(sample)[0],
							nrUTR5Gene, 
							nrUTR5Gene.getStart(), 
							nrUTR5Gene.getEnd(), 
							repeats, true, utr5RNASeqMap)[1];
					
					// Each coverage list is rebuilt per sample and gets exactly one value, so the
					// ListCalc.sum calls below just return that single value.
					rpfCoveragesUTR5.add(rpfCoverageUTR5);
					rnaseqCoveragesUTR5.add(rnaseqCoverageUTR5);					
					writePaired(bwExon5UTR.get(sample), utr5RPFMap, utr5RNASeqMap, strand);
					double rpfCoverageUTR3 = LincRNAMetaGeneAnalysis.computeExonCoverage(
							humanReaders.get(sample)[1],
							nrUTR3Gene, 
							nrUTR3Gene.getStart(), 
							nrUTR3Gene.getEnd(), 
							repeats, true, utr3RPFMap)[1];
					double rnaseqCoverageUTR3 = LincRNAMetaGeneAnalysis.computeExonCoverage(
							humanReaders.get(sample)[0],
							nrUTR3Gene, 
							nrUTR3Gene.getStart(), 
							nrUTR3Gene.getEnd(), 
							repeats, true, utr3RNASeqMap)[1];

					rpfCoveragesUTR3.add(rpfCoverageUTR3);
					rnaseqCoveragesUTR3.add(rnaseqCoverageUTR3);	
					writePaired(bwExon3UTR.get(sample), utr3RPFMap, utr3RNASeqMap, strand);
										
					double rpfCoverageLinc = LincRNAMetaGeneAnalysis.computeExonCoverage(
							humanReaders.get(sample)[1],
							nrLincGene, 
							nrLincGene.getStart(), 
							nrLincGene.getEnd(), 
							repeats, true, lincRPFMap)[1];
					double rnaseqCoverageLinc = LincRNAMetaGeneAnalysis.computeExonCoverage(
							humanReaders.get(sample)[0],
							nrLincGene, 
							nrLincGene.getStart(), 
							nrLincGene.getEnd(), 
							repeats, true, lincRNASeqMap)[1];

					rpfCoveragesLinc.add(rpfCoverageLinc);
					rnaseqCoveragesLinc.add(rnaseqCoverageLinc);	
					writePaired(bwExonLinc.get(sample), lincRPFMap, lincRNASeqMap, strand);
					
					double rpfCoverageCDS = LincRNAMetaGeneAnalysis.computeExonCoverage(
							humanReaders.get(sample)[1],
							nrCdsGene, 
							nrCdsGene.getStart(), 
							nrCdsGene.getEnd(), 
							repeats, true,codingRPFMap)[1];

					double rnaseqCoverageCDS = LincRNAMetaGeneAnalysis.computeExonCoverage(
							humanReaders.get(sample)[0],
							nrCdsGene, 
							nrCdsGene.getStart(), 
							nrCdsGene.getEnd(), 
							repeats, true,codingRNASeqMap)[1];

					rpfCoveragesCDS.add(rpfCoverageCDS);
					rnaseqCoveragesCDS.add(rnaseqCoverageCDS);	
					writePaired(bwExonCoding.get(sample), codingRPFMap, codingRNASeqMap, strand);
										
					// Columns: chr, strand, CDS and linc exon counts, CDS and linc exonic lengths,
					// then RPF and RNA-seq for CDS, linc, 5' UTR and 3' UTR in that order.
					bwByChr.get(sample).write(chr + "\t" + strand + "\t" + nrCdsGene.sizeExons() + "\t" + nrLincGene.sizeExons() + "\t" +
						nrCdsGene.getExonicLength() + "\t" + nrLincGene.getExonicLength() + "\t" + ListCalc.sum(rpfCoveragesCDS) + "\t" + ListCalc.sum(rnaseqCoveragesCDS) + "\t" +
						ListCalc.sum(rpfCoveragesLinc) + "\t" + ListCalc.sum(rnaseqCoveragesLinc) + "\t" + ListCalc.sum(rpfCoveragesUTR5) + "\t" + ListCalc.sum(rnaseqCoveragesUTR5) + "\t" +
						ListCalc.sum(rpfCoveragesUTR3) + "\t" + ListCalc.sum(rnaseqCoveragesUTR3) + "\n");
					// Flushing after each chr/strand line keeps finished rows on disk while later
					// chromosomes run. The per-exon writers are flushed only when closed.
					bwByChr.get(sample).flush();
				}
			}
		}
		
		for (BufferedWriter bw: bwByChr.values()) {bw.close();}
	
		for (BufferedWriter bw: bwExon3UTR.values()) {bw.close();}
	
		for (BufferedWriter bw: bwExon5UTR.values()) {bw.close();}
		for (BufferedWriter bw: bwExonCoding.values()) {bw.close();}
		for (BufferedWriter bw: bwExonLinc.values()) {bw.close();}
	}

	
	
	/**
	 * Writes one line per key in the union of both maps, in sorted key order.
	 */
	protected void writePaired(BufferedWriter bw, Map<String, Double> rpfVals, Map<String, Double> rnaSeqVals, char strand) throws IOException {
		for (String key:new TreeSet<String>(CollectionUtil.getUnion(rpfVals.keySet(), rnaSeqVals.keySet()))) {
			// Columns are key, strand, RNA-seq value, then RPF value, the reverse of the parameter
			// order. A key found in only one map gets an empty field for the other.
			bw.write(key + "\t" + strand + "\t" + (rnaSeqVals.containsKey(key) ?  rnaSeqVals.get(key) : "") + "\t" + (rpfVals.containsKey(key) ? rpfVals.get(key) : "") + "\n");
		}
	}
	
	
}
