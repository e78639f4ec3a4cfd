package scripts.lincs.generate;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;

import scripts.ScriptBase;
import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.lincs.LincUtils;

/**
 * Drives lincRNA identification across many species: near-gap filtering, RNAcode job script writers,
 * the species dispatcher and the near-coding filters.
 */
public class IdentifyRNASeqBasedLincRNAs extends ScriptBase
{     
    
    /**
     * Each near-gap filter reads name + ".clean.bed.gz" and hands filterNearGaps the path prefix
     * without the suffix, along with a gaps table and a chromosome sizes file.
     */
    public void filterOpossumNearGaps() throws IOException
    {
        String name = "merge_v1.lincs.f1";
        LocatedGeneDb structs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(), "/Volumes/labgroup/shared/ucsctracks/md5/" + name + ".clean.bed.gz", true, CompressionType.GZIP, "\t");
        
        LincUtils.filterNearGaps(structs, "lincs/opossum/md5.gaps.txt", "/Volumes/labgroup/shared/ucsctracks/md5/" + name, "/Volumes/labgroup/shared/ucsctracks/md5/md5.chrom.sizes");               
    }
    
    public void filterLizardNearGaps() throws IOException
    {
        String name = "merge_v1.lincs.f1";
        LocatedGeneDb structs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(), "/Volumes/labgroup/shared/ucsctracks/ac2/" + name + ".clean.bed.gz", true, CompressionType.GZIP, "\t");
        
        LincUtils.filterNearGaps(structs, "lincs/lizard/ac2.gaps.txt", "/Volumes/labgroup/shared/ucsctracks/ac2/" + name, "/Volumes/labgroup/shared/ucsctracks/ac2/ac2.chrom.sizes");               
    }
    
    public void filterRabbitNearGaps() throws IOException
    {
        String name = "merge_v1.lincs.f1";
        LocatedGeneDb structs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getRabbit(), "/Volumes/labgroup/shared/ucsctracks/oc2/" + name + ".clean.bed.gz", true, CompressionType.GZIP, "\t");
        
        LincUtils.filterNearGaps(structs, "lincs/rabbit/oc2.gaps.txt", "/Volumes/labgroup/shared/ucsctracks/oc2/" + name, "/Volumes/labgroup/shared/ucsctracks/oc2/oc2.chrom.sizes");               
    }
    
    public void filterMouseNearGaps() throws IOException
    {
        String name = "merge_v1.lincs.f1";
        LocatedGeneDb structs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getMouse(), "/Volumes/labgroup/shared/ucsctracks/mm9/" + name + ".clean.bed.gz", true, CompressionType.GZIP, "\t");
        
        LincUtils.filterNearGaps(structs, "lincs/mouse/mm9.gaps.txt", "/Volumes/labgroup/shared/ucsctracks/mm9/" + name, "/Volumes/labgroup/shared/ucsctracks/mm9.chrom.sizes");               
    }
    
    public void filterChickenNearGaps() throws IOException
    {
        String name = "gg3.merge_v3.lincs.f1";
        LocatedGeneDb structs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(), "/Volumes/labgroup/shared/ucsctracks/gg3/" + name + ".clean.bed.gz", true, CompressionType.GZIP, "\t");
        
        LincUtils.filterNearGaps(structs, "chicken/gg3.gaps.txt", "/Volumes/labgroup/shared/ucsctracks/gg3/" + name, "/Volumes/labgroup/shared/ucsctracks/gg3.chrom.sizes");               
    }
    
    public void filterGalGal4NearGaps() throws IOException
    {
        String name = "gg4.merge_v2.lincs.f1";
        LocatedGeneDb structs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(), "/Volumes/labgroup/shared/ucsctracks/gg4/" + name + ".clean.bed.gz", true, CompressionType.GZIP, "\t");
        
        LincUtils.filterNearGaps(structs, "chicken/gg4.gaps.txt", "/Volumes/labgroup/shared/ucsctracks/gg4/" + name, "/Volumes/labgroup/shared/ucsctracks/gg4.chrom.sizes");               
    }
    
    public void filterZebrafishNearGaps() throws IOException
    {
        String name = "dr7.merge_v1.lincs.f1";
        LocatedGeneDb structs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(), "/Volumes/labgroup/shared/ucsctracks/dr7/" + name + ".clean.bed.gz", true, CompressionType.GZIP, "\t");
        
        // Chromosome lengths here come from the FASTA index, not from a chrom.sizes file.
        LincUtils.filterNearGaps(structs, "zf/dr7.gaps.txt", "/Volumes/labgroup/shared/ucsctracks/dr7/" + name, "/Volumes/labgroup/shared/ucsctracks/dr7/danRer7.fa.fai");               
    }
    
    public void prepareDogRNACode() throws IOException
    {
        Map<String,String> chrSizes = TranslationUtilities.loadMapping("/Volumes/labgroup/shared/ucsctracks/cf3/cf3.chrom.sizes");
        
        // Prints LSF bsub lines to stdout instead of submitting jobs; the output is meant to be
        // saved as a script.
        for (int i = 1; i <= 39; i++)
        {
            String chrName = "chr" + i;
            
            // Index 39 is redirected to chrX, so chr1..chr38 plus chrX are scheduled and chr39 is
            // never looked up.
            if (i == 39)
                chrName = "chrX";
            
            // A chromosome absent from the sizes file gives a null value, and Long.parseLong then
            // throws NumberFormatException, aborting the remaining output.
            long size = Long.parseLong(chrSizes.get(chrName));
            
            long binSize = 10000000;
            
            // Integer division yields size/binSize + 1 bins. For example, a chromosome of
            // 25,000,000 gives bins 0, 1 and 2. The job name chrName.k must match the
            // chrName.k.maf chunk file.
            for (int k = 0; k <= size/binSize; k++)
                System.out.println("bsub \"RNAcode -d " + chrName + "." + k + " --cutoff 0.001 -s " + chrName + "." + k + ".maf > " + chrName + "." + k + ".rnacode.txt\"");            
        }        
    }
    
    public void prepareZebrafishRNACode() throws IOException
    {
        TranslationUtilities.loadMapping("/Volumes/labgroup/shared/ucsctracks/dr7/danRer7.fa.fai");
        
        for (int i = 1; i <= 25; i++)
        {
            String chrName = "chr" + i;

             System.out.println("bsub -o " + chrName + ".log \"RNAcode -d " + chrName + " --cutoff 0.001 -s " + chrName + ".maf > " + chrName + ".rnacode.txt\"");            
        }        
    }
    
    public void prepareLizardRNACode() throws IOException
    {
        Map<String,String> chrSizes = TranslationUtilities.loadMapping("/Volumes/labgroup/shared/ucsctracks/ac2/ac2.chrom.sizes");
        
        BufferedWriter bw = OutputUtilities.openOutput("/Volumes/labgroup/shared/data/lizard/sequence/mafAll.csh");
                
        // Lines are written in the key order of the loaded map, not in chromosome order.
        for (String chr : chrSizes.keySet())
        {
            long size = Long.parseLong(chrSizes.get(chr));
            
            long binSize = 10000000;
            
            // Bin k spans binSize*k to binSize*(k+1), so k = 2 covers 20,000,000 to 30,000,000.
            // The output chr.k.maf uses the same chunk naming that the RNAcode jobs read.
            for (int k = 0; k <= size/binSize; k++)
                bw.write("mafFind ac2.cuffCompare_v1.lincs.f1.maf " + (binSize * k) + " " + (binSize * (k+1)) + " > " + chr + "." + k + ".maf\n");            
        }        
        
        bw.close();
    }
    
    public void prepareMedakaRNACode() throws IOException
    {
        
        BufferedWriter bw = OutputUtilities.openOutput("/Volumes/labgroup/shared/data/medaka/sequence/rnacodeAll.csh");
                
        // Writes one bsub line per listed MAF file, naming the log and the result after that file.
        for (String file  : OutputUtilities.readIds("/Volumes/labgroup/shared/data/medaka/sequence/mafFiles.txt"))
        {
            bw.write("bsub -o " + file + ".log \"~/misc/utils/RNAcode-0.3/src/RNAcode -d ol2 --cutoff 0.001 -s " + file + " > " + file + ".rnacode.txt\"\n");
        }        
        
        bw.close();
    }
    
    
    
    public void prepareOpossumRNACode() throws IOException
    {
        Map<String,String> chrSizes = TranslationUtilities.loadMapping("/Volumes/labgroup/shared/ucsctracks/md5/md5.chrom.sizes");
        
        for (int i = 1; i <= 9; i++)
        {
            String chrName = "chr" + i;
            
            // As in the dog script, the last index stands for chrX, giving chr1..chr8 plus chrX.
            if (i == 9)
                chrName = "chrX";
            
            long size = Long.parseLong(chrSizes.get(chrName));
            
            long binSize = 10000000;
            
            for (int k = 0; k <= size/binSize; k++)
                System.out.println("bsub \"RNAcode -d " + chrName + "." + k + " --cutoff 0.001 -s " + chrName + "." + k + ".maf > " + chrName + "." + k + ".rnacode.txt\"");            
        }        
    }
    
    public void prepareChickenRNACode() throws IOException
    {
        Map<String,String> chrSizes = TranslationUtilities.loadMapping("/Volumes/labgroup/shared/ucsctracks/gg3/gg3.chrom.sizes");
        
        System.out.println("One");
        
        for (String chrName : chrSizes.keySet())
        {
            long size = Long.parseLong(chrSizes.get(chrName));
            
            long binSize = 10000000;
            
            // Chicken jobs go to a named queue and get a log per bin, "chr_k.log", which is
            // separate from the "chr.k" chunk naming.
            for (int k = 0; k <= size/binSize; k++)
                System.out.println("bsub -o " + chrName + "_" + k + ".log -q labqueue \"RNAcode -d " + chrName + "." + k + " --cutoff 0.001 -s " + chrName + "." + k + ".maf > " + chrName + "." + k + ".rnacode.txt\"");            
        }        
    }
    
    public void prepareXenopusRNACode() throws IOException
    {
        Map<String,String> chrSizes = TranslationUtilities.loadMapping("/Volumes/labgroup/shared/ucsctracks/xt3/xt3.chrom.sizes");
        
        // The Xenopus bins are sized by the longest sequence only and are not split per
        // chromosome. For example, a longest length of 350,000 gives k = 0..3. Starting at zero
        // means an empty mapping still yields the single job k = 0.
        long size = 0;
        
        for (String chr : chrSizes.keySet())
            size = Math.max(size, Long.parseLong(chrSizes.get(chr)));
        
        long binSize = 100000;
            
        for (int k = 0; k <= size/binSize; k++)
        {            
            // Each job reads a whole-alignment chunk named multiz9way.k.maf and writes
            // xt3.k.rnacode.txt.
            System.out.println("bsub \"RNAcode -d " + k + " --cutoff 0.001 -s multiz9way." + k + ".maf > xt3." + k + ".rnacode.txt\"");            
        }        
    }
    
    public void identifyLincs(String species, String version, String isoformFile, String[] names, boolean includeReverse) throws IOException
    {        
        // Species are matched by assembly code. An unknown code matches no branch and the call
        // returns without doing anything, and a null species throws at the first equals.
        if (species.equals("ga1"))
             identifySticklebackCandidateLincs(version, isoformFile, names, includeReverse);
        else if (species.equals("cf3"))
            identifyDogCandidateLincs(version, includeReverse);     
        else if (species.equals("gg4"))
            identifyGalGal4CandidateLincs(version, isoformFile, names, includeReverse);     
        else if (species.equals("hg19"))
            identifyHumanCandidateLincs(version, isoformFile, names, includeReverse);     
        else if (species.equals("ol2"))
            identifyMedakaCandidateLincs(version, isoformFile, names, includeReverse);     
        else if (species.equals("cm1"))
            identifySharkCandidateLincs(version, isoformFile, names, includeReverse);     
        else if (species.equals("rm3"))
            identifyRhesusCandidateLincs(version, isoformFile, names, includeReverse);     
        else if (species.equals("oa3"))
            identifySheepCandidateLincs(version, isoformFile, names, includeReverse);    
        else if (species.equals("lc1"))
            identifyCoelacanthCandidateLincs(version, isoformFile, names, includeReverse);          
        else if (species.equals("droYak2"))
            identifyDroYakCandidateLincs(version, isoformFile, names, includeReverse);      
        else if (species.equals("droSim1"))
            identifyDroSimCandidateLincs(version, isoformFile, names, includeReverse);   
        else if (species.equals("dp3"))
            identifyDroPseCandidateLincs(version, isoformFile, names, includeReverse);        
        else if (species.equals("dr7"))
        {            
            // Zebrafish and mouse take a comma-separated list of isoform files, so "a.gtf,b.gtf"
            // becomes two entries; String.split drops trailing empty entries.
            String[] isoformFiles = isoformFile.split(",");
            
            String[][] nameGroups = new String[names.length][];
            
            // Each name is a pipe-separated group; the pipe is escaped because split takes a
            // regex, where a bare "|" would match the empty string and split every character.
            for (int ind = 0; ind < names.length; ind++)
                nameGroups[ind] = names[ind].split("\\|");
                       
            identifyZebrafishCandidateLincs(version, isoformFiles, nameGroups, includeReverse);        
        }
        else if (species.equals("mm9"))
        {            
            String[] isoformFiles = isoformFile.split(",");
            
            String[][] nameGroups = new String[names.length][];
            
            for (int ind = 0; ind < names.length; ind++)
                nameGroups[ind] = names[ind].split("\\|");
                       
            identifyMouseCandidateLincs(version, isoformFiles, nameGroups, includeReverse);        
        }
    }
    
    
    
    public void filterDogNearCoding() throws IOException
    {
        String cuffName = "merge_v1";
        
        // The gene set is loaded twice: once as the reference genes and once as the input for
        // flagging dubious Ensembl genes from the two ensData tables.
        filterArtifacts(AnalyzeDevelopmentalTFs.loadDogGenes(), identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadDogGenes(), "lincs/dog/cf3.ens70.ensData1.txt", "lincs/dog/cf3.ens70.ensData2.txt"), LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getDog(), "/Volumes/labgroup/shared/ucsctracks/cf3/" + cuffName + ".annot.bed.gz", true, CompressionType.GZIP, "\t"),
                LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getDog(), "/Volumes/labgroup/shared/ucsctracks/cf3/" + cuffName + ".lincs.f1.with_gaps.bed.gz", true, CompressionType.GZIP, "\t"),
                "/Volumes/labgroup/shared/ucsctracks/cf3/" + cuffName + ".lincs.f1",
                "/Volumes/labgroup/shared/ucsctracks/cf3/cf3.pseudogenes.bed.gz", 2000, 500);
    }
    
    public void filterXenopusNearCoding() throws IOException
    {
        String cuffName = "merge_v1";
        
        filterArtifacts(AnalyzeDevelopmentalTFs.loadFrogGenes(), identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadFrogGenes(), "lincs/xenopus/xt3.ens70.ensData1.txt", "lincs/xenopus/xt3.ens70.ensData2.txt"), LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getFrog(), 
                "/Volumes/labgroup/shared/ucsctracks/xt3/" + cuffName + ".annot.bed.gz", true, CompressionType.GZIP, "\t"),
                LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getFrog(), "/Volumes/labgroup/shared/ucsctracks/xt3/" + cuffName + ".lincs.f1.with_gaps.bed.gz", true, CompressionType.GZIP, "\t"),
                "/Volumes/labgroup/shared/ucsctracks/xt3/" + cuffName + ".lincs.f1",
                "", 2000, 500);
    }
    
    public void filterSticklebackNearCoding() throws IOException
    {
        String cuffName = "merge_v1";
        
        filterArtifacts(AnalyzeDevelopmentalTFs.loadSticklebackGenes(), identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadSticklebackGenes(), "lincs/stickleback/ga1.ens70.ensData1.txt", "lincs/stickleback/ga1.ens70.ensData2.txt"), LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getStickleback(), 
                "/Volumes/labgroup/shared/ucsctracks/ga1/" + cuffName + ".annot.bed.gz", true, CompressionType.GZIP, "\t"),
                LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getStickleback(), "/Volumes/labgroup/shared/ucsctracks/ga1/" + cuffName + ".lincs.f1.with_gaps.bed.gz", true, CompressionType.GZIP, "\t"),
                "/Volumes/labgroup/shared/ucsctracks/ga1/" + cuffName + ".lincs.f1",
                "", 200, 200);
    }
    
    public void filterMedakaNearCoding() throws IOException
    {
        String cuffName = "merge_v1";
        
        filterArtifacts(AnalyzeDevelopmentalTFs.loadMedakaGenes(), identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadMedakaGenes(), "lincs/medaka/ol2.ens73.ensData1.txt", "lincs/medaka/ol2.ens73.ensData2.txt"), LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getMedaka(), 
                "/Volumes/labgroup/shared/ucsctracks/ol2/" + cuffName + ".annot.bed.gz", true, CompressionType.GZIP, "\t"),
                LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getMedaka(), "/Volumes/labgroup/shared/ucsctracks/ol2/" + cuffName + ".lincs.f1.with_gaps.bed.gz", true, CompressionType.GZIP, "\t"),
                "/Volumes/labgroup/shared/ucsctracks/ol2/" + cuffName + ".lincs.f1",
                "", 200, 200);
    }
    
    public void filterTilapiaNearCoding() throws IOException
    {
        String cuffName = "merge_v1";
        
        // Tilapia skips the dubious-gene step by passing an empty set.
        filterArtifacts(AnalyzeDevelopmentalTFs.loadTilapiaGenes(), new HashSet<>(), LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getStickleback(), 
                "/Volumes/labgroup/shared/ucsctracks/ot2/" + cuffName + ".annot.bed.gz", true, CompressionType.GZIP, "\t"),
                LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getStickleback(), "/Volumes/labgroup/shared/ucsctracks/ot2/" + cuffName + ".lincs.f1.with_gaps.bed.gz", true, CompressionType.GZIP, "\t"),
                "/Volumes/labgroup/shared/ucsctracks/ot2/" + cuffName + ".lincs.f1",
                "", 2000, 500);
    }    
    
    public void filterHumanNearCoding() throws IOException
    {
        String cuffName = "Aldema_v1";
        
        // The human input is read from the shared-1 volume, not the shared one.
        filterArtifacts(AnalyzeDevelopmentalTFs.loadHumanGenes(), identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadHumanGenes(), "lincs/hg19.ens70.ensData1.txt", "lincs/hg19.ens70.ensData2.txt"), LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getStickleback(), 
                "/Volumes/labgroup/shared-1/ucsctracks/hg19/" + cuffName + ".annot.bed.gz", true, CompressionType.GZIP, "\t"),
                LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getStickleback(), "/Volumes/labgroup/shared-1/ucsctracks/hg19/" + cuffName + ".lincs.f1.with_gaps.bed.gz", true, CompressionType.GZIP, "\t"),
                "/Volumes/labgroup/shared-1/ucsctracks/hg19/" + cuffName + ".lincs.f1",
                "", 2000, 500);
    }    
}
