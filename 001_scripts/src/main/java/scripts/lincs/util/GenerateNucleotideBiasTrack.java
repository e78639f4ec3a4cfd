/*
 * Builds a gzipped interval track counting how many bases in a sliding window belong to a chosen
 * character set, reading each chromosome from a 2bit genome. operate walks every chromosome in the
 * size file in 1000-base bins and counts matches for each window start. It emits a line only when
 * the count changes, so equal neighbouring counts merge into one interval.
 */
package scripts.lincs.util;

import org.biojava.nbio.genome.parsers.twobit.TwoBitParser;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Map;

public class GenerateNucleotideBiasTrack {
	
	
	
	public void operate(String outFile, String genomeFile, String genomeSizeFile, int windowSize,char[] cs) throws Exception {
		
		BufferedWriter bwCoverage= OutputUtilities.openOutput(outFile, CompressionType.GZIP);
		
		int binSize = 1000;
		
		TwoBitParser tbp = new TwoBitParser(new File(genomeFile));
		Map<String,String> chrSizes = TranslationUtilities.loadMapping(genomeSizeFile);
		for(String chr:chrSizes.keySet()) {
			// Names containing "random" or "hap" after their first character are skipped; a
			// chromosome tail shorter than one bin is never scanned, since size/binSize rounds
			// down.
			if (chr.indexOf("random")>0 || chr.indexOf("hap")>0) continue;
			System.out.println(chr);
			tbp.setCurrentSequence(chr);
			long size = Long.parseLong(chrSizes.get(chr));
			for(int bin=0;bin<size/binSize;bin++) {
				if (bin%1000==0) System.out.println(bin*binSize);
				// Each bin loads windowSize extra bases so windows starting near the bin's end
				// stay complete; with windowSize 10 the 1010-base fragment gives 1000 windows.
				String fragment = tbp.loadFragment(binSize*bin, binSize+windowSize).toUpperCase();
				int prevCount = -1;
				int curStart = -1;
				int midPos = -1;
				for(int i=0;i<fragment.length()-windowSize;i++) {
					int count = 0;
					for(int k=0;k<windowSize;k++) {
						boolean found = false;
						for(char ch:cs) {
							if (fragment.charAt(i+k)==ch) {
								found = true;
							}
						}
						if (found) count++;
					}
					// Positions are reported at the window middle: bin 2, i 0 and windowSize 10
					// give 2005.
					midPos = bin*binSize+i+windowSize/2;

					// curStart resets in each bin, so a run never continues across a bin border,
					// and each bin ends with its own closing line.
					if (prevCount!=count && curStart > -1) {
						bwCoverage.write(chr+"\t"+curStart+"\t"+midPos+"\t"+prevCount+"\n");
						curStart = midPos;
					} else
						if (curStart==-1)	curStart = midPos;
					prevCount = count;
				}
				bwCoverage.write(chr+"\t"+curStart+"\t"+midPos+"\t"+prevCount+"\n");

			}
			tbp.close();
			
			bwCoverage.flush();
		}
		bwCoverage.close();
		
	}
	
	public static final void 	main(String[] args) throws Exception {
		GenerateNucleotideBiasTrack script = new GenerateNucleotideBiasTrack();
		
		// args[4] is a comma list whose tokens each contribute their first character, for example
		// "G,C"; matching is done against upper-cased bases.
		char[] cs = new char[args[4].split(",").length];
		for(int i=0;i<args[4].split(",").length;i++) {
			cs[i]=args[4].split(",")[i].charAt(0);
		}
		script.operate(args[0], args[1],  args[2], Integer.parseInt(args[3]), cs);
		
	}
	

	
}
