/*
 * Measures how concentrated BigWig signal is in its strongest peaks. A first pass over every
 * reader scores each base by summing it with earlier recorded bases within initialBinSize on the
 * same chromosome. Scores are ranked, and for each requested peak count the top midpoints are
 * chosen greedily, skipping any that fall near an already chosen one for the same chromosome and
 * reader. A second pass then splits all signal into mass near the chosen midpoints and mass
 * elsewhere. The inside percentage for each peak count is returned, and main writes these as a
 * two-column table.
 */
package scripts.lincs.clip;

import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.broad.igv.bbfile.BBFileReader;
import org.broad.igv.bbfile.BigWigIterator;
import org.broad.igv.bbfile.WigItem;

public class QuantifyPeakiness {

	/**
	 * Returns one percentage per peak count from minPeaks to maxPeaks in steps of stepPeaks. The
	 * four global lists are parallel, so index i describes one scored base. stepPeaks must be
	 * positive, since zero makes the slot count below divide by zero.
	 */
	public double[] analyzeBigWig(final BBFileReader[] readers,final int minPeaks, final int maxPeaks, final int stepPeaks,
			final int initialBinSize,final int finalBinSize) throws IOException {
		
		final AbstractList<Double> globalSums = new ArrayList<Double>();
		final AbstractList<Integer> globalPoses = new ArrayList<Integer>();
		final AbstractList<String> globalChrs = new ArrayList<String>();
		final AbstractList<Integer> globalReaderIndices = new ArrayList<Integer>();
		
		double totalMass = 0.0;
		int totalPositions = 0;
		
		//Go over all readers and get their big wig data
		for(int readerInd = 0; readerInd < readers.length; readerInd++) {
			final BBFileReader reader = readers[readerInd];
			System.out.println(reader.getBBFileHeader().getPath());
			
			final AbstractList<Float> vals = new ArrayList<Float>();
			final AbstractList<Integer> poses = new ArrayList<Integer>();
			
			// The range runs from the first chromosome at position 0 to the last chromosome at
			// Integer.MAX_VALUE, so the whole file is read.
			final BigWigIterator bwi = reader.getBigWigIterator(reader.getChromsomeFromId(0), 0, reader.getChromsomeFromId(reader.getChromosomeNames().size()-1), Integer.MAX_VALUE, false);
			String prevChr = "";
			
			//Iterate over the BigWig file
			while (bwi.hasNext()) {
				final WigItem wi = bwi.next();
				final String chr = wi.getChromosome();
				//We encountered a new chromosome
				if (prevChr == null || !chr.equals(prevChr)) {
					
					System.out.println(chr);
					// Clearing the lists on each chromosome change keeps a window from reaching
					// back into the previous chromosome.
					vals.clear();
					poses.clear();
				}
				prevChr = chr;
				//Get all positions within the current record
				for(int pos = wi.getStartBase(); pos < wi.getEndBase(); pos++) {
					final float val = wi.getWigValue();
					//Previous positions
					double runningSum = val;
					int firstPos = pos;
					// Walks back over earlier recorded bases until one lies more than
					// initialBinSize before pos; with 50 and pos 1000, bases 950..999 that appear
					// in the file are added. The early break relies on poses growing within a
					// chromosome. Bases absent from the file contribute nothing.
					for(int prevPosInd = poses.size() - 1; prevPosInd >= 0; prevPosInd--) {
						final int prevPos = poses.get(prevPosInd);
						//We are outside of the bin range
						if (prevPos < pos - initialBinSize) {
							break;
						}
						runningSum += vals.get(prevPosInd);
						firstPos = prevPos;
					}
					
					globalSums.add(runningSum);
					// The score is placed at the midpoint of the window actually used, e.g. first
					// base 950 and pos 1000 give 975.
					globalPoses.add((firstPos + pos) / 2);
					globalChrs.add(chr);
					globalReaderIndices.add(readerInd);
					vals.add(val);
					poses.add(pos);
					totalMass+=val;
					totalPositions++;
				}
			}
			
		}
		System.out.println("Total positions " + String.format("%,d", totalPositions));
		System.out.println("Total mass " + String.format("%,3.2f", totalMass));
		// The loop below reads ranks from the end, treating the last entry as the highest sum.
		final int [] ranks = VecCalc.sortWithRanks(ListCalc.getDoubleArr(globalSums)); //Sort in ascending order
		System.out.println("Finished sorting " + ranks.length + " values");
		// There is one slot per top count. Example: min 100, max 500, step 100 gives 1 + 400/100 =
		// 5 slots, for 100, 200, 300, 400 and 500.
		final double [] stats = new double[maxPeaks < minPeaks ? 0 : 1 + (maxPeaks - minPeaks)/stepPeaks];
		int count = 0;
		
		//For each possible "top" quantity
		for(int nPeaks = minPeaks; nPeaks<=maxPeaks; nPeaks += stepPeaks) {
			System.out.println (nPeaks + " top peaks");
			final Map<String, SortedSet<Integer> []> topPositions = new HashMap<String, SortedSet<Integer> []>();
			int foundPositions = 0;
			// Picks from the highest score down, so foundPositions stays below nPeaks when too few
			// separated positions exist.
			for(int k = ranks.length - 1; k >= 0 && foundPositions < nPeaks; k--) {
				final int ind = ranks[k];
				final String chr = globalChrs.get(ind);
				final int pos = globalPoses.get(ind);
				final int readerInd = globalReaderIndices.get(ind);
				
				if(!topPositions.containsKey(chr)) {
					// The first hit on a chromosome creates an empty set for every reader, so
					// later hits from any reader find their set.
					topPositions.put(chr, new SortedSet[readers.length]);
					for(int i = 0; i < readers.length; i++) {
						topPositions.get(chr)[i] = new TreeSet<Integer>();
					}
					topPositions.get(chr)[readerInd].add(pos);
					foundPositions++;
				} else {
					// subSet is half-open. With finalBinSize 150 and an earlier pick at 1000, any
					// new midpoint from 926 to 1075 is rejected.
					final SortedSet<Integer> subset = topPositions.get(chr)[readerInd].subSet(pos - finalBinSize/2, pos + finalBinSize/2);
					if (subset.isEmpty()) {
						topPositions.get(chr)[readerInd].add(pos);
						foundPositions++;
					}
				}
			}
			
			System.out.println ("Identified top " + String.format("%,d", foundPositions) + " top positions");
			double totalInside = 0.0;
			double totalOutside = 0.0;

			// Every file is re-read once per peak count.
			for(int readerInd=0; readerInd < readers.length; readerInd++) {
				final BBFileReader reader =readers[readerInd];
				
				final AbstractList<Integer> poses = new ArrayList<Integer>();
				
				final BigWigIterator bwi = reader.getBigWigIterator(reader.getChromsomeFromId(0), 0, reader.getChromsomeFromId(reader.getChromosomeNames().size()-1), Integer.MAX_VALUE, false);
				
				while (bwi.hasNext()) {
					final WigItem wi = bwi.next();
					final String chr = wi.getChromosome();
					
					for(int pos = wi.getStartBase(); pos < wi.getEndBase(); pos++) {
						boolean inside = false;
						// A base counts as inside when a chosen midpoint of the same reader lies
						// in [pos-75, pos+75) for a window of 150.
						if (topPositions.containsKey(chr) &&
							!topPositions.get(chr)[readerInd].subSet(pos - finalBinSize/2, pos + finalBinSize/2).isEmpty()) {
							inside = true;
						} else {
							inside = false;
						}	
						if (inside) {
							totalInside += wi.getWigValue();
						} else {
							totalOutside += wi.getWigValue();
						}
					}
				}
				}	
			System.out.println("Inside mass " + String.format("%,3.2f", totalInside));
			System.out.println("Outside mass " + String.format("%,3.2f", totalOutside));
			// Gives an inside percentage, which is NaN when the files carry no signal at all.
			final double frac = 100.0*totalInside / (totalInside + totalOutside);
			System.out.println("Ratio " + String.format("%,3.2f", frac));
			// The loop runs floor((max-min)/step)+1 times, matching the array size.
			stats[count++] = frac;
		}
		return stats;
	}

	
	public static final void main(final String args[]) throws IOException {
		// Only the first two comma-separated names are opened; any further names are ignored.
		final String[] filenames = args[0].split(",");
		BBFileReader[] bbReaders = null;
		if (filenames.length==1) {
			final BBFileReader singleReader = new BBFileReader(filenames[0]);
			bbReaders = new BBFileReader[]{singleReader};
		} else {
			final BBFileReader r1 = new BBFileReader(filenames[0]); 
			final BBFileReader r2 = new BBFileReader(filenames[1]); 
			bbReaders = new BBFileReader[]{r1,r2};
		}
		final QuantifyPeakiness script = new QuantifyPeakiness();
		final int minPeaks = Integer.parseInt(args[1]);
		final int maxPeaks = Integer.parseInt(args[2]);
		final int stepPeaks = Integer.parseInt(args[3]);
		final BufferedWriter bw = OutputUtilities.openOutput(args[4]);
		final double [] stats = script.analyzeBigWig(bbReaders,minPeaks, maxPeaks, stepPeaks, /*initialBinSize*/ 50, /*finalBinSize*/ 150);
		for(int k = 0; k < stats.length; k++) {
			// Rebuilds each peak count from its slot index, mirroring the loop that filled stats.
			final int nPeaks = minPeaks + k*stepPeaks;
			bw.write(nPeaks  + "\t" + stats[k] + "\n");
		}
		bw.close();
	}
}
