package scripts.zf;
import edu.mitetix.compbio.chipseq.PeakCollection;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.Strings;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.ScriptBase;

public class AnalyzeChromatinMarks extends ScriptBase {
	Species zf =TaxonomyUniverse.getZebrafish();
	
	
	public enum FlankCriterion {
		DISTANCE, CLOSEST, FLANKING
	}
	
	public  void chainESTs(LocatedGeneDb ests, Map<String, AbstractList<Set<LocatedGene>>> clusters, LocatedGeneDb[] knownGeneDBs) throws IOException	{		

		int totalClusters = 0, totalCoding=0, totalNonCoding=0,totalUnknown=0;
		BufferedWriter bw = OutputUtilities.openOutput("zf/est_clusters.txt");

		for (String chr: ests.getChrNames())	{
			ArrayList<Set<LocatedGene>> myList = new ArrayList<Set<LocatedGene>>();
			ArrayList<long[]> boundsList = new ArrayList<long[]>(); 
			ArrayList<Character>strandList = new ArrayList<Character>();
			clusters.put(chr, myList);
			// Clustering is greedy. An EST joins the first cluster whose span it overlaps and that
			// has a same-strand member sharing exon sequence. Clusters are never merged later, so
			// the result depends on the order of getGenesByChr.
			for (LocatedGene est1: ests.getGenesByChr(chr))	{
				boolean isFounder=true;
				for (int k=0; k<myList.size(); k++)	{
					long[] bounds = boundsList.get(k);
					if (est1.getPosition().getOverlap(bounds[0], bounds[1])>0)	{

						for (LocatedGene est2: myList.get(k))	{						
							if ((est1.getOrientation()==est2.getOrientation()) && (est1.getExonOverlap(est2)>0))	{
								isFounder=false;
								myList.get(k).add(est1);
								// The cluster span only ever widens. The loop breaks right after
								// this, so the stale bounds array is not read again.
								boundsList.set(k, new long[] {Math.min(bounds[0], est1.getStart()), Math.max(bounds[1], est1.getEnd())});
								break;
							}
						}
					}
					if (!isFounder)
						break;
				}
				if (isFounder)	{
					// All members share the founder's strand, which is why strandList stores only
					// the founder's orientation.
					TreeSet<LocatedGene> cluster = new TreeSet<LocatedGene>();
					cluster.add(est1);
					myList.add(cluster);
					strandList.add(est1.getOrientation());
					boundsList.add(new long[] {est1.getStart(), est1.getEnd()});		
				}
			}		
			totalClusters+=myList.size();
			for (int k=0; k<myList.size(); k++)	{
				// 0 = unknown, 1 = overlaps a coding gene, 2 = overlaps only non-coding genes
				int cat=0;
				for (LocatedGene est1: myList.get(k))	{
					for (LocatedGeneDb knownGeneDB: knownGeneDBs)	{
						for (LocatedGene knownGene: knownGeneDB.getGenesByChr(chr)) {
							if ((knownGene.getPosition().getOverlap(est1.getPosition())>0) && (knownGene.getOrientation()==est1.getOrientation()) && (knownGene.getExonOverlap(est1)>0)) {
								// A zero-length CDS marks a non-coding gene. Coding wins over
								// non-coding, and 2 is set only while cat is still 0.
								if (knownGene.getCdsEnd()-knownGene.getCdsStart() > 0) {
									cat = 1;
									break;
								} else if (cat==0)
									cat=2;

							}
						}
						if (cat==1)
							break;
					}
					if (cat==1)
						break;
				}
				bw.write(chr + "\t" + boundsList.get(k)[0] + "\t" + boundsList.get(k)[1] + "\t" + strandList.get(k));
				switch (cat) {
				case 0:
					bw.write("\tUnknown");
					totalUnknown++;
					break;
				case 1:
					bw.write("\tCoding");
					totalCoding++;
					break;
				case 2:
					bw.write("\tNon-coding");
					totalNonCoding++;
					break;
				} 
				for (LocatedGene gene: myList.get(k)) {
					bw.write("\t" + gene.getIdentifier());
				}	
				bw.write("\n");
			}
		}
		bw.close();

		System.out.println("Grouped " + ests.size() + " into "  + totalClusters + " clusters");
		System.out.println(totalCoding + " clusters overlap protein-coding genes");
		System.out.println(totalNonCoding + " clusters overlap non-coding genes");
		System.out.println(totalUnknown + " clusters are unknown");
	}

	public  Map<String, Set<LocatedGene>> filterByInclusion(LocatedGeneDb zfGenes, LocatedGeneDb otherGenes	)	 {

		Map<String, Set<LocatedGene>> outMap = new HashMap<String, Set<LocatedGene>>();			
		for(String chr: otherGenes.getChrNames()) {
			Set<LocatedGene> toCheck = new HashSet<LocatedGene>(); 
			for (LocatedGene gene: otherGenes.getGenesByChr(chr)) {
				boolean filtOut = false;
				for (LocatedGene zfGene: zfGenes.getGenesByChr(chr)) {
					// Containment includes equal endpoints; the gene is dropped if any single zf
					// gene spans it, and the output keys come only from otherGenes' chromosomes.
					if ((gene.getStart() >=zfGene.getStart()) && (gene.getEnd()<=zfGene.getEnd())  ) {
						filtOut = true;
						break;
					}
				}
				if (!filtOut)
					toCheck.add(gene);
			}
			outMap.put(chr, toCheck);
		}
		return outMap;
	}
	
	public  void analyzeH3K36me3Distribution() throws IOException	{
		PeakCollection H3K4me372hHQ = PeakCollection.readMACS("W:\\user\\zf\\datasets\\H3K4_72h_peaks.txt", 0.05, null, true);
		analyzeH3K36me3Distribution(7, H3K4me372hHQ);
	}
	
	public  void analyzeH3K36me3Distribution(int col, PeakCollection h3k4) throws IOException	{

			LocatedGeneDb zfGenes= LocatedGeneDb.generateDb(zf, "zf/dr6.refseq_genes.newUTRs.txt");
			LocatedGeneDb otherGenes= LocatedGeneDb.generateDb(zf, "zf/dr6.other_refseq.txt");
			LocatedGeneDb ensGenes= LocatedGeneDb.generateDb(zf, "zf/dr6.ens_genes.txt");
			Set<LocatedGene> genesWith24hTSS = new HashSet<LocatedGene>();
			Map<String, Map<Long, Integer>> counts = new HashMap<String, Map<Long, Integer>>();
			BufferedReader br = OutputUtilities.openInput("zf/h3k36bins.txt");
			// The first line is discarded as a header, because the loop reads the next line before
			// it parses anything.
			String line = br.readLine();
			Map<Integer, Integer> otherBinCounts = new TreeMap<Integer, Integer>();
			Map<Integer, Integer> h3k4GeneBinCounts = new TreeMap<Integer, Integer>();
			Map<Integer, Integer> otherGeneBinCounts = new TreeMap<Integer, Integer>();

			// The buffer holds 8 tokens, so col must be below 8.
			String [] toks = new String [8];
			int count, totalOtherGene=0, totalH3K4gene=0, totalOther=0;
			Map<String, Set<LocatedGene>> otherGenesToCheck = filterByInclusion(zfGenes, otherGenes);
			Map<String, Set<LocatedGene>> ensGenesMap = filterByInclusion(zfGenes, ensGenes);
			for (String chr : ensGenesMap.keySet()) {
				// This merges the Ensembl leftovers into the sets built above, changing them in
				// place.
				if (!otherGenesToCheck.containsKey(chr))
					otherGenesToCheck.put(chr, ensGenesMap.get(chr));
				else
					otherGenesToCheck.get(chr).addAll(ensGenesMap.get(chr));
			}
			int lcount=0;
			while (line!=null)	{
				line =br.readLine();
				if (line==null)
					break;
				if  (lcount++ %100000 ==0)
					System.out.println(lcount);
				Strings.splitIntoBuffer(line, "\t", toks);
				if (toks[2].equals("-"))
					continue;
				String chr = toks[1];
				boolean isInOtherGene =false;
				boolean isInH3K4me3Gene =false;
				boolean isBoundary =false;
				long bin = Long.parseLong(toks[3]);
				if (!counts.containsKey(chr))
					counts.put(chr, new TreeMap<Long, Integer>());
				count = Integer.parseInt(toks[col]);
				counts.get(chr).put(bin, count);




				for (LocatedGene gene: zfGenes.getGenesByChr(chr)) {
					long realStart = gene.getOrientation()=='+'? gene.getStart()-1000 : gene.getStart()-3000;
					long realEnd = gene.getOrientation()=='+'? gene.getStart()+3000 : gene.getEnd()+1000;
					// Bins are taken as 1000 bp wide, starting at bin. Example: a plus-strand gene
					// starting at 10000 has the window [9000,13000); bins 9000 to 11000 lie fully
					// inside, while bin 12000 ends exactly at 13000, fails the strict < and is
					// counted as boundary.
					if ((bin>=realStart) && (bin+1000 <realEnd)) {
						if (genesWith24hTSS.contains(gene))
							isInH3K4me3Gene = true;
						else
							isInOtherGene = true;
					}
					else if (((bin+1000 >realStart) && (bin+1000 <realEnd)) || ((bin >realStart) && (bin <realEnd))){
						isBoundary = true;
						// A bin that only partly overlaps a window is excluded from every
						// category; full containment does not stop the scan, so a later partial
						// overlap still makes the bin a boundary.
						break;
					}

				}
				// Other-RefSeq and Ensembl windows are checked only for bins outside every zf gene
				// window, and any overlap with them, full or partial, removes the bin from the
				// background counts.
				if ((!isBoundary) && (!isInH3K4me3Gene) && (!isInOtherGene)) {
					if (otherGenesToCheck.containsKey(chr))	{
						for (LocatedGene otherGene: otherGenesToCheck.get(chr)) {
							long realStart = otherGene.getOrientation()=='+'? otherGene.getStart()-1000 : otherGene.getStart()-3000;
							long realEnd = otherGene.getOrientation()=='+'? otherGene.getStart()+3000 : otherGene.getEnd()+1000;
							if ((bin>=realStart) && (bin+1000 <realEnd)) {
								isBoundary = true;
								break;
							}
							else if (((bin+1000 >realStart) && (bin+1000 <realEnd)) || ((bin >realStart) && (bin <realEnd))){
								isBoundary = true;
								break;
							}
						}
					}
				}
				// Counts are capped, so the key 50 stands for 50 or more reads.
				if (count>=50)
					count=50;
				if (isInH3K4me3Gene) {
					CollectionUtil.incCountMap(h3k4GeneBinCounts, count);
					totalH3K4gene++;
				} else if (isInOtherGene) {
					CollectionUtil.incCountMap(otherGeneBinCounts, count);
					totalOtherGene++;			
				} else if (!isBoundary) {
					CollectionUtil.incCountMap(otherBinCounts, count);
					totalOther++;
				}
			}
			System.out.println("Expressed gene bins");
			for (int count2: h3k4GeneBinCounts.keySet()) {
				System.out.println(count2+"\t"+ h3k4GeneBinCounts.get(count2)+"\t"+100f*h3k4GeneBinCounts.get(count2)/totalH3K4gene);
			}
			System.out.println("Other gene bins");
			for (int count2: otherGeneBinCounts.keySet()) {
				System.out.println(count2+"\t"+otherGeneBinCounts.get(count2)+"\t"+100f*otherGeneBinCounts.get(count2)/totalOtherGene);
			}
			System.out.println("Other bins");
			for (int count2: otherBinCounts.keySet()) {
				System.out.println(count2+"\t"+otherBinCounts.get(count2)+"\t"+ 100f*otherBinCounts.get(count2)/totalOther);
			}
	}
	

	
	public void prepareFileWithNewUTRs() throws IOException	 {
		LocatedGeneDb genes = LocatedGeneDb.generateDb(zf, "W:\\user\\zf\\annotations\\dr6.ens59_full.txt");
		String [][]newUTRs	= OutputUtilities.readStringTable("W:\\user\\zf\\datasets\\newUTRs.all.txt", false);
		Map<String, String[]> entry2newUTR = new HashMap<String, String[]>();
		for (String[] line: newUTRs) {
			entry2newUTR.put(line[0], line);
		}
		LocatedGeneDb newDB = new LocatedGeneDb(zf);
		for(String chr: genes.getChrNames()) {
			for (LocatedGene entry: genes.getGenesByChr(chr)) {
				// Entries flagged "1" are left out of the new database.
				if ((entry.getProps().containsKey("Flagged")) && ("1".equals(entry.getProp("Flagged"))))
					continue;
				String[] utrToks = entry2newUTR.get(entry.getIdentifier());
				// Entries without a new UTR end are copied unchanged.
				if (utrToks==null || utrToks[5].equals("No end found")) {
					newDB.addGene(chr,entry.getIdentifier(), entry.getStart(),entry.getEnd(),
							entry.getOrientation(),
							entry.getName(),entry.getDescription(),
							entry.getCdsStart(),entry.getCdsEnd(),
							entry.getExons(),entry.getProps());
					continue;
				}
				long newUTREnd = Long.parseLong(utrToks[5]);
				AbstractList<long[]> newExons = new ArrayList<long[]>();
				// Exons are taken as sorted by coordinate: on plus strand the new end replaces the
				// last exon's end and the gene end, and on minus strand it replaces the first
				// exon's start and the gene start. At least one exon is required.
				if (entry.getOrientation()=='+') {
					for (long[] exon: entry.getExons().subList(0, entry.getExons().size()-1)) {
						newExons.add(exon);
					}
					newExons.add(new long[] {entry.getExons().get(entry.getExons().size()-1)[0], newUTREnd});
				} else {
					newExons.add(new long[] {newUTREnd, entry.getExons().get(0)[1]});
					for (long[] exon: entry.getExons().subList(1, entry.getExons().size()))
						newExons.add(exon);
				}
				if (entry.getOrientation()=='+') {
					newDB.addGene(chr,entry.getIdentifier(), entry.getStart(),newUTREnd,
							entry.getOrientation(),
							entry.getName(),entry.getDescription(),
							entry.getCdsStart(),entry.getCdsEnd(),
							newExons,entry.getProps());
				} else {
					newDB.addGene(chr,entry.getIdentifier(), newUTREnd,entry.getEnd(),
							entry.getOrientation(),
							entry.getName(),entry.getDescription(),
							entry.getCdsStart(),entry.getCdsEnd(),
							newExons,entry.getProps());
				}
			}
		}
		newDB.writeTabDelimited("W:\\user\\zf\\annotations\\dr6.ens59_full.newUTRs.txt");
		System.out.println(newDB.size() + " entries in new DB");
	}
	
	public  void splitFastaFilesForCPC() throws IOException {
		splitFastaFiles("W:\\user\\zf\\domains\\dr7.finalLincs.bin", "W:\\user\\zf\\sequence\\dr7.finalLincs", "/home/user/lab6/user/zf/sequence/dr7.finalLincs", "linc");
	}
	
	public  void splitFastaFile(String filename) throws IOException {
			BufferedWriter bwComm = OutputUtilities.openOutput(filename+"ToNib.csh");

			BufferedReader br = OutputUtilities.openInput(filename);
			String line = br.readLine();
			BufferedWriter bw=null;
			while (line!=null)	{
				// The first line must be a header and no line may be empty; each header opens a
				// new file named after the header text, plus a faToNib command for it.
				if (line.charAt(0)=='>') {
					if (bw!=null)
						bw.close();
					bw = OutputUtilities.openOutput(line.substring(1)+".fa");
					bwComm.write("faToNib " + line.substring(1) + ".fa " +line.substring(1)+".nib\n");
				}
				bw.write(line+"\n");
				line = br.readLine();
			}
			bw.close();
			bwComm.close();
	}
	
	public  void splitFastaFiles(String dbFile, String faFile, String unixFile, String name) throws IOException	{
			TaxonomyUniverse.getZebrafish();
			LocatedGeneDb lincs = LocatedGeneDb.readBinary(dbFile);
			BasicSequenceContainer seqs = new BasicSequenceContainer();
			seqs.readSequences(faFile+".fa", OutputUtilities.CompressionType.UNCOMPRESSED);
			System.out.println("Finished reading " + seqs.size() + " sequences.");
			Map<String, Map<Integer, BufferedWriter>> chrBinToBW = new HashMap<String, Map<Integer, BufferedWriter>>();
			BufferedWriter bwComm = OutputUtilities.openOutput("lincs/cpc_commands.txt");
			Map<String, LocatedGene> loc2gene = new HashMap<String, LocatedGene>();
			for (String id: lincs.getIdentifiers()) {
				LocatedGene linc = lincs.getGeneByID(id);
				// Keys take the form chr:(start+1)-end to match the location text in the sequence
				// headers; for example chr1 with start 999 and end 2000 gives chr1:1000-2000.
				loc2gene.put(linc.getChrName()+":"+ (linc.getStart()+1)+"-"+linc.getEnd(), linc);
			}
			for (BasicSequence seq: seqs.getSequences()) {
				// The location is the value after '=' in the second space-separated header token;
				// sequences with no matching linc are printed to stderr and skipped.
				String [] toks = seq.getHeader().split(" ")[1].split("=");
				if (!loc2gene.containsKey(toks[1])) {
					System.err.println(toks[1]);
					continue;
				}
				LocatedGene linc = loc2gene.get(toks[1]);
				String chr = linc.getChrName();
				
				// one output file per 10 Mb chromosome bin
				int bin = (int)(linc.getStart()/10000000);			
				if (!chrBinToBW.containsKey(chr))
					chrBinToBW.put(chr, new HashMap<Integer, BufferedWriter>());
				// Writers stay open until every sequence is written, one per chromosome and bin.
				BufferedWriter bw = chrBinToBW.get(chr).get(bin);
				if (bw==null) {
					bw = OutputUtilities.openOutput(faFile+"."+chr+"."+bin+".fa");
					chrBinToBW.get(chr).put(bin, bw);
				}	
				bw.write(">"+linc.getIdentifier()+"\n");
				bw.write(seq.getSeq()+"\n");
			}
			for (String chr: chrBinToBW.keySet()) {
				for (int bin: chrBinToBW.get(chr).keySet()) {
					// Each chromosome and bin file gets its own work directory and its own
					// submitted job.
					bwComm.write("mkdir dir"+""+name+"s/"+chr+"."+bin+"\n");
					bwComm.write("bsub -o dir"+""+name+"s/"+chr+"_"+name+".out bin/run_predict_with_filter.sh "+unixFile+"."+chr+"."+bin+".fa out"+name+"."+chr+"."+bin+".txt dir"+name+"s/"+chr+"."+bin+" res_"+name+"."+chr+"."+bin+".txt\n");
					chrBinToBW.get(chr).get(bin).close();
				}
			}
			bwComm.close();
	}

	public static Map<String, AbstractList<LocatedGene>> identifyFlanking(LocatedGeneDb lincDB, LocatedGeneDb ensDB, long maxDist, boolean useGeneIds, FlankCriterion crit, Map<String, AbstractList<RelativePosition>> flankRelPoses, boolean distFromTSS, boolean allowOverlaps, Map<String, String> enst2ensg, Map<String, Set<String>> linc2flanking)  {
		Map<String, AbstractList<LocatedGene>> outFlanking = new HashMap<String, AbstractList<LocatedGene>>();
		int missingFlanking=0;
		for(String chr: lincDB.getChrNames()) {
			for (LocatedGene linc : lincDB.getGenesByChr(chr)) {
				// Flagged lincs are skipped, and a null props map is allowed.
				if ((linc.getProps()!=null) && linc.getProps().containsKey("Flagged") && (linc.getProp("Flagged").equals("1")))
					continue;
				AbstractList<LocatedGene> flankingGenes = new ArrayList<LocatedGene>();
				AbstractList<RelativePosition> flankingRelPoses = new ArrayList<RelativePosition>();
				findClosestGenes(ensDB, linc, maxDist, flankingGenes, flankingRelPoses, crit, distFromTSS, allowOverlaps);
				if ((flankingGenes.isEmpty()) && (ensDB.getGenesByChr(linc.getChrName())!=null) && (!ensDB.getGenesByChr(linc.getChrName()).isEmpty())) {
					findClosestGenes(ensDB, linc, maxDist, flankingGenes, flankingRelPoses, crit, distFromTSS, allowOverlaps);
					missingFlanking++;
				}						
				for (int k=0; k<flankingGenes.size(); k++) {
					LocatedGene flank = flankingGenes.get(k);
					if (linc2flanking!=null)
						CollectionUtil.addToMultiMap(linc.getIdentifier(), useGeneIds ? enst2ensg.get(flank.getIdentifier()) : flank.getIdentifier(), linc2flanking);

					// With useGeneIds, all transcripts of one gene share a key and only the first
					// one seen is kept at index 0; a transcript missing from enst2ensg gives a
					// null key, which HashMap accepts, so unmapped flanks pool together.
					String id = useGeneIds? enst2ensg.get(flank.getIdentifier()) : flank.getIdentifier();

					// Each key's list holds the flanking gene itself at index 0, followed by the
					// lincs it flanks; the matching flankRelPoses list has no entry for index 0,
					// so its element i belongs to list element i+1.
					if (!outFlanking.containsKey(id)) {
						outFlanking.put(id, new ArrayList<LocatedGene>());
						outFlanking.get(id).add(flank);
						flankRelPoses.put(id, new ArrayList<RelativePosition>());
					}
					// A linc is recorded once per key even when several transcripts of the same
					// gene flank it.
					if (!outFlanking.get(id).contains(linc)) {
						outFlanking.get(id).add(linc);
						flankRelPoses.get(id).add(flankingRelPoses.get(k));
					}
				}
			}	
		}		
		return outFlanking;
	}
}
