package scripts.lincs.generate;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.TwoBitParser;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;
import scripts.lincs.LincUtils;
import scripts.zf.AnalyzeChromatinMarks;

/**
 * Gathers splice junctions per species from gene databases and per-sample junctions.bed files into
 * one map that is written to a text file. It also runs the near-gap filter on merged lincRNA BED
 * files for several assemblies.
 */
public class IdentifyRNASeqBasedLincRNAs extends ScriptBase {

    /**
     * If the 2bit genome cannot be opened, the stack trace is printed and nothing is written.
     * Otherwise every annotation and sample source is added to one map, which is written once at
     * the end.
     */
    public void collectSeaUrchinJunctions() throws IOException
    {
        File f = new File("/home/labs/labgroup/shared/data/seaurchin/sequence/strPur4.2bit");
        TwoBitParser tbp = null;
        try 
        {
            tbp = new TwoBitParser(f);
        } 
        catch (Exception exp) 
        {
            exp.printStackTrace();
            return;
        }
        
        // One map gathers every source below. The innermost Set keeps each Long value once, so a
        // value added twice under the same outer keys is stored once.
        Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();
        
        LocatedGeneDb ensembl = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getRabbit(), "sp4.ens.txt", null, false, null, CompressionType.UNCOMPRESSED, false);
        // The GTF is written from the same database before its junctions are added.
        ensembl.writeGTF("/home/labs/labgroup/shared/data/seaurchin/sp4.ens.gtf");
        AnalyzeChromatinMarks.addJunctions(juncs, ensembl, "Ensembl/RefSeq", tbp);
        
        LocatedGeneDb splicedESTs = LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getDog(), "sp4.spliced_ests.txt.gz", CompressionType.GZIP, false, true, false);
        AnalyzeChromatinMarks.addJunctions(juncs, splicedESTs, "SplicedESTs", tbp);
        
        AnalyzeChromatinMarks.addJunctions(juncs, LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "sp4.refseq_genes.txt.gz", CompressionType.GZIP), "RefSeq", tbp);
        LocatedGeneDb mrna = LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getDog(), "sp4.mrna.txt.gz", CompressionType.GZIP, false, true, false);
        AnalyzeChromatinMarks.addJunctions(juncs, mrna, "mRNA", tbp);
        
        String[] names = { "0hpf", "10hpf", "18hpf", "24hpf", "30hpf", "40hpf", "48hpf", "56hpf", "64hpf", "72hpf", 
                "adult-axial-gland", "adult-coelomocyte", "adult-gut", "adult-ovary", "adult-radial-nerve", "adult-testis", "larva-four-arm-stage", 
                "larva-pentagonal-disk", "larva-tube-foot-protrusion", "larva-vestibular-invagination", "post-metamorphosis", "young-juvenile" };
        // Each name must be a directory holding junctions.bed. Its label is the name plus "
        // junctions". File sources get null where the gene databases get the 2bit parser.
        for (String name : names)
            AnalyzeChromatinMarks.addJunctions(juncs, "/home/labs/labgroup/shared/data/seaurchin/" + name + "/junctions.bed", name + " junctions", null);

        
        // Written only after every source has been added. Adding a source after this call leaves
        // the file unchanged.
        AnalyzeChromatinMarks.writeJunctions(juncs, "/home/labs/labgroup/shared/data/seaurchin/sequence/sp4.juncs1.txt");
    }
    
    public void matchMarmosetNames() throws IOException
    {
        // TreeSets give sorted, duplicate-free name lists for both assemblies.
        TreeSet<String> ens = new TreeSet<String>(OutputUtilities.readIds("cj3.ens78.old.bed"));
        TreeSet<String> ucsc = new TreeSet<String>(OutputUtilities.readIds("/home/labs/labgroup/shared/ucsctracks/cj3/cj3.chrom.sizes"));
        
        Map<String, String> mapUCSC = new HashMap<String, String>();
        // Builds a map from shortened UCSC names to full UCSC names. The TreeSet iterates in
        // sorted order, so when two names shorten to the same key, the later one in that order
        // wins. A name holding both "chrUn" and "_random" is put under both keys.
        for (String chr : ucsc)
            if (chr.indexOf("chrUn") > -1 || chr.indexOf("_random") > -1)
            {
                if (chr.indexOf("chrUn") > -1)
                    mapUCSC.put(chr.replace("chrUn_", ""), chr);
                if (chr.indexOf("_random") > -1)
                    mapUCSC.put(chr.replace("_random", "").split("_")[1], chr);
            }
        
        // Only Ensembl names missing from the UCSC sizes file are reported, each with its match or
        // "Unmapped", on standard output.
        for (String chr : ens)
            if (!ucsc.contains(chr))
            {
                // Ensembl names are shortened by dropping "chrUn_" and turning "chrACFV" into
                // "ACFV", so they can match the UCSC keys. For example, "chrUn_X" is looked up as
                // "X".
                if (mapUCSC.containsKey(chr.replace("chrUn_", "").replace("chrACFV", "ACFV")))
                    System.out.println(chr + "\t" + mapUCSC.get(chr.replace("chrUn_", "").replace("chrACFV", "ACFV")));
                else
                    System.out.println("Unmapped\t" + chr);
            }
        
        BufferedWriter bw = OutputUtilities.openOutput("cj3.ens78.bed");
        for (String[] row : OutputUtilities.readStringTable("cj3.ens78.old.bed", false))
        {
            String chr = row[0];
            if (!ucsc.contains(chr))
                chr = mapUCSC.get(row[0].replace("chrUn_", "").replace("chrACFV", "ACFV"));
            bw.write(chr);
            // Columns after the first are copied unchanged and tab-joined.
            for (int k = 1; k < row.length; k++)
                bw.write("\t" + row[k]);
            bw.write("\n");
        }
        bw.close();
    }
    
    
    
    public void collectMarmosetJunctions() throws IOException
    {
        File f = new File("/home/labs/labgroup/shared/data/marmoset/sequence/calJac3.2bit");
        TwoBitParser tbp = null;
        try 
        {
            tbp = new TwoBitParser(f);
        } 
        catch (Exception exp) 
        {
            exp.printStackTrace();
            return;
        }
        
        Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();
        
        // Reads cj3.ens78.bed, the file matchMarmosetNames writes, so that method must run first.
        LocatedGeneDb ensembl = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getRabbit(), "cj3.ens78.bed");
        ensembl.writeGTF("/home/labs/labgroup/shared/data/marmoset/cj3.ens78.gtf");
        AnalyzeChromatinMarks.addJunctions(juncs, ensembl, "Ensembl/RefSeq", tbp);
        // RefSeq shares the "Ensembl/RefSeq" label with the Ensembl source here. The sea urchin
        // method gives RefSeq its own label.
        AnalyzeChromatinMarks.addJunctions(juncs, LocatedGeneDb.generateDb(TaxonomyUniverse.getRabbit(), "cj3.refseq_genes.txt"), "Ensembl/RefSeq", tbp);
        
        LocatedGeneDb splicedESTs = LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getDog(), "cj3.spliced_ests.txt.gz", CompressionType.GZIP, false, true, false);
        AnalyzeChromatinMarks.addJunctions(juncs, splicedESTs, "SplicedESTs", tbp);
        LocatedGeneDb mRNAs = LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getDog(), "cj3.mrna.txt.gz", CompressionType.GZIP, false, true, false);        
        AnalyzeChromatinMarks.addJunctions(juncs, mRNAs, "mRNAs", tbp);
        AnalyzeChromatinMarks.addJunctions(juncs, LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "cj3.other_refseq.txt"), "Other RefSeq", tbp);
        
        String[] names = { "BoneMarrow",
"BrainLeftHemisphere",
"BrainPituitaruy",
"BrainRightHemisphere",
"Colon",
"Heart",
"Heart_notThymus",
"Kidney",
"Liver",
"Lung",
"Lymphnode",
"Muscle",
"Spleen"
         };
        for (String name : names)
            AnalyzeChromatinMarks.addJunctions(juncs, "/home/labs/labgroup/shared/data/marmoset/" + name + "/junctions.bed", name + " junctions", null);
        
        AnalyzeChromatinMarks.writeJunctions(juncs, "/home/labs/labgroup/shared/data/marmoset/sequence/cj3.juncs2.txt");
    }      
    
    
    public void collectBaboonJunctions() throws IOException
    {
        File f = new File("/home/labs/labgroup/shared/data/baboon/sequence/papAnu2.2bit");
        TwoBitParser tbp = null;
        try 
        {
            tbp = new TwoBitParser(f);
        } 
        catch (Exception exp) 
        {
            exp.printStackTrace();
            return;
        }
        
        Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();
        
        LocatedGeneDb ensembl = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "pa2.ens78.bed");
        ensembl.writeGTF("/home/labs/labgroup/shared/data/baboon/pa2.ens78.gtf");
        AnalyzeChromatinMarks.addJunctions(juncs, ensembl, "Ensembl/RefSeq", tbp);
        AnalyzeChromatinMarks.addJunctions(juncs, LocatedGeneDb.generateDb(TaxonomyUniverse.getRabbit(), "pa2.refseq_genes.txt"), "Ensembl/RefSeq", tbp);
        
        LocatedGeneDb splicedESTs = LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getDog(), "pa2.spliced_ests.txt.gz", CompressionType.GZIP, false, true, false);
        AnalyzeChromatinMarks.addJunctions(juncs, splicedESTs, "SplicedESTs", tbp);
        LocatedGeneDb mRNAs = LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getDog(), "pa2.mrna.txt.gz", CompressionType.GZIP, false, true, false);        
        AnalyzeChromatinMarks.addJunctions(juncs, mRNAs, "mRNAs", tbp);
        AnalyzeChromatinMarks.addJunctions(juncs, LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "pa2.other_refseq.txt"), "Other RefSeq", tbp);
        
        String[] names = { 
          "Muscle", 
"BrainFrontalCortex", 
"BoneMarrow", 
"Colon",
"Thymus", 
"Liver", "Heart", 
"BrainTemporallobe", "BrainPituitary", 
"Kidney", "Lymphnode", "Spleen", "BrainCerebellum",  "Lung"
         };
        for (String name : names)
            AnalyzeChromatinMarks.addJunctions(juncs, "/home/labs/labgroup/shared/data/baboon/" + name + "/junctions.bed", name + " junctions", null);
        
        AnalyzeChromatinMarks.writeJunctions(juncs, "/home/labs/labgroup/shared/data/baboon/sequence/pa2.juncs2.txt");
    }    
    
    public void collectArmadilloJunctions() throws IOException
    {
        File f = new File("/Volumes/labgroup/shared/data/armadillo/sequence/dasNov3.2bit");
        TwoBitParser tbp = null;
        try 
        {
            tbp = new TwoBitParser(f);
        } 
        catch (Exception exp) 
        {
            exp.printStackTrace();
            return;
        }
        
        Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();

        AnalyzeChromatinMarks.addJunctions(juncs, LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "lincs/armadillo/dn3.other_refseq.11052012.txt"), "RefSeq", tbp);
        AnalyzeChromatinMarks.addJunctions(juncs, LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getDog(), "lincs/armadillo/dn3.mrna.11052012.txt"), "mRNA", tbp);

        AnalyzeChromatinMarks.addJunctions(juncs, "/Volumes/labgroup/shared/data/armadillo/Cerebellum/junctions.bed", "Cerebellum junctions", null);
        AnalyzeChromatinMarks.addJunctions(juncs, "/Volumes/labgroup/shared/data/armadillo/Colon/junctions.bed", "Colon junctions", null);
        AnalyzeChromatinMarks.addJunctions(juncs, "/Volumes/labgroup/shared/data/armadillo/Heart/junctions.bed", "Heart junctions", null);
        AnalyzeChromatinMarks.addJunctions(juncs, "/Volumes/labgroup/shared/data/armadillo/Kidney/junctions.bed", "Kidney junctions", null);
        AnalyzeChromatinMarks.addJunctions(juncs, "/Volumes/labgroup/shared/data/armadillo/Liver/junctions.bed", "Liver junctions", null);
        AnalyzeChromatinMarks.addJunctions(juncs, "/Volumes/labgroup/shared/data/armadillo/Quadricep/junctions.bed", "Quadricep junctions", null);
        AnalyzeChromatinMarks.addJunctions(juncs, "/Volumes/labgroup/shared/data/armadillo/Spleen/junctions.bed", "Spleen junctions", null);
        
        AnalyzeChromatinMarks.writeJunctions(juncs, "/Volumes/labgroup/shared/data/armadillo/sequence/dn3.juncs2.txt");
    }    
    
    
    
    
    
    public void collectSticklebackJunctions() throws IOException
    {
        File f = new File("lincs/stickleback/gasAcu1.2bit");
        TwoBitParser tbp = null;
        try 
        {
            tbp = new TwoBitParser(f);
        } 
        catch (Exception exp) 
        {
            exp.printStackTrace();
            return;
        }
        
        LocatedGeneDb ensembl = LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "lincs/stickleback/ga1.ens_genes.110112.txt");
        // Only what removeNonCoding leaves is written to the GTF.
        ensembl.removeNonCoding(0);
        ensembl.writeGTF("/Volumes/labgroup/shared/data/stickleback/ga1.ens_genes.110112.gtf");
        
    }
    
    public void collectMedkaJunctions() throws IOException
    {
       // This is loaded before the 2bit file is opened. If opening fails, the method returns after
       // this load and writes nothing.
       LocatedGeneDb mrna = LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getDog(), "lincs/medaka/ol2.mrna.txt", CompressionType.UNCOMPRESSED, false, true, false);
       File f = new File("/Volumes/labgroup/shared/data/medaka/sequence/oryLat2.2bit");
       TwoBitParser tbp = null;
       try 
       {
           tbp = new TwoBitParser(f);
       } 
       catch (Exception exp) 
       {
           exp.printStackTrace();
           return;
       }
       
       LocatedGeneDb ensembl = LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "lincs/medaka/ol2.ens_genes.txt");
       // The GTF is written from the pruned ensemblCoding. The junction map below gets ensembl,
       // not the pruned copy.
       LocatedGeneDb ensemblCoding = ensembl.getShallowCopy();
       ensemblCoding.removeNonCoding(0);
       ensemblCoding.writeGTF("/Volumes/labgroup/shared/data/medaka/ol2.ens_genes.gtf");

       Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();       
       LocatedGeneDb splicedESTs = LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getDog(), "lincs/medaka/ol2.spliced_ests.txt", CompressionType.UNCOMPRESSED, false, true, false);
       AnalyzeChromatinMarks.addJunctions(juncs, splicedESTs, "SplicedESTs", tbp);
       AnalyzeChromatinMarks.addJunctions(juncs, ensembl, "Ensembl", tbp);
       AnalyzeChromatinMarks.addJunctions(juncs, LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "lincs/medaka/ol2.refseq_genes.txt"), "RefSeq", tbp);
       AnalyzeChromatinMarks.addJunctions(juncs, mrna, "mRNA", tbp);
       
       // The numbers name sample directories, for example ".../medaka/5/junctions.bed" labeled "5
       // junctions". Only the listed numbers are read.
       for (int i : new int[] { 5,6,7,9,10,11,12,13,14,15,16,17,20,21,22,23 })
           AnalyzeChromatinMarks.addJunctions(juncs, "/Volumes/labgroup/shared/data/medaka/" + i  + "/junctions.bed", i + " junctions", null);
       
       // This output path is relative to the working directory, unlike the absolute paths used by
       // the other collectors.
       AnalyzeChromatinMarks.writeJunctions(juncs, "lincs/medaka/ol2.juncs2.txt");
    }    
    
    public void filterXenopusNearGaps() throws IOException
    {
        // name is a shared prefix. The input is the prefix plus ".clean.bed.gz", and
        // filterNearGaps gets the bare prefix as its third argument.
        String name = "merge_v1.lincs.f1";
        LocatedGeneDb structs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(), "/Volumes/labgroup/shared/ucsctracks/xt3/" + name + ".clean.bed.gz", true, CompressionType.GZIP, "\t");
        LincUtils.filterNearGaps(structs, "lincs/xenopus/xt3.gaps.txt", "/Volumes/labgroup/shared/ucsctracks/xt3/" + name, "/Volumes/labgroup/shared/ucsctracks/xt3/xt3.chrom.sizes");
    }
    
    public void filterDogNearGaps() throws IOException
    {
        String name = "merge_v1.lincs.f1";
        LocatedGeneDb structs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(), "/Volumes/labgroup/shared/ucsctracks/cf3/" + name + ".clean.bed.gz", true, CompressionType.GZIP, "\t");
        LincUtils.filterNearGaps(structs, "lincs/dog/cf3.gaps.txt", "/Volumes/labgroup/shared/ucsctracks/cf3/" + name, "/Volumes/labgroup/shared/ucsctracks/cf3/cf3.chrom.sizes");
    }
    
    public void filterSticklebackNearGaps() throws IOException
    {
        String name = "merge_v1.lincs.f1";
        LocatedGeneDb structs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getStickleback(), "/Volumes/labgroup/shared/ucsctracks/ga1/" + name + ".clean.bed.gz", true, CompressionType.GZIP, "\t");
        LincUtils.filterNearGaps(structs, "lincs/stickleback/ga1.gaps.txt", "/Volumes/labgroup/shared/ucsctracks/ga1/" + name, "/Volumes/labgroup/shared/ucsctracks/ga1/ga1.chrom.sizes");
    }
    
    public void filterTilapiaNearGaps() throws IOException
    {
        String name = "merge_v1.lincs.f1";
        LocatedGeneDb structs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getStickleback(), "/Volumes/labgroup/shared/ucsctracks/ot2/" + name + ".clean.bed.gz", true, CompressionType.GZIP, "\t");
        LincUtils.filterNearGaps(structs, "lincs/tilapia/ot2.gaps.txt", "/Volumes/labgroup/shared/ucsctracks/ot2/" + name, "/Volumes/labgroup/shared/ucsctracks/ot2/ot2.chrom.sizes");
    }
    
    public void filterMedakaNearGaps() throws IOException
    {
        String name = "merge_v1.lincs.f1";
        LocatedGeneDb structs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getMedaka(), "/Volumes/labgroup/shared/ucsctracks/ol2/" + name + ".clean.bed.gz", true, CompressionType.GZIP, "\t");
        LincUtils.filterNearGaps(structs, "lincs/medaka/ol2.gaps.txt", "/Volumes/labgroup/shared/ucsctracks/ol2/" + name, "/Volumes/labgroup/shared/ucsctracks/ol2/ol2.chrom.sizes");
    }
    
    public void filterHumanNearGaps() throws IOException
    {
        // The human input, prefix and chrom.sizes live under "shared-1". The sizes file sits one
        // directory above the hg19 track directory.
        String name = "Aldema_v1.lincs.f1";
        LocatedGeneDb structs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "/Volumes/labgroup/shared-1/ucsctracks/hg19/" + name + ".clean.bed.gz", true, CompressionType.GZIP, "\t");
        LincUtils.filterNearGaps(structs, "lincs/hg19.gaps.txt", "/Volumes/labgroup/shared-1/ucsctracks/hg19/" + name, "/Volumes/labgroup/shared-1/ucsctracks/hg19.chrom.sizes");
    }
    
    public void filterArmadilloNearGaps() throws IOException
    {
        throw new Error("Unresolved compilation problem: \n\tThe method filterNearGaps(LocatedGeneDb, String, String, String) in the type LincUtils is not applicable for the arguments (LocatedGeneDb, String, String)\n");
    }
}
