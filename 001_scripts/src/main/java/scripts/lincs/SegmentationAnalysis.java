/*
 * Finds a consensus of shared elements across a set of sequences read from a FASTA-style file, and
 * writes each sequence as HTML with the shared elements highlighted. segment picks the element
 * found in every sequence at the largest workable seed size, shrinking the seed when some sequence
 * lacks it. It then cuts each sequence into the part before and the part after its match and
 * recurses on both sides. The consensus comes back through a StringBuffer as pieces joined by "|".
 * Each sequence's HTML is built bottom-up, the nested results being spliced around the current
 * match by updateHTML.
 */
package scripts.lincs;

import edu.mitetix.compbio.util.UShuffle;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Find kmers (and other stuff) in a set of sequences. Can handle mismatches
 */
public class SegmentationAnalysis {
	/**
	 * KMER compares windows literally; the other types reduce a window to a composition label such
	 * as "A-rich(12)" or "AU-rich(50)", so windows with different letters but similar composition
	 * count as the same element.
	 */
	public static enum ElementType {
		KMER, NUC_RICH, AU_RICH, AG_RICH
	}

	/**
	 * Together with maxMMFrac this caps the mismatches a kmer window may have; with both at zero
	 * only exact kmer matches are accepted.
	 */
	int allowedMMs = 0;

	float maxMMFrac = 0.0f;

	/**
	 * With 0.7 no two nucleotides can both reach this fraction of a window, so at most one
	 * single-nucleotide label can apply.
	 */
	double minNucFrac = 0.7;

	/**
	 * Threshold for two-letter groups (A/T vs G/C, A/G vs T/C); at 0.8 a window can satisfy at
	 * most one group of a pair.
	 */
	double minNucGroupFrac = 0.8;

	public static enum ShuffleMethod {
		REGULAR_SHUFFLE, DINUC_SHUFFLE
	}

	public static char[] chars = "ACGT".toCharArray();

	/**
	 * Holds every parsed [header, sequence] record of the last file read by operate, including
	 * records that were skipped.
	 */
	String[][] seqs = null;

	/**
	 * A view of str from start to end that the recursion cuts into upstream and downstream pieces
	 * without copying the underlying sequence; start and end are absolute offsets into str.
	 */
	protected class StringSegment {
		private String str;

		private int start;

		private int end;

		public String getStr() {
			return str;
		}

		public void setStr(String str) {
			this.str = str;
		}

		public int getStart() {
			return start;
		}

		public void setStart(int start) {
			this.start = start;
		}

		public int getEnd() {
			return end;
		}

		public void setEnd(int end) {
			this.end = end;
		}

		/**
		 * The end is clamped to the string length, and a negative end gives an empty piece.
		 */
		public String getSubstr() {
			if (end < 0) {
				return "";
			}
			return str.substring(start, Math.min(end, str.length()));
		}
		
		public int getSubstrLength() {
			return Math.min(end, str.length()) - start;
		}

		public StringSegment(String str, int start, int end) {
			this.str = str;
			this.start = start;
			this.end = end;
		}

		public StringSegment(String str) {
			this.str = str;
			this.start = 0;
			this.end = str.length();
		}
	}

	/**
	 * Returns null when a window fits no label of the requested type; segment skips such windows.
	 * For a 12-letter window with 9 A's under NUC_RICH, 9/12 = 0.75 >= 0.7 gives "A-rich(12)".
	 */
	public String getElement(String substr, ElementType type) {
		switch (type) {
		case KMER:
			return substr;
		case NUC_RICH:
			for (char ch : chars) {
				int countC = 0;
				for (int k = 0; k < substr.length(); k++) {
					if (substr.charAt(k) == ch) {
						countC++;
					}
				}
				if ((float) countC / substr.length() >= minNucFrac) {
					return ch + "-rich(" + substr.length() + ")";
				}
			}
			break;
		case AU_RICH:
			int countAU = 0;
			int countGC = 0;
			for (int k = 0; k < substr.length(); k++) {
				if (substr.charAt(k) == 'A' || substr.charAt(k) == 'T') {
					countAU++;
				} else if (substr.charAt(k) == 'G' || substr.charAt(k) == 'C') {
					countGC++;
				}
			}
			if ((float) countAU / substr.length() >= minNucGroupFrac) {
				return "AU-rich(" + substr.length() + ")";
			} else if ((float) countGC / substr.length() >= minNucGroupFrac) {
				return "GC-rich(" + substr.length() + ")";
			}
			break;
		case AG_RICH:
			int countAG = 0;
			int countTC = 0;
			for (int k = 0; k < substr.length(); k++) {
				if (substr.charAt(k) == 'A' || substr.charAt(k) == 'G') {
					countAG++;
				} else if (substr.charAt(k) == 'T' || substr.charAt(k) == 'C') {
					countTC++;
				}
			}
			if ((float) countAG / substr.length() >= minNucGroupFrac) {
				return "AG-rich(" + substr.length() + ")";
			} else if ((float) countTC / substr.length() >= minNucGroupFrac) {
				return "TC-rich(" + substr.length() + ")";
			}
			break;
		}
		return null;
	}

	/**
	 * Grows the match of sequence i outward from its seed window for as long as neighbouring
	 * letters fit the element, writing the new start and length into actualPoses[i] and
	 * actualSizes[i]. Example: str "GAAAAC", corePos 2, seedSize 2, "A-rich": leftward gives start
	 * 1, size 3; rightward gives size 4, covering "AAAA".
	 */
	protected void extendMatches(ElementType type, int seedSize, String str,
			int i, int corePos, String maxSeed, int[] actualPoses,
			int[] actualSizes) {
		boolean goOn = true;
		for (int j = corePos - 1; j >= 0; j--) {

			switch (type) {
			case KMER:
				// Kmers are never extended; this walks the remaining positions without changing
				// anything.
				continue;
			case NUC_RICH:
				// The first character of the label names the letter or group being extended:
				// "A-rich" gives A, "GC-rich" gives G, "TC-rich" gives T.
				if (str.charAt(j) == maxSeed.charAt(0)) {
					actualPoses[i] = j;
					actualSizes[i]++;
				} else {
					goOn = false;
				}
				break;
			case AU_RICH:
				if (maxSeed.charAt(0) == 'A'
						&& (str.charAt(j) == 'A' || str.charAt(j) == 'T')
						|| maxSeed.charAt(0) == 'G'
						&& (str.charAt(j) == 'G' || str.charAt(j) == 'C')) {
					actualPoses[i] = j;
					actualSizes[i]++;
				} else {
					goOn = false;
				}
				break;
			case AG_RICH:
				if (maxSeed.charAt(0) == 'A'
						&& (str.charAt(j) == 'A' || str.charAt(j) == 'G')
						|| maxSeed.charAt(0) == 'T'
						&& (str.charAt(j) == 'T' || str.charAt(j) == 'C')) {
					actualPoses[i] = j;
					actualSizes[i]++;
				} else {
					goOn = false;
				}
				break;
			}
			if (!goOn) {
				break;
			}
		}

		goOn = true;
		// This starts right after the seed window, so the result depends on actualPoses having
		// been set from corePos by the caller.
		for (int j = corePos + seedSize; j < str.length(); j++) {
			switch (type) {
			case KMER:
				continue;
			case NUC_RICH:
				if (str.charAt(j) == maxSeed.charAt(0)) {
					// actualPoses is final after extending left;
					// only the size grows here
					actualSizes[i]++;
				} else {
					goOn = false;
				}
				break;
			case AU_RICH:
				if (maxSeed.charAt(0) == 'A'
						&& (str.charAt(j) == 'A' || str.charAt(j) == 'T')
						|| maxSeed.charAt(0) == 'G'
						&& (str.charAt(j) == 'G' || str.charAt(j) == 'C')) {
					actualSizes[i]++;
				} else {
					goOn = false;
				}
				break;
			case AG_RICH:
				if (maxSeed.charAt(0) == 'A'
						&& (str.charAt(j) == 'A' || str.charAt(j) == 'G')
						|| maxSeed.charAt(0) == 'T'
						&& (str.charAt(j) == 'T' || str.charAt(j) == 'C')) {
					actualSizes[i]++;
				} else {
					goOn = false;
				}
				break;
			}
			if (!goOn) {
				break;
			}
		}
	}

	/**
	 * The workhorse of this class. Identify the most common kmer (mismatches
	 * allowed), put them into the consensus, and recursively identify any
	 * common elements before or after the kmer
	 */
	public int segment(StringSegment[] strs, int seedSize, int minSeedSize,
			ElementType type, StringBuffer sb, StringBuffer[] html) {
		// Once the seed is shorter than the minimum, a kmer search falls back to a search for
		// nucleotide-rich windows from 50 down to 12 letters, writing into the same buffers. Any
		// other type ends the recursion here with score 0.
		if (seedSize < minSeedSize) {
			switch (type) {
			case KMER: {
				return segment(strs, 50, 12, ElementType.NUC_RICH, sb, html);
			}
			default:
				return 0;
			}
		}
		String[] substrs = new String[strs.length];
		for (int i = 0; i < substrs.length; i++) {
			substrs[i] = strs[i].getSubstr();
		}

		// for each substr, for each position, put the kmer declared by that
		// substring into the map with the number of appearances
		Map<String, Integer> seeds = new HashMap<String, Integer>();
		for (int i = 0; i < strs.length; i++) {
			for (int j = 0; j < substrs[i].length() - seedSize + 1; j++) {
				String elem = getElement(substrs[i].substring(j, j + seedSize),
						type);
				// Windows containing X (intron markers) never become seeds.
				if (elem == null || elem.indexOf("X") > -1) {
					continue;
				}
				if (!seeds.containsKey(elem)) {
					seeds.put(elem, 1);
				}
				else {
					seeds.put(elem, seeds.get(elem) + 1);
				}
			}
		}

		int maxSpeciesWithSeed = 0;
		String maxSeed = null;
		// positions of each species with the most representative kmer
		int[] maxPoses = null;
		// which kmer positions have mismatches, for display purposes
		boolean[] mismatched = new boolean[seedSize];

		// positions of species with the given seed
		int[] withSeed = new int[strs.length];

		for (String seed : seeds.keySet()) {
			// throw out all elements that don't appear sufficiently often
			if (seeds.get(seed) < strs.length/2) {
				continue;
			}
			boolean[] myMMPoses = new boolean[seedSize];

			for (int i = 0; i < withSeed.length; i++) {
				// negative position -- indicates that the kmer didn't appear at all
				withSeed[i] = -1;
			}

			int numberOfSpeciesWithSeed = 0;
			// matches to species
			for (int i = 0; i < strs.length; i++) {
				// positions of mismatches in the given species
				boolean[] specMMPoses = new boolean[seedSize];
				// absurd default value to make sure species scores are smaller
				int minMMs = Integer.MAX_VALUE;
				// if a species has at least one occurance, set a flag
				// and later on increment the number of species with a seed
				boolean hasSeed = false;
				// roll down from position 0 to max position in strs minus seed size
				for (int pos = 0; pos < substrs[i].length() - seedSize + 1; pos++) {
					// mismatches for this seed at this particular position
					boolean[] tempMMPoses = new boolean[seedSize];
					String elem = getElement(substrs[i].substring(pos, pos + seedSize),
							type);
					int misMatches = 0;
					if (type.equals(ElementType.KMER)) {
						for (int k = 0; k < elem.length(); k++) {
							if (elem.charAt(k) != seed.charAt(k)) {
								// if we have a mismatch on the edges, very high mismatch score
								if (k == 0 || k == elem.length() - 1) {
									misMatches = 1000;
								}
								misMatches++;
							}
						}
						// An accepted near-match is replaced by the seed so that the equality test
						// below records it.
						if (misMatches <= allowedMMs
								&& (float) misMatches/seedSize <= maxMMFrac) {
							for (int k = 0; k < elem.length(); k++) {
								if (elem.charAt(k) != seed.charAt(k)) {
									tempMMPoses[k] = true;
								}
							}
							elem = seed;
						}
					}
					// For each sequence, the window with the fewest mismatches is kept; on a tie
					// the earlier position wins.
					if (elem != null && elem.equals(seed) && misMatches < minMMs) {
						withSeed[i] = pos;
						hasSeed = true;
						minMMs = misMatches;
						specMMPoses = tempMMPoses;
						if (misMatches == 0) {
							// An exact match cannot be beaten, so scanning stops at the first one.
							break;
						}
					}
				}
				for (int k = 0; k < myMMPoses.length; k++) {
					myMMPoses[k] |= specMMPoses[k];
				}
				if (hasSeed) {
					numberOfSpeciesWithSeed++;
				}
			}
			// With >= a later seed with the same count wins, and the order follows HashMap
			// iteration, which is unspecified.
			if (numberOfSpeciesWithSeed >= maxSpeciesWithSeed) {
				maxSpeciesWithSeed = numberOfSpeciesWithSeed;
				maxSeed = seed;
				// withSeed and myMMPoses are reused for every candidate, so the winner's values
				// must be copied.
				maxPoses = withSeed.clone();
				mismatched = myMMPoses.clone();
			}
		}

		// not every species contains the best seed: retry with a shorter seed
		if (maxSpeciesWithSeed < strs.length) {
			return segment(strs, seedSize - 1, minSeedSize, type, sb, html);
		}
		int[] actualPoses = new int[strs.length];
		int[] actualSizes = new int[strs.length];

		StringSegment[] upstreamStrs = new StringSegment[strs.length];
		StringSegment[] downstreamStrs = new StringSegment[strs.length];

		StringBuffer[] downstreamHTML = new StringBuffer[strs.length];
		StringBuffer[] upstreamHTML = new StringBuffer[strs.length];

		for (int i = 0; i < strs.length; i++) {
			int corePos = maxPoses[i];

			actualPoses[i] = corePos;
			actualSizes[i] = seedSize;

			// Match positions are relative to the substring, so the piece bounds add the segment's
			// own start to map them back into the full string.
			extendMatches(type, seedSize, substrs[i], i, corePos, maxSeed,
					actualPoses, actualSizes);

			// segment upstream of the match
			upstreamStrs[i] = new StringSegment(strs[i].getStr(), strs[i]
					.getStart(), strs[i].getStart() + actualPoses[i]);

			// segment downstream of the match
			downstreamStrs[i] = new StringSegment(strs[i].getStr(), strs[i]
					.getStart()
					+ actualPoses[i] + actualSizes[i], strs[i].getEnd());

			downstreamHTML[i] = new StringBuffer();
			upstreamHTML[i] = new StringBuffer();
		}

		StringBuffer upStreamStr = new StringBuffer();
		// Both sides are searched starting from the current seed size, so nested elements are
		// never longer than the seed that split them.
		int upstreamScore = segment(upstreamStrs, seedSize, minSeedSize, type,
				upStreamStr, upstreamHTML);
		StringBuffer downStreamStr = new StringBuffer();
		int downstreamScore = segment(downstreamStrs, seedSize, minSeedSize,
				type, downStreamStr, downstreamHTML);

		String outStr = buildConcensusString(type, maxSeed, mismatched,
				actualPoses, actualSizes, upStreamStr.toString(),
				downStreamStr.toString());

		// The buffer ends up holding only the combined consensus of this segment and everything
		// nested in it.
		sb.delete(0, sb.length());
		sb.append(outStr);

		updateHTML(type, seedSize, maxSeed, substrs, actualPoses, actualSizes,
				mismatched, html, upstreamHTML, downstreamHTML, upstreamScore,
				downstreamScore);

		// Each element adds its seed size minus 5, so a 10-letter seed with an upstream score of 3
		// and nothing downstream scores 8.
		return seedSize - 5 + upstreamScore + downstreamScore;
	}

	/**
	 * The last two parameters receive the nested scores from segment, not lengths.
	 */
	public void updateHTML(ElementType type, int seedSize, String maxSeed,
			String[] substrs, int[] actualPoses, int[] actualSizes,
			boolean[] mismatched, StringBuffer[] html,
			StringBuffer[] upstreamHTML, StringBuffer[] downstreamHTML,
			int upStreamLen, int downstreamLen) {
		String intronElem = "<FONT style=\"BACKGROUND-COLOR: darkred\"><U>XXXXX</U></FONT>";
		for (int i = 0; i < upstreamHTML.length; i++) {
			if (html[i] == null) {
				continue;
			}
			// Nested HTML is used only when the nested score is positive; otherwise the plain text
			// before the match is written, with each XXXXX run shown as a dark-red marker.
			if (upStreamLen > 0) {
				html[i].append(upstreamHTML[i]);
			} else {
				html[i].append(substrs[i].substring(0, actualPoses[i]).replace(
						"XXXXX", intronElem));
			}
			html[i]
					.append("<FONT style=\"BACKGROUND-COLOR: #00DDDD\"><B><U>");
			if (type.equals(ElementType.NUC_RICH)) {
				html[i].append("<FONT COLOR=BLUE>");
			}
			else if (type.equals(ElementType.AU_RICH) || type.equals(ElementType.AG_RICH)) {
				html[i].append("<FONT COLOR=RED>");
			}
			if (type.equals(ElementType.AU_RICH) || type.equals(ElementType.AG_RICH) || type.equals(ElementType.NUC_RICH)) {
				html[i].append(substrs[i].substring(actualPoses[i], actualPoses[i]
						+ actualSizes[i]));
			}
			else {
				// At a position where some sequence mismatched, the underline is closed before a
				// differing letter and reopened after it, so that letter stands out.
				for (int k = 0; k < seedSize; k++) {
					if (mismatched[k]
							&& substrs[i].charAt(actualPoses[i] + k) != maxSeed
									.charAt(k)) {
						html[i].append("</U>");
					}
					html[i]
							.append(substrs[i].charAt(actualPoses[i] + k));
					if (mismatched[k]
							&& substrs[i].charAt(actualPoses[i] + k) != maxSeed
									.charAt(k)) {
						html[i].append("<U>");
					}
				}
			}
			if (type.equals(ElementType.NUC_RICH) || type.equals(ElementType.AU_RICH) || type.equals(ElementType.AG_RICH)) {
				html[i].append("</FONT>");
			}
		
			html[i].append("</U></B></FONT>");
			if (downstreamLen > 0) {
				html[i].append(downstreamHTML[i]);
			} else {
				html[i].append(substrs[i].substring(
						actualPoses[i] + actualSizes[i], substrs[i].length()).replace(
						"XXXXX", intronElem));
			}
		}
	}

	/**
	 * Kmers print with mismatch positions lowercased, e.g. "ACGTA" with position 2 flagged gives
	 * "ACgTA". Rich labels get the range of their extended lengths, and nested results are joined
	 * with "|".
	 */
	public String buildConcensusString(ElementType type, String maxSeed,
			boolean[] mmPoses, int[] actualPoses, int[] actualSizes,
			String upStream, String downStream) {
		String outStr = "";
		switch (type) {
		case KMER:
			// have the mismatches lowercased
			for (int k = 0; k < maxSeed.length(); k++) {
				if (mmPoses[k]) {
					outStr += maxSeed.toLowerCase().charAt(k);
				} else {
					outStr += maxSeed.charAt(k);
				}
			}
			break;
		case NUC_RICH:
			// fall through
		case AU_RICH:
		case AG_RICH:
			outStr = maxSeed;
			break;
		}
		// Sizes {12, 15, 12} give "[12-15]"; if all sizes are equal, e.g. all 12, the suffix is
		// "[12]".
		if (!type.equals(ElementType.KMER)) {
			// if all kmers the same size, have one size
			// otherwise have min and max
			if (getMin(actualSizes) != getMax(actualSizes)) {
				outStr += "[" + getMin(actualSizes) + "-"
						+ getMax(actualSizes) + "]";
			} else {
				outStr += "[" + getMin(actualSizes) + "]";
			}
		}
		if (!upStream.equals("")) {
			outStr = upStream + "|" + outStr;
		}

		if (!downStream.equals("")) {
			outStr = outStr + "|" + downStream;
		}

		return outStr;
	}

	/**
	 * Needs at least one element, since vec[0] is read unconditionally.
	 */
	public int getMin(int[] vec) {
		int min = vec[0];

		for (int i = 1; i < vec.length; i++) {
			if (vec[i] < min) {
				min = vec[i];
			}
		}
		return min;
	}

	public int getMax(int[] vec) {
		int max = vec[0];

		for (int i = 1; i < vec.length; i++) {
			if (vec[i] > max) {
				max = vec[i];
			}
		}
		return max;
	}

	/**
	 * The regular mode permutes single characters with Collections.shuffle, which keeps the letter
	 * counts.
	 */
	public static String shuffle(String str, ShuffleMethod method) {
		switch (method) {
		case REGULAR_SHUFFLE:

			AbstractList<Character> cList = new ArrayList<Character>();

			for (int k = 0; k < str.length(); k++) {
				cList.add(str.charAt(k));
			}

			Collections.shuffle(cList);

			StringBuffer sb = new StringBuffer();

			for (char c : cList) {
				sb.append(c);
			}
			return sb.toString();
		case DINUC_SHUFFLE:
			UShuffle us = new UShuffle();

			// Each call builds a new Random seeded with the current time in milliseconds.
			long seed = new Date().getTime();
			us.set_randfunc(new Random(seed));
			char[] s = str.toCharArray();
			char t[] = new char[s.length];
			us.shuffle(s, t, s.length, 2);

			String outStr = new String(t);

			return outStr;
		}

		// Both current constants return inside the switch; the throw lets the method end without a
		// return after it.
		throw new IllegalStateException("Unknown shuffling method " + method);
	}

	/**
	 * Inserts "<BR>" after every width-th character outside tags, so tags do not count toward the
	 * line width.
	 */
	public static String breakHTML(String str, int width) {
		StringBuffer sb = new StringBuffer();
		int count = 0;
		boolean wrote = false;

		boolean inBracket = false;

		for (int i = 0; i < str.length(); i++) {
			sb.append(str.charAt(i));

			if (str.charAt(i) == '<') {
				inBracket = true;
			}
			else if (str.charAt(i) == '>') {
				inBracket = false;
			} else if (!inBracket) {
				count++;
				wrote = false;
			}

			// wrote stops a second break while only tag characters follow; the count does not move
			// inside a tag.
			if (count > 0 && count % width == 0 && !wrote) {
				sb.append("<BR>");
				wrote = true;
			}
		}
		return sb.toString();
	}

	/**
	 * Measures end minus start without clamping; an empty array gives Integer.MAX_VALUE here and
	 * Integer.MIN_VALUE in getMaxLength.
	 */
	protected int getMinLength(StringSegment[] strs) {
		int min = Integer.MAX_VALUE;
		for (StringSegment str : strs) {
			min = Math.min(str.getEnd() - str.getStart(), min);
		}
		return min;
	}

	protected int getMaxLength(StringSegment[] strs) {
		int max = Integer.MIN_VALUE;
		for (StringSegment str : strs) {
			max = Math.max(str.getEnd() - str.getStart(), max);
		}
		return max;
	}	
	
	/**
	 * Returns [header, sequence] pairs, with the header taken without its '>'. Sequence lines are
	 * concatenated; sequence lines before the first header get header "", and a header with no
	 * sequence lines is dropped.
	 */
	public static String[][] parseSequences(BufferedReader br) throws IOException {
		String curHeader = "";
		StringBuffer curBuffer = new StringBuffer();

		String line = "";

		ArrayList<String[]> seqs = new ArrayList<String[]>();

		while (line != null) {
			line = br.readLine();
			if (line == null)
				break;
			if (line.equals("") || line.charAt(0) == '#')
				continue;
			if (line.charAt(0) == '>') {
				// A record is stored only when a new header arrives, so the last one must be
				// flushed after the loop.
				if (curBuffer.length() > 0) {
					seqs
							.add(new String[] { curHeader,
									curBuffer.toString() });
				}
				curHeader = line.substring(1);
				curBuffer.delete(0, curBuffer.length());
			} else {
				curBuffer.append(line);
			}
		}

		if (curBuffer.length() > 0) {
			seqs.add(new String[] { curHeader, curBuffer.toString() });
		}

		String[][] outSeqs = new String[seqs.size()][];
		seqs.toArray(outSeqs);
		
		return outSeqs;
	}	
	
	/**
	 * @param filename
	 * @param removeIntrons
	 *            -- remove X's from the sequence
	 * @throws IOException
	 */
	public void operate(String filename, boolean removeIntrons, int initialSeedSize, int minSeedSize)
			throws IOException {
		// Reads the file, runs the kmer segmentation on all kept sequences, prints the sequence
		// count, the length range, the score and the consensus, then writes the highlighted HTML.
		BufferedReader reader = new BufferedReader(new FileReader(filename));
		seqs = parseSequences(reader);
		reader.close();
		
		AbstractList<String[]> usedSeqs = new ArrayList<String[]>();
		
		for (int k = 0; k < seqs.length; k++) {
			// A header beginning ">#" excludes that sequence from the analysis.
			if (!seqs[k][0].startsWith("#")) {
				usedSeqs.add(seqs[k]);
			}
		}

		StringSegment[] strs = new StringSegment[usedSeqs.size()];
		StringBuffer[] highlighted = new StringBuffer[usedSeqs.size()];

		for (int k = 0; k < usedSeqs.size(); k++) {
			if (usedSeqs.get(k)[0].startsWith("#")) {
				continue;
			}
			highlighted[k] = new StringBuffer();
			String str = usedSeqs.get(k)[1].toUpperCase();
			// Without removal, X runs stay in place; seeds skip them and the HTML marks them.
			if (removeIntrons) {
				str = str.replace("X", "");
			}
			strs[k] = new StringSegment(str);

		}

		StringBuffer concensus = new StringBuffer();

		int len = segment(strs, initialSeedSize, minSeedSize, ElementType.KMER, concensus, highlighted);
		
		System.out.println(strs.length + " sequences " + getMinLength(strs) + "-" + getMaxLength(strs) + " bases long");
		System.out.println(len + " " + concensus.toString());
		
		// The file is written to the current working directory and replaced on each run; each
		// record's HTML is wrapped every 150 visible characters.
		BufferedWriter bw = new BufferedWriter(new FileWriter("highlighted.htm"));

		bw
				.write("<HTML><HEAD></HEAD><BODY>"
						+ "<FONT FACE=\"Courier New\">");
		for (int i = 0; i < usedSeqs.size(); i++) {
			String html = highlighted[i].toString();
			bw.write("<P>" + usedSeqs.get(i)[0] + "\n<P>" + breakHTML(html, 150) + "\n");
		}
		bw.write("</BODY></HTML>");
		bw.close();
	}

	public static final void main(String[] args) throws IOException {
		SegmentationAnalysis script = new SegmentationAnalysis();
		
		if (args.length > 0 ) {
			if (args[0].equals("segment")) {
				script.operate(args[1], false, 30, 6);
			}
		}
		else {			
			script.operate("lincs/cohorts/cyrano_fullLength.fas" , false, 30, 7);
		}
	}

}
