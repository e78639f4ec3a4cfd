/*
 * Reads MAF alignment blocks into sorted sets grouped by chromosome, then finds the blocks that
 * overlap a region and joins them into one alignment. readFromMAF and retrieveAlignableBlocks both
 * scan the top-level lines and pass each 'a' line to readMAFBlock. readMAFBlock reads that block's
 * lines up to and including the blank line that ends it. getAlignment only finds blocks after
 * readFromMAF has filled chr2block, and it pads informant rows with '-' so that every row has the
 * same column count.
 */
package edu.mitetix.compbio.sequence;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class AlignmentBlocks {
	/**
	 * The TreeSets are built without a comparator, so they use MultipleAlignment's natural
	 * ordering, and a block that compares equal to a stored one is not added.
	 */
	protected Map<String, SortedSet<MultipleAlignment>> chr2block = new HashMap<String, SortedSet<MultipleAlignment>>();

	public Set<String> getAllChrs() {
		return chr2block.keySet();
	}

	/**
	 * Returns null for a chromosome that was never loaded.
	 */
	public Set<MultipleAlignment> getAllBlocks(String chr) {
		return chr2block.get(chr);
	}

	/**
	 * Each 's' line holds the source (species.chr), start, size, strand, source size and aligned
	 * text. The reference species fills the block itself, and any other species becomes an
	 * informant if informants is null or contains it.
	 */
	protected MultipleAlignment readMAFBlock(String refGenome, BufferedReader br, String name, Set<String> informants)
			throws IOException {
		MultipleAlignment msa = new MultipleAlignment("-");
		while (true) {
			String line = br.readLine();
			if (line == null || line.length() == 0) {
				return msa;
			}
			if (line.charAt(0) == 's') {
				String[] toks = line.split("\\s+");
				String chr = "";
				// Only the second dot-separated piece is kept, so "sp.chr2" gives "chr2" and a
				// name with no dot gives "".
				if (toks[1].split("\\.").length > 1) {
					chr = toks[1].split("\\.")[1];
				}
				long start = Long.parseLong(toks[2]);
				long length = Long.parseLong(toks[3]);
				char strand = toks[4].charAt(0);
				long srcSize = Long.parseLong(toks[5]);
				String species = toks[1].split("\\.")[0];

				if (species.equals(refGenome)) {
					msa.setName(name);
					msa.setChr(chr);
					msa.setStart(start);
					msa.setLength(length);
					msa.setSrcSize(srcSize);
					msa.setStrand(strand);
					msa.setSeq(toks[6]);
				} else {
					if (informants != null && !informants.contains(species)) {
						continue;
					}
					// Minus-strand starts count from the reverse end, so they are turned into
					// forward coordinates: srcSize 1000, start 100, length 50 gives 850..900.
					if(strand=='+'){
						msa.addInformant(species, toks[6], new GenePositionInfo(chr,start,start+length,strand));
					} else {
						msa.addInformant(species, toks[6], new GenePositionInfo(chr,srcSize-start-length,srcSize-start,strand));
					}
						
				}
			} else if (line.charAt(0) == 'l') {
				String[] toks = line.split("\\s+");
				msa.setProp(toks[1], toks[2]);
			}
		}
	}

	/**
	 * At top level only blank, '#' and 'a' lines are accepted; any other line throws. The blank line
	 * that ends each block is consumed by readMAFBlock.
	 */
	public void readFromMAF(String filename, OutputUtilities.CompressionType compType, String refGenome, Set<String> informants)
			throws IOException {
		BufferedReader br = OutputUtilities.openInput(filename, compType);
		try {
		String line = "";
		int totalBlocks = 0;

		while (line != null) {
			line = br.readLine();
			if (line == null) {
				break;
			}
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			} else if (line.charAt(0) == 'a') {
				// substring(2) drops the leading "a " and uses the rest of the line as the block
				// name.
				MultipleAlignment block = readMAFBlock(refGenome, br, line.substring(2), informants);
				if (!chr2block.containsKey(block.getChr())) {
					System.out.println(block.getChr());
					chr2block.put(block.getChr(), new TreeSet<MultipleAlignment>());
				}
				chr2block.get(block.getChr()).add(block);
				totalBlocks++;
			} else {
				throw new IllegalStateException("Unexpected line " + line);
			}
		}
		System.out.println("Finished reading " + totalBlocks + " alignment blocks from " + filename);
		} finally {
			br.close();
		}
	}

	// Auxiliary function
	protected int countNonGaps(String str) {
		int out = 0;
		for (int k = 0; k < str.length(); k++) {
			if (str.charAt(k) != '-') {
				out++;
			}
		}
		return out;
	}

	/**
	 * Returns [start, start+length] pairs for blocks on one chromosome without filling chr2block,
	 * and all species are kept because informants is null.
	 */
	public AbstractList<long[]> retrieveAlignableBlocks(
			String filename, OutputUtilities.CompressionType compType,
			String refSpecies, String chromosome) throws IOException {
		BufferedReader br = OutputUtilities.openInput(filename, compType);
		try {
		String line = "";
		int totalBlocks = 0;
		AbstractList<long[]> out = new ArrayList<long[]>();
		while (line != null) {
			line = br.readLine();
			if (line == null) {
				break;
			}
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			} else if (line.charAt(0) == 'a') {
				// The chromosome string is passed in as the block name.
				MultipleAlignment block = readMAFBlock(refSpecies, br, chromosome, null);
				if (!block.getChr().equals(chromosome)) {
					continue;
				}
				// skip blocks without informants or with zero length
				if (block.getInformantSpecies().size() <= 1 || block.getLength()==0) {
					System.out.println("No informants for block at " + block.getStart());
					continue;
				}
				totalBlocks++;
				long[] arr = new long[2];
				arr[0]=block.getStart();
				arr[1]=block.getStart()+block.getLength();
				out.add(arr);
			} else {
				// Other top-level lines are silently ignored unless assertions are enabled.
				assert (false);
			}
		}
		System.out.println("Finished reading " + totalBlocks + " alignment blocks from " + filename);
		return out;
		} finally {
			br.close();
		}
	}


	/**
	 * Appends each overlapping block and its start to the caller's parallel lists. The tests are
	 * inclusive, so a block ending exactly at pos.start still counts, and an interval with end
	 * before start matches nothing.
	 */
	public void getAlignmentBlocks(GenePositionInfo pos,
			AbstractList<MultipleAlignment> myBlocks, 
			AbstractList<Long> myStarts){
		if (!chr2block.containsKey(pos.getChromosome())) {
			return;
		}
		for (MultipleAlignment block : chr2block.get(pos.getChromosome())) {
			if (block.getStart() > pos.getEnd() || block.getStart() + block.getLength() < pos.getStart()
					|| pos.getEnd() < pos.getStart()) {
				continue;
			}
			// A block that sticks out past either end is cut to the query range: a block at 100 of
			// length 50 with a query of 120..200 is cut to start at 120.
			if (block.getStart() < pos.getStart() || block.getStart() + block.getLength() > pos.getEnd()) {
				block = block.sliceByGenomicPosition(pos.getStart(), pos.getEnd());
			}
			myBlocks.add(block);
			myStarts.add(block.getStart());
		}		
	}
	public MultipleAlignment getAlignment(GenePositionInfo pos) {
		if (!chr2block.containsKey(pos.getChromosome())) {
			return null;
		}
		MultipleAlignment msa = new MultipleAlignment("-");
		msa.setChr(pos.getChromosome());
		msa.setStart(pos.getStart());
		// The block's length is the genomic span of the query, but the joined text length is the
		// total number of alignment columns.
		msa.setLength(pos.getEnd() - pos.getStart());
		// Counts the alignment columns added so far, which includes gaps in the reference row.
		int blockLength = 0;
		AbstractList<MultipleAlignment> myBlocks = new ArrayList<MultipleAlignment>();
		AbstractList<Long> myStarts = new ArrayList<Long>();
		getAlignmentBlocks(pos, myBlocks, myStarts);
		long[] startArr = ListCalc.getLongArr(myStarts);
		// The returned array is used to index myBlocks, so the blocks are joined in the order it
		// gives for their starts.
		int[] ranks = VecCalc.sortWithRanks(startArr);
		for (int k = 0; k < myBlocks.size(); k++) {
			MultipleAlignment block = myBlocks.get(ranks[k]);
			if (msa.getSeq() != null && msa.getSeq().length()>0) {
				msa.setSeq(msa.getSeq() + block.getSeq());
			} else {
				msa.setSeq(block.getSeq());
			}
			for (String species : block.getInformantSpecies()) {
				if (msa.getInformantSpecies().contains(species)) {
					msa.getInformants().put(species, msa.getInformant(species) + block.getInformant(species));
				} else {
					StringBuffer sb = new StringBuffer();
					// A species first seen in a later block is front-padded: if earlier blocks
					// gave 30 columns, it gets 30 '-' before its text.
					for (int i = 0; i < blockLength; i++) {
						sb.append("-");
					}
					msa.addInformant(species, sb.toString() + block.getInformant(species), null);
				}
			}
			blockLength += block.getSeq().length();
			// Species missing from this block are padded at the end so every row keeps blockLength
			// columns.
			for (String species : msa.getInformantSpecies()) {
				if (msa.getInformant(species).length() < blockLength) {
					StringBuffer sb = new StringBuffer(msa.getInformant(species));
					for (int i = msa.getInformant(species).length(); i < blockLength; i++) {
						sb.append("-");
					}
					msa.setInformant(species, sb.toString(),null);
				}
			}
		}
		return msa;
	}

	/**
	 * Same as getAllBlocks, with the missing-chromosome null made explicit.
	 */
	protected Set<MultipleAlignment> getBlocks(String chr) {
		if (!chr2block.containsKey(chr)) {
			return null;
		} else {
			return chr2block.get(chr);
		}
	}
}
