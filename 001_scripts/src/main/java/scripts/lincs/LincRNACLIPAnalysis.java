/*
 * Filters a table of CLIP peak calls and writes out each surviving peak with its gene, symbol,
 * read count, p-value and its base-10 negative log. A peak survives only if it is not on chrM, has
 * at least 20 reads, does not touch a padded repeat, and does not touch any gene in the sRNAs
 * mask. processCLIPPERresults first builds that mask from UCSC and Ensembl genes pruned by
 * removeCoding and removeNonCoding(200), plus the exclude.bed regions, each widened by 50 bases
 * per side. It then streams the peak rows and, after closing the main output, writes per-gene peak
 * counts to the output path plus .ensg.txt.
 */
package scripts.lincs;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import scripts.lincs.global.LincRNARepeatAnalysis;
import scripts.lincs.global.RepeatCollection;
import scripts.lincs.global.RepeatInfo;

/**
 * A class used to analyze the LincRNA CLIP data
 *
 */
public class LincRNACLIPAnalysis {

	/**
	 * @param filename
	 * @param outFile
	 * @throws IOException 
	 */
	public void processCLIPPERresults(String filename, String outFile) throws IOException {
		String symbolTableFile = "/home/labs/labuser/shared/data/combinedTables/ensData/mm9.ensData2.txt";
		// Maps the second column to the fourth (indices 1 and 3) of a tab-separated table; an
		// identifier missing from it prints as null in both outputs.
		Map<String,String> gene2name = TranslationUtilities.loadMapping(symbolTableFile, "\t", 1, 3);
		
		LocatedGeneDb sRNAs = LocatedGeneDb.generateDb(TaxonomyUniverse.getMouse(), "mm9.ucsc_genes.txt.gz", OutputUtilities.CompressionType.GZIP);
		
		RepeatCollection reps = LincRNARepeatAnalysis.loadRepeats("/home/labs/labuser/shared/data/repeats/mm9.repeats.txt.gz", OutputUtilities.CompressionType.GZIP, false);
		
		LocatedGeneDb ensembl = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getMouse(),"/home/labs/labuser/shared/data/mouse/mm9.ens75.bed");
		sRNAs.addGenes(ensembl.getAllGenes());
		// The two filters run after the Ensembl genes are merged, so both sources are pruned, and
		// before the exclude regions are added, so those regions stay in the mask.
		sRNAs.removeCoding();
		sRNAs.removeNonCoding(200);
		
		LocatedGeneDb exclude = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getMouse(), "exclude.bed", false);
		sRNAs.addGenes(exclude.getAllGenes());
		
		// Every mask interval grows by 50 bases on each side, so a peak lying just beside a gene
		// is also dropped.
		for(String chr : sRNAs.getChrNames()) {
			for(LocatedGene rna : sRNAs.getGenesByChr(chr)) {
				rna.setStartPosition(rna.getStart() - 50);
				rna.setEndPosition(rna.getEnd() + 50);
			}
		}
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		Map<String,Integer> ensgCount = new TreeMap<String,Integer>();
		for(String[] row : OutputUtilities.readStringTable(filename, false)){
			// Columns used: 0 chromosome, 1 start, 2 end, 3 a name whose underscore-separated
			// parts hold the gene at index 0 and the read count at index 2, 4 p-value, 5 strand.
			GenePositionInfo pos = new GenePositionInfo(row[0], Long.parseLong(row[1]), Long.parseLong(row[2]), row[5].charAt(0));
			if(pos.getChromosome().equals("chrM")) {continue;}
			int reads = Integer.parseInt(row[3].split("_")[2]);
			// A peak with a read count of 19 is skipped and one with 20 is kept.
			if (reads<20) {continue;}
			boolean repetitive = false;
			boolean sRNA = false;
			if(reps.getChrNames().contains(pos.getChromosome())) {
				// Repeats are looked up in 1,000,000-base bins, and the peak's own bin is scanned
				// along with both neighbours. For example, a start of 2,500,000 scans bins 1, 2
				// and 3.
				for(long bin=pos.getStart()/1000000-1; bin<=pos.getStart()/1000000+1; bin++) {
					if(reps.getBins(pos.getChromosome()).contains(bin)) {
						for(RepeatInfo rep : reps.getReps(pos.getChromosome(), bin)) {
							// Each repeat is padded by 20 bases per side, and the overlap with the
							// peak must be greater than 1 to count.
							GenePositionInfo extPos = new GenePositionInfo(rep.getChr(), rep.getStart()-20, rep.getEnd()+20, '+');
							if(extPos.getOverlap(pos)>1) {
								repetitive = true;
								break;
							}
						}
					}
					// Ends the bin scan once a hit is found, because the inner break only leaves
					// the repeat loop.
					if(repetitive) {break;}
				}
			}
			if(repetitive) { continue;}
			if(sRNAs.getChrNames().contains(pos.getChromosome())) {
				// Unlike the repeat check, this scans every mask gene on the chromosome rather
				// than only nearby bins.
				for(LocatedGene rna : sRNAs.getGenesByChr(pos.getChromosome())) {
					if(rna.getPosition().getOverlap(pos)>1) {
						sRNA = true;
						break;
					}
				}
			}
			if(sRNA) {continue;}
			
			bw.write(pos.getPositionString() + "\t" + pos.getOrientation());
			String gene = row[3].split("_")[0];
			String ensg = gene.split("\\.")[0];
			// Counts only peaks that passed every filter, keyed by the gene with everything from
			// its first dot removed.
			CollectionUtil.incCountMap(ensgCount, ensg);
			String symbol = gene2name.get(ensg);
			bw.write("\t" + gene + "\t" + symbol + "\t" + reads);
			double p = Double.parseDouble(row[4]);
			// For example, p = 0.001 gives 3, and p = 0 gives Infinity.
			double logp = -Math.log(p)/Math.log(10);
			bw.write("\t" + p+"\t"+logp);
			bw.write("\n");
			
		}
		bw.close();
		BufferedWriter bwCounts = OutputUtilities.openOutput(outFile+".ensg.txt");
		// TreeMap iterates its keys in sorted order, so the counts file is ordered by identifier.
		for(String ensg : ensgCount.keySet()) {
			bwCounts.write(ensg+"\t"+gene2name.get(ensg)+"\t"+ensgCount.get(ensg)+"\n");
			
		}
		bwCounts.close();
		
		
	}
	/**
	 * @param args
	 * @throws IOException 
	 */
	public static final void main(String[] args) throws IOException {
		LincRNACLIPAnalysis script = new LincRNACLIPAnalysis();
		script.processCLIPPERresults(args[0],args[1]);
	}

}
