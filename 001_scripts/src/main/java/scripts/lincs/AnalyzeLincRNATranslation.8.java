package scripts.lincs;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.UShuffle;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import scripts.ScriptBase;
import scripts.lincs.generate.IdentifyRNASeqBasedLincRNAs;
import scripts.zf.AnalyzeChromatinMarks;

/**
 * Scripts for codon usage of short coding sequences, 5'UTR gene databases and BLAST hits between
 * peptide sets.
 */
public class AnalyzeLincRNATranslation extends ScriptBase {

	public void analyzeCodonFrequencies(String outFile, AbstractList<String> codingSeqs) throws IOException {

		SortedMap<String,Integer> firstCodonCount = new TreeMap<String, Integer>();
		SortedMap<String,Integer> lastCodonCount = new TreeMap<String, Integer>();

		SortedMap<String,Integer> codonCount = new TreeMap<String, Integer>();
		SortedMap<String,Integer> offsetCount = new TreeMap<String, Integer>();

		SortedMap<String,Integer> diCodonCount = new TreeMap<String, Integer>();
		SortedMap<String,Integer> diOffsetCount = new TreeMap<String, Integer>();

		UShuffle ushuff = new UShuffle();

		for (String seq : codingSeqs) {

			SortedMap<String,Integer> myOffsetCodonCount = new TreeMap<String, Integer>();
			SortedMap<String,Integer> myOffsetDiCodonCount = new TreeMap<String, Integer>();

			String prevCodon = "";

			SortedMap<String,Integer> myCodonCount = new TreeMap<String, Integer>();
			SortedMap<String,Integer> myDiCodonCount = new TreeMap<String, Integer>();

			// Only whole codons are read, so a trailing 1 or 2 nt is ignored. A stop codon is
			// skipped without updating prevCodon, so the next dicodon joins the codons on either
			// side of the stop.
			for (int l = 0; l < seq.length() - 2;l += 3) {
				String codon = seq.substring(l, l + 3);
				if (codon.equals("TAG") || codon.equals("TGA") || codon.equals("TAA"))
					continue;
				// The codon at l == 0 goes only to firstCodonCount and never into the per-sequence
				// codon counts. Since l > 3 means l >= 6, the first dicodon is codons 2+3.
				if (l > 0) { 
					CollectionUtil.incCountMap(myCodonCount, codon);
					//The first codon is not used as part of a dicodon
					if (l > 3)
						CollectionUtil.incCountMap(myDiCodonCount, prevCodon + codon);
				}
				else
					CollectionUtil.incCountMap(firstCodonCount, codon);	

				prevCodon = codon;		
			}
			// prevCodon here is the last non-stop codon of the sequence. It is recorded only for
			// sequences longer than 6 nt.
			if (seq.length() > 6)
				CollectionUtil.incCountMap(lastCodonCount, prevCodon);


			char[] shuffledChars = new char[seq.length()];
			//for offset - dinucleotide-preserving shuffle of the sequence without its last 3 nt
			ushuff.shuffle(seq.substring(0,seq.length() - 3).toCharArray(), shuffledChars , seq.length() - 3, 2);		
			String shuffled = new String(shuffledChars);

			// Unlike the real sequence, the first shuffled codon is counted in the offset counts.
			for (int l = 0; l < shuffled.length() - 2;l += 3) {
				String codon = shuffled.substring(l, l + 3);
				if (codon.equals("TAG") || codon.equals("TGA") || codon.equals("TAA"))
					continue;
				CollectionUtil.incCountMap(myOffsetCodonCount, codon);	

				//The first codon is not used as part of a dicodon
				if (l > 3)
					CollectionUtil.incCountMap(myOffsetDiCodonCount, prevCodon + codon);	
				prevCodon = codon;		
			}


			// Each codon is added once per sequence that contains it, whatever its count there. A
			// sequence with GCT three times adds 1 to codonCount for GCT.
			for (String codon : myCodonCount.keySet()) {
				CollectionUtil.incCountMap(codonCount,codon);
			}

			for (String codon : myOffsetCodonCount.keySet()) {
				CollectionUtil.incCountMap(offsetCount,codon);
			}


			for (String dicodon : myDiCodonCount.keySet()) {
				CollectionUtil.incCountMap(diCodonCount,dicodon);
			}

			for (String dicodon : myOffsetDiCodonCount.keySet()) {
				CollectionUtil.incCountMap(diOffsetCount,dicodon);
			}

		}

		// Codons with N are left out of every sum. sumFirst and sumLast only include codons that
		// also occur as interior codons, because they are keyed by codonCount.
		int sumCodons = 0;
		int sumOffset = 0;
		int sumFirst = 0;
		int sumLast = 0;
		for(String codon : codonCount.keySet()) {
			if (codon.indexOf("N") > -1)
				continue;
			sumCodons += codonCount.get(codon);
			if (offsetCount.containsKey(codon))
				sumOffset += offsetCount.get(codon);
			if (firstCodonCount.containsKey(codon))
				sumFirst += firstCodonCount.get(codon);		
			if (lastCodonCount.containsKey(codon))
				sumLast += lastCodonCount.get(codon);		
		}

		int diSumCodons = 0;
		int diSumOffset = 0;
		for(String dicodon : diCodonCount.keySet()) {
			if (dicodon.indexOf("N") > -1)
				continue;
			// The 0 entry keeps the get() below from unboxing a null.
			if (!diOffsetCount.containsKey(dicodon))
				diOffsetCount.put(dicodon,0);
			diSumCodons += diCodonCount.get(dicodon);
			diSumOffset += diOffsetCount.get(dicodon);
		}	

		Map<String, String> geneCode = TranslationUtilities.loadMapping("genetic_code.txt");
		Map<String, String> fullNameCode = TranslationUtilities.loadMapping("genetic_code.txt","\t",1,3);



		BufferedWriter bwCodons = OutputUtilities.openOutput(outFile + ".codons.txt");
		BufferedWriter bwFirstCodons = OutputUtilities.openOutput(outFile + ".firstCodons.txt");
		BufferedWriter bwDiCodons = OutputUtilities.openOutput(outFile + ".dicodons.txt");

		bwCodons.write("Codon\tCount\tFreqReal\tFreqOffset\n");
		bwDiCodons.write("Codon\tCount\tFreqReal\tFreqOffset\n");

		for (String codon : codonCount.keySet()) {
			if (codon.indexOf("N") > -1)
				continue;
			// The 0.0f makes the offset ratio a float division even when the codon is absent. If
			// sumOffset is 0 the result is Infinity or NaN rather than an exception.
			bwCodons.write(codon + "\t"+codonCount.get(codon) + "\t" + ((float)codonCount.get(codon)/sumCodons) + "\t" + 
					((offsetCount.containsKey(codon) ? offsetCount.get(codon) : 0.0f)/sumOffset) + "\n");

			//Pseudocount (0.5) smoothing
			int firstCount = firstCodonCount.containsKey(codon) ? firstCodonCount.get(codon) : 0;
			int lastCount = lastCodonCount.containsKey(codon) ? lastCodonCount.get(codon) : 0;
			bwFirstCodons.write(codon + "\t" + geneCode.get(codon) + "\t" + fullNameCode.get(codon) + "\t" + firstCount +  "\t" + (float)(firstCount+0.5)/(sumFirst + 0.5 * codonCount.size()) + "\t" 
					+ ((float)codonCount.get(codon)/sumCodons) + "\t" +
					((float)(offsetCount.containsKey(codon) ? offsetCount.get(codon) : 0)/sumOffset)+"\t" + (float)(lastCount + 0.5)/(sumLast + 0.5 * codonCount.size()) + "\n");
		}

		for (String dicodon : diCodonCount.keySet()) {
			if (dicodon.indexOf("N") > -1)
				continue;
			bwDiCodons.write(dicodon + "\t"+diCodonCount.get(dicodon) + "\t" + ((float)diCodonCount.get(dicodon)/diSumCodons) + "\t" + ((float)diOffsetCount.get(dicodon)/diSumOffset) + "\n");
		}

		bwDiCodons.close();	
		bwCodons.close();
		bwFirstCodons.close();
	}


	/**
	 * Creates a database of 5'UTRs
	 */
	public LocatedGeneDb generate5UTRDatabase(LocatedGeneDb refseqGenes,int min5UTRLength) {

		LocatedGeneDb utr5s = new LocatedGeneDb(refseqGenes.getSpecies());
		for (String chr : refseqGenes.getChrNames()) {
			for(LocatedGene gene : refseqGenes.getGenesByChr(chr)) {
				if (gene.getCdsStart() == gene.getCdsEnd())
					continue;
				if (gene.get5UTRExonicLength() < min5UTRLength)
					continue;
				LocatedGene utrGene = null;
				if (gene.getOrientation() == '+') {
					utrGene = utr5s.addGene(gene.getChrName(), gene.getIdentifier(), gene.getStart(), gene.getCdsStart(), gene.getOrientation(), gene.getName(), gene.getDescription(),-1,-1,gene.getExons(gene.getStart(),gene.getCdsEnd()), new HashMap<>());
				}
				else {
				 // On the minus strand the 5' end lies at high coordinates, so the UTR spans
				 // cdsEnd to the gene end.
				 utrGene = utr5s.addGene(gene.getChrName(), gene.getIdentifier(),  gene.getCdsEnd(), gene.getEnd(), gene.getOrientation(), gene.getName(), gene.getDescription(), -1, -1,gene.getExons(gene.getCdsStart(),gene.getEnd()), new HashMap<>());
				}
				if (utrGene.getExonicLength() < 0) {
					int i = -1;
				}
			}
		}
		return utr5s;
	}


	public void generate5UTRDatabase() throws IOException {
	
		int min5UTRLength = 100;
		
		LocatedGeneDb drGenes = AnalyzeDevelopmentalTFs.loadZebrafishGenes();
		LocatedGeneDb drUtr5s = generate5UTRDatabase(drGenes, min5UTRLength);
		// Only the BED export uses models padded by 50 nt. The sequences and the binary file come
		// from the unpadded models.
		LincUtils.splitBEDExons(padGeneModels(drUtr5s,50),"Z:/zf/dr7.genes.utr5s.exons.bed");
		LincUtils.fetchSequences(drUtr5s, "zf/danRer7.2bit","lincs/mm9.refseq_genes.utr5s.fa");		
		drUtr5s.writeBinary("zf/dr7.genes.utr5s.bin");
	}
	
	
	/**
	 * The first column may hold several ids separated by ';'. Each one is added.
	 */
	public Set<String> loadIDs(String tisuFile) throws IOException {
		Set<String> set = new HashSet<String>();
		for (String[] row : OutputUtilities.readStringTable(tisuFile,true)) {
			for (String id : row[0].split(";"))	{
				set.add(id);
			}
		}
		return set;
	}

	public void analyzeGenes() throws IOException {

		Species species = TaxonomyUniverse.getHuman();

		AbstractList<String> refseqs = OutputUtilities.readIds("lincs/tisuUTR5s.txt");

		Map<String, String> refseq2gene = StandardIdentifierConversions.getConversion(species,IdentifierType.REFSEQ, IdentifierType.ENTREZ_GENE); 
		NCBIGeneDB domain = loadHSADomain(TaxonomyUniverse.getHuman());

		InteractionMap im  = new InteractionMap("-");
		
		
		AnnotationDBManager paths = initHumanAnnotations(domain);
		
		ModuleSet sm = new ModuleSet();

		LocatedGeneDb refseqGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(),"hg19.refseq_genes.01012013.txt");	
		refseqGenes.removeNonCoding(0);
		
		sm.addModule(new Module("TISU", im,im.getOrAddInteractors(TranslationUtilities.translate(refseqs,refseq2gene))));
		sm.addModule(new Module("TISU genes", im,im.getOrAddInteractors(TranslationUtilities.translate(loadIDs("lincs/hg19.tisu.gene.txt"),refseq2gene))));
		sm.addModule(new Module("TISU uORF", im,im.getOrAddInteractors(TranslationUtilities.translate(loadIDs("lincs/hg19.tisu.5UTR.txt"),refseq2gene))));

		// The background is every coding RefSeq gene, translated to Entrez ids like the modules.
		Set<String> bgSet = new HashSet<String>(TranslationUtilities.translate(refseqGenes.getIdentifiers(),refseq2gene));
				
		sm.computeEnrichments(paths, bgSet);

		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[] {sm},im,null,TaxonomyUniverse.getHuman(),domain,paths,null,null,bgSet);
		im.obtainSymbols(domain);

		applic.startViewer();


	}
	
	


	public void analyzeCodingSequenceCodonFrequencies() throws IOException {
		analyzeCodingSequenceCodonFrequencies(LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(),"hg19.refseq_genes.01012013.txt"),"rnaloc/hg19.2bit","lincs/humanShort.codons.txt",75);
	}


	
	/**
	 * maxSize is in codons: a CDS longer than 3 * maxSize nt is skipped, so 75 allows up to 225
	 * nt. Random and haplotype chromosomes are skipped.
	 */
	public void analyzeCodingSequenceCodonFrequencies(LocatedGeneDb refseqGenes, String twoBitFile,String outFile, int maxSize) throws IOException {
		refseqGenes.removeNonCoding(0);
		
		refseqGenes = AnalyzeChromatinMarks.extractNonRedundantLoci(refseqGenes);	
		LocatedGeneDb codingGenes = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		for (String chr :refseqGenes.getChrNames()) {
			if (chr.indexOf("random") > -1 || chr.indexOf("hap") > -1)
				continue;
			for (LocatedGene gene : refseqGenes.getGenesByChr(chr)) {
				if (gene.getCDSExonicLength() > 3*maxSize)
					continue;
				codingGenes.addGene(chr, gene.getIdentifier(), gene.getCdsStart(), gene.getCdsEnd(), 
					gene.getOrientation(), gene.getName(), "-", gene.getCdsStart(),gene.getCdsEnd(),gene.getExons(gene.getCdsStart(), gene.getCdsEnd()), new HashMap<>());
			}
		}
		
		BasicSequenceContainer seqs = LincUtils.fetchSequences(codingGenes,twoBitFile);
		
		AbstractList<String> strs = new ArrayList<String>();
		
		for (String header : seqs.getAllHeaders())	{
			String str = ((BasicSequence) seqs.getSequence(header).iterator().next()).getSeq();
			// The first and last 3 nt are removed below, so the first codon analysed is the CDS's
			// second codon. Sequences under 10 nt are dropped.
			if (str.length() < 10)
				continue;
			strs.add(str.substring(3,str.length()-3));
		}
		
		analyzeCodonFrequencies(outFile, strs);
	}
	
	
	
	public void processBLASTOutput() throws IOException {
		LocatedGeneDb humanLincs = AnalyzeDevelopmentalTFs.loadHumanLincs();
		LocatedGeneDb refseqGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(),"hg19.refseq_genes.01012013.txt");
		refseqGenes.removeNonCoding(0);
		
		LocatedGeneDb humanManual = IdentifyRNASeqBasedLincRNAs.loadHumanManual();
		LocatedGeneDb dummyManual = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		
		processBLASTOutput("W:/labuser/sequence/uorfs/tisuLincsVs5UTRs.txt","W:/labuser/sequence/uorfs/tisuLincs.txt.peptides.fa","W:/labuser/sequence/uorfs/tisuUTR5s.txt.peptides.fa",
				humanLincs,refseqGenes,humanManual,dummyManual);
		processBLASTOutput("W:/labuser/sequence/uorfs/tisu5UTRsVs5UTRs.txt","W:/labuser/sequence/uorfs/tisuUTR5s.txt.peptides.fa","W:/labuser/sequence/uorfs/tisuUTR5s.txt.peptides.fa",
				refseqGenes,refseqGenes,dummyManual,dummyManual);
	}
	
	public void processBLASTOutput(String filename,String seqFile1, String seqFile2,LocatedGeneDb genes1, LocatedGeneDb genes2, LocatedGeneDb manual1, LocatedGeneDb manual2) throws IOException {

		BasicSequenceContainer seqs1 = BasicSequenceContainer.fromFASTA(seqFile1, OutputUtilities.CompressionType.UNCOMPRESSED);
		BasicSequenceContainer seqs2 = BasicSequenceContainer.fromFASTA(seqFile2, OutputUtilities.CompressionType.UNCOMPRESSED);
		

		double minP = 0.01;
		
		for (String[] row : OutputUtilities.readStringTable(filename, false)) {
			if (row[0].equals(row[1]))
				continue;
			// In BLAST tabular output, column 10 is the e-value and column 11 the bit score. Hits
			// with an e-value above minP and self hits are dropped.
			double p = Double.parseDouble(row[10]);
			if (p > minP)
				continue;
			
			String id1 = row[0];
			String id2 = row[1];
			// Ids must contain a '.'. The suffix after the last one is stripped to find the gene,
			// and an id without one makes substring throw.
			LocatedGene gene1 = genes1.getGeneByID(id1.substring(0,id1.lastIndexOf('.')));
			LocatedGene gene2 = genes2.getGeneByID(id2.substring(0,id2.lastIndexOf('.')));
			// Hits between genes that share exonic sequence are not reported.
			if (gene1 == null || gene2 == null || gene1.getExonOverlap(gene2) > 0)
				continue;
						
			System.out.println(id1 + "\t" + gene1.getPositionString() + "\t" + AnalyzeChromatinMarks.getManualAnnot(gene1.getPosition(),manual1) + 
					"\t" + id2 + "\t" + gene2.getPositionString() + "\t" + AnalyzeChromatinMarks.getManualAnnot(gene2.getPosition(),manual2) + "\t" + 
					row[10] + "\t" + row[11] + "\t" + 
					((BasicSequence) seqs1.getSequence(id1).iterator().next()).getSeq() + "\t" +
					((BasicSequence) seqs2.getSequence(id2).iterator().next()).getSeq());
		}
		
	}
	

	public void analyzeUORFPhyloP() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method analyzeConservation(String, String, String, String) in the type LincRNAMetaGeneAnalysis is not applicable for the arguments (String, LocatedGeneDb[], BBFileReader[], int, int, int, int)\n\tThe method analyzeConservation(String, String, String, String) in the type LincRNAMetaGeneAnalysis is not applicable for the arguments (String, LocatedGeneDb[], BBFileReader[], int, int, int, int)\n\tThe method analyzeConservation(String, String, String, String) in the type LincRNAMetaGeneAnalysis is not applicable for the arguments (String, LocatedGeneDb[], BBFileReader[], int, int, int, int)\n\tThe method analyzeConservation(String, String, String, String) in the type LincRNAMetaGeneAnalysis is not applicable for the arguments (String, LocatedGeneDb[], BBFileReader[], int, int, int, int)\n");
	}
	
	
	/**
	 * Works on a deep copy, so db is left unchanged. Starts are clamped at 0, but ends are not
	 * bounded by chromosome length.
	 */
	protected LocatedGeneDb padGeneModels(LocatedGeneDb db,int pad) {
		LocatedGeneDb out = db.getDeepCopy();
		for (String chr : out.getChrNames()) {
			for (LocatedGene gene: out.getGenesByChr(chr)) {
				gene.setStartPosition(Math.max(0,gene.getStart() - pad));
				gene.setEndPosition(gene.getEnd() + pad);
				// The first and last exons are stretched to the new bounds so exons still reach
				// the gene ends. This assumes exons are ordered by position.
				gene.getExon(0)[0] = Math.max(0,gene.getStart());
				gene.getExon(gene.sizeExons() - 1)[1] = gene.getEnd();
			}
		}	
		return out;
	}

}
