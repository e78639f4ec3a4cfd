package scripts.zf;

import edu.mitetix.compbio.chipseq.Peak;
import edu.mitetix.compbio.chipseq.PeakCollection;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;

public class AnalyzeChromatinMarks extends ScriptBase {

	Species zf = TaxonomyUniverse.getZebrafish();
	ZebrafishAssemply asm = ZebrafishAssemply.DR7;
	
	public enum ZebrafishAssemply { DR6, DR7 };
	

	public void analyzeGenesAssociatedWithH3K4And3PSeq() throws IOException {
		
		
		// The same window is used in every annotation call below, so all categories share one TSS
		// distance.
		int distToTSS = 1000;

		PeakCollection H3K4me324hHQ = PeakCollection.readMACS("W:\\researcher\\zf\\datasets\\H3K4me3_24h_4match_peaks.txt", 10, null, true);
		PeakCollection H3K4me372hHQ = PeakCollection.readMACS("W:\\researcher\\zf\\datasets\\H3K4me3_72h_4match_peaks.txt", 10, null, true);
		PeakCollection H3K4me3AdultHQ = PeakCollection.readMACS("W:\\researcher\\zf\\datasets\\H3K4_Adult_peaks.txt", 10, null, true);

		// Transcripts are collapsed to gene ids, so several transcripts of one gene count as a
		// single gene in every total.
		Map<String, String> enst2ensg = TranslationUtilities.loadMapping("W:\\researcher\\zf\\annotations\\dr6.ens59_enst2ensg.txt", "\t", 1, 2);
		
		
		LocatedGeneDb zfGenes = LocatedGeneDb.generateDb(zf, "W:\\researcher\\zf\\annotations\\dr6.ens59_full.txt");
		zfGenes.removeNonCoding(0);
		// All three stages write into this one map, so a gene marked at any stage is counted once
		// in the set built below.
		Map<Peak, Map<String, Set<LocatedGene>>> peak2geneMap = new HashMap<Peak, Map<String, Set<LocatedGene>>>();
		annotatePeaksWithDatabase(zfGenes, H3K4me324hHQ, peak2geneMap, distToTSS, "Ensembl");
		annotatePeaksWithDatabase(zfGenes, H3K4me372hHQ, peak2geneMap, distToTSS, "Ensembl");
		annotatePeaksWithDatabase(zfGenes, H3K4me3AdultHQ, peak2geneMap, distToTSS, "Ensembl");
		
		Set<String> allH3K4genes = new HashSet<String>();
		for (Peak peak : peak2geneMap.keySet()) {
			// The lookup keys join a category with the label passed to annotatePeaksWithDatabase,
			// so "Ensembl" gives "CodingEnsembl TSS". Renaming the label means renaming these keys
			// too.
			if (peak2geneMap.get(peak).containsKey("CodingEnsembl TSS"))
				allH3K4genes.addAll(getENSGs(peak2geneMap.get(peak).get("CodingEnsembl TSS"), enst2ensg));
			if (peak2geneMap.get(peak).containsKey("CodingEnsembl Exon"))
				allH3K4genes.addAll(getENSGs(peak2geneMap.get(peak).get("CodingEnsembl Exon"), enst2ensg));
		}
		
		// The denominator is every gene left after removeNonCoding, translated the same way as the
		// numerators so the ratio compares like with like.
		Set<String> allENSGs = TranslationUtilities.translate(zfGenes.getIdentifiers(), enst2ensg);
		System.out.println(allH3K4genes.size() + "/" + allENSGs.size() + " Ensembl protein-coding genes are associated with H3K4me3");
		
		Set<String> all3PSeqGenes = getENSGs(getAssociatedWith3PSeq(zfGenes), enst2ensg);
		// The path is relative, so the file lands under the working directory.
		BufferedWriter bw = OutputUtilities.openOutput("lincs/geneCategories.txt");
		for (String id: CollectionUtil.getSubtraction(all3PSeqGenes, allH3K4genes)) {
			bw.write(id + "\t" + "3P-Seq but no H3K4\n");
		}
		for (String id : CollectionUtil.getSubtraction(allH3K4genes, all3PSeqGenes)) {
			bw.write(id + "\t" + "H3K4 but no 3P-Seq\n");
		}
		for (String id : CollectionUtil.getUnion(allH3K4genes, all3PSeqGenes)) {
			bw.write(id + "\t" + "Both H3K4 and 3P-Seq\n");
		}
		bw.close();
		
		System.out.println(all3PSeqGenes.size() + "/" + allENSGs.size() + " Ensembl protein-coding genes are associated with 3P-Seq tags");
		System.out.println(CollectionUtil.sizeOverlap(all3PSeqGenes, allH3K4genes) + "/" + allENSGs.size() + " Ensembl protein-coding genes are associated with both");
		
		LocatedGeneDb refseqGenes = LocatedGeneDb.generateDb(zf, "zf/dr6.refseq_genes.txt");
		LocatedGeneDb rnaseqGenes = LocatedGeneDb.generateDb(zf, "zf/dr6.rnaseq_genes.txt");
		LocatedGeneDb otherGenes = LocatedGeneDb.readBinary("zf/dr6.other_refseq.bin", false);
		// These removals must run before the annotation below. They leave only predicted genes
		// with no exonic overlap with Ensembl, RefSeq or RNA-seq genes, so "other" totals exclude
		// known loci.
		otherGenes.removeExonicOverlapping(zfGenes);
		otherGenes.removeExonicOverlapping(refseqGenes);
		otherGenes.removeExonicOverlapping(rnaseqGenes);
		Map<Peak, Map<String, Set<LocatedGene>>> peak2otherMap = new HashMap<Peak, Map<String, Set<LocatedGene>>>();
		annotatePeaksWithDatabase(otherGenes, H3K4me324hHQ, peak2otherMap, distToTSS, "Other");
		annotatePeaksWithDatabase(otherGenes, H3K4me372hHQ, peak2otherMap, distToTSS, "Other");
		annotatePeaksWithDatabase(otherGenes, H3K4me3AdultHQ, peak2otherMap, distToTSS, "Other");
		Set<LocatedGene> allH3K4other = new HashSet<LocatedGene>();
		for (Peak peak : peak2otherMap.keySet()) {
			if (peak2otherMap.get(peak).containsKey("CodingOther TSS"))
				allH3K4other.addAll(peak2otherMap.get(peak).get("CodingOther TSS"));
			if (peak2otherMap.get(peak).containsKey("CodingOther Exon"))
				allH3K4other.addAll(peak2otherMap.get(peak).get("CodingOther Exon"));
		}
		
		Set<LocatedGene> all3PSeqOther = getAssociatedWith3PSeq(otherGenes);
		// Overlapping predicted genes are grouped into one locus, so the locus count is never
		// above the gene count.
		System.out.println(allH3K4other.size() + "/" + otherGenes.size() + " predicted genes in " + clusterByOverlap(allH3K4other).size() + " loci are associated with H3K4me3");
		System.out.println(all3PSeqOther.size() + "/" + otherGenes.size() + " predicted genes in " + clusterByOverlap(all3PSeqOther).size() + " loci are associated with 3P-Seq tags");
		System.out.println(CollectionUtil.sizeOverlap(all3PSeqOther, allH3K4other)  + "/" + otherGenes.size() + " predicted genes " + clusterByOverlap(CollectionUtil.getOverlap(allH3K4other, all3PSeqOther)).size() + " loci are associated with both");
		AbstractList<AbstractList<LocatedGene>> newClusters = clusterByOverlap(CollectionUtil.getOverlap(allH3K4other, all3PSeqOther));
		System.out.println(CollectionUtil.sizeOverlap(all3PSeqOther, allH3K4other) + "/" + otherGenes.size() + " predicted genes " + newClusters.size() + " loci are associated with both");

		BufferedWriter bwNew = OutputUtilities.openOutput("lincs/newPredictedGenes.txt");
		for (AbstractList<LocatedGene> cluster : newClusters) 
			bwNew.write(cluster.toString() + "\n");
		bwNew.close();
		
	}
			
	
	public void analyzeLocationsOfH3K4MarksSimple() throws IOException {

		int distToTSS = 1000;
		
		PeakCollection H3K4me324hHQ = PeakCollection.readMACS("\\\\fileserver.example\\solexa_lab3\\researcher\\zf\\dr7\\H3K4me3_24h.txt", 10, null, true);
		LocatedGeneDb zfGenes = LocatedGeneDb.readBinary("zf/dr7.ens60.bin");
		LocatedGeneDb refseqGenes = LocatedGeneDb.readBinary("zf/dr7.refseq_genes.bin", true);
		// Joining before removeNonCoding makes the filter apply to RefSeq genes as well as Ensembl
		// ones.
		zfGenes.join(refseqGenes);
		zfGenes.removeNonCoding(200);
		
		
		Map<Peak, Map<String, Set<LocatedGene>>> peak2geneMap = new HashMap<Peak, Map<String, Set<LocatedGene>>>();
		annotatePeaksWithDatabase(zfGenes, H3K4me324hHQ, peak2geneMap, distToTSS, "Known");
		
		Set<String> allCats  = new TreeSet<String>();
		int unknown = 0;
		int codingTSS = 0;
		int codingExon = 0;
		int noncoding = 0;
		
		// The loop walks every peak, not just annotated ones, so peaks missing from the map are
		// counted as unknown.
		for (Peak peak :  H3K4me324hHQ.getAllPeaks()) {
			if (!peak2geneMap.containsKey(peak)) {
				unknown++;
				continue;
			}
			Set<String> myCats = peak2geneMap.get(peak).keySet();
			// The else-if chain puts each peak in at most one counter, with TSS ahead of exon and
			// exon ahead of the rest. Peaks with only other categories land in no counter, so the
			// four totals can sum to fewer than all peaks.
			if (myCats.contains("CodingKnown TSS")) {
				codingTSS++;
			} else if (myCats.contains("CodingKnown Exon")) {
				codingExon++;
			} else if (myCats.contains("NonCodingKnown TSS") || myCats.contains("NonCodingKnown TSS")) {
				noncoding++;
			}
			allCats.addAll(peak2geneMap.get(peak).keySet());
		}
		for (String cat : allCats) {
			System.out.println(cat);
		}
		
		System.out.println(codingTSS + "\tProtein-coding TSS");
		System.out.println(codingExon + "\tProtein-coding exon");
		System.out.println(noncoding + "\tSmall RNA");
		System.out.println(unknown + "\tUnknown");
		
		
		
	}
	

	public void analyzeLocationsOfH3K4Marks() throws IOException {
		
		int distToTSS = 1000;

		PeakCollection H3K4me324hHQ = null;
		PeakCollection H3K4me372hHQ = null;
		PeakCollection H3K4me3AdultHQ = null;
		LocatedGeneDb zfGenes = null;
		LocatedGeneDb refseqGenes = null;
		
		
		// The asm field picks which set of input paths is read. All later steps are the same for
		// both assemblies.
		if (asm == ZebrafishAssemply.DR7) {
			H3K4me324hHQ = PeakCollection.readMACS("\\\\fileserver.example\\solexa_lab3\\researcher\\zf\\dr7\\H3K4me3_24h.txt", 10, null, true);
			H3K4me372hHQ = PeakCollection.readMACS("\\\\fileserver.example\\solexa_lab3\\researcher\\zf\\dr7\\H3K4me3_72h.txt", 10, null, true);
			H3K4me3AdultHQ = PeakCollection.readMACS("\\\\fileserver.example\\solexa_lab3\\researcher\\zf\\dr7\\H3K4me3_Adult.txt", 10, null, true);
			zfGenes = LocatedGeneDb.readBinary("zf/dr7.ens60.bin");
			refseqGenes = LocatedGeneDb.readBinary("zf/dr7.refseq_genes.bin", true);
		} else {
			H3K4me324hHQ = PeakCollection.readMACS("W:\\researcher\\zf\\datasets\\H3K4me3_24h_4match_peaks.txt", 10, null, true);
			H3K4me372hHQ = PeakCollection.readMACS("W:\\researcher\\zf\\datasets\\H3K4me3_72h_4match_peaks.txt", 10, null, true);
			H3K4me3AdultHQ = PeakCollection.readMACS("W:\\researcher\\zf\\datasets\\H3K4_Adult_peaks.txt", 10, null, true);
			zfGenes = LocatedGeneDb.generateDb(zf, "W:\\researcher\\zf\\annotations\\dr6.ens59_full.txt");
			refseqGenes = LocatedGeneDb.generateDb(zf, "zf/dr6.refseq_genes.txt");
		}
		
		zfGenes.removeNonCoding(200);
		refseqGenes.removeNonCoding(200);

		
		PeakCollection consVertebrate = PeakCollection.readConservedSegments("zf/dr7.most_conserved.txt.gz", 5);

		PeakCollection[] consPeaks = new PeakCollection[3];

		consPeaks[0] = new PeakCollection(H3K4me324hHQ.getOverlappingPeaks(consVertebrate, 0.01f, PeakCollection.PeakOverlapType.REGION_OVERLAP)[0]);
		// Multiplying by 100.0f first forces float division, so 1,200 of 4,800 prints 25.0 rather
		// than 0. An empty collection gives NaN instead of an exception.
		System.out.println(String.format("%,d",consPeaks[0].getPeakCount()) + "/" + H3K4me324hHQ.getPeakCount() + " (" + (100.0f * consPeaks[0].getPeakCount() / H3K4me324hHQ.getPeakCount()) + ") are conserved" );
		consPeaks[1] = new PeakCollection(H3K4me372hHQ.getOverlappingPeaks(consVertebrate, 0.01f, PeakCollection.PeakOverlapType.REGION_OVERLAP)[0]);
		System.out.println(String.format("%,d",consPeaks[1].getPeakCount()) + "/" + H3K4me372hHQ.getPeakCount() + " (" + (100.0f * consPeaks[1].getPeakCount() / H3K4me372hHQ.getPeakCount()) + ") are conserved" );
		consPeaks[2] = new PeakCollection(H3K4me3AdultHQ.getOverlappingPeaks(consVertebrate, 0.01f, PeakCollection.PeakOverlapType.REGION_OVERLAP)[0]);
		System.out.println(String.format("%,d",consPeaks[2].getPeakCount()) + "/" + H3K4me3AdultHQ.getPeakCount() + " (" + (100.0f * consPeaks[2].getPeakCount() / H3K4me3AdultHQ.getPeakCount()) + ") are conserved" );

	
		System.out.println(String.format("%,d",H3K4me324hHQ.getPeakCount()) + " FDR<0.1 peaks at 24h;");
		System.out.println(String.format("%,d",H3K4me372hHQ.getPeakCount()) + " FDR<0.1 peaks at 72h;");
		System.out.println(String.format("%,d",H3K4me3AdultHQ.getPeakCount()) + " FDR<0.1 peaks in adult;");
		
		// Find the overlaps between the data sets
		double[] overlap = H3K4me324hHQ.computeOverlap(H3K4me372hHQ, 0.1f, PeakCollection.PeakOverlapType.REGION_OVERLAP);
		// Index 0 is read as the shared peak count, and 1 and 2 as fractions of the first and
		// second set. With %3.2f, 0.4567 prints as "45.67".
		System.out.println(String.format("%,d", (int)overlap[0]) + " common peaks between 24h and 72h (" + String.format("%3.2f", 100.0f * overlap[1]) + "% of 24h and " + String.format("%3.2f",100.0f * overlap[2]) + "% of 72h)");
		double[] overlap2 = H3K4me372hHQ.computeOverlap(H3K4me3AdultHQ, 0.1f, PeakCollection.PeakOverlapType.REGION_OVERLAP);
		System.out.println(String.format("%,d", (int)overlap2[0]) + " common peaks between 72h and adult (" + String.format("%3.2f", 100.0f * overlap2[1]) + "% of 72h and " + String.format("%3.2f",100.0f * overlap2[2]) + "% of adult)");

		// Unlike the first method, each stage keeps its own map so that stages can be reported
		// apart.
		Map<Peak, Map<String, Set<LocatedGene>>> peak2geneMap24 = new HashMap<Peak, Map<String, Set<LocatedGene>>>();
		Map<Peak, Map<String, Set<LocatedGene>>> peak2geneMap72 = new HashMap<Peak, Map<String, Set<LocatedGene>>>();
		Map<Peak, Map<String, Set<LocatedGene>>> peak2geneMapAdult = new HashMap<Peak, Map<String, Set<LocatedGene>>>();
		
		// RefSeq and Ensembl hits go into the same per-stage maps under different labels, so each
		// peak keeps both annotations side by side.
		annotatePeaksWithDatabase(refseqGenes, H3K4me324hHQ, peak2geneMap24, distToTSS, "RefSeq");
		annotatePeaksWithDatabase(refseqGenes, H3K4me372hHQ, peak2geneMap72, distToTSS, "RefSeq");
		annotatePeaksWithDatabase(refseqGenes, H3K4me3AdultHQ, peak2geneMapAdult, distToTSS, "RefSeq");
		annotatePeaksWithDatabase(zfGenes, H3K4me324hHQ, peak2geneMap24, distToTSS, "Ensembl");
		annotatePeaksWithDatabase(zfGenes, H3K4me372hHQ, peak2geneMap72, distToTSS, "Ensembl");
		annotatePeaksWithDatabase(zfGenes, H3K4me3AdultHQ, peak2geneMapAdult, distToTSS, "Ensembl");

		LocatedGeneDb knownGenes = zfGenes.getShallowCopy();
		knownGenes.join(refseqGenes);
		

		// Only the 24h map and peaks are passed on for the per-peak statistics.
		analyzePeakStats(peak2geneMap24, H3K4me324hHQ, "zf/zfLincs24.txt", zfGenes, consVertebrate);
		
		return;
		
	}
	
	public void annotateGenesWithPromoters(Map<Peak, Map<String, Set<LocatedGene>>>[] peakMaps, LocatedGeneDb genes, LocatedGeneDb refGenes, LocatedGeneDb extraGenes, int distToTSS) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tType mismatch: cannot convert from Map<String,AbstractList<SortedSet<LocatedGene>>> to Map<String,Set<Set<LocatedGene>>>\n");
	}
	
	
	/**
	 * Each gene is written as name|identifier|gene name followed by ';' with no newline, so the
	 * caller ends the line. Nothing is written when the category is absent.
	 */
	protected void writeIdsForPeakStatFile(BufferedWriter bw, Map<String, Set<LocatedGene>> myMap, String cat, String name) throws IOException {
		if (myMap.containsKey(cat)) { 
			for (LocatedGene ensGene : myMap.get(cat)) {
				bw.write(name + "|" + ensGene.getIdentifier() + "|" + ensGene.getName() + ";");
			}						
		}
	}
}
