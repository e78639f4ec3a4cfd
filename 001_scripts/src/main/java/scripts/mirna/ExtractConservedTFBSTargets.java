/*
 * Links conserved transcription-factor binding sites to nearby genes and writes one row per factor
 * and gene. Transcripts from the gzipped annotation are kept only if they map to gene ids. Each
 * site scoring at least 2.33 is checked against a 5000-base window upstream of every kept
 * transcript on its own strand. For each factor and gene, the smallest upstream distance is kept,
 * and the table is written as factor, gene and distance.
 */
package scripts.mirna;

import edu.mitetix.compbio.util.Strings;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class ExtractConservedTFBSTargets extends ScriptBase{
	
	public void operate() throws IOException {
		float thres = 2.33f;
		int upStream = 5000;
		// The window size is part of the file name, e.g. hitList5000.txt.
		String outFile = getRoot()+"annotation/hsa/tfbs-sites/hitList"+upStream+".txt";
		String[][] geneAnnot = OutputUtilities.readStringTable(OutputUtilities.openInput(getRoot()+"annotation/hsa/knownGene.txt.gz", OutputUtilities.CompressionType.GZIP), true);
		Map<String, Set<String>> knownToGene = TranslationUtilities.loadMultiMapping(getRoot()+"annotation/hsa/knownToLocusLink.txt.gz", OutputUtilities.CompressionType.GZIP);
		AbstractList<GenePositionInfo> genePoses = new ArrayList<GenePositionInfo>();
		AbstractList<Set<String>> geneIds = new ArrayList<Set<String>>();
		// Columns used: 0 transcript id, 1 chromosome, 2 strand, 3 start, 4 end. genePoses and
		// geneIds stay index-parallel.
		for(int k=0; k<geneAnnot.length; k++) {
			//Filter genes that are not in knownToLocusLink
			if(!knownToGene.containsKey(geneAnnot[k][0])) {
				continue;
			}
			long txStart = Long.parseLong(geneAnnot[k][3]);
			long txEnd   = Long.parseLong(geneAnnot[k][4]);
			String annotChrom = geneAnnot[k][1];
			char orient = geneAnnot[k][2].charAt(0);
			genePoses.add(new GenePositionInfo(annotChrom, txStart, txEnd, orient));
			geneIds.add(knownToGene.get(geneAnnot[k][0]));
		}
		
		BufferedReader br = OutputUtilities.openInput(getRoot()+"annotation/hsa/tfbs-sites/hmr-conserved-sites.txt.gz", OutputUtilities.CompressionType.GZIP);
		Map<String,Map<String, Long>> outMap = new HashMap<String,Map<String, Long>>();
		try {
		
		String[] toks = new String[8];
		
		int count = 0;
		// This first line is read and dropped, so the header is skipped.
		String line = br.readLine();
		while((line=br.readLine()) != null) {
			if((count++) % 1000 == 0) {
				System.out.println(count);
			}
			// toks is reused for every line; fields 1, 2, 4 and 7 hold the chromosome, site start,
			// factor name and score.
			Strings.splitIntoBuffer(line, "\t", toks);
			float score = Float.parseFloat(toks[7]);
			//Filter out low scores
			if(score < thres) {
				continue;
			}
			String chrom = toks[1];
			long start = Long.parseLong(toks[2]);
			String name = toks[4];
			
			// A map is created for every factor with a passing site, even if no gene matches; such
			// factors write no rows.
			Map<String, Long> thisMap = null;
			if(!outMap.containsKey(name)) {
				thisMap = new HashMap<String, Long>();
				outMap.put(name, thisMap);
			} else {
				thisMap = outMap.get(name);
			}
			for(int k=0; k<genePoses.size(); k++) {
				GenePositionInfo genePos = genePoses.get(k);
				// The bounds are inclusive. On the plus strand the window is [start-5000, start];
				// on the minus strand it is [end, end+5000]. A plus gene starting at 10000 with a
				// site at 9200 gives ups=800. A minus gene ending at 20000 with a site at 21500
				// gives ups=1500.
				long prom_start = (genePos.getOrientation() == '+') ? genePos.getStart() - upStream : genePos.getEnd();
				long prom_end   = (genePos.getOrientation() == '+') ? genePos.getStart() : genePos.getEnd() + upStream;
				if(start >= prom_start && start <= prom_end) {
					if(chrom.equals(genePos.getChromosome())) {
						for(String gene:geneIds.get(k)) {
							long ups   = (genePos.getOrientation() == '+') ? genePos.getStart() - start : start-genePos.getEnd();
							//Keep the closest site per gene
							if(thisMap.containsKey(gene)) {
								// A shorter existing distance, or an equal one, is kept.
								if(thisMap.get(gene) <= ups) {
									continue;
								}
							}
							thisMap.put(gene, ups);
						}
					}
				}
			}
		}		
		} finally {
			br.close();
		}
		// Rows follow HashMap iteration order, so their order is unspecified.
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		for(String tf:outMap.keySet()) {
			Map<String, Long> tfMap = outMap.get(tf);
			for(String gene:tfMap.keySet()) {
				bw.write(tf);bw.write("\t");
				bw.write(gene);bw.write("\t");
				bw.write(String.valueOf(tfMap.get(gene)));
				bw.write("\n");
			}
		}
		bw.close();
	}
	
	public static final void main(String[] args) throws IOException {
		ExtractConservedTFBSTargets script = new ExtractConservedTFBSTargets();
		script.operate();
	}

}
