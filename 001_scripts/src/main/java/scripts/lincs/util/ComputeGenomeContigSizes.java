/*
 * Reports contig statistics for a genome, taking chromosome lengths from a chrom.sizes file under
 * a fixed directory named by specName and gaps from gapFile. Each stretch between gaps counts as a
 * contig. Total size, N50, contig count, longest and median contig, and the same figures for gaps
 * are printed and also written as one tab-separated line to specName.contigStats.txt.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Map;

public class ComputeGenomeContigSizes {

	public void compute(String specName, String gapFile) throws IOException {
		Map<String, String> chrom2size =  TranslationUtilities.loadMapping(  "/home/labs/genomelab/shared/ucsctracks/" + specName + "/" + specName + ".chrom.sizes", "\t", 1, 2);
		LocatedGeneDb gaps =  LocatedGeneDb.generateDbFromCoords(TaxonomyUniverse.getHuman(), gapFile);
		AbstractList<Long> sizes = new ArrayList<Long>();
		AbstractList<Long> gapSizes = new ArrayList<Long>();
		long genomeSize = 0;
		
		// A chromosome with no gaps counts as one contig of its full length. Otherwise contigs run
		// from the end of one gap to the start of the next, plus a tail when the last gap stops
		// before the chromosome end.
		for (String chr: chrom2size.keySet()){
			long chromSize =Long.parseLong(chrom2size.get(chr));
			genomeSize += chromSize;
			
			if (!gaps.getChrNames().contains(chr)){
				sizes.add(chromSize);
				continue;
			}
			long endPrev = 0;
			for (LocatedGene gap: gaps.getGenesByChr(chr)){
				// A gap starting exactly where the previous one ended adds no contig. Its end
				// still bounds the next contig, but its length is not counted among the gaps.
				if (endPrev == gap.getStart()) {
					endPrev = gap.getEnd();
					continue;
				}
				sizes.add(gap.getStart() - endPrev);
				gapSizes.add(gap.getLength());
				endPrev = gap.getEnd();
			}
			if (endPrev < chromSize)
				sizes.add(chromSize - endPrev);
		}
		
		float[] sizeArr = ListCalc.getFloatArr(sizes);
		VecCalc.sort(sizeArr);
		// Walks contigs from longest to shortest until their sum reaches half the genome size,
		// which includes gap lengths. Example: contigs 50, 30 and 20 with genome size 100 stop at
		// the first, so N50 is 50. If the sum never reaches half, n50 stays Long.MAX_VALUE.
		long n50 = Long.MAX_VALUE;
		long accSize = 0;
		for (int k = sizeArr.length - 1; k >=0; k--){
			accSize += sizeArr[k];
			if (accSize >= (genomeSize / 2)){
				n50 = (long)sizeArr[k];
				break;
			}
		}
		System.out.println(String.format("%,d", genomeSize) + " total genome size");
		System.out.println(String.format("%,d", n50) + " N50");
		System.out.println(String.format("%,d", sizes.size()) + " contigs");
		double maxContig = ListCalc.getMax(sizes);
		System.out.println(String.format("%,3.0f", maxContig) + " longest");
		double medianContig = VecCalc.getPercentile(50, ListCalc.getFloatArr(sizes));
		System.out.println(String.format("%,3.0f", medianContig) + " median");
		
		System.out.println(String.format("%d", gapSizes.size()) + " gaps");
		double maxGap = ListCalc.getMax(gapSizes);
		System.out.println(String.format("%,3.0f", maxGap) + " longest");
		double medianGap = VecCalc.getPercentile(50, ListCalc.getFloatArr(gapSizes));
		System.out.println(String.format("%,3.0f", medianGap) + " median");

		BufferedWriter bw = OutputUtilities.openOutput(specName + ".contigStats.txt");
		bw.write(specName + "\t" + String.format("%,d", genomeSize) + "\t" + String.format("%,d", n50) + "\t" + sizes.size() + "\t" + maxContig + "\t" + medianContig + "\t" +
				gapSizes.size() + "\t" + maxGap + "\t" + medianGap + "\n");
		bw.close();
			
	}
	
	/**
	 * args[0] is the species name and args[1] the gap coordinates file.
	 */
	public final static void main(String[] args) throws IOException {
		ComputeGenomeContigSizes script = new ComputeGenomeContigSizes();
		script.compute(args[0], args[1]);

	}

}
