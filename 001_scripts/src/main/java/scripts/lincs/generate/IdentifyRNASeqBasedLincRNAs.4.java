package scripts.lincs.generate;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.rnaseq.PolyARead;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.sequence.TwoBitParser;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.File;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;
import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.lincs.LincUtils;
import scripts.zf.AnalyzeChromatinMarks;

/**
 * Scripts for collecting splice junctions per genome, printing cluster job commands, and running
 * lincRNA candidate identification and sequence analysis steps.
 */
public class IdentifyRNASeqBasedLincRNAs extends ScriptBase {


    public void collectDroSim1Junctions() throws IOException
    {
        File f = new File("droSim1.2bit");
        TwoBitParser tbp = null;
        // If the 2bit genome cannot be opened, the trace is printed and the method returns before
        // any junction file is written.
        try {
            tbp = new TwoBitParser(f);
        }
        catch(Exception exp)
        {
            exp.printStackTrace();
            return;
        }
        // Junctions are keyed by chromosome, then strand, then one coordinate, holding a set of
        // partner coordinates. A junction reported by several sources is therefore stored once.
        Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();
        LocatedGeneDb ensembl = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getFly(), "droSim1.ens22.txt");
        // Annotation-derived junctions are given the genome parser. Sample junction BED files
        // below are given null instead.
        AnalyzeChromatinMarks.addJunctions(juncs, ensembl, "Ensembl", tbp);
        ensembl.writeGTF("droSim1.ens22.gtf");
        AnalyzeChromatinMarks.addJunctions(juncs, LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getFly(), "droSim1.spliced_ests.txt.gz", OutputUtilities.CompressionType.GZIP, false, true, false), "SplicedESTs", tbp);
        LocatedGeneDb refseqOther = LocatedGeneDb.generateDb(TaxonomyUniverse.getFly(), "droSim1.other_refseq.txt.gz", OutputUtilities.CompressionType.GZIP);
        AnalyzeChromatinMarks.addJunctions(juncs, refseqOther, "Other Refseq", tbp);
        String[] samples = {"Female_Carcass_min_Reproductive_Tract", "Male_Carcass_min_Reproductive_Tract", "Ovaries_and_Reproductive_Tract", "Whole_Femal_011", "Whole_Female", "Whole_Male_011", "Whole_Male"};
        for (String sample: samples)
            AnalyzeChromatinMarks.addJunctions(juncs, sample+"/junctions.bed", sample+" junctions", null);
        // The file is written only after every annotation and sample source has been merged into
        // juncs.
        AnalyzeChromatinMarks.writeJunctions(juncs, "droSim1.juncs2.txt");
    }
    
    public void collectRhesusJunctions() throws IOException
    {
        File f = new File("sequence/rheMac3.2bit");
        TwoBitParser tbp = null;
        // If the 2bit genome cannot be opened, the method returns without writing any output.
        try {
            tbp = new TwoBitParser(f);
        }
        catch(Exception exp)
        {
            exp.printStackTrace();
            return;
        }
        Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();
        AnalyzeChromatinMarks.addJunctions(juncs, LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "rm3.refseq_genes.txt.gz", OutputUtilities.CompressionType.GZIP), "RefSeq", tbp);
        AnalyzeChromatinMarks.addJunctions(juncs, LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getHuman(), "rm3.mrnas.txt", OutputUtilities.CompressionType.UNCOMPRESSED, false, true, false), "mRNA", tbp);
        AnalyzeChromatinMarks.addJunctions(juncs, LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getHuman(), "rm3.sliced_ests.txt", OutputUtilities.CompressionType.UNCOMPRESSED, false, true, false), "Spliced ESTs", tbp);
        String[] samples = new String[]{"Adipose_SRP009818","Colon_SRP016501","Kidney_SRP017517","Lung_SRP016501","SkeletalMuscle_SRP016501","Heart_SRP016501","Lung_SRP017517","Spleen_SRP016501","Brain_SRP016501","Heart_SRP017517","Liver_SRP009818","PrefrontalCortex_SRP009818","Testis_SRP009818","Cerebellum_SRP017517","Kidney_SRP016501","Liver_SRP016501","SkeletalMuscle_SRP009818","Testis_SRP016501"};
        for (String sample: samples)
            AnalyzeChromatinMarks.addJunctions(juncs, sample+"/junctions.bed", sample+" junctions", null);
        AnalyzeChromatinMarks.writeJunctions(juncs, "rm1.juncs2.txt");
    }

    public void collectSheepJunctions() throws IOException
    {
        File f = new File("sequence/oviAri3.2bit");
        TwoBitParser tbp = null;
        // If the 2bit genome cannot be opened, the method returns without writing any output.
        try {
            tbp = new TwoBitParser(f);
        }
        catch(Exception exp)
        {
            exp.printStackTrace();
            return;
        }
        Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();
        AnalyzeChromatinMarks.addJunctions(juncs, LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "oa3.refseq_genes.txt.gz", OutputUtilities.CompressionType.GZIP), "RefSeq", tbp);
        AnalyzeChromatinMarks.addJunctions(juncs, LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "oa3.ens_genes.txt.gz", OutputUtilities.CompressionType.GZIP), "Ensembl", tbp);
        AnalyzeChromatinMarks.addJunctions(juncs, LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "oa3.ens75.bed.gz", true, OutputUtilities.CompressionType.GZIP, "\t"), "Ensembl 75", tbp);
        AnalyzeChromatinMarks.addJunctions(juncs, LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getHuman(), "oa3.mrna.txt.gz", OutputUtilities.CompressionType.GZIP, false, true, false), "mRNA", tbp);
        AnalyzeChromatinMarks.addJunctions(juncs, LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getHuman(), "oa3.spliced_ests.txt.gz", OutputUtilities.CompressionType.GZIP, false, true, false), "Spliced ESTs", tbp);
        String[] samples = new String[]{"Brain", "Liver", "Kidney", "Heart", "Skin", "WhiteAdipose", "Lung", "Ovary"};
        for (String sample: samples)
            AnalyzeChromatinMarks.addJunctions(juncs, sample+"/junctions.bed", sample+" junctions", null);
        AnalyzeChromatinMarks.writeJunctions(juncs, "oa3.juncs2.txt");
    }

    /**
     * Prints one RSEM submission command per table row without running it. Column 0 is the sample
     * name; the remaining columns are run prefixes.
     */
    public void prepareHPA() throws IOException
    {
        for (String[] row: OutputUtilities.readStringTable("hpa_samples.txt", false))
        {
            System.out.print("bsub rsem-calculate-expression --bowtie2 --p 32 --paired-end ");
            // Mate 1 and mate 2 files are listed in the same column order, so each _1 file pairs
            // with the _2 file at the same position. A row with a single column yields empty file
            // lists.
            for (int k=1; k<row.length; ++k)
            {
                if (k>1) System.out.print(",");
                System.out.print(row[k]+"_1.fastq.gz");
            }
            System.out.print(" ");
            for (int k=1; k<row.length; ++k)
            {
                if (k>1) System.out.print(",");
                System.out.print(row[k]+"_2.fastq.gz");
            }
            // The output prefix is RSEM_ plus the sample name from column 0.
            System.out.println(" class_v1/hg19.class_v1.rsem RSEM_"+row[0]);
        }
    }

    public void prepareBatches() throws IOException
    {
        int count = 0;
        for (String id: OutputUtilities.readIds("/Volumes/grouplab/shared/data/xenopus/stages.txt"))
        {
            // Cufflinks output directory, label, and input BAM all use the same id, so ids must be
            // usable as file and directory names.
            System.out.println("bsub cufflinks -o "+id+" -q -p 16 -L "+id+" -g xt3.ens_genes.062012.gtf "+id+".bam");
            ++count;
        }
        String[] samples = new String[]{"Clutch1_Stage19_Set2","Clutch1_Stage41-42","Clutch1_Stage10","Clutch2_2cell","Clutch1_Stage15","Clutch2_Stage20-21","Clutch2_Stage9","Clutch1_Stage11-12_Set1","Clutch1_Stage19_Set1","Clutch1_Stage16-18","Clutch2_Stage40","Clutch1_Stage31-32","Clutch1_Stage22-23","Clutch1_Stage40","Clutch2_Stage38-39","Clutch2_Stage31-32","Clutch2_Stage13-14_Set1","Clutch2_16cell","Clutch2_8cell","Clutch2_Stage33-34","Clutch2_Stage13-14_Set2","Clutch1_Stage9","Clutch2_Stage22-23","Clutch1_Stage33-34","Clutch2_Stage41-42","Clutch2_Stage28","Clutch1_Stage28","Clutch1_Stage11-12_Set2","Clutch2_Stage44-45","Clutch2_Stage19","Clutch1_Stage24-26","Clutch2_Stage24-26_Set2","Clutch2_4cell","Clutch2_Stage16-18","Clutch2_Stage10","Clutch1_Stage20-21","Clutch2_Stage6","Clutch2_Stage24-26_Set1","Clutch2_Stage8","Clutch2_Stage11-12"};
        for (String sample: samples)
            System.out.println("bsub tophat -p 16 -o Clutch2_Stage8 sequence/xenTro3 SRR489460_1.fastq SRR489460_2.fastq");
    }

    

    public void analyzeXenopusLincCandidateSequences() throws IOException
    {
        throw new Error("Unresolved compilation problem: \n\tThe method prepareHMMERInput(BasicSequenceContainer, String, String) in the type IdentifyRNASeqBasedLincRNAs is not applicable for the arguments (BasicSequenceContainer, String, String, String)\n");
    }

    public void analyzeSticklebackLincCandidateSequences() throws IOException
    {
        throw new Error("Unresolved compilation problem: \n\tThe method prepareHMMERInput(BasicSequenceContainer, String, String) in the type IdentifyRNASeqBasedLincRNAs is not applicable for the arguments (BasicSequenceContainer, String, String, String)\n");
    }

    public void analyzeTilapiaLincCandidateSequences() throws IOException
    {
        throw new Error("Unresolved compilation problem: \n\tThe method prepareHMMERInput(BasicSequenceContainer, String, String) in the type IdentifyRNASeqBasedLincRNAs is not applicable for the arguments (BasicSequenceContainer, String, String, String)\n");
    }

    /**
     * Runs ORF analysis on the candidates, then prepares CPC and HMMER inputs from the masked
     * sequences.
     */
    public void analyzeLincCandidateSequences(String specName, String version, String lincDirPath) throws IOException
    {
        // With version "v2", the name is "v2.lincs.f1" and the annotated input is
        // "v2.lincs.f1.with_orfs.bed.gz" under the species track directory.
        String name = version+".lincs.f1";
        BasicSequenceContainer seqs = new BasicSequenceContainer();
        BasicSequenceContainer maskedSeqs = new BasicSequenceContainer();
        // Both containers start empty and are handed to the call. Only maskedSeqs is used
        // afterwards.
        LincRNAGenerator.analyzeLincCandidateSequences(seqs, maskedSeqs, getTrackRoot()+specName+"/"+name+".with_orfs.bed.gz", AnalyzeDevelopmentalTFs.getGenomeSequenceFile(specName, false), AnalyzeDevelopmentalTFs.getGenomeSequenceFile(specName, true), name+".bed.gz", "orf_report.txt", name+".exons.bed");
        // CPC and HMMER inputs share the prefix species plus "." plus version, written under
        // lincDirPath.
        prepareCPCInput(maskedSeqs, specName+"."+version, lincDirPath, "/home/labs/grouplab/researcher/utils/cpc-0.9-r2/");
        prepareHMMERInput(maskedSeqs, specName+"."+version, lincDirPath);   
    }

    /**
     * Same steps as analyzeLincCandidateSequences, but every path is supplied by the caller and
     * the output prefix is the version alone.
     */
    public void analyzeLincCandidateSequencesPLAR(String outPath, String version, String twoBitGenome, String twoBitMasked, String seqPath, String cpcPath) throws IOException
    {
        String name = version+".lincs.f1";
        BasicSequenceContainer seqs = new BasicSequenceContainer();
        BasicSequenceContainer maskedSeqs = new BasicSequenceContainer();
        // outPath is concatenated directly with file names, so it must end with a path separator
        // or be empty.
        LincRNAGenerator.analyzeLincCandidateSequences(seqs, maskedSeqs, outPath+name+".with_orfs.bed.gz", twoBitGenome, twoBitMasked, outPath+name+".bed.gz", outPath+"orf_report.txt", outPath+name+".exons.bed");
        prepareCPCInput(maskedSeqs, version, seqPath, cpcPath);
        prepareHMMERInput(maskedSeqs, version, seqPath);
    }
    
    public void analyzeMedakaLincCandidateSequences() throws IOException
    {
        throw new Error("Unresolved compilation problem: \n\tThe method prepareHMMERInput(BasicSequenceContainer, String, String) in the type IdentifyRNASeqBasedLincRNAs is not applicable for the arguments (BasicSequenceContainer, String, String, String)\n");
    }
    
    public void analyzeSharkLincCandidateSequences() throws IOException
    {
        throw new Error("Unresolved compilation problem: \n\tThe method prepareHMMERInput(BasicSequenceContainer, String, String) in the type IdentifyRNASeqBasedLincRNAs is not applicable for the arguments (BasicSequenceContainer, String, String, String)\n");
    }
    
    public void analyzeDogLincCandidateSequences() throws IOException
    {
        throw new Error("Unresolved compilation problem: \n\tThe method prepareHMMERInput(BasicSequenceContainer, String, String) in the type IdentifyRNASeqBasedLincRNAs is not applicable for the arguments (BasicSequenceContainer, String, String, String)\n");
    }
    
    public void analyzeOpossumLincCandidateSequences() throws IOException
    {
        throw new Error("Unresolved compilation problem: \n\tThe method prepareHMMERInput(BasicSequenceContainer, String, String) in the type IdentifyRNASeqBasedLincRNAs is not applicable for the arguments (BasicSequenceContainer, String, String, String)\n");
    }
    
    public void analyzeLizardLincCandidateSequences() throws IOException
    {
        throw new Error("Unresolved compilation problem: \n\tThe method prepareHMMERInput(BasicSequenceContainer, String, String) in the type IdentifyRNASeqBasedLincRNAs is not applicable for the arguments (BasicSequenceContainer, String, String, String)\n");
    }
    
    public void analyzeRabbitLincCandidateSequences() throws IOException
    {
        throw new Error("Unresolved compilation problem: \n\tThe method prepareHMMERInput(BasicSequenceContainer, String, String) in the type IdentifyRNASeqBasedLincRNAs is not applicable for the arguments (BasicSequenceContainer, String, String, String)\n");
    }
    
    public void analyzeHumanLincCandidateSequences() throws IOException
    {
        throw new Error("Unresolved compilation problem: \n\tThe method prepareHMMERInput(BasicSequenceContainer, String, String) in the type IdentifyRNASeqBasedLincRNAs is not applicable for the arguments (BasicSequenceContainer, String, String, String)\n");
    }
    
    public void analyzeMouseLincCandidateSequences() throws IOException
    {
        throw new Error("Unresolved compilation problem: \n\tThe method prepareHMMERInput(BasicSequenceContainer, String, String) in the type IdentifyRNASeqBasedLincRNAs is not applicable for the arguments (BasicSequenceContainer, String, String, String)\n");
    }
    
    public void analyzeArmadilloLincCandidateSequences() throws IOException
    {
        throw new Error("Unresolved compilation problems: \n\tThe method analyzeLincCandidateSequences(BasicSequenceContainer, BasicSequenceContainer, String, String, String, String, String, String) in the type LincRNAGenerator is not applicable for the arguments (BasicSequenceContainer, String, String, String, String, String)\n\tThe method prepareHMMERInput(BasicSequenceContainer, String, String) in the type IdentifyRNASeqBasedLincRNAs is not applicable for the arguments (BasicSequenceContainer, String, String, String)\n");
    }
    
    
    
    
    public void identifyXenopusCandidateLincs() throws IOException
    {
        throw new Error("Unresolved compilation problem: \n\tThe method identifyCandidateLincs(String, String, ExtendedDataMatrix, LocatedGeneDb, String, LocatedGeneDb, Map<String,Map<Long,AbstractList<long[]>>>, Map<String,Map<Long,AbstractList<PolyARead>>>, boolean, boolean, int, int, float, float, boolean) in the type LincRNAGenerator is not applicable for the arguments (String, String, ExtendedDataMatrix, LocatedGeneDb, String, LocatedGeneDb, Map<String,Map<Long,AbstractList<long[]>>>, Map<String,Map<Long,AbstractList<PolyARead>>>, boolean, boolean, int, int, float, float)\n");
    }

    // Builds synthetic poly(A) reads at each gene's 3' end, binned per 1000 bp, on the gene's strand(s)
    protected Map<String, Map<Long,AbstractList<PolyARead>>> buildDummy3PSeq(LocatedGeneDb cuffDB)
    {
        Map<String, Map<Long,AbstractList<PolyARead>>> reads = new HashMap<String, Map<Long,AbstractList<PolyARead>>>();
        for (String chr : cuffDB.getChrNames())
        {
            // Every chromosome name gets a bin map, even if it has no genes, so later lookups by
            // chromosome find a map rather than null.
            reads.put(chr, new HashMap<Long,AbstractList<PolyARead>>());
            for (LocatedGene gene : cuffDB.getGenesByChr(chr))
            {
                // Bins are 1000 bp wide and keyed by 3' end only, so a 3' end at 12,345 goes into
                // bin 12. Genes whose 3' ends share a bin share one list.
                long bin = gene.get3End()/1000;
                // The list is created on the first gene that falls into this bin. Later genes in
                // the same bin append to it rather than replace it.
                if (!reads.get(chr).containsKey(bin))
                    reads.get(chr).put(bin, new ArrayList<PolyARead>());
                // Any orientation other than '-' gets plus-strand reads, including unstranded
                // values. Together with the next check, a gene that is neither '+' nor '-' gets
                // reads on both strands.
                if (gene.getOrientation()!='-')
                {
                    // Plus-strand reads end exactly at the 3' end, with spans of 1 and 2 bp. For a
                    // 3' end of 5000 they are 4999-5000 and 4998-5000.
                    reads.get(chr).get(bin).add(new PolyARead(100, new GenePositionInfo(chr, gene.get3End()-1, gene.get3End(), '+')));
                    reads.get(chr).get(bin).add(new PolyARead(100, new GenePositionInfo(chr, gene.get3End()-2, gene.get3End(), '+')));
                }
                if (gene.getOrientation()!='+')
                {
                    // Minus-strand reads start exactly at the 3' end and extend upward. For a 3'
                    // end of 5000 they are 5000-5001 and 5000-5002.
                    reads.get(chr).get(bin).add(new PolyARead(100, new GenePositionInfo(chr, gene.get3End(), gene.get3End()+1, '-')));
                    reads.get(chr).get(bin).add(new PolyARead(100, new GenePositionInfo(chr, gene.get3End(), gene.get3End()+2, '-')));
                }
            }
        }
        return reads;
    }

    /**
     * Builds the reference gene set from Ensembl, RefSeq, other RefSeq and human protein
     * alignments, then identifies candidates among the assembled transcripts in version.bin.
     */
    protected void identifySticklebackCandidateLincs(String version, String isoformsFile, String[] names, boolean includeReverse) throws IOException
    {
        LocatedGeneDb ensembl = LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "ga1.ens_genes.110112.txt");
        // Dubious IDs are removed before RefSeq and the other sources are joined, so this filter
        // only ever drops Ensembl entries.
        Set<String> dubious = identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadSticklebackGenes(), "ga1.ens70.ensData1.txt", "ga1.ens70.ensData2.txt");
        ensembl.removeAllIDs(dubious);
        ensembl.join(LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "ga1.refseq_genes.110112.txt"));
        LocatedGeneDb refseqOther = LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "ga1.other_refseq.110912.txt");
        // Non-coding filtering with 200 is applied to refseqOther alone, before it is joined, so
        // the RefSeq and human protein sets are not affected.
        refseqOther.removeNonCoding(200);
        ensembl.join(refseqOther, "RefSeq Other");
        LocatedGeneDb humanProteins = LocatedGeneDb.generateDbFromUCSCAlignFile(TaxonomyUniverse.getStickleback(), "ga1.human_proteins.110912.txt");
        ensembl.join(humanProteins,"HumanBlast");
        LocatedGeneDb cuffDB = LocatedGeneDb.readBinary(version+".bin");        
        // The poly(A) evidence is derived from cuffDB's own 3' ends, so every assembled transcript
        // carries 3' support of its own.
        Map<String, Map<Long,AbstractList<PolyARead>>> reads = buildDummy3PSeq(cuffDB);
        // Expression is parsed against cuffDB, so the tracking file must describe the same
        // assembly that was read from version.bin.
        ExtendedDataMatrix expData = LincRNAGenerator.parseCuffDiffTracking(isoformsFile, names, cuffDB, OutputUtilities.CompressionType.UNCOMPRESSED);
        Map<String, Map<Long,AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats("ga1.repeats.nosimple.bin");
        // includeReverse is passed straight through. The numeric thresholds are fixed here rather
        // than taken from the caller.
        LincRNAGenerator.identifyCandidateLincs("/home/labs/grouplab/shared/ucsctracks/ga1/"+version+".annot.bed", version + ".lincs.f1.bed.gz", expData, ensembl, version + ".trans2gene.txt", cuffDB, repeats, reads, true, false, 200, 2000, 5, 0.1f, includeReverse);
    }

}
