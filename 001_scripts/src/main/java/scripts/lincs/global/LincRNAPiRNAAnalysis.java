/*
 * Loads human piRNA clusters from a zip of FASTA files and writes the clusters and their member
 * piRNAs as BED files. For each cluster it then finds the nearest lincRNA and the nearest coding
 * gene on the same chromosome. Tissue-enrichment columns from two expression tables, indexed by
 * ID, label those neighbours. It prints one line per cluster, followed by counts of overlap
 * categories and of testis-enriched overlaps. All input and output paths are fixed in the code.
 */
package scripts.lincs.global;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.FastaParser;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.lincs.LincUtils;

public class LincRNAPiRNAAnalysis {
	
	/**
	 * Only chromosomes carrying both piRNA clusters and lincRNAs are scanned, and each cluster is
	 * compared with every lincRNA and every gene on its chromosome.
	 */
	public void loadPiRNAClusters() throws IOException{
		LocatedGeneDb genes = AnalyzeDevelopmentalTFs.loadHumanGenes();
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadHumanLincs();
		LocatedGeneDb humanPiRNA = loadPiRNAClusters("lincs/piRNA_cluster_fasta_HUMAN.zip","lincs/human_piRNA_clusters.txt");
		
		String[][] lincTable = OutputUtilities.readStringTable("lincs/neuro/hg19.combinedTable.txt", true);
		Map<String, String[]> lincMap = new HashMap<String, String[]>();
		List<String> header = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		for(String[] row : lincTable){
			// A row ID may list several IDs joined by '|'; each maps to the same row, and a
			// repeated ID keeps the last row read.
			for(String id : row[0].split("\\|"))
				lincMap.put(id, row);
		}
		String[][] codingTable = OutputUtilities.readStringTable("lincs/neuro/hg19.combinedTable.txt.codingExp.txt", true);
		Map<String, String[]> codingMap = new HashMap<String, String[]>();
		List<String> codingHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		for(String[] row : codingTable){
			for(String id : row[0].split("\\|"))
				codingMap.put(id, row);
		}
		
		int overlapGenes=0, overlapLincs=0, overlapBoth=0, doNotOverlap=0;
		int testisEnrichedLincs=0, testisEnrichedGenes=0;
		for(String chr : humanPiRNA.getChrNames()){
			if(!lincs.getChrNames().contains(chr))
				continue;
			for(LocatedGene piClust : humanPiRNA.getGenesByChr(chr)){
				long minLincDist = Long.MAX_VALUE;
				LocatedGene closestLinc = null;
				
				// A lincRNA overlapping the cluster ends the scan at distance 0. Otherwise the
				// distance is the smallest of the four differences between the two ends of each:
				// ends 100 and 200 against 350 and 500 give 150.
				for(LocatedGene linc : lincs.getGenesByChr(chr)){
					if(linc.getOverlap(piClust.getPosition())>0){
						minLincDist = 0;
						closestLinc = linc;
						break;
					}
					long myMinDist = Math.abs(linc.get3End()-piClust.get3End());
					myMinDist = Math.min(myMinDist,Math.abs(linc.get3End()-piClust.get5End()));
					myMinDist = Math.min(myMinDist,Math.abs(linc.get5End()-piClust.get3End()));
					myMinDist = Math.min(myMinDist,Math.abs(linc.get5End()-piClust.get5End()));
					if(myMinDist<minLincDist){
						minLincDist =myMinDist;
						closestLinc = linc;
					}
				}
				
				long minGeneDist = Long.MAX_VALUE;
				LocatedGene closestGene = null;
				for(LocatedGene gene : genes.getGenesByChr(chr)){
					if(gene.getOverlap(piClust.getPosition())>0){
						minGeneDist = 0;
						closestGene = gene;
						break;
					}
					long myMinDist = Math.abs(gene.get3End()-piClust.get3End());
					myMinDist = Math.min(myMinDist,Math.abs(gene.get3End()-piClust.get5End()));
					myMinDist = Math.min(myMinDist,Math.abs(gene.get5End()-piClust.get3End()));
					myMinDist = Math.min(myMinDist,Math.abs(gene.get5End()-piClust.get5End()));
					if(myMinDist<minGeneDist){
						minGeneDist = myMinDist;
						closestGene = gene;
					}
				}
				// A cluster overlapping both a lincRNA and a gene is counted in overlapBoth and
				// also in overlapLincs, while overlapGenes holds gene-only overlaps. doNotOverlap,
				// overlapLincs and overlapGenes together cover every cluster scanned.
				if(minLincDist==0){
					if(minGeneDist==0) overlapBoth++;
					overlapLincs++;
				} else if(minGeneDist==0) overlapGenes++;
				else doNotOverlap++;
				// Neighbour IDs missing from the tables print as N/A, which never matches Testis
				// below.
				String geneTissues = codingMap.containsKey(closestGene.getIdentifier())? codingMap.get(closestGene.getIdentifier())[codingHeaders.indexOf("Enriched tissues")] : "N/A";
				String lincTissues = lincMap.containsKey(closestLinc.getIdentifier())? lincMap.get(closestLinc.getIdentifier())[header.indexOf("Enriched tissues")] : "N/A";
				// The testis counts consider only overlapping neighbours and match Testis anywhere
				// in the tissue text.
				if(minLincDist==0 && lincTissues.indexOf("Testis")>=0) testisEnrichedLincs++;
				if(minGeneDist==0 && geneTissues.indexOf("Testis")>=0) testisEnrichedGenes++;
				System.out.println(piClust.toString()+"\t"+piClust.getPositionString()+
				"\t"+piClust.getProp("NpiRNA")+"\t"+minGeneDist+"\t"+closestGene.getIdentifier()+"\t"+geneTissues+"\t"
				+minLincDist+"\t"+closestLinc.getIdentifier()+"\t"+lincTissues);
				
			}
		}
		System.out.println(doNotOverlap+"\tDo not overlap");
		System.out.println(overlapLincs+"\tOverlap lincs");
		System.out.println(overlapGenes+"\tOverlap genes");
		System.out.println(overlapBoth+"\tOverlap both");
		System.out.println(testisEnrichedLincs+"\tTestis enriched lincs");
		System.out.println(testisEnrichedGenes+"\tTestis enriched genes");
	}
	
	/**
	 * Load a set of pi clusters and write them into two BED files
	 * @param filename
	 * @param outFile
	 * @return a database of the pi-clusters
	 * @throws IOException
	 */
	
	public LocatedGeneDb loadPiRNAClusters(String filename, String outFile) throws IOException{
		// Each zip entry is one cluster; pirnaDB collects its individual piRNAs and outDB gets one
		// interval per cluster.
		LocatedGeneDb outDB = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		LocatedGeneDb pirnaDB = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		
		ZipInputStream in = new ZipInputStream(new FileInputStream(filename));
		while(true){
			ZipEntry entry = in.getNextEntry();
			if(entry==null) break;
			// The reader sees only the current entry, since ZipInputStream reports end of stream
			// at each entry boundary.
			BasicSequence[] seqs = FastaParser.parseSequences(new BufferedReader(new InputStreamReader(in)));
			String chr="";
			long minPos = Long.MAX_VALUE, maxPos=0;
			int pluses=0, minuses=0;
			int nPiRNAs=0;
			for(BasicSequence seq : seqs){
				// Headers are space-separated: token 0 is the chromosome, token 1 the start, token
				// 6 the piRNA name, and the last character of the last token the strand; the end
				// is start plus sequence length.
				String[] toks = seq.getHeader().split(" ");
				chr = toks[0];
				long start = Long.parseLong(toks[1]);
				minPos = Math.min(minPos,Long.parseLong(toks[1]));
				maxPos = Math.max(maxPos,start+seq.getSeq().length());
				char orient = toks[toks.length-1].charAt(toks[toks.length-1].length()-1);
				if(orient=='+')
					pluses++;
				else minuses++;
				long end = start+seq.getSeq().length();
				HashMap<String,String> piProps = new HashMap<String,String>();
				piProps.put("Color", orient=='+'?"255,0,0,":"0,0,255,");
				pirnaDB.addGene(chr, toks[6], start, end,orient, toks[6], toks[6], 0, 0, LincUtils.buildSingleExon(start, end),piProps);
				nPiRNAs++;
			}
			// The cluster name is the second '/'-separated part of the entry path, and its
			// chromosome comes from the last header read. Its span runs from the smallest start to
			// the largest end, and a tie in strand counts goes to '+'.
			String name = entry.getName().split("/")[1];
			HashMap<String,String> props = new HashMap<String,String>();
			props.put("NpiRNA", String.valueOf(nPiRNAs));
			//Use the most frequent orientation
			outDB.addGene(chr, name, minPos, maxPos,pluses>=minuses?'+':'-', name, name, 0, 0, LincUtils.buildSingleExon(minPos, maxPos),props);
		}
		in.close();
		// The cluster BED goes to outFile, and the single piRNAs go to outFile with .piRNAs.bed
		// appended.
		LincUtils.writeBEDFile(outDB, outFile,"");
		LincUtils.writeBEDFile(pirnaDB, outFile+".piRNAs.bed","");
		return outDB;
	}
	
	public static final void main(String[] args) throws IOException{
		LincRNAPiRNAAnalysis script = new LincRNAPiRNAAnalysis();
		script.loadPiRNAClusters();
		
	}
}
