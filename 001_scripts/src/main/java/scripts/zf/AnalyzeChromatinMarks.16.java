package scripts.zf;

import edu.mitetix.compbio.chipseq.Peak;
import edu.mitetix.compbio.chipseq.PeakCollection;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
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
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import scripts.ScriptBase;
import scripts.lincs.ReannotateLincs;

public class AnalyzeChromatinMarks extends ScriptBase{

	protected  AbstractList<Float>[] computeStrandBiases(String filename, LocatedGeneDb domains, AbstractList<LocatedGene> outGenes, Map<String, String[]> domain2row) throws IOException{
		String[][] domainTable = OutputUtilities.readStringTable(filename, true);
		List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		// Rows are keyed by their first column; for a duplicated id, the last row wins.
		for(String[] row:domainTable)
			domain2row.put(row[0], row);
		
	    // indexOf returns -1 for a missing header, and the row lookups below would then throw.
	    int colRNASeqPlus_24h = headers.indexOf("RNA_Seq_24h_plus");
	    int colRNASeqMinus_24h = headers.indexOf("RNA_Seq_24h_minus");
	    
	    int colRNASeqPlus_72h = headers.indexOf("RNA_Seq_72h_plus");
	    int colRNASeqMinus_72h = headers.indexOf("RNA_Seq_72h_minus");
	    
	    int colSolidAllPlus = headers.indexOf("Solid_plus");
	    int colSolidAllMinus = headers.indexOf("Solid_minus");

		AbstractList<Float> strandBias24h = new ArrayList<Float>();
		AbstractList<Float> strandBias72h = new ArrayList<Float>();
		AbstractList<Float> strandBiasSolid = new ArrayList<Float>();
		for(String chr:domains.getChrNames()){
			for(LocatedGene gene:domains.getGenesByChr(chr)){
				String id = gene.getIdentifier();
				// Domains absent from the table add nothing to any of the lists or to outGenes.
				if(domain2row.containsKey(id)){
					int readsPlus24h = Integer.parseInt(domain2row.get(id)[colRNASeqPlus_24h]);
					int readsMinus24h = Integer.parseInt(domain2row.get(id)[colRNASeqMinus_24h]);
					
					int readsPlus72h = Integer.parseInt(domain2row.get(id)[colRNASeqPlus_72h]);
					int readsMinus72h = Integer.parseInt(domain2row.get(id)[colRNASeqMinus_72h]);
					
					int readsPlusSolid = Integer.parseInt(domain2row.get(id)[colSolidAllPlus]);
					int readsMinusSolid = Integer.parseInt(domain2row.get(id)[colSolidAllMinus]);

					// Log ratio of sense to antisense reads, only where coverage is high enough
					if(gene.getOrientation() == '+'){
						// Adding 1 to each count keeps the ratio finite when either strand has
						// zero reads. For example, plus 999 and minus 99 gives log(1000/100) =
						// 2.30. Below the coverage cutoff NaN is added, so the three lists stay
						// index-aligned with outGenes.
						if(Math.max(readsPlus24h, readsMinus24h) > 370)
							strandBias24h.add((float) Math.log((readsPlus24h+1)/(1f*(readsMinus24h+1))));
						else
							strandBias24h.add(Float.NaN);
						
						if(Math.max(readsPlus72h, readsMinus72h) > 370)
							strandBias72h.add((float) Math.log((readsPlus72h+1)/(1f*(readsMinus72h+1))));
						else
							strandBias72h.add(Float.NaN);
						
						if(Math.max(readsPlusSolid, readsMinusSolid) > 1850)
							strandBiasSolid.add((float) Math.log((readsPlusSolid+1)/(1f*(readsMinusSolid+1))));
						else
							strandBiasSolid.add(Float.NaN);							
					}else{
						// The ratio is inverted for minus-strand domains, so a positive value
						// always means more sense than antisense reads.
						if(Math.max(readsPlus24h, readsMinus24h) > 370)
							strandBias24h.add((float) Math.log((readsMinus24h+1)/(1f*(readsPlus24h+1))));
						else
							strandBias24h.add(Float.NaN);
					
						if(Math.max(readsPlus72h, readsMinus72h) > 370)
							strandBias72h.add((float) Math.log((readsMinus72h+1)/(1f*(readsPlus72h+1))));
						else
							strandBias72h.add(Float.NaN);
					
						if(Math.max(readsPlusSolid, readsMinusSolid) > 1850)
							strandBiasSolid.add((float) Math.log((readsMinusSolid+1)/(1f*(readsPlusSolid+1))));
						else
							strandBiasSolid.add(Float.NaN);
					}
					
					outGenes.add(gene);
				}
			}
		}
		return new AbstractList[]{strandBias24h, strandBias72h, strandBiasSolid};
	}
	
	public void computeDomainCoverage(String base, int minCover) throws IOException{
		AbstractList<Map<LocatedGene, Float>> covMaps = new ArrayList<Map<LocatedGene, Float>>();
		AbstractList<String> names = new ArrayList<String>();
		AbstractList<String[]> filenames = new ArrayList<String[]>();
		ReannotateLincs.addCoverageDataset("H3K36me3 24h",
				"W:\\jdoe\\zf\\datasets\\tracks\\H3K36_wt_24h.fourmatch.wig.gz", 
				names, filenames, covMaps);
		ReannotateLincs.addCoverageDataset("H3K36me3 72h",
				"W:\\jdoe\\zf\\datasets\\tracks\\h3k36_72h_WCE.fourmatch.plus.wig.gz", 
				names, filenames, covMaps);
		
		LocatedGeneDb db = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), base + ".txt");
		// Reads domains from base + ".txt" and writes the report to base + ".coverage.txt".
		ReannotateLincs.countCoverageInDatasetsAndPrepareReport(base + ".coverage.txt", db, names, filenames, covMaps, minCover);
	}
	
	public void countDomainsInWiggle() throws IOException{
		countDomainsInWiggle("lincs/dr6.filteredDomains");
		countDomainsInWiggle("lincs/dr6.randomDomains");
	}
	
	public void countDomainsInWiggle(String base) throws IOException{
		LocatedGeneDb db = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), base + ".txt");

		AbstractList<Map<LocatedGene, Integer>> countMaps = new ArrayList<Map<LocatedGene, Integer>>();
		AbstractList<String> names = new ArrayList<String>();
		AbstractList<String[]> filenames = new ArrayList<String[]>();
		AbstractList<char[]> strands = new ArrayList<char[]>();
		Map<LocatedGene, Map<Integer, Integer>> distributions = new HashMap<LocatedGene, Map<Integer, Integer>>();

		// Datasets are added in this order, which fixes the column order of the report.
		ReannotateLincs.addCountingDataset("H3K36me3 24h",
				"W:\\jdoe\\zf\\datasets\\tracks\\H3K36_wt_24h.fourmatch.wig.gz", 
				names, filenames, countMaps, strands);
		ReannotateLincs.addCountingDataset("H3K36me3 72h WCE",
				"W:\\jdoe\\zf\\datasets\\tracks\\h3k36_72h_WCE.fourmatch.plus.wig.gz", 
				names, filenames, countMaps, strands);
		ReannotateLincs.addCountingDataset("RNA-Seq 24h+",
				"W:\\jdoe\\zf\\datasets\\RNASeq\\tracks\\zfRNASeq_24h.fourmatch.plus.wig.gz", 
				names, filenames, countMaps, strands);
		ReannotateLincs.addCountingDataset("RNA-Seq 24h-",
				"W:\\jdoe\\zf\\datasets\\RNASeq\\tracks\\zfRNASeq_24h.fourmatch.minus.wig.gz", 
				names, filenames, countMaps, strands);
		ReannotateLincs.addCountingDataset("RNA-Seq 72h+",
				"W:\\jdoe\\zf\\datasets\\RNASeq\\tracks\\zfRNASeq_72h.fourmatch.plus.wig.gz", 
				names, filenames, countMaps, strands);
		ReannotateLincs.addCountingDataset("RNA-Seq 72h-",
				"W:\\jdoe\\zf\\datasets\\RNASeq\\tracks\\zfRNASeq_72h.fourmatch.minus.wig.gz", 
				names, filenames, countMaps, strands);
		ReannotateLincs.countInDatasetsAndPrepareReport(base + ".count.txt", db, names, filenames, countMaps, strands);
	}
	
	public static void countReadsInWiggle(String filename, Map<GenePositionInfo, Integer> countMap,
			Map<String, Map<Integer, SortedSet<GenePositionInfo>>> map,
			final int minCount, final int binSize, Map<String, Map<Long, AbstractList<long[]>>> repeats) throws IOException{
		BufferedReader br = OutputUtilities.openInput(filename, OutputUtilities.CompressionType.GZIP);
		// The first line is read and discarded as a header.
		String line = br.readLine();
		String[] toks = new String[4];
		int lineCount = 0;
		Set<GenePositionInfo> curGenes = new HashSet<GenePositionInfo>();
		while((line = br.readLine()) != null){
			lineCount++;
			if(lineCount % 1000000 == 0)
				System.out.println(lineCount);
			Strings.splitIntoBuffer(line, "\t", toks);
			// Lines on chromosomes with no domains are skipped before their numbers are parsed.
			Map<Integer, SortedSet<GenePositionInfo>> myMap = map.get(toks[0]);
			if(myMap == null)
				continue;
			int count = Integer.parseInt(toks[3]);
			// Strict comparison: lines whose count equals minCount are ignored.
			if(count > minCount){
				long start = Long.parseLong(toks[1]);
				long end = Long.parseLong(toks[2]);
				// Each base in the half-open [start, end) adds the line's full count, so coverage
				// is summed per base. For example, start 100, end 103, count 5 adds 15 to a domain
				// covering all three bases.
				for(long pos = start; pos < end; pos++){
					curGenes.clear();
					// The bin must be computed with the same binSize that was used to build map,
					// or domains are never found.
					int bin = (int) (pos / binSize);
					if(myMap.containsKey(bin)){
						for(GenePositionInfo domain:myMap.get(bin))
							if(pos >= domain.getStart() && pos <= domain.getEnd())
								curGenes.add(domain);
						if(!curGenes.isEmpty()){	
							// Must check if we fall into a predicted repeat of the relevant species
							boolean isInRepeat = false;
							long myrepeatbin = pos / 1000000;
							Map<Long, AbstractList<long[]>> myRepeatMap = repeats.get(toks[0]);
							// With no repeat table for this chromosome, nothing is filtered.
							if(myRepeatMap!= null){
								// Repeats are filed in 1,000,000-base bins. Checking the
								// neighbouring bins too catches a repeat that covers this position
								// but was filed under the next or previous megabase.
								for(long repeatbin = myrepeatbin-1;repeatbin<=myrepeatbin+1;repeatbin++)
									if(myRepeatMap.containsKey(repeatbin))
										for(long[] repeat:myRepeatMap.get(repeatbin))
											if(pos >= repeat[0] && pos <= repeat[1]){
												isInRepeat = true;
												break;
											}
								if(isInRepeat)
									continue;
							}
						}
						for(GenePositionInfo domain:curGenes)
							if(!countMap.containsKey(domain))
								countMap.put(domain, count);
							else
								countMap.put(domain, countMap.get(domain) + count);
					}
				}
			}
		}
		
		br.close();
	}
	
	
	public void filterPredictedProteins() throws IOException{
		filterPredictedProteins("W:\\jdoe\\zf\\annotations\\protein.fa",
						"W:\\jdoe\\zf\\annotations\\protein.predicted.txt");
	}
	
	public void filterPredictedProteins(String filename, String outFile) throws IOException{
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		BasicSequenceContainer bsc = new BasicSequenceContainer();
		bsc.readSequences(filename, OutputUtilities.CompressionType.UNCOMPRESSED);
		Set<String> predicted = new HashSet<String>();
		for(String header:bsc.getAllHeaders())
			if(header.indexOf("PREDICTED") > -1){
				String[] toks = header.split("\\|");
				// The third and fourth '|' fields form the key. The printed count is of distinct
				// keys, while the file gets one line per matching header.
				predicted.add(toks[2] + "|" + toks[3]);
				bw.write(toks[2] + "|" + toks[3] + "\n");
			}
		System.out.println(predicted.size() + "/" + bsc.getAllHeaders().size() + " are classified as predicted");
		bw.close();
	}
	
	public AbstractList<LocatedGene> groupESTs(Collection<LocatedGene> genes, char strand){
	    AbstractList<Set<LocatedGene>> clusters = new ArrayList<Set<LocatedGene>>();
	    for(LocatedGene gene:genes){
	    	boolean newCluster = true;
	    	for(Set<LocatedGene> cluster:clusters){
	    		for(LocatedGene cluster_est:cluster){
	    			long exonOverlap = cluster_est.getExonOverlap(gene);
	    			// A gene whose exons lie fully inside a cluster member's exons is absorbed
	    			// without being added. A gene with at least half of its exonic length
	    			// overlapping is added. Integer division means a length of 301 needs 150
	    			// overlapping bases.
	    			if( exonOverlap == gene.getExonicLength()){
	    				// Sub-EST of an existing one
	    				newCluster = false;
	    				break; // breaks from the clusterEST st. Just need to make sure not to open a new cluster
	    			}else if(exonOverlap >= gene.getExonicLength()/2){
	    				// At least half overlaps: add it to the cluster
	    				cluster.add(gene);
	    				newCluster = false;
	    				break; // breaks from the clusterEST st. Just need to make sure not to open a new cluster    				
	    			}
	    		}
	    		if(!newCluster)
	    			break; // breaks from the cluster st. Just need to make sure not to open a new cluster
	    	}
	    	if(newCluster){
	    		// TreeSet needs LocatedGene to be comparable; otherwise add throws.
	    		Set<LocatedGene> cluster = new TreeSet<LocatedGene>();
	    		cluster.add(gene);
	    		clusters.add(cluster);
	    	}
	    }
	    
	    AbstractList<LocatedGene> models = new ArrayList<LocatedGene>();
	    for(Set<LocatedGene> cluster:clusters){
	    	AbstractList<long[]> unitedExons = new ArrayList<long[]>();
	    	AbstractList<Boolean> connectedToNext = new ArrayList<Boolean>();
	    	String chr = null;
	    	// chr comes from the last member, so a cluster is assumed to lie on one chromosome.
	    	for(LocatedGene ests:cluster)
	    		chr = ests.getPosition().getChromosome();
	    	
	    	String newID = ReannotateLincs.unifyExons(unitedExons, strand, cluster, connectedToNext);
	    	
	    	// The model spans from the first united exon's start to the last one's end. This
	    	// relies on unifyExons leaving unitedExons non-empty and ordered by position.
	    	models.add(new LocatedGene(newID, new GenePositionInfo(chr, unitedExons.get(0)[0], unitedExons.get(unitedExons.size()-1)[1], strand), 
	    			newID, newID, 
	    			-1, -1, 
	    			unitedExons, 
	    			new HashMap<String, String>()));	    	
	    }

	    return models;
	}
	
	public AbstractList<LocatedGene[]> identifyDivergent(LocatedGeneDb db1, LocatedGeneDb db2, boolean coding1, boolean coding2,
			PeakCollection[] peakCols,
			int dist, BufferedWriter bw) throws IOException{
		int divergentEns = 0, divergentEnsWithPeak = 0;
		Set<LocatedGene> allDivergentEns = new HashSet<LocatedGene>();
		AbstractList<LocatedGene[]> outList = new ArrayList<LocatedGene[]>();
		for(String chr:CollectionUtil.getOverlap(db1.getChrNames(), db2.getChrNames())){
			char[] strands = {'+'};
			// When both dbs are the same, only gene1 on '-' and gene2 on '+' is tried, so each
			// pair is counted once. Different dbs need both assignments.
			if(db1 != db2)
				strands = new char[]{'+', '-'};
			for(char strand:strands){
				for(LocatedGene gene1:db1.getGenesByChr(chr)){
					if(gene1.getIdentifier().equals("ENSDART00000037691"))
						 {int marker = 1;}
					if(gene1.getOrientation() == strand)
						continue;
					// A zero CDS length marks a non-coding gene, which is excluded when coding is
					// required.
					if(coding1 && gene1.getCdsEnd()-gene1.getCdsStart() == 0)
						continue;
					for(LocatedGene gene2:db2.getGenesByChr(chr)){
						if(gene2.getOrientation() != strand)
							continue;
						if(coding2 && gene2.getCdsEnd()-gene2.getCdsStart() == 0)
							continue;
						if(gene1.getIdentifier().equals("ENSDART00000037691"))
							 {int marker = 1;}
						LocatedGene posGene = strand=='+'?gene2:gene1;
						LocatedGene negGene = strand=='+'?gene1:gene2;
						// Keeps pairs where the minus gene ends no later than the plus gene's end
						// and no more than dist before the plus gene's start. The gap below is
						// negative when the two overlap.
						if(negGene.getEnd()>posGene.getEnd() || negGene.getEnd()<posGene.getStart()-dist)
							continue;
						long gapStart = negGene.getEnd();
						long gapEnd = posGene.getStart();
						
						boolean foundPeak = false;
						for(PeakCollection peaks:peakCols){
							if(peaks.getChrMap(chr) != null){
								// Peaks are filed in 1,000,000-base bins. The bins around the gap
								// midpoint are searched.
								long midBin = (gapStart+gapEnd)/2/1000000;
								for(long bin = midBin-1;bin<=midBin+1;bin++)
									if(peaks.getChrMap(chr).containsKey(bin))
										for(Peak peak:peaks.getChrMap(chr).get(bin))
											if(peak.getPos().getOverlap(gapStart-dist/2, gapEnd+dist/2)>0){
												foundPeak = true;
												break;
											}
								if(foundPeak)
									break;
							}
							if(foundPeak)
								break;
						}
						
						if(foundPeak)
							divergentEnsWithPeak++;
						bw.write(gene1.getIdentifier() + "\t" + gene2.getIdentifier() + "\n");
						divergentEns++;
						allDivergentEns.add(gene1);
						allDivergentEns.add(gene2);
					}
				}
			}
		}
		System.out.println(divergentEns + " divergent protein coding genes, involving " + allDivergentEns.size() + "/" + db1.size() + "," + db2.size() + " genes");
		System.out.println(divergentEnsWithPeak + " have H3K4me3 peak");
		return outList;
	}
		
	public void identifyDivergent(int dist) throws IOException{
		Species species = TaxonomyUniverse.getZebrafish();
		LocatedGeneDb ensGenes = LocatedGeneDb.generateDb(species, "W:\\jdoe\\zf\\annotations\\dr6.ens59_full.completeUTRs.txt");
		LocatedGeneDb filteredDomains = LocatedGeneDb.generateDb(species, "W:\\jdoe\\zf\\domains\\dr6.filteredDomains.txt");
		
		PeakCollection H3K4me324hHQ = PeakCollection.readMACS("W:\\jdoe\\zf\\datasets\\H3K4me3_24h_4match_peaks.txt", 10, null, true);
		PeakCollection H3K4me372hHQ = PeakCollection.readMACS("W:\\jdoe\\zf\\datasets\\H3K4me3_72h_4match_peaks.txt", 10, null, true);
		
		BufferedWriter bw = OutputUtilities.openOutput("lincs/divergent.txt");
		identifyDivergent(ensGenes, filteredDomains, true, false, new PeakCollection[]{H3K4me324hHQ,H3K4me372hHQ}, dist, bw);	
		identifyDivergent(ensGenes, ensGenes, true, true, new PeakCollection[]{H3K4me324hHQ,H3K4me372hHQ}, dist, bw);	
		identifyDivergent(filteredDomains, filteredDomains, false, false, new PeakCollection[]{H3K4me324hHQ,H3K4me372hHQ}, dist, bw);	
		bw.close();
	}
	
	public void prepareEvofoldInput() throws IOException{
		throw new Error("Unresolved compilation problem: \n\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n");
	}
	
	public void processEvoFoldOutput() throws IOException{
		throw new Error("Unresolved compilation problem: \n\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n");
	}
	
	public static LocatedGeneDb loadRNAzOutput(Species species, String genome, String filename, int minSpecies) throws IOException{
		LocatedGeneDb outDB = new LocatedGeneDb(species);
		String[][] t = OutputUtilities.readStringTable(filename, false);
		for(String[] row:t){
			if(row.length < 5)
				continue;
			// Only rows whose id starts with "locus" are loaded.
			if(!row[0].substring(0, 5).equals("locus"))
				continue;
			int nSpecies = Integer.parseInt(row[4]);
			// Loci supported by fewer than minSpecies species are dropped.
			if(nSpecies < minSpecies)
				continue;
			// Strips the genome prefix from names such as genome + ".chr5".
			String chr = row[1].replace(genome + ".", "");
			long start = Long.parseLong(row[2]);
			long end = Long.parseLong(row[3]);
			AbstractList<long[]> exons = new ArrayList<long[]>();
			exons.add(new long[]{start,end});
			LocatedGene gene = outDB.addGene(chr, row[0], start, end, row[5].charAt(0), row[0], row[0], 0, 0, exons, new HashMap<String, String>());
			gene.setProp("P", row[6]);
		}
		System.out.println("Loaded RNAz results for " + outDB.size());
		return outDB;
	}
	
	public void analyzeRNAzOutput() throws IOException{
		throw new Error("Unresolved compilation problem: \n\tThe method generateDb(Species, String, OutputUtilities.CompressionType) in the type LocatedGeneDb is not applicable for the arguments (Species, String, boolean)\n");
	}
	
	public void writeRepeatsBinary() throws IOException{
		writeRepeatsBinary("/home/labs/jdoe/shared/data/repeats/mm10.repeats.txt.gz",
				 "/home/labs/jdoe/shared/data/repeats/mm10.repeats.nosimple.bin", OutputUtilities.CompressionType.GZIP);
	}
}
