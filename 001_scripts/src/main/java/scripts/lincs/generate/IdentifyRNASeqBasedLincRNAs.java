/*
 * Calls candidate lincRNAs from RNA-seq assemblies for many genomes. For each genome it gathers
 * reference gene sets, expression tables, poly(A) positions and repeats, hands them to
 * LincRNAGenerator, and then filters the candidates by nearby coding genes, gaps, pseudogenes, end
 * support and de novo assemblies. Other routines merge splice junctions from annotations and
 * RNA-seq into one table per genome through AnalyzeChromatinMarks, or write cluster job commands
 * for CPC, hmmscan, RNAcode, TopHat, Cufflinks and RSEM. main sets aside "--" flags, dispatches on
 * the first remaining argument and passes the others on by position. The class has no fields:
 * steps share state only through files named from a common version prefix (version.bin,
 * version.annot.bed.gz, version.lincs.f1.*), so each step expects the files that an earlier step
 * wrote.
 */
package scripts.lincs.generate;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataMerger;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.rnaseq.PolyARead;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;
import org.biojava.nbio.genome.parsers.twobit.TwoBitParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import scripts.ScriptBase;
import scripts.lincs.Analyze3PSeq;
import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.lincs.LincUtils;
import scripts.lincs.ReannotateLincs;
import scripts.zf.AnalyzeChromatinMarks;

/*
 * Identifies candidate lincRNAs from RNA-seq data.
 */
/**
 * Scripts for collecting splice junctions per genome, printing cluster job commands, and running
 * lincRNA candidate identification and sequence analysis steps.
 */
//identifies lincRNAs based on RNA-seq data
/**
 * Drives lincRNA identification across many species: near-gap filtering, RNAcode job script writers,
 * the species dispatcher and the near-coding filters.
 */
// Identifies RNA-seq based lincRNAs. Includes methods that fix shark scaffold identifiers,
// compare Cufflinks transcript statistics across tissues, filter rare isoforms by expression,
// and filter lincRNA clusters by promoter and poly-A support.
public class IdentifyRNASeqBasedLincRNAs extends ScriptBase{

    /**
     * Loads two custom BED transcript assemblies for mouse, joins both into a new empty database,
     * and writes the union as one GTF for use as a reference annotation.
     */
    public void prepareMouseDatasets() throws IOException{
        LocatedGeneDb zamoreTestis = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getMouse(), "Z:/mouse/Testis/GSE44654_101-assembled.transcripts.bed", true, CompressionType.UNCOMPRESSED, "\t");	
        LocatedGeneDb ramosCNS = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getMouse(), "Z:/mouse/Ramos_et_al_Seq.bed", true, CompressionType.UNCOMPRESSED, "\t");
        LocatedGeneDb allCustom = new LocatedGeneDb(TaxonomyUniverse.getMouse());
        allCustom.join(zamoreTestis);
        allCustom.join(ramosCNS);
        allCustom.writeGTF("Z:/mouse/combinedCustom.gtf");
    }	

    /**
     * Builds a table from transcript sequence to CPC result row for the chicken candidates and
     * writes each entry as a tab-separated line to a gzip file. Because the keys are sequences,
     * transcripts with identical sequence share one key and only the row stored last survives.
     * Nothing is written if the genome cannot be opened.
     */
    public void buildCPCResultRepository() throws IOException{
        Map<String, String[]> allMap=new HashMap<String, String[]>();
        Map<String, String[]> chickenMap=buildCPCResultRepository("chicken/galGal3.2bit", LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(), "/Volumes/labgroup/shared/ucsctracks/gg3/gg3.merge_v3.lincs.f1.with_orfs.bed.gz"), "/Volumes/labuser/utils/cpc-0.9-r2/gg3.out.txt");
        // A null map means the 2bit genome could not be opened; the helper has already printed the
        // stack trace.
        if (chickenMap==null) return;
        allMap.putAll(chickenMap);
        BufferedWriter bw=OutputUtilities.openOutput("lincs/cpcRepository.txt.gz", CompressionType.GZIP);
        // Rows come out in HashMap iteration order, so the line order of the repository file is
        // not stable from run to run.
        for (String seq : allMap.keySet()){
            bw.write(seq);
            for (String tok : allMap.get(seq))
                bw.write("\t"+tok);
            bw.write("\n");
        }
        bw.close();
    }


    /**
     * Loads the CPC table keyed by gene identifier and opens the 2bit genome. For every gene that
     * has a CPC row, it fetches the spliced sequence through LincUtils.loadSequence and maps that
     * sequence to the row. Genes without a row are skipped. Returns null, not an empty map, when
     * the genome file cannot be opened, so callers must check for null.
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
                if (!cpcTableMap.containsKey(gene.getIdentifier())) continue;
                // The coordinate array gets one slot per exonic base and is pre-filled with -1, so
                // slots left unset by loadSequence can be told apart from real positions. The int
                // cast ties the slot count to the exonic length.
                long[] pos2pos=new long[(int)gene.getExonicLength()];
                Arrays.fill(pos2pos, -1);
                Map<Long, Integer> revPos2pos=new HashMap<Long, Integer>();
                String seq=LincUtils.loadSequence(tbp, gene, pos2pos, revPos2pos);
                // A later gene with the same sequence replaces the earlier gene's CPC row.
                outMap.put(seq, cpcTableMap.get(gene.getIdentifier()));
            }
        }
        return outMap;
    }

    /**
     * Writes summary tracks for three 3P-seq stages one by one, and then one combined track from
     * all three inputs through the array overload. All inputs are read as gzip.
     */
    public void prepareXenopus3PSummaryTracks() throws IOException{
        Analyze3PSeq.prepareSummaryTrack("/Volumes/labgroup/shared/data/xenopus/3pseq/XT30_3pseq.bed.gz", "/Volumes/labgroup/shared/ucsctracks/xt3/xt3.XT30_3PSeq.sum.bed", CompressionType.GZIP);
        Analyze3PSeq.prepareSummaryTrack("/Volumes/labgroup/shared/data/xenopus/3pseq/XT37_3pseq.bed.gz", "/Volumes/labgroup/shared/ucsctracks/xt3/xt3.XT37_3PSeq.sum.bed", CompressionType.GZIP);
        Analyze3PSeq.prepareSummaryTrack("/Volumes/labgroup/shared/data/xenopus/3pseq/XT42_3pseq.bed.gz", "/Volumes/labgroup/shared/ucsctracks/xt3/xt3.XT42_3PSeq.sum.bed", CompressionType.GZIP);
        Analyze3PSeq.prepareSummaryTrack(new String[]{"/Volumes/labgroup/shared/data/xenopus/3pseq/XT30_3pseq.bed.gz", "/Volumes/labgroup/shared/data/xenopus/3pseq/XT37_3pseq.bed.gz", "/Volumes/labgroup/shared/data/xenopus/3pseq/XT42_3pseq.bed.gz"}, "/Volumes/labgroup/shared/ucsctracks/xt3/xt3.sum1.bed", CompressionType.GZIP);
    }

    /**
     * Builds a combined human transcript catalogue. It starts from tagged lincRNA and TUCP BED
     * sets and adds non-redundant Ensembl and RefSeq noncoding transcripts, then named Ensembl
     * coding transcripts. It drops entries that overlap pseudogenes, groups overlapping
     * transcripts into HCLUST gene ids, and writes binary, BED and GTF outputs, followed by
     * noncoding-only versions. The order of steps matters, because each redundancy check compares
     * against whatever combinedDB holds at that point.
     */
    public void combineHumanAnnotations() throws IOException{
        String outName="combinedDB3";
        // The pseudogene set merges two annotation tables. It is used only at the end, to drop
        // combined entries that overlap it.
        LocatedGeneDb pseudo=LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "lincs/hg19.gencodeV12.pseudo.01012013.txt");
        pseudo.join(LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "lincs/hg19.gencodeV12.pseudo2way.01012013.txt"));		
        LocatedGeneDb cabiliLincs=LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "/Volumes/labgroup/shared/misc/annotations/hg19.cabiliLincs.bed");
        LocatedGeneDb cabiliTUCP=LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "/Volumes/labgroup/shared/misc/annotations/hg19.cabiliTUCP.bed");
        LocatedGeneDb ens=LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "lincs/hg19.ens_genes.01012013.txt");
        LocatedGeneDb refseq=LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "lincs/hg19.refseq_genes.01012013.txt");
        // Three lookups from one dictionary, all keyed by its column 2: transcript biotype from
        // column 7, gene biotype from column 6 and gene name from column 5, in the column
        // numbering that loadMapping uses.
        Map<String, String> ens2tbiotype=TranslationUtilities.loadMapping("lincs/hg19.ens69.dict.txt", "\t", 2, 7);
        Map<String, String> ens2gbiotype=TranslationUtilities.loadMapping("lincs/hg19.ens69.dict.txt", "\t", 2, 6);
        Map<String, String> ens2name=TranslationUtilities.loadMapping("lincs/hg19.ens69.dict.txt", "\t", 2, 5);
        // RefSeq name and description lookups, both keyed by column 1 of the RefSeq table. The
        // description is used only to reject pseudogenes.
        Map<String, String> refseq2name=TranslationUtilities.loadMapping("lincs/hg19.refseq_genes.01012013.txt", "\t", 1, 12);
        Map<String, String> refseq2desc=TranslationUtilities.loadMapping("lincs/hg19.refseq_genes.01012013.txt", "\t", 1, 16);
        LocatedGeneDb smallRNAs=new LocatedGeneDb(TaxonomyUniverse.getHuman());		

        // Appending the source tag to each name lets later stages and the GTF tell which input a
        // transcript came from.
        for (String chr : cabiliLincs.getChrNames()){
            for (LocatedGene gene : cabiliLincs.getGenesByChr(chr)){
                gene.setName(gene.getName()+"|Linc");
            }
        }

        for (String chr : cabiliTUCP.getChrNames()){
            for (LocatedGene gene : cabiliTUCP.getGenesByChr(chr)){
                gene.setName(gene.getName()+"|TUCP");
            }
        }		

        // combinedDB starts out holding the tagged lincRNA entries, and the TUCP entries are
        // joined next; every later candidate is checked against this growing set.
        LocatedGeneDb combinedDB=cabiliLincs.getShallowCopy();
        combinedDB.join(cabiliTUCP);
        AbstractList<LocatedGene> ensSingleToAdd=new ArrayList<LocatedGene>();
        for (String chr : ens.getChrNames()){
            for (LocatedGene ensGene : ens.getGenesByChr(chr)){
                String biotype=ens2tbiotype.get(ensGene.getIdentifier());
                // Transcripts missing from the biotype dictionary are skipped before the gene
                // biotype is looked up.
                if (biotype==null) continue;
                String gbiotype=ens2gbiotype.get(ensGene.getIdentifier());
                // A transcript counts as a miRNA or snoRNA if either the transcript biotype or the
                // gene biotype says so. Such transcripts go only to smallRNAs and never reach the
                // combined set.
                if (biotype.equals("miRNA") || gbiotype.equals("miRNA") || biotype.equals("snoRNA") || gbiotype.equals("snoRNA")){
                    smallRNAs.addGene(ensGene);
                    continue;
                }
                // The noncoding test needs at least 200 exonic bases, a CDS start equal to the CDS
                // end (no coding span), and a gene biotype without the word "pseudogene". Only
                // four transcript biotypes pass the inner test.
                if (ensGene.getExonicLength()>=200 && ensGene.getCdsStart()==ensGene.getCdsEnd() && gbiotype.indexOf("pseudogene")<=-1){
                    if (biotype.equals("lincRNA") || biotype.equals("processed_transcript") || biotype.equals("non_coding") || biotype.equals("antisense")){
                        // New name format:
                        // identifier|geneName|Ensembl|geneBiotype|transcriptBiotype. For example,
                        // T1 with name ABC and both biotypes lincRNA becomes
                        // "T1|ABC|Ensembl|lincRNA|lincRNA".
                        String newName=ensGene.getIdentifier()+"|"+ens2name.get(ensGene.getIdentifier())+"|Ensembl|"+gbiotype+"|"+biotype;
                        ensGene.setName(newName);
                        boolean overlap=false;
                        // A candidate is redundant if it overlaps any same-strand entry already in
                        // combinedDB by more than 100 positions. An overlap of 150 on the same
                        // strand drops it; the same overlap on the opposite strand does not.
                        for (LocatedGene exGene : combinedDB.getGenesByChr(chr))
                            if (ensGene.getOverlap(exGene.getStart(), exGene.getEnd())>100 && ensGene.getOrientation()==exGene.getOrientation()){
                                overlap=true;
                                break;
                            }
                        // Candidates are gathered in a list and added only after the loop, so
                        // Ensembl transcripts are compared against the lincRNA and TUCP entries
                        // but not against each other.
                        if (!overlap)
                            ensSingleToAdd.add(ensGene);
                    }
                }
            }
        }

        System.out.println(ensSingleToAdd.size()+" Ensembl noncoding transcripts will be added");
        for (LocatedGene gene : ensSingleToAdd)
            combinedDB.addGene(gene);

        // RefSeq noncoding transcripts use the same length, no-CDS and 100-position overlap rules.
        // combinedDB now already holds the added Ensembl transcripts, so RefSeq entries that
        // repeat them are dropped.
        AbstractList<LocatedGene> refseqSingleToAdd=new ArrayList<LocatedGene>();
        for (String chr : refseq.getChrNames()){
            for (LocatedGene refseqGene : refseq.getGenesByChr(chr)){
                if (refseqGene.getExonicLength()>=200 && refseqGene.getCdsStart()==refseqGene.getCdsEnd()){
                    String name=refseqGene.getIdentifier()+ "|"+refseq2name.get(refseqGene.getIdentifier());
                    String desc=refseq2desc.get(refseqGene.getIdentifier());
                    // A missing description does not exclude the transcript; only a description
                    // containing "pseudogene" does.
                    if (desc!=null){
                        if (desc.indexOf("pseudogene")>-1)	continue;
                    }
                    // The tag records whether the RefSeq entry has a single exon or several.
                    if (refseqGene.sizeExons()==1)
                        refseqGene.setName(name+ "|RefSingle");
                    else
                        refseqGene.setName(name+ "|RefMultiple");
                    boolean overlap=false;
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

        // Coding Ensembl transcripts (CDS start differs from CDS end) that have a gene name are
        // tagged EnsCode. They are also kept in codingGenes so they can be taken out again before
        // the noncoding outputs are written.
        Set<LocatedGene> codingGenes=new HashSet<LocatedGene>();
        AbstractList<LocatedGene> ensToAdd=new ArrayList<LocatedGene>();
        for (String chr : ens.getChrNames()){
            for (LocatedGene ensGene : ens.getGenesByChr(chr)){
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

        // Entries overlapping the pseudogene set are removed from the combined set, with the two
        // flags as removeAnyOverlapping defines them. This runs before anything is written, so no
        // output contains those entries.
        combinedDB.removeAnyOverlapping(pseudo, true, false);
        combinedDB.writeBinary("hg19."+outName+".bin");
        LincUtils.writeBEDFile(combinedDB, "/Volumes/labgroup/shared/ucsctracks/hg19/hg19."+outName+".bed", "");
        Map<String, String> id2gene=new HashMap<String, String>();
        // The cluster counter runs across all chromosomes, so HCLUST ids are unique genome-wide.
        // If the first chromosome processed yields 3 clusters, the next chromosome's first cluster
        // is HCLUST_4.
        int cCount=1;
        for (String chr : combinedDB.getChrNames()){
            AbstractList<SortedSet<LocatedGene>> clusters=LincUtils.clusterByOverlaps(combinedDB, chr, false);
            for (SortedSet<LocatedGene> cluster : clusters){
                String cName="HCLUST_"+cCount;
                for (LocatedGene gene : cluster){
                    // The Color property depends only on strand: '+' gets the first value, and '-'
                    // or any other orientation gets the second.
                    if (gene.getOrientation()=='+')
                        gene.setProp("Color", "250,0,0");
                    else
                        gene.setProp("Color", "0,0,250");
                    // id2gene maps each transcript identifier to its cluster name. The GTF written
                    // below uses it as the gene id, so overlapping transcripts share a gene.
                    id2gene.put(gene.getIdentifier(), cName);
                }
                cCount++;
            }		
        }
        OutputUtilities.writeConversionMap(id2gene, "hg19."+outName+".id2gene.txt");
        combinedDB.writeGTF("/Volumes/labgroup/shared/data/human/hg19."+outName+".gtf", id2gene);
        // Coding transcripts are removed only after the full GTF is written, so the GTF keeps them
        // while the noncode BED and the noncoding binary do not.
        combinedDB.removeAll(codingGenes);
        LincUtils.writeBEDFile(combinedDB, "/Volumes/labgroup/shared/ucsctracks/hg19/hg19."+outName+".noncode.bed.gz", "", true, false, CompressionType.GZIP);
        combinedDB.writeBinary("hg19."+outName+".noncoding.bin");
    }

    /**
     * Writes CPC cluster input. Sequences are split into FASTA files of 100 each (name_0.fa,
     * name_1.fa, …) under seqDir, and a csh script under cpcPath gets one backgrounded bsub job
     * per file, then a wait, a concatenation and a cleanup. For example, 250 sequences give three
     * files holding 100, 100 and 50. An index of running number to header goes to cpc_names.txt in
     * the working directory.
     */
    public static void prepareCPCInput(BasicSequenceContainer seqs, String name, String seqDir, String cpcPath) throws IOException{
        System.out.println("Will process "+seqs.size()+" sequences for CPC input.");
        // The FASTA path written into the job commands is built from seqDir by plain
        // concatenation, so seqDir must be the path as seen by the cluster and must end with a
        // separator.
        String unixFile=seqDir+name+"_";
        BufferedWriter bwComm=OutputUtilities.openOutput(cpcPath+"run_"+name+".csh");
        BufferedWriter bwNames=OutputUtilities.openOutput("cpc_names.txt");
        int count=0;
        BufferedWriter bw=null;
        bwComm.write("mkdir dirs"+name+"\n");
        // Sequences go into FASTA files of 100 each, with one cluster job per file
        for (BasicSequence seq : seqs.getSequences()){
            // bin is the zero-based file index: sequences 0–99 go to bin 0 and sequence 100 to bin
            // 1. A new file and a new job start exactly when count is a multiple of 100.
            int bin=count/100;
            if (count%100==0){
                // The previous bin file is closed before the next one is opened, so at most one
                // FASTA writer is open at a time.
                if (bw!=null)
                    bw.close();
                bw=OutputUtilities.openOutput(seqDir+name+"_"+bin+".fa");
                bwComm.write("mkdir dirs"+name+"/"+bin+"\n");
                // bsub -K makes each submission wait for its job to finish, and the trailing "&"
                // runs it in the background. All bins therefore run in parallel, and the later
                // wait blocks until every job is done.
                bwComm.write("bsub -K -o dirs"+name+"/"+bin+".out bin/run_predict_with_filter.sh "+unixFile+bin+".fa "+name+"_out"+bin+".txt dirs"+name+"/"+bin+" "+name+"_res_"+bin+".txt &\n");
            }
            bw.write(">"+seq.getHeader()+"\n");
            bw.write(seq.getSeq()+"\n");
            // cpc_names.txt records every sequence's running index and header, tab-separated, so
            // results can be matched back by position.
            bwNames.write(count+"\t"+seq.getHeader()+"\n");
            count++;
        }
        // At least one sequence is required, since bw is only opened inside the loop.
        bw.close();
        // Concatenating and deleting the per-bin outputs happens only after wait returns, so the
        // combined name.out.txt holds the results of every bin.
        bwComm.write("wait\n");
        bwComm.write("cat "+name+"_out* > "+name+".out.txt\n");
        bwComm.write("rm -f "+name+"_out*\n");
        bwComm.close();
        bwNames.close();
    }

    /**
     * Writes hmmscan cluster input. Each sequence is translated in three frames and written to
     * .faa files of 100 sequences (300 records) under seqDir. A csh script in seqDir gets, for
     * each file, one backgrounded bsub hmmscan job against Pfam-A and one against Pfam-B, both
     * with E-value 0.001 and table output. The script then waits, concatenates every .tblout into
     * pfam.name.txt and deletes files ending in "out".
     */
    public void prepareHMMERInput(BasicSequenceContainer seqs, String name, String seqDir) throws IOException{
        System.out.println("Finished reading "+seqs.size()+" sequences.");

        BufferedWriter bwComm=OutputUtilities.openOutput(seqDir+name+"_hmmer_all.csh");

        int count=0;

        System.out.println("Loading genetic code...");

        Map<String,String> geneCode=new HashMap<String, String>();

        // The genetic code is read from the classpath resource first. If the resource is missing,
        // getResourceAsStream returns null, the InputStreamReader constructor throws
        // NullPointerException, and the catch falls back to a table on disk. Both read column 1 as
        // the codon and column 2 as the residue, in loadMapping's numbering.
        try{
            geneCode=TranslationUtilities.loadMapping(new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream("/genetic_code.txt"))), "\t", 1, 2, null, null, CompressionType.UNCOMPRESSED, false);
        }catch(NullPointerException exp){
            geneCode=TranslationUtilities.loadMapping(OutputUtilities.openInput("/home/labs/labgroup/shared/data/genetic_code.txt"), "\t", 1, 2, null, null, CompressionType.UNCOMPRESSED, false);
        }

        BufferedWriter bw=null;
        for (BasicSequence seq : seqs.getSequences()){
            int bin=count/100;
            // Uses the same 100-per-file binning as prepareCPCInput. Both jobs of a bin write to
            // the same log file, log_N_1.
            if (count%100==0){
                if (bw!=null)
                    bw.close();
                bw=OutputUtilities.openOutput(seqDir+name+"_"+bin+".faa");
                bwComm.write("bsub -K -o log_"+bin+"_1 hmmscan -o "+name+"_temp_"+bin+"_1A.out --noali  -E 0.001 --tblout  "+name+"_bin_"+bin+"_A.tblout Pfam-A.hmm  "+name+"_"+bin+".faa &\n");
                bwComm.write("bsub -K -o log_"+bin+"_1 hmmscan -o "+name+"_temp_"+bin+"_1B.out --noali  -E 0.001 --tblout  "+name+"_bin_"+bin+"_B.tblout Pfam-B.hmm  "+name+"_"+bin+".faa &\n");
            }

            // Each sequence is translated in all three forward reading frames
            bw.write(">"+seq.getHeader()+"_1\n");
            // Each frame gets its own buffer because translatePeptide appends to the buffer passed
            // in. Offsets 0, 1 and 2 become records _1, _2 and _3.
            StringBuffer sb1=new StringBuffer(); StringBuffer sb2=new StringBuffer(); StringBuffer sb3=new StringBuffer();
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
        // At least one sequence is required, since bw is only opened inside the loop.
        bw.close();
        bwComm.write("wait\n");
        // The concatenation uses a wildcard over the script's working directory, so the script
        // should run where only this run's .tblout files live.
        bwComm.write("cat *.tblout > pfam."+name+".txt\n");
        bwComm.write("rm -f *out");
        bwComm.close();
    }
    /**
     * Reads the frog manual lincRNA table from the mounted or the home path, depending on the OS.
     * Each row with at least two columns becomes a single-exon entry on '+' spanning the position
     * in column 0, named by column 1. Shorter rows are skipped.
     */
    public static LocatedGeneDb loadFrogManual() throws IOException{
        LocatedGeneDb lincManual=new LocatedGeneDb(TaxonomyUniverse.getChicken());
        String filename=null;
        if (AnalyzeDevelopmentalTFs.isMac())
            filename="/Volumes/labgroup/shared/data/manuals/xt3.manual.txt";
        else
            filename="/home/labs/labgroup/shared/data/manuals/xt3.manual.txt";
        for (String[] manLoc : OutputUtilities.readStringTable(filename, true)){
            if (manLoc.length<2) continue;
            // The position cell is cleaned of commas, quotes and spaces before parsing; a cell
            // such as "chr1:1,000-2,000" becomes chr1:1000-2000.
            GenePositionInfo loc=new GenePositionInfo(manLoc[0].trim().replace(",", "").replace("\"","").replace(" ", ""), '+');
            // The strand is always '+' and both CDS bounds are -1, whatever the table holds; the
            // name also serves as the identifier and the second name field.
            lincManual.addGene(loc.getChromosome(), manLoc[1], loc.getStart(), loc.getEnd(), '+', manLoc[1], manLoc[1], -1L, -1L, LincUtils.buildSingleExon(loc.getStart(), loc.getEnd()), null);
        }
        return lincManual;
    }

	/**
	 * Same row handling as loadFrogManual for the human table. The table is read with the header
	 * flag false, unlike the frog loader.
	 */
	public static LocatedGeneDb loadHumanManual() throws IOException {
		LocatedGeneDb lincManual = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		
		String filename = null;
		if (AnalyzeDevelopmentalTFs.isMac()) 
			filename = "/Volumes/examplelab/shared/data/manuals/hg19.manual.proper.txt";
		else 
			filename = "/home/labs/examplelab/shared/data/manuals/hg19.manual.proper.txt";
		
		for (String[] manLoc : OutputUtilities.readStringTable(filename, false) ) {
			if (manLoc.length >= 2) {
				GenePositionInfo loc = new GenePositionInfo(manLoc[0].trim().replace(",", "").replace("\"","").replace(" ",""),'+');
				lincManual.addGene(loc.getChromosome(), manLoc[1],loc.getStart(), loc.getEnd(), '+', manLoc[1], manLoc[1], -1, -1, LincUtils.buildSingleExon(loc.getStart(), loc.getEnd()), null);
			}
		}
		return (lincManual);
	}
	
	/**
	 * Same row handling as the other manual loaders. The mounted path is chosen on Windows as well
	 * as on a Mac.
	 */
	public static LocatedGeneDb loadZebrafishManual() throws IOException {
		LocatedGeneDb lincManual = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		
		String filename = null;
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
	
	/**
	 * Same row handling as the other manual loaders, for the mouse table read with the header flag
	 * true.
	 */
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
	 * Returns an empty database, so callers that merge manual entries get nothing extra for this
	 * species.
	 */
	public static LocatedGeneDb loadDogManual() throws IOException {
		LocatedGeneDb lincManual = new LocatedGeneDb(TaxonomyUniverse.getDog());
		
		///////////////////////////////////
		// 		Manual list is not available for dog 
		///////////////////////////////////
		return (lincManual);
	}
	
	/**
	 * Same row handling as the other manual loaders, for the stickleback table read with the
	 * header flag false.
	 */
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
	 * Returns an empty database, like loadDogManual.
	 */
	public static LocatedGeneDb loadOpossumManual() throws IOException {
		LocatedGeneDb lincManual = new LocatedGeneDb(TaxonomyUniverse.getOpossum());
		
		///////////////////////////////////
		// 		Manual list is not available for opossum 
		///////////////////////////////////
		return (lincManual);
	}
	
	
		
	/**
	 * Calls chicken candidates. It loads the assembled transcripts and their isoform expression
	 * over 16 tissues and stages, builds the reference from Ensembl minus dubious entries plus
	 * RefSeq, other RefSeq and human protein alignments, pools poly(A) reads from six stage
	 * libraries, loads repeats, and passes everything to identifyCandidateLincs.
	 */
	public void identifyChickenCandidateLincs(boolean includeReverse) throws IOException {
		String cuffDiffName = "merge_v3";
		String name = "merge_v3_all3p";
		 
		LocatedGeneDb cuffDB = LocatedGeneDb.readBinary("chicken/" + cuffDiffName +".bin");
		// Sample names are listed in the order of the expression columns in the tracking file.
		ExtendedDataMatrix expData = LincRNAGenerator.parseCuffDiffTracking("/Volumes/examplelab/shared/data/chicken/rna2/merge_v3/cuffdiff/isoforms.fpkm_tracking", new String[] {"Brain","Colon","Heart","Kidney","Liver","Lung","Muscle","Spleen","Testis","HH4","HH11","HH14","HH21","HH25","HH32","HH36"}, cuffDB, CompressionType.UNCOMPRESSED);
		
		LocatedGeneDb ensembl = LocatedGeneDb.readBinary("chicken/gg3.ens66.bin");
		// Dubious identifiers are computed on a separately loaded chicken gene set but removed
		// from ensembl by identifier, so only identifiers present in both sets have an effect.
		Set<String> dubious = identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadChickenGenes(), "chicken/gg3.ens70.ensData1.txt", "chicken/gg3.ens70.ensData2.txt");
		ensembl.removeAllIDs(dubious);
		LocatedGeneDb refseqGenes = LocatedGeneDb.readBinary("chicken/gg3.refseq_genes.062212.bin");
        ensembl.join(refseqGenes);
        LocatedGeneDb refseqOther = LocatedGeneDb.readBinary("chicken/gg3.refseq_other.062212.bin");
    	// Other RefSeq entries go through removeNonCoding(200) before they join the reference.
    	// Joins with a label tag their source as "RefSeq Other" or "HumanBlast".
    	refseqOther.removeNonCoding(200);
    	LocatedGeneDb humanProteins = LocatedGeneDb.readBinary("chicken/gg3.human_proteins.062012.bin");
    	ensembl.join(refseqOther,"RefSeq Other");
    	ensembl.join(humanProteins,"HumanBlast");
    	
		// Every loadPolyAFromBed call adds to this one map, keyed by chromosome and then by bin,
		// so reads from all six stages are pooled.
		Map<String,Map<Long,AbstractList<PolyARead>>> reads = new HashMap<String,Map<Long,AbstractList<PolyARead>>>();
    	Analyze3PSeq.loadPolyAFromBed("chicken/HH11_3PSeq.bed.gz", reads, CompressionType.GZIP);
    	Analyze3PSeq.loadPolyAFromBed("chicken/HH14_3PSeq.bed.gz", reads, CompressionType.GZIP);
    	Analyze3PSeq.loadPolyAFromBed("chicken/HH21_3PSeq.bed.gz", reads, CompressionType.GZIP);
    	Analyze3PSeq.loadPolyAFromBed("chicken/HH25_3PSeq.bed.gz", reads, CompressionType.GZIP);
    	Analyze3PSeq.loadPolyAFromBed("chicken/HH32_3PSeq.bed.gz", reads, CompressionType.GZIP);
    	Analyze3PSeq.loadPolyAFromBed("chicken/HH36_3PSeq.bed.gz", reads, CompressionType.GZIP);
		Map<String,Map<Long,AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats("gg3.repeats.nosimple.bin");
		
		// Passes minimum lengths of 200 and 200 and expression cutoffs of 0.1 and 0.1. Both flags
		// are true; the second is the one identifyGalGal4CandidateLincs names require3PSupport.
		// includeReverse is passed through unchanged.
		LincRNAGenerator.identifyCandidateLincs("/Volumes/examplelab/shared/ucsctracks/gg3/gg3." + name + ".annot.bed", "/Volumes/examplelab/shared/ucsctracks/gg3/gg3." + name + ".lincs.f1.bed.gz",  expData, ensembl, "chicken/" + cuffDiffName +".trans2gene.txt", cuffDB,  repeats, reads, true, true, 200, 200, 0.1f, 0.1f, includeReverse);
	}
	
	/**
	 * Calls rhesus candidates from a named assembly version and one isoform tracking file. There
	 * is no 3P-seq input: buildDummy3PSeq places synthetic reads at every assembled transcript's
	 * own 3' end. Length cutoffs are 200 and 2000, and expression cutoffs 5 and 0.1.
	 */
	public void identifyRhesusCandidateLincs(String version, String isoformsFile, String[] names, boolean includeReverse) throws IOException {
		LocatedGeneDb cuffDB = LocatedGeneDb.readBinary(version +".bin");
		ExtendedDataMatrix expData = LincRNAGenerator.parseCuffDiffTracking(isoformsFile, names, cuffDB, CompressionType.UNCOMPRESSED);

		LocatedGeneDb ensembl = LocatedGeneDb.readBinary("rm2.ens75.bin");
        // Here the dubious set is computed on the same database it is removed from.
        Set<String> dubious = identifyDubiousEnsemblGenes(ensembl, "rm3.ens75.ensData1.txt", "rm3.ens75.ensData2.txt");
		ensembl.removeAllIDs(dubious);
        LocatedGeneDb refseqGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getRhesus(), "rm3.refseq_genes.txt.gz",CompressionType.GZIP);
        ensembl.join(refseqGenes);
        LocatedGeneDb refseqOther = LocatedGeneDb.generateDb(TaxonomyUniverse.getRhesus(), "rm3.other_refseq.txt.gz",CompressionType.GZIP);
		refseqOther.removeNonCoding(200);

    	ensembl.join(refseqOther,"RefSeq Other");
    	
		Map<String,Map<Long,AbstractList<PolyARead>>> reads = buildDummy3PSeq(cuffDB);
		Map<String,Map<Long,AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats("rm3.repeats.nosimple.bin");
		
		LincRNAGenerator.identifyCandidateLincs("/home/labs/examplelab/shared/ucsctracks/rm3/"+ version +".annot.bed", version +".lincs.f1.bed.gz",  expData, ensembl, version +".trans2gene.txt", cuffDB,  repeats, reads, true, true,  200, 2000, 5f, 0.1f, includeReverse);
	}
	
	/**
	 * Calls sheep candidates with the same structure and cutoffs as the rhesus run. Dubious
	 * identifiers come from a second, separately loaded sheep gene set.
	 */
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
	
	/**
	 * Calls chicken candidates on the newer assembly, driven by markers in the version string.
	 * "no3p" clears the 3' support flag. "allsingle" lowers the single-exon length cutoff from
	 * 2000 to 200 and the single-exon expression cutoff from 5 to 0.1. For example,
	 * "gg4.v2.allsingle.no3p" runs with false, 200 and 0.1.
	 */
	public void identifyGalGal4CandidateLincs(String version, String isoformsFile, String[] names, boolean includeReverse) throws IOException {
		boolean require3PSupport = true;
		if (version.indexOf("no3p") > -1)
			require3PSupport = false;
		
		LocatedGeneDb cuffDB = LocatedGeneDb.readBinary(version +".bin");
		ExtendedDataMatrix expData = LincRNAGenerator.parseCuffDiffTracking(isoformsFile, names, cuffDB, CompressionType.UNCOMPRESSED);
		
		// Ensembl genes are read from an Ensembl table, while dubious identifiers come from the
		// separately loaded chicken gene set.
		LocatedGeneDb ensembl = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getChicken(), "gg4.ens75.txt");
        Set<String> dubious = identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadChickenGenes(), "gg4.ens75.ensData1.txt", "gg4.ens75.ensData2.txt");
		ensembl.removeAllIDs(dubious);
        LocatedGeneDb refseqGenes = LocatedGeneDb.readBinary("gg4.refseq_genes.072712.bin");
        ensembl.join(refseqGenes);
        LocatedGeneDb refseqOther = LocatedGeneDb.generateDb(TaxonomyUniverse.getChicken(), "gg4.refseq_other.txt.gz",CompressionType.GZIP);
		refseqOther.removeNonCoding(200);
    	ensembl.join(refseqOther,"RefSeq Other");
    	
		// Real 3P-seq reads from six stages are pooled into one map, as in the older chicken run.
		Map<String,Map<Long,AbstractList<PolyARead>>> reads = new HashMap<String,Map<Long,AbstractList<PolyARead>>>();
    	Analyze3PSeq.loadPolyAFromBed("gg4.HH11_3PSeq.bed.gz", reads, CompressionType.GZIP);
    	Analyze3PSeq.loadPolyAFromBed("gg4.HH14_3PSeq.bed.gz", reads, CompressionType.GZIP);
    	Analyze3PSeq.loadPolyAFromBed("gg4.HH21_3PSeq.bed.gz", reads, CompressionType.GZIP);
    	Analyze3PSeq.loadPolyAFromBed("gg4.HH25_3PSeq.bed.gz", reads, CompressionType.GZIP);
    	Analyze3PSeq.loadPolyAFromBed("gg4.HH32_3PSeq.bed.gz", reads, CompressionType.GZIP);
    	Analyze3PSeq.loadPolyAFromBed("gg4.HH36_3PSeq.bed.gz", reads, CompressionType.GZIP);
    	
    	int singleExonLen = version.indexOf("allsingle") > -1 ? 200 : 2000;
    	float singleExonExp = version.indexOf("allsingle") > -1 ? 0.1f : 5f;
    	
		Map<String,Map<Long,AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats("gg4.repeats.nosimple.bin");
		// The annotation BED goes under getTrackRoot, while the candidate BED goes to the working
		// directory.
		LincRNAGenerator.identifyCandidateLincs(getTrackRoot() + "gg4/" + version +".annot.bed", version +".lincs.f1.bed.gz",  expData, ensembl, version +".trans2gene.txt", cuffDB,  repeats, reads, true, require3PSupport, 200, singleExonLen, singleExonExp, 0.1f, includeReverse);
	}
	
	/**
	 * Calls zebrafish candidates from several isoform tracking files. Each file is parsed with its
	 * own group of sample names, and the matrices are merged into one expression table before the
	 * call. The version string's "allsingle" marker relaxes single-exon cutoffs as in the newer
	 * chicken run, and poly(A) reads are pooled from ten 3P-seq libraries.
	 */
	public void identifyZebrafishCandidateLincs(String version, String[] isoformFiles, String[][] names,boolean includeReverse) throws IOException {
		LocatedGeneDb cuffDB = LocatedGeneDb.readBinary(version +".bin");


		MatrixDataMerger mdm = new MatrixDataMerger();
		ExtendedDataMatrix[] subMats = new ExtendedDataMatrix[isoformFiles.length];
		for (int ind=0; ind < isoformFiles.length; ind++) {
			// names[ind] belongs to isoformFiles[ind], so both arrays must have the same length
			// and order.
			subMats[ind] = LincRNAGenerator.parseCuffDiffTracking(isoformFiles[ind], names[ind], cuffDB, CompressionType.UNCOMPRESSED);
		}
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// The merge writes into the empty expData passed in; the arguments 0 and false are options
		// of MatrixDataMerger.merge.
		mdm.merge(subMats, expData, 0, false);
				
		LocatedGeneDb ensembl = LocatedGeneDb.readBinary("dr7.ens75.bin");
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
    	
    	int singleExonLen = version.indexOf("allsingle") > -1 ? 200 : 2000;
    	float singleExonExp = version.indexOf("allsingle") > -1 ? 0.1f : 5f;
		
		Map<String,Map<Long,AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats("dr7.repeats.nosimple.bin");
		LincRNAGenerator.identifyCandidateLincs("/home/labs/examplelab/shared/ucsctracks/dr7/"+ version + ".annot.bed", version +".lincs.f1.bed.gz",  expData, ensembl, version +".trans2gene.txt", cuffDB,  repeats, reads, true, true, 200, singleExonLen, singleExonExp, 0.1f, includeReverse);
	}

	/**
	 * Calls human candidates from one isoform file. The file and its sample names are wrapped in
	 * one-element arrays for the multi-file parse overload. Synthetic 3' reads are used, the
	 * second flag is false, cutoffs are 200, 2000, 5 and 0.1, and forward is passed as
	 * includeReverse.
	 */
	public void identifyHumanCandidateLincs(String version, String isoFile, String[] isoStr, boolean forward) throws IOException{
		String cuffVer = version;
		LocatedGeneDb cuffDB = LocatedGeneDb.readBinary(version + ".bin");
		ExtendedDataMatrix expData = LincRNAGenerator.parseCuffDiffTracking(new String[] {isoFile},
				new String[][] {isoStr}, cuffDB, CompressionType.UNCOMPRESSED);
		LocatedGeneDb ensembl = AnalyzeDevelopmentalTFs.loadHumanGenes();
		Set<String> dubious = identifyDubiousEnsemblGenes(ensembl, "hg19.ens70.ensData1.txt", "hg19.ens70.ensData2.txt");

		ensembl.removeAllIDs(dubious);
		LocatedGeneDb refseqGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getSheep(),
				"hg19.refseq_genes.140914.txt.gz", CompressionType.GZIP);
		ensembl.join(refseqGenes);
		LocatedGeneDb refseqOther = LocatedGeneDb.generateDb(TaxonomyUniverse.getRhesus(),
				"hg19.other_refseq.140914.txt.gz", CompressionType.GZIP);
		refseqOther.removeNonCoding(200);	
		ensembl.join(refseqOther, "RefSeq Other");
		
		Map<String, Map<Long, AbstractList<PolyARead>>> reads1 = buildDummy3PSeq(cuffDB);
		
		Map<String, Map<Long, AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats("hg19.repeats.nosimple.bin");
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
	
	/**
	 * Extracts sequences for the newer chicken candidates. LincRNAGenerator fills the plain and
	 * masked containers from the ORF-annotated BED and the two 2bit genomes, and also writes an
	 * ORF report and an exon BED. Only the masked sequences are then prepared as CPC input.
	 */
	public void analyzeGalGal4LincCandidateSequences() throws IOException{
		String name = "gg4.merge_v2" + ".lincs.f1";
		BasicSequenceContainer seq = new BasicSequenceContainer();
		BasicSequenceContainer maskedSeq = new BasicSequenceContainer();
		LincRNAGenerator.analyzeLincCandidateSequences(seq, maskedSeq, "/Volumes/labuser/shared/ucsctracks/gg4/" + name + ".with_orfs.bed.gz", 
				"chicken/galGal4.2bit", "/Volumes/labuser/shared/data/chicken/sequence/galGal4.masked.2bit", 
				"/Volumes/labuser/shared/ucsctracks/gg4/" + name + ".bed.gz", "chicken/orf_report.txt",
				"/Volumes/labuser/shared/data/chicken/lincs/" + name + ".exons.bed");
		prepareCPCInput(maskedSeq, "gg4", "/home/labs/labuser/shared/data/chicken/lincs/", "/Volumes/labuser/shared/data/chicken/lincs/");
	}
	
	public void analyzeZebrafishLincCandidateSequences() throws IOException{
		throw new Error("Unresolved compilation problem: \n\tThe method prepareHMMERInput(BasicSequenceContainer, String, String) in the type IdentifyRNASeqBasedLincRNAs is not applicable for the arguments (BasicSequenceContainer, String, String, String)\n");
	}
	
	public void analyzeChickenLincCandidateSequencesGalGal4() throws IOException{
		throw new Error("Unresolved compilation problems: \n\tThe method analyzeLincCandidateSequences(BasicSequenceContainer, BasicSequenceContainer, String, String, String, String, String, String) in the type LincRNAGenerator is not applicable for the arguments (BasicSequenceContainer, String, String, String, String, String)\n\tmaskedseqs cannot be resolved to a variable\n");
	}
	
	/**
	 * Converts a refFlat table into a binary database, colours entries by strand and writes them
	 * as a BED track. The binary is written before colouring, so it carries no Color property.
	 */
	public void convertDB() throws IOException{
		LocatedGeneDb combDB = LocatedGeneDb.generateDb(TaxonomyUniverse.getChicken(),
				"lincs/xenopus/GSE37452_merged.gtf_refFlat.txt");
		combDB.writeBinary("lincs/xenopus/liTranscriptome.bin");
		for (String chr : combDB.getChrNames()){
			for (LocatedGene g : combDB.getGenesByChr(chr)){
				if (g.getOrientation() == '+'){
					g.setProp("Color", "200,0,0");
				}else{
					g.setProp("Color", "0,0,200");
				}
			}
		}
		LincUtils.writeBEDFile(combDB, "/Volumes/labuser/shared/ucsctracks/xt3.liTranscriptome.bed", "", true, false);
	
	}
	
	/**
	 * Prints one TopHat bsub command per row of the sample table. Column 0 is the output directory
	 * and column 1 the prefix of the paired _1/_2 FASTQ files. Each job asks for 16 threads.
	 */
	public void prepareTopHatScript() throws IOException{
		for (String[] split : OutputUtilities.readStringTable("/Volumes/labuser/shared/data/xenopus/SRR.txt", false)){
			System.out.println("bsub tophat -p 16 -o " + split[0] + " sequence/xenTro3 " + split[1]
					+ "_1.fastq " + split[1] + "_2.fastq");
		}
	}

	/**
	 * Converts an Ensembl gene table into GTF, for use as a reference in the Cufflinks commands
	 * elsewhere in this class.
	 */
	public void prepareDatabases() throws IOException{
		LocatedGeneDb geneDb = LocatedGeneDb.generateDb(TaxonomyUniverse.getChicken(), "lincs/xenopus/xt3.ens_genes.062012.txt");
		geneDb.writeGTF("/Volumes/labuser/shared/data/xenopus/xt3.ens_genes.062012.gtf");
	}

	/**
	 * Merges splice junctions for zebrafish from three sources into one nested map and writes it
	 * out. The sources are annotated genes, annotated lincRNAs and a sorted junction file. Every
	 * addJunctions call adds to the shared map in place under its source label. Annotation sources
	 * get the genome parser, while the junction file gets null. If the 2bit genome cannot be
	 * opened, the method returns before anything is written.
	 */
	public void collectZfJunctions() throws IOException{
		File seqFile = new File("sequence/danRer7.2bit");
		TwoBitParser seqParser = null;
		try{
			seqParser = new TwoBitParser(seqFile);
		}catch (Exception exp){
			exp.printStackTrace();
			return;
		}
		Map<String, Map<Character, Map<Long, Set<Long>>>> junctions = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();
		AnalyzeChromatinMarks.addJunctions(junctions, AnalyzeDevelopmentalTFs.loadZebrafishGenes(), "Genes", seqParser);
		AnalyzeChromatinMarks.addJunctions(junctions, AnalyzeDevelopmentalTFs.loadZebrafishLincs(), "Lincs", seqParser);
		AnalyzeChromatinMarks.addJunctions(junctions, "sorted_juncs.txt", " Sorted junctions", seqParser);		
		AnalyzeChromatinMarks.writeJunctions(junctions, "dr7.juncs2.txt");
	}
	
	/**
	 * Builds the shark junction table only from RNA-seq junction BED files in ten tissue
	 * directories, relative to the working directory.
	 */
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
			// The label "<sample> junctions" records which tissue each junction came from.
			AnalyzeChromatinMarks.addJunctions(junctions, sample + "/junctions.bed", sample + " junctions", null);
		}
		AnalyzeChromatinMarks.writeJunctions(junctions, "cm1.juncs2.txt");
	}

	/**
	 * Builds the coelacanth junction table from Ensembl and other RefSeq annotations, read with
	 * the genome, plus the junction BED files of 18 sample directories.
	 */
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
		String[] samples = new String[]{"Pharynx", "Pharynx2", "Muscle", "PelvicFin", "PelvicFin2",
				"PectoralFin", "PectoralFin2", "Skin", "Skin2", "Gill", "Gill2", "Blood", "Blood2",
				"Kidney", "Kidney2", "1", "Liver", "Liver2"};
		for (String sample : samples){
			AnalyzeChromatinMarks.addJunctions(junctions, sample + "/junctions.bed", sample + " junctions", null);
		}
		AnalyzeChromatinMarks.writeJunctions(junctions, "lc1.juncs.txt");
	}

	/**
	 * Builds the Xenopus junction table from four annotation binaries (Ensembl, RefSeq, mRNA,
	 * spliced ESTs) and the junction files of 40 staged sample directories. Stage directory names
	 * must match the folders exactly.
	 */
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
		for (String sample : dirs){
			AnalyzeChromatinMarks.addJunctions(junctions, "/Volumes/labuser/shared/data/xenopus/" + sample + "/junctions.bed",
					sample + " junctions", null);
		}

		AnalyzeChromatinMarks.writeJunctions(junctions, "lincs/xenopus/xt3.juncs2.txt");
	}
	
	/**
	 * Builds the junction table for the dp3 genome. Along the way it writes the Ensembl genes as
	 * GTF, then adds FlyBase BED genes, spliced ESTs, other RefSeq and eight tissue or sex
	 * junction files.
	 */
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
		ensGenes.writeGTF("dp3.ens22.gtf");
		LocatedGeneDb flyGenes = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getFly(), "dp3.flybase.bed.gz", 
			true, CompressionType.GZIP, "\t");
		AnalyzeChromatinMarks.addJunctions(junctions, flyGenes, "FlyBase", seqParser);
	
		// The spliced EST table is read through the four-argument overload of
		// generateDbFromUCSCmRNAFile.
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

	
	/**
	 * Builds the dm3 junction table from annotation only, with no RNA-seq junction files: two
	 * Ensembl sources, FlyBase, an MDv3 BED, spliced ESTs and other RefSeq. The first Ensembl
	 * source is also written as GTF.
	 */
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
		AnalyzeChromatinMarks.writeJunctions(junctions, "dm3.juncs1.txt");
	}

	
	/**
	 * Builds the droYak2 junction table from Ensembl (also written as GTF), spliced ESTs, other
	 * RefSeq and whole-female and whole-male junction files.
	 */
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

    /**
     * Builds the droSim1 junction table from Ensembl (also written as GTF), spliced ESTs, other
     * RefSeq and seven sample junction files.
     */
    public void collectDroSim1Junctions() throws IOException
    {
        File f = new File("droSim1.2bit");
        TwoBitParser tbp = null;
        try {
            tbp = new TwoBitParser(f);
        }
        catch(Exception exp)
        {
            exp.printStackTrace();
            return;
        }
        Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();
        LocatedGeneDb ensembl = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getFly(), "droSim1.ens22.txt");
        AnalyzeChromatinMarks.addJunctions(juncs, ensembl, "Ensembl", tbp);
        ensembl.writeGTF("droSim1.ens22.gtf");
        AnalyzeChromatinMarks.addJunctions(juncs, LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getFly(), "droSim1.spliced_ests.txt.gz", OutputUtilities.CompressionType.GZIP, false, true, false), "SplicedESTs", tbp);
        LocatedGeneDb refseqOther = LocatedGeneDb.generateDb(TaxonomyUniverse.getFly(), "droSim1.other_refseq.txt.gz", OutputUtilities.CompressionType.GZIP);
        AnalyzeChromatinMarks.addJunctions(juncs, refseqOther, "Other Refseq", tbp);
        String[] samples = {"Female_Carcass_min_Reproductive_Tract", "Male_Carcass_min_Reproductive_Tract", "Ovaries_and_Reproductive_Tract", "Whole_Femal_011", "Whole_Female", "Whole_Male_011", "Whole_Male"};
        for (String sample: samples)
            AnalyzeChromatinMarks.addJunctions(juncs, sample+"/junctions.bed", sample+" junctions", null);
        AnalyzeChromatinMarks.writeJunctions(juncs, "droSim1.juncs2.txt");
    }
    
    /**
     * Builds the rhesus junction table from RefSeq, mRNA and spliced EST tables and the junction
     * files of 18 tissue directories named tissue_study.
     */
    public void collectRhesusJunctions() throws IOException
    {
        File f = new File("sequence/rheMac3.2bit");
        TwoBitParser tbp = null;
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

    /**
     * Builds the sheep junction table from RefSeq, two Ensembl sources, mRNAs, spliced ESTs and
     * eight tissue junction files.
     */
    public void collectSheepJunctions() throws IOException
    {
        File f = new File("sequence/oviAri3.2bit");
        TwoBitParser tbp = null;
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
     * Prints one RSEM bsub command per row of the sample table. Column 0 is the sample label and
     * the remaining columns are run ids. For example, row [Liver, A, B] gives
     * "A_1.fastq.gz,B_1.fastq.gz A_2.fastq.gz,B_2.fastq.gz … RSEM_Liver".
     */
    public void prepareHPA() throws IOException
    {
        for (String[] row: OutputUtilities.readStringTable("hpa_samples.txt", false))
        {
            System.out.print("bsub rsem-calculate-expression --bowtie2 --p 32 --paired-end ");
            for (int k=1; k<row.length; ++k)
            {
                // The comma goes before every run after the first, so the mate lists have no
                // trailing comma.
                if (k>1) System.out.print(",");
                System.out.print(row[k]+"_1.fastq.gz");
            }
            System.out.print(" ");
            for (int k=1; k<row.length; ++k)
            {
                if (k>1) System.out.print(",");
                System.out.print(row[k]+"_2.fastq.gz");
            }
            System.out.println(" class_v1/hg19.class_v1.rsem RSEM_"+row[0]);
        }
    }

    /**
     * Prints one Cufflinks bsub command per id in the stage list. The id serves as the output
     * directory, the label and the BAM file prefix, and the Ensembl GTF is the guide annotation.
     */
    public void prepareBatches() throws IOException
    {
        int count = 0;
        for (String id: OutputUtilities.readIds("/Volumes/grouplab/shared/data/xenopus/stages.txt"))
        {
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
     * Runs sequence analysis for one species key and version. It extracts plain and masked
     * candidate sequences from the ORF-annotated BED under the track root, using the species'
     * plain and masked genome files. The masked sequences then feed both CPC and hmmscan inputs,
     * named specName.version.
     */
    public void analyzeLincCandidateSequences(String specName, String version, String lincDirPath) throws IOException
    {
        String name = version+".lincs.f1";
        BasicSequenceContainer seqs = new BasicSequenceContainer();
        BasicSequenceContainer maskedSeqs = new BasicSequenceContainer();
        // The BED, ORF report and exon outputs use bare file names, so they land in the working
        // directory.
        LincRNAGenerator.analyzeLincCandidateSequences(seqs, maskedSeqs, getTrackRoot()+specName+"/"+name+".with_orfs.bed.gz", AnalyzeDevelopmentalTFs.getGenomeSequenceFile(specName, false), AnalyzeDevelopmentalTFs.getGenomeSequenceFile(specName, true), name+".bed.gz", "orf_report.txt", name+".exons.bed");
        prepareCPCInput(maskedSeqs, specName+"."+version, lincDirPath, "/home/labs/grouplab/researcher/utils/cpc-0.9-r2/");
        prepareHMMERInput(maskedSeqs, specName+"."+version, lincDirPath);   
    }

    /**
     * Same pipeline as analyzeLincCandidateSequences, but every path is given. outPath is prefixed
     * to each file name as is, so it must end with a separator.
     */
    public void analyzeLincCandidateSequencesPLAR(String outPath, String version, String twoBitGenome, String twoBitMasked, String seqPath, String cpcPath) throws IOException
    {
        String name = version+".lincs.f1";
        BasicSequenceContainer seqs = new BasicSequenceContainer();
        BasicSequenceContainer maskedSeqs = new BasicSequenceContainer();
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
        // The outer map key is the chromosome name. The inner map goes from bin index to the reads
        // in that bin, the shape the 3P-seq loaders produce.
        Map<String, Map<Long,AbstractList<PolyARead>>> reads = new HashMap<String, Map<Long,AbstractList<PolyARead>>>();
        for (String chr : cuffDB.getChrNames())
        {
            // Every chromosome gets an inner map, even one without genes.
            reads.put(chr, new HashMap<Long,AbstractList<PolyARead>>());
            for (LocatedGene gene : cuffDB.getGenesByChr(chr))
            {
                // Integer division buckets the 3' end; with a bin size of 1,000, a 3' end at
                // 25,400 falls in bin 25.
                long bin = gene.get3End()/Analyze3PSeq.BIN_SIZE;
                if (!reads.get(chr).containsKey(bin))
                    reads.get(chr).put(bin, new ArrayList<PolyARead>());
                // A gene on '+' gets two plus-strand reads ending at its 3' end, one and two
                // positions long. A gene on '-' gets two minus-strand reads starting there. Any
                // other orientation passes both tests and gets all four reads.
                if (gene.getOrientation()!='-')
                {
                    reads.get(chr).get(bin).add(new PolyARead(100, new GenePositionInfo(chr, gene.get3End()-1, gene.get3End(), '+')));
                    reads.get(chr).get(bin).add(new PolyARead(100, new GenePositionInfo(chr, gene.get3End()-2, gene.get3End(), '+')));
                }
                if (gene.getOrientation()!='+')
                {
                    reads.get(chr).get(bin).add(new PolyARead(100, new GenePositionInfo(chr, gene.get3End(), gene.get3End()+1, '-')));
                    reads.get(chr).get(bin).add(new PolyARead(100, new GenePositionInfo(chr, gene.get3End(), gene.get3End()+2, '-')));
                }
            }
        }
        return reads;
    }

    /**
     * Calls stickleback candidates. The reference is Ensembl minus dubious entries plus RefSeq,
     * other RefSeq and human protein alignments. Synthetic 3' reads, the second flag false, and
     * cutoffs 200, 2000, 5 and 0.1 are used.
     */
    protected void identifySticklebackCandidateLincs(String version, String isoformsFile, String[] names, boolean includeReverse) throws IOException
    {
        LocatedGeneDb ensembl = LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "ga1.ens_genes.110112.txt");
        Set<String> dubious = identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadSticklebackGenes(), "ga1.ens70.ensData1.txt", "ga1.ens70.ensData2.txt");
        ensembl.removeAllIDs(dubious);
        ensembl.join(LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "ga1.refseq_genes.110112.txt"));
        LocatedGeneDb refseqOther = LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "ga1.other_refseq.110912.txt");
        refseqOther.removeNonCoding(200);
        ensembl.join(refseqOther, "RefSeq Other");
        LocatedGeneDb humanProteins = LocatedGeneDb.generateDbFromUCSCAlignFile(TaxonomyUniverse.getStickleback(), "ga1.human_proteins.110912.txt");
        ensembl.join(humanProteins,"HumanBlast");
        LocatedGeneDb cuffDB = LocatedGeneDb.readBinary(version+".bin");        
        Map<String, Map<Long,AbstractList<PolyARead>>> reads = buildDummy3PSeq(cuffDB);
        ExtendedDataMatrix expData = LincRNAGenerator.parseCuffDiffTracking(isoformsFile, names, cuffDB, OutputUtilities.CompressionType.UNCOMPRESSED);
        Map<String, Map<Long,AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats("ga1.repeats.nosimple.bin");
        LincRNAGenerator.identifyCandidateLincs("/home/labs/grouplab/shared/ucsctracks/ga1/"+version+".annot.bed", version + ".lincs.f1.bed.gz", expData, ensembl, version + ".trans2gene.txt", cuffDB, repeats, reads, true, false, 200, 2000, 5, 0.1f, includeReverse);
    }

	/**
	 * Selects how identifyCandidateLincsPLAR reads expression: Cuffdiff isoform tracking files, or
	 * a list of RSEM files. The command line maps to it by exact constant name.
	 */
	public enum QuantificationMethod {CUFFDIFF, RSEM_LIST}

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
	 * Calls candidates with every input given explicitly. Each optional annotation source can be
	 * switched off with "NONE". The reference format is picked from the file name: ".bed" means
	 * BED, otherwise an Ensembl table, with gzip whenever the name ends in ".gz". Expression comes
	 * from Cuffdiff or RSEM as quantMethod selects. Synthetic 3' reads are used and the second
	 * flag is false.
	 */
	protected void identifyCandidateLincsPLAR(String outPath, String version, String[] sampleNames,
			String ensemblFile, String ensData1File, String ensData2File, String refseqFile, 
			String otherRefSeqFile, String humanProteinFile,
			String[] isoformFiles, String repeatFile, int minSplicedLength, int minUnsplicedLength, 
			float minSplicedFPRKM, float minUnsplicedFPRKM, boolean ensAddChr, QuantificationMethod quantMethod,
			boolean includeReverse, Map<String, String> chromTrans) throws IOException {

		LocatedGeneDb ensembl = null;
	
		// The ".bed" test matches anywhere in the name, so both "genes.bed" and "genes.bed.gz" are
		// read as BED.
		if (ensemblFile.indexOf(".bed") > -1) {
			 ensembl = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getDog(), 
					ensemblFile, true, ensemblFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED, "\t");
		}
		else {
			// ensAddChr and chromTrans go to the Ensembl parser, which uses them to adjust
			// chromosome names; chromTrans may be null.
			ensembl = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getDog(), ensemblFile, 
					null, 
					false, 
					null, 
					ensemblFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED, ensAddChr, chromTrans);
		}
		
		// Dubious removal runs only when both data files are named; "NONE" in any letter case for
		// either one skips it.
		if (!ensData1File.equalsIgnoreCase("NONE") && !ensData2File.equalsIgnoreCase("NONE")) { 
			Set<String> dubious = identifyDubiousEnsemblGenes(ensembl, ensData1File, ensData2File);
	
			ensembl.removeAllIDs(dubious);
		}
		if (!refseqFile.equalsIgnoreCase("NONE")) {
			
			LocatedGeneDb refseq = null;
			
			// RefSeq accepts BED only when the name ends in ".bed" or ".bed.gz", a stricter test
			// than the one used for the Ensembl file.
			if (refseqFile.endsWith(".bed.gz") || refseqFile.endsWith(".bed")) {
				refseq = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getDog(), refseqFile, 
						true, (refseqFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED), "\t");

			}
			else {
				refseq = LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), refseqFile, 
						(refseqFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED));
			}
	
			ensembl.join(refseq);
		}

		if (!otherRefSeqFile.equalsIgnoreCase("NONE")) {
		 
			LocatedGeneDb refseqOther = LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), otherRefSeqFile, 
					(otherRefSeqFile.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED));

			// Other RefSeq entries pass through removeNonCoding(200) before joining, as in the
			// species-specific runs.
			refseqOther.removeNonCoding(200);
			ensembl.join(refseqOther, "RefSeq Other");
		
		}

		if (!humanProteinFile.equalsIgnoreCase("NONE")) {
		 
			LocatedGeneDb humanProteins = LocatedGeneDb.generateDbFromUCSCAlignFile(TaxonomyUniverse.getStickleback(), 
					humanProteinFile);
			
			ensembl.join(humanProteins, "HumanBlast");

		}

		LocatedGeneDb cuffDB = LocatedGeneDb.readBinary(outPath + version + ".bin");

		Map<String,Map<Long,AbstractList<PolyARead>>> reads1 = buildDummy3PSeq(cuffDB);
		String[] expFiles = isoformFiles;
		String[][] sampleArrays = null;

		ExtendedDataMatrix expData = null;

		switch (quantMethod) {

		case CUFFDIFF : 
			// With one expression file, all sample names go to it. With several, sampleNames[i] is
			// split on ':' to give file i's group; files a,b with names "x:y","z" give {x,y} and
			// {z}. sampleNames must then have at least as many entries as there are files.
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
		case RSEM_LIST : 
			expData = LincRNAGenerator.loadRSEMList(expFiles, sampleNames, 
					cuffDB, CompressionType.UNCOMPRESSED);
			break;
		}

		// Repeats start as an empty map, so "NONE" passes an empty map rather than null.
		Map<String,Map<Long,AbstractList<long[]>>> repeats = new HashMap<String,Map<Long,AbstractList<long[]>>>();

		// This "NONE" test is case-sensitive, unlike the equalsIgnoreCase checks above.
		if (!repeatFile.equals("NONE")) {
			repeats = ReannotateLincs.loadRepeats(repeatFile, 
					false, 
					(repeatFile.endsWith(".gz") ? CompressionType.GZIP :
					CompressionType.UNCOMPRESSED));

		}
	
		// Threshold order at this call is spliced length, unspliced length, unspliced FPKM, then
		// spliced FPKM, which matches the order the other callers use for length, single-exon
		// length, single-exon expression and the last cutoff.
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
	 * Calls human candidates on a five-sample time-course assembly. The reference is Ensembl minus
	 * dubious entries plus RefSeq. Synthetic 3' reads are used, the second flag is false, cutoffs
	 * are 200, 2000, 5 and 0.1, and the reverse option is always off.
	 */
	@SuppressWarnings("unused")
	protected void identifyAldemaHumanCandidateLincs() throws IOException {
		
		String cuffName = "Aldema_v1";
		String name = "Aldema_v1";

		LocatedGeneDb cuffDB = LocatedGeneDb.readBinary("lincs/" + cuffName + ".bin");
		ExtendedDataMatrix expData = LincRNAGenerator.parseCuffDiffTracking("/Volumes/labgroup/shared-1/data/human/Aldema_RNAseq/cuffdiff/isoforms.fpkm_tracking",
				new String[] {"0h_1", "0h_2", "60h_1", "60h_2", "120h"},
				cuffDB, CompressionType.UNCOMPRESSED);

		LocatedGeneDb ensembl = LocatedGeneDb.generateDb(TaxonomyUniverse.getHuman(), "lincs/hg19.ens_genes.01012013.txt");

		Set<String> dubious = identifyDubiousEnsemblGenes(ensembl, 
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
	 * Calls dog candidates. name is both the assembly binary prefix and the output name; the
	 * isoform tracking path and its 13 sample names are fixed. The dubious set is computed on a
	 * second, separately loaded dog gene set.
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
	 * Calls medaka candidates. The isoform tracking file is read as gzip, unlike most other
	 * species runs. Cutoffs are 200, 2000, 5 and 0.1.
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
	 * Calls coelacanth candidates from Ensembl minus dubious entries plus other RefSeq, with no
	 * RefSeq genes or protein alignments. The parsed expression matrix is also written to a
	 * tab-delimited file before the call.
	 */
	protected void identifyCoelacanthCandidateLincs(String version, String isoformFile, String[] names,  
			boolean includeReverse) throws IOException {

		LocatedGeneDb ensembl = LocatedGeneDb.generateDb(TaxonomyUniverse.getCoelaCanth(), "lc1.ens_genes.txt");
		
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

  /**
   * Calls droYak2 candidates with no dubious filtering and no RefSeq genes. Cutoffs are lower than
   * in the vertebrate runs: lengths 100 and 300, expression 5 and 0.1.
   */
  protected void identifyDroYakCandidateLincs(String version, String isoformFile, String[] names, boolean includeReverse) throws IOException {
    
    LocatedGeneDb ensembl = AnalyzeDevelopmentalTFs.loadDroYakGenes();
    
    LocatedGeneDb refseqOther = LocatedGeneDb.generateDb(TaxonomyUniverse.getMedaka(), "droYak2.other_refseq.txt.gz", CompressionType.GZIP);
    refseqOther.removeNonCoding(200);
    ensembl.join(refseqOther, "RefSeq Other");
    
    LocatedGeneDb cuffDB = LocatedGeneDb.readBinary(version+".bin");
    Map<String, Map<Long, AbstractList<PolyARead>>> reads = buildDummy3PSeq(cuffDB);
    
    ExtendedDataMatrix expData = LincRNAGenerator.parseCuffDiffTracking(isoformFile, names, cuffDB, CompressionType.UNCOMPRESSED);
    
    Map<String, Map<Long, AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats("droYak2.repeats.nosimple.bin");
    LincRNAGenerator.identifyCandidateLincs("/home/labs/labuser/shared/ucsctracks/droYak2/"+version+".annot.bed", version+".lincs.f1.bed.gz", expData, ensembl, version+".trans2gene.txt", cuffDB, repeats, reads, true, false, 100, 300, 5f, 0.1f, includeReverse);
  }
  
  /**
   * Calls droSim1 candidates with the same sources and cutoffs as the droYak2 run.
   */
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
   * Calls dp3 candidates like the other fly runs, but with a single-exon expression cutoff of 1
   * instead of 5.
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
   * Calls shark candidates from the shark gene set plus other RefSeq. The isoform file is read as
   * gzip, and cutoffs are 200, 2000, 5 and 0.1.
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
  
  /**
   * Compares the older chicken merged assembly with Ensembl through
   * LincRNAGenerator.analyzeCuffCompare. Outputs take the given name prefix, and chromosome sizes
   * come from the sizes file.
   */
  public void analyzeChickenCuffCompare() throws IOException {
    
    LocatedGeneDb ensembl = LocatedGeneDb.readBinary("chicken/gg3.ens66.bin");
    
    String name = "merge_v3";
    String gtfFile = "/Volumes/labuser/shared/data/chicken/rna2/merge_v3/transcripts.gtf";
    LincRNAGenerator.analyzeCuffCompare(gtfFile, CompressionType.UNCOMPRESSED, ensembl, "chicken/"+name, "/Volumes/labuser/shared/ucsctracks/gg3.chrom.sizes");
  }
  
  /**
   * Same comparison for the newer chicken assembly, with the reference read from an Ensembl table.
   */
  public void analyzeGalGal4CuffCompare() throws IOException {
    
    LocatedGeneDb ensembl = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getChicken(), "chicken/gg4.ens71.txt");
    
    String name = "gg4.merge_v2";
    String gtfFile = "/Volumes/labuser/shared/data/chicken/rna2/gg4.merge_v2/merged.gtf";
    LincRNAGenerator.analyzeCuffCompare(gtfFile, CompressionType.UNCOMPRESSED, ensembl, "chicken/"+name, "/Volumes/labuser/shared/ucsctracks/gg4/gg4.chrom.sizes");
  }
  
  /**
   * Same comparison for the Xenopus merged assembly against the Ensembl binary.
   */
  public void analyzeXenopusCuffCompare() throws IOException {
    
    LocatedGeneDb ensembl = LocatedGeneDb.readBinary("lincs/xenopus/xt3.ens_genes.062012.bin");
    
    String name = "merge_v1";
    String gtfFile = "/Volumes/labuser/shared/data/xenopus/merge_v1/transcripts.gtf";
    LincRNAGenerator.analyzeCuffCompare(gtfFile, CompressionType.UNCOMPRESSED, ensembl, "lincs/xenopus/"+name, "/Volumes/labuser/shared/ucsctracks/xt3/xt3.chrom.sizes");
  }
  
  /**
   * Keeps only coding stickleback Ensembl genes, via removeNonCoding(0), before comparing them
   * with the gzip merged assembly.
   */
  public void analyzeSticklebackCuffCompare() throws IOException {
    
    LocatedGeneDb ensembl = LocatedGeneDb.generateDb(TaxonomyUniverse.getStickleback(), "lincs/stickleback/ga1.ens_genes.110112.txt");
    ensembl.removeNonCoding(0);
    
    String name = "merge_v1";
    String gtfFile = "/Volumes/labuser/shared/data/stickleback/merge_v1/transcripts.gtf.gz";
    LincRNAGenerator.analyzeCuffCompare(gtfFile, CompressionType.GZIP, ensembl, "lincs/stickleback/"+name, "/Volumes/labuser/shared/ucsctracks/ga1/gasAcu1.chrom.sizes");
  }
  
  /**
   * Fixed root of the track tree. Callers append a species key and "/" to build per-species paths.
   */
  public static String getTrackRoot() {
    return "/home/labs/labuser/shared/ucsctracks/";
  }
  
  /**
   * Resolves the species from its key, loads its genes, keeps only coding ones via
   * removeNonCoding(0), and compares version/merged.gtf against them. Outputs are prefixed with
   * version, and chromosome sizes are read from the species folder under the track root.
   */
  public void processCuffMerge(String specName, String version) throws IOException {
    Species species = AnalyzeDevelopmentalTFs.getSpeciesByKey(specName);
    
    LocatedGeneDb ensembl = AnalyzeDevelopmentalTFs.loadGenes(species);
    ensembl.removeNonCoding(0);
    
    String gtfFile = version+"/merged.gtf";
    processCuffMerge(gtfFile, ensembl, version,getTrackRoot()+specName+"/"+specName+".chrom.sizes");
  }
  
  /**
   * Reads the reference from BED when the file name contains ".bed", otherwise as an Ensembl
   * table, then compares the merged GTF with it. Output names are outPath followed directly by
   * name.
   */
  public void processCuffMergePLAR(String outPath, String name, String gtfFile, String ensFile, String chromSizesFile) throws IOException {
    
    LocatedGeneDb ensembl = null;
    if (ensFile.indexOf(".bed")>-1) {
      System.out.println("Reading BED file "+ensFile+"...");
      ensembl = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), ensFile);
    }else{
      System.out.println("Reading ENSEMBL file "+ensFile+"...");
      ensembl = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getHuman(), ensFile);
    }
    
    processCuffMerge(gtfFile, ensembl, outPath+name, chromSizesFile);
  }
  
  /**
   * Shared final step of both processCuffMerge entry points; the GTF is always read uncompressed.
   */
  public void processCuffMerge(String gtfFile, LocatedGeneDb ensembl, String name, String chromSizesFile) throws IOException {
    System.out.println("Processing "+gtfFile+"...");
    LincRNAGenerator.analyzeCuffCompare(gtfFile, CompressionType.UNCOMPRESSED, ensembl, name, chromSizesFile);
  }
  
  /**
   * Compares the tilapia merged assembly, relative to the working directory, with coding tilapia
   * genes.
   */
  public void analyzeTilapiaCuffCompare() throws IOException {
    
    LocatedGeneDb ensembl = AnalyzeDevelopmentalTFs.loadTilapiaGenes();
    ensembl.removeNonCoding(0);
    
    String name = "merge_v1";
    String gtfFile = "merge_v1/merged.gtf";
    LincRNAGenerator.analyzeCuffCompare(gtfFile, CompressionType.UNCOMPRESSED, ensembl, name, "/home/labs/labuser/shared/ucsctracks/ot2/ot2.chrom.sizes");
  }
  
  /**
   * Compares the shark merged assembly with coding shark genes.
   */
  public void analyzeSharkCuffCompare() throws IOException {
    
    LocatedGeneDb ensembl = AnalyzeDevelopmentalTFs.loadSharkGenes();
    ensembl.removeNonCoding(0);
    
    String name = "merge_v1";
    String gtfFile = "/Volumes/labuser/shared-1/data/shark/merge_v1/merged.gtf";
    LincRNAGenerator.analyzeCuffCompare(gtfFile, CompressionType.UNCOMPRESSED, ensembl, "lincs/shark/"+name, "/Volumes/labuser/shared-1/ucsctracks/cm1/cm1.chrom.sizes");
  }
  
  /**
   * Compares the gzip medaka merged assembly with coding medaka genes.
   */
  public void analyzeMedakaCuffCompare() throws IOException {
    
    LocatedGeneDb ensembl = AnalyzeDevelopmentalTFs.loadMedakaGenes();
    ensembl.removeNonCoding(0);
    
    String name = "merge_v1";
    String gtfFile = "/Volumes/labuser/shared/data/medaka/merge_v1/merged.gtf.gz";
    LincRNAGenerator.analyzeCuffCompare(gtfFile, CompressionType.GZIP, ensembl, "lincs/medaka/"+name, "/Volumes/labuser/shared/ucsctracks/ol2/ol2.chrom.sizes");
  }
  
  /**
   * Compares the fugu merged assembly with coding fugu genes.
   */
  public void analyzeFuguCuffCompare() throws IOException {
    
    LocatedGeneDb ensembl = AnalyzeDevelopmentalTFs.loadFuguGenes();
    ensembl.removeNonCoding(0);
    
    String name = "merge_v1";
    String gtfFile = "/Volumes/labuser/shared/data/fugu/merge_v1/merged.gtf";
    LincRNAGenerator.analyzeCuffCompare(gtfFile, CompressionType.UNCOMPRESSED, ensembl, "lincs/fugu/"+name, "/Volumes/labuser/shared/ucsctracks/fr3/fr3.chrom.sizes");
  }
  
  /**
   * Joins dog Ensembl and RefSeq, keeps coding entries, and compares the assembly with them.
   */
  public void analyzeDogCuffCompare() throws IOException {
    
    LocatedGeneDb ensembl = LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "lincs/dog/cf3.ens_genes.110112.txt");
    LocatedGeneDb refseq = LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "lincs/dog/cf3.refseq_genes.110112.txt");
    ensembl.join(refseq);
    ensembl.removeNonCoding(0);
    
    String name = "merge_v1";
    String gtfFile = "/Volumes/labuser/shared/data/dog/merge_v1/transcripts.gtf";
    LincRNAGenerator.analyzeCuffCompare(gtfFile, CompressionType.UNCOMPRESSED, ensembl, "lincs/dog/"+name, "/Volumes/labuser/shared/ucsctracks/cf3/cf3.chrom.sizes");
  }
  
  /**
   * Runs the comparison against an empty reference database, so no assembled transcript can match
   * a known gene.
   */
  public void analyzeOpossumCuffCompare() throws IOException {
    
    String name = "merge_v1";
    String gtfFile = "/Volumes/labuser/shared/data/opossum/merge_v1/transcripts.gtf";
    LincRNAGenerator.analyzeCuffCompare(gtfFile, CompressionType.UNCOMPRESSED, new LocatedGeneDb(TaxonomyUniverse.getOpossum()), "lincs/opossum/"+name, "/Volumes/labuser/shared/ucsctracks/md5/md5.chrom.sizes");
  }
  
  /**
   * Runs the comparison against an empty reference, like the opossum run.
   */
  public void analyzeLizardCuffCompare() throws IOException {
    
    String name = "merge_v1";
    String gtfFile = "/Volumes/labuser/shared/data/lizard/merge_v1/transcripts.gtf";
    LincRNAGenerator.analyzeCuffCompare(gtfFile, CompressionType.UNCOMPRESSED, new LocatedGeneDb(TaxonomyUniverse.getLizard()), "lincs/lizard/"+name, "/Volumes/labuser/shared/ucsctracks/ac2/ac2.chrom.sizes");
  }
  
  /**
   * Runs the comparison against an empty reference, like the opossum run.
   */
  public void analyzeRabbitCuffCompare() throws IOException {
    
    String name = "merge_v1";
    String gtfFile = "/Volumes/labuser/shared/data/rabbit/merge_v1/transcripts.gtf";
    LincRNAGenerator.analyzeCuffCompare(gtfFile, CompressionType.UNCOMPRESSED, new LocatedGeneDb(TaxonomyUniverse.getRabbit()), "lincs/rabbit/"+name, "/Volumes/labuser/shared/ucsctracks/oc2/oc2.chrom.sizes");
  }
  
  /**
   * Runs the comparison against an empty reference; chromosome sizes come from a FASTA index file
   * instead of a chrom.sizes file.
   */
  public void analyzeZebrafishCuffCompare() throws IOException {
    
    String name = "merge_v1";
    String gtfFile = "/Volumes/labuser/shared/data/zf/Zv9_development_combined.gtf";
    LincRNAGenerator.analyzeCuffCompare(gtfFile, CompressionType.UNCOMPRESSED, new LocatedGeneDb(TaxonomyUniverse.getRabbit()), "zf/"+name, "/Volumes/labuser/shared/ucsctracks/dr7/danRer7.fa.fai");
  }
  
  /**
   * Runs the comparison for the mouse merged assembly against an empty reference.
   */
  public void analyzeMouseCuffCompare() throws IOException {
    
    String name = "merge_v1";
    String gtfFile = "/Volumes/labuser/shared/data/mouse/"+name+"/merged.gtf";
    LincRNAGenerator.analyzeCuffCompare(gtfFile, CompressionType.UNCOMPRESSED, new LocatedGeneDb(TaxonomyUniverse.getArmadillo()), "lincs/mouse/"+name, "/Volumes/labuser/shared/ucsctracks/mm9.chrom.sizes");
  }
  
  /**
   * Runs the comparison for the human time-course assembly against an empty reference.
   */
  public void analyzeHumanCuffCompare() throws IOException {
    
    String name = "Aldema_v1";
    String gtfFile = "/Volumes/labuser/shared-1/data/human/Aldema_RNAseq/"+name+"/merged.gtf";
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

	// Always fails: the coding predictor call does not match the predictor's current signature
	@SuppressWarnings("unchecked")
	public void parseChickenCodingPredictorOutputs() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method parseCodingPredictorOutputs(String, String, String, String, String, String, int[], int, boolean) in the type LincRNAGenerator is not applicable for the arguments (String, String, String, String, String, String, int[])\n");
	}

	// Always fails: the coding predictor call does not match the predictor's current signature
	@SuppressWarnings("unchecked")
	public void parseGalGal4CodingPredictorOutputs() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method parseCodingPredictorOutputs(String, String, String, String, String, String, int[], int, boolean) in the type LincRNAGenerator is not applicable for the arguments (String, String, String, String, String, String, int[])\n");
	}

	// Always fails: the coding predictor call does not match the predictor's current signature
	@SuppressWarnings("unchecked")
	public void parseArmadilloCodingPredictorOutputs() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method parseCodingPredictorOutputs(String, String, String, String, String, String, int[], int, boolean) in the type LincRNAGenerator is not applicable for the arguments (String, String, String, String, String, String, int[])\n");
	}

	// Always fails: the coding predictor call does not match the predictor's current signature
	@SuppressWarnings("unchecked")
	public void parseOpossumCodingPredictorOutputs() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method parseCodingPredictorOutputs(String, String, String, String, String, String, int[], int, boolean) in the type LincRNAGenerator is not applicable for the arguments (String, String, String, String, String, String, int[])\n");
	}

	// Always fails: the coding predictor call does not match the predictor's current signature
	@SuppressWarnings("unchecked")
	public void parseLizardCodingPredictorOutputs() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method parseCodingPredictorOutputs(String, String, String, String, String, String, int[], int, boolean) in the type LincRNAGenerator is not applicable for the arguments (String, String, String, String, String, String, int[])\n");
	}

	// Always fails: the coding predictor call does not match the predictor's current signature
	@SuppressWarnings("unchecked")
	public void parseRabbitCodingPredictorOutputs() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method parseCodingPredictorOutputs(String, String, String, String, String, String, int[], int, boolean) in the type LincRNAGenerator is not applicable for the arguments (String, String, String, String, String, String, int[])\n");
	}

	
	//
	// Collect junction information for a specific species
	//
	@SuppressWarnings("unchecked")
	public void collectDogJunctions() throws IOException
	{
		// Junctions are added from Ensembl and RefSeq one by one, before the two sets are joined,
		// so each source keeps its own label in the table.
		File f = new File("lincs/dog/canFam3.2bit");
		TwoBitParser tbp = null;
		try
		{
			tbp = new TwoBitParser(f);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
			return;
		}		

		Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();
		
		LocatedGeneDb ensembl = LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "lincs/dog/cf3.ens_genes.110112.txt");
		AnalyzeChromatinMarks.addJunctions(juncs, ensembl, "Ensembl", tbp);

		LocatedGeneDb refseq = LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "lincs/dog/cf3.refseq_genes.110112.txt");
		AnalyzeChromatinMarks.addJunctions(juncs, refseq, "RefSeq", tbp);

		// The GTF holds the joined Ensembl and RefSeq genes, not the junctions.
		ensembl.join(refseq);
		ensembl.writeGTF("/Volumes/labuser/shared/data/dog/cf3.genes.110112.gtf");
		AnalyzeChromatinMarks.writeJunctions(juncs, "lincs/dog/cf3.juncs2.txt");
	}

	//
	// Build the gene annotations for a specific species and write them as GTF
	//
	@SuppressWarnings("unchecked")
	public void collectHumanJunctions() throws IOException
	{
		// Joins human Ensembl and RefSeq tables and writes them as GTF; no junction table is
		// produced.
		LocatedGeneDb ensembl = LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "lincs/hg19.ens_genes.01012013.txt");
		LocatedGeneDb refseq = LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "lincs/hg19.refseq_genes.01012013.txt");

		ensembl.join(refseq);
		ensembl.writeGTF("/Volumes/labuser/shared/data/human/hg19.genes.04092013.gtf");
	}


	//
	// Build the gene annotations for a specific species and write them as GTF
	//
	@SuppressWarnings("unchecked")
	public void collectOpossumJunctions() throws IOException
	{
		File f = new File("lincs/opossum/monDom5.2bit");
		TwoBitParser tbp = null;
		try
		{
			tbp = new TwoBitParser(f);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
			return;
		}		

		Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();
		
		// Joins opossum Ensembl and RefSeq tables and writes them as GTF; no junction table is
		// written.
		LocatedGeneDb ensembl = LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "lincs/opossum/md5.ens_genes.110112.txt");
		LocatedGeneDb refseq = LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "lincs/opossum/md5.refseq_genes.110112.txt");

		ensembl.join(refseq);		
		ensembl.writeGTF("/Volumes/labuser/shared/data/opossum/md5.genes.112112.gtf");
	}

	//
	// Build the gene annotations for a specific species and write them as GTF
	//
	@SuppressWarnings("unchecked")
	public void collectLizardJunctions() throws IOException
	{
		File f = new File("/Volumes/labuser/shared/data/lizard/sequence/anoCar2.2bit");
		TwoBitParser tbp = null;
		try
		{
			tbp = new TwoBitParser(f);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
			return;
		}		

		Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = 
				new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();
		
		// Writes the lizard Ensembl genes as GTF; no junction table is written.
		LocatedGeneDb ensembl = LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "lincs/lizard/ac2.ens_genes.txt");
			
		ensembl.writeGTF("/Volumes/labuser/shared/data/lizard/ac2.genes.112712.gtf");
	}


	//
	// Collect junction information for a specific species
	//
	@SuppressWarnings("unchecked")
	public void collectTilapiaJunctions() throws IOException
	{
		File f = new File("/lab/solexa_group/labuser/tilapia/sequence/oreNil2.2bit");
		TwoBitParser tbp = null;
		try
		{
			tbp = new TwoBitParser(f);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
			return;
		}		

		Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();
		
		// The Ensembl genes are the first source in the tilapia junction table, followed by mRNA
		// and spliced EST tables read as gzip, and then eleven tissue junction files.
		LocatedGeneDb ensembl = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getTilapia(), "/lab/solexa_group/labuser/tilapia/ot2.ens71.txt");
		AnalyzeChromatinMarks.addJunctions(juncs, ensembl, "Ensembl/RefSeq", tbp);
		AnalyzeChromatinMarks.addJunctions(juncs, 
						LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getDog(), 
								"/lab/solexa_group/labuser/tilapia/ot2.mrna.txt.gz" ,
								 OutputUtilities.CompressionType.GZIP, false), "mRNA", tbp);
		
		AnalyzeChromatinMarks.addJunctions(juncs, 
				LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getDog(), 
						"/lab/solexa_group/labuser/tilapia/ot2.spliced_ests.txt.gz" ,
						OutputUtilities.CompressionType.GZIP, false), "SplicedESTs", tbp);
		
		// Each tissue junction file is added by its own call, labelled "<tissue> junctions".
		AnalyzeChromatinMarks.addJunctions(juncs,
				"/lab/solexa_scratch/labuser/tilapia/Skin/junctions.bed", "Skin junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"/lab/solexa_scratch/labuser/tilapia/Embryo/junctions.bed", "Embryo junctions", null);

		AnalyzeChromatinMarks.addJunctions(juncs,
				"/lab/solexa_scratch/labuser/tilapia/Brain/junctions.bed", "Brain junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"/lab/solexa_scratch/labuser/tilapia/Eye/junctions.bed", "Eye junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"/lab/solexa_scratch/labuser/tilapia/Heart/junctions.bed", "Heart junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"/lab/solexa_scratch/labuser/tilapia/Testis/junctions.bed", "Testis junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"/lab/solexa_scratch/labuser/tilapia/Ovary/junctions.bed", "Ovary junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"/lab/solexa_scratch/labuser/tilapia/Liver/junctions.bed", "Liver junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"/lab/solexa_scratch/labuser/tilapia/Blood/junctions.bed", "Blood junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"/lab/solexa_scratch/labuser/tilapia/Muscle/junctions.bed", "Muscle junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"/lab/solexa_scratch/labuser/tilapia/Kidney/junctions.bed", "Kidney junctions", null);
		
		AnalyzeChromatinMarks.writeJunctions(juncs, "/lab/solexa_group/labuser/tilapia/sequence/ot2.juncs2.txt");
	}
	
	//
	// Collect junction information for a specific species
	//
	@SuppressWarnings("unchecked")
	public void collectRabbitJunctions() throws IOException
	{
		File f = new File("/Volumes/labuser/shared/data/rabbit/sequence/oryCun2.2bit");
		TwoBitParser tbp = null;
		try
		{
			tbp = new TwoBitParser(f);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
			return;
		}		

		Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();
		
		// Ensembl and RefSeq are joined and written as GTF first; the joined set then adds its
		// junctions under one label, followed by mRNAs, spliced ESTs, other RefSeq and ten tissue
		// junction files.
		LocatedGeneDb ensembl = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getRabbit(), "lincs/rabbit/oc2.ens71.txt");
		LocatedGeneDb refseq = LocatedGeneDb.generateDb(TaxonomyUniverse.getRabbit(), "lincs/rabbit/oc2.refseq_genes.txt");
		ensembl.join(refseq);
		ensembl.writeGTF("/Volumes/labuser/shared/data/rabbit/oc2.genes.112712.gtf");
		
		AnalyzeChromatinMarks.addJunctions(juncs, ensembl, "Ensembl/RefSeq", tbp);

		AnalyzeChromatinMarks.addJunctions(juncs, 
						LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getDog(), 
								"lincs/rabbit/oc2.mrna.txt" ), "mRNA", tbp);
		
		AnalyzeChromatinMarks.addJunctions(juncs, 
				LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getDog(), 
						"lincs/rabbit/oc2.spliced_ests.txt" ), "SplicedESTs", tbp);
				
		AnalyzeChromatinMarks.addJunctions(juncs, 
				LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), 
						"lincs/rabbit/oc2.other_refseq.txt.gz",
						 OutputUtilities.CompressionType.GZIP), "Other Refseq", tbp);
		
		AnalyzeChromatinMarks.addJunctions(juncs,
				"//storage.example/solexa_scratch/labuser/rabbit/Skin/junctions.bed", "Skin junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"//storage.example/solexa_scratch/labuser/rabbit/Heart/junctions.bed", "Heart junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"//storage.example/solexa_scratch/labuser/rabbit/Lung/junctions.bed", "Lung junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"//storage.example/solexa_scratch/labuser/rabbit/Testis/junctions.bed", "Testis junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"//storage.example/solexa_scratch/labuser/rabbit/Muscle/junctions.bed", "Muscle junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"//storage.example/solexa_scratch/labuser/rabbit/Liver/junctions.bed", "Liver junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"//storage.example/solexa_scratch/labuser/rabbit/Kidney/junctions.bed", "Kidney junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"//storage.example/solexa_scratch/labuser/rabbit/Blood/junctions.bed", "Blood junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"//storage.example/solexa_scratch/labuser/rabbit/Ovary/junctions.bed", "Ovary junctions", null);
		AnalyzeChromatinMarks.addJunctions(juncs,
				"//storage.example/solexa_scratch/labuser/rabbit/Brain/junctions.bed", "Brain junctions", null);
		
		AnalyzeChromatinMarks.writeJunctions(juncs, "/Volumes/labuser/shared/data/rabbit/sequence/oc2.juncs2.txt");
	}

	//
	// Collect junction information for a specific species
	//
	@SuppressWarnings("unchecked")
	public void collectFerretJunctions() throws IOException
	{
		File f = new File("/home/labs/labuser/shared/data/ferret/sequence/musFur1.2bit");
		TwoBitParser tbp = null;
		try
		{
			tbp = new TwoBitParser(f);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
			return;
		}		

		Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();
		//
		// 00 Ensembl
		//
		LocatedGeneDb ensembl = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getRabbit(),
				"mf1.ens77.txt", null, false,
						null, OutputUtilities.CompressionType.UNCOMPRESSED, false);
		ensembl.writeGTF("/home/labs/labuser/shared/data/ferret/mf1.ens77.gtf");

		//
		// 01 RefSeq
		//
		LocatedGeneDb refseq = LocatedGeneDb.generateDb(TaxonomyUniverse.getRabbit(), "mf1.refseq_genes.txt");
		// The junction source labelled "Ensembl/RefSeq" is the joined set.
		ensembl.join(refseq);
		
		AnalyzeChromatinMarks.addJunctions(juncs, ensembl, "Ensembl/RefSeq", tbp);

		//
		// 03 mRNA
		//
		AnalyzeChromatinMarks.addJunctions(juncs, 
						LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getDog(), 
								"mf1.mrna.txt", OutputUtilities.CompressionType.UNCOMPRESSED, false, true, false), "mRNA", tbp);
		
		//
		// 03 Spliced ESTs
		//
		AnalyzeChromatinMarks.addJunctions(juncs, 
				LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getDog(), 
						"mf1.spliced_ests.txt", OutputUtilities.CompressionType.UNCOMPRESSED, false, true, false), "SplicedESTs", tbp);
				
		//
		// 04 Other Refseq
		//
		AnalyzeChromatinMarks.addJunctions(juncs, 
				LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), 
						"mf1.other_refseq.txt.gz",
						 OutputUtilities.CompressionType.GZIP), "Other Refseq", tbp);
		
		String[] names = {
				"21d_brain", "21d_development_mix", "28d_brain", "28d_development_mix", "36d_brain", "36d_mix",
				"adult_brain", "adult_lung_trachea", "adult_lymph_node", "adult_pancreas", 
				"female_lymph_node", "female_pancreas", "female_skin", "female_spleen",
				"flu_infected_lung_trachea", "flu_infected_spleen", 
				"male_heart", "male_kidney", "male_liver", "male_lung", "male_testis", "male_trachea",
		};

				
		// One junction file per sample directory, each labelled by its sample name.
		for(String name: names)
		{
			AnalyzeChromatinMarks.addJunctions(juncs,
					"/home/labs/labuser/shared/data/ferret/" + name + "/junctions.bed", name+" junctions", null);
		}
		
		AnalyzeChromatinMarks.writeJunctions(juncs, "/home/labs/labuser/shared/data/ferret/sequence/mf1.juncs2.txt");
	}


	//
	// Collect junction information for a specific species
	//
	@SuppressWarnings("unchecked")
	public void collectGarJunctions() throws IOException
	{
		File f = new File("/home/labs/labuser/shared/data/gar/sequence/lepOcu1.2bit");
		TwoBitParser tbp = null;
		try
		{
			tbp = new TwoBitParser(f);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
			return;
		}		

		Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();
		//
		// 00 Ensembl
		//
		LocatedGeneDb ensembl = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getRabbit(),
				"lo1.ens77.txt", null, false,
						null, OutputUtilities.CompressionType.UNCOMPRESSED, false);
		ensembl.writeGTF("/home/labs/labuser/shared/data/gar/lo1.ens77.gtf");
		
		AnalyzeChromatinMarks.addJunctions(juncs, ensembl, "Ensembl/RefSeq", tbp);
		
		String[] names = {"Brain", "Embryo", "Eye", "Heart", "Kidney", "Larvae", "Liver", "Muscle", "Skin", "Testis"};

		for(String name: names)
		{
			AnalyzeChromatinMarks.addJunctions(juncs,
					"/home/labs/labuser/shared/data/gar/" + name + "/junctions.bed", name+" junctions", null);
		}
		
		AnalyzeChromatinMarks.writeJunctions(juncs, "/home/labs/labuser/shared/data/gar/sequence/lo1.juncs2.txt");
	}

	//
	// Collect junction information for a specific species
	//
	@SuppressWarnings("unchecked")
	public void collectFlycatcherJunctions() throws IOException
	{
		File f = new File("/home/labs/labuser/shared/data/flycatcher/sequence/ficAlb2.2bit");
		TwoBitParser tbp = null;
		try
		{
			tbp = new TwoBitParser(f);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
			return;
		}		

		Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();
		//
		// 00 Ensembl
		//
		LocatedGeneDb ensembl = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getRabbit(),
				"fa2.ens77.txt", null, false,
						null, OutputUtilities.CompressionType.UNCOMPRESSED, false);
		ensembl.writeGTF("/home/labs/labuser/shared/data/flycatcher/fa2.ens77.gtf");
		
		AnalyzeChromatinMarks.addJunctions(juncs, ensembl, "Ensembl/RefSeq", tbp);
		
		// The sample list is empty, so the loop below adds nothing and the table holds only
		// Ensembl junctions.
		String[] names = {
		};

				
		for(String name: names)
		{
			AnalyzeChromatinMarks.addJunctions(juncs,
					"/home/labs/labuser/shared/data/flycatcher/" + name + "/junctions.bed", name+" junctions", null);
		}
		
		AnalyzeChromatinMarks.writeJunctions(juncs, "/home/labs/labuser/shared/data/flycatcher/sequence/fa2.juncs1.txt");
	}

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
        
        Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();
        
        // Sea urchin junctions come from Ensembl (also written as GTF), spliced ESTs, RefSeq,
        // mRNAs and 22 developmental and adult sample files.
        LocatedGeneDb ensembl = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getRabbit(), "sp4.ens.txt", null, false, null, CompressionType.UNCOMPRESSED, false);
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
        for (String name : names)
            AnalyzeChromatinMarks.addJunctions(juncs, "/home/labs/labgroup/shared/data/seaurchin/" + name + "/junctions.bed", name + " junctions", null);

        
        AnalyzeChromatinMarks.writeJunctions(juncs, "/home/labs/labgroup/shared/data/seaurchin/sequence/sp4.juncs1.txt");
    }
    
    /**
     * Renames marmoset Ensembl BED chromosomes to UCSC names. UCSC scaffold names are indexed by a
     * short key: "chrUn_X" gives key X, and a name with "_random" gives the second
     * underscore-separated field once "_random" is removed. Ensembl names missing from UCSC are
     * looked up by key after stripping "chrUn_" and changing "chrACFV" to "ACFV". The mapping is
     * printed, and the BED is then rewritten with translated names.
     */
    public void matchMarmosetNames() throws IOException
    {
        TreeSet<String> ens = new TreeSet<String>(OutputUtilities.readIds("cj3.ens78.old.bed"));
        TreeSet<String> ucsc = new TreeSet<String>(OutputUtilities.readIds("/home/labs/labgroup/shared/ucsctracks/cj3/cj3.chrom.sizes"));
        
        Map<String, String> mapUCSC = new HashMap<String, String>();
        for (String chr : ucsc)
            if (chr.indexOf("chrUn") > -1 || chr.indexOf("_random") > -1)
            {
                if (chr.indexOf("chrUn") > -1)
                    mapUCSC.put(chr.replace("chrUn_", ""), chr);
                // Example: "chr1_ACFV01012345_random" loses "_random", splits into chr1 and
                // ACFV01012345, and is indexed under ACFV01012345.
                if (chr.indexOf("_random") > -1)
                    mapUCSC.put(chr.replace("_random", "").split("_")[1], chr);
            }
        
        for (String chr : ens)
            if (!ucsc.contains(chr))
            {
                // Example: Ensembl "chrACFV01012345" becomes key ACFV01012345 and is printed next
                // to its UCSC name, or after "Unmapped" if no UCSC name has that key.
                if (mapUCSC.containsKey(chr.replace("chrUn_", "").replace("chrACFV", "ACFV")))
                    System.out.println(chr + "\t" + mapUCSC.get(chr.replace("chrUn_", "").replace("chrACFV", "ACFV")));
                else
                    System.out.println("Unmapped\t" + chr);
            }
        
        BufferedWriter bw = OutputUtilities.openOutput("cj3.ens78.bed");
        for (String[] row : OutputUtilities.readStringTable("cj3.ens78.old.bed", false))
        {
            String chr = row[0];
            // Names already known to UCSC are kept as they are; the others are translated through
            // the same key rule.
            if (!ucsc.contains(chr))
                chr = mapUCSC.get(row[0].replace("chrUn_", "").replace("chrACFV", "ACFV"));
            // Rows whose chromosome cannot be translated are left out of the rewritten BED.
            if (chr == null)
                continue;
            bw.write(chr);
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
        
        // Reads the translated marmoset BED, writes it as GTF and adds its junctions. It then adds
        // RefSeq, spliced ESTs, mRNAs, other RefSeq and 13 tissue files.
        LocatedGeneDb ensembl = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getRabbit(), "cj3.ens78.bed");
        ensembl.writeGTF("/home/labs/labgroup/shared/data/marmoset/cj3.ens78.gtf");
        AnalyzeChromatinMarks.addJunctions(juncs, ensembl, "Ensembl/RefSeq", tbp);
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
        
        // Baboon follows the marmoset pattern: Ensembl BED to GTF and junctions, then RefSeq,
        // spliced ESTs, mRNAs, other RefSeq and 14 tissue files.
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

        // Armadillo junctions come from other RefSeq and mRNA tables plus seven tissue files, each
        // added by its own call.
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
        
        // Writes coding stickleback Ensembl genes as GTF; no junction table is produced.
        LocatedGeneDb ensembl = LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "lincs/stickleback/ga1.ens_genes.110112.txt");
        ensembl.removeNonCoding(0);
        ensembl.writeGTF("/Volumes/labgroup/shared/data/stickleback/ga1.ens_genes.110112.gtf");
        
    }
    
    public void collectMedkaJunctions() throws IOException
    {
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
       // The GTF gets only coding genes, taken from a copy, while the full Ensembl set, noncoding
       // entries included, still contributes junctions below.
       LocatedGeneDb ensemblCoding = ensembl.getShallowCopy();
       ensemblCoding.removeNonCoding(0);
       ensemblCoding.writeGTF("/Volumes/labgroup/shared/data/medaka/ol2.ens_genes.gtf");

       Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();       
       LocatedGeneDb splicedESTs = LocatedGeneDb.generateDbFromUCSCmRNAFile(TaxonomyUniverse.getDog(), "lincs/medaka/ol2.spliced_ests.txt", CompressionType.UNCOMPRESSED, false, true, false);
       AnalyzeChromatinMarks.addJunctions(juncs, splicedESTs, "SplicedESTs", tbp);
       AnalyzeChromatinMarks.addJunctions(juncs, ensembl, "Ensembl", tbp);
       AnalyzeChromatinMarks.addJunctions(juncs, LocatedGeneDb.generateDb(TaxonomyUniverse.getDog(), "lincs/medaka/ol2.refseq_genes.txt"), "RefSeq", tbp);
       AnalyzeChromatinMarks.addJunctions(juncs, mrna, "mRNA", tbp);
       
       // Medaka sample directories are named by number, and each number also becomes the source
       // label.
       for (int i : new int[] { 5,6,7,9,10,11,12,13,14,15,16,17,20,21,22,23 })
           AnalyzeChromatinMarks.addJunctions(juncs, "/Volumes/labgroup/shared/data/medaka/" + i  + "/junctions.bed", i + " junctions", null);
       
       AnalyzeChromatinMarks.writeJunctions(juncs, "lincs/medaka/ol2.juncs2.txt");
    }    
    
    /**
     * Runs LincUtils.filterNearGaps on the cleaned Xenopus candidates with the genome's gap table.
     * It writes outputs under the given prefix, with chromosome sizes for the genome ends.
     */
    public void filterXenopusNearGaps() throws IOException
    {
        String name = "merge_v1.lincs.f1";
        LocatedGeneDb structs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(), "/Volumes/labgroup/shared/ucsctracks/xt3/" + name + ".clean.bed.gz", true, CompressionType.GZIP, "\t");
        LincUtils.filterNearGaps(structs, "lincs/xenopus/xt3.gaps.txt", "/Volumes/labgroup/shared/ucsctracks/xt3/" + name, "/Volumes/labgroup/shared/ucsctracks/xt3/xt3.chrom.sizes");
    }
    
    /**
     * Same gap filter for dog candidates.
     */
    public void filterDogNearGaps() throws IOException
    {
        String name = "merge_v1.lincs.f1";
        LocatedGeneDb structs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(), "/Volumes/labgroup/shared/ucsctracks/cf3/" + name + ".clean.bed.gz", true, CompressionType.GZIP, "\t");
        LincUtils.filterNearGaps(structs, "lincs/dog/cf3.gaps.txt", "/Volumes/labgroup/shared/ucsctracks/cf3/" + name, "/Volumes/labgroup/shared/ucsctracks/cf3/cf3.chrom.sizes");
    }
    
    /**
     * Same gap filter for stickleback candidates.
     */
    public void filterSticklebackNearGaps() throws IOException
    {
        String name = "merge_v1.lincs.f1";
        LocatedGeneDb structs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getStickleback(), "/Volumes/labgroup/shared/ucsctracks/ga1/" + name + ".clean.bed.gz", true, CompressionType.GZIP, "\t");
        LincUtils.filterNearGaps(structs, "lincs/stickleback/ga1.gaps.txt", "/Volumes/labgroup/shared/ucsctracks/ga1/" + name, "/Volumes/labgroup/shared/ucsctracks/ga1/ga1.chrom.sizes");
    }
    
    /**
     * Same gap filter for tilapia candidates.
     */
    public void filterTilapiaNearGaps() throws IOException
    {
        String name = "merge_v1.lincs.f1";
        LocatedGeneDb structs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getStickleback(), "/Volumes/labgroup/shared/ucsctracks/ot2/" + name + ".clean.bed.gz", true, CompressionType.GZIP, "\t");
        LincUtils.filterNearGaps(structs, "lincs/tilapia/ot2.gaps.txt", "/Volumes/labgroup/shared/ucsctracks/ot2/" + name, "/Volumes/labgroup/shared/ucsctracks/ot2/ot2.chrom.sizes");
    }
    
    /**
     * Same gap filter for medaka candidates.
     */
    public void filterMedakaNearGaps() throws IOException
    {
        String name = "merge_v1.lincs.f1";
        LocatedGeneDb structs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getMedaka(), "/Volumes/labgroup/shared/ucsctracks/ol2/" + name + ".clean.bed.gz", true, CompressionType.GZIP, "\t");
        LincUtils.filterNearGaps(structs, "lincs/medaka/ol2.gaps.txt", "/Volumes/labgroup/shared/ucsctracks/ol2/" + name, "/Volumes/labgroup/shared/ucsctracks/ol2/ol2.chrom.sizes");
    }
    
    /**
     * Same gap filter for the human time-course candidates.
     */
    public void filterHumanNearGaps() throws IOException
    {
        String name = "Aldema_v1.lincs.f1";
        LocatedGeneDb structs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), "/Volumes/labgroup/shared-1/ucsctracks/hg19/" + name + ".clean.bed.gz", true, CompressionType.GZIP, "\t");
        LincUtils.filterNearGaps(structs, "lincs/hg19.gaps.txt", "/Volumes/labgroup/shared-1/ucsctracks/hg19/" + name, "/Volumes/labgroup/shared-1/ucsctracks/hg19.chrom.sizes");
    }
    
    public void filterArmadilloNearGaps() throws IOException
    {
        throw new Error("Unresolved compilation problem: \n\tThe method filterNearGaps(LocatedGeneDb, String, String, String) in the type LincUtils is not applicable for the arguments (LocatedGeneDb, String, String)\n");
    }

    /**
     * Same gap filter for opossum candidates.
     */
    public void filterOpossumNearGaps() throws IOException
    {
        String name = "merge_v1.lincs.f1";
        LocatedGeneDb structs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(), "/Volumes/labgroup/shared/ucsctracks/md5/" + name + ".clean.bed.gz", true, CompressionType.GZIP, "\t");
        
        LincUtils.filterNearGaps(structs, "lincs/opossum/md5.gaps.txt", "/Volumes/labgroup/shared/ucsctracks/md5/" + name, "/Volumes/labgroup/shared/ucsctracks/md5/md5.chrom.sizes");               
    }
    
    /**
     * Same gap filter for lizard candidates.
     */
    public void filterLizardNearGaps() throws IOException
    {
        String name = "merge_v1.lincs.f1";
        LocatedGeneDb structs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(), "/Volumes/labgroup/shared/ucsctracks/ac2/" + name + ".clean.bed.gz", true, CompressionType.GZIP, "\t");
        
        LincUtils.filterNearGaps(structs, "lincs/lizard/ac2.gaps.txt", "/Volumes/labgroup/shared/ucsctracks/ac2/" + name, "/Volumes/labgroup/shared/ucsctracks/ac2/ac2.chrom.sizes");               
    }
    
    /**
     * Same gap filter for rabbit candidates.
     */
    public void filterRabbitNearGaps() throws IOException
    {
        String name = "merge_v1.lincs.f1";
        LocatedGeneDb structs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getRabbit(), "/Volumes/labgroup/shared/ucsctracks/oc2/" + name + ".clean.bed.gz", true, CompressionType.GZIP, "\t");
        
        LincUtils.filterNearGaps(structs, "lincs/rabbit/oc2.gaps.txt", "/Volumes/labgroup/shared/ucsctracks/oc2/" + name, "/Volumes/labgroup/shared/ucsctracks/oc2/oc2.chrom.sizes");               
    }
    
    /**
     * Same gap filter for mouse candidates.
     */
    public void filterMouseNearGaps() throws IOException
    {
        String name = "merge_v1.lincs.f1";
        LocatedGeneDb structs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getMouse(), "/Volumes/labgroup/shared/ucsctracks/mm9/" + name + ".clean.bed.gz", true, CompressionType.GZIP, "\t");
        
        LincUtils.filterNearGaps(structs, "lincs/mouse/mm9.gaps.txt", "/Volumes/labgroup/shared/ucsctracks/mm9/" + name, "/Volumes/labgroup/shared/ucsctracks/mm9.chrom.sizes");               
    }
    
    /**
     * Same gap filter for the older chicken candidates.
     */
    public void filterChickenNearGaps() throws IOException
    {
        String name = "gg3.merge_v3.lincs.f1";
        LocatedGeneDb structs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(), "/Volumes/labgroup/shared/ucsctracks/gg3/" + name + ".clean.bed.gz", true, CompressionType.GZIP, "\t");
        
        LincUtils.filterNearGaps(structs, "chicken/gg3.gaps.txt", "/Volumes/labgroup/shared/ucsctracks/gg3/" + name, "/Volumes/labgroup/shared/ucsctracks/gg3.chrom.sizes");               
    }
    
    /**
     * Same gap filter for the newer chicken candidates.
     */
    public void filterGalGal4NearGaps() throws IOException
    {
        String name = "gg4.merge_v2.lincs.f1";
        LocatedGeneDb structs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(), "/Volumes/labgroup/shared/ucsctracks/gg4/" + name + ".clean.bed.gz", true, CompressionType.GZIP, "\t");
        
        LincUtils.filterNearGaps(structs, "chicken/gg4.gaps.txt", "/Volumes/labgroup/shared/ucsctracks/gg4/" + name, "/Volumes/labgroup/shared/ucsctracks/gg4.chrom.sizes");               
    }
    
    /**
     * Same gap filter for zebrafish candidates; chromosome sizes come from a FASTA index.
     */
    public void filterZebrafishNearGaps() throws IOException
    {
        String name = "dr7.merge_v1.lincs.f1";
        LocatedGeneDb structs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(), "/Volumes/labgroup/shared/ucsctracks/dr7/" + name + ".clean.bed.gz", true, CompressionType.GZIP, "\t");
        
        LincUtils.filterNearGaps(structs, "zf/dr7.gaps.txt", "/Volumes/labgroup/shared/ucsctracks/dr7/" + name, "/Volumes/labgroup/shared/ucsctracks/dr7/danRer7.fa.fai");               
    }
    
    /**
     * Prints RNAcode bsub commands for dog chromosomes chr1 to chr38 and chrX, one per window of
     * 10,000,000 positions. Each window's alignment file is named chr.k.maf.
     */
    public void prepareDogRNACode() throws IOException
    {
        Map<String,String> chrSizes = TranslationUtilities.loadMapping("/Volumes/labgroup/shared/ucsctracks/cf3/cf3.chrom.sizes");
        
        for (int i = 1; i <= 39; i++)
        {
            String chrName = "chr" + i;
            
            // The last loop value, 39, stands for chrX, so only 38 numbered chromosomes are
            // processed.
            if (i == 39)
                chrName = "chrX";
            
            long size = Long.parseLong(chrSizes.get(chrName));
            
            long binSize = 10000000;
            
            // k runs from 0 to size/binSize inclusive. A 25,000,000-long chromosome gives windows
            // 0, 1 and 2, and an exact 20,000,000 also gives 0, 1 and 2.
            for (int k = 0; k <= size/binSize; k++)
                System.out.println("bsub \"RNAcode -d " + chrName + "." + k + " --cutoff 0.001 -s " + chrName + "." + k + ".maf > " + chrName + "." + k + ".rnacode.txt\"");            
        }        
    }
    
    /**
     * Prints one RNAcode bsub command per zebrafish chromosome, chr1 to chr25, each with its own
     * log and whole-chromosome alignment file.
     */
    public void prepareZebrafishRNACode() throws IOException
    {
        TranslationUtilities.loadMapping("/Volumes/labgroup/shared/ucsctracks/dr7/danRer7.fa.fai");
        
        for (int i = 1; i <= 25; i++)
        {
            String chrName = "chr" + i;

             System.out.println("bsub -o " + chrName + ".log \"RNAcode -d " + chrName + " --cutoff 0.001 -s " + chrName + ".maf > " + chrName + ".rnacode.txt\"");            
        }        
    }
    
    /**
     * Writes a csh script of mafFind commands that cut the lizard candidate alignment into
     * 10,000,000-position windows for every chromosome in the sizes file. Window k spans binSize*k
     * to binSize*(k+1); k = 2 gives "20000000 30000000".
     */
    public void prepareLizardRNACode() throws IOException
    {
        Map<String,String> chrSizes = TranslationUtilities.loadMapping("/Volumes/labgroup/shared/ucsctracks/ac2/ac2.chrom.sizes");
        
        BufferedWriter bw = OutputUtilities.openOutput("/Volumes/labgroup/shared/data/lizard/sequence/mafAll.csh");
                
        for (String chr : chrSizes.keySet())
        {
            long size = Long.parseLong(chrSizes.get(chr));
            
            long binSize = 10000000;
            
            for (int k = 0; k <= size/binSize; k++)
                bw.write("mafFind ac2.cuffCompare_v1.lincs.f1.maf " + (binSize * k) + " " + (binSize * (k+1)) + " > " + chr + "." + k + ".maf\n");            
        }        
        
        bw.close();
    }
    
    /**
     * Writes one RNAcode bsub command per alignment file named in the list, each with its own log
     * and output.
     */
    public void prepareMedakaRNACode() throws IOException
    {
        
        BufferedWriter bw = OutputUtilities.openOutput("/Volumes/labgroup/shared/data/medaka/sequence/rnacodeAll.csh");
                
        for (String file  : OutputUtilities.readIds("/Volumes/labgroup/shared/data/medaka/sequence/mafFiles.txt"))
        {
            bw.write("bsub -o " + file + ".log \"~/misc/utils/RNAcode-0.3/src/RNAcode -d ol2 --cutoff 0.001 -s " + file + " > " + file + ".rnacode.txt\"\n");
        }        
        
        bw.close();
    }
    
    
    
    /**
     * Prints RNAcode commands for opossum chr1 to chr8 and chrX, in the dog run's
     * 10,000,000-position windows.
     */
    public void prepareOpossumRNACode() throws IOException
    {
        Map<String,String> chrSizes = TranslationUtilities.loadMapping("/Volumes/labgroup/shared/ucsctracks/md5/md5.chrom.sizes");
        
        for (int i = 1; i <= 9; i++)
        {
            String chrName = "chr" + i;
            
            // Loop value 9 stands for chrX.
            if (i == 9)
                chrName = "chrX";
            
            long size = Long.parseLong(chrSizes.get(chrName));
            
            long binSize = 10000000;
            
            for (int k = 0; k <= size/binSize; k++)
                System.out.println("bsub \"RNAcode -d " + chrName + "." + k + " --cutoff 0.001 -s " + chrName + "." + k + ".maf > " + chrName + "." + k + ".rnacode.txt\"");            
        }        
    }
    
    /**
     * Prints RNAcode commands for every chicken chromosome in the sizes file, in
     * 10,000,000-position windows, each with its own log and a named queue.
     */
    public void prepareChickenRNACode() throws IOException
    {
        Map<String,String> chrSizes = TranslationUtilities.loadMapping("/Volumes/labgroup/shared/ucsctracks/gg3/gg3.chrom.sizes");
        
        System.out.println("One");
        
        for (String chrName : chrSizes.keySet())
        {
            long size = Long.parseLong(chrSizes.get(chrName));
            
            long binSize = 10000000;
            
            for (int k = 0; k <= size/binSize; k++)
                System.out.println("bsub -o " + chrName + "_" + k + ".log -q labqueue \"RNAcode -d " + chrName + "." + k + " --cutoff 0.001 -s " + chrName + "." + k + ".maf > " + chrName + "." + k + ".rnacode.txt\"");            
        }        
    }
    
    /**
     * Prints RNAcode commands over 100,000-position windows, sized to cover the longest Xenopus
     * chromosome. Jobs are numbered by window only and read multiz9way.k.maf. A longest size of
     * 250,000 gives windows 0, 1 and 2.
     */
    public void prepareXenopusRNACode() throws IOException
    {
        Map<String,String> chrSizes = TranslationUtilities.loadMapping("/Volumes/labgroup/shared/ucsctracks/xt3/xt3.chrom.sizes");
        
        long size = 0;
        
        for (String chr : chrSizes.keySet())
            size = Math.max(size, Long.parseLong(chrSizes.get(chr)));
        
        long binSize = 100000;
            
        for (int k = 0; k <= size/binSize; k++)
        {            
            System.out.println("bsub \"RNAcode -d " + k + " --cutoff 0.001 -s multiz9way." + k + ".maf > xt3." + k + ".rnacode.txt\"");            
        }        
    }
    
    /**
     * Dispatches candidate calling by genome key. Most keys pass the isoform file and names
     * through unchanged; dog uses only the version. dr7 and mm9 take a comma-separated list of
     * isoform files, with each name entry holding one file's samples separated by '|'. An unknown
     * key does nothing.
     */
    public void identifyLincs(String species, String version, String isoformFile, String[] names, boolean includeReverse) throws IOException
    {        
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
            String[] isoformFiles = isoformFile.split(",");
            
            String[][] nameGroups = new String[names.length][];
            
            // Example: isoformFile "a.txt,b.txt" and names ["x|y","z"] give files {a.txt, b.txt}
            // with sample groups {x,y} and {z}; names[i] must belong to file i.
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
    
    
    
    /**
     * Runs filterArtifacts on the dog candidates, with dog genes minus dubious entries as the
     * coding reference. The assembly annotation and the gap-tagged candidate BED are inputs, plus
     * a pseudogene track and distances of 2000 and 500.
     */
    public void filterDogNearCoding() throws IOException
    {
        String cuffName = "merge_v1";
        
        filterArtifacts(AnalyzeDevelopmentalTFs.loadDogGenes(), identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadDogGenes(), "lincs/dog/cf3.ens70.ensData1.txt", "lincs/dog/cf3.ens70.ensData2.txt"), LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getDog(), "/Volumes/labgroup/shared/ucsctracks/cf3/" + cuffName + ".annot.bed.gz", true, CompressionType.GZIP, "\t"),
                LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getDog(), "/Volumes/labgroup/shared/ucsctracks/cf3/" + cuffName + ".lincs.f1.with_gaps.bed.gz", true, CompressionType.GZIP, "\t"),
                "/Volumes/labgroup/shared/ucsctracks/cf3/" + cuffName + ".lincs.f1",
                "/Volumes/labgroup/shared/ucsctracks/cf3/cf3.pseudogenes.bed.gz", 2000, 500);
    }
    
    /**
     * Xenopus artifact filtering with distances 2000 and 500 and no pseudogene file (an empty name
     * skips that check).
     */
    public void filterXenopusNearCoding() throws IOException
    {
        String cuffName = "merge_v1";
        
        filterArtifacts(AnalyzeDevelopmentalTFs.loadFrogGenes(), identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadFrogGenes(), "lincs/xenopus/xt3.ens70.ensData1.txt", "lincs/xenopus/xt3.ens70.ensData2.txt"), LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getFrog(), 
                "/Volumes/labgroup/shared/ucsctracks/xt3/" + cuffName + ".annot.bed.gz", true, CompressionType.GZIP, "\t"),
                LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getFrog(), "/Volumes/labgroup/shared/ucsctracks/xt3/" + cuffName + ".lincs.f1.with_gaps.bed.gz", true, CompressionType.GZIP, "\t"),
                "/Volumes/labgroup/shared/ucsctracks/xt3/" + cuffName + ".lincs.f1",
                "", 2000, 500);
    }
    
    /**
     * Stickleback artifact filtering with the tighter distances 200 and 200 and no pseudogene
     * check.
     */
    public void filterSticklebackNearCoding() throws IOException
    {
        String cuffName = "merge_v1";
        
        filterArtifacts(AnalyzeDevelopmentalTFs.loadSticklebackGenes(), identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadSticklebackGenes(), "lincs/stickleback/ga1.ens70.ensData1.txt", "lincs/stickleback/ga1.ens70.ensData2.txt"), LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getStickleback(), 
                "/Volumes/labgroup/shared/ucsctracks/ga1/" + cuffName + ".annot.bed.gz", true, CompressionType.GZIP, "\t"),
                LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getStickleback(), "/Volumes/labgroup/shared/ucsctracks/ga1/" + cuffName + ".lincs.f1.with_gaps.bed.gz", true, CompressionType.GZIP, "\t"),
                "/Volumes/labgroup/shared/ucsctracks/ga1/" + cuffName + ".lincs.f1",
                "", 200, 200);
    }
    
    /**
     * Medaka artifact filtering with distances 200 and 200 and no pseudogene check.
     */
    public void filterMedakaNearCoding() throws IOException
    {
        String cuffName = "merge_v1";
        
        filterArtifacts(AnalyzeDevelopmentalTFs.loadMedakaGenes(), identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadMedakaGenes(), "lincs/medaka/ol2.ens73.ensData1.txt", "lincs/medaka/ol2.ens73.ensData2.txt"), LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getMedaka(), 
                "/Volumes/labgroup/shared/ucsctracks/ol2/" + cuffName + ".annot.bed.gz", true, CompressionType.GZIP, "\t"),
                LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getMedaka(), "/Volumes/labgroup/shared/ucsctracks/ol2/" + cuffName + ".lincs.f1.with_gaps.bed.gz", true, CompressionType.GZIP, "\t"),
                "/Volumes/labgroup/shared/ucsctracks/ol2/" + cuffName + ".lincs.f1",
                "", 200, 200);
    }
    
    /**
     * Tilapia artifact filtering with an empty dubious set, so every tilapia gene stays in the
     * coding reference.
     */
    public void filterTilapiaNearCoding() throws IOException
    {
        String cuffName = "merge_v1";
        
        filterArtifacts(AnalyzeDevelopmentalTFs.loadTilapiaGenes(), new HashSet<>(), LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getStickleback(), 
                "/Volumes/labgroup/shared/ucsctracks/ot2/" + cuffName + ".annot.bed.gz", true, CompressionType.GZIP, "\t"),
                LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getStickleback(), "/Volumes/labgroup/shared/ucsctracks/ot2/" + cuffName + ".lincs.f1.with_gaps.bed.gz", true, CompressionType.GZIP, "\t"),
                "/Volumes/labgroup/shared/ucsctracks/ot2/" + cuffName + ".lincs.f1",
                "", 2000, 500);
    }    
    
    /**
     * Human artifact filtering for the time-course candidates, with distances 2000 and 500.
     */
    public void filterHumanNearCoding() throws IOException
    {
        String cuffName = "Aldema_v1";
        
        filterArtifacts(AnalyzeDevelopmentalTFs.loadHumanGenes(), identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadHumanGenes(), "lincs/hg19.ens70.ensData1.txt", "lincs/hg19.ens70.ensData2.txt"), LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getStickleback(), 
                "/Volumes/labgroup/shared-1/ucsctracks/hg19/" + cuffName + ".annot.bed.gz", true, CompressionType.GZIP, "\t"),
                LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getStickleback(), "/Volumes/labgroup/shared-1/ucsctracks/hg19/" + cuffName + ".lincs.f1.with_gaps.bed.gz", true, CompressionType.GZIP, "\t"),
                "/Volumes/labgroup/shared-1/ucsctracks/hg19/" + cuffName + ".lincs.f1",
                "", 2000, 500);
    }    

	/**
	 * Opossum artifact filtering. The coding reference here is the other RefSeq table, while the
	 * dubious identifiers come from the opossum Ensembl gene set.
	 */
	public void filterOpossumNearCoding() throws IOException {
		final String cuffName = "merge_v1";

		final LocatedGeneDb newtDB = LocatedGeneDb.generateDb(
				TaxonomyUniverse.getDog(),
				"lincs/opossum/md5.refseq_other.201113.txt");
		final String dubiousFile1 = "lincs/opossum/md5.ens70.ensData1.txt";
		final String dubiousFile2 = "lincs/opossum/md5.ens70.ensData2.txt";

		final Collection<String> dubiousEns = identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadOpossumGenes(), dubiousFile1, dubiousFile2);
		final LocatedGeneDb cuffDB = LocatedGeneDb.generateDbFromBEDFile(
				TaxonomyUniverse.getStickleback(),
				"/Volumes/labuser/shared/ucsctracks/md5/" + cuffName
						+ ".annot.bed.gz", true,
				CompressionType.GZIP, "\t");


		final String updatedLincsFile = "/Volumes/labuser/shared/ucsctracks/md5/"
				+ cuffName + ".lincs.f1.with_gaps.bed.gz";
		final LocatedGeneDb lincs = LocatedGeneDb.generateDbFromBEDFile(
				TaxonomyUniverse.getStickleback(), updatedLincsFile, true,
				CompressionType.GZIP, "\t");
		final String outFile = "/Volumes/labuser/shared/ucsctracks/md5/" + cuffName
				+ ".lincs.f1";
		final String pseudoFile = "";

		filterArtifacts(newtDB, dubiousEns, cuffDB, lincs, outFile, pseudoFile, 2000, 500);
	}

	/**
	 * Lizard artifact filtering with distances 2000 and 500 and no pseudogene check.
	 */
	public void filterLizardNearCoding() throws IOException {
		final String cuffName = "merge_v1";

		final LocatedGeneDb newtDB = AnalyzeDevelopmentalTFs.loadLizardGenes();
		final String dubiousFile1 = "lincs/lizard/ac2.ens70.ensData1.txt";
		final String dubiousFile2 = "lincs/lizard/ac2.ens70.ensData2.txt";

		final Collection<String> dubiousEns = identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadLizardGenes(), dubiousFile1, dubiousFile2);
		final LocatedGeneDb cuffDB = LocatedGeneDb.generateDbFromBEDFile(
				TaxonomyUniverse.getStickleback(),
				"/Volumes/labuser/shared/ucsctracks/ac2/" + cuffName
						+ ".annot.bed.gz", true,
				CompressionType.GZIP, "\t");


		final String updatedLincsFile = "/Volumes/labuser/shared/ucsctracks/ac2/"
				+ cuffName + ".lincs.f1.with_gaps.bed.gz";
		final LocatedGeneDb lincs = LocatedGeneDb.generateDbFromBEDFile(
				TaxonomyUniverse.getStickleback(), updatedLincsFile, true,
				CompressionType.GZIP, "\t");
		final String outFile = "/Volumes/labuser/shared/ucsctracks/ac2/" + cuffName
				+ ".lincs.f1";
		final String pseudoFile = "";

		filterArtifacts(newtDB, dubiousEns, cuffDB, lincs, outFile, pseudoFile, 2000, 500);
	}

	/**
	 * Rabbit artifact filtering with distances 2000 and 500 and no pseudogene check.
	 */
	public void filterRabbitNearCoding() throws IOException {
		final String cuffName = "merge_v1";

		final LocatedGeneDb newtDB = AnalyzeDevelopmentalTFs.loadRabbitGenes();
		final String dubiousFile1 = "lincs/rabbit/oc2.ens70.ensData1.txt";
		final String dubiousFile2 = "lincs/rabbit/oc2.ens70.ensData2.txt";

		final Collection<String> dubiousEns = identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadRabbitGenes(), dubiousFile1, dubiousFile2);
		final LocatedGeneDb cuffDB = LocatedGeneDb.generateDbFromBEDFile(
				TaxonomyUniverse.getStickleback(),
				"/Volumes/labuser/shared/ucsctracks/oc2/" + cuffName
						+ ".annot.bed.gz", true,
				CompressionType.GZIP, "\t");


		final String updatedLincsFile = "/Volumes/labuser/shared/ucsctracks/oc2/"
				+ cuffName + ".lincs.f1.with_gaps.bed.gz";
		final LocatedGeneDb lincs = LocatedGeneDb.generateDbFromBEDFile(
				TaxonomyUniverse.getStickleback(), updatedLincsFile, true,
				CompressionType.GZIP, "\t");
		final String outFile = "/Volumes/labuser/shared/ucsctracks/oc2/" + cuffName
				+ ".lincs.f1";
		final String pseudoFile = "";

		filterArtifacts(newtDB, dubiousEns, cuffDB, lincs, outFile, pseudoFile, 2000, 500);
	}

	/**
	 * Mouse artifact filtering with distances 2000 and 500 and no pseudogene check.
	 */
	public void filterMouseNearCoding() throws IOException {
		final String cuffName = "merge_v1";


		final LocatedGeneDb newtDB = AnalyzeDevelopmentalTFs.loadMouseGenes();
		final String dubiousFile1 = "lincs/mm9.ens70.ensData1.txt";
		final String dubiousFile2 = "lincs/mm9.ens70.ensData2.txt";

		final Collection<String> dubiousEns = identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadMouseGenes(), dubiousFile1, dubiousFile2);
		final LocatedGeneDb cuffDB = LocatedGeneDb.generateDbFromBEDFile(
				TaxonomyUniverse.getMouse(), "/Volumes/labuser/shared/ucsctracks/mm9/"
						+ cuffName + ".annot.bed.gz", true,
				CompressionType.GZIP, "\t");

		final String updatedLincsFile = "/Volumes/labuser/shared/ucsctracks/mm9/"
				+ cuffName + ".lincs.f1.with_gaps.bed.gz";
		final LocatedGeneDb lincs = LocatedGeneDb.generateDbFromBEDFile(
				TaxonomyUniverse.getMouse(), updatedLincsFile, true,
				CompressionType.GZIP, "\t");

		final String outFile = "/Volumes/labuser/shared/ucsctracks/mm9/" + cuffName
				+ ".lincs.f1";
		final String pseudoFile = "";
		filterArtifacts(newtDB, dubiousEns, cuffDB, lincs, outFile, pseudoFile, 2000, 500);
	}

	/**
	 * Older chicken artifact filtering, including the chicken pseudogene track.
	 */
	public void filterChickenArtifacts() throws IOException {
		final String cuffName = "gg3.merge_v3";
		final LocatedGeneDb newtDB = AnalyzeDevelopmentalTFs.loadChickenGenes();
		final String dubiousFile1 = "chicken/gg3.ens70.ensData1.txt";
		final String dubiousFile2 = "chicken/gg3.ens70.ensData2.txt";

		final Collection<String> dubiousEns = identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadChickenGenes(), dubiousFile1, dubiousFile2);
		final LocatedGeneDb cuffDB = LocatedGeneDb.generateDbFromBEDFile(
				TaxonomyUniverse.getChicken(), "/Volumes/labuser/shared/ucsctracks/gg3/"
						+ cuffName + ".annot.bed.gz", true,
				CompressionType.GZIP, "\t");

		final String updatedLincsFile = "/Volumes/labuser/shared/ucsctracks/gg3/"
				+ cuffName + ".lincs.f1.with_gaps.bed.gz";
		final LocatedGeneDb lincs = LocatedGeneDb.generateDbFromBEDFile(
				TaxonomyUniverse.getChicken(), updatedLincsFile, true,
				CompressionType.GZIP, "\t");

		final String outFile = "/Volumes/labuser/shared/ucsctracks/gg3/" + cuffName
				+ ".lincs.f1";
		final String pseudoFile = "/Volumes/labuser/shared/ucsctracks/gg3/gg3.pseudogenes.bed.gz";

		filterArtifacts(newtDB, dubiousEns, cuffDB, lincs, outFile, pseudoFile, 2000, 500);
	}

	/**
	 * Newer chicken artifact filtering, including its pseudogene track.
	 */
	public void filterGalGal4Artifacts() throws IOException {
		final String cuffName = "gg4.merge_v2";
		final LocatedGeneDb newtDB = AnalyzeDevelopmentalTFs.loadChickenGenes();
		final String dubiousFile1 = "chicken/gg4.ens71.ensData1.txt";
		final String dubiousFile2 = "chicken/gg4.ens71.ensData2.txt";

		final Collection<String> dubiousEns = identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadChickenGenes(), dubiousFile1, dubiousFile2);
		final LocatedGeneDb cuffDB = LocatedGeneDb.generateDbFromBEDFile(
				TaxonomyUniverse.getChicken(), "/Volumes/labuser/shared/ucsctracks/gg4/"
						+ cuffName + ".annot.bed.gz", true,
				CompressionType.GZIP, "\t");

		final String updatedLincsFile = "/Volumes/labuser/shared/ucsctracks/gg4/"
				+ cuffName + ".lincs.f1.with_gaps.bed.gz";
		final LocatedGeneDb lincs = LocatedGeneDb.generateDbFromBEDFile(
				TaxonomyUniverse.getChicken(), updatedLincsFile, true,
				CompressionType.GZIP, "\t");

		final String outFile = "/Volumes/labuser/shared/ucsctracks/gg4/" + cuffName
				+ ".lincs.f1";
		final String pseudoFile = "/Volumes/labuser/shared/ucsctracks/gg4/gg4.pseudogenes.bed.gz";

		filterArtifacts(newtDB, dubiousEns, cuffDB, lincs, outFile, pseudoFile, 2000, 500);
	}


	/**
	 * Zebrafish artifact filtering with distances 2000 and 500 and no pseudogene check.
	 */
	public void filterZebrafishNearCoding() throws IOException {
		final String cuffName = "dr7.merge_v1";


		final LocatedGeneDb newtDB = AnalyzeDevelopmentalTFs.loadZebrafishGenes();
		final String dubiousFile1 = "zf/dr7.ens71.ensData1.txt";
		final String dubiousFile2 = "zf/dr7.ens71.ensData2.txt";

		final Collection<String> dubiousEns = identifyDubiousEnsemblGenes(AnalyzeDevelopmentalTFs.loadZebrafishGenes(), dubiousFile1, dubiousFile2);
		final LocatedGeneDb cuffDB = LocatedGeneDb.generateDbFromBEDFile(
				TaxonomyUniverse.getZebrafish(), "/Volumes/labuser/shared/ucsctracks/dr7/"
						+ cuffName + ".annot.bed.gz", true,
				CompressionType.GZIP, "\t");

		final String updatedLincsFile = "/Volumes/labuser/shared/ucsctracks/dr7/"
				+ cuffName + ".lincs.f1.with_gaps.bed.gz";
		final LocatedGeneDb lincs = LocatedGeneDb.generateDbFromBEDFile(
				TaxonomyUniverse.getZebrafish(), updatedLincsFile, true,
				CompressionType.GZIP, "\t");

		final String outFile = "/Volumes/labuser/shared/ucsctracks/dr7/" + cuffName
				+ ".lincs.f1";
		final String pseudoFile = "";

		filterArtifacts(newtDB, dubiousEns, cuffDB, lincs, outFile, pseudoFile, 2000, 500);
	}

	/**
	 * Tags candidate lincRNAs that look like artifacts and splits them into pure and artifact
	 * sets. Tags are prefixes on the identifier: SingleExonStringent, NearCoding, Contained and
	 * Pseudogene. It prints counts for each reason, writes every candidate with its tags, and then
	 * writes the pure and artifact BEDs. distThres is the reach to any part of a coding gene;
	 * smallDistThres is the reach that multi-exon candidates need to a coding exon. ensCoding and
	 * the lincs objects are changed in place.
	 */
	public static void filterArtifacts(
			final LocatedGeneDb ensCoding, final Collection<String> dubiousEns, final LocatedGeneDb cuffDB,
			final LocatedGeneDb lincs, final String base,
			final String pseudogeneFile, final int distThres, final int smallDistThres)
					throws IOException {
		final float minExpSingleExon = 5;
		final float minLenSingleExon = 2000;

		// Dubious identifiers are removed from the caller's database itself, not from a copy.
		ensCoding.removeAllIDs(dubiousEns);

		final LocatedGene probe = ensCoding
				.getGeneByID("ENST00000536163");
		System.out.println(probe);

		LocatedGeneDb pseduogenes = new LocatedGeneDb(lincs.getSpecies());
		// The pseudogene check runs only for a file name that is neither empty nor "NONE"; the
		// file is always read as gzip BED.
		if (!pseudogeneFile.equals("") &&
				!pseudogeneFile.equalsIgnoreCase("NONE")) {
			pseduogenes = LocatedGeneDb.generateDbFromBEDFile(
					lincs.getSpecies(),
					pseudogeneFile, true,
					CompressionType.GZIP, "\t");
		}

		// The coding reference is the coding part of ensCoding, plus any assembly transcript whose
		// identifier carries the EnsCodingFull or EnsCodingFragment label.
		final LocatedGeneDb myCoding = ensCoding.getShallowCopy();
		myCoding.removeNonCoding(0);
		for (final String chr : cuffDB.getChrNames()) {
			for (final LocatedGene g : cuffDB.getGenesByChr(chr)) {

				if (g.getIdentifier().indexOf("EnsCodingFull") > -1 ||
						g.getIdentifier().indexOf("EnsCodingFragment") > -1) {
					myCoding.addGene(g);
				}
			}
		}
		int allNearCoding = 0;
		int allDownstream = 0;
		int allUpstream = 0;
		int allDownstreamNearGap = 0;
		int allUpstreamNearGap = 0;
		int countContained = 0;
		int overlapsMultiExon = 0;
		int pseudoCount = 0;
		int stringentSingleExon = 0;

		for (final String chr : lincs.getChrNames()) {
			for (final LocatedGene g : lincs.getGenesByChr(chr)) {
				if (g.getIdentifier().indexOf("TCONS_00267521") > -1) {
					System.out.println("TCONS_00267521");
					int x = 1;
				}
				// Single-exon candidates shorter than 2000 exonic bases, or expressed below 5, are
				// tagged and skip every later check. A 1,500-base candidate at 30.0 is tagged; a
				// 2,500-base one at 4.9 is tagged too.
				if (g.sizeExons() == 1) {
					// expression level is the number after the first ':' in the identifier
					final float expLevel = Float.parseFloat(g
							.getIdentifier().split(":")[1].split("\\|")[0]);
					if (g.getExonicLength() < minLenSingleExon ||
							expLevel < minExpSingleExon) {

						g.setIdentifier("SingleExonStringent|" + g.getIdentifier());
						stringentSingleExon++;
						g.setProp("Color", "40,40,80");
						continue;
					}
				}
				// A candidate on a chromosome with no coding gene skips the near-coding,
				// containment and pseudogene checks alike.
				if (!myCoding.getChrNames().contains(chr)) continue;

				// Two windows around the candidate: the large one extends both ends by distThres,
				// the small one by smallDistThres.
				final GenePositionInfo largeBounds = new GenePositionInfo(
						g.getChrName(), g.getStart() - distThres,
						g.getEnd() + distThres, g.getOrientation());

				final GenePositionInfo smallBounds = new GenePositionInfo(
						g.getChrName(), g.getStart() - smallDistThres,
						g.getEnd() + smallDistThres, g.getOrientation());

				// Only same-strand coding genes count. A candidate spanning 10,000 to 12,000, with
				// distances 2000 and 500, has windows 8,000–14,000 and 9,500–12,500. A same-strand
				// gene whose only exon covers 13,000–14,000 touches the large window but not the
				// small one, so a multi-exon candidate is kept and a single-exon one is tagged.
				for (final LocatedGene c : myCoding.getGenesByChr(chr)) {
					if (g.getOrientation() != c.getOrientation()) continue;
					if (c.getOverlap(largeBounds) <= 0) continue;
					if (c.getExonOverlap(smallBounds) == 0
							&& (g.sizeExons() > 1)) continue;
					if (c.getOverlap(largeBounds) == 0
							&& (g.sizeExons() == 1)) continue;

					if (g.getIdentifier().indexOf("XLOC_067224") > -1) {
						final int xx = 1;
					}
					// The first matching coding gene is recorded after the candidate's identifier,
					// and the loop stops there, so at most one gene is named.
					g.setIdentifier("NearCoding|" + g.getIdentifier() + "|" + c.getIdentifier());
					g.setProp("Color", "175,175,175");
					allNearCoding++;
					// Downstream means starting past the coding gene's start in transcription
					// direction: after it on '+', before it on the other strand. Candidates
					// already tagged NearGap are also counted separately.
					if (g.getOrientation() == '+' && g.getStart() > c.getStart() ||
							g.getOrientation() != '+' && g.getStart() < c.getStart()) {
						if (g.getIdentifier().indexOf("NearGap") > -1) {
							allDownstreamNearGap++;
						}
						allDownstream++;
					} else {
						if (g.getIdentifier().indexOf("NearGap") > -1) {
							allUpstreamNearGap++;
						}
						allUpstream++;
					}
					break;
				}

				// Single-exon candidates that passed the stringent filter are also checked against
				// the assembly transcripts on the same strand; the candidate itself is skipped by
				// reference and by identifier.
				if (g.sizeExons() == 1) {

					for (final LocatedGene c : cuffDB.getGenesByChr(chr)) {
						if (c == g) continue;
						if (c.getIdentifier().equals(g.getIdentifier())) continue;
						if (c.getOrientation() != g.getOrientation()) continue;

						// Contained in an intron: the whole span of the candidate lies within the
						// transcript while sharing no exonic base. A candidate at 5,000–5,400
						// inside a transcript spanning 1,000–9,000, whose exons end at 4,000 and
						// restart at 6,000, matches.
						if (
								c.getOverlap(g.getPosition()) == g.getLength()
								&& c.getExonOverlap(g) == 0) {
							g.setIdentifier("Contained|" + g.getIdentifier());
							g.setProp("Color", "175,175,175");
							countContained++;
							break;
						}
						if (g.getIdentifier().equals("lincMulti|3P|XLOC_017133|TCONS_00111826:0.54|69AA|66AA|")) {
							int x = 1;
						}

						// A multi-exon transcript covering at least half of the candidate's exonic
						// length also gives the Contained tag, counted separately. An 800-base
						// candidate needs 400 overlapping exonic bases.
						if (c.sizeExons() > 1 && c.getExonOverlap(g) >= 0.5f * g.getExonicLength()) {
							g.setIdentifier("Contained|" + g.getIdentifier());
							g.setProp("Color", "175,175,175");
							overlapsMultiExon++;
							break;
						}
					}

				}

				// Pseudogene tagging needs same-strand exon overlap with any pseudogene. Tags
				// stack, so an identifier can read "Pseudogene|Contained|…".
				if (pseduogenes.getChrNames().contains(chr)) {
					for (final LocatedGene c : pseduogenes.getGenesByChr(chr)) {
						if (g.getOrientation() != c.getOrientation()) continue;
						if (g.getExonOverlap(c) > 0) {
							g.setIdentifier("Pseudogene|" + g.getIdentifier());
							g.setProp("Color", "175,175,175");
							pseudoCount++;
							break;
						}
					}
				}
			}
		}
		// Each line prints count/total with thousands separators, such as "1,234/10,000", where
		// the total is every candidate.
		System.out.println(String.format("%,d", allNearCoding) + "/" + String.format("%,d", lincs.size()) + "\t" +
				"Near coding"
				);
		System.out.println(String.format("%,d", allDownstream) + "/" + String.format("%,d", lincs.size()) + "\t" +
				"Downstream"
				);
		System.out.println(String.format("%,d", allUpstream) + "/" + String.format("%,d", lincs.size()) + "\t" +
				"Upstream"
				);
		System.out.println(String.format("%,d", allDownstreamNearGap) + "/" + String.format("%,d", lincs.size()) + "\t" +
				"Downstream near gap"
				);
		System.out.println(String.format("%,d", allUpstreamNearGap) + "/" + String.format("%,d", lincs.size()) + "\t" +
				"Upstream near gap"
				);
		System.out.println(String.format("%,d", countContained) + "/" + String.format("%,d", lincs.size()) + "\t" +
				"Contained in introns"
				);
		System.out.println(String.format("%,d", overlapsMultiExon) + "/" + String.format("%,d", lincs.size()) + "\t" +
				"Overlaps multi-exon"
				);
		System.out.println(String.format("%,d", pseudoCount) + "/" + String.format("%,d", lincs.size()) + "\t" +
				"Overlaps pseudogene"
				);

		System.out.println(String.format("%,d", stringentSingleExon) + "/" + String.format("%,d", lincs.size()) + "\t" +
				"Doesn't pass stringent single-exon filters"
				);

		// This file keeps every candidate with its tags and colours and is written before the
		// split.
		LincUtils.writeBEDFile(lincs, base + ".with_filters.bed.gz", "", true, false, CompressionType.GZIP);

		int pureWithLongORF = 0;
		final LocatedGeneDb pure = new LocatedGeneDb(lincs.getSpecies());
		final LocatedGeneDb artifacts = new LocatedGeneDb(lincs.getSpecies());
		for (final String chr : lincs.getChrNames()) {
			for (final LocatedGene g : lincs.getGenesByChr(chr)) {
				if (g.getIdentifier().equals("NearCoding|lincMulti|3P|XLOC_001255|TCONS_00002120:19.30|44AA|16AA|")) {
					int x = 1;
				}
				// Any of the four tags anywhere in the identifier sends a candidate to artifacts;
				// the order of the tests does not change the result.
				if (g.getIdentifier().indexOf("Contained") > -1) {
					artifacts.addGene(g);
				} else if (g.getIdentifier().indexOf("SingleExonStringent") > -1) {
					artifacts.addGene(g);
				} else if (g.getIdentifier().indexOf("NearCoding") > -1) {
					artifacts.addGene(g);
				} else if (g.getIdentifier().indexOf("Pseudogene") > -1) {
					artifacts.addGene(g);
				} else {
					// Among the pure candidates, those whose identifier mentions LongAUGORF are
					// counted but still kept.
					if (g.getIdentifier().indexOf("LongAUGORF") > -1) {
						++pureWithLongORF;
					}
					pure.addGene(g);
				}
			}
		}
		System.out.println(pure.size() + " pure lincRNAs");
		System.out.println(pureWithLongORF + " pure lincRNAs with long ORF");
		LincUtils.writeBEDFile(pure, base + ".pure.bed.gz", "", true, false, CompressionType.GZIP);

		System.out.println("Reporting " + artifacts.size() + " artifacts");
		LincUtils.writeBEDFile(artifacts, base + ".artifacts.bed.gz", "", true, false, CompressionType.GZIP);


	}



	/**
	 * Converts the mouse pseudogene table into a gzip BED track through the general overload.
	 */
	public void processPseudogeneDatabase() throws IOException {
		processPseudogeneDatabase(TaxonomyUniverse.getMouse(),
				"lincs/mouse/mm9.pseudogenes.txt", "/Volumes/labuser/shared/ucsctracks/mm9/mm9.pseudogenes.bed.gz");
	}
	/**
	 * Turns a pseudogene table into a BED track. Column 0 is the name, column 1 the chromosome
	 * without its "chr" prefix, columns 2 and 3 the start and end, and the first character of
	 * column 4 the strand. Row [PG1, 5, 100, 900, -] becomes a single-exon entry on chr5 from 100
	 * to 900 on '-'.
	 */
	public void processPseudogeneDatabase(final Species species, final String filename, final String outFile) throws IOException {
		final LocatedGeneDb db = new LocatedGeneDb(species);
		for (final String[] tok : OutputUtilities.readStringTable(filename, true)) {
			final long start = Long.parseLong(tok[2]);
			final long end = Long.parseLong(tok[3]);
			db.addGene("chr" + tok[1], tok[0], start, end, tok[4].charAt(0),
					tok[0], tok[0], 0, 0, LincUtils.buildSingleExon(start, end),
					new HashMap());
		}
		LincUtils.writeBEDFile(db, outFile, "", false, false, CompressionType.GZIP);
	}

	/**
	 * Prints the BAM path of every listed mouse sample on one line, separated by spaces and
	 * without a final newline, ready to paste into a merge command.
	 */
	public void prepareMouseMerges() throws IOException {
		int i = 0;
		for (final String sample : OutputUtilities.readIds("//Volumes/labuser/shared/data/mouse/samples.txt")) {
			System.out.print("/home/labuser/solexa_scratch/labuser/ENCODE/MouseCSHL/"
					+ sample + ".bam ");
		}
	}

	/**
	 * For each GTF path in column 0 of the list, copies exon lines to <path>.filtered.gtf. Lines
	 * of features other than exon and transcript go to standard error. Each line must have at
	 * least three tab-separated fields.
	 */
	public void prefilterMouseGTFs() throws IOException {
		
		for (String[] row : OutputUtilities.readStringTable("//Volumes/labshare/shared/data/mouse/gtfs/denovo/transcripts/gtfs.txt",false)) {
		
			BufferedReader br = OutputUtilities.openInput(row[0]);
			BufferedWriter bw = OutputUtilities.openOutput(row[0] + ".filtered.gtf");
			String line = br.readLine();
			
			boolean good = true;
			while (line != null) {
				
				String[] toks = line.split("\t");
				if (toks[2].equals("exon")) {
					if (good) {
						bw.write(line + "\n");
					}
				}
				else if (toks[2].equals("transcript")) {
					for (String attr :toks[8].split("; ")) {
						
					}
				}
				else {
					System.err.println(line);
				}

				line = br.readLine();
			}
			bw.close();
			br.close();
			System.out.println(row[0]+".filtered.gtf");
		}	
		
	}
	
	public void identifyDubiousEnsemblGenes() throws IOException {}
	
	/**
	 * Returns the identifiers of gene entries judged dubious; the caller removes them. Either data
	 * file set to "NONE" gives an empty set. A first file path containing "Genomes" switches to a
	 * length-only rule. Otherwise the two tables are joined on gene identifier, and genes missing
	 * from either table are never flagged.
	 */
	public static Set<String> identifyDubiousEnsemblGenes(LocatedGeneDb genes, String dataFile1, String dataFile2) throws IOException {
		Set<String> dubious = new HashSet<String>();
		if (dataFile1.equalsIgnoreCase("NONE") ||dataFile2.equalsIgnoreCase("NONE"))  {
			return dubious;
		}
		if (dataFile1.indexOf("Genomes")>-1) {
			System.out.println("Calling any Ensembl entry with <80aa dubious");
			for (String chr : genes.getChrNames()) {
				for (LocatedGene gene : genes.getGenesByChr(chr)) {
					// Length-only rule: a CDS shorter than 240 exonic bases (80 codons × 3) is
					// dubious.
					if (gene.getCDSExonicLength()<80*3) {
						dubious.add(gene.getIdentifier());
					}
				}
			}
		}
		else {
			// Both tables are keyed by their column 2, in loadTableMap's numbering; rows are
			// indexed below as stored.
			Map<String,String[]> data1 = OutputUtilities.loadTableMap(dataFile1,2);
			Map<String,String[]> data2 = OutputUtilities.loadTableMap(dataFile2,2);
			for (String chr : genes.getChrNames()) {
				for (LocatedGene gene : genes.getGenesByChr(chr)) {
					String[] dRow1 = data1.get(gene.getIdentifier());
					String[] dRow2 = data2.get(gene.getIdentifier());
					if (dRow1!=null && dRow2!=null) {
						
						// Decision order: column 2 of table 1 not protein_coding flags the gene;
						// next, column 6 of table 2 (when present) not protein_coding flags it.
						// Next, the gene is kept if column 6 of table 1 exists and is not UNKNOWN,
						// or if column 4 of table 2 is empty. Otherwise it is flagged when column
						// 4 of table 2, as an integer, is under 450.
						if (!dRow1[2].equals("protein_coding")) {
							dubious.add(gene.getIdentifier());
						}
						else if (dRow2.length>=7 && !dRow2[6].equals("protein_coding")) {
							dubious.add(gene.getIdentifier());
						}
						else if (dRow1.length>=7 && !dRow1[6].equals("UNKNOWN") || dRow2[4].equals("")) {
							//keep
						}
						else if (Integer.parseInt(dRow2[4])<450) {
							dubious.add(gene.getIdentifier());
						}
					}
				}
			}
		}
		System.out.println(dubious.size() + " dubious entries");
		return dubious;
	}
	
	
	public void filterWithTrinity(String outPath, String filename, String listFile) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method scanPSL(String[], LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String, String, BufferedWriter, boolean) in the type LincRNADenovoAssemblyAnalysis is not applicable for the arguments (String[], LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String, String, BufferedWriter)\n");
	}
	
	/**
	 * Removes pure candidates that de novo assembly evidence rejects.
	 * LincRNADenovoAssemblyAnalysis.scanPSL compares the listed PSL files with the annotation,
	 * predicted-coding, artifact and pure sets. It returns candidates to drop, each with a reason.
	 * Those candidates, and any candidate overlapping them, are removed. The removed set and the
	 * remaining "pristine" set are written, and statistics go to trinityStats.txt in the working
	 * directory.
	 */
	public void filterWithTrinityPLAR(String outPath, String version, String fileListFile, boolean reverseStrand) throws IOException {
		String name = version;
		LocatedGeneDb lincs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(), outPath + name + ".lincs.f1.pure.bed.gz", true, CompressionType.GZIP, "\t");
		AbstractList<String> filenames = OutputUtilities.readIds(fileListFile);
		String[] fileArr = new String[filenames.size()];
		filenames.toArray(fileArr);
		BufferedWriter bwStats = OutputUtilities.openOutput("trinityStats.txt");
		Map<LocatedGene,String> toRemove = LincRNADenovoAssemblyAnalysis.scanPSL(fileArr,
				LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(), outPath + name + ".annot.bed.gz", true, CompressionType.GZIP, "\t"),
				LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(), outPath + name + ".predicted_coding.bed.gz", true, CompressionType.GZIP, "\t"),
				LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(), outPath + name + ".lincs.f1.artifacts.bed.gz", true, CompressionType.GZIP, "\t"),
				lincs,
				new LocatedGeneDb(TaxonomyUniverse.getHuman()),
				"filtered.trinity.psl",
				"./", bwStats, reverseStrand);
		
		lincs.removeAll(toRemove.keySet());
		
		// removeAnyOverlapping returns the candidates it took out. They join the directly rejected
		// ones in the removed file, so the two groups are written together.
		Set<LocatedGene> overlappingRemove = lincs.removeAnyOverlapping(toRemove.keySet(),true,true);
		bwStats.write("Removed\t" + overlappingRemove.size() + "\ttranscripts overlapping removed\n");
		LocatedGeneDb trinityFiltered = new LocatedGeneDb(lincs.getSpecies());
		trinityFiltered.addGenes(toRemove.keySet());
		trinityFiltered.addGenes(overlappingRemove);
		LincUtils.writeBEDFile(trinityFiltered, outPath + name + ".lincs.f1.trinity_filtered.bed.gz", "", true, false, CompressionType.GZIP);
		int removedNearGap=LincRNADenovoAssemblyAnalysis.countNearGap(trinityFiltered.getAllGenes());
		int retainedNearGap = LincRNADenovoAssemblyAnalysis.countNearGap(lincs.getAllGenes());
		for (LocatedGene gene : toRemove.keySet()) {
			if (gene.getIdentifier().indexOf("linc|3P|XLOC_044846|TCONS_00103711:7.95611")>-1) System.out.println(gene.getIdentifier() + " " + toRemove.get(gene));
		}
		for (LocatedGene gene :overlappingRemove) {
			if (gene.getIdentifier().indexOf("linc|3P|XLOC_044846|TCONS_00103711:7.95611")>-1) System.out.println(gene.getIdentifier() + " Overlappig remove");
		}
		// Fractions of removed and retained candidates tagged near gaps. Float division gives NaN
		// when a set is empty.
		bwStats.write(((float)removedNearGap/trinityFiltered.size()) + "\tOverall removed near gap\n");
		bwStats.write(((float)retainedNearGap/lincs.size()) + "\tOverall retained near gap\n");
		
		LincUtils.writeBEDFile(lincs, outPath + "/" + name + ".lincs.f1.pristine.bed.gz", "", true, false, CompressionType.GZIP);
		bwStats.close();
	}
	
	public void filterChickenWithTrinity() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method scanPSL(String[], LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String, String, BufferedWriter, boolean) in the type LincRNADenovoAssemblyAnalysis is not applicable for the arguments (String[], LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String, String)\n");
	}	
	
	public void filterLizardWithTrinity() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method scanPSL(String[], LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String, String, BufferedWriter, boolean) in the type LincRNADenovoAssemblyAnalysis is not applicable for the arguments (String[], LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String, String)\n");
	}
	
	public void filterTilapiaWithTrinity() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method scanPSL(String[], LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String, String, BufferedWriter, boolean) in the type LincRNADenovoAssemblyAnalysis is not applicable for the arguments (String[], LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String, String)\n");
	}	
	public void filterXenopusWithTrinity() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method scanPSL(String[], LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String, String, BufferedWriter, boolean) in the type LincRNADenovoAssemblyAnalysis is not applicable for the arguments (String[], LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String, String)\n");
	}
	public void filterSticklebackWithTrinity() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method scanPSL(String[], LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String, String, BufferedWriter, boolean) in the type LincRNADenovoAssemblyAnalysis is not applicable for the arguments (String[], LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, String, String)\n");
	}
	
	/**
	 * Lists Xenopus lincRNAs expressed in cleavage stages. It keeps multi-exon candidates of at
	 * least 500 exonic bases whose longest ORF is under 450 bases. Candidates outranked by an
	 * overlapping same-strand lincRNA with a longer ORF are skipped. A row is written when any of
	 * the 2-, 4-, 8- or 16-cell values reaches 5, with early and late averages and two enrichment
	 * ratios. The conserved cluster type is added when the identifier appears in the cluster
	 * table.
	 */
	public void identifyXenopusMaternalLincRNAs() throws IOException {
		
		String[][] clusters = OutputUtilities.readStringTable("lincs/clusters.annot.txt",true);
		Map<String,String[]> id2clusters = new HashMap<String,String[]>();
		// The header comes from the table read just before, so the readStringTable call must come
		// first.
		List<String> cHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		int typeIndex = cHeaders.indexOf("Type");
		for (String[] row : clusters) {
			if (!row[cHeaders.indexOf("xt3_IDs")].isEmpty()) {
				// Splits on the literal separator "$|$", so every listed xt3 identifier maps back
				// to its cluster row.
				for(String id : row[cHeaders.indexOf("xt3_IDs")].split("\\$\\|\\$")) {
					id2clusters.put(id, row);
				}
			}
		}
			
		String cuffName =  "merge_v1";
		String name =  "merge_v1";
		LocatedGeneDb cuffDB = LocatedGeneDb.readBinary("lincs/xenopus/" + cuffName + ".bin");
        ExtendedDataMatrix expData = LincRNAGenerator.parseCuffDiffTracking( "/Volumes/labshare/shared/data/xenopus/merge_v1/cuffdiff/isoforms.fpkm_tracking.gz", new String[]{"Brain","Kidney","Muscle","Liver","Heart","16cell","2cell","4cell","8cell","Stage10","Stage11-12","Stage13-14","Stage15","Stage16-18","Stage19","Stage20-21","Stage22-23","Stage28","Stage31-32","Stage33-34","Stage38-39","Stage40","Stage41-42","Stage44-45","Stage6","Stage8","Stage9",}, cuffDB, CompressionType.GZIP);

        MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_SUM);
        // Isoform profiles are collapsed to one row per gene symbol by summing, so rows are looked
        // up by gene id.
        expData = collapsor.collapseBySymbol(expData);
		
        BufferedWriter bw = OutputUtilities.openOutput("lincs/xenopus/maternal.txt");
		bw.write("ID	ConservedCluster	Position	Exonic length	Exons	Early exp.	Early enrich over global	Late Ave.	Early enrich over late\n");
		LocatedGeneDb xenopusLincs = AnalyzeDevelopmentalTFs.loadFrogLincs();
		
		
		float minExp=5F;
		for (String chr : xenopusLincs.getChrNames()) {
			for (LocatedGene linc : xenopusLincs.getGenesByChr(chr)) {
				if (linc.getExonicLength()<500 || linc.sizeExons()<2) continue;
				if (linc.getCDSExonicLength()<150*3) {
					boolean inferior = false;
					for (LocatedGene otherLinc : xenopusLincs.getGenesByChr(chr)) {
						// The candidate is compared with itself too, but its ORF is never shorter
						// than itself, so it cannot outrank itself.
						if (linc.getOverlap(otherLinc.getPosition())>0 && linc.getOrientation() == otherLinc.getOrientation() && linc.getExonOverlap(otherLinc)>=50 && linc.getCDSExonicLength() < otherLinc.getCDSExonicLength()) {
							inferior =true;
							break;
						}
					}
					if (inferior) continue;
					
					// The gene id is field 2 of the '|'-split identifier; field 0 counts as the
					// first.
					String geneid = linc.getIdentifier().split("\\|")[2];
					float[] prof = expData.getDataRow(expData.getProbeIndex(geneid));
					
			        boolean suffExp = false;
					float exp2cell = prof[expData.getConditionIndex("2cell")];
			        float exp4cell = prof[expData.getConditionIndex("4cell")];
			        float exp8cell = prof[expData.getConditionIndex("8cell")];
			        float exp16cell = prof[expData.getConditionIndex("16cell")];

			        float expStage10 = prof[expData.getConditionIndex("Stage10")];
			        float expStage11 = prof[expData.getConditionIndex("Stage11-12")];
			        float expStage13 = prof[expData.getConditionIndex("Stage13-14")];
			        
			        if (exp2cell>=minExp) suffExp=true;
			        if (exp4cell>=minExp) suffExp=true;
			        if (exp8cell>=minExp) suffExp=true;
			        if (exp16cell>=minExp) suffExp=true;
			        
			        // Early and late averages span four cleavage stages and three gastrula stages.
			        // The ratios add 0.5 to both sides. An early average of 9.5 against a median
			        // of 1.5 gives 10/2 = 5.
			        float earlyAv = (exp2cell + exp4cell + exp8cell + exp16cell)/4F;
			        float lateAv = (expStage10 + expStage11 + expStage13)/3F;
			        float globalMedian=VecCalc.getPercentile(50, prof);
			        float earlyEnrich = (float) ((0.5+earlyAv)/(0.5+globalMedian));
			        float earlyLateRatio = (float) ((0.5+earlyAv)/(0.5+lateAv));
					if (suffExp) {
						bw.write(linc.getIdentifier() + "	" + (id2clusters.containsKey(linc.getIdentifier())? id2clusters.get(linc.getIdentifier())[typeIndex] : "") + "	" + linc.getPositionString() + "	" + linc.getExonicLength() + "	" + linc.sizeExons() + "	" + earlyAv + "	" + earlyEnrich + "	" + lateAv + "	" + earlyLateRatio + "\n");
					}
				}
			}
		}
		bw.close();

	}
	

	public void analyzeGalGal4CandidateSmallPeptides() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method analyzeSmallPeptideCandidates(String, String, LocatedGeneDb, String[], String[], String, String, ExtendedDataMatrix, String, int, int) in the type LincRNAGenerator is not applicable for the arguments (String, LocatedGeneDb, String, String, String, ExtendedDataMatrix, String)\n");
	}
	
	public void analyzeMouseCandidateSmallPeptides() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method analyzeSmallPeptideCandidates(String, String, LocatedGeneDb, String[], String[], String, String, ExtendedDataMatrix, String, int, int) in the type LincRNAGenerator is not applicable for the arguments (String, String, LocatedGeneDb, String, String, String, ExtendedDataMatrix, String)\n");
	}
	
	public void analyzeHumanCandidateSmallPeptides() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method analyzeSmallPeptideCandidates(String, String, LocatedGeneDb, String[], String[], String, String, ExtendedDataMatrix, String, int, int) in the type LincRNAGenerator is not applicable for the arguments (String, String, LocatedGeneDb, String, String, String, ExtendedDataMatrix, String)\n");
	}
	
	/**
	 * Renames the pristine newer chicken candidates into a release set. Within each overlap
	 * cluster, transcripts get GG_LINC|G_g|T_t identifiers and are written as FASTA and BED. The
	 * transcript counter runs over the whole genome, while the gene counter advances only for
	 * clusters that emitted at least one transcript. A cluster with two transcripts followed by
	 * one with one gives G_0|T_0, G_0|T_1, G_1|T_2.
	 */
	public void processFinalLincRNAListForConsortium() throws IOException {
		LocatedGeneDb lincs= LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(), "/Volumes/labshare/shared/ucsctracks/gg4/gg4.merge_v1.lincs.f1.pristine.bed.gz", true, CompressionType.GZIP, "\t");
		int gCount=0;
		int tCount=0;
		BufferedWriter bwSeqs = OutputUtilities.openOutput("chicken/Curated.v1.forCons.fa");
		LocatedGeneDb cleanDB = new LocatedGeneDb(TaxonomyUniverse.getChicken());
		BasicSequenceContainer seqs = LincUtils.fetchSequences(lincs, "chicken/galGal4.2bit");
		Set<LocatedGene> seenGene = new HashSet<LocatedGene>();
		
		for (String chr : lincs.getChrNames()) {
			AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(lincs, chr,false);
			for (SortedSet<LocatedGene> cluster : clusters) {
				boolean newTranscripts = false;
				for (LocatedGene linc : cluster) {
					// seenGene ensures a transcript that falls in more than one cluster is written
					// only once, under the first cluster to reach it.
					if (seenGene.contains(linc)) continue;;
					seenGene.add(linc);
					Collection<BasicSequence> mySeqs = seqs.getSequence(linc.getIdentifier());
					// Transcripts with no fetched sequence are skipped and use up no identifier.
					if (mySeqs == null) continue;
					newTranscripts=true;
					String seq = mySeqs.iterator().next().getSeq();
					String id = "GG_LINC|G_" + gCount + "|T_" + tCount;
					// Entries keep position, strand and exons but get blank names and zero CDS
					// bounds.
					cleanDB.addGene(linc.getChrName(), id, linc.getStart(), linc.getEnd(), linc.getOrientation(), "", "", 0, 0, linc.getExons(), null);
					bwSeqs.write(">" + id + "\n" + seq + "\n");
					tCount++;
				}
				if (newTranscripts) gCount++;
			}
		}
		bwSeqs.close();
		LincUtils.writeBEDFile(cleanDB, "chicken/Curated.v1.forCons.bed", "", true);
	}

	/**
	 * Rewrites the shark scaffold FASTA with accession headers. Field 3 of each '|'-split header
	 * is the local id, mapped through a table from its column 2 to column 1. Each pair is printed
	 * as it goes. An id missing from the table is written as the header text "null".
	 */
	protected void fixSharkScaffoldIDs() throws IOException{
		BasicSequenceContainer seqs = BasicSequenceContainer.fromFASTA("/Volumes/labshare/shared/data/shark/unplaced.scaf.fa.gz", CompressionType.GZIP);
		BasicSequenceContainer.fromFASTA("/Volumes/labshare/shared/data/shark/unplaced.scaf.rm.out.gz", CompressionType.GZIP);
		Map<String, String> id2id = TranslationUtilities.loadMapping("/Volumes/labshare/shared/data/shark/scaffold_localID2acc", "\t", 2, 1);
		BufferedWriter bw = OutputUtilities.openOutput("/Volumes/labshare/shared/data/shark/calMil0.fa.gz", CompressionType.GZIP);
		for(String header : seqs.getAllHeaders()){
			String id = header.split("\\|")[3];
			System.out.println(id+"\t"+id2id.get(id));
			bw.write(">"+id2id.get(id)+"\n");
			bw.write(seqs.getSequence(header).iterator().next().getSeq()+"\n");
		}	
		bw.close();
	}
	
	/**
	 * Compares transcript statistics for two tissues on a Mac and for 29 tissue and stage
	 * assemblies otherwise.
	 */
	public void compareCufflinksStats() throws IOException{
		if (AnalyzeDevelopmentalTFs.isMac()){
			compareCufflinksStats(new String[]{"/Volumes/labshare/shared/data/chicken/tissues/Lung/transcripts.gtf", "/Volumes/labshare/shared/data/chicken/tissues/Kidney/transcripts.gtf"});

		}
		else{
			compareCufflinksStats(new String[]{"/home/labs/labshare/shared/data/chicken/tissues/Lung/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/tissues/Kidney/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/tissues/Brain/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/tissues/Testis/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/tissues/Colon/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/tissues/Muscle/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/tissues/Spleen/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/tissues/Heart/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/tissues/Liver/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/Chickspress/adipose/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/Chickspress/ovary/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/Chickspress/cerebrum/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/Chickspress/cerebellum/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/Chickspress/sciatic-nerve/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/Chickspress/hypothalamus/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/Chickspress/breast-muscle/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/Chickspress/adrenal-gland/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/Chickspress/lung/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/Chickspress/liver/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/Chickspress/spleen/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/Chickspress/kidney/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/Chickspress/testis/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/rna2/HH4/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/rna2/HH11/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/rna2/HH14/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/rna2/HH21/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/rna2/HH25/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/rna2/HH32/transcripts.gtf",
					"/home/labs/labshare/shared/data/chicken/rna2/HH36/transcripts.gtf"});
		}
	}
	
	/**
	 * Prints one line per GTF: path, transcript count, mean exonic length and mean longest-exon
	 * length. Two transcripts with exonic lengths 1,000 and 3,000, whose longest exons are 600 and
	 * 1,200, print 2, 2000.0 and 900.0. An empty GTF prints NaN means.
	 */
	public void compareCufflinksStats(String[] filenames) throws IOException{
		for(int k = 0; k<filenames.length; k++){
			LocatedGeneDb genes = LincUtils.parseCuffMergeGTF(filenames[k], CompressionType.UNCOMPRESSED, new HashMap<String, Set<LocatedGene>>());
			long sumLength = 0;
			long sumLongestExon = 0;
			for(String chr : genes.getChrNames()){
				for(LocatedGene gene : genes.getGenesByChr(chr)){
					sumLength += gene.getExonicLength();
					long longestExon = 0;
					for(long[] exon : gene.getExons()){
						// Exon length is end minus start, so exons are treated as half-open
						// intervals.
						long exonLen = exon[1]-exon[0];
						longestExon = Math.max(exonLen, longestExon);
					}
					sumLongestExon += longestExon;
				}
			}
			System.out.println(filenames[k]+"\t"+genes.size()+"\t"+((float)sumLength/(float)genes.size())+"\t"+((float)sumLongestExon/(float)genes.size()));
		}
	}
	
	/**
	 * Measures how rare each pure candidate isoform is within its overlap cluster. It loads one
	 * isoform expression table per listed file, sums each table's values over the cluster, and for
	 * each isoform collects all its values. It also collects 1 for each value above 5% of the
	 * cluster sum and 0 otherwise. Averages are printed only for one gene id, and no file is
	 * written.
	 */
	public void filterRareIsoforms(String species, String version, String expSpecFile) throws IOException{
		String root = AnalyzeDevelopmentalTFs.getMergingRoot(species);
		LocatedGeneDb lncRNAs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), root+".lincs.f1.pure.bed.gz", true, CompressionType.GZIP, "\t");
		
		AbstractList<Map<String, float[]>> maps = new ArrayList<Map<String,float[]>>();
		for(String[] row : OutputUtilities.readStringTable(expSpecFile, false)){
			// Paths in the list point at gene tables; "genes" is replaced with "isoforms" to read
			// the isoform version.
			String filename = row[0].replace("genes", "isoforms");
			System.out.println(filename);
			int len = 0;
			Map<String, String[]> strMap = OutputUtilities.loadTableMap(filename, 1);
			Map<String, float[]> table = new HashMap<String, float[]>();
			for(String key : strMap.keySet()){
				String[] crow = strMap.get(key);
				// Values are taken from column 9 and every fourth column after it. A row of 21
				// cells fills three slots from columns 9, 13 and 17; blank cells stay NaN.
				float[] arr = new float[(crow.length-9)/4];
				Arrays.fill(arr, Float.NaN);
				for(int i = 9; i<crow.length; i+=4){
					if(!crow[i].equals("")){
						arr[(i-9)/4] = Float.parseFloat(crow[i]);
					}
				}
				len = arr.length;
				table.put(crow[0], arr);
			}
			System.out.println(len);
			maps.add(table);
		}
		
		for(String chr : lncRNAs.getChrNames()){
			AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(lncRNAs, chr, false);
			for(SortedSet<LocatedGene> cluster : clusters){
					// exps is indexed by isoform position in the cluster, then by table, and holds
					// null when an isoform is missing from a table.
					float[][][] exps = new float[cluster.size()][maps.size()][];
					float[][] sums = new float[maps.size()][];
					AbstractList<LocatedGene> isoList = new ArrayList<LocatedGene>();
					for(LocatedGene gene : cluster){
						// Identifier fields before ':' give field 3 as the isoform id and field 2
						// as the gene id. "linc|3P|XLOC_1|TCONS_2:7.9" gives TCONS_2 and XLOC_1.
						String id = gene.getIdentifier().split(":")[0].split("\\|")[3];
						for(int i = 0; i< maps.size(); i++){
							if(maps.get(i).containsKey(id) ){
								exps[isoList.size()][i] = maps.get(i).get(id);
								if(sums[i] == null){
									sums[i] = new float[maps.get(i).get(id).length];
								}
								for(int ind = 0; ind<maps.get(i).get(id).length; ind++){
									float f = maps.get(i).get(id)[ind];
									if(!Float.isNaN(f)){
										sums[i][ind] += f;
									}
								}
							}
						}		
						isoList.add(gene);
					}		
					for(int i = 0; i< exps.length; i++){
						String id = isoList.get(i).getIdentifier().split(":")[0].split("\\|")[3];
						String geneid = isoList.get(i).getIdentifier().split(":")[0].split("\\|")[2];
						
						AbstractList<Float> allVals = new ArrayList<Float>();
						AbstractList<Integer> passVals = new ArrayList<Integer>();
						for(int j = 0 ; j<exps[i].length; j++){
							if(exps[i][j] != null){
								for(int k = 0 ; k<exps[i][j].length; k++){
									float f = exps[i][j][k];
									if(!Float.isNaN(f)){
										allVals.add(f);
										// With a cluster sum of 40 at one position, an isoform
										// needs more than 2.0 there to count as passing.
										if(f>0.05*sums[j][k]){
											passVals.add(1);
										}
										else{
											passVals.add(0);
										}
									}
								}
							}
						}		
						if(geneid.equals("XLOC_023336")){
							System.out.println(id+"\t"+isoList.get(i).getPositionString()+"\t"+ListCalc.average(allVals)+"\t"+ListCalc.average(passVals));
						}
					}
				
			}
		}
		
	
	}
	
	/**
	 * Filters lincRNA isoforms by support at the 5' end from promoter peaks and at the 3' end from
	 * poly(A) sites, cluster by cluster. If any isoform in a cluster has both ends supported, only
	 * those isoforms stay. Otherwise, if some have one end supported, the unsupported ones go. If
	 * none has support, all stay. It prints cluster counts and writes the kept identifiers and the
	 * kept BED.
	 */
	public void filterByPromoterAndPolyASupport(String inFile, String outFile, String promoterBED, String polyABED) throws IOException{
		int maxDist = 100;
		LocatedGeneDb lincDB = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), inFile, true, CompressionType.GZIP, "\t");
		LocatedGeneDb promoters = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), promoterBED, false, CompressionType.GZIP, "\t");
		LocatedGeneDb polyAs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), polyABED, false, CompressionType.GZIP, "\t");
		int allSupported = 0;
		int noneSupported = 0;
		int someSupported = 0;
		
		int fullSupported = 0;
		int onlyPromoterSupported = 0;
		int onlyPolyASupported = 0;
		
		Set<LocatedGene> toRemove = new HashSet<LocatedGene>();
		for(String chr : lincDB.getChrNames()){
			// Chromosomes without any promoter entry are skipped entirely: their candidates are
			// kept and counted in no total.
			if(!promoters.getChrNames().contains(chr)){
				continue;
			}
			AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(lincDB, chr, false);
			for(SortedSet<LocatedGene> cluster : clusters){
				Set<LocatedGene> promoterSupported = new HashSet<LocatedGene>();
				Set<LocatedGene> polyASupported = new HashSet<LocatedGene>();
				Set<LocatedGene> bothSupported = new HashSet<LocatedGene>();
				Set<LocatedGene> notSupported = new HashSet<LocatedGene>();
				for(LocatedGene gene : cluster){
					boolean myStartSupported = false;
					boolean myEndSupported = false;
					for(LocatedGene promoter : promoters.getGenesByChr(chr)){
						if(promoter.getOrientation() != gene.getOrientation()){
							continue;
						}
						// Both ends are widened by 100 on each side and must overlap. A 5' end at
						// 1,000 against a promoter 5' end at 1,150 gives windows 900–1,100 and
						// 1,050–1,250, which overlap; a promoter end at 1,300 (window 1,200–1,400)
						// does not.
						GenePositionInfo extPromoter = new GenePositionInfo(chr, promoter.get5End()-maxDist, promoter.get5End()+maxDist, gene.getOrientation());
						if(extPromoter.getOverlap(gene.get5End()-maxDist,  gene.get5End()+maxDist)>0){
							myStartSupported = true;
							break;
						}
					}
					for(LocatedGene polya : polyAs.getGenesByChr(chr)){
						if(polya.getOrientation() != gene.getOrientation()){
							continue;
						}
						GenePositionInfo extPolyA = new GenePositionInfo(chr, polya.get3End()-maxDist, polya.get3End()+maxDist, gene.getOrientation());
						if(extPolyA.getOverlap(gene.get3End()-maxDist,  gene.get3End()+maxDist)>0){
							myEndSupported = true;
							break;
						}
					}
					// Each isoform lands in exactly one group: both ends, 5' only, 3' only, or
					// neither.
					if(myStartSupported && myEndSupported){
						bothSupported.add(gene);
					}
					else if(myStartSupported){
						promoterSupported.add(gene);
					}					
					else if(myEndSupported){
						polyASupported.add(gene);
					}
					else{
						notSupported.add(gene);
					}
				}
				
				// A cluster with no unsupported isoform counts as all-supported and may also count
				// as fully or partly supported below.
				if(notSupported.isEmpty()){
					allSupported++;
				}
				if(bothSupported.isEmpty() && promoterSupported.isEmpty() && polyASupported.isEmpty()){
					for(LocatedGene gene : cluster){
						gene.setProp("Color", "80,80,80,"); // Make gray
					}
					noneSupported++;
				}
				else{
					// When any isoform has both ends supported, isoforms with only one end
					// supported are removed as well.
					if(!bothSupported.isEmpty()){
						toRemove.addAll(notSupported);
						toRemove.addAll(promoterSupported);
						toRemove.addAll(polyASupported);
						fullSupported++;
					}
					else if(!promoterSupported.isEmpty() || !polyASupported.isEmpty()){
						// Without a fully supported isoform, everything outside the union of
						// 5'-only and 3'-only isoforms is removed.
						Collection<LocatedGene> someSupport = CollectionUtil.getUnion(promoterSupported, polyASupported);
						toRemove.addAll(CollectionUtil.getSubtraction(cluster, someSupport));
						
						if(!promoterSupported.isEmpty()){
							onlyPromoterSupported++;
						}
						if(!polyASupported.isEmpty()){
							onlyPolyASupported++;
						}
						someSupported++;
					}
				}
			}
		}
		// Removal waits until all clusters are assessed, so cluster membership was computed on the
		// full input.
		lincDB.removeAll(toRemove);
		
		// Each kept identifier is written twice per line, tab-separated, as a two-column list.
		BufferedWriter bw = OutputUtilities.openOutput(outFile+".supported.txt");
		for(String chr : lincDB.getChrNames()){
			for(LocatedGene gene : lincDB.getGenesByChr(chr)){
				bw.write(gene.getIdentifier()+"\t"+gene.getIdentifier()+"\n");
			}
		}
		bw.close();
		
		System.out.println(allSupported+"\t"+"Clusters where all isoforms were supported");
		System.out.println(noneSupported+"\t"+"Clusters where no isoforms were supported");
		System.out.println(someSupported+"\t"+"Clusters where some isoforms were supported");
		
		System.out.println(fullSupported+"\t"+"Clusters had an isoform with both 5' and 3' supported");
		System.out.println(onlyPromoterSupported+"\t"+"Clusters had an isoform with only 5' support");
		System.out.println(onlyPolyASupported+"\t"+"Clusters had an isoform with only 3' support");
		
		System.out.println(toRemove.size()+"\t"+"Isoforms that were not supported were removed");
		
		LincUtils.writeBEDFile(lincDB, outFile, "", true, false, CompressionType.GZIP);
	}

	/**
	 * Command-line entry point. Arguments longer than two characters that start with "--" are
	 * collected as flags, and everything else is kept in order as positional arguments, with
	 * args[0] as the command name. "identify_lincs gg4 v1 iso.txt A,B --includeReverse" leaves
	 * five positional arguments and sets includeReverse.
	 */
	public static final void main(String[] args) throws IOException {
		IdentifyRNASeqBasedLincRNAs script = new IdentifyRNASeqBasedLincRNAs();

		AbstractList<String> flags = new ArrayList<String>();
		AbstractList<String> noFlagArgs = new ArrayList<String>();

		for (String arg : args) {
			if (arg.length() > 2 && arg.startsWith("--")) {
				flags.add(arg);
			} else {
				noFlagArgs.add(arg);
			}
		}

		args = new String[noFlagArgs.size()];
		noFlagArgs.toArray(args);

		if (args.length > 0) {
			if (args[0].equals("collect_junctions")) {
				// This command always collects baboon junctions, whatever follows it.
				script.collectBaboonJunctions();
			} else if (args[0].equals("process_cuffmerge")) {
				script.processCuffMerge(args[1], args[2]);
			} else if (args[0].equals("plar_process_cuffmerge")) {
				String outPath = args[1];
				String version = args[2];
				String gtfFile = args[3];
				String ensFile = args[4];
				String chromSizeFile = args[5];
				
				script.processCuffMergePLAR(outPath, version, gtfFile, ensFile, chromSizeFile);
			} else if (args[0].equals("process_mdv3")) {
				LincRNAGenerator.processMDV3(args[1], args[2]);
			} else if (args[0].equals("identify_lincs")) {
				// Positional arguments: genome key, version, isoform file (or comma-separated
				// files for dr7 and mm9) and comma-separated sample names.
				script.identifyLincs(args[1], args[2], args[3], args[4].split(","), flags.contains("--includeReverse"));
			} else if (args[0].equals("plar_identify_lincs") || args[0].equals("plar_extract_dubious") || args[0].equals("mdv3_identify_lincs")) {
				String outPath = args[1];
				System.out.println("Out path: " + outPath);
				
				String version = args[2];
				System.out.println("Version: " + version);

				String[] sampleNames = args[3].split(",");
				System.out.println("Sample names: " + Arrays.asList(sampleNames));

				String ensemblFile = args[4];
				System.out.println("ENSEMBL file: " + ensemblFile);

				String ensData1File = args[5];
				System.out.println("ENSEMBL data1: " + ensData1File);

				String ensData2File = args[6];
				System.out.println("ENSEMBL data2: " + ensData2File);
				
				String refseqFile = args[7];
				System.out.println("Refseq file: " + refseqFile);

				String otherRefSeqFile = args[8];
				System.out.println("Other Refseq file: " + otherRefSeqFile);
				
				String humanProteinFile = args[9];
				System.out.println("Human proteins file: " + humanProteinFile);
				
				String cuffdiffIsoforms = args[10];
				System.out.println("Expression file: " + cuffdiffIsoforms);
				
				String repeatFile = args[11];
				System.out.println("Repeat file: " + repeatFile);
				
				int minSplicedLength = Integer.parseInt(args[12]);
				int minUnsplicedLength = Integer.parseInt(args[13]);
				float minSplicedFPRKM = Float.parseFloat(args[14]);
				float minUnsplicedFPRKM = Float.parseFloat(args[15]);

				boolean addChrToEnsFile = Boolean.parseBoolean(args[16]);

				if (args[0].equals("plar_identify_lincs")) {
					// Expression files are split on commas and read as Cuffdiff tracking, with no
					// chromosome translation table.
					script.identifyCandidateLincsPLAR(
							outPath, version, sampleNames, ensemblFile, ensData1File, ensData2File, refseqFile, otherRefSeqFile,
							humanProteinFile, cuffdiffIsoforms.split(","), repeatFile, minSplicedLength, minUnsplicedLength, minSplicedFPRKM, minUnsplicedFPRKM, addChrToEnsFile,
							QuantificationMethod.CUFFDIFF, flags.contains("--includeReverse"), null);
				} else if (args[0].equals("mdv3_identify_lincs")) {
					script.identifyCandidateLincsMDv3(outPath, version, ensemblFile, ensData1File, ensData2File,
							minSplicedLength, minUnsplicedLength, minSplicedFPRKM, minUnsplicedFPRKM);
				} else if (args[0].equals("plar_extract_dubious")) {
					LocatedGeneDb ensembl = null;
					if (ensemblFile.indexOf(".bed") > -1)
						ensembl = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getDog(), ensemblFile);
					else
						ensembl = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getDog(), ensemblFile, null, false, null, OutputUtilities.CompressionType.UNCOMPRESSED, addChrToEnsFile);

					Set<String> dubious = IdentifyRNASeqBasedLincRNAs.identifyDubiousEnsemblGenes(ensembl, ensData1File, ensData2File);

					// Keeps only the dubious genes and writes them as version.dubious.bed.gz in
					// the working directory.
					ensembl.retainAll(dubious);

					LincUtils.writeBEDFile(ensembl, version + ".dubious.bed.gz", "", true, false, OutputUtilities.CompressionType.GZIP);
				}
			} else if (args[0].equals("plar2_identify_lincs")) {
				Map<String, String> chromTrans = null;
				AbstractList<String> argList = new ArrayList<String>();

				for (int ind = 0; ind < args.length; ind++) {
					if (args[ind].equals("-chromTrans")) {
						ind++;
						chromTrans = TranslationUtilities.loadMapping(args[ind]);
					} else {
						argList.add(args[ind]);
					}
				}

				String outPath = argList.get(1);
				String version = argList.get(2);

				String[] sampleNames = argList.get(3).split(",");

				String ensemblFile = argList.get(4);
				String ensData1File = argList.get(5);
				String ensData2File = argList.get(6);
				
				String refseqFile = argList.get(7);
				String otherRefSeqFile = argList.get(8);
				
				String humanProteinFile = argList.get(9);
				String rsemList = argList.get(10);
				
				String repeatFile = argList.get(11);
				
				int minSplicedLength = Integer.parseInt(argList.get(12));
				int minUnsplicedLength = Integer.parseInt(argList.get(13));
				float minSplicedFPRKM = Float.parseFloat(argList.get(14));
				float minUnsplicedFPRKM = Float.parseFloat(argList.get(15));

				boolean addChrToEnsFile = Boolean.parseBoolean(argList.get(16));
				
				// Argument 17 must be CUFFDIFF or RSEM_LIST exactly; valueOf throws
				// IllegalArgumentException for anything else.
				QuantificationMethod quantMethod = QuantificationMethod.valueOf(argList.get(17));

				script.identifyCandidateLincsPLAR(
						outPath, version, sampleNames, ensemblFile, ensData1File, ensData2File, refseqFile, otherRefSeqFile,
						humanProteinFile, rsemList.split(","), repeatFile, minSplicedLength, minUnsplicedLength, minSplicedFPRKM, minUnsplicedFPRKM, addChrToEnsFile,
						quantMethod, flags.contains("--includeReverse"), chromTrans);
				
			} else if (args[0].equals("analyze_sequences")) {
				// Positional arguments: species key, version and the directory for the sequence
				// files.
				script.analyzeLincCandidateSequences(args[1], args[2], args[3]);
			} else if (args[0].equals("plar_analyze_sequences")) {
				String outPath = args[1];
				String name = args[2];
				String twoBitGenome = args[3];
				String twoBitMasked = args[4];
				String seqPath = args[5];
				String cpcPath = args[6];
				
				script.analyzeLincCandidateSequencesPLAR(outPath, name, twoBitGenome, twoBitMasked, seqPath, cpcPath);
			} else if (args[0].equals("process_rnacode")) {
				// RNAcode output is parsed with a fixed threshold of 1e-4; the plar form below
				// takes the threshold as its fourth argument.
				AnalyzeChromatinMarks.parseRNACodeOutput(new String[] {args[1]}, args[2], args[3], 1e-4);
			} else if (args[0].equals("plar_process_rnacode")) { 
				AnalyzeChromatinMarks.parseRNACodeOutput(new String[] {args[1]}, args[2], args[3], Double.parseDouble(args[4]));
			} else if (args[0].equals("parse_predictors")) {
				String specName = args[1];
				String version = args[2];

				String rnacodeFile = args[3];
				String pfamFile = args[4];
				String cpcFile = args[5];

				// Input and output BEDs are under the track root for the species; Pfam-B domains
				// are not used in this form.
				LincRNAGenerator.parseCodingPredictorOutputs(version, getTrackRoot() + specName + "/", getTrackRoot() + specName + "/" + version + ".lincs.f1.with_orfs.bed.gz", 
						rnacodeFile, pfamFile, cpcFile, 
						new int[] {10, 80}, 20, false);
			} else if (args[0].equals("plar_parse_predictors")) {
				AbstractList<String> argList = new ArrayList<String>();
				boolean usePfamB = true;

				// "-ignorePfamB" may appear anywhere; it is dropped from the positional list and
				// turns Pfam-B use off.
				for (int argInd = 0; argInd < args.length; argInd++) {
					if (args[argInd].equals("-ignorePfamB")) {
						System.out.println("Will ignore PfamB domains");
						usePfamB = false;
					} else {
						argList.add(args[argInd]);
					}
				}

				String outPath = argList.get(1);
				String version = argList.get(2);

				String rnacodeFile = argList.get(3);
				String pfamFile = argList.get(4);
				String cpcFile = argList.get(5);

				LincRNAGenerator.parseCodingPredictorOutputs(version, outPath, outPath + version + ".lincs.f1.with_orfs.bed.gz", 
						rnacodeFile, pfamFile, cpcFile, 
						new int[] {10, 80}, 20, usePfamB);
			} else if (args[0].equals("filter")) {
				// Runs the gap filter and then artifact filtering on one species under the track
				// root, with distances 2000 and 500. The gap table is read from the working
				// directory as specName.gaps.txt.
				String specName = args[1];
				String version = args[2];
				String name = version + ".lincs.f1";

				String ensData1File = args[3];
				String ensData2File = args[4];
				String pseudogeneFile = args[5];

				Species species = AnalyzeDevelopmentalTFs.getSpeciesByKey(specName);

				LocatedGeneDb structs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(),
						getTrackRoot() + specName + "/" + name + ".clean.bed.gz", true, OutputUtilities.CompressionType.GZIP, "\t");
				LincUtils.filterNearGaps(structs,
						specName + ".gaps.txt", getTrackRoot() + specName + "/" + name,
						getTrackRoot() + specName + "/" + specName + ".chrom.sizes");

				LocatedGeneDb genes = AnalyzeDevelopmentalTFs.loadGenes(species);
				Set<String> dubious = IdentifyRNASeqBasedLincRNAs.identifyDubiousEnsemblGenes(genes, ensData1File, ensData2File);

				filterArtifacts(genes, dubious,
						LocatedGeneDb.generateDbFromBEDFile(species, getTrackRoot() + specName + "/" + version + ".annot.bed.gz", true, 
								OutputUtilities.CompressionType.GZIP, "\t"),
								LocatedGeneDb.generateDbFromBEDFile(species, getTrackRoot() + specName + "/" + version + ".lincs.f1.with_gaps.bed.gz", 
										true, OutputUtilities.CompressionType.GZIP, "\t"),
										getTrackRoot() + specName + "/" + version + ".lincs.f1", pseudogeneFile, 2000, 500);
			} else if (args[0].equals("plar_filter")) {
					 // Explicit-path version of filter. Arguments 8 and 9 become distThres and
					 // smallDistThres. The pseudogene check is always skipped here.
					 String outPath = args[1];
					 String version = args[2];
					 String name = version + ".lincs.f1";

					 String ensFile = args[3];
					 String ensData1File = args[4];
					 String ensData2File = args[5];
					 String gapsFile = args[6];
					 String chromSizesFile = args[7];
					 int minDistanceSingleExon = Integer.parseInt(args[8]);
					 int minDistanceMultiExon = Integer.parseInt(args[9]);

					 boolean ensAddChr = Boolean.parseBoolean(args[10]);

					 LocatedGeneDb structs = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getChicken(),
							 outPath + name + ".clean.bed.gz", true, OutputUtilities.CompressionType.GZIP, "\t"); 

					 LincUtils.filterNearGaps(structs,
							 gapsFile, outPath + name,
							 chromSizesFile);

					 LocatedGeneDb genes = null;
					 if (ensFile.indexOf(".bed") > -1)
						 genes = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), ensFile);
					 else
						 genes = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getHuman(), ensFile, null, false, null, OutputUtilities.CompressionType.UNCOMPRESSED, ensAddChr);

					 Set<String> dubious = IdentifyRNASeqBasedLincRNAs.identifyDubiousEnsemblGenes(genes, ensData1File, ensData2File);

					 filterArtifacts(genes, dubious,
							 LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), outPath + "/" + version + ".annot.bed.gz", true, 
									 OutputUtilities.CompressionType.GZIP, "\t"),
									 LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), outPath + "/" + version + ".lincs.f1.with_gaps.bed.gz", 
											 true, OutputUtilities.CompressionType.GZIP, "\t"),
											 outPath + version + ".lincs.f1", "", minDistanceSingleExon, minDistanceMultiExon);
				 } else if (args[0].equals("filter_trinity")) {
					 script.filterWithTrinity(args[1], args[2], args[3]);
				 } else if (args[0].equals("filter_rare")) {
					 script.filterRareIsoforms(args[1], args[2], args[3]);
				 } else if (args[0].equals("plar_filter_trinity")) {
					 String outPath = args[1];
					 String version = args[2];
					 String trinityFileList = args[3];
					 boolean reverseStrand = Boolean.parseBoolean(args[4]);

					 script.filterWithTrinityPLAR(outPath, version, trinityFileList, reverseStrand);
				 } else if (args[0].equals("filter_support")) {
					 script.filterByPromoterAndPolyASupport(args[1], args[2], args[3], args[4]);
				 } else if (args[0].equals("prepare_hpa")) {
					 script.prepareHPA();
				 } else if (args[0].equals("small_peptides")) {
					 String version = args[0];

					 String ensFile = args[1];
					 boolean ensAddChr = Boolean.parseBoolean(args[2]);

					 LocatedGeneDb genes = null;
					 if (ensFile.indexOf(".bed") > -1)
						 genes = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), ensFile);
					 else
						 genes = LocatedGeneDb.generateFromEnsembl(TaxonomyUniverse.getHuman(), ensFile, null, false, null, OutputUtilities.CompressionType.UNCOMPRESSED, ensAddChr);

					 LocatedGeneDb cuffDB = LocatedGeneDb.readBinary(version + ".bin");
					 String cuffdiff_file = "/Volumes/labshare/shared/data/chicken/rna2/gg4.merge_v1/cuffdiff/isoforms.fpkm_tracking.gz";
					 ExtendedDataMatrix expData = LincRNAGenerator.parseCuffDiffTracking(cuffdiff_file,
							 new String[] {"HH4", "HH11", "HH14", "HH21", "HH25", "HH32", "HH36", "Brain", "Colon", "Heart",
							 "Kidney", "Liver", "Lung", "Muscle", "Spleen", "Testis"},
							 cuffDB, OutputUtilities.CompressionType.GZIP);

					 MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_SUM);
					 expData = collapsor.collapseBySymbol(expData);

					 String geneFile = version + ".annot.bed.gz";
					 String predFile = version + ".lincs.f1.with_cpc.bed.gz";

					 String smallPepFile = args[4];

					 String extraArg = args[5];
				 } else {
					 // Print tophat job commands for the samples listed in sampleList.txt
					 String[][] table = OutputUtilities.readStringTable("sampleList.txt", false);
					 // Column 0 of each row holds comma-separated run ids and column 1 the output
					 // directory. Row ["R1,R2", S] prints mates "R1_1.fastq.gz,R2_1.fastq.gz" and
					 // "R1_2.fastq.gz,R2_2.fastq.gz". Every unrecognised command reaches this
					 // branch, so these commands print before the error line.
					 for (String[] row : table) {
						 String id1 = "";
						 String id2 = "";

						 for (String id : row[0].split(",")) {
							 if (!id1.isEmpty()) {
								 id1 += ",";
								 id2 += ",";
							 }

							 id1 += id + "_1.fastq.gz";
							 id2 += id + "_2.fastq.gz";
						 }

						 System.out.println("bsub tophat -p 32 -o " + row[1] + " sequence/rheMac3 " + id1 + " " + id2);
					 }

					 System.err.println("Unknown command" + args[0]);
				 }
			
		}
	}
}
