package scripts.lincs.generate;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.rnaseq.PolyARead;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;
import java.io.IOException;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;
import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.lincs.LincUtils;
import scripts.lincs.ReannotateLincs;

//identifies lincRNAs based on RNA-seq data
public class IdentifyRNASeqBasedLincRNAs extends ScriptBase {

	/**
	 * Selects how isoform expression is loaded: CuffDiff tracking files with grouped samples, or
	 * an RSEM file list.
	 */
	public static enum QuantificationMethod { CUFFDIFF, RSEM_LIST };

	@SuppressWarnings("rawtypes")
	protected void identifyFuguCandidateLincs() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method identifyCandidateLincs(String, String, ExtendedDataMatrix, LocatedGeneDb, String, LocatedGeneDb, Map<String,Map<Long,AbstractList<long[]>>>, Map<String,Map<Long,AbstractList<PolyARead>>>, boolean, boolean, int, int, float, float, boolean) in the type LincRNAGenerator is not applicable for the arguments (String, String, ExtendedDataMatrix, LocatedGeneDb, String, LocatedGeneDb, Map<String,Map<Long,AbstractList<long[]>>>, Map<String,Map<Long,AbstractList<PolyARead>>>, boolean, boolean, int, int, float, float)\n");
	}

	@SuppressWarnings("rawtypes")
	protected void identifyTilapiaCandidateLincs() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method identifyCandidateLincs(String, String, ExtendedDataMatrix, LocatedGeneDb, String, LocatedGeneDb, Map<String,Map<Long,AbstractList<long[]>>>, Map<String,Map<Long,AbstractList<PolyARead>>>, boolean, boolean, int, int, float, float, boolean) in the type LincRNAGenerator is not applicable for the arguments (String, String, ExtendedDataMatrix, LocatedGeneDb, String, LocatedGeneDb, Map<String,Map<Long,AbstractList<long[]>>>, Map<String,Map<Long,AbstractList<PolyARead>>>, boolean, boolean, int, int, float, float)\n");
	}

	protected void identifyArmadilloCandidateLincs() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method parseCuffCompareTracking(String, LocatedGeneDb, OutputUtilities.CompressionType) in the type LincRNAGenerator is not applicable for the arguments (String, LocatedGeneDb)\n\tThe method identifyCandidateLincs(String, String, ExtendedDataMatrix, LocatedGeneDb, String, LocatedGeneDb, Map<String,Map<Long,AbstractList<long[]>>>, Map<String,Map<Long,AbstractList<PolyARead>>>, boolean, boolean, int, int, float, float, boolean) in the type LincRNAGenerator is not applicable for the arguments (String, String, ExtendedDataMatrix, LocatedGeneDb, String, LocatedGeneDb, Map<String,Map<Long,AbstractList<long[]>>>, Map<String,Map<Long,AbstractList<PolyARead>>>, boolean, boolean, int, int, float, float)\n");
	}

	protected void identifyOpossumCandidateLincs() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method identifyCandidateLincs(String, String, ExtendedDataMatrix, LocatedGeneDb, String, LocatedGeneDb, Map<String,Map<Long,AbstractList<long[]>>>, Map<String,Map<Long,AbstractList<PolyARead>>>, boolean, boolean, int, int, float, float, boolean) in the type LincRNAGenerator is not applicable for the arguments (String, String, ExtendedDataMatrix, LocatedGeneDb, String, LocatedGeneDb, Map<String,Map<Long,AbstractList<long[]>>>, Map<String,Map<Long,AbstractList<PolyARead>>>, boolean, boolean, int, int, float, float)\n");
	}

	/**
	 * Builds a reference gene db from Ensembl, optional RefSeq, other RefSeq and protein-alignment
	 * files, merges them into one db, and then calls candidate lincRNAs from the transcript db
	 * stored at outPath + version + ".bin". Any optional input given as "NONE" is skipped.
	 */
	protected void identifyCandidateLincsPLAR(String outPath, String version, String[] sampleNames,
			String ensemblFile, String ensData1File, String ensData2File, String refseqFile, 
			String otherRefSeqFile, String humanProteinFile,
			String[] isoformFiles, String repeatFile, int minSplicedLength, int minUnsplicedLength, 
			float minSplicedFPRKM, float minUnsplicedFPRKM, boolean ensAddChr, QuantificationMethod quantMethod,
			boolean includeReverse, Map<String, String> chromTrans) throws IOException {

		LocatedGeneDb ensembl = null;
	
		// Any path containing ".bed" anywhere takes the BED branch. Compression is chosen
		// separately, only by a ".gz" suffix.
		if (ensemblFile.indexOf(".bed") > -1) {
			 ensembl = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getDog(), 
					ensemblFile, true, ensemblFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED, "\t");
		}
		else {
			ensembl = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getDog(), ensemblFile, 
					null, 
					false, 
					null, 
					ensemblFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED, ensAddChr, chromTrans);
		}
		
		// Dubious genes are removed only when both data files are given. One "NONE" (in any case)
		// skips the step entirely.
		if (!ensData1File.equalsIgnoreCase("NONE") && !ensData2File.equalsIgnoreCase("NONE")) { 
			Set<String> dubious = identifyDubiousEnsemblGenes(ensembl, ensData1File, ensData2File);
	
			// Removal happens before any join, so genes added from RefSeq, other RefSeq or protein
			// files below are not filtered by this set.
			ensembl.removeAllIDs(dubious);
		}
		// "NONE" is matched ignoring case for the reference inputs.
		if (!refseqFile.equalsIgnoreCase("NONE")) {
			
			LocatedGeneDb refseq = null;
			
			if (refseqFile.endsWith(".bed.gz") || refseqFile.endsWith(".bed")) {
				refseq = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getDog(), refseqFile, 
						true, (refseqFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED), "\t");

			}
			else {
				refseq = LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), refseqFile, 
						(refseqFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED));
			}
	
			// All references accumulate in the ensembl db, which then serves as the single
			// annotation passed to candidate identification.
			ensembl.join(refseq);
		}

		if (!otherRefSeqFile.equalsIgnoreCase("NONE")) {
		 
			LocatedGeneDb refseqOther = LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), otherRefSeqFile, 
					(otherRefSeqFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED));

			refseqOther.removeNonCoding(200);
			ensembl.join(refseqOther, "RefSeq Other");
		
		}

		if (!humanProteinFile.equalsIgnoreCase("NONE")) {
		 
			LocatedGeneDb humanProteins = LocatedGeneDb.generateDbFromUCSCAlignFile(TaxonomyUniverse.getStickleback(), 
					humanProteinFile);
			
			ensembl.join(humanProteins, "HumanBlast");

		}

		// outPath and version are joined with no separator. outPath must end with a separator, or
		// it acts as a file-name prefix. The same prefix is used for every output below.
		LocatedGeneDb cuffDB = LocatedGeneDb.readBinary(outPath + version + ".bin");

		// Poly-A reads are built from cuffDB rather than read from a file.
		Map<String,Map<Long,AbstractList<PolyARead>>> reads1 = buildDummy3PSeq(cuffDB);
		String[] expFiles = isoformFiles;
		String[][] sampleArrays = null;

		ExtendedDataMatrix expData = null;

		// There is no default branch, and a null quantMethod makes the switch throw
		// NullPointerException.
		switch (quantMethod) {

		case CUFFDIFF : 
			// With zero or one expression file, every sample name goes into one group. Otherwise
			// sampleNames[i] is a colon-separated list for file i, so sampleNames needs at least
			// as many entries as expFiles. For example, {"a:b", "c"} becomes {{"a", "b"}, {"c"}}.
			if (expFiles.length <= 1) {
				sampleArrays = new String[][] {sampleNames};
			}
			else {
				sampleArrays = new String[expFiles.length][];
				for (int i=0; i < expFiles.length; i++) {
					sampleArrays[i] = sampleNames[i].split(":");
				}
			}
			expData = LincRNAGenerator.parseCuffDiffTracking(expFiles, sampleArrays, 
					cuffDB, CompressionType.UNCOMPRESSED);
			
			break;
		// Sample names are passed as given, with no colon splitting.
		case RSEM_LIST : 
			expData = LincRNAGenerator.loadRSEMList(expFiles, sampleNames, 
					cuffDB, CompressionType.UNCOMPRESSED);
			break;
		}

		// When repeatFile is "NONE", an empty map is passed on rather than null.
		Map<String,Map<Long,AbstractList<long[]>>> repeats = new HashMap<String,Map<Long,AbstractList<long[]>>>();

		if (!repeatFile.equals("NONE")) {
			repeats = ReannotateLincs.loadRepeats(repeatFile, 
					false, 
					(repeatFile.endsWith(".gz") ? CompressionType.GZIP :
					CompressionType.UNCOMPRESSED));

		}
	
		// All three files share the outPath + version prefix. The lengths fill the spliced slot
		// and then the unspliced slot, and the two float thresholds follow in the order written
		// here.
		LincRNAGenerator.identifyCandidateLincs(outPath + version + ".annot.bed", 
				outPath + version + ".lincs.f1.bed.gz", expData, ensembl,  
				outPath + version + ".trans2gene.txt", cuffDB, repeats, 
				reads1, true, false, minSplicedLength, minUnsplicedLength, minUnsplicedFPRKM, minSplicedFPRKM, includeReverse); 

	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void identifyCandidateLincsMDv3(String outPath, String version, 
			String ensemblFile, String ensData1File, String ensData2File,
			int minSplicedLength, int minUnsplicedLength,
			float minSplicedFPRKM, float minUnsplicedFPRKM) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method identifyCandidateLincs(String, String, ExtendedDataMatrix, LocatedGeneDb, String, LocatedGeneDb, Map<String,Map<Long,AbstractList<long[]>>>, Map<String,Map<Long,AbstractList<PolyARead>>>, boolean, boolean, int, int, float, float, boolean) in the type LincRNAGenerator is not applicable for the arguments (String, String, ExtendedDataMatrix, LocatedGeneDb, String, LocatedGeneDb, Map<String,Map<Long,AbstractList<long[]>>>, Map<String,Map<Long,AbstractList<PolyARead>>>, boolean, boolean, int, int, float, float)\n");
	}

	protected void identifyLizardCandidateLincs() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method identifyCandidateLincs(String, String, ExtendedDataMatrix, LocatedGeneDb, String, LocatedGeneDb, Map<String,Map<Long,AbstractList<long[]>>>, Map<String,Map<Long,AbstractList<PolyARead>>>, boolean, boolean, int, int, float, float, boolean) in the type LincRNAGenerator is not applicable for the arguments (String, String, ExtendedDataMatrix, LocatedGeneDb, String, LocatedGeneDb, Map<String,Map<Long,AbstractList<long[]>>>, Map<String,Map<Long,AbstractList<PolyARead>>>, boolean, boolean, int, int, float, float)\n");
	}

	protected void identifyRabbitCandidateLincs() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method identifyCandidateLincs(String, String, ExtendedDataMatrix, LocatedGeneDb, String, LocatedGeneDb, Map<String,Map<Long,AbstractList<long[]>>>, Map<String,Map<Long,AbstractList<PolyARead>>>, boolean, boolean, int, int, float, float, boolean) in the type LincRNAGenerator is not applicable for the arguments (String, String, ExtendedDataMatrix, LocatedGeneDb, String, LocatedGeneDb, Map<String,Map<Long,AbstractList<long[]>>>, Map<String,Map<Long,AbstractList<PolyARead>>>, boolean, boolean, int, int, float, float)\n");
	}

	protected void identifyMouseCandidateLincs(String version, String[] isoformFiles, String[][] sampleNames, 
			boolean includeReverse) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method identifyCandidateLincs(String, String, ExtendedDataMatrix, LocatedGeneDb, String, LocatedGeneDb, Map<String,Map<Long,AbstractList<long[]>>>, Map<String,Map<Long,AbstractList<PolyARead>>>, boolean, boolean, int, int, float, float, boolean) in the type LincRNAGenerator is not applicable for the arguments (String, String, ExtendedDataMatrix, LocatedGeneDb, String, LocatedGeneDb, Map<String,Map<Long,AbstractList<long[]>>>, Map<String,Map<Long,AbstractList<PolyARead>>>, boolean, boolean, int, int, float, float)\n");
	}
	
	/**
	 * Every input and output path is fixed, and the thresholds are fixed at lengths 200 and 2000
	 * with floats 5 and 0.1.
	 */
	@SuppressWarnings("unused")
	protected void identifyAldemaHumanCandidateLincs() throws IOException {
		
		String cuffName = "Aldema_v1";
		String name = "Aldema_v1";

		// Transcripts are read from cuffName while outputs use name. The two names are equal here
		// but kept as separate values.
		LocatedGeneDb cuffDB = LocatedGeneDb.readBinary("lincs/" + cuffName + ".bin");
		ExtendedDataMatrix expData = LincRNAGenerator.parseCuffDiffTracking("/Volumes/labgroup/shared-1/data/human/Aldema_RNAseq/cuffdiff/isoforms.fpkm_tracking",
				new String[] {"0h_1", "0h_2", "60h_1", "60h_2", "120h"},
				cuffDB, CompressionType.UNCOMPRESSED);

		LocatedGeneDb ensembl = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "lincs/hg19.ens_genes.01012013.txt");

		Set<String> dubious = identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadMouseGenes(), 
				"lincs/hg19.ens70.ensData1.txt", "lincs/hg19.ens70.ensData2.txt");
		
			ensembl.removeAllIDs(dubious);
		
		LocatedGeneDb refseq = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "lincs/hg19.refseq_genes.01012013.txt");
		ensembl.join(refseq);
			
		Map<String,Map<Long,AbstractList<PolyARead>>> reads1 = buildDummy3PSeq(cuffDB);

		Map<String,Map<Long,AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats("hg19.repeats.nosimple.bin");
		
		LincRNAGenerator.identifyCandidateLincs("/Volumes/labgroup/shared-1/ucsctracks/hg19/" + name + ".annot.bed", 
				"lincs/" + name + ".lincs.f1.bed.gz", 
				expData, 
				ensembl,  
				"lincs/" + cuffName + ".trans2gene.txt", 
				cuffDB, 
				repeats, 
				reads1, true, false, 200, 2000, 5, 0.1f, false);
	}

	/**
	 * name is both the transcript db prefix and the output prefix. Apart from the track path, all
	 * files are resolved relative to the working directory.
	 */
	@SuppressWarnings("unused")
	protected void identifyDogCandidateLincs(String name, boolean includeReverse) throws IOException {

		String cuffName = name;

		LocatedGeneDb ensembl = AnalyzeDevelopmentalTFs.loadDogGenes();
		
		Set<String> dubious = identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadDogGenes(), 
				"cf3.ens70.ensData1.txt", "cf3.ens70.ensData2.txt");
		
			ensembl.removeAllIDs(dubious);
		
		LocatedGeneDb refseq = LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "cf3.refseq_genes.110112.txt");
		ensembl.join(refseq);

		LocatedGeneDb refseqOther = 
				LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), 
						"cf3.other_refseq.txt.gz", CompressionType.GZIP);

		refseqOther.removeNonCoding(200);
		ensembl.join(refseqOther, "RefSeq Other");

		LocatedGeneDb cuffDB = LocatedGeneDb.readBinary(cuffName + ".bin");

		Map<String,Map<Long,AbstractList<PolyARead>>> reads1 = buildDummy3PSeq(cuffDB);
		ExtendedDataMatrix expData = LincRNAGenerator.parseCuffDiffTracking("/home/labs/labgroup/shared/data/dog/merge_v1/cuffdiff/isoforms.fpkm_tracking",
				new String[] {"Brain",  "Brain2", "Blood", "Heart", "Kidney", "Kidney2", "Liver", "Lung", "Muscle", "Ovary", "Skin", "Skin2", 
					"Testis"},
				cuffDB, CompressionType.UNCOMPRESSED);

		Map<String,Map<Long,AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats("cf3.repeats.nosimple.bin");

		// The annotation BED goes under getTrackRoot() + "cf3/", while the other outputs go to the
		// working directory.
		LincRNAGenerator.identifyCandidateLincs(getTrackRoot() + "cf3/" + name + ".annot.bed", 
				name + ".lincs.f1.bed.gz", 
				expData, 
				ensembl,  
				cuffName + ".trans2gene.txt", 
				cuffDB, 
				repeats, 
				reads1, true, false, 200, 2000, 5, 0.1f, includeReverse);
	}


	/**
	 * version is both the transcript db prefix and the output prefix.
	 */
	protected void identifyMedakaCandidateLincs(String version, String isoformFile, String[] names, 
			boolean includeReverse) throws IOException {

		LocatedGeneDb ensembl = LocatedGeneDb.generateDb(TaxonomyUniverse.getMedaka(), "ol2.ens_genes.txt");
		
		Set<String> dubious = identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadMedakaGenes(), 
				"ol2.ens73.ensData1.txt", "ol2.ens73.ensData2.txt");
		
		ensembl.removeAllIDs(dubious);

		LocatedGeneDb refseq = LocatedGeneDb.generateDb(TaxonomyUniverse.getMedaka(), "ol2.refseq_genes.txt");
		ensembl.join(refseq);

		LocatedGeneDb refseqOther = LocatedGeneDb.generateDb(TaxonomyUniverse.getMedaka(), "ol2.other_refseq.txt.gz", CompressionType.GZIP);
		
		refseqOther.removeNonCoding(200);

		ensembl.join(refseqOther, "RefSeq Other");
		
		LocatedGeneDb cuffDB = LocatedGeneDb.readBinary(version + ".bin");

		Map<String,Map<Long,AbstractList<PolyARead>>> reads1 = buildDummy3PSeq(cuffDB);
		
		// The isoform file is read as GZIP here, so it must be gzip-compressed.
		ExtendedDataMatrix expData = LincRNAGenerator.parseCuffDiffTracking(isoformFile,
				names,
				cuffDB, CompressionType.GZIP);

		Map<String,Map<Long,AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats("ol2.repeats.nosimple.bin");

		LincRNAGenerator.identifyCandidateLincs("/home/labs/labgroup/shared/ucsctracks/ol2/" + version + ".annot.bed", 
				version + ".lincs.f1.bed.gz", 
				expData, 
				ensembl,  
				version + ".trans2gene.txt", 
				cuffDB, 
				repeats, 
				reads1, true, false, 200, 2000, 5, 0.1f, includeReverse);
	}

	/**
	 * Unlike the other species, no RefSeq genes are joined here, only other RefSeq.
	 */
	protected void identifyCoelacanthCandidateLincs(String version, String isoformFile, String[] names,  
			boolean includeReverse) throws IOException {

		LocatedGeneDb ensembl = LocatedGeneDb.generateDb(TaxonomyUniverse.getCoelaCanth(), "lc1.ens_genes.txt");
		
		// The dubious set is computed from the same db it is then removed from.
		Set<String> dubious = identifyDubiousEnsemblGenes(ensembl,
				"lc1.ens75.ensData1.txt", "lc1.ens75.ensData2.txt");
		
		ensembl.removeAllIDs(dubious);

		LocatedGeneDb refseqOther = LocatedGeneDb.generateDb(TaxonomyUniverse.getMedaka(), "lc1.other_refseq.txt.gz", CompressionType.GZIP);
		
		refseqOther.removeNonCoding(200);

		ensembl.join(refseqOther, "RefSeq Other");
		
		LocatedGeneDb cuffDB = LocatedGeneDb.readBinary(version + ".bin");

		Map<String,Map<Long,AbstractList<PolyARead>>> reads1 = buildDummy3PSeq(cuffDB);
		
		ExtendedDataMatrix expData = LincRNAGenerator.parseCuffDiffTracking(isoformFile,
				names,
				cuffDB, CompressionType.UNCOMPRESSED);

		// The parsed expression matrix is written out as a side file before candidates are
		// identified.
		expData.writeTabDelimited("lc1.expData.txt");
		
		Map<String,Map<Long,AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats("lc1.repeats.nosimple.bin");

		LincRNAGenerator.identifyCandidateLincs("/home/labs/labgroup/shared/ucsctracks/lc1/" + version + ".annot.bed", 
				version + ".lincs.f1.bed.gz", 
				expData, 
				ensembl,  
				version + ".trans2gene.txt", 
				cuffDB, 
				repeats, 
				reads1, true, false, 200, 2000, 5, 0.1f, includeReverse);
	}
}
