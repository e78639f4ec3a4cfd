package scripts.lincs.generate;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.rnaseq.PolyARead;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.sequence.TwoBitParser;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;
import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.lincs.LincUtils;
import scripts.zf.AnalyzeChromatinMarks;

/**
 * Independent script entry points for building lincRNA candidates and splice-junction tables per
 * genome. Each method reads and writes fixed file names, some relative to the working directory
 * and some absolute.
 */
public class IdentifyRNASeqBasedLincRNAs extends ScriptBase {
	
	public void identifyHumanCandidateLincs(String version, String isoFile, String[] isoStr, boolean forward) throws IOException{
		String cuffVer = version;
		// The binary database is read from version + ".bin".
		LocatedGeneDb cuffDB = LocatedGeneDb.readBinary(version + ".bin");
		// One tracking file and one array of column names, each wrapped as a one-element array.
		ExtendedDataMatrix expData = LincRNAGenerator.parseCuffDiffTracking(new String[] {isoFile},
				new String[][] {isoStr}, cuffDB, CompressionType.UNCOMPRESSED);
		LocatedGeneDb ensembl = AnalyzeDevelopmentalTFs.loadHumanGenes();
		Set<String> dubious = identifyDubiousEnsemblGenes(ensembl, "hg19.ens70.ensData1.txt", "hg19.ens70.ensData2.txt");

		// Dubious IDs are removed before the RefSeq joins, so only Ensembl entries are dropped;
		// genes merged in afterwards never pass through this filter.
		ensembl.removeAllIDs(dubious);
		LocatedGeneDb refseqGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getSheep(),
				"hg19.refseq_genes.140914.txt.gz", CompressionType.GZIP);
		// RefSeq genes are joined into the Ensembl database, which is the one passed on as the
		// reference annotation.
		ensembl.join(refseqGenes);
		LocatedGeneDb refseqOther = LocatedGeneDb.generateDb(TaxonomyUniverse.getRhesus(),
				"hg19.other_refseq.140914.txt.gz", CompressionType.GZIP);
		// This filter is applied to the "other" RefSeq set alone and before it is joined, so the
		// merged database only receives what survives it.
		refseqOther.removeNonCoding(200);	
		ensembl.join(refseqOther, "RefSeq Other");
		
		// These reads are built from cuffDB rather than read from disk.
		Map<String, Map<Long, AbstractList<PolyARead>>> reads1 = buildDummy3PSeq(cuffDB);
		
		Map<String, Map<Long, AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats("hg19.repeats.nosimple.bin");
		// All output names derive from the version, e.g. version "v1" gives "v1.lincs.f1.bed.gz"
		// and "v1.trans2gene.txt". The same cuffDB used to parse expression is passed again here,
		// so both steps see one gene set.
		LincRNAGenerator.identifyCandidateLincs("/home/labs/labuser/shared/ucsctracks/hg19/" + cuffVer + ".annot.bed",
				cuffVer + ".lincs.f1.bed.gz", expData, ensembl, cuffVer + ".trans2gene.txt", cuffDB, 
				repeats, reads1, true, false, 200, 2000, 5, 0.1f, forward);
	}
	
	public void identifyChickenCandidateLincsGalGal4(boolean forward) throws IOException{
		throw new Error("Unresolved compilation problem: \n\tThe method parseCuffCompareTracking(String, LocatedGeneDb, OutputUtilities.CompressionType) in the type LincRNAGenerator is not applicable for the arguments (String, LocatedGeneDb)\n");
	}
	
	public void analyzeChickenLincCandidateSequences(boolean forward) throws IOException{
		throw new Error("Unresolved compilation problem: \n\tThe method prepareHMMERInput(BasicSequenceContainer, String, String) in the type IdentifyRNASeqBasedLincRNAs is not applicable for the arguments (BasicSequenceContainer, String, String, String)\n");
	}
	
	public void analyzeGalGal4LincCandidateSequences() throws IOException{
		// Gives "gg4.merge_v2.lincs.f1", the stem for every input and output path below.
		String name = "gg4.merge_v2" + ".lincs.f1";
		// Both containers start empty. maskedSeq is handed to prepareCPCInput after the analysis
		// call, so that order must be kept.
		BasicSequenceContainer seq = new BasicSequenceContainer();
		BasicSequenceContainer maskedSeq = new BasicSequenceContainer();
		LincRNAGenerator.analyzeLincCandidateSequences(seq, maskedSeq, "/Volumes/labuser/shared/ucsctracks/gg4/" + name + ".with_orfs.bed.gz", 
				"chicken/galGal4.2bit", "/Volumes/labuser/shared/data/chicken/sequence/galGal4.masked.2bit", 
				"/Volumes/labuser/shared/ucsctracks/gg4/" + name + ".bed.gz", "chicken/orf_report.txt",
				"/Volumes/labuser/shared/data/chicken/lincs/" + name + ".exons.bed");
		// The two directory prefixes differ: one under /home, one under /Volumes.
		prepareCPCInput(maskedSeq, "gg4", "/home/labs/labuser/shared/data/chicken/lincs/", "/Volumes/labuser/shared/data/chicken/lincs/");
	}
	
	public void analyzeZebrafishLincCandidateSequences() throws IOException{
		throw new Error("Unresolved compilation problem: \n\tThe method prepareHMMERInput(BasicSequenceContainer, String, String) in the type IdentifyRNASeqBasedLincRNAs is not applicable for the arguments (BasicSequenceContainer, String, String, String)\n");
	}
	
	public void analyzeChickenLincCandidateSequencesGalGal4() throws IOException{
		throw new Error("Unresolved compilation problems: \n\tThe method analyzeLincCandidateSequences(BasicSequenceContainer, BasicSequenceContainer, String, String, String, String, String, String) in the type LincRNAGenerator is not applicable for the arguments (BasicSequenceContainer, String, String, String, String, String)\n\tmaskedseqs cannot be resolved to a variable\n");
	}
	
	public void convertDB() throws IOException{
		LocatedGeneDb combDB = LocatedGeneDb.generateDb(TaxonomyUniverse.getChicken(),
				"lincs/xenopus/GSE37452_merged.gtf_refFlat.txt");
		// The binary is written before the colors are set, so only the BED output carries the
		// "Color" property.
		combDB.writeBinary("lincs/xenopus/liTranscriptome.bin");
		for (String chr : combDB.getChrNames()){
			for (LocatedGene g : combDB.getGenesByChr(chr)){
				// Only '+' gets red; every other orientation character, not just '-', gets blue.
				if (g.getOrientation() == '+'){
					g.setProp("Color", "200,0,0");
				}else{
					g.setProp("Color", "0,0,200");
				}
			}
		}
		LincUtils.writeBEDFile(combDB, "/Volumes/labuser/shared/ucsctracks/xt3.liTranscriptome.bed", "", true, false);
	
	}
	
	public void prepareTopHatScript() throws IOException{
		// Column 0 is the output directory and column 1 the read-file prefix; a row with fewer
		// than two columns throws. A row "A SRR1" prints "bsub tophat -p 16 -o A sequence/xenTro3
		// SRR1_1.fastq SRR1_2.fastq". Commands are only printed, never run.
		for (String[] split : OutputUtilities.readStringTable("/Volumes/labuser/shared/data/xenopus/SRR.txt", false)){
			System.out.println("bsub tophat -p 16 -o " + split[0] + " sequence/xenTro3 " + split[1]
					+ "_1.fastq " + split[1] + "_2.fastq");
		}
	}

	public void prepareDatabases() throws IOException{
		LocatedGeneDb geneDb = LocatedGeneDb.generateDb(TaxonomyUniverse.getChicken(), "lincs/xenopus/xt3.ens_genes.062012.txt");
		geneDb.writeGTF("/Volumes/labuser/shared/data/xenopus/xt3.ens_genes.062012.gtf");
	}

	public void collectZfJunctions() throws IOException{
		File seqFile = new File("sequence/danRer7.2bit");
		TwoBitParser seqParser = null;
		// Any failure opening the 2bit file prints the trace and returns, so no junction file is
		// written. IOExceptions from later steps still propagate.
		try{
			seqParser = new TwoBitParser(seqFile);
		}catch (Exception exp){
			exp.printStackTrace();
			return;
		}
		// Keyed by chromosome, then orientation character, then one coordinate mapping to a set of
		// the other. A Set holds each value once, so equal entries added by several sources are
		// stored once.
		Map<String, Map<Character, Map<Long, Set<Long>>>> junctions = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();
		// Gene databases are passed with the sequence parser. The BED junction source on the last
		// add call also gets it here, unlike the other species.
		AnalyzeChromatinMarks.addJunctions(junctions, AnalyzeDevelopmentalTFs.loadZebrafishGenes(), "Genes", seqParser);
		AnalyzeChromatinMarks.addJunctions(junctions, AnalyzeDevelopmentalTFs.loadZebrafishLincs(), "Lincs", seqParser);
		AnalyzeChromatinMarks.addJunctions(junctions, "sorted_juncs.txt", " Sorted junctions", seqParser);		
		AnalyzeChromatinMarks.writeJunctions(junctions, "dr7.juncs2.txt");
	}
	
	public void collectSharkJunctions() throws IOException{
		File seqFile = new File("calMil1.2bit");
		TwoBitParser seqParser = null;
		try{
			seqParser = new TwoBitParser(seqFile);
		}catch (Exception exp){
			exp.printStackTrace();
			return;
		}
		Map<String, Map<Character, Map<Long, Set<Long>>>> junctions = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();
		String[] samples = new String[]{"Liver", "Kidney", "Ovary", "Testis", "Gills", "Brain", "Muscle", "Spleen", "Intestine", "Heart"};
		for (String sample : samples){
			// Per-sample BED junctions are added with a null parser, unlike the gene databases in
			// the other methods, which pass the parser.
			AnalyzeChromatinMarks.addJunctions(junctions, sample + "/junctions.bed", sample + " junctions", null);
		}
		AnalyzeChromatinMarks.writeJunctions(junctions, "cm1.juncs2.txt");
	}

	public void collectCoelacanthJunctions() throws IOException{
		File seqFile = new File("latCha1.2bit");
		TwoBitParser seqParser = null;
		try{
			seqParser = new TwoBitParser(seqFile);
		}catch (Exception exp){
			exp.printStackTrace();
			return;
		}
		Map<String, Map<Character, Map<Long, Set<Long>>>> junctions = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();
		LocatedGeneDb ensGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "lc1.ens_genes.txt");
		AnalyzeChromatinMarks.addJunctions(junctions, ensGenes, "Ensembl", seqParser);
		LocatedGeneDb otherGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "lc1.other_refseq.txt.gz", CompressionType.GZIP);
		AnalyzeChromatinMarks.addJunctions(junctions, otherGenes, "OtherRefseq", seqParser);
		// Sample names are used as directory names relative to the working directory, each
		// expected to hold junctions.bed.
		String[] samples = new String[]{"Pharynx", "Pharynx2", "Muscle", "PelvicFin", "PelvicFin2",
				"PectoralFin", "PectoralFin2", "Skin", "Skin2", "Gill", "Gill2", "Blood", "Blood2",
				"Kidney", "Kidney2", "1", "Liver", "Liver2"};
		for (String sample : samples){
			AnalyzeChromatinMarks.addJunctions(junctions, sample + "/junctions.bed", sample + " junctions", null);
		}
		AnalyzeChromatinMarks.writeJunctions(junctions, "lc1.juncs.txt");
	}

	public void collectXenopusJunctions() throws IOException{
		File seqFile = new File("lincs/xenopus/xenTro3.2bit");
		TwoBitParser seqParser = null;
		try{
			seqParser = new TwoBitParser(seqFile);
		}catch (Exception exp){
			exp.printStackTrace();
			return;
		}
		Map<String, Map<Character, Map<Long, Set<Long>>>> junctions = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();
		LocatedGeneDb ensGenes = LocatedGeneDb.readBinary("lincs/xenopus/xt3.ens_genes.062012.bin");
		AnalyzeChromatinMarks.addJunctions(junctions, ensGenes, "Ensembl", seqParser);
		LocatedGeneDb otherGenes = LocatedGeneDb.readBinary("lincs/xenopus/xt3.refseq_genes.062012.bin");
		AnalyzeChromatinMarks.addJunctions(junctions, otherGenes, "RefSeq", seqParser);
		LocatedGeneDb mrnas = LocatedGeneDb.readBinary("lincs/xenopus/xt3.mrna.062012.bin");
		AnalyzeChromatinMarks.addJunctions(junctions, mrnas, "mRNA", seqParser);
		LocatedGeneDb estGenes = LocatedGeneDb.readBinary("lincs/xenopus/xt3.spliced_ests.062012.bin");
		AnalyzeChromatinMarks.addJunctions(junctions, estGenes, "SplicedESTs", seqParser);
		String[] dirs = new String[]{"Clutch1_Stage19_Set2", "Clutch1_Stage41-42", "Clutch1_Stage10", "Clutch2_2cell",
				"Clutch1_Stage15", "Clutch2_Stage20-21", "Clutch2_Stage9", "Clutch1_Stage11-12_Set1",
				"Clutch1_Stage19_Set1", "Clutch1_Stage16-18", "Clutch2_Stage40", "Clutch1_Stage31-32",
				"Clutch1_Stage22-23", "Clutch1_Stage40", "Clutch2_Stage38-39", "Clutch2_Stage31-32",
				"Clutch2_Stage13-14_Set1", "Clutch2_16cell", "Clutch2_8cell", "Clutch2_Stage33-34",
				"Clutch2_Stage13-14_Set2", "Clutch1_Stage9", "Clutch2_Stage22-23", "Clutch1_Stage33-34",
				"Clutch2_Stage41-42", "Clutch2_Stage28", "Clutch1_Stage28", "Clutch1_Stage11-12_Set2",
				"Clutch2_Stage44-45", "Clutch2_Stage19", "Clutch1_Stage24-26", "Clutch2_Stage24-26_Set2",
				"Clutch2_4cell", "Clutch2_Stage16-18", "Clutch2_Stage10", "Clutch1_Stage20-21", "Clutch2_Stage6",
				"Clutch2_Stage24-26_Set1", "Clutch2_Stage8", "Clutch2_Stage11-12"};
		// Unlike the other species, sample directories here are resolved under an absolute path.
		for (String sample : dirs){
			AnalyzeChromatinMarks.addJunctions(junctions, "/Volumes/labuser/shared/data/xenopus/" + sample + "/junctions.bed",
					sample + " junctions", null);
		}

		AnalyzeChromatinMarks.writeJunctions(junctions, "lincs/xenopus/xt3.juncs2.txt");
	}
	
	public void collectDP3Junctions() throws IOException{
		File seqFile = new File("dp3.2bit");
		TwoBitParser seqParser = null;
		try{
			seqParser = new TwoBitParser(seqFile);
		}catch (Exception exp){
			exp.printStackTrace();
			return;
		}
		Map<String, Map<Character, Map<Long, Set<Long>>>> junctions = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();
		LocatedGeneDb ensGenes = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getFly(), "dp3.ens22.txt");
		AnalyzeChromatinMarks.addJunctions(junctions, ensGenes, "Ensembl", seqParser);
		// The GTF is written after the junctions are added, from the same database object.
		ensGenes.writeGTF("dp3.ens22.gtf");
		LocatedGeneDb flyGenes = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getFly(), "dp3.flybase.bed.gz", 
			true, CompressionType.GZIP, "\t");
		AnalyzeChromatinMarks.addJunctions(junctions, flyGenes, "FlyBase", seqParser);
	
		LocatedGeneDb estgenes = LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getFly(), "dp3.spliced_ests.txt.gz", CompressionType.GZIP, false);
		AnalyzeChromatinMarks.addJunctions(junctions, estgenes, "SplicedESTs", seqParser);
		LocatedGeneDb refseq = LocatedGeneDb.generateDb(TaxonomyUniverse.getFly(), "dp3.other_refseq.txt.gz", CompressionType.GZIP);
		AnalyzeChromatinMarks.addJunctions(junctions, refseq, "SplicedESTs", seqParser);
		String[] dirs = new String[]{"Female_Carcass_min_Reproductive_Tract", "Head_Female", "Head_Male", "Male_Carcass_min_Reproductive_Tract", 
				"Ovaries_and_Reproductive_Tract", "Testes_and_Reproductive_Tract", "Whole_Female", "Whole_Male"};
		for (String sample : dirs){
			AnalyzeChromatinMarks.addJunctions(junctions, sample + "/junctions.bed", sample + " junctions", null);
		}
		AnalyzeChromatinMarks.writeJunctions(junctions, "dp3.juncs2.txt");
	}

	
	public void collectDM3Junctions() throws IOException{
		File seqFile = new File("dm3.2bit");
		TwoBitParser seqParser = null;
		try{
			seqParser = new TwoBitParser(seqFile);
		}catch (Exception exp){
			exp.printStackTrace();
			return;
		}
		Map<String, Map<Character, Map<Long, Set<Long>>>> junctions = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();
		LocatedGeneDb ensGenes = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getFly(), "dm3.ens22.txt");
		AnalyzeChromatinMarks.addJunctions(junctions, ensGenes, "Ensembl", seqParser);
		ensGenes.writeGTF("dm3.ens22.gtf");
		LocatedGeneDb flyGenes = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getFly(), "dm3.flybase.bed.gz", true, CompressionType.GZIP, "\t");
		AnalyzeChromatinMarks.addJunctions(junctions, flyGenes, "FlyBase", seqParser);
		LocatedGeneDb ens = LocatedGeneDb.generateDb(TaxonomyUniverse.getFly(), "dm3.ens_genes.txt.gz", CompressionType.GZIP);
		AnalyzeChromatinMarks.addJunctions(junctions, ens, "Ens", seqParser);
		LocatedGeneDb mdv = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getFly(), "MDv3/MDv3.bed", true, CompressionType.UNCOMPRESSED, "\t");
		AnalyzeChromatinMarks.addJunctions(junctions, mdv, "MDv3", seqParser);
		LocatedGeneDb estgenes = LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getFly(), "dm3.spliced_ests.txt.gz", CompressionType.GZIP, false);
		AnalyzeChromatinMarks.addJunctions(junctions, estgenes, "SplicedESTs", seqParser);
		LocatedGeneDb refseq = LocatedGeneDb.generateDb(TaxonomyUniverse.getFly(), "dm3.other_refseq.txt.gz", CompressionType.GZIP);
		AnalyzeChromatinMarks.addJunctions(junctions, refseq, "RefSeq Other", seqParser);
		// Unlike the other species, no per-sample junction BEDs are added; only annotation sources
		// go into this file.
		AnalyzeChromatinMarks.writeJunctions(junctions, "dm3.juncs1.txt");
	}

	
	public void collectDroYak2Junctions() throws IOException{
		File seqFile = new File("droYak2.2bit");
		TwoBitParser seqParser = null;
		try{
			seqParser = new TwoBitParser(seqFile);
		}catch (Exception exp){
			exp.printStackTrace();
			return;
		}
		Map<String, Map<Character, Map<Long, Set<Long>>>> junctions = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();
		LocatedGeneDb ensGenes = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getFly(), "droYak2.ens22.txt");
		AnalyzeChromatinMarks.addJunctions(junctions, ensGenes, "Ensembl", seqParser);
		ensGenes.writeGTF("droYak2.ens22.gtf");
		LocatedGeneDb estgenes = LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getFly(), "droYak2.spliced_ests.txt.gz", CompressionType.GZIP, 
				false, true, false);
		AnalyzeChromatinMarks.addJunctions(junctions, estgenes, "SplicedESTs", seqParser);
		LocatedGeneDb refseq = LocatedGeneDb.generateDb(TaxonomyUniverse.getFly(), "droYak2.other_refseq.txt.gz", CompressionType.GZIP);
		AnalyzeChromatinMarks.addJunctions(junctions, refseq, "Other Refseq", seqParser);
		String[] dirs = new String[]{"Whole_Female", "Whole_Male"};
		for (String sample : dirs){
			AnalyzeChromatinMarks.addJunctions(junctions, sample + "/junctions.bed", sample + " junctions", null);
		}
		AnalyzeChromatinMarks.writeJunctions(junctions, "droYak2.juncs2.txt");
	}
}
