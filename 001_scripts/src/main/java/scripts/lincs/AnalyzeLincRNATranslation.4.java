package scripts.lincs;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.broad.igv.bbfile.BBFileReader;

import scripts.ScriptBase;
import scripts.lincs.generate.IdentifyRNASeqBasedLincRNAs;

public class AnalyzeLincRNATranslation extends ScriptBase{

	/**
	 * Writes one row per probe with at least 50 total reads. Each row holds the probe id, its
	 * counts, three pseudocounted ratios and the largest miR-430 seed count among the lincRNA
	 * sequences matched to it.
	 */
	public void analyzeZFDicerData() throws IOException{
		LocatedGeneDb pauliDB = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getZebrafish(), "zf/EmbryonicTranscriptome.bed");
		LocatedGeneDb lincs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getZebrafish(), "zf/lncRNA_Transcripts.bed");
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("zf/zfRibo/allCounts.txt", expData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		Set<LocatedGene> trans;
		int j, k;
		int minTotalReads = 50;
		Set<String> strs;
		Collection<BasicSequence> mySeqs;
		BasicSequenceContainer seqs = new BasicSequenceContainer();
		seqs.readSequences("zf/zfRibo/lncRNAs.fa", OutputUtilities.CompressionType.UNCOMPRESSED);

		BasicSequenceContainer reSeqs = new BasicSequenceContainer();
		String s, id;
		for(String header:seqs.getAllHeaders()){
			s = header.split(" ")[0];
			// The short id joins the fifth and sixth underscore-separated fields of the header's
			// first token. A header with fewer than six fields throws, and only the first sequence
			// under each header is kept.
			id =  s.split("_")[4] + "_" + s.split("_")[5];
			reSeqs.addSequence(new BasicSequence(id, seqs.getSequence(header).iterator().next().getSeq()));
		}
		BufferedWriter bwLincs = OutputUtilities.openOutput("zf/zfRibo/mzData.txt");
		for(k = 0; k < expData.sizeProbes(); k++){
			float[] prof = expData.getDataRow(k);
			if(VecCalc.sum(prof) < minTotalReads) continue;
			LocatedGene gene = null;
			String name;
			Set<String> names = new TreeSet<String>();
			Set<String> ids = new TreeSet<String>();
			strs = new HashSet<String>();
			// A probe id may list several transcripts separated by '/' or '|'. Only those
			// containing "Zv9" that are found in pauliDB, are present in lincs and have a sequence
			// contribute.
			for(String id2:expData.getProbeId(k).split("[/|]")){
				if(id2.indexOf("Zv9") == -1) continue;
				trans = pauliDB.getGenesByName(id2);
				if(trans == null || trans.isEmpty()) continue;
				// The name drops the last '_' suffix, so every id containing "Zv9" is expected to
				// contain '_'.
				name = id2.substring(0, id2.lastIndexOf('_'));
				if(lincs.getGeneByID(name) == null) continue;
				mySeqs = reSeqs.getSequence(name);
				if(mySeqs == null || mySeqs.isEmpty()) continue;
				// Collecting sequences in a set counts a sequence shared by several transcripts
				// only once.
				strs.add(mySeqs.iterator().next().getSeq());
				gene = trans.iterator().next();
				names.add(gene.getName());
				ids.add(gene.getIdentifier());
			}
			// maximal number of miR-430 seed matches over the matched sequences
			int mir430 = 0;
			// mir430 stays 0 when no sequence matched the probe.
			for(String str:strs){
				mir430 = Math.max(mir430, LincUtils.countInstances(str, Pattern.compile("GCACTTA|AGCACTT"), false));			
			}
			bwLincs.write(expData.getProbeId(k));
			for(j = 0; j < prof.length; j++) bwLincs.write("\t" + prof[j]);
			// Each ratio pairs column 3 with 0, 4 with 1 and 5 with 2, adding 0.5 to both counts
			// so a zero denominator cannot occur. For example, 9.5 and 19.5 give 20/10 = 2. The
			// ratio is written only when the pair sums to at least 30; otherwise an empty cell
			// keeps the column count fixed. Rows need at least six columns.
			if(prof[0] + prof[3] >= 30)
				bwLincs.write("\t" + (0.5 + prof[3])/(0.5 + prof[0]));
			else bwLincs.write("\t");
			if(prof[1] + prof[4] >= 30)
				bwLincs.write("\t" + (0.5 + prof[4])/(0.5 + prof[1]));
			else bwLincs.write("\t");
			if(prof[2] + prof[5] >= 30)
				bwLincs.write("\t" + (0.5 + prof[5])/(0.5 + prof[2]));
			else bwLincs.write("\t");
			bwLincs.write("\t" + mir430);
			bwLincs.write("\n");
		}
		bwLincs.close();		
	}
	
	public void analyzeLongCodingExons() throws IOException{
		throw new Error("Unresolved compilation problem: \n\tThe method initDatasets(boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean, boolean) in the type AnalyzeDevelopmentalTFs is not applicable for the arguments (boolean, boolean, boolean, boolean, boolean, boolean)\n");
	}
	
	/**
	 * The first pass gathers the CDS lengths of all coding, multi-exon transcripts and sorts them,
	 * so the second pass can rank each reported gene by binary search.
	 */
	public void analyzeLongCodingExons(Map<Integer, SpeciesData> speciesData, Species spec1) throws IOException{
		int minSize = 3000;
		LocatedGeneDb db1 = speciesData.get(spec1.getTaxaID()).genes;
		ArrayList<Long> orfSizes = new ArrayList<Long>();
		for(String ensg:speciesData.get(spec1.getTaxaID()).ensg2enst.keySet()){
			for(String enst:speciesData.get(spec1.getTaxaID()).ensg2enst.get(ensg)){
				LocatedGene gene = db1.getGeneByID(enst);
				// Transcripts are skipped when they are absent from the database, have no CDS
				// (start equals end) or have a single exon.
				if(gene == null || gene.getCdsEnd() == gene.getCdsStart() || gene.sizeExons() < 2) continue;
				orfSizes.add(gene.getCDSExonicLength());
			}
		}
		Collections.sort(orfSizes);
	
		for(String ensg:speciesData.get(spec1.getTaxaID()).ensg2enst.keySet()){
			LocatedGene maxGene = null;
			boolean hasLongExon = false;
			long maxSize = 0;
			for(String enst:speciesData.get(spec1.getTaxaID()).ensg2enst.get(ensg)){
				LocatedGene gene = db1.getGeneByID(enst);
				if(gene == null || gene.getCdsEnd() == gene.getCdsStart() || gene.sizeExons() < 2) continue;
				long myLength;
				for(long[] exon:(Iterable<long[]>)gene.getExons()){
					myLength = gene.getCDSExonOverlapWithExons(new ArrayList<long[]>(Arrays.asList(exon)));
					// An exon qualifies only if both its genomic span and its CDS overlap reach
					// minSize.
					if(exon[1] - exon[0] >= minSize && myLength >= minSize){
						// maxGene is the last transcript with a qualifying exon, while maxSize is
						// the largest overlap over all of the gene's transcripts, so the two can
						// come from different transcripts.
						maxGene = gene;
						hasLongExon = true;
						maxSize = Math.max(myLength, maxSize);
					}
				}
			}
			if(hasLongExon){
				// The CDS length divided by 3 uses integer division, giving whole codons.
				System.out.println(ensg + "\t" + maxGene.getIdentifier() + "\t" + maxGene.getName() + "\t" + maxSize + "\t" + maxGene.sizeExons() +
						"\t" + (maxGene.getCDSExonicLength()/3) + "\t" + 
				(1 + orfSizes.size() - Collections.binarySearch(orfSizes, maxGene.getCDSExonicLength())));
			}
		}
	}
	
	public void analyzeORFConservation() throws IOException{
		throw new Error("Unresolved compilation problem: \n\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n");
	}
	
	/**
	 * A len of 0 or less yields an empty string.
	 */
	protected String repeatGaps(int len){
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<len;i++) sb.append('-');
		return sb.toString();
	}
	
	/**
	 * Each value is {RNA-seq pair, RPF pair}, and each pair is {plus strand, minus strand}.
	 * mESC_CYH and mESC_None share the same RNA-seq reader array. The TreeMap iterates datasets in
	 * key order.
	 */
	protected SortedMap<String, BBFileReader[][]> loadMouseReaders() throws IOException {
		BBFileReader mebRPFs[] = new BBFileReader[]{new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mesc/mEB.5plus.bw"), 
				new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mesc/mEB.5minus.bw")};
		BBFileReader mebRNASeqs[] = new BBFileReader[]{new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mesc/mEB_mRNA.5plus.bw"), 
				new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mesc/mEB_mRNA.5minus.bw")};
				
		BBFileReader mescCyhRPFs[] = new BBFileReader[]{new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mesc/mESC_CYH.5plus.bw"), 
				new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mesc/mESC_CYH.5minus.bw")};
		BBFileReader mescNoneRPFs[] = new BBFileReader[]{new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mesc/mESC_None.5plus.bw"), 
				new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mesc/mESC_None.5minus.bw")};
		BBFileReader mescRNASeqs[] = new BBFileReader[]{new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mesc/mESC_mRNA.5plus.bw"), 
				new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mesc/mESC_mRNA.5minus.bw")};

		BBFileReader nolifRPFs[] = new BBFileReader[]{new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mesc/mESC_NoLIF.5plus.bw"), 
				new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mesc/mESC_NoLIF.5minus.bw")};
		BBFileReader nolifRNASeqs[] = new BBFileReader[]{new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mesc/mESC_mRNA_NoLIF.5plus.bw"), 
				new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mesc/mESC_mRNA_NoLIF.5minus.bw")};

		BBFileReader torRPFs[] = new BBFileReader[]{new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mm9/RPF_control.sorted.plus.bw"), 
			new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mm9/RPF_control.sorted.minus.bw")};
		BBFileReader torRNASeqs[] = new BBFileReader[]{new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mm9/RNASeq_control.sorted.plus.bw"), 
			new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mm9/RNASeq_control.sorted.minus.bw")};

		BBFileReader liverRPFs[] = new BBFileReader[]{new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mm9/MouseLiverRPF.plus.bw"), 
			new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mm9/MouseLiverRPF.minus.bw")};
		BBFileReader liverRNASeqs[] = new BBFileReader[]{new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mm9/LiverRNASeq.plus.bw"), 
			new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mm9/LiverRNASeq.minus.bw")};

		SortedMap<String, BBFileReader[][]> readers = new TreeMap<String, BBFileReader[][]>();	
		readers.put("mEB", new BBFileReader[][]{mebRNASeqs, mebRPFs});
		readers.put("mESC_CYH", new BBFileReader[][]{mescRNASeqs, mescCyhRPFs});
		readers.put("mESC_NoLIF", new BBFileReader[][]{nolifRNASeqs, nolifRPFs});
		readers.put("mESC_None", new BBFileReader[][]{mescRNASeqs, mescNoneRPFs});
		readers.put("TOR", new BBFileReader[][]{torRNASeqs, torRPFs});
		readers.put("Liver", new BBFileReader[][]{liverRNASeqs, liverRPFs});
		return readers;
	}
	
	public void analyzeMouseTISU(boolean analyzeLincs, boolean analyzeUTRs) throws IOException {
		Map<String, Map<Long, AbstractList<long[]>>> repeats =
				LincUtils.loadBinaryRepeats("mm9.repeats.nosimple.bin");
		BBFileReader phyloPReader =
				new BBFileReader("/home/labs/examplelab/shared/ucsctracks/mm9/mm9.vert.phyloP.30way.bw");
		
		// The readers, the phyloP reader and the repeats are opened once and shared by the lincRNA
		// and UTR analyses.
		SortedMap<String, BBFileReader[][]> mouseReaders = loadMouseReaders();
		if(analyzeLincs){
			LocatedGeneDb mouseLincs = AnalyzeDevelopmentalTFs.loadMouseLincs();
			
			BasicSequenceContainer lincSeqs = new BasicSequenceContainer();
			lincSeqs.readSequences("/home/labs/examplelab/shared/data/lincComp/mm9.lincs.unmasked.fa.gz", 
					OutputUtilities.CompressionType.GZIP);
			
			// The first argument is false for lincRNAs and true for the 5' UTR run at line 216.
			analyzeTISU(false, lincSeqs, mouseLincs, IdentifyRNASeqBasedLincRNAs.loadMouseManual(), 
					"mm9.tisuLincs.txt", mouseReaders, new BBFileReader[]{phyloPReader}, repeats);
		}
		if(analyzeUTRs){
			LocatedGeneDb refseqGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), 
					"mm9.refseq_genes.072712.txt");
			
			refseqGenes.removeNonCoding(0);
			
			BasicSequenceContainer geneSeqs = new BasicSequenceContainer();
			geneSeqs.readSequences("mm9.refseq_genes.072712.fa.gz", OutputUtilities.CompressionType.GZIP);
			
			analyzeTISU(true, geneSeqs, refseqGenes, new LocatedGeneDb(TaxonomyUniverse.getMouse()),
					"mm9.tisuUTR5s.txt", mouseReaders, new BBFileReader[]{phyloPReader}, repeats);
		}
	}

	/**
	 * Each value has the same {RNA-seq pair, RPF pair} layout as loadMouseReaders, with keys
	 * iterated in sorted order.
	 */
	public SortedMap<String, BBFileReader[][]> loadZebrafishReaders() throws IOException {
		BBFileReader h4RNASeqs[] = new BBFileReader[]{
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/RNASeq_4hr.5plus.bw"), 
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/RNASeq_4hr.5minus.bw")};
		BBFileReader h4RPFs[] = new BBFileReader[]{
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/RPF_4hr.5plus.bw"), 
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/RPF_4hr.5minus.bw")};
		BBFileReader h6RPFs[] = new BBFileReader[]{
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/RPF_6hr.5plus.bw"), 
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/RPF_6hr.5minus.bw")};
		BBFileReader h6RNASeqs[] = new BBFileReader[]{
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/RNASeq_6hr.5plus.bw"), 
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/RNASeq_6hr.5minus.bw")};
		
		BBFileReader schier1RPFs[] = new BBFileReader[]{
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/GSM1131530_20120724_RPF-Seq_2-4Cell_fwd.bw"), 
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/GSM1131530_20120724_RPF-Seq_2-4Cell_rev.bw")};
		BBFileReader schier2RPFs[] = new BBFileReader[]{
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/GSM1131531_20120724_RPF-Seq_256Cell_fwd.bw"), 
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/GSM1131531_20120724_RPF-Seq_256Cell_rev.bw")};
		BBFileReader schier3RPFs[] = new BBFileReader[]{
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/GSM1131532_20120724_RPF-Seq_1KCell_fwd.bw"), 
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/GSM1131532_20120724_RPF-Seq_1KCell_rev.bw")};

		BBFileReader schier4RNASeqs[] = new BBFileReader[]{
	    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/Dome_RNASeq.5plus.bw"), 
	    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/Dome_RNASeq.5minus.bw")};
		BBFileReader schier4RPFs[] = new BBFileReader[]{
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/GSM1131533_20120724_RPF-Seq_Dome_fwd.bw"), 
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/GSM1131533_20120724_RPF-Seq_Dome_fwd.bw")};
		BBFileReader schier5RPFs[] = new BBFileReader[]{
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/GSM1131534_20120724_RPF-Seq_Shield_fwd.bw"), 
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/GSM1131534_20120724_RPF-Seq_Shield_fwd.bw")};
		
		BBFileReader schier6RNASeqs[] = new BBFileReader[]{
	    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/Bud_RNASeq.5plus.bw"), 
	    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/Bud_RNASeq.5minus.bw")};
		BBFileReader schier6RPFs[] = new BBFileReader[]{
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/GSM1131535_20120724_RPF-Seq_Bud_fwd.bw"), 
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/GSM1131535_20120724_RPF-Seq_Bud_fwd.bw")};

		BBFileReader schier7RNASeqs[] = new BBFileReader[]{
	    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/28hpf_RNASeq.5plus.bw"), 
	    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/28hpf_RNASeq.5minus.bw")};
		BBFileReader schier7RPFs[] = new BBFileReader[]{
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/GSM1131536_20120724_RPF-Seq_28hpf_fwd.bw"), 
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/GSM1131536_20120724_RPF-Seq_28hpf_rev.bw")};

		BBFileReader schier8RNASeqs[] = new BBFileReader[]{
	    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/5dpf_RNASeq.5plus.bw"), 
	    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/5dpf_RNASeq.5minus.bw")};
		BBFileReader schier8RPFs[] = new BBFileReader[]{
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/GSM1131537_20120724_RPF-Seq_5dpf_fwd.bw"), 
		    		   new BBFileReader("/home/labs/examplelab/shared/ucsctracks/dr7/GSM1131537_20120724_RPF-Seq_5dpf_rev.bw")};

		SortedMap<String, BBFileReader[][]> readers = new TreeMap<String, BBFileReader[][]>();	
		readers.put("4hpf", new BBFileReader[][]{h4RNASeqs, h4RPFs});
		readers.put("6hpf", new BBFileReader[][]{h6RNASeqs, h6RPFs});
		readers.put("Dome", new BBFileReader[][]{schier4RNASeqs, schier4RPFs});
		readers.put("Bud", new BBFileReader[][]{schier6RNASeqs, schier6RPFs});
		readers.put("28hpf", new BBFileReader[][]{schier7RNASeqs, schier7RPFs});
		readers.put("5dpf", new BBFileReader[][]{schier8RNASeqs, schier8RPFs});	
		return readers;
	}
	
}
