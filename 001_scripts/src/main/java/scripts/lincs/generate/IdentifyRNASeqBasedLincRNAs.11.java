package scripts.lincs.generate;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import scripts.ScriptBase;
import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.lincs.LincUtils;

public class IdentifyRNASeqBasedLincRNAs extends ScriptBase {

	
	public void prefilterMouseGTFs() throws IOException {
		
		for (String[] row : OutputUtilities.readStringTable("//Volumes/labshare/shared/data/mouse/gtfs/denovo/transcripts/gtfs.txt",false)) {
		
			BufferedReader br = OutputUtilities.openInput(row[0]);
			BufferedWriter bw = OutputUtilities.openOutput(row[0] + ".filtered.gtf");
			String line = br.readLine();
			
			boolean good = true;
			while (line != null) {
				
				String[] toks = line.split("\t");
				if (toks[2].equals("exon")) {
					if (good) {
						bw.write(line + "\n");
					}
				}
				else if (toks[2].equals("transcript")) {
					for (String attr :toks[8].split("; ")) {
						
					}
				}
				else {
					System.err.println(line);
				}

				line = br.readLine();
			}
			bw.close();
			br.close();
			System.out.println(row[0]+".filtered.gtf");
		}	
		
	}
	
	public void identifyDubiousEnsemblGenes() throws IOException {}
	
	/**
	 * Returns the identifiers of genes flagged as dubious. If either file name is "NONE" in any
	 * case, the result is empty and no file is read.
	 */
	public static Set<String> identifyDubiousEnsemblGenes(LocatedGeneDb genes, String dataFile1, String dataFile2) throws IOException {
		Set<String> dubious = new HashSet<String>();
		if (dataFile1.equalsIgnoreCase("NONE") ||dataFile2.equalsIgnoreCase("NONE"))  {
			return dubious;
		}
		// In this branch the tables are not read. Only CDS length decides, and the cutoff is 80
		// codons, i.e. under 240 coding nucleotides.
		if (dataFile1.indexOf("Genomes")>-1) {
			System.out.println("Calling any Ensembl entry with <80aa dubious");
			for (String chr : genes.getChrNames()) {
				for (LocatedGene gene : genes.getGenesByChr(chr)) {
					if (gene.getCDSExonicLength()<80*3) {
						dubious.add(gene.getIdentifier());
					}
				}
			}
		}
		else {
			Map<String,String[]> data1 = OutputUtilities.loadTableMap(dataFile1,2);
			Map<String,String[]> data2 = OutputUtilities.loadTableMap(dataFile2,2);
			for (String chr : genes.getChrNames()) {
				for (LocatedGene gene : genes.getGenesByChr(chr)) {
					String[] dRow1 = data1.get(gene.getIdentifier());
					String[] dRow2 = data2.get(gene.getIdentifier());
					// Genes missing from either table are never flagged. The checks run in order,
					// and the first one that matches decides.
					if (dRow1!=null && dRow2!=null) {
						
						if (!dRow1[2].equals("protein_coding")) {
							dubious.add(gene.getIdentifier());
						}
						else if (dRow2.length>=7 && !dRow2[6].equals("protein_coding")) {
							dubious.add(gene.getIdentifier());
						}
						else if (dRow1.length>=7 && !dRow1[6].equals("UNKNOWN") || dRow2[4].equals("")) {
							//keep
						}
						else if (Integer.parseInt(dRow2[4])<450) {
							dubious.add(gene.getIdentifier());
						}
					}
				}
			}
		}
		System.out.println(dubious.size() + " dubious entries");
		return dubious;
	}
	
	
	public void filterWithTrinity(String outPath, String filename, String listFile) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method scanPSL(String[], LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String, String, BufferedWriter, boolean) in the type LincRNADenovoAssemblyAnalysis is not applicable for the arguments (String[], LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String, String, BufferedWriter)\n");
	}
	
	public void filterWithTrinityPLAR(String outPath, String version, String fileListFile, boolean reverseStrand) throws IOException {
		String name = version;
		LocatedGeneDb lincs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(), outPath + name + ".lincs.f1.pure.bed.gz", true, CompressionType.GZIP, "\t");
		AbstractList<String> filenames = OutputUtilities.readIds(fileListFile);
		String[] fileArr = new String[filenames.size()];
		filenames.toArray(fileArr);
		BufferedWriter bwStats = OutputUtilities.openOutput("trinityStats.txt");
		// The input BEDs are all read from outPath + version + suffix and must be gzipped. The
		// stats file goes to the working directory.
		Map<LocatedGene,String> toRemove = LincRNADenovoAssemblyAnalysis.scanPSL(fileArr,
				LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(), outPath + name + ".annot.bed.gz", true, CompressionType.GZIP, "\t"),
				LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(), outPath + name + ".predicted_coding.bed.gz", true, CompressionType.GZIP, "\t"),
				LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(), outPath + name + ".lincs.f1.artifacts.bed.gz", true, CompressionType.GZIP, "\t"),
				lincs,
				new LocatedGeneDb(TaxonomyUniverse.getHuman()),
				"filtered.trinity.psl",
				"./", bwStats, reverseStrand);
		
		// Direct hits are removed first, so the overlap pass below runs on a db that no longer
		// holds them. trinityFiltered then gets both sets.
		lincs.removeAll(toRemove.keySet());
		
		Set<LocatedGene> overlappingRemove = lincs.removeAnyOverlapping(toRemove.keySet(),true,true);
		bwStats.write("Removed\t" + overlappingRemove.size() + "\ttranscripts overlapping removed\n");
		LocatedGeneDb trinityFiltered = new LocatedGeneDb(lincs.getSpecies());
		trinityFiltered.addGenes(toRemove.keySet());
		trinityFiltered.addGenes(overlappingRemove);
		LincUtils.writeBEDFile(trinityFiltered, outPath + name + ".lincs.f1.trinity_filtered.bed.gz", "", true, false, CompressionType.GZIP);
		int removedNearGap=LincRNADenovoAssemblyAnalysis.countNearGap(trinityFiltered.getAllGenes());
		int retainedNearGap = LincRNADenovoAssemblyAnalysis.countNearGap(lincs.getAllGenes());
		for (LocatedGene gene : toRemove.keySet()) {
			if (gene.getIdentifier().indexOf("linc|3P|XLOC_044846|TCONS_00103711:7.95611")>-1) System.out.println(gene.getIdentifier() + " " + toRemove.get(gene));
		}
		for (LocatedGene gene :overlappingRemove) {
			if (gene.getIdentifier().indexOf("linc|3P|XLOC_044846|TCONS_00103711:7.95611")>-1) System.out.println(gene.getIdentifier() + " Overlappig remove");
		}
		// This is float division, so an empty db gives NaN or Infinity in the stats file rather
		// than an exception.
		bwStats.write(((float)removedNearGap/trinityFiltered.size()) + "\tOverall removed near gap\n");
		bwStats.write(((float)retainedNearGap/lincs.size()) + "\tOverall retained near gap\n");
		
		LincUtils.writeBEDFile(lincs, outPath + "/" + name + ".lincs.f1.pristine.bed.gz", "", true, false, CompressionType.GZIP);
		bwStats.close();
	}
	
	public void filterChickenWithTrinity() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method scanPSL(String[], LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String, String, BufferedWriter, boolean) in the type LincRNADenovoAssemblyAnalysis is not applicable for the arguments (String[], LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String, String)\n");
	}	
	
	public void filterLizardWithTrinity() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method scanPSL(String[], LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String, String, BufferedWriter, boolean) in the type LincRNADenovoAssemblyAnalysis is not applicable for the arguments (String[], LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String, String)\n");
	}
	
	public void filterTilapiaWithTrinity() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method scanPSL(String[], LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String, String, BufferedWriter, boolean) in the type LincRNADenovoAssemblyAnalysis is not applicable for the arguments (String[], LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String, String)\n");
	}	
	public void filterXenopusWithTrinity() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method scanPSL(String[], LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String, String, BufferedWriter, boolean) in the type LincRNADenovoAssemblyAnalysis is not applicable for the arguments (String[], LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String, String)\n");
	}
	public void filterSticklebackWithTrinity() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method scanPSL(String[], LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String, String, BufferedWriter, boolean) in the type LincRNADenovoAssemblyAnalysis is not applicable for the arguments (String[], LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String, String)\n");
	}
	
	public void identifyXenopusMaternalLincRNAs() throws IOException {
		
		String[][] clusters = OutputUtilities.readStringTable("lincs/clusters.annot.txt",true);
		Map<String,String[]> id2clusters = new HashMap<String,String[]>();
		// This must directly follow readStringTable, because it returns the header of the most
		// recently read table. If "Type" is absent, typeIndex is -1, and writing any row with a
		// cluster match throws.
		List<String> cHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		int typeIndex = cHeaders.indexOf("Type");
		for (String[] row : clusters) {
			if (!row[cHeaders.indexOf("xt3_IDs")].isEmpty()) {
				for(String id : row[cHeaders.indexOf("xt3_IDs")].split("\\|$\\|")) {
					// Rows are keyed by each ID they list. An ID listed by several rows keeps the
					// last one.
					id2clusters.put(id, row);
				}
			}
		}
			
		String cuffName =  "merge_v1";
		String name =  "merge_v1";
		LocatedGeneDb cuffDB = LocatedGeneDb.readBinary("lincs/xenopus/" + cuffName + ".bin");
        ExtendedDataMatrix expData = LincRNAGenerator.parseCuffDiffTracking( "/Volumes/labshare/shared/data/xenopus/merge_v1/cuffdiff/isoforms.fpkm_tracking.gz", new String[]{"Brain","Kidney","Muscle","Liver","Heart","16cell","2cell","4cell","8cell","Stage10","Stage11-12","Stage13-14","Stage15","Stage16-18","Stage19","Stage20-21","Stage22-23","Stage28","Stage31-32","Stage33-34","Stage38-39","Stage40","Stage41-42","Stage44-45","Stage6","Stage8","Stage9",}, cuffDB, CompressionType.GZIP);

        MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_SUM);
        // After collapsing, rows are looked up by symbol. The third '|' field of a linc identifier
        // must match one, or getProbeIndex below has nothing to find.
        expData = collapsor.collapseBySymbol(expData);
		
        BufferedWriter bw = OutputUtilities.openOutput("lincs/xenopus/maternal.txt");
		bw.write("ID	ConservedCluster	Position	Exonic length	Exons	Early exp.	Early enrich over global	Late Ave.	Early enrich over late\n");
		LocatedGeneDb xenopusLincs = AnalyzeDevelopmentalTFs.loadFrogLincs();
		
		
		float minExp=5F;
		for (String chr : xenopusLincs.getChrNames()) {
			for (LocatedGene linc : xenopusLincs.getGenesByChr(chr)) {
				// Only lincs with at least 500 nt of exons and at least two exons are considered.
				// The CDS cutoff below is 150 codons, i.e. under 450 coding nucleotides.
				if (linc.getExonicLength()<500 || linc.sizeExons()<2) continue;
				if (linc.getCDSExonicLength()<150*3) {
					boolean inferior = false;
					// A linc is skipped if a same-strand linc overlaps it, shares at least 50 of
					// exon overlap, and has a longer CDS. The strict < keeps a linc from
					// disqualifying itself. This scan is quadratic per chromosome.
					for (LocatedGene otherLinc : xenopusLincs.getGenesByChr(chr)) {
						if (linc.getOverlap(otherLinc.getPosition())>0 && linc.getOrientation() == otherLinc.getOrientation() && linc.getExonOverlap(otherLinc)>=50 && linc.getCDSExonicLength() < otherLinc.getCDSExonicLength()) {
							inferior =true;
							break;
						}
					}
					if (inferior) continue;
					
					String geneid = linc.getIdentifier().split("\\|")[2];
					float[] prof = expData.getDataRow(expData.getProbeIndex(geneid));
					
			        boolean suffExp = false;
					float exp2cell = prof[expData.getConditionIndex("2cell")];
			        float exp4cell = prof[expData.getConditionIndex("4cell")];
			        float exp8cell = prof[expData.getConditionIndex("8cell")];
			        float exp16cell = prof[expData.getConditionIndex("16cell")];

			        float expStage10 = prof[expData.getConditionIndex("Stage10")];
			        float expStage11 = prof[expData.getConditionIndex("Stage11-12")];
			        float expStage13 = prof[expData.getConditionIndex("Stage13-14")];
			        
			        // Any one of the four cleavage stages at or above minExp (5) is enough.
			        if (exp2cell>=minExp) suffExp=true;
			        if (exp4cell>=minExp) suffExp=true;
			        if (exp8cell>=minExp) suffExp=true;
			        if (exp16cell>=minExp) suffExp=true;
			        
			        float earlyAv = (exp2cell + exp4cell + exp8cell + exp16cell)/4F;
			        float lateAv = (expStage10 + expStage11 + expStage13)/3F;
			        // The median is taken over every condition in the profile, not just the early
			        // ones.
			        float globalMedian=VecCalc.getPercentile(50, prof);
			        // The 0.5 pseudocount keeps zero medians or averages from dividing by zero.
			        // For example, earlyAv 9.5 with median 0 gives (10)/(0.5) = 20.
			        float earlyEnrich = (float) ((0.5+earlyAv)/(0.5+globalMedian));
			        float earlyLateRatio = (float) ((0.5+earlyAv)/(0.5+lateAv));
					if (suffExp) {
						bw.write(linc.getIdentifier() + "	" + (id2clusters.containsKey(linc.getIdentifier())? id2clusters.get(linc.getIdentifier())[typeIndex] : "") + "	" + linc.getPositionString() + "	" + linc.getExonicLength() + "	" + linc.sizeExons() + "	" + earlyAv + "	" + earlyEnrich + "	" + lateAv + "	" + earlyLateRatio + "\n");
					}
				}
			}
		}
		bw.close();

	}
	

	public void analyzeGalGal4CandidateSmallPeptides() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method analyzeSmallPeptideCandidates(String, String, LocatedGeneDb, String[], String[], String, String, ExtendedDataMatrix, String, int, int) in the type LincRNAGenerator is not applicable for the arguments (String, LocatedGeneDb, String, String, String, ExtendedDataMatrix, String)\n");
	}
	
	public void analyzeMouseCandidateSmallPeptides() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method analyzeSmallPeptideCandidates(String, String, LocatedGeneDb, String[], String[], String, String, ExtendedDataMatrix, String, int, int) in the type LincRNAGenerator is not applicable for the arguments (String, String, LocatedGeneDb, String, String, String, ExtendedDataMatrix, String)\n");
	}
	
	public void analyzeHumanCandidateSmallPeptides() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method analyzeSmallPeptideCandidates(String, String, LocatedGeneDb, String[], String[], String, String, ExtendedDataMatrix, String, int, int) in the type LincRNAGenerator is not applicable for the arguments (String, String, LocatedGeneDb, String, String, String, ExtendedDataMatrix, String)\n");
	}
	
	/**
	 * Transcripts are renumbered per overlap cluster. T counts every written transcript across the
	 * whole run. G advances once per cluster that wrote at least one transcript. For example, a
	 * cluster of two gives G_0|T_0 and G_0|T_1, and the next cluster starts at G_1|T_2.
	 */
	public void processFinalLincRNAListForConsortium() throws IOException {
		LocatedGeneDb lincs= LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(), "/Volumes/labshare/shared/ucsctracks/gg4/gg4.merge_v1.lincs.f1.pristine.bed.gz", true, CompressionType.GZIP, "\t");
		int gCount=0;
		int tCount=0;
		BufferedWriter bwSeqs = OutputUtilities.openOutput("chicken/Curated.v1.forCons.fa");
		LocatedGeneDb cleanDB = new LocatedGeneDb(TaxonomyUniverse.getChicken());
		BasicSequenceContainer seqs = LincUtils.fetchSequences(lincs, "chicken/galGal4.2bit");
		Set<LocatedGene> seenGene = new HashSet<LocatedGene>();
		
		for (String chr : lincs.getChrNames()) {
			AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(lincs, chr,false);
			for (SortedSet<LocatedGene> cluster : clusters) {
				boolean newTranscripts = false;
				for (LocatedGene linc : cluster) {
					// A transcript can appear in more than one cluster. seenGene ensures it is
					// written only once, under its first cluster.
					if (seenGene.contains(linc)) continue;;
					seenGene.add(linc);
					Collection<BasicSequence> mySeqs = seqs.getSequence(linc.getIdentifier());
					// Transcripts with no fetched sequence are still marked seen, so they are
					// never written. A cluster made only of such transcripts does not consume a G
					// number.
					if (mySeqs == null) continue;
					newTranscripts=true;
					// Only the first sequence is used when several share the identifier.
					String seq = mySeqs.iterator().next().getSeq();
					String id = "GG_LINC|G_" + gCount + "|T_" + tCount;
					// The new entry keeps the original coordinates, strand and exons, but takes
					// the new ID. CDS fields are left empty or zero.
					cleanDB.addGene(linc.getChrName(), id, linc.getStart(), linc.getEnd(), linc.getOrientation(), "", "", 0, 0, linc.getExons(), null);
					bwSeqs.write(">" + id + "\n" + seq + "\n");
					tCount++;
				}
				if (newTranscripts) gCount++;
			}
		}
		bwSeqs.close();
		LincUtils.writeBEDFile(cleanDB, "chicken/Curated.v1.forCons.bed", "", true);
	}
}
