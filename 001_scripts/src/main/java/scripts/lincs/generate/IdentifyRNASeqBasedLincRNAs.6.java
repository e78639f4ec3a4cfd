package scripts.lincs.generate;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.rnaseq.PolyARead;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;
import java.io.IOException;
import java.util.AbstractList;
import java.util.Map;

import scripts.ScriptBase;
import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.lincs.LincUtils;

public class IdentifyRNASeqBasedLincRNAs extends ScriptBase {
  
  /**
   * The version string is the prefix for every per-run file, and all of them are relative to the
   * working directory except the annotation BED. For example, version "merge_v1" reads
   * "merge_v1.bin" and "merge_v1.trans2gene.txt", reads
   * "/home/labs/labuser/shared/ucsctracks/droYak2/merge_v1.annot.bed", and writes
   * "merge_v1.lincs.f1.bed.gz".
   */
  protected void identifyDroYakCandidateLincs(String version, String isoformFile, String[] names, boolean includeReverse) throws IOException {
    
    LocatedGeneDb ensembl = AnalyzeDevelopmentalTFs.loadDroYakGenes();
    
    LocatedGeneDb refseqOther = LocatedGeneDb.generateDb(TaxonomyUniverse.getMedaka(), "droYak2.other_refseq.txt.gz", CompressionType.GZIP);
    // removeNonCoding runs on refseqOther before the join, so this filter reaches only the RefSeq
    // genes and not the ones already in ensembl. Moving it after the join would filter both.
    refseqOther.removeNonCoding(200);
    ensembl.join(refseqOther, "RefSeq Other");
    
    LocatedGeneDb cuffDB = LocatedGeneDb.readBinary(version+".bin");
    // The read map is built from cuffDB itself rather than loaded from a file. It must come after
    // cuffDB is read.
    Map<String, Map<Long, AbstractList<PolyARead>>> reads = buildDummy3PSeq(cuffDB);
    
    // The tracking file is read uncompressed here, and names gives the sample labels for the
    // matrix columns.
    ExtendedDataMatrix expData = LincRNAGenerator.parseCuffDiffTracking(isoformFile, names, cuffDB, CompressionType.UNCOMPRESSED);
    
    Map<String, Map<Long, AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats("droYak2.repeats.nosimple.bin");
    // The trailing numeric arguments are 100, 300, 5f and 0.1f. The droSim1 method uses the same
    // values; the dp3 and cm1 methods differ.
    LincRNAGenerator.identifyCandidateLincs("/home/labs/labuser/shared/ucsctracks/droYak2/"+version+".annot.bed", version+".lincs.f1.bed.gz", expData, ensembl, version+".trans2gene.txt", cuffDB, repeats, reads, true, false, 100, 300, 5f, 0.1f, includeReverse);
  }
  
  protected void identifyDroSimCandidateLincs(String version, String isoformFile, String[] names, boolean includeReverse) throws IOException {
    
    LocatedGeneDb ensembl = AnalyzeDevelopmentalTFs.loadDroSimGenes();
    
    LocatedGeneDb refseqOther = LocatedGeneDb.generateDb(TaxonomyUniverse.getMedaka(), "droSim1.other_refseq.txt.gz", CompressionType.GZIP);
    refseqOther.removeNonCoding(200);
    ensembl.join(refseqOther, "RefSeq Other");
    
    LocatedGeneDb cuffDB = LocatedGeneDb.readBinary(version+".bin");
    Map<String, Map<Long, AbstractList<PolyARead>>> reads = buildDummy3PSeq(cuffDB);
    
    ExtendedDataMatrix expData = LincRNAGenerator.parseCuffDiffTracking(isoformFile, names, cuffDB, CompressionType.UNCOMPRESSED);
    
    Map<String, Map<Long, AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats("droSim1.repeats.nosimple.bin");
    LincRNAGenerator.identifyCandidateLincs("/home/labs/labuser/shared/ucsctracks/droSim1/"+version+".annot.bed", version+".lincs.f1.bed.gz", expData, ensembl, version+".trans2gene.txt", cuffDB, repeats, reads, true, false, 100, 300, 5f, 0.1f, includeReverse);
  }
  
  /**
   * Same steps as the droYak2 and droSim1 methods with dp3 files. The only numeric difference is
   * 1f in place of 5f in the identifyCandidateLincs call.
   */
  protected void identifyDroPseCandidateLincs(String version, String isoformFile, String[] names, boolean includeReverse) throws IOException {
    
    LocatedGeneDb ensembl = AnalyzeDevelopmentalTFs.loadDroPseGenes();
    
    LocatedGeneDb refseqOther = LocatedGeneDb.generateDb(TaxonomyUniverse.getMedaka(), "dp3.other_refseq.txt.gz", CompressionType.GZIP);
    refseqOther.removeNonCoding(200);
    ensembl.join(refseqOther, "RefSeq Other");
    
    LocatedGeneDb cuffDB = LocatedGeneDb.readBinary(version+".bin");
    Map<String, Map<Long, AbstractList<PolyARead>>> reads = buildDummy3PSeq(cuffDB);
    
    ExtendedDataMatrix expData = LincRNAGenerator.parseCuffDiffTracking(isoformFile, names, cuffDB, CompressionType.UNCOMPRESSED);
    
    Map<String, Map<Long, AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats("dp3.repeats.nosimple.bin");
    LincRNAGenerator.identifyCandidateLincs("/home/labs/labuser/shared/ucsctracks/dp3/"+version+".annot.bed", version+".lincs.f1.bed.gz", expData, ensembl, version+".trans2gene.txt", cuffDB, repeats, reads, true, false, 100, 300, 1f, 0.1f, includeReverse);
  }
  
  /**
   * Same steps as the Drosophila methods, with three differences. The elephant shark taxonomy is
   * used. The isoform tracking file is read as GZIP, so it must be gzipped. The
   * identifyCandidateLincs call passes 200 and 2000 where those methods pass 100 and 300.
   */
  protected void identifySharkCandidateLincs(String version, String isoformFile, String[] names, boolean includeReverse) throws IOException {
    
    LocatedGeneDb ensembl = AnalyzeDevelopmentalTFs.loadSharkGenes();
    
    LocatedGeneDb refseqOther = LocatedGeneDb.generateDb(TaxonomyUniverse.getElephantShark(), "cm1.other_refseq.txt.gz", CompressionType.GZIP);
    refseqOther.removeNonCoding(200);
    ensembl.join(refseqOther, "RefSeq Other");
    
    LocatedGeneDb cuffDB = LocatedGeneDb.readBinary(version+".bin");
    Map<String, Map<Long, AbstractList<PolyARead>>> reads = buildDummy3PSeq(cuffDB);
    
    ExtendedDataMatrix expData = LincRNAGenerator.parseCuffDiffTracking(isoformFile, names, cuffDB, CompressionType.GZIP);
    
    Map<String, Map<Long, AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats("cm1.repeats.nosimple.bin");
    LincRNAGenerator.identifyCandidateLincs("/home/labs/labuser/shared/ucsctracks/cm1/"+version+".annot.bed", version+".lincs.f1.bed.gz", expData, ensembl, version+".trans2gene.txt", cuffDB, repeats, reads, true, false, 200, 2000, 5f, 0.1f, includeReverse);
  }
  
  public void analyzeChickenCuffCompare() throws IOException {
    
    LocatedGeneDb ensembl = LocatedGeneDb.readBinary("chicken/gg3.ens66.bin");
    
    String name = "merge_v3";
    String gtfFile = "/Volumes/labuser/shared/data/chicken/rna2/merge_v3/transcripts.gtf";
    LincRNAGenerator.analyzeCuffCompare(gtfFile, CompressionType.UNCOMPRESSED, ensembl, "chicken/"+name, "/Volumes/labuser/shared/ucsctracks/gg3.chrom.sizes");
  }
  
  public void analyzeGalGal4CuffCompare() throws IOException {
    
    LocatedGeneDb ensembl = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getChicken(), "chicken/gg4.ens71.txt");
    
    String name = "gg4.merge_v2";
    String gtfFile = "/Volumes/labuser/shared/data/chicken/rna2/gg4.merge_v2/merged.gtf";
    LincRNAGenerator.analyzeCuffCompare(gtfFile, CompressionType.UNCOMPRESSED, ensembl, "chicken/"+name, "/Volumes/labuser/shared/ucsctracks/gg4/gg4.chrom.sizes");
  }
  
  public void analyzeXenopusCuffCompare() throws IOException {
    
    LocatedGeneDb ensembl = LocatedGeneDb.readBinary("lincs/xenopus/xt3.ens_genes.062012.bin");
    
    String name = "merge_v1";
    String gtfFile = "/Volumes/labuser/shared/data/xenopus/merge_v1/transcripts.gtf";
    LincRNAGenerator.analyzeCuffCompare(gtfFile, CompressionType.UNCOMPRESSED, ensembl, "lincs/xenopus/"+name, "/Volumes/labuser/shared/ucsctracks/xt3/xt3.chrom.sizes");
  }
  
  public void analyzeSticklebackCuffCompare() throws IOException {
    
    LocatedGeneDb ensembl = LocatedGeneDb.generateDb(TaxonomyUniverse.getStickleback(), "lincs/stickleback/ga1.ens_genes.110112.txt");
    // With ensembl built from a plain gene file, removeNonCoding(0) is applied before the db is
    // used as reference. The same pattern appears in the other analyze methods that load genes.
    ensembl.removeNonCoding(0);
    
    String name = "merge_v1";
    String gtfFile = "/Volumes/labuser/shared/data/stickleback/merge_v1/transcripts.gtf.gz";
    LincRNAGenerator.analyzeCuffCompare(gtfFile, CompressionType.GZIP, ensembl, "lincs/stickleback/"+name, "/Volumes/labuser/shared/ucsctracks/ga1/gasAcu1.chrom.sizes");
  }
  
  /**
   * The trailing slash is needed because callers append a species key with no separator in
   * between.
   */
  public static String getTrackRoot() {
    return "/home/labs/labuser/shared/ucsctracks/";
  }
  
  /**
   * specName serves as both the species lookup key and the track directory name. For example,
   * "ot2" with version "merge_v1" reads "merge_v1/merged.gtf", writes under the name "merge_v1",
   * and uses "/home/labs/labuser/shared/ucsctracks/ot2/ot2.chrom.sizes".
   */
  public void processCuffMerge(String specName, String version) throws IOException {
    Species species = AnalyzeDevelopmentalTFs.getSpeciesByKey(specName);
    
    LocatedGeneDb ensembl = AnalyzeDevelopmentalTFs.loadGenes(species);
    ensembl.removeNonCoding(0);
    
    String gtfFile = version+"/merged.gtf";
    processCuffMerge(gtfFile, ensembl, version,getTrackRoot()+specName+"/"+specName+".chrom.sizes");
  }
  
  /**
   * The reference genes are always read as human, whatever the file.
   */
  public void processCuffMergePLAR(String outPath, String name, String gtfFile, String ensFile, String chromSizesFile) throws IOException {
    
    LocatedGeneDb ensembl = null;
    // Any ensFile containing ".bed" anywhere is taken as BED, including "genes.bed.gz" or a
    // directory named "x.bed/". Everything else goes through the Ensembl parser. A null ensFile
    // throws here.
    if (ensFile.indexOf(".bed")>-1) {
      System.out.println("Reading BED file "+ensFile+"...");
      ensembl = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), ensFile);
    }else{
      System.out.println("Reading ENSEMBL file "+ensFile+"...");
      ensembl = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getHuman(), ensFile);
    }
    
    // outPath and name are joined with no separator, so outPath needs its own trailing slash:
    // "out/" + "v1" gives "out/v1", while "out" + "v1" gives "outv1".
    processCuffMerge(gtfFile, ensembl, outPath+name, chromSizesFile);
  }
  
  /**
   * The GTF is always read uncompressed, so a gzipped merged.gtf cannot be passed through this
   * method.
   */
  public void processCuffMerge(String gtfFile, LocatedGeneDb ensembl, String name, String chromSizesFile) throws IOException {
    System.out.println("Processing "+gtfFile+"...");
    LincRNAGenerator.analyzeCuffCompare(gtfFile, CompressionType.UNCOMPRESSED, ensembl, name, chromSizesFile);
  }
  
  public void analyzeTilapiaCuffCompare() throws IOException {
    
    LocatedGeneDb ensembl = AnalyzeDevelopmentalTFs.loadTilapiaGenes();
    ensembl.removeNonCoding(0);
    
    String name = "merge_v1";
    String gtfFile = "merge_v1/merged.gtf";
    LincRNAGenerator.analyzeCuffCompare(gtfFile, CompressionType.UNCOMPRESSED, ensembl, name, "/home/labs/labuser/shared/ucsctracks/ot2/ot2.chrom.sizes");
  }
  
  public void analyzeSharkCuffCompare() throws IOException {
    
    LocatedGeneDb ensembl = AnalyzeDevelopmentalTFs.loadSharkGenes();
    ensembl.removeNonCoding(0);
    
    String name = "merge_v1";
    String gtfFile = "/Volumes/labuser/shared-1/data/shark/merge_v1/merged.gtf";
    LincRNAGenerator.analyzeCuffCompare(gtfFile, CompressionType.UNCOMPRESSED, ensembl, "lincs/shark/"+name, "/Volumes/labuser/shared-1/ucsctracks/cm1/cm1.chrom.sizes");
  }
  
  public void analyzeMedakaCuffCompare() throws IOException {
    
    LocatedGeneDb ensembl = AnalyzeDevelopmentalTFs.loadMedakaGenes();
    ensembl.removeNonCoding(0);
    
    String name = "merge_v1";
    String gtfFile = "/Volumes/labuser/shared/data/medaka/merge_v1/merged.gtf.gz";
    LincRNAGenerator.analyzeCuffCompare(gtfFile, CompressionType.GZIP, ensembl, "lincs/medaka/"+name, "/Volumes/labuser/shared/ucsctracks/ol2/ol2.chrom.sizes");
  }
  
  public void analyzeFuguCuffCompare() throws IOException {
    
    LocatedGeneDb ensembl = AnalyzeDevelopmentalTFs.loadFuguGenes();
    ensembl.removeNonCoding(0);
    
    String name = "merge_v1";
    String gtfFile = "/Volumes/labuser/shared/data/fugu/merge_v1/merged.gtf";
    LincRNAGenerator.analyzeCuffCompare(gtfFile, CompressionType.UNCOMPRESSED, ensembl, "lincs/fugu/"+name, "/Volumes/labuser/shared/ucsctracks/fr3/fr3.chrom.sizes");
  }
  
  public void analyzeDogCuffCompare() throws IOException {
    
    LocatedGeneDb ensembl = LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "lincs/dog/cf3.ens_genes.110112.txt");
    LocatedGeneDb refseq = LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "lincs/dog/cf3.refseq_genes.110112.txt");
    // Unlike the Drosophila methods, the join comes first here, so removeNonCoding(0) applies to
    // the combined Ensembl and RefSeq set.
    ensembl.join(refseq);
    ensembl.removeNonCoding(0);
    
    String name = "merge_v1";
    String gtfFile = "/Volumes/labuser/shared/data/dog/merge_v1/transcripts.gtf";
    LincRNAGenerator.analyzeCuffCompare(gtfFile, CompressionType.UNCOMPRESSED, ensembl, "lincs/dog/"+name, "/Volumes/labuser/shared/ucsctracks/cf3/cf3.chrom.sizes");
  }
  
  public void analyzeOpossumCuffCompare() throws IOException {
    
    String name = "merge_v1";
    String gtfFile = "/Volumes/labuser/shared/data/opossum/merge_v1/transcripts.gtf";
    // A db built from the species alone is passed, with no gene file loaded into it. The same
    // holds for the lizard, rabbit, zebrafish, mouse and human methods below.
    LincRNAGenerator.analyzeCuffCompare(gtfFile, CompressionType.UNCOMPRESSED, new LocatedGeneDb(TaxonomyUniverse.getOpossum()), "lincs/opossum/"+name, "/Volumes/labuser/shared/ucsctracks/md5/md5.chrom.sizes");
  }
  
  public void analyzeLizardCuffCompare() throws IOException {
    
    String name = "merge_v1";
    String gtfFile = "/Volumes/labuser/shared/data/lizard/merge_v1/transcripts.gtf";
    LincRNAGenerator.analyzeCuffCompare(gtfFile, CompressionType.UNCOMPRESSED, new LocatedGeneDb(TaxonomyUniverse.getLizard()), "lincs/lizard/"+name, "/Volumes/labuser/shared/ucsctracks/ac2/ac2.chrom.sizes");
  }
  
  public void analyzeRabbitCuffCompare() throws IOException {
    
    String name = "merge_v1";
    String gtfFile = "/Volumes/labuser/shared/data/rabbit/merge_v1/transcripts.gtf";
    LincRNAGenerator.analyzeCuffCompare(gtfFile, CompressionType.UNCOMPRESSED, new LocatedGeneDb(TaxonomyUniverse.getRabbit()), "lincs/rabbit/"+name, "/Volumes/labuser/shared/ucsctracks/oc2/oc2.chrom.sizes");
  }
  
  public void analyzeZebrafishCuffCompare() throws IOException {
    
    String name = "merge_v1";
    String gtfFile = "/Volumes/labuser/shared/data/zf/Zv9_development_combined.gtf";
    // The FASTA index is passed where the other methods pass a chrom.sizes file. Its first two
    // columns, name and length, have the same layout.
    LincRNAGenerator.analyzeCuffCompare(gtfFile, CompressionType.UNCOMPRESSED, new LocatedGeneDb(TaxonomyUniverse.getRabbit()), "zf/"+name, "/Volumes/labuser/shared/ucsctracks/dr7/danRer7.fa.fai");
  }
  
  public void analyzeMouseCuffCompare() throws IOException {
    
    String name = "merge_v1";
    String gtfFile = "/Volumes/labuser/shared/data/mouse/"+name+"/merged.gtf";
    LincRNAGenerator.analyzeCuffCompare(gtfFile, CompressionType.UNCOMPRESSED, new LocatedGeneDb(TaxonomyUniverse.getArmadillo()), "lincs/mouse/"+name, "/Volumes/labuser/shared/ucsctracks/mm9.chrom.sizes");
  }
  
  public void analyzeHumanCuffCompare() throws IOException {
    
    String name = "Aldema_v1";
    String gtfFile = "/Volumes/labuser/shared-1/data/human/Aldema_RNAseq/"+name+"/merged.gtf";
    // Output goes to "lincs/Aldema_v1", with no species subdirectory unlike the other methods.
    LincRNAGenerator.analyzeCuffCompare(gtfFile, CompressionType.UNCOMPRESSED, new LocatedGeneDb(TaxonomyUniverse.getArmadillo()), "lincs/"+name, "/Volumes/labuser/shared-1/ucsctracks/hg19.chrom.sizes");
  }
  
  
  public void parseXenopusCodingPredictorOutputs() throws IOException {
    throw new Error("Unresolved compilation problem: \n\tThe method parseCodingPredictorOutputs(String, String, String, String, String, String, int[], int, boolean) in the type LincRNAGenerator is not applicable for the arguments (String, String, String, String, String, String, int[])\n");
  }
  
  public void parseZebrafishCodingPredictorOutputs() throws IOException {
    throw new Error("Unresolved compilation problem: \n\tThe method parseCodingPredictorOutputs(String, String, String, String, String, String, int[], int, boolean) in the type LincRNAGenerator is not applicable for the arguments (String, String, String, String, String, String, int[])\n");
  }
  
  public void parseSticklebackCodingPredictorOutputs() throws IOException {
    throw new Error("Unresolved compilation problem: \n\tThe method parseCodingPredictorOutputs(String, String, String, String, String, String, int[], int, boolean) in the type LincRNAGenerator is not applicable for the arguments (String, String, String, String, String, String, int[])\n");
  }
  
  public void parseMouseCodingPredictorOutputs() throws IOException {
    throw new Error("Unresolved compilation problem: \n\tThe method parseCodingPredictorOutputs(String, String, String, String, String, String, int[], int, boolean) in the type LincRNAGenerator is not applicable for the arguments (String, String, String, String, String, String, int[])\n");
  }
  
  public void parseTilapiaCodingPredictorOutputs() throws IOException {
    throw new Error("Unresolved compilation problem: \n\tThe method parseCodingPredictorOutputs(String, String, String, String, String, String, int[], int, boolean) in the type LincRNAGenerator is not applicable for the arguments (String, String, String, String, String, String, int[])\n");
  }
  
  public void parseMedakaCodingPredictorOutputs() throws IOException {
    throw new Error("Unresolved compilation problem: \n\tThe method parseCodingPredictorOutputs(String, String, String, String, String, String, int[], int, boolean) in the type LincRNAGenerator is not applicable for the arguments (String, String, String, String, String, String, int[])\n");
  }
  
  public void parseSharkCodingPredictorOutputs() throws IOException {
    throw new Error("Unresolved compilation problem: \n\tThe method parseCodingPredictorOutputs(String, String, String, String, String, String, int[], int, boolean) in the type LincRNAGenerator is not applicable for the arguments (String, String, String, String, String, String, int[])\n");
  }
  
  
  public void parseHumanCodingPredictorOutputs() throws IOException {
    throw new Error("Unresolved compilation problem: \n\tThe method parseCodingPredictorOutputs(String, String, String, String, String, String, int[], int, boolean) in the type LincRNAGenerator is not applicable for the arguments (String, String, String, String, String, String, int[])\n");
  }
  
  
  public void parseDogCodingPredictorOutputs() throws IOException {
    throw new Error("Unresolved compilation problem: \n\tThe method parseCodingPredictorOutputs(String, String, String, String, String, String, int[], int, boolean) in the type LincRNAGenerator is not applicable for the arguments (String, String, String, String, String, String, int[])\n");
  }
}
