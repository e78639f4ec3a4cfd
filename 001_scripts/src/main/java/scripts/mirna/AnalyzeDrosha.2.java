package scripts.mirna;
import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.sequence.MultipleAlignment;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import pal.tree.Tree;

import scripts.ScriptBase;
import scripts.mirna.cons.AnalyzeTissueConservation;

public class AnalyzeDrosha extends ScriptBase {

	int[] c2ind = AnalyzeTargetingSynergy.initC2IND(); 

	int motifLength = 5;
	Pattern[] patterns = new Pattern[motifs.length];
	

	/**
	 * Alignment coordinates for one hairpin. -1 marks an unset position, and the sign of matureArm
	 * picks which strand's mature arms get counted.
	 */
	protected class PositionsInAlignment {
		int startDroshaHairpin = -1;
		int endDroshaHairpin = -1;
		int startDroshaHairpinNoGaps = -1;
		int endDroshaHairpinNoGaps = -1;
		int startPreHairpin = -1;
		int endPreHairpin = -1;
		int startPreHairpinNoGaps = -1;
		int endPreHairpinNoGaps = -1;
		int startMature3PNoGaps = -1;
		int endMature3PNoGaps = -1;
		int start3PMature = -1;
		int end3PMature = -1;
		int startMature5PNoGaps = -1;
		int endMature5PNoGaps = -1;
		int start5PMature = -1;
		int end5PMature = -1;
		int matureArm = 0;
		
		int startFlank = -1;
		int endFlank = -1;
		
		char strand = '?';
	}
	
	// input: start/end should not be in a gap
	// note: if start > end - reverse complement 

	public NonSymmetricSimilarityMatrix<Integer,Integer>[] computeBasepairingProfile(MultipleAlignment alignMap, Set<String> goodInfos, int start1, int end1, int start2, int end2, int lookAround, 
			Map<String,Double> distToRoot) {
		// Returns {weighted pairing matrix, weighted count matrix}. Dividing one by the other
		// gives the weighted fraction of species in which a position pair pairs.
		int diff1 = 1;
		int diff2 = 1;
		
		AbstractList<Integer> l1 = new ArrayList<Integer>();
		AbstractList<Integer> l2 = new ArrayList<Integer>();
		// A reversed range includes end, so it has one more index than a forward range. For
		// example, 10..5 gives indices 0..5, while 5..10 gives 0..4.
		if (start1 > end1) {
			diff1 = -1;
			for (int i = start1; i >= end1; i--) {
				l1.add(Math.abs(i-start1));
			}
		} else {
			for (int i = start1; i < end1; i++) {
				l1.add(Math.abs(i-start1));
			}			
		}
		if (start2 > end2) {
			diff2 = -1;
			for (int j = start2; j >= end2; j--) {
				l2.add(Math.abs(j-start2));
			}
		} else {
			for (int j = start2; j < end2; j++) {
				l2.add(Math.abs(j-start2));
			}			
		}
		
		int totalPairs = 0;
		NonSymmetricSimilarityMatrix<Integer,Integer> pairMap = 
			new NonSymmetricSimilarityMatrix<Integer,Integer>(l1, l2);
		NonSymmetricSimilarityMatrix<Integer,Integer> countMap = 
			new NonSymmetricSimilarityMatrix<Integer,Integer>(l1, l2);
		
		// Keyed by sequence, so informants with identical aligned sequences collapse to one entry.
		// A missing distToRoot entry for a good informant throws when unboxed.
		Map<String,Float> seq2weight = new HashMap<String,Float>();
		for (String informant : alignMap.getInformantSpecies()) {
			if (!goodInfos.contains(informant)) {
				continue;
			}
			float wSpecies = (float) (double) distToRoot.get(informant);
			String seq = alignMap.getInformant(informant);
			seq2weight.put(seq,wSpecies);
		}
		// Put last so the reference always weighs 1.0, even if an informant has the same sequence.
		seq2weight.put(alignMap.getSeq(),1.0f);
		
		for (String seq : seq2weight.keySet()) {
			float wSpecies = seq2weight.get(seq);
			
			// Gap totals over the scanned columns, needed to turn a column into an ungapped offset
			// when the range runs backwards.
			int allGaps1 = 0;
			for (int i = Math.max(0,Math.min(start1,end1)); i < Math.min(Math.max(start1,end1),seq.length()); i++) {
				// in range
				if (seq.charAt(i) == '-') {
					allGaps1++;
				}
			}
			
			int allGaps2 = 0;
			for (int j = Math.max(0,Math.min(end2,start2)); j < Math.min(seq.length(),Math.max(start2,end2)); j++) {
				// in range
				if (seq.charAt(j) == '-') {
					allGaps2++;
				}
			}
			
			int gaps1 = 0;
			int min1 = Math.max(0,Math.min(start1,end1));
			int max1 = Math.min(Math.max(start1,end1),seq.length());
			for (int i = min1; i < max1; i++) {			
				int gaps2 = 0;
				char c1 = seq.charAt(i);
				if (c1 == '-') {
					gaps1++;
					continue;
				}
				// Subtracting gaps makes the index count only non-gap bases from start1, so every
				// species fills the same matrix cells.
				int ind1 = Math.abs(i-start1)-gaps1;
				if (start1 > end1) {
					ind1 = Math.abs(i-start1)-(allGaps1-gaps1);
				}
				int min2 = Math.max(0,Math.min(end2,start2));
				int max2 = Math.min(Math.max(start2,end2),seq.length());
				for (int j = min2; j < max2; j++) {
					int ind2 = Math.abs(j-start2)-gaps2;
					if (start2 > end2) {
						ind2 = Math.abs(j-start2)+(allGaps2-gaps2);
					}
					char c2 = seq.charAt(j);
					if (c2 == '-') {
						gaps2++;
						continue;
					}
					
					// A non-pairing pair still counts as paired if either base pairs with a
					// neighbour of the other within lookAround columns inside its range. With
					// lookAround 1, that means j-1, j+1, i-1 and i+1.
					if (!areBasePairing(c1, c2)) {
						for (int k = -lookAround; k <= lookAround; k++) {
							if (k == 0) {
								continue;
							}
							if ((j+k >= min2 && j+k < max2 && areBasePairing(c1, seq.charAt(j+k))) 
									|| (i+k >= min1 && i+k < max1 && areBasePairing(c2, seq.charAt(i+k)))) {
								pairMap.setSimilarity(ind1, ind2, pairMap.getSimilarity(ind1, ind2)+wSpecies);
								totalPairs++;
								break;
							}
						}
					} else {
						pairMap.setSimilarity(ind1, ind2, pairMap.getSimilarity(ind1, ind2)+wSpecies);
						totalPairs++;
					}
					// Every non-gap pair adds its weight here, paired or not, to give the
					// denominator.
					countMap.setSimilarity(ind1, ind2, countMap.getSimilarity(ind1, ind2)+wSpecies);
				}		
			}
		}

		NonSymmetricSimilarityMatrix<Integer,Integer>[] outPair = new NonSymmetricSimilarityMatrix[2];
		outPair[0] = pairMap;
		outPair[1] = countMap;
		return outPair;
	}

	
	
	/**
	 * Returns the informant species that are aligned (non-gap in both the reference
	 * and the informant) along at least 70% of the non-gap reference positions in the range.
	 * 
	 * @param align
	 * @param startHairpinInAlign
	 * @param endHairpinInAlign
	 * @return
	 */
	protected static SortedSet<String> identifyAlignableInformants(
			MultipleAlignment align, 
			int startHairpinInAlign, int endHairpinInAlign) {
		// The threshold counts reference non-gap columns in [max(0,start), end). With 20 such
		// columns, an informant needs 14 columns where both have bases. If the range has none, 0/0
		// is NaN, the test fails, and the set is empty.
		SortedSet<String> outSet = new TreeSet<String>();

		int len = align.getSeq().substring(Math.max(0,startHairpinInAlign),endHairpinInAlign).replace("-","").length();
		
		for (String species : align.getInformantSpecies()) {
			String info = align.getInformant(species);
			int nonSpace = 0;
			for (int i = startHairpinInAlign; i < endHairpinInAlign; i++) {
				if (i < 0) {
					continue;
				}
				if (align.getSeq().charAt(i) != '-' && info.charAt(i) != '-') {
					nonSpace++;
				}
			}
			float frac = (float) nonSpace/(float) len;
			if (frac >= .7f) {
				outSet.add(species);
			}
		}
		return outSet;
	}


	protected char getDNAReverseComplement(char c) {
		return AnalyzeTissueConservation.getDNAReverseComplement(c);
	}

	protected String getDNAReverseComplement(String s) {
		return AnalyzeTissueConservation.getDNAReverseComplement(s);
	}

	
	/**
	 * On the '-' strand the position is mirrored, so with totalLenth 60, pos 0 lands at 59. The
	 * base is complemented so counts follow the transcript. Positions past the end on '-' are
	 * dropped, while '+' does no bounds check.
	 */
	protected void updateCounts(char c, int totalLenth, int pos, char strand, double consRatio, CountsSet counts) {
		if (strand == '-') {
			int ind = totalLenth-1-pos;
			if (ind < 0) {
				return;
			}
			char revC = getDNAReverseComplement(c);
			counts.cons[ind] += consRatio;
			counts.baseCons[ind][c2ind[revC]] += consRatio;
			counts.totals[ind]++;						
			counts.nucs[ind][c2ind[revC]]++;
			counts.allNucs[c2ind[revC]]++;		
		} else {
			counts.cons[pos] += consRatio;
			counts.baseCons[pos][c2ind[c]] += consRatio;
			counts.totals[pos]++;						
			counts.nucs[pos][c2ind[c]]++;
			counts.allNucs[c2ind[c]]++;
		}
	}

	/**
	 * Same mirroring as updateCounts. Nothing is recorded when no motif could start here.
	 */
	protected void updateMotifCounts(int totalLenth, int pos, char strand,
			boolean motifPossible, boolean[] matches, double[] consRatios, CountsSet counts) {
		if (!motifPossible) {
			return;
		}
		if (strand == '-') {
			int ind = totalLenth-1-pos;
			if (ind < 0) {
				return;
			}
			counts.motifTotals[ind]++;
			for (int k = 0; k < motifs.length; k++) {
				if (matches[k]) {
					counts.motifCounts[ind][k]++;
					counts.motifCons[ind][k] += consRatios[k];
					counts.motifConsList[ind][k].add(consRatios[k]);
				}
			}
		} else {
			counts.motifTotals[pos]++;
			for (int k = 0; k < motifs.length; k++) {
				if (matches[k]) {
					counts.motifCounts[pos][k]++;
					counts.motifCons[pos][k] += consRatios[k];
					counts.motifConsList[pos][k].add(consRatios[k]);
				}
			}
		}
	}


	protected void updateRegionalConservationCounts(
			String mir,
			MultipleAlignment align,
			SortedSet<String> goodInfos, 
			Map<String, Double> dist2Root,
			Tree tree, 
			char strand,
			String hsaSeq,
			String preSeq,
			String mature5PSeq,
			String mature3PSeq,
			String upstreamSeq,			
			String upstreamFromPreSeq,
			String loopSeq, 
			PositionsInAlignment posAlign, 
			CountsSet hairpin,
			CountsSet hairpinRev,
			CountsSet mature, 
			CountsSet matureRev, 
			CountsSet upstream, 
			CountsSet downstream,
			CountsSet pre,
			CountsSet upstreamFromPre, 
			CountsSet downstreamFromPre,
			CountsSet loop,
			CountsSet loopRev,
			Map<String, Double> blsHash, 
			BufferedWriter bwStats) throws IOException {
		// Each region has its own counter that advances only on usable reference columns. A
		// counter is therefore an ungapped offset into its region.
		int curHairpinPos = 0;
		int curPrePos = 0;
		int curMature5PPos = 0;
		int curMature3PPos = 0;		
		// Counts down, so the base just before the pre-hairpin gets the smallest index. It must
		// not go below zero, which means upstreamFromPreSeq needs at least as many bases as the
		// usable columns before startPreHairpin.
		int curUpstreamFromPrePos = upstreamFromPreSeq.length()-1;
		int curDownstreamFromPrePos = 0;
		int curLoopPos = 0;

		String seq = align.getSeq().toUpperCase();

		double allBLS = computeBranchLength(tree.getRoot(), goodInfos, blsHash);
		double[] myUpstreamFromPreCons = new double[500];
		double[] myDownstreamFromPreCons = new double[500];
		
		for (int pos = 0; pos < align.getSeq().length(); pos++) {
			char c = seq.charAt(pos);
			// Gap and N columns in the reference are skipped and advance no counter.
			if (c == '-' || c == 'N') {
				continue;
			}

			char revC = getDNAReverseComplement(c);
			
			TreeSet<String> consSpecies = new TreeSet<String>();
			
			for (String sp : goodInfos) {
				String info = align.getInformant(sp).toUpperCase();
				char infoC = info.charAt(pos);
				if (infoC == '-' || infoC == 'N') {
					continue;
				}
				if (infoC == c) {
					consSpecies.add(sp);
				}
			}
			consSpecies.retainAll(goodInfos);
			
			double consBLS = computeBranchLength(tree.getRoot(), consSpecies, blsHash);
			// Conservation is the branch length spanned by informants sharing the reference base,
			// as a fraction of the branch length of all good informants. It is 0 when the latter
			// is 0.
			double blsRatio = (allBLS > 0 ? consBLS/allBLS : 0);
			
			String followStr = null;
			if (strand == '+') {
				followStr = seq.substring(pos);
			} else {
				followStr = getDNAReverseComplement(seq.substring(0,pos+1));
			}
			String cleanFollowStr = followStr.replace("-","");
			boolean[] motifMatches = new boolean[motifs.length];
			double[] motifCons = new double[motifs.length];
			boolean motifPossible = false;
			// A motif is tried only if at least motifLength ungapped bases follow and none of the
			// first motifLength is N.
			if (cleanFollowStr.length() >= motifLength && cleanFollowStr.substring(0,motifLength).indexOf("N") == -1) {
				motifPossible = true;
				if (mir.equals("hsa-mir-16-1") && curDownstreamFromPrePos > 10 && curDownstreamFromPrePos < 14) {
					int i = 1;
				}
				for (int k = 0; k < motifs.length; k++) {
					Matcher m = patterns[k].matcher(cleanFollowStr);
					if (m.find()) {	
						// Only matches at the very start count. A match further along does not
						// describe this position.
						if (m.start() == 0) {					
							motifMatches[k] = true;
							consSpecies.clear();
							for (String sp : goodInfos) {
								String info = null;
								if (strand == '+') {
									// Informants are searched in a short column window starting at
									// pos on '+' (20 columns) or ending at pos on '-' (up to 22
									// columns). After gaps are removed, the motif must fit in it.
									info = align.getInformant(sp).toUpperCase().substring(pos, Math.min(align.getInformant(sp).length(),pos+20));
								} else {
									info = getDNAReverseComplement(align.getInformant(sp).toUpperCase().substring(Math.max(0,pos-21),pos+1));
								}
								info = info.replace("-", "");
								Matcher mInfo = patterns[k].matcher(info);
								if (mInfo.find() && mInfo.start() == 0) {
									consSpecies.add(sp);
								}
							}
							double motifBLS = computeBranchLength(tree.getRoot(), consSpecies, blsHash);
							motifCons[k] = (allBLS > 0 ? motifBLS/allBLS : 0);
						}
					}
				}
			}
			
			if (posAlign.startPreHairpin != -1) {
				// Flanks are indexed by distance from the pre-hairpin. On '-', the side after the
				// pre-hairpin in columns is upstream in the transcript, so the target sets swap.
				// Positions beyond the arrays and NaN ratios are dropped.
				if (pos >= posAlign.endPreHairpin) {
					if (curDownstreamFromPrePos < downstreamFromPre.cons.length && !Double.isNaN(blsRatio)) {
						if (strand == '+') {
							downstreamFromPre.cons[curDownstreamFromPrePos] += blsRatio;
							downstreamFromPre.baseCons[curDownstreamFromPrePos][c2ind[c]] += blsRatio;	
							myDownstreamFromPreCons[curDownstreamFromPrePos] += blsRatio;
							downstreamFromPre.totals[curDownstreamFromPrePos]++;						
							downstreamFromPre.nucs[curDownstreamFromPrePos][c2ind[c]]++;
							downstreamFromPre.allNucs[c2ind[c]]++;	
							if (motifPossible) {
								for (int k = 0; k < motifs.length; k++) {
									if (motifMatches[k]) {
										downstreamFromPre.motifCounts[curDownstreamFromPrePos][k]++;
										downstreamFromPre.motifCons[curDownstreamFromPrePos][k] += motifCons[k];
										downstreamFromPre.motifConsList[curDownstreamFromPrePos][k].add(motifCons[k]);
									}
								}
								downstreamFromPre.motifTotals[curDownstreamFromPrePos]++;	
							}
						} else {
							if (mir.equals("hsa-mir-16-1") && curDownstreamFromPrePos == 13) {
								int i = 1;
							}
							upstreamFromPre.cons[curDownstreamFromPrePos] += blsRatio;
							upstreamFromPre.baseCons[curDownstreamFromPrePos][c2ind[revC]] += blsRatio;	
							myUpstreamFromPreCons[curDownstreamFromPrePos] += blsRatio;
							upstreamFromPre.totals[curDownstreamFromPrePos]++;						
							upstreamFromPre.nucs[curDownstreamFromPrePos][c2ind[revC]]++;
							upstreamFromPre.allNucs[c2ind[revC]]++;	
							if (motifPossible) {
								for (int k = 0; k < motifs.length; k++) {
									if (motifMatches[k]) {
										upstreamFromPre.motifCounts[curDownstreamFromPrePos][k]++;
										upstreamFromPre.motifCons[curDownstreamFromPrePos][k] += motifCons[k];
										upstreamFromPre.motifConsList[curDownstreamFromPrePos][k].add(motifCons[k]);
									}
								}
								upstreamFromPre.motifTotals[curDownstreamFromPrePos]++;		
							}
						}
					}
					curDownstreamFromPrePos++;
				} else if (pos < posAlign.startPreHairpin) {
					if (curUpstreamFromPrePos < upstreamFromPre.cons.length && !Double.isNaN(blsRatio)) {
						if (strand == '+') {
							upstreamFromPre.cons[curUpstreamFromPrePos] += blsRatio;
							upstreamFromPre.baseCons[curUpstreamFromPrePos][c2ind[c]] += blsRatio;	
							myUpstreamFromPreCons[curUpstreamFromPrePos] += blsRatio;
							upstreamFromPre.totals[curUpstreamFromPrePos]++;						
							upstreamFromPre.nucs[curUpstreamFromPrePos][c2ind[c]]++;
							upstreamFromPre.allNucs[c2ind[c]]++;	
							if (motifPossible) {
								for (int k = 0; k < motifs.length; k++) {
									if (motifMatches[k]) {
										upstreamFromPre.motifCounts[curUpstreamFromPrePos][k]++;
										upstreamFromPre.motifCons[curUpstreamFromPrePos][k] += motifCons[k];
										upstreamFromPre.motifConsList[curUpstreamFromPrePos][k].add(motifCons[k]);
									}
								}
								upstreamFromPre.motifTotals[curUpstreamFromPrePos]++;	
							}
						} else {
							downstreamFromPre.cons[curUpstreamFromPrePos] += blsRatio;
							downstreamFromPre.baseCons[curUpstreamFromPrePos][c2ind[revC]] += blsRatio;
							myDownstreamFromPreCons[curUpstreamFromPrePos] += blsRatio;
							downstreamFromPre.totals[curUpstreamFromPrePos]++;						
							downstreamFromPre.nucs[curUpstreamFromPrePos][c2ind[revC]]++;
							downstreamFromPre.allNucs[c2ind[revC]]++;		
							if (motifPossible) {
								for (int k = 0; k < motifs.length; k++) {
									if (motifMatches[k]) {
										downstreamFromPre.motifCounts[curUpstreamFromPrePos][k]++;
										downstreamFromPre.motifCons[curUpstreamFromPrePos][k] += motifCons[k];
										downstreamFromPre.motifConsList[curUpstreamFromPrePos][k].add(motifCons[k]);
									}
								}
								downstreamFromPre.motifTotals[curUpstreamFromPrePos]++;	
							}
						}
					}
					curUpstreamFromPrePos--;
				}
			}

			// hairpinRev and loopRev index from the far end, so profiles line up on the region's
			// end instead of its start.
			if (pos >= posAlign.startPreHairpin && pos < posAlign.endPreHairpin) {
				updateCounts(c, preSeq.length(), curPrePos, strand, blsRatio, pre);
				updateMotifCounts(preSeq.length(), curPrePos, strand, motifPossible, motifMatches, motifCons, pre);
				curPrePos++;
			}
			if (pos >= posAlign.startDroshaHairpin && pos < posAlign.endDroshaHairpin) {
				updateCounts(c, hsaSeq.length(), curHairpinPos, strand, blsRatio, hairpin);				
				updateCounts(c, hsaSeq.length(), hsaSeq.length()-curHairpinPos-1, strand, blsRatio, hairpinRev);
				updateMotifCounts(hsaSeq.length(), curHairpinPos, strand, motifPossible, motifMatches, motifCons, hairpin);
				updateMotifCounts(hsaSeq.length(), hsaSeq.length()-curHairpinPos-1, strand, motifPossible, motifMatches, motifCons, hairpinRev);
				curHairpinPos++;				
			}

			// Both mature arms feed the same mature set, but only when matureArm's sign matches
			// the strand.
			if (pos >= posAlign.start5PMature && pos < posAlign.end5PMature && 
					((strand == '+' && posAlign.matureArm >= 0) || (strand == '-' && posAlign.matureArm <= 0))) {
				updateCounts(c, mature5PSeq.length(), curMature5PPos, strand, blsRatio, mature);				
				updateMotifCounts(mature5PSeq.length(), curMature5PPos, strand, motifPossible, motifMatches, motifCons, mature);
				curMature5PPos++;				
			}

			if (pos >= posAlign.start3PMature && pos < posAlign.end3PMature && 
					((strand == '+' && posAlign.matureArm >= 0) || (strand == '-' && posAlign.matureArm <= 0))) {
				updateCounts(c, mature3PSeq.length(), curMature3PPos, strand, blsRatio, mature);				
				updateMotifCounts(mature3PSeq.length(), curMature3PPos, strand, motifPossible, motifMatches, motifCons, mature);
				curMature3PPos++;
			}

			if (strand == '+' && pos >= posAlign.end5PMature && pos < posAlign.start3PMature) {	
				// An empty loop is skipped on '+', where the reversed index would be negative and
				// unchecked.
				if (!loopSeq.isEmpty()) {
					updateCounts(c, loopSeq.length(), curLoopPos, strand, blsRatio, loop);
					updateCounts(c, loopSeq.length(), loopSeq.length()-curLoopPos-1, strand, blsRatio, loopRev);
					updateMotifCounts(loopSeq.length(), curLoopPos, strand, motifPossible, motifMatches, motifCons, loop);
					updateMotifCounts(loopSeq.length(), loopSeq.length()-curLoopPos-1, strand, motifPossible, motifMatches, motifCons, loopRev);
					curLoopPos++;
				}
			}
			// On '-', columns run opposite to the transcript, so the loop lies between the 3'
			// arm's end and the 5' arm's start.
			if (strand == '-' && pos >= posAlign.end3PMature && pos < posAlign.start5PMature) {	
				updateCounts(c, loopSeq.length(), curLoopPos, strand, blsRatio, loop);
				updateCounts(c, loopSeq.length(), loopSeq.length()-1-curLoopPos, strand, blsRatio, loopRev);
				updateMotifCounts(loopSeq.length(), curLoopPos, strand, motifPossible, motifMatches, motifCons, loop);
				updateMotifCounts(loopSeq.length(), loopSeq.length()-curLoopPos-1, strand, motifPossible, motifMatches, motifCons, loopRev);
				curLoopPos++;
			}
		}
		
		double sumUpCons = 0;
		double sumDownCons = 0;
		// Mean flank conservation over distances 10 to 19, which is ten positions each divided by
		// 10. It is appended tab-separated to the current stats line.
		for (int i = 10; i < 20; i++) {
			sumUpCons += myUpstreamFromPreCons[i]/10.0;
			sumDownCons += myDownstreamFromPreCons[i]/10.0;
		}
		bwStats.write("\t"+sumUpCons+"\t"+sumDownCons);
	}
	
	/**
	 * Reverses only and does not complement.
	 */
	public static String reverseSequence(String str){
		StringBuffer sb = new StringBuffer();
		for(int i = str.length()-1; i >= 0; i--){
			sb.append(str.charAt(i));
		}
		return sb.toString();
	}


}
