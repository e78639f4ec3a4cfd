package scripts.lincs.generate;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.MatrixDataMerger;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.rnaseq.PolyARead;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;
import java.io.IOException;
import java.util.AbstractList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;
import scripts.lincs.Analyze3PSeq;
import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.lincs.LincUtils;

/*
 * Identifies candidate lincRNAs from RNA-seq data.
 */
public class IdentifyRNASeqBasedLincRNAs extends ScriptBase {
	
	/**
	 * This loads the human manual list from a fixed shared file, choosing the /Volumes or /home
	 * copy by operating system.
	 */
	public static LocatedGeneDb loadHumanManual() throws IOException {
		LocatedGeneDb lincManual = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		
		String filename = null;
		if (AnalyzeDevelopmentalTFs.isMac()) 
			filename = "/Volumes/examplelab/shared/data/manuals/hg19.manual.proper.txt";
		else 
			filename = "/home/labs/examplelab/shared/data/manuals/hg19.manual.proper.txt";
		
		for (String[] manLoc : OutputUtilities.readStringTable(filename, false) ) {
			// Rows with fewer than two columns are skipped without error, so a malformed line
			// drops its locus instead of failing the whole load.
			if (manLoc.length >= 2) {
				// Commas, double quotes and spaces are stripped before parsing, so a cell written
				// as "1,000" is read as "1000". Every manual entry is given the '+' strand.
				GenePositionInfo loc = new GenePositionInfo(manLoc[0].trim().replace(",", "").replace("\"","").replace(" ",""),'+');
				// The second column serves as ID, name and symbol alike, and the locus becomes a
				// single exon spanning its full start to end.
				lincManual.addGene(loc.getChromosome(), manLoc[1],loc.getStart(), loc.getEnd(), '+', manLoc[1], manLoc[1], -1, -1, LincUtils.buildSingleExon(loc.getStart(), loc.getEnd()), null);
			}
		}
		return (lincManual);
	}
	
	public static LocatedGeneDb loadZebrafishManual() throws IOException {
		LocatedGeneDb lincManual = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		
		String filename = null;
		// Windows takes the /Volumes path here, as Mac does. Only other systems use the /home
		// path.
		if (AnalyzeDevelopmentalTFs.isMac() || AnalyzeDevelopmentalTFs.isWinOS()) 
			filename = "/Volumes/examplelab/shared/data/manuals/dr7.manual.proper.txt";
		else 
			filename = "/home/labs/examplelab/shared/data/manuals/dr7.manual.proper.txt";
		
		for (String[] manLoc : OutputUtilities.readStringTable(filename, true) ) {
			if (manLoc.length >= 2) {
				GenePositionInfo loc = new GenePositionInfo(manLoc[0].trim().replace(",", "").replace("\"","").replace(" ",""),'+');
				lincManual.addGene(loc.getChromosome(), manLoc[1],loc.getStart(), loc.getEnd(), '+', manLoc[1], manLoc[1], -1, -1, LincUtils.buildSingleExon(loc.getStart(), loc.getEnd()), null);
				}
		}
		return (lincManual);
	}
	
	public static LocatedGeneDb loadMouseManual() throws IOException {
		LocatedGeneDb lincManual = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		
		String filename = null;
		if (AnalyzeDevelopmentalTFs.isMac()) 
			filename = "/Volumes/examplelab/shared/data/manuals/mm9.manual.proper.txt";
		else 
			filename = "/home/labs/examplelab/shared/data/manuals/mm9.manual.proper.txt";
		
		for (String[] manLoc : OutputUtilities.readStringTable(filename, true) ) {
			if (manLoc.length >= 2) {
				GenePositionInfo loc = new GenePositionInfo(manLoc[0].trim().replace(",", "").replace("\"","").replace(" ",""),'+');
				lincManual.addGene(loc.getChromosome(), manLoc[1],loc.getStart(), loc.getEnd(), '+', manLoc[1],  manLoc[1], -1, -1, LincUtils.buildSingleExon(loc.getStart(), loc.getEnd()), null);
			}
		}
		return (lincManual);
	}

	/**
	 * This returns an empty db, never null, so callers can handle dog the same way as species that
	 * have a list.
	 */
	public static LocatedGeneDb loadDogManual() throws IOException {
		LocatedGeneDb lincManual = new LocatedGeneDb(TaxonomyUniverse.getDog());
		
		///////////////////////////////////
		// 		Manual list is not available for dog 
		///////////////////////////////////
		return (lincManual);
	}
	
	public static LocatedGeneDb loadSticklebackManual() throws IOException {
		LocatedGeneDb lincManual = new LocatedGeneDb(TaxonomyUniverse.getStickleback());
		
		String filename = null;
		if (AnalyzeDevelopmentalTFs.isMac()) 
			filename = "/Volumes/examplelab/shared/data/manuals/ga1.manual.txt";
		else 
			filename = "/home/labs/examplelab/shared/data/manuals/ga1.manual.txt";
		
		for (String[] manLoc : OutputUtilities.readStringTable(filename, false) ) {
			if (manLoc.length >= 2) {
				GenePositionInfo loc = new GenePositionInfo(manLoc[0].trim().replace(",", "").replace("\"","").replace(" ",""),'+');
				lincManual.addGene(loc.getChromosome(), manLoc[1],loc.getStart(), loc.getEnd(), '+', manLoc[1], manLoc[1], -1, -1, LincUtils.buildSingleExon(loc.getStart(), loc.getEnd()), null);
			}
		}
		return (lincManual);
	}

	/**
	 * This returns an empty db, never null, just as the dog loader does.
	 */
	public static LocatedGeneDb loadOpossumManual() throws IOException {
		LocatedGeneDb lincManual = new LocatedGeneDb(TaxonomyUniverse.getOpossum());
		
		///////////////////////////////////
		// 		Manual list is not available for opossum 
		///////////////////////////////////
		return (lincManual);
	}
	
	
		
	public void identifyChickenCandidateLincs(boolean includeReverse) throws IOException {
		String cuffDiffName = "merge_v3";
		String name = "merge_v3_all3p";
		 
		LocatedGeneDb cuffDB = LocatedGeneDb.readBinary("chicken/" + cuffDiffName +".bin");
		// cuffDB must be read first because parsing takes it as input. The sixteen names label the
		// sample columns.
		ExtendedDataMatrix expData = LincRNAGenerator.parseCuffDiffTracking("/Volumes/examplelab/shared/data/chicken/rna2/merge_v3/cuffdiff/isoforms.fpkm_tracking", new String[] {"Brain","Colon","Heart","Kidney","Liver","Lung","Muscle","Spleen","Testis","HH4","HH11","HH14","HH21","HH25","HH32","HH36"}, cuffDB, CompressionType.UNCOMPRESSED);
		
		LocatedGeneDb ensembl = LocatedGeneDb.readBinary("chicken/gg3.ens66.bin");
		Set<String> dubious = identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadChickenGenes(), "chicken/gg3.ens70.ensData1.txt", "chicken/gg3.ens70.ensData2.txt");
		// Dubious IDs are removed before RefSeq and the other sets are joined in, so only the
		// Ensembl entries present at this point are filtered.
		ensembl.removeAllIDs(dubious);
		LocatedGeneDb refseqGenes = LocatedGeneDb.readBinary("chicken/gg3.refseq_genes.062212.bin");
        ensembl.join(refseqGenes);
        LocatedGeneDb refseqOther = LocatedGeneDb.readBinary("chicken/gg3.refseq_other.062212.bin");
    	// This filter runs before the join, so only what survives removeNonCoding is merged into
    	// the annotation.
    	refseqOther.removeNonCoding(200);
    	LocatedGeneDb humanProteins = LocatedGeneDb.readBinary("chicken/gg3.human_proteins.062012.bin");
    	ensembl.join(refseqOther,"RefSeq Other");
    	ensembl.join(humanProteins,"HumanBlast");
    	
		// Every loadPolyAFromBed call adds into this one map, so identifyCandidateLincs sees the
		// reads of all listed files together.
		Map<String,Map<Long,AbstractList<PolyARead>>> reads = new HashMap<String,Map<Long,AbstractList<PolyARead>>>();
    	Analyze3PSeq.loadPolyAFromBed("chicken/HH11_3PSeq.bed.gz", reads, CompressionType.GZIP);
    	Analyze3PSeq.loadPolyAFromBed("chicken/HH14_3PSeq.bed.gz", reads, CompressionType.GZIP);
    	Analyze3PSeq.loadPolyAFromBed("chicken/HH21_3PSeq.bed.gz", reads, CompressionType.GZIP);
    	Analyze3PSeq.loadPolyAFromBed("chicken/HH25_3PSeq.bed.gz", reads, CompressionType.GZIP);
    	Analyze3PSeq.loadPolyAFromBed("chicken/HH32_3PSeq.bed.gz", reads, CompressionType.GZIP);
    	Analyze3PSeq.loadPolyAFromBed("chicken/HH36_3PSeq.bed.gz", reads, CompressionType.GZIP);
		Map<String,Map<Long,AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats("gg3.repeats.nosimple.bin");
		
		// Unlike the other species, the two single-exon arguments here are 200 and 0.1f. Both the
		// annotation and output paths are absolute.
		LincRNAGenerator.identifyCandidateLincs("/Volumes/examplelab/shared/ucsctracks/gg3/gg3." + name + ".annot.bed", "/Volumes/examplelab/shared/ucsctracks/gg3/gg3." + name + ".lincs.f1.bed.gz",  expData, ensembl, "chicken/" + cuffDiffName +".trans2gene.txt", cuffDB,  repeats, reads, true, true, 200, 200, 0.1f, 0.1f, includeReverse);
	}
	
	public void identifyRhesusCandidateLincs(String version, String isoformsFile, String[] names, boolean includeReverse) throws IOException {
		LocatedGeneDb cuffDB = LocatedGeneDb.readBinary(version +".bin");
		ExtendedDataMatrix expData = LincRNAGenerator.parseCuffDiffTracking(isoformsFile, names, cuffDB, CompressionType.UNCOMPRESSED);

		LocatedGeneDb ensembl = LocatedGeneDb.readBinary("rm2.ens75.bin");
        Set<String> dubious = identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadChickenGenes(), "rm3.ens75.ensData1.txt", "rm3.ens75.ensData2.txt");
		ensembl.removeAllIDs(dubious);
        LocatedGeneDb refseqGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getRhesus(), "rm3.refseq_genes.txt.gz",CompressionType.GZIP);
        ensembl.join(refseqGenes);
        LocatedGeneDb refseqOther = LocatedGeneDb.generateDb(TaxonomyUniverse.getRhesus(), "rm3.other_refseq.txt.gz",CompressionType.GZIP);
		refseqOther.removeNonCoding(200);

    	ensembl.join(refseqOther,"RefSeq Other");
    	
		// No 3P-seq files are read here. The reads map is built from cuffDB by buildDummy3PSeq
		// instead.
		Map<String,Map<Long,AbstractList<PolyARead>>> reads = buildDummy3PSeq(cuffDB);
		Map<String,Map<Long,AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats("rm3.repeats.nosimple.bin");
		
		// The output track is written relative to the working directory, while the annotation path
		// is absolute.
		LincRNAGenerator.identifyCandidateLincs("/home/labs/examplelab/shared/ucsctracks/rm3/"+ version +".annot.bed", version +".lincs.f1.bed.gz",  expData, ensembl, version +".trans2gene.txt", cuffDB,  repeats, reads, true, true,  200, 2000, 5f, 0.1f, includeReverse);
	}
	
	public void identifySheepCandidateLincs(String version, String isoformsFile, String[] names, boolean includeReverse) throws IOException {
		LocatedGeneDb cuffDB = LocatedGeneDb.readBinary(version +".bin");
		ExtendedDataMatrix expData = LincRNAGenerator.parseCuffDiffTracking(isoformsFile, names, cuffDB, CompressionType.UNCOMPRESSED);

		LocatedGeneDb ensembl = AnalyzeDevelopmentalTFs.loadSheepGenes();
        Set<String> dubious = identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadSheepGenes(), "oa3.ens75.ensData1.txt", "oa3.ens75.ensData2.txt");
		ensembl.removeAllIDs(dubious);
        LocatedGeneDb refseqGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getSheep(), "oa3.refseq_genes.txt.gz",CompressionType.GZIP);
        ensembl.join(refseqGenes);
        LocatedGeneDb refseqOther = LocatedGeneDb.generateDb(TaxonomyUniverse.getRhesus(), "oa3.other_refseq.txt.gz",CompressionType.GZIP);
		refseqOther.removeNonCoding(200);

    	ensembl.join(refseqOther,"RefSeq Other");
    	
		Map<String,Map<Long,AbstractList<PolyARead>>> reads = buildDummy3PSeq(cuffDB);
		Map<String,Map<Long,AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats("oa3.repeats.nosimple.bin");
		
		LincRNAGenerator.identifyCandidateLincs("/home/labs/examplelab/shared/ucsctracks/oa3/"+ version +".annot.bed", version +".lincs.f1.bed.gz",  expData, ensembl, version +".trans2gene.txt", cuffDB,  repeats, reads, true, true,  200, 2000, 5f, 0.1f, includeReverse);
	}
	
	public void identifyGalGal4CandidateLincs(String version, String isoformsFile, String[] names, boolean includeReverse) throws IOException {
		// A version name containing "no3p" turns off the 3P-seq requirement. The 3P-seq files are
		// still loaded and passed on either way.
		boolean require3PSupport = true;
		if (version.indexOf("no3p") > -1)
			require3PSupport = false;
		
		LocatedGeneDb cuffDB = LocatedGeneDb.readBinary(version +".bin");
		ExtendedDataMatrix expData = LincRNAGenerator.parseCuffDiffTracking(isoformsFile, names, cuffDB, CompressionType.UNCOMPRESSED);
		
		LocatedGeneDb ensembl = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getChicken(), "gg4.ens75.txt");
        Set<String> dubious = identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadChickenGenes(), "gg4.ens75.ensData1.txt", "gg4.ens75.ensData2.txt");
		ensembl.removeAllIDs(dubious);
        LocatedGeneDb refseqGenes = LocatedGeneDb.readBinary("gg4.refseq_genes.072712.bin");
        ensembl.join(refseqGenes);
        LocatedGeneDb refseqOther = LocatedGeneDb.generateDb(TaxonomyUniverse.getChicken(), "gg4.refseq_other.txt.gz",CompressionType.GZIP);
		refseqOther.removeNonCoding(200);
    	ensembl.join(refseqOther,"RefSeq Other");
    	
		Map<String,Map<Long,AbstractList<PolyARead>>> reads = new HashMap<String,Map<Long,AbstractList<PolyARead>>>();
    	Analyze3PSeq.loadPolyAFromBed("gg4.HH11_3PSeq.bed.gz", reads, CompressionType.GZIP);
    	Analyze3PSeq.loadPolyAFromBed("gg4.HH14_3PSeq.bed.gz", reads, CompressionType.GZIP);
    	Analyze3PSeq.loadPolyAFromBed("gg4.HH21_3PSeq.bed.gz", reads, CompressionType.GZIP);
    	Analyze3PSeq.loadPolyAFromBed("gg4.HH25_3PSeq.bed.gz", reads, CompressionType.GZIP);
    	Analyze3PSeq.loadPolyAFromBed("gg4.HH32_3PSeq.bed.gz", reads, CompressionType.GZIP);
    	Analyze3PSeq.loadPolyAFromBed("gg4.HH36_3PSeq.bed.gz", reads, CompressionType.GZIP);
    	
    	// A version name containing "allsingle" switches the two single-exon arguments from 2000
    	// and 5f to 200 and 0.1f. Any other name keeps 2000 and 5f.
    	int singleExonLen = version.indexOf("allsingle") > -1 ? 200 : 2000;
    	float singleExonExp = version.indexOf("allsingle") > -1 ? 0.1f : 5f;
    	
		Map<String,Map<Long,AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats("gg4.repeats.nosimple.bin");
		// getTrackRoot() supplies the track directory here instead of a fixed path.
		LincRNAGenerator.identifyCandidateLincs(getTrackRoot() + "gg4/" + version +".annot.bed", version +".lincs.f1.bed.gz",  expData, ensembl, version +".trans2gene.txt", cuffDB,  repeats, reads, true, require3PSupport, 200, singleExonLen, singleExonExp, 0.1f, includeReverse);
	}
	
	public void identifyZebrafishCandidateLincs(String version, String[] isoformFiles, String[][] names,boolean includeReverse) throws IOException {
		LocatedGeneDb cuffDB = LocatedGeneDb.readBinary(version +".bin");


		MatrixDataMerger mdm = new MatrixDataMerger();
		ExtendedDataMatrix[] subMats = new ExtendedDataMatrix[isoformFiles.length];
		// names[ind] gives the column names for isoformFiles[ind]. If names has fewer rows than
		// isoformFiles has entries, the loop throws ArrayIndexOutOfBoundsException.
		for (int ind=0; ind < isoformFiles.length; ind++) {
			subMats[ind] = LincRNAGenerator.parseCuffDiffTracking(isoformFiles[ind], names[ind], cuffDB, CompressionType.UNCOMPRESSED);
		}
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// Each file is parsed on its own against the same cuffDB, and the parts are then merged
		// into one matrix.
		mdm.merge(subMats, expData, 0, false);
				
		LocatedGeneDb ensembl = LocatedGeneDb.readBinary("dr7.ens75.bin");
        // The dubious set is computed from this same Ensembl db before its IDs are removed from
        // it.
        Set<String> dubious = identifyDubiousEnsemblGenes(ensembl, "dr7.ens75.ensData1.txt", "dr7.ens75.ensData2.txt");
		ensembl.removeAllIDs(dubious);
        LocatedGeneDb refseqGenes = LocatedGeneDb.readBinary("dr7.refseq_genes.bin");
        ensembl.join(refseqGenes);
        LocatedGeneDb refseqOther = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), "dr7.other_refseq.txt.gz",CompressionType.GZIP);
		refseqOther.removeNonCoding(200);
    	LocatedGeneDb humanProteins = LocatedGeneDb.readBinary("dr7.human_genes.bin");
    	ensembl.join(refseqOther,"RefSeq Other");
    	ensembl.join(humanProteins,"HumanBlast");
    	
		Map<String,Map<Long,AbstractList<PolyARead>>> reads = new HashMap<String,Map<Long,AbstractList<PolyARead>>>();
    	Analyze3PSeq.loadPolyAFromBed("3pseq/1cell_3pseq.bed.gz", reads, CompressionType.GZIP);
    	Analyze3PSeq.loadPolyAFromBed("3pseq/4hpf_3pseq.bed.gz", reads, CompressionType.GZIP);
    	Analyze3PSeq.loadPolyAFromBed("3pseq/2hr_all.bed.gz", reads, CompressionType.GZIP);
    	Analyze3PSeq.loadPolyAFromBed("3pseq/6hr.bed.gz", reads, CompressionType.GZIP);
    	Analyze3PSeq.loadPolyAFromBed("3pseq/24h_pA.bed.gz", reads, CompressionType.GZIP);
    	Analyze3PSeq.loadPolyAFromBed("3pseq/72h_pA.bed.gz", reads, CompressionType.GZIP);
    	Analyze3PSeq.loadPolyAFromBed("3pseq/Adult_pA.bed.gz", reads, CompressionType.GZIP);
    	Analyze3PSeq.loadPolyAFromBed("3pseq/ovary.bed.gz", reads, CompressionType.GZIP);
    	Analyze3PSeq.loadPolyAFromBed("3pseq/brain.bed.gz", reads, CompressionType.GZIP);
    	Analyze3PSeq.loadPolyAFromBed("3pseq/testis.bed.gz", reads, CompressionType.GZIP);    	
    	
    	// This is the same "allsingle" switch as in the gg4 method: 200 and 0.1f if present,
    	// otherwise 2000 and 5f.
    	int singleExonLen = version.indexOf("allsingle") > -1 ? 200 : 2000;
    	float singleExonExp = version.indexOf("allsingle") > -1 ? 0.1f : 5f;
		
		Map<String,Map<Long,AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats("dr7.repeats.nosimple.bin");
		LincRNAGenerator.identifyCandidateLincs("/home/labs/examplelab/shared/ucsctracks/dr7/"+ version + ".annot.bed", version +".lincs.f1.bed.gz",  expData, ensembl, version +".trans2gene.txt", cuffDB,  repeats, reads, true, true, 200, singleExonLen, singleExonExp, 0.1f, includeReverse);
	}
}
