package scripts.lincs;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to load and traverse UCSC chain files
 */
public class ChainTraverser {

	/** Bin size used to index the chains by query position */
	public static final int binSize = 10000;

	/**
	 * Class representing a (multi-block) alignment
	 * 
	 */
	protected class Chain {

		/** Genome location of the query segment */
		private GenePositionInfo qPos = null;

		/** Genome location of the target segment */
		private GenePositionInfo tPos = null;

		/** Query chromosome size */
		long qSize = 0;

		/** Target chromosome size */
		long tSize = 0;

		/** Chain id */
		String id = "";

		/** Score */
		String score = "";

		/** Sizes of the collinear blocks */
		AbstractList<Long> sizes = new ArrayList<Long>();

		/** Gap in the target */
		AbstractList<Integer> tGaps = new ArrayList<Integer>();

		/** Gap in the query */
		AbstractList<Integer> qGaps = new ArrayList<Integer>();

		/**
		 * Create a new Chain
		 * 
		 * @param chainID
		 *            ID of the chain
		 * @param chainScore
		 * 			  Chain score
		 * @param qChr
		 *            query chromosome
		 * @param qSize
		 *            query chromosome size
		 * @param qStart
		 *            query segment start
		 * @param qEnd
		 *            query segment end
		 * @param qStrand
		 *            query segment strand
		 * @param tChr
		 *            target chromosome
		 * @param tSize
		 *            target chromosome size
		 * @param tStart
		 *            target segment start
		 * @param tEnd
		 *            target segment end
		 * @param tStrand
		 *            target segment strand
		 */
		public Chain(String chainID, String chainScore, String qChr, long qSize, long qStart, long qEnd, char qStrand, String tChr, long tSize, long tStart, long tEnd, char tStrand) {
			this.id = chainID;
			this.score = chainScore;
			this.qPos = new GenePositionInfo(qChr, qStart, qEnd, qStrand);
			this.tPos = new GenePositionInfo(tChr, tStart, tEnd, tStrand);
			this.tSize = tSize;
			this.qSize = qSize;
		}

		/**
		 * Get chain id
		 * 
		 * @return
		 */
		public String getID() {
			return this.id;
		}

		/**
		 * Get chain score
		 * 
		 * @return
		 */
		public String getScore() {
			return this.score;
		}

		/**
		 * Create a collection of sub-chains split up at specified size gaps.
		 * All features are preserved except a chain-id that is appended
		 * 
		 * @param gapSize
		 *            Gaps of at least this size (in the query or the target)
		 *            cause a split; the gaps at the split points are not kept
		 *            in the sub-chains.
		 * @return A list of in-order split chains
		 */
		public AbstractList<Chain> splitByGaps(int gapSize) {
			AbstractList<Chain> outList = new ArrayList<Chain>();

			// A chain needs at least one block row, because sizes.get(0) throws on an empty chain.
			// The first block always opens the first sub-chain.
			long curQStart = qPos.getStart();
			long curTStart = tPos.getStart();

			long curQEnd = qPos.getStart() + sizes.get(0);
			long curTEnd = tPos.getStart() + sizes.get(0);

			if (this.id.equals("9035334")) {
				System.out.println("HERE: " + curQStart + "-" + curQEnd);
				System.out.println("HERE: " + curTStart + "-" + curTEnd);
			}

			AbstractList<Long> newSizes = new ArrayList<Long>();
			AbstractList<Integer> newTGaps = new ArrayList<Integer>();
			AbstractList<Integer> newQGaps = new ArrayList<Integer>();

			newSizes.add(sizes.get(0));
			// Numbers the sub-chains, so a chain with id 7 yields ids "7.1", "7.2" and so on, in
			// block order.
			int count = 0;

			for (int i = 1; i < sizes.size(); i++) {

				// Gap i-1 lies between block i-1 and block i, so the gap lists are one shorter
				// than sizes until the trailing zero is added.
				int tGap = tGaps.get(i - 1);
				int qGap = qGaps.get(i - 1);
				long size = sizes.get(i);

				// If the gap is too big, record a new chain
				if (tGap >= gapSize || qGap >= gapSize) {
					// The sub-chain spans only the blocks gathered since the last split, so it
					// begins at the first kept block and ends at the last one.
					Chain newChain = new Chain(this.id + "." + (++count), score, qPos.getChromosome(), qSize, curQStart, curQEnd, qPos.getOrientation(), tPos.getChromosome(), tSize, curTStart,
							curTEnd, tPos.getOrientation());
					// A trailing zero gap keeps the gap lists as long as sizes. This matches a
					// block line with no gap after it.
					newTGaps.add(0);
					newQGaps.add(0);

					// Process the gaps. Last addGap entry has zero length
					newChain.tGaps.addAll(newTGaps);
					newChain.qGaps.addAll(newQGaps);

					// Add size values
					newChain.sizes.addAll(newSizes);

					// Save new chain
					outList.add(newChain);

					// Clear all arrays to populate with new values
					newQGaps.clear();
					newTGaps.clear();
					newSizes.clear();

					// Start a new chain
					newSizes.add(size);
					// The splitting gap is dropped, and the next sub-chain starts after it.
					// Example: sizes [100,50], qGaps [2000], tGaps [10], both starts 0, gapSize
					// 1000 gives q 0-100/t 0-100, then q 2100-2150/t 110-160.
					curQStart = curQEnd + qGap;
					curTStart = curTEnd + tGap;
					curQEnd = curQStart + size;
					curTEnd = curTStart + size;

				} else {
					newTGaps.add(tGap);
					newQGaps.add(qGap);
					newSizes.add(size);
					// A kept gap extends the current end by gap plus block, e.g. 1000 + 20 + 300 =
					// 1320.
					curQEnd = curQEnd + qGap + size;
					curTEnd = curTEnd + tGap + size;
				}
			}

			// Add last chain
			Chain newChain = new Chain(this.id + "." + (++count), score, qPos.getChromosome(), qSize, curQStart, curQEnd, qPos.getOrientation(), tPos.getChromosome(), tSize, curTStart,
					curTEnd, tPos.getOrientation());
			newTGaps.add(0);
			newQGaps.add(0);

			newChain.tGaps.addAll(newTGaps);
			newChain.qGaps.addAll(newQGaps);
			newChain.sizes.addAll(newSizes);
			outList.add(newChain);

			return outList;
		}

		/**
		 * Get the query locations
		 * 
		 * @return
		 */
		public GenePositionInfo getQueryLocation() {
			if (qPos.getOrientation() == '+') {
				return qPos;
			}
			// Minus-strand coordinates count from the chromosome end. They are turned into forward
			// ones by subtracting from the size: size 1000, 100-200 becomes 800-900.
			return new GenePositionInfo(qPos.getChromosome(), qSize - qPos.getEnd(), qSize - qPos.getStart(), '-');
		}

		/**
		 * Get the target locations
		 * 
		 * @return
		 */
		public GenePositionInfo getTargetLocation() {
			if (tPos.getOrientation() == '+') {
				return tPos;
			}

			return new GenePositionInfo(tPos.getChromosome(), tSize - tPos.getEnd(), tSize - tPos.getStart(), '-');
		}

		/**
		 * Add a new chain row
		 * 
		 * @param qGap
		 * @param tGap
		 * @param size
		 */
		public void addRow(long size, int qGap, int tGap) {
			this.sizes.add(size);
			this.qGaps.add(qGap);
			this.tGaps.add(tGap);
		}

		/**
		 * Return the query position
		 * 
		 * @return
		 */
		public GenePositionInfo getQueryPos() {
			return qPos;
		}

		/**
		 * Return the target position
		 * 
		 * @return
		 */
		public GenePositionInfo getTargetPos() {
			return tPos;
		}

		/**
		 * 
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			if (tPos.getOrientation() == '+') {
				return qPos + "-->" + tPos;
			}
			return qPos + "-->" + new GenePositionInfo(tPos.getChromosome(), tSize - tPos.getEnd(), tSize - tPos.getStart(), tPos.getOrientation());
		}

		/**
		 * For the query region provided, return the matching target position.
		 * 
		 * @param region
		 *            The overlap between this region and the query will be
		 *            returned.
		 * @param includeAdjacentGaps
		 *            If set, include the gap from the query and reference in the returned result.
		 * @return A position in the target that was collinear with the query
		 *         and is consistent with the intersection between the query and
		 *         the region.
		 */
		public GenePositionInfo getTargetPos(GenePositionInfo region, boolean includeAdjacentGaps) {

			// Only forward-strand query chains can be mapped. The running coordinates below assume
			// query positions grow with each block.
			if (qPos.getOrientation() == '-') {
				throw new IllegalStateException("Don't know how to handle negative reference!");
			}

			// This tracks the current running coordinate in the query.
			long qPoint = qPos.getStart();

			// This tracks the current running coordinate in the reference
			long tPoint = tPos.getStart();

			// This tracks the start of the returned segment in the reference
			long outTStart = -1;

			// This tracks the end of the segmetn in the reference
			long outTEnd = -1;

			int i = 0;

			// This tracks the last copied end of the target, even if it was
			// outside of the range
			long prevTSegEnd = -1;

			// This tracks the last copied end of the query, even if it was
			// outside of the range
			long prevQSegEnd = -1;

			// Loop to find the start
			for (; i < sizes.size(); i++) {
				long size = sizes.get(i);

				// Shift and ignore blocks that are outside of the range
				if (qPoint + size < region.getStart()) {
					qPoint += size;
					tPoint += size;
					prevQSegEnd = qPoint;
					prevTSegEnd = tPoint;
					qPoint += qGaps.get(i);
					tPoint += tGaps.get(i);
					continue;
				}

				// If we're starting from the middle of a gap, start
				// from the start of the alignment block.
				// In effect, if query overlaps the previous alignment block
				// partially,
				// we only return the overlap with the current block. Need to be
				// comfortable with that.
				if (region.getStart() < qPoint) {
					// The region starts inside a gap. prevTSegEnd is -1 when no block was passed,
					// and the fallback below then replaces it with the chain start.
					if (includeAdjacentGaps) {
						outTStart = prevTSegEnd;
					} else {
						outTStart = tPoint;
					}
				} else {
					// The result is offset into the block by the distance from block start.
					// Example: qPoint 1000, region start 1030, tPoint 5000 gives 5030.
					outTStart = tPoint + (Math.min(qPoint + size, region.getStart()) - qPoint);
				}

				break;
			}

			// No block reaches the region start, so the result begins at the chain's target start.
			if (outTStart == -1) {
				outTStart = tPos.getStart();
			}

			// Continues from the block where the start was found, with qPoint and tPoint still at
			// that block's start.
			for (; i < sizes.size(); i++) {
				long size = sizes.get(i);

				// Shift and ignore blocks that are outside of the range
				if (qPoint + size < region.getEnd()) {
					qPoint += size;
					tPoint += size;
					prevQSegEnd = qPoint;
					prevTSegEnd = tPoint;
					qPoint += qGaps.get(i);
					tPoint += tGaps.get(i);
					continue;
				}

				// If the region ends in the middle of a gap, end at the
				// boundary of an adjacent alignment block.

				if (region.getEnd() < qPoint) {
					if (includeAdjacentGaps) {
						outTEnd = tPoint;
					} else {
						outTEnd = prevTSegEnd;
					}
					break;
				}

				// The last segment; break
				long newEnd = Math.min(region.getEnd(), qPoint + size);
				long delta = newEnd - qPoint;

				// Copied the current part
				outTEnd = tPoint + delta;

				break;
			}

			// No block reaches the region end, so the result ends at the chain's target end.
			if (outTEnd == -1) {
				outTEnd = tPos.getEnd();
			}

			if (this.tPos.getOrientation() == '+') {
				return new GenePositionInfo(tPos.getChromosome(), outTStart, outTEnd, tPos.getOrientation());
			}

			// A minus-strand target is flipped to forward coordinates. Example: tSize 1000 and
			// 100-200 give 800-900.
			return new GenePositionInfo(tPos.getChromosome(), tSize - outTEnd, tSize - outTStart, tPos.getOrientation());
		}

	}

	/** Map of all alignment chains, indexed by query chromosome and position bin */
	Map<String, Map<Long, AbstractList<Chain>>> map = new HashMap<String, Map<Long, AbstractList<Chain>>>();

	/** Map of all alignment chains, by query chromosome */
	Map<String, AbstractList<Chain>> allChains = new HashMap<String, AbstractList<Chain>>();

	/**
	 * Create a new ChainTraverser
	 * 
	 * @param chainFile
	 *            Location of the chain file, in the UCSC format (gzipped)
	 * @throws IOException
	 */
	public ChainTraverser(String chainFile) throws IOException {
		// Only a gap equal to Integer.MAX_VALUE could reach this threshold, so chains are
		// effectively kept whole.
		this(chainFile, Integer.MAX_VALUE);
	}
	
	/**
	 * Create a new ChainTraverser
	 * 
	 * @param chainFile
	 *            Location of the chain file, in the UCSC format (gzipped)
	 * @param splitSize
	 * 			  Gap size at which the chains are split into sub-chains
	 * @throws IOException
	 */
	public ChainTraverser(String chainFile, int splitSize) throws IOException {

		BufferedReader br = OutputUtilities.openInput(chainFile, OutputUtilities.CompressionType.GZIP);

		int nMainChains = 0;
		int nSubChains = 0;

		// Read first line
		String line = br.readLine();
		Chain curChain = null;

		// Wait with adding to main list in case we need to split the chains
		AbstractList<Chain> chainList = new ArrayList<Chain>();

		while (line != null) {
			// Skip comments
			if (line.length() > 0 && line.charAt(0) == '#') {
				line = br.readLine();
				continue;
			}

			// The limit of 13 keeps the id and anything after it in toks[12]. Fields 2-6 are read
			// as the query side and 7-11 as the target side, so all lookups are keyed by the first
			// sequence of each header.
			String[] toks = line.split("\\s+", 13);

			if (toks.length == 0) {
				continue;
			}

			// Process a new chain entry
			if (toks[0].equals("chain")) {

				if (toks.length < 12) {
					System.err.println("Missing data in " + line);
					for (int k = 0; k < toks.length; k++) {
						System.err.println(k + ":" + toks[k]);
					}
				}

				String tChr = toks[7];
				long tSize = Long.parseLong(toks[8]);
				char tStrand = toks[9].charAt(0);
				long tStart = Long.parseLong(toks[10]);
				long tEnd = Long.parseLong(toks[11]);

				String qChr = toks[2];
				long qSize = Long.parseLong(toks[3]);
				long qStart = Long.parseLong(toks[5]);
				long qEnd = Long.parseLong(toks[6]);
				char qStrand = toks[4].charAt(0);

				// map and allChains are created together. This makes the later get(qChr) calls
				// non-null for every loaded chain.
				if (!map.containsKey(qChr)) {
					map.put(qChr, new HashMap<Long, AbstractList<Chain>>());
					allChains.put(qChr, new ArrayList<Chain>());
				}

				Chain newChain = new Chain(toks[12], toks[1], qChr, qSize, qStart, qEnd, qStrand, tChr, tSize, tStart, tEnd, tStrand);
				nMainChains++;
				// Chains are held back until the file ends, because block rows follow their header
				// and splitting needs all of them.
				chainList.add(newChain);
				curChain = newChain;

				// Processing data row
			} else {
				if (curChain != null && !line.equals("")) {
					// A one-number line is the last block of a chain. It is stored with zero gaps.
					if (toks.length == 1) {
						curChain.addRow(Long.parseLong(toks[0]), 0, 0);
					} else {
						curChain.addRow(Long.parseLong(toks[0]), Integer.parseInt(toks[1]), Integer.parseInt(toks[2]));
					}
				}
			}

			// Read a new line and process
			line = br.readLine();
		}
		br.close();

		// Process all chains, sorting by the map
		for (Chain chain : chainList) {

			String qChr = chain.getQueryPos().getChromosome();

			// Split any chains that have a gap
			AbstractList<Chain> subChains = chain.splitByGaps(splitSize);
			nSubChains += subChains.size();

			for (Chain subChain : subChains) {
				// Add to the full chain list
				allChains.get(qChr).add(subChain);

				// Add to every bin the sub-chain overlaps
				for (long bin = subChain.getQueryPos().getStart() / binSize; bin <= subChain.getQueryPos().getEnd() / binSize; bin++) {
					if (!map.get(qChr).containsKey(bin)) {
						map.get(qChr).put(bin, new ArrayList<Chain>());
					}
					map.get(qChr).get(bin).add(subChain);
				}
			}
		}
		System.out.println("Loaded " + String.format("%,d", nMainChains) + " that were split into " + String.format("%,d", nSubChains) + " subchains");
	}

	/**
	 * Write a chain set out to a UCSC-formatted file.
	 *
	 * @param outFile
	 *            Location of the output file location.
	 * @param compType
	 *            The compression type of the output file.
	 * @throws IOException
	 */
	public void writeChains(String outFile, OutputUtilities.CompressionType compType) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput(outFile, compType);
		int nWritten = 0;
		for (String chr : allChains.keySet()) {
			for (Chain chain : allChains.get(chr)) {
				nWritten++;
				GenePositionInfo qPos = chain.getQueryPos();
				GenePositionInfo tPos = chain.getTargetPos();

				// Positions are written as stored, strand-relative and not flipped, with the
				// sub-chain id.
				bw.write("chain " + chain.getScore() + " " + qPos.getChromosome() + " " + chain.qSize + " " + qPos.getOrientation() + " " + qPos.getStart() + " " + qPos.getEnd() + " " + tPos.getChromosome() + " "
						+ chain.tSize + " " + tPos.getOrientation() + " " + tPos.getStart() + " " + tPos.getEnd() + " " + chain.getID() + "\n");

				for (int i = 0; i < chain.sizes.size(); i++) {
					bw.write(String.valueOf(chain.sizes.get(i)));
					if (i < chain.sizes.size() - 1) {
						bw.write("\t" + chain.qGaps.get(i));
						bw.write("\t" + chain.tGaps.get(i));
					}
					bw.write("\n");
				}
				bw.write("\n");
			}
		}

		bw.close();
		System.out.println("Finished writing " + nWritten + " chains");
	}

	/**
	 * Return the binned index of the chains on a chromosome
	 *
	 * @param chr
	 *            Chromosome in the query for which the index should be
	 *            returned.
	 * @return Map of alignment chains for the chromosome. The map is indexed by
	 *         the bins (of size {@link #binSize}) that each chain overlaps.
	 */
	public Map<Long, AbstractList<Chain>> getChains(String chr) {
		return map.get(chr);
	}

	/**
	 * Query the chain record for all entries with the specified location
	 * 
	 * @param pos
	 *            Query position
	 * @return List of all target positions that are collinear with the query
	 *         position. The genome of the returned positions may not
	 *         necessarily match the input position.
	 */
	public AbstractList<GenePositionInfo> getMatching(GenePositionInfo pos) {
		ArrayList<GenePositionInfo> outList = new ArrayList<GenePositionInfo>();
		if (!map.containsKey(pos.getChromosome())) {
			return outList;
		}

		// A chain stored in several of the scanned bins contributes one result, from the first shared bin.
		for (long bin = pos.getStart() / binSize; bin <= pos.getEnd() / binSize; bin++) {
			if (!map.get(pos.getChromosome()).containsKey(bin)) {
				continue;
			}

			for (Chain chain : map.get(pos.getChromosome()).get(bin)) {
				// Bin membership alone is not enough; the chain's query span must truly overlap
				// the position.
				if (chain.getQueryPos().getOverlap(pos) > 0 && Math.max(pos.getStart(), chain.getQueryPos().getStart()) / binSize == bin) {
					// Without adjacent gaps, the target span is limited to the ends of aligned
					// blocks.
					outList.add(chain.getTargetPos(pos, false));
				}
			}
		}

		return outList;
	}


	public static final void main(String[] args) throws IOException {

		// Arguments are the chain file, the split gap size and the output file. A ".gz" output
		// name selects gzip.
		ChainTraverser script = new ChainTraverser(args[0], Integer.parseInt(args[1]));
		script.writeChains(args[2], args[2].endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED);
	}
}
