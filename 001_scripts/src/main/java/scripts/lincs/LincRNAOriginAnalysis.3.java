package scripts.lincs;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.sequence.TwoBitParser;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.ScriptBase;
import scripts.zf.AnalyzeChromatinMarks;

public class LincRNAOriginAnalysis extends ScriptBase {
	/**
	 * This is meant to convert the cryptic hmmer output into a simple table
	 * @param coreFile
	 * @throws IOException
	 */
	public void simplifyHmmerTables(String coreFile) throws IOException{
		BufferedWriter bw = OutputUtilities.openOutput(coreFile + ".txt");
		// Hits from both the A and B tables go into the one output file, with no column telling
		// them apart.
		for(String db:new String[]{"A","B"}){
			// Splitting on any whitespace run puts the target name in column 0, the query id in
			// column 2 and the full-sequence E-value in column 4.
			for(String[] line:OutputUtilities.readStringTable(coreFile + "." + db + ".tblout", false, OutputUtilities.CompressionType.UNCOMPRESSED, "\\s+")){
				String geneid = line[2];
				String domain = line[0];
				String eVal = line[4];
				// Each tblout id must contain a '|', since the two halves become separate output
				// columns; an id without one throws here.
				bw.write(geneid.split("\\|")[0] + "\t" + geneid.split("\\|")[1] + "\t" + domain + "\t" + eVal + "\n");
			}
		}
		bw.close();
	}
	/**
	 * Extracts from the peptide FASTA file the peptides encoded by the
	 * transcripts listed in lostENST
	 * @throws IOException
	 */
	public void extractPeptides(String peptideFA, String lostENST, String outName) throws IOException{
		BasicSequenceContainer seqs = BasicSequenceContainer.fromFASTA(peptideFA, peptideFA.endsWith(".gz")?OutputUtilities.CompressionType.GZIP:OutputUtilities.CompressionType.UNCOMPRESSED);
		BasicSequenceContainer outSeqs = new BasicSequenceContainer();
		Set<String> enstSet = new HashSet<String>(OutputUtilities.readIds(lostENST));

		for(BasicSequence seq:seqs.getSequences()){
			if(seq.getHeader().split("\\|").length<2) System.err.println(seq.getHeader());

			// Peptides are matched on the second '|' field of the FASTA header against the listed
			// ids.
			if(enstSet.contains(seq.getHeader().split("\\|")[1])){
				outSeqs.addSequence(seq);
			}
		}
		outSeqs.writeSequences(outName);
	}	
	
	/**
	 * Groups the lost transcripts into clusters of neighbouring genes (within maxDist)
	 * and reports the clusters whose members all share a single known family
	 * @throws IOException
	 */
	public void analyzeLostClusters(String lostENSTFile, String specName, long maxDist) throws IOException {
		AbstractList<String> enstList = OutputUtilities.readIds(lostENSTFile);
		LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), specName+".ens.bed", true, OutputUtilities.CompressionType.UNCOMPRESSED, "\t");
		Map<String,String> enst2name = TranslationUtilities.loadMapping(specName+".enst2name.txt");
		db.retainAll(enstList);
		Map<String,Set<String>> gene2fam = TranslationUtilities.loadMultiMapping(specName+".ensData1.txt", "\t", 2, 8);
		Map<String,Set<String>> gene2famDesc = TranslationUtilities.loadMultiMapping(specName+".ensData1.txt", "\t", 2, 7);

		
		int allClusters = 0;
		int redClusters = 0;
		int allGenes = 0;
		int redGenes = 0;
		
		for(String chr:db.getChrNames()) {
			AbstractList<LocatedGene> geneList = new ArrayList<LocatedGene>(db.getGenesByChr(chr));
			AbstractList<LocatedGene> cluster = new ArrayList<LocatedGene>();
			for(int k=0;k<geneList.size();k++) {
				LocatedGene gene = geneList.get(k);
				allGenes++;
				// A new cluster starts when the gene begins more than maxDist past the end of the
				// previous member. The distance is measured from the last member added, not from
				// the furthest end in the cluster.
				if(cluster.isEmpty() || gene.getStart() > cluster.get(cluster.size()-1).getEnd() + maxDist) {
					if(cluster.size()>1) {
						allClusters++;
						AbstractList<String> geneNames = new ArrayList<String>();
						TreeSet<String> fams = new TreeSet<String>();
						TreeSet<String> famDescs = new TreeSet<String>();
						for(LocatedGene member:cluster) {
							// Members with no family entry add nothing to fams, so a cluster with
							// only one mapped member can still count as single-family.
							if(gene2fam.containsKey(member.getIdentifier())){
								for(String fam:gene2fam.get(member.getIdentifier())){
									if(fam.length()>0)
										fams.add(fam);
									else
										fams.add("UNKNOWN");
								}
								for(String famDesc:gene2famDesc.get(member.getIdentifier())){
									if(famDesc.length()>0)
										famDescs.add(famDesc);
								}
							}
							geneNames.add(enst2name.get(member.getIdentifier()));
						}
						// A cluster counts as redundant only if all its mapped members name
						// exactly one family, and that family is not blank.
						if (fams.size()==1 && !fams.contains("UNKNOWN")) {
							redClusters += 1;
							// One member is kept as the representative, so a redundant cluster of
							// 3 adds 2 redundant genes.
							redGenes += cluster.size()-1;
						}
						System.out.println(cluster+"\t"+geneNames+"\t"+fams.size()+"\t"+fams+"\t"+famDescs);
					} 
					cluster.clear();
					cluster.add(gene);
				} else if (gene.getStart() >= cluster.get(cluster.size()-1).getEnd() && gene.getStart() < cluster.get(cluster.size()-1).getEnd() + maxDist) {
					cluster.add(gene);
				}
			}
		}
		System.out.println(redClusters+"/"+allClusters+" clusters contain redundant genes");
		System.out.println(redGenes+"/"+allGenes+" genes are redundant");
	}
	public void buildUnprocessedPseudogeneSet(String ensData1File, String bedFile, String spec, String outFile, int nRand) throws IOException {
		long minSingleExon = 500;
		
		String genomeFile = AnalyzeDevelopmentalTFs.getGenomeSequenceFile(spec, true);
		new TwoBitParser(new File(genomeFile));
		String unmaskedGenomeFile = AnalyzeDevelopmentalTFs.getGenomeSequenceFile(spec, false);
		new TwoBitParser(new File(unmaskedGenomeFile));
		LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), bedFile, true, bedFile.endsWith(".gz")?OutputUtilities.CompressionType.GZIP:OutputUtilities.CompressionType.UNCOMPRESSED,"\t");
		LocatedGeneDb outDB = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		String[][] ensData1Table = OutputUtilities.readStringTable(ensData1File, true);
		List<String> ensData1Headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		// Either header spelling is accepted. If neither is present the index is -1 and reading
		// the row fails.
		int geneTypeColumn = ensData1Headers.indexOf("Gene type")>-1?ensData1Headers.indexOf("Gene type"):ensData1Headers.indexOf("Gene Biotype");
		int transcriptTypeColumn = ensData1Headers.indexOf("Transcript type")>-1?ensData1Headers.indexOf("Transcript type"):ensData1Headers.indexOf("Transcript Biotype");
		
		Map<String,AbstractList<LocatedGene>> ensg2Genes = new TreeMap<String, AbstractList<LocatedGene>>();
		for(String[] row:ensData1Table) {
			if(db.getGeneByID(row[1])==null) continue;

			// This is a substring test on both columns, so longer types such as
			// transcribed_unprocessed_pseudogene also match.
			if(row[geneTypeColumn].indexOf("unprocessed_pseudogene")>-1 && row[transcriptTypeColumn].indexOf("unprocessed_pseudogene")>-1) {
				LocatedGene gene = db.getGeneByID(row[1]);
				// skip short single-exon pseudogenes
				if(gene.sizeExons()==1 && gene.getExonicLength() < minSingleExon) continue;
			
				// The identifier becomes transcript|ENSG|ENSG. Later code reads field 1 of it as
				// the gene id. The gene object from db is renamed in place.
				String newID = gene.getIdentifier() + "|" + row[0]+"|"+row[0];
				if(!ensg2Genes.containsKey(row[0])) ensg2Genes.put(row[0], new ArrayList<LocatedGene>());
				ensg2Genes.get(row[0]).add(gene);
				gene.setIdentifier(newID);
				outDB.addGene(gene);
			}
		}
		LincUtils.fetchSequences(outDB, genomeFile, outFile+".masked_sequences.fa");
		LincUtils.fetchSequences(outDB, unmaskedGenomeFile, outFile+".unmasked_sequences.fa");
		System.out.println("Extracted "+outDB.size()+" pseudogenes");
		LocatedGeneDb nrGenes = new LocatedGeneDb(TaxonomyUniverse.getHuman());

		// one non-redundant gene per ENSG, built from the union of its transcripts' exons
		for(String ensg:ensg2Genes.keySet()) {
			AbstractList<long[]>  exons = new ArrayList<long[]>();
			String chr=null;
			char orient=' ';
			for(LocatedGene gene:ensg2Genes.get(ensg)) {
				chr = gene.getChrName();
				orient = gene.getOrientation();
				exons.addAll(gene.getExons());
			}
			AbstractList<long[]> nrExons = new ArrayList<long[]>();
			LincUtils.unifyRegions(nrExons, exons);
			// The span runs from the first merged exon's start to the last one's end. Chromosome
			// and strand come from the last transcript seen for this ENSG.
			LocatedGene nrGene = new LocatedGene(ensg, new GenePositionInfo(chr, nrExons.get(0)[0], nrExons.get(nrExons.size()-1)[1], orient), ensg, ensg, 0, 0, nrExons, null);
			nrGenes.addGene(nrGene);
		}
		LincUtils.fetchSequences(nrGenes, genomeFile, outFile+".usequences.fa");
		LincUtils.fetchSequences(nrGenes, unmaskedGenomeFile, outFile+".unmasked_usequences.fa");
		LincUtils.writeBEDFile(nrGenes, outFile+".usequences.bed","");
		
		LincUtils.writeBEDFile(outDB, outFile+".bed.gz","",true, false, OutputUtilities.CompressionType.GZIP);
		LocatedGeneDb coding = AnalyzeDevelopmentalTFs.loadReconstructedCoding(spec);
		for(int iter=0;iter<nRand;iter++){
			System.out.println("Rand "+(iter+1));
			System.out.println("%-%-%- Random iteration" + iter);
			LocatedGeneDb[] rands = AnalyzeChromatinMarks.generateRandomDomainRegions(outDB, coding, TranslationUtilities.loadMapping("/home/labs/genomelab/shared/ucsctracks/"+spec+"/"+spec+".chrom.sizes"));
			rands[1].writeBinary("aux/rand/" + spec + ".randPseudo"+(iter+1)+".bin");
			LincUtils.writeBEDFile(rands[1], "aux/rand/" + spec + ".randPseudo"+(iter+1)+".bed.gz", "", true, false, OutputUtilities.CompressionType.GZIP);
			rands[1].writeTabDelimited("aux/rand/" + spec + ".randPseudo"+(iter+1)+".txt");
		}

	}
	public void extractPseudogenePromoters(String bedFile, String spec, String outBase) throws IOException{
		String genomeFile = AnalyzeDevelopmentalTFs.getGenomeSequenceFile(spec, true);
		TwoBitParser tbp = new TwoBitParser(new File(genomeFile));
		LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), bedFile, true, bedFile.endsWith(".gz")?OutputUtilities.CompressionType.GZIP:OutputUtilities.CompressionType.UNCOMPRESSED,"\t");
		
		BasicSequenceContainer promoterSeqs = new BasicSequenceContainer();
		LocatedGeneDb promoters = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		for(String chr:db.getChrNames()){
			AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(db, chr, false);
			for(SortedSet<LocatedGene> cluster:clusters) {
				String ensg = "";
				// The cluster takes the ENSG of its last member, read from field 1 of the
				// transcript|ENSG|ENSG identifier.
				for(LocatedGene gene:cluster) {ensg = gene.getIdentifier().split("\\|")[1];}
				extractPromoters(chr, cluster, ensg, promoterSeqs, tbp, promoters);
			}
		}
		LincUtils.writeBEDFile(promoters,  outBase+".bed","");
		promoterSeqs.writeSequences(outBase+".fa");
	}
	protected boolean isUsefulSequence(String sequence) {
		int countN = 0;
		for(int k=0;k<sequence.length();k++) {
			if(sequence.charAt(k)=='N') countN++;
		}
		// Integer division: a 5-base sequence is rejected with 2 Ns. An empty sequence is always
		// rejected, because 0 >= 0.
		if(countN >= sequence.length()/2)
			return false;
		return true;
	}

}
