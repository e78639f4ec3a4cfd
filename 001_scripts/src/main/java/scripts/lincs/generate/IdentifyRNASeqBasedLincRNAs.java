package scripts.lincs.generate;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.sequence.TwoBitParser;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import scripts.ScriptBase;
import scripts.lincs.Analyze3PSeq;
import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.lincs.LincUtils;

/**
 * Builds custom transcript sets for mouse, CPC and HMMER coding-potential inputs, and the combined
 * human lincRNA/coding annotation.
 */
public class IdentifyRNASeqBasedLincRNAs extends ScriptBase{

    /**
     * Merges the two mouse BED assemblies into a single GTF; both are joined into an empty
     * database so neither source database is modified.
     */
    public void prepareMouseDatasets() throws IOException{
        LocatedGeneDb zamoreTestis = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getMouse(), "Z:/mouse/Testis/GSE44654_101-assembled.transcripts.bed", true, CompressionType.UNCOMPRESSED, "\t");	
        LocatedGeneDb ramosCNS = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getMouse(), "Z:/mouse/Ramos_et_al_Seq.bed", true, CompressionType.UNCOMPRESSED, "\t");
        LocatedGeneDb allCustom = new LocatedGeneDb(TaxonomyUniverse.getMouse());
        allCustom.join(zamoreTestis);
        allCustom.join(ramosCNS);
        allCustom.writeGTF("Z:/mouse/combinedCustom.gtf");
    }	

    public void buildCPCResultRepository() throws IOException{
        Map<String, String[]> allMap=new HashMap<String, String[]>();
        // Only the chicken set feeds the repository; more species would be further putAll calls,
        // and a later map overwrites an earlier one on equal sequences.
        allMap.putAll(buildCPCResultRepository("chicken/galGal3.2bit", LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(), "/Volumes/labgroup/shared/ucsctracks/gg3/gg3.merge_v3.lincs.f1.with_orfs.bed.gz"), "/Volumes/labuser/utils/cpc-0.9-r2/gg3.out.txt"));
        BufferedWriter bw=OutputUtilities.openOutput("lincs/cpcRepository.txt.gz", CompressionType.GZIP);
        // The repository is keyed by transcript sequence, one line per sequence followed by its
        // CPC columns, tab-separated.
        for (String seq : allMap.keySet()){
            bw.write(seq);
            for (String tok : allMap.get(seq))
                bw.write("\t"+tok);
            bw.write("\n");
        }
        bw.close();
    }


    /**
     * Returns CPC rows keyed by exonic sequence instead of by transcript id, so two transcripts
     * with identical sequence keep only the row written last. Returns null if the two-bit file
     * cannot be opened.
     */
    public Map<String, String[]> buildCPCResultRepository(String twoBitFile, LocatedGeneDb genes, String cpcFile) throws IOException{
        Map<String, String[]> cpcTableMap=OutputUtilities.loadTableMap(cpcFile, 1);
        TwoBitParser tbp=null;
        try{
            tbp=new TwoBitParser(new File(twoBitFile));
        }catch(Exception exp){
            exp.printStackTrace();
            return  null;
        }
        Map<String, String[]> outMap=new HashMap<String, String[]>();
        for (String chr : genes.getChrNames()){
            for (LocatedGene gene : genes.getGenesByChr(chr)){
                // Transcripts without a CPC result are skipped before their sequence is read.
                if (!cpcTableMap.containsKey(gene.getIdentifier())) continue;
                // The position maps are required by loadSequence; they are sized to the exonic
                // length, start at -1 and are discarded, since only the sequence is kept.
                long[] pos2pos=new long[(int)gene.getExonicLength()];
                Arrays.fill(pos2pos, -1);
                Map<Long, Integer> revPos2pos=new HashMap<Long, Integer>();
                String seq=LincUtils.loadSequence(tbp, gene, pos2pos, revPos2pos);
                outMap.put(seq, cpcTableMap.get(gene.getIdentifier()));
            }
        }
        return outMap;
    }

    public void prepareXenopus3PSummaryTracks() throws IOException{
        Analyze3PSeq.prepareSummaryTrack("/Volumes/labgroup/shared/data/xenopus/3pseq/XT30_3pseq.bed.gz", "/Volumes/labgroup/shared/ucsctracks/xt3/xt3.XT30_3PSeq.sum.bed", CompressionType.GZIP);
        Analyze3PSeq.prepareSummaryTrack("/Volumes/labgroup/shared/data/xenopus/3pseq/XT37_3pseq.bed.gz", "/Volumes/labgroup/shared/ucsctracks/xt3/xt3.XT37_3PSeq.sum.bed", CompressionType.GZIP);
        Analyze3PSeq.prepareSummaryTrack("/Volumes/labgroup/shared/data/xenopus/3pseq/XT42_3pseq.bed.gz", "/Volumes/labgroup/shared/ucsctracks/xt3/xt3.XT42_3PSeq.sum.bed", CompressionType.GZIP);
        // The last call pools all three samples into one summary track.
        Analyze3PSeq.prepareSummaryTrack(new String[]{"/Volumes/labgroup/shared/data/xenopus/3pseq/XT30_3pseq.bed.gz", "/Volumes/labgroup/shared/data/xenopus/3pseq/XT37_3pseq.bed.gz", "/Volumes/labgroup/shared/data/xenopus/3pseq/XT42_3pseq.bed.gz"}, "/Volumes/labgroup/shared/ucsctracks/xt3/xt3.sum1.bed", CompressionType.GZIP);
    }

    public void combineHumanAnnotations() throws IOException{
        String outName="combinedDB3";
        LocatedGeneDb pseudo=LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "lincs/hg19.gencodeV12.pseudo.01012013.txt");
        pseudo.join(LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "lincs/hg19.gencodeV12.pseudo2way.01012013.txt"));		
        LocatedGeneDb cabiliLincs=LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "/Volumes/labgroup/shared/misc/annotations/hg19.cabiliLincs.bed");
        LocatedGeneDb cabiliTUCP=LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "/Volumes/labgroup/shared/misc/annotations/hg19.cabiliTUCP.bed");
        LocatedGeneDb ens=LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "lincs/hg19.ens_genes.01012013.txt");
        LocatedGeneDb refseq=LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "lincs/hg19.refseq_genes.01012013.txt");
        // All three Ensembl lookups read the same dictionary keyed on column 2: transcript
        // biotype, gene biotype and gene name.
        Map<String, String> ens2tbiotype=TranslationUtilities.loadMapping("lincs/hg19.ens69.dict.txt", "\t", 2, 7);
        Map<String, String> ens2gbiotype=TranslationUtilities.loadMapping("lincs/hg19.ens69.dict.txt", "\t", 2, 6);
        Map<String, String> ens2name=TranslationUtilities.loadMapping("lincs/hg19.ens69.dict.txt", "\t", 2, 5);
        Map<String, String> refseq2name=TranslationUtilities.loadMapping("lincs/hg19.refseq_genes.01012013.txt", "\t", 1, 12);
        Map<String, String> refseq2desc=TranslationUtilities.loadMapping("lincs/hg19.refseq_genes.01012013.txt", "\t", 1, 16);
        LocatedGeneDb smallRNAs=new LocatedGeneDb(TaxonomyUniverse.getHuman());		

        for (String chr : cabiliLincs.getChrNames()){
            for (LocatedGene gene : cabiliLincs.getGenesByChr(chr)){
                // The suffix records the source in the name, so it survives into every output
                // file.
                gene.setName(gene.getName()+"|Linc");
            }
        }

        for (String chr : cabiliTUCP.getChrNames()){
            for (LocatedGene gene : cabiliTUCP.getGenesByChr(chr)){
                gene.setName(gene.getName()+"|TUCP");
            }
        }		

        // Shallow copy, so the gene objects and their renamed names are shared with the Cabili
        // databases.
        LocatedGeneDb combinedDB=cabiliLincs.getShallowCopy();
        combinedDB.join(cabiliTUCP);
        AbstractList<LocatedGene> ensSingleToAdd=new ArrayList<LocatedGene>();
        for (String chr : ens.getChrNames()){
            for (LocatedGene ensGene : ens.getGenesByChr(chr)){
                String biotype=ens2tbiotype.get(ensGene.getIdentifier());
                if (biotype==null) continue;
                String gbiotype=ens2gbiotype.get(ensGene.getIdentifier());
                // miRNA and snoRNA transcripts never enter the combined set.
                if (biotype.equals("miRNA") || gbiotype.equals("miRNA") || biotype.equals("snoRNA") || gbiotype.equals("snoRNA")){
                    smallRNAs.addGene(ensGene);
                    continue;
                }
                // Noncoding rule: at least 200 exonic bases, no CDS (start equals end), and a gene
                // biotype not containing "pseudogene".
                if (ensGene.getExonicLength()>=200 && ensGene.getCdsStart()==ensGene.getCdsEnd() && gbiotype.indexOf("pseudogene")<=-1){
                    if (biotype.equals("lincRNA") || biotype.equals("processed_transcript") || biotype.equals("non_coding") || biotype.equals("antisense")){
                        String newName=ensGene.getIdentifier()+"|"+ens2name.get(ensGene.getIdentifier())+"|Ensembl|"+gbiotype+"|"+biotype;
                        ensGene.setName(newName);
                        boolean overlap=false;
                        // Same-strand overlap above 100 bases with anything already combined drops
                        // the transcript. Candidates are only added after the loop, so Ensembl
                        // transcripts are tested against the Cabili sets but not against each
                        // other.
                        for (LocatedGene exGene : combinedDB.getGenesByChr(chr))
                            if (ensGene.getOverlap(exGene.getStart(), exGene.getEnd())>100 && ensGene.getOrientation()==exGene.getOrientation()){
                                overlap=true;
                                break;
                            }
                        if (!overlap)
                            ensSingleToAdd.add(ensGene);
                    }
                }
            }
        }

        System.out.println(ensSingleToAdd.size()+" Ensembl noncoding transcripts will be added");
        for (LocatedGene gene : ensSingleToAdd)
            combinedDB.addGene(gene);

        AbstractList<LocatedGene> refseqSingleToAdd=new ArrayList<LocatedGene>();
        for (String chr : refseq.getChrNames()){
            for (LocatedGene refseqGene : refseq.getGenesByChr(chr)){
                // Same length and no-CDS rule as for Ensembl; a missing description passes the
                // pseudogene test.
                if (refseqGene.getExonicLength()>=200 && refseqGene.getCdsStart()==refseqGene.getCdsEnd()){
                    String name=refseqGene.getIdentifier()+ "|"+refseq2name.get(refseqGene.getIdentifier());
                    String desc=refseq2desc.get(refseqGene.getIdentifier());
                    if (desc!=null){
                        if (desc.indexOf("pseudogene")>-1)	continue;
                    }
                    if (refseqGene.sizeExons()==1)
                        refseqGene.setName(name+ "|RefSingle");
                    else
                        refseqGene.setName(name+ "|RefMultiple");
                    boolean overlap=false;
                    // Checked against the Cabili sets plus the Ensembl noncoding transcripts added
                    // above, but not against other RefSeq candidates.
                    for (LocatedGene exGene : combinedDB.getGenesByChr(chr))
                        if (refseqGene.getOverlap(exGene.getStart(), exGene.getEnd())>100 && refseqGene.getOrientation()==exGene.getOrientation()){
                            overlap=true;
                            break;
                        }
                    if (!overlap)
                        refseqSingleToAdd.add(refseqGene);
                }
            }
        }
        System.out.println(refseqSingleToAdd.size()+" RefSeq noncoding will be added");
        for (LocatedGene gene : refseqSingleToAdd)
            combinedDB.addGene(gene);

        // Kept so coding transcripts can be removed again for the noncoding-only outputs.
        Set<LocatedGene> codingGenes=new HashSet<LocatedGene>();
        AbstractList<LocatedGene> ensToAdd=new ArrayList<LocatedGene>();
        for (String chr : ens.getChrNames()){
            for (LocatedGene ensGene : ens.getGenesByChr(chr)){
                // Coding transcripts are added without any overlap test, and are skipped only when
                // the dictionary has no gene name for them.
                if (ensGene.getCdsStart()==ensGene.getCdsEnd())	continue;
                String gName=ens2name.get(ensGene.getIdentifier());
                if (gName==null)
                    continue;
                ensGene.setName(ensGene.getIdentifier()+"|"+gName+"|EnsCode");
                ensToAdd.add(ensGene);
            }
        }

        System.out.println(ensToAdd.size()+" Ensembl protein coding will be added");
        for (LocatedGene gene : ensToAdd){
            combinedDB.addGene(gene);
            codingGenes.add(gene);
        }

        // Pseudogene filtering happens before any file is written, so the binary, BED, GTF and
        // cluster map all reflect it.
        combinedDB.removeAnyOverlapping(pseudo, true, false);
        combinedDB.writeBinary("hg19."+outName+".bin");
        LincUtils.writeBEDFile(combinedDB, "/Volumes/labgroup/shared/ucsctracks/hg19/hg19."+outName+".bed", "");
        Map<String, String> id2gene=new HashMap<String, String>();
        // Not reset per chromosome, so cluster names are unique genome-wide: HCLUST_1, HCLUST_2
        // and so on.
        int cCount=1;
        for (String chr : combinedDB.getChrNames()){
            AbstractList<SortedSet<LocatedGene>> clusters=LincUtils.clusterByOverlaps(combinedDB, chr, false);
            for (SortedSet<LocatedGene> cluster : clusters){
                String cName="HCLUST_"+cCount;
                for (LocatedGene gene : cluster){
                    if (gene.getOrientation()=='+')
                        gene.setProp("Color", "250,0,0");
                    else
                        gene.setProp("Color", "0,0,250");
                    // The cluster name is used as the gene id when the GTF is written.
                    id2gene.put(gene.getIdentifier(), cName);
                }
                cCount++;
            }		
        }
        OutputUtilities.writeConversionMap(id2gene, "hg19."+outName+".id2gene.txt");
        combinedDB.writeGTF("/Volumes/labgroup/shared/data/human/hg19."+outName+".gtf", id2gene);
        // Coding transcripts stay in the GTF above and are dropped only from the noncoding BED and
        // binary.
        combinedDB.removeAll(codingGenes);
        LincUtils.writeBEDFile(combinedDB, "/Volumes/labgroup/shared/ucsctracks/hg19/hg19."+outName+".noncode.bed.gz", "", true, false, CompressionType.GZIP);
        combinedDB.writeBinary("hg19."+outName+".noncoding.bin");
    }

    /**
     * Writes FASTA files of 100 sequences each plus a csh script with one blocking bsub job per
     * file. Each job runs in the background, and the script waits for all of them before
     * concatenating the outputs.
     */
    public static void prepareCPCInput(BasicSequenceContainer seqs, String name, String seqDir, String cpcPath) throws IOException{
        System.out.println("Will process "+seqs.size()+" sequences for CPC input.");
        String unixFile=seqDir+name+"_";
        BufferedWriter bwComm=OutputUtilities.openOutput(cpcPath+"run_"+name+".csh");
        // Maps each running sequence index to its header, written to the working directory.
        BufferedWriter bwNames=OutputUtilities.openOutput("cpc_names.txt");
        int count=0;
        BufferedWriter bw=null;
        bwComm.write("mkdir dirs"+name+"\n");
        // Sequences go into FASTA files of 100 each, with one cluster job per file
        for (BasicSequence seq : seqs.getSequences()){
            // Example: the sequence at index 250 goes to bin 2, file name_2.fa.
            int bin=count/100;
            if (count%100==0){
                if (bw!=null)
                    bw.close();
                bw=OutputUtilities.openOutput(seqDir+name+"_"+bin+".fa");
                bwComm.write("mkdir dirs"+name+"/"+bin+"\n");
                bwComm.write("bsub -K -o dirs"+name+"/"+bin+".out bin/run_predict_with_filter.sh "+unixFile+bin+".fa "+name+"_out"+bin+".txt dirs"+name+"/"+bin+" "+name+"_res_"+bin+".txt &\n");
            }
            bw.write(">"+seq.getHeader()+"\n");
            bw.write(seq.getSeq()+"\n");
            bwNames.write(count+"\t"+seq.getHeader()+"\n");
            count++;
        }
        bw.close();
        bwComm.write("wait\n");
        bwComm.write("cat "+name+"_out* > "+name+".out.txt\n");
        bwComm.write("rm -f "+name+"_out*\n");
        bwComm.close();
        bwNames.close();
    }

    public void prepareHMMERInput(BasicSequenceContainer seqs, String name, String seqDir) throws IOException{
        System.out.println("Finished reading "+seqs.size()+" sequences.");

        BufferedWriter bwComm=OutputUtilities.openOutput(seqDir+name+"_hmmer_all.csh");

        int count=0;

        System.out.println("Loading genetic code...");

        Map<String,String> geneCode=new HashMap<String, String>();

        // A missing classpath resource yields a null stream, and the resulting
        // NullPointerException switches to the shared file copy.
        try{
            geneCode=TranslationUtilities.loadMapping(new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream("/genetic_code.txt"))), "\t", 1, 2, null, null, CompressionType.UNCOMPRESSED, false);
        }catch(NullPointerException exp){
            geneCode=TranslationUtilities.loadMapping(OutputUtilities.openInput("/home/labs/labgroup/shared/data/genetic_code.txt"), "\t", 1, 2, null, null, CompressionType.UNCOMPRESSED, false);
        }

        BufferedWriter bw=null;
        for (BasicSequence seq : seqs.getSequences()){
            int bin=count/100;
            if (count%100==0){
                if (bw!=null)
                    bw.close();
                bw=OutputUtilities.openOutput(seqDir+name+"_"+bin+".faa");
                // Each 100-sequence bin gets two jobs, one against Pfam-A and one against Pfam-B,
                // both with E-value cutoff 0.001.
                bwComm.write("bsub -K -o log_"+bin+"_1 hmmscan -o "+name+"_temp_"+bin+"_1A.out --noali  -E 0.001 --tblout  "+name+"_bin_"+bin+"_A.tblout Pfam-A.hmm  "+name+"_"+bin+".faa &\n");
                bwComm.write("bsub -K -o log_"+bin+"_1 hmmscan -o "+name+"_temp_"+bin+"_1B.out --noali  -E 0.001 --tblout  "+name+"_bin_"+bin+"_B.tblout Pfam-B.hmm  "+name+"_"+bin+".faa &\n");
            }

            // Each sequence is translated in all three forward reading frames
            bw.write(">"+seq.getHeader()+"_1\n");
            StringBuffer sb1=new StringBuffer(); StringBuffer sb2=new StringBuffer(); StringBuffer sb3=new StringBuffer();
            // Offsets 0, 1 and 2 give the three forward frames; the headers carry matching
            // suffixes _1, _2 and _3.
            Analyze3PSeq.translatePeptide(seq.getSeq(), 0, geneCode, "", sb1);
            Analyze3PSeq.translatePeptide(seq.getSeq(), 1, geneCode, "", sb2);
            Analyze3PSeq.translatePeptide(seq.getSeq(), 2, geneCode, "", sb3);
            bw.write(sb1.toString()+"\n");
            bw.write(">"+seq.getHeader()+"_2\n");
            bw.write(sb2.toString()+"\n");
            bw.write(">"+seq.getHeader()+"_3\n");
            bw.write(sb3.toString()+"\n");			
            count++;
        }
        bw.close();
        bwComm.write("wait\n");
        bwComm.write("cat *.tblout > pfam."+name+".txt\n");
        bwComm.write("rm -f *out");
        bwComm.close();
    }
    /**
     * Reads manually curated loci as single-exon '+' strand entries; the CDS positions are set to
     * -1.
     */
    public static LocatedGeneDb loadFrogManual() throws IOException{
        LocatedGeneDb lincManual=new LocatedGeneDb(TaxonomyUniverse.getChicken());
        String filename=null;
        // The data share is mounted at different paths on a Mac and elsewhere.
        if (AnalyzeDevelopmentalTFs.isMac())
            filename="/Volumes/labgroup/shared/data/manuals/xt3.manual.txt";
        else
            filename="/home/labs/labgroup/shared/data/manuals/xt3.manual.txt";
        for (String[] manLoc : OutputUtilities.readStringTable(filename, true)){
            // Rows with fewer than two columns are skipped. Column 1 serves as both name and
            // identifier.
            if (manLoc.length<2) continue;
            // Commas, quotes and spaces are removed from the location text before it is parsed.
            GenePositionInfo loc=new GenePositionInfo(manLoc[0].trim().replace(",", "").replace("\"","").replace(" ", ""), '+');
            lincManual.addGene(loc.getChromosome(), manLoc[1], loc.getStart(), loc.getEnd(), '+', manLoc[1], manLoc[1], -1L, -1L, LincUtils.buildSingleExon(loc.getStart(), loc.getEnd()), null);
        }
        return lincManual;
    }

}
