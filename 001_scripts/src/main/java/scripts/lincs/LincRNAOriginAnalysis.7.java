package scripts.lincs;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.RandomSampler;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import scripts.ScriptBase;

public class LincRNAOriginAnalysis extends ScriptBase {
	
	/**
	 * Returns the smallest p-value per alignment kind over all given XLOCs: [0] sequence, [1]
	 * window, [2] promoter. Values start at 1, so only p-values below 1 are kept. outSeqs must
	 * already hold at least six entries, since only set() is used.
	 */
	protected double[] analyzePvalResults(Collection<String> myXLOCs, Map<String,AbstractList<String[]>>[] seqAligns, Map<String,AbstractList<String[]>>[] windowAligns, Map<String,AbstractList<String[]>>[] promAligns, int ind, String spec, List<String> outSeqs, Collection<String> mySeqSpecies) {
		double[] outPVals = new double[]{1,1,1};
		for (String xloc : myXLOCs) {
			if(seqAligns[ind].containsKey(xloc))
				for(String[] row: seqAligns[ind].get(xloc)) {
					// Column 2 may pack several p-values separated by " | ", and each one is
					// tested on its own.
					String[] pvalToks = row[2].split(" \\| ");
					for(String pvalTok: pvalToks) {
						double pval = Double.parseDouble(pvalTok);
						// The strict comparison keeps the first row on ties. spec is added each
						// time any kind improves.
						if(pval < outPVals[0]) {
							if(mySeqSpecies != null) 
								mySeqSpecies.add(spec);
							outPVals[0] = pval;
							// Slots 0-1 hold the sequence pair, 2-3 the window pair and 4-5 the
							// promoter pair. "." stands in when the row has no such column.
							outSeqs.set(0, row.length > 3 ? row[3] : ".");
							outSeqs.set(1, row.length > 4 ? row[4] : ".");							
						}
					}
				}
			if(windowAligns[ind].containsKey(xloc))
				for(String[] row: windowAligns[ind].get(xloc)) {
					String[] pvalToks = row[2].split(" \\| ");
					for(String pvalTok: pvalToks) {
						double pval = Double.parseDouble(pvalTok);
						if(pval < outPVals[1]) {
							if(mySeqSpecies != null)
								mySeqSpecies.add(spec);
							outPVals[1] = pval;
							outSeqs.set(2, row.length > 3 ? row[3] : ".");
							outSeqs.set(3, row.length > 4 ? row[4] : ".");
						}
					}
				}
			if(promAligns[ind].containsKey(xloc)) 
				for(String[] row: promAligns[ind].get(xloc)) {
					String[] pvalToks = row[2].split(" \\| ");
					for(String pvalTok: pvalToks) {
						double pval = Double.parseDouble(pvalTok);
						if(pval < outPVals[2]) {
							if(mySeqSpecies != null)
								mySeqSpecies.add(spec);
							outPVals[2] = pval;
							outSeqs.set(4, row.length > 3 ? row[3] : ".");
							outSeqs.set(5, row.length > 4 ? row[4] : ".");
						}
					}										
				}
		}		
		return outPVals;
	}
	
	public void identifyControlsForFamilyMembership(String lostGeneENSTsFile, String ensDataFile, String outRoot) throws IOException {
		Collection<String> lostENSTs = OutputUtilities.readIds(lostGeneENSTsFile);
		String[][] ensDataTable = OutputUtilities.readStringTable(ensDataFile, true);

		Map<String,String> enst2ensg = new HashMap<String,String>();
		Map<String,Set<String>> ensg2enst = new HashMap<String,Set<String>>(), ensg2fam = new HashMap<String,Set<String>>(), fam2ensg = new HashMap<String,Set<String>>();
		for(String[] row : ensDataTable) {
			// Rows with fewer than 8 columns are skipped without notice.
			if(row.length >= 8) {
				if(!row[2].equals("protein_coding"))
					continue; //Only interested in protein coding genes.
				String ensg = row[0], enst = row[1], famID = row[7];
				enst2ensg.put(enst, ensg);
				CollectionUtil.addToMultiMap(ensg, famID, ensg2fam);
				CollectionUtil.addToMultiMap(ensg, enst, ensg2enst);
				CollectionUtil.addToMultiMap(famID, ensg, fam2ensg);
			}
		}
		
		Set<String> lostENSGs = TranslationUtilities.translate(lostENSTs, enst2ensg);
		
		Set<String> singletons = new HashSet<String>(), representedMultiFamilies = new HashSet<String>();
		Map<String,Set<String>> lostMultiFamiliesMembers = new HashMap<String,Set<String>>();
		Set<String> otherMultiFamiliesMembers = new HashSet<String>(), lostSingletons = new HashSet<String>();
		for(String ensg : ensg2fam.keySet()) 
			for(String fam: ensg2fam.get(ensg)) {
				// A family with a single protein-coding gene makes that gene a singleton. A gene
				// listed in several families can land in both the singleton and the multi-family
				// groups.
				if(fam2ensg.get(fam).size()==1) {
					if(lostENSGs.contains(ensg))
						lostSingletons.add(ensg);
					singletons.add(ensg);
				}
				else {
					if(lostENSGs.contains(ensg)) {
						CollectionUtil.addToMultiMap(fam, ensg, lostMultiFamiliesMembers);
						representedMultiFamilies.add(fam);
					}
				}
			}
		Set<String> allFamilyControls = new HashSet<String>(), sampledFamilyControls = new HashSet<String>();
		RandomSampler sampler = new RandomSampler();
		for(String fam: fam2ensg.keySet()) {
			if(fam2ensg.get(fam).size() > 1) {
				if(!representedMultiFamilies.contains(fam)) 
					otherMultiFamiliesMembers.addAll(fam2ensg.get(fam));
				else {
					// These controls are the whole family, lost members included.
					allFamilyControls.addAll(fam2ensg.get(fam));
					// This is never null here, since a family enters representedMultiFamilies only
					// together with its lost members.
					int lostMembers = lostMultiFamiliesMembers.get(fam).size();
					Set<String> otherMembers = CollectionUtil.getSubtraction(fam2ensg.get(fam), lostMultiFamiliesMembers.get(fam));
					// Draws as many controls as there are lost members. A family of 5 with 2 lost
					// gives 2 of the 3 others. If too few others exist, all of them are taken.
					if(lostMembers >= otherMembers.size())
						sampledFamilyControls.addAll(otherMembers);
					else 
						sampledFamilyControls.addAll(RandomSampler.drawSubset(otherMembers, lostMembers));
				}
			}
		}
		
		// Gene sets are written back as all of their protein-coding transcripts.
		OutputUtilities.writeIds(TranslationUtilities.translateWithMulti(ensg2enst, lostSingletons), outRoot+".lostSingleton.txt");
		OutputUtilities.writeIds(TranslationUtilities.translateWithMulti(ensg2enst, CollectionUtil.getUnionFromSets(lostMultiFamiliesMembers.values())), outRoot+".lostMultiFamily.txt");
		OutputUtilities.writeIds(TranslationUtilities.translateWithMulti(ensg2enst, allFamilyControls), outRoot+".multiFamilyControls.txt");
		OutputUtilities.writeIds(TranslationUtilities.translateWithMulti(ensg2enst, sampledFamilyControls), outRoot+".multiFamilyControlsSampled.txt");
		OutputUtilities.writeIds(TranslationUtilities.translateWithMulti(ensg2enst, otherMultiFamiliesMembers), outRoot+".otherMultiFamily.txt");
		OutputUtilities.writeIds(TranslationUtilities.translateWithMulti(ensg2enst, singletons), outRoot+".singletons.txt");	
	}
	
	public void analyzeOverlapWithSuperEnhancers(String seBEDFile, String lincFile, int nRands, String randFile) throws IOException {
		String[][] syntenyCompiled = OutputUtilities.readStringTable("syntenyCombined.table.txt", true);
		List<String> syntenyHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		Set<String> synIDs = new HashSet<String>(), seqSimIDs = new HashSet<String>();
		for(String[] row: syntenyCompiled) {
			// Column 1 holds a bracketed list such as "[a, b]", so the brackets are cut off before
			// splitting.
			String[] ids = row[1].substring(1,row[1].length()-1).split(", ");
			synIDs.addAll(Arrays.asList(ids));
			if(row[syntenyHeaders.indexOf("SeqSimilar")].equalsIgnoreCase("TRUE")) 
				seqSimIDs.addAll(Arrays.asList(ids));
		}
		
		LocatedGeneDb enhancers = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), seBEDFile, false, seBEDFile.endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED,"\t");
		LocatedGeneDb lincs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), lincFile, true, lincFile.endsWith(".gz") ? OutputUtilities.CompressionType.GZIP : OutputUtilities.CompressionType.UNCOMPRESSED,"\t");
		// Filtering is done on copies so lincs still holds every gene for the real counts.
		LocatedGeneDb synLincs = lincs.getShallowCopy(), seqLincs = lincs.getShallowCopy();
		synLincs.retainAll(synIDs);
		seqLincs.retainAll(seqSimIDs);
		LocatedGeneDb[] randDBs = new LocatedGeneDb[nRands];
		// Random sets are read from randFile followed by 1..nRands and ".bed.gz", always gzipped.
		for(int k=0; k<nRands; k++) 
			randDBs[k] = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), randFile+(k+1)+".bed.gz", true, OutputUtilities.CompressionType.GZIP, "\t");
		int allReal = 0, ovReal = 0, allSyn = 0, ovSyn = 0, allSeq = 0, ovSeq = 0, allRand[] = new int[nRands], ovRand[] = new int[nRands];
		int ovRealLen = 0, ovSynLen = 0, ovSeqLen = 0, allRandLen[]  = new int[nRands], ovRandLen[] = new int[nRands];
		int fullLincLen = 0, fullSeqLen = 0, fullSynLen = 0, fullRandLen[] = new int[nRands];
		// Only chromosomes carrying enhancers are visited, so genes on other chromosomes count in
		// no total.
		for(String chr: enhancers.getChrNames()) {
			AbstractList<SortedSet<LocatedGene>> enhancerClusters = LincUtils.clusterByOverlaps(enhancers, chr, false);
			AbstractList<long[]> enhPoses = new ArrayList<long[]>();
			for(SortedSet<LocatedGene> enhancerCluster : enhancerClusters) {
				// Each cluster of overlapping enhancers becomes one span from its lowest start to
				// its highest end.
				long minStart = Long.MAX_VALUE, maxEnd = 0;
				for(LocatedGene enhancer: enhancerCluster) {
					minStart = Math.min(enhancer.getStart(), minStart);
					maxEnd = Math.max(enhancer.getEnd(), maxEnd);
				}
				enhPoses.add(new long[]{minStart,maxEnd});
			}
			AbstractList<SortedSet<LocatedGene>> lincClusters = LincUtils.clusterByOverlaps(lincs, chr, false);
			allReal += lincClusters.size();
			int[] lincStats = countOverlapping(lincClusters, enhPoses);
			ovReal += lincStats[0];
			ovRealLen += lincStats[1];
			fullLincLen += lincStats[2];
			AbstractList<SortedSet<LocatedGene>> synClusters = LincUtils.clusterByOverlaps(synLincs, chr, false);
			allSyn += synClusters.size();
			int[] synStats = countOverlapping(synClusters, enhPoses);
			ovSyn += synStats[0];
			ovSynLen += synStats[1];
			fullSynLen += synStats[2];
			AbstractList<SortedSet<LocatedGene>> seqClusters = LincUtils.clusterByOverlaps(seqLincs, chr, false);
			allSeq += seqClusters.size();
			int[] seqStats = countOverlapping(seqClusters, enhPoses);
			ovSeq += seqStats[0];
			ovSeqLen += seqStats[1];
			fullSeqLen += seqStats[2];
			for(int k=0; k<nRands; k++) {
				AbstractList<SortedSet<LocatedGene>> randClusters = LincUtils.clusterByOverlaps(randDBs[k], chr, false);
				allRand[k] += randClusters.size();
				int[] randStats = countOverlapping(randClusters, enhPoses);
				ovRand[k] += randStats[0];
				ovRandLen[k] += randStats[1];
				fullRandLen[k] += randStats[2];
			}
		}
		// Float division makes an empty set print NaN instead of throwing.
		System.out.println(ovReal + "\t" + allReal + "\t"+ String.format("%3.2f", (100f*ovReal)/allReal));
		System.out.println(ovSyn + "\t" + allSyn + "\t"+ String.format("%3.2f", (100f*ovSyn)/allSyn));
		System.out.println(ovSeq + "\t" + allSeq + "\t"+ String.format("%3.2f", (100f*ovSeq)/allSeq));
		for(int k=0; k<nRands; k++)
			System.out.println(ovRand[k] + "\t" + allRand[k] + "\t"+ String.format("%3.2f", (100f*ovRand[k])/allRand[k]));
		System.out.println(ovRealLen + "\t" + fullLincLen + "\t"+ String.format("%3.2f", (100f*ovRealLen)/fullLincLen));
		System.out.println(ovSynLen + "\t" + fullSynLen + "\t"+ String.format("%3.2f", (100f*ovSynLen)/fullSynLen));
		System.out.println(ovSeqLen + "\t" + fullSeqLen + "\t"+ String.format("%3.2f", (100f*ovSeqLen)/fullSeqLen));
		for(int k=0; k<nRands; k++)
			System.out.println(ovRandLen[k] + "\t" + fullRandLen[k] + "\t"+ String.format("%3.2f", (100f*ovRandLen[k])/fullRandLen[k]));
	}

	/**
	 * Returns {clusters with any transcript overlapping an enhancer span by at least 100,
	 * overlapping bases, total bases}. Both base counts are merged so shared stretches count once.
	 */
	protected int[] countOverlapping(AbstractList<SortedSet<LocatedGene>> lincClusters, AbstractList<long[]> enhPoses) {
		int count = 0, len = 0, totalLen = 0;
		for(SortedSet<LocatedGene> lincGene : lincClusters) {
			boolean overlapsEnh = false;
			AbstractList<long[]> overlaps = new ArrayList<long[]>(), segments = new ArrayList<long[]>();
			for(LocatedGene transcript : lincGene) {
				segments.add(new long[]{transcript.getStart(),transcript.getEnd()});
				for(long[] enh: enhPoses) {
					if(transcript.getOverlap(enh[0], enh[1])>=100) {
						overlapsEnh = true;
						// The overlap is clipped to the transcript, so only bases inside it count.
						overlaps.add(new long[]{Math.max(enh[0],transcript.getStart()),Math.min(enh[1], transcript.getEnd())});
					}
				}
			}
			if(overlapsEnh) {
				count++;
				AbstractList<long[]> nrOverlaps = new ArrayList<long[]>();
				// Overlaps found through several transcripts or enhancers are merged first.
				// Transcripts at 0-500 and 300-800 give one region of 800, not 1000.
				LincUtils.unifyRegions(nrOverlaps, overlaps);
				for(long[] nrOverlap: nrOverlaps) 
					len += nrOverlap[1]-nrOverlap[0];
			}
			AbstractList<long[]> nrSegments = new ArrayList<long[]>();
			LincUtils.unifyRegions(nrSegments, segments);
			for(long[] nrSegment: nrSegments) 
				totalLen += nrSegment[1]-nrSegment[0];
		}
		return new int[]{count, len, totalLen};
	}	
	
	/**
	 * Prints one cluster job per sample row. row[0] is the sample name and the other columns are
	 * run names, joined with commas per mate.
	 */
	public void prepareRSEMCommands(String sampleFile, boolean pairedEnd, String rsemFile, String fastqPath, String ind2) throws IOException {
		String[][] sampleRows = OutputUtilities.readStringTable(sampleFile, false);
		for(String[] row : sampleRows) {
			System.out.print("bsub -R rusage[mem=60000] rsem-calculate-expression --bowtie2 --p 32 --no-bam ");
			if(pairedEnd) {
				System.out.print("--paired-end ");
				for(int k=1; k<row.length; k++) {
					if(k>1) 
						System.out.print(",");
					System.out.print(fastqPath+row[k]+"_1.fastq.gz");
				}
				System.out.print(" ");
				for(int k=1; k<row.length; k++) {
					if(k>1) 
						System.out.print(",");
					// ind2 is the suffix of the second-mate files.
					System.out.print(fastqPath+row[k]+"_"+ind2+".fastq.gz");
				}
			}
			else		
				for(int k=1; k<row.length; k++) {
					if(k>1) 
						System.out.print(",");
					System.out.print(fastqPath+row[k]+"_1.fastq.gz");
				}
			// Spaces in the sample name are replaced so the output prefix stays one argument.
			System.out.println(" "+rsemFile + " RSEM_"+row[0].replace(" ", "_"));
		}
	}
}
