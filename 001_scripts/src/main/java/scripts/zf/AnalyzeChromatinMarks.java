package scripts.zf;

import edu.mitetix.compbio.chipseq.Peak;
import edu.mitetix.compbio.chipseq.PeakCollection;
import edu.mitetix.compbio.chipseq.PeakCollection.PeakOverlapType;
import edu.mitetix.compbio.chipseq.PeakUtilities;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.TailProbs;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.mirna.MirFamiliesDB;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.rna.PutativeDomain;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.rnaseq.PolyARead;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.StatUtils;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.Strings;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.biojava.nbio.genome.parsers.twobit.TwoBitParser;

import scripts.ScriptBase;
import scripts.lincs.Analyze3PSeq;
import scripts.lincs.LincUtils;
import scripts.lincs.ReannotateLincs;
import scripts.lincs.generate.IdentifyRNASeqBasedLincRNAs;
import scripts.mirna.AnalyzeTargetingSynergy;
import scripts.mirna.cons.AnalyzeTissueConservation;

/**
 * Scripts comparing lincRNA flanking genes and their relative orientations, both against random
 * regions and across species.
 */
/**
 * Applies heuristics to domains to determine which contain lincRNAs and why
 * 
 */
/**
 * Functions for analyzing chromatin marks at lincRNA loci.
 */
/**
 * Zebrafish chromatin analyses, including exon and intron enrichment summaries,
 * splice junction collection from gene models and junction files, and expression
 * statistics with tissue-specificity counts.
 */
/**
 * Various scripts to extract and analyze chromatin mark data from zebrafish
 */
public class AnalyzeChromatinMarks
	extends ScriptBase {

	public enum ZebrafishAssemply {
		DR6,
		DR7;
	}
	
	Species zf = TaxonomyUniverse.getZebrafish();
	ZebrafishAssemply asm = ZebrafishAssemply.DR7;
	
	///// Parameters
	public static long[] readCounts = new long[] {1038134231L,1186096793L,1277726169L,2364226997L,510446483L,1061005989L,1207381741L,1941305961L,3004454401L,2704871933L};
	public static String[] stempleCondNames = new String[] {"1dpf","2dpf","3dpf","5dpf","14dpf","adult_male","adult_female","male_head","female_head","ovary"};
	/**
	 * Default condition names for the no-argument compareExpressionLevels.
	 */
	public static String[] extendedCondNames = new String[] { "1dpf", "2dpf", "3dpf", "5dpf", "14dpf", "adult_male", "adult_female", "male_head", "female_head",
    "ovary", "2cells", "6hpf","Brain", "Heart", "SwimBladder", "Kidney" };
	public static String[] solidCondNames = new String[] {"Maternal","1cell","16cell","128cell","3.5h","5.5h"};
	
	/**
	 * Each line needs six tab fields: id, start, end, strand (first character used), class and the
	 * second addGene argument. Lines whose class is not Unknown, Coding or Non-coding are dropped.
	 * The array is returned in the order coding, noncoding, unknown.
	 */
	public LocatedGeneDb[] loadESTClusters(Species species) 
		throws IOException {
		LocatedGeneDb coding = new LocatedGeneDb(species);
		LocatedGeneDb noncoding = new LocatedGeneDb(species);
		LocatedGeneDb unknown = new LocatedGeneDb(species);
		
		BufferedReader br = OutputUtilities.openInput("zf/est_clusters.txt");
		String line = br.readLine();
		String[] toks = new String[6];
		while (line != null) {
			Strings.splitIntoBuffer(line, "\t", toks);
			if (toks[4].equals("Unknown")) {
				unknown.addGene(toks[0], toks[5], Long.parseLong(toks[1]),Long.parseLong(toks[2]),toks[3].charAt(0),"","",-1,-1,new ArrayList<long[]>(),null);
			} 
			else if (toks[4].equals("Coding")) {
				coding.addGene(toks[0], toks[5], Long.parseLong(toks[1]),Long.parseLong(toks[2]),toks[3].charAt(0),"","",-1,-1,new ArrayList<long[]>(),null);
			}
			else if (toks[4].equals("Non-coding")) {
				noncoding.addGene(toks[0], toks[5], Long.parseLong(toks[1]),Long.parseLong(toks[2]),toks[3].charAt(0),"","",-1,-1,new ArrayList<long[]>(),null);
			}
			line = br.readLine();
		}
		br.close();
		
		return new LocatedGeneDb[] {coding,noncoding,unknown};
	}
	
	/**
	 * This appends to any existing value with no separator, so callers supply their own delimiter.
	 */
	protected void concatString(Map<String,String> map, String key, String val) {
		if (!map.containsKey(key)) {
			map.put(key,val);
		}
		else {
			map.put(key, map.get(key)+val);
		}
	}
	
	public void prepareGTF(LocatedGeneDb db,String outFile) 
		throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		
		for (String chr : db.getChrNames()) {
			for (LocatedGene gene : db.getGenesByChr(chr)) {
				for (long[] exon : gene.getExons()) {
					// Every exon gets score 1000, and the gene identifier serves as both gene_id
					// and transcript_id, so each gene is one transcript. Coordinates are written
					// exactly as stored.
					bw.write(gene.getChrName() + "\t" + "." + "\texon\t" + exon[0]+ "\t" + exon[1] + "\t" + "1000" + "\t" + gene.getOrientation() + "\t" + "." + "\tgene_id \"" + gene.getIdentifier() + "\"; " +
							 "transcript_id \"" + gene.getIdentifier() + "\";\n");
				}
			}
		}
		
		bw.close();
	}
	
	public void prepareGTFs() 
		throws IOException {
		LocatedGeneDb zfLincs = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(),"W:\\jdoe\\zf\\domains\\dr7.finalLincs.v3.txt");
		prepareGTF(zfLincs,"W:\\jdoe\\zf\\annotations\\dr7.finalLincs.v3.gtf");
	}
	
	
	public void prepareStempleFiltering() 
		throws IOException {
		
		String command76_1 = "";
		String command76_2 = "";
		String command54_1 = "";
		String command54_2 = "";
		String command37_1 = "";
		String command37_2 = "";
		String command36_1 = "";
		String command36_2 = "";
		
		Map<String,String> sscommand76_1 = new HashMap<String, String>();
		Map<String,String> sscommand76_2 = new HashMap<String, String>();
		Map<String,String> sscommand54_1 = new HashMap<String, String>();
		Map<String,String> sscommand54_2 = new HashMap<String, String>();
		Map<String,String> sscommand37_1 = new HashMap<String, String>();
		Map<String,String> sscommand37_2 = new HashMap<String, String>();
		Map<String,String> sscommand36_1 = new HashMap<String, String>();
		Map<String,String> sscommand36_2 = new HashMap<String, String>();
		
		Set<String> allSamples = new HashSet<String>();
		
		for (String[] row : OutputUtilities.readStringTable("W:\\jdoe\\zf\\datasets\\studyA_datasets.txt",true)) {
			// The sample name is everything before the last underscore, so "a_b_3" becomes "a_b".
			// A name with no underscore makes lastIndexOf return -1 and substring throw.
			String sample = row[0].substring(0,row[0].lastIndexOf('_'));
			
			allSamples.add(sample);
			
			int readSize = Integer.parseInt(row[1]);
			for (String file : row[2].split(",")) {
				String[] fileToks = file.split("/");
				
				// Only files containing "_1.fastq" or "_2.fastq" are used, and other files in the
				// row are skipped silently.
				if ((file.indexOf("_1.fastq")) > 0 || (file.indexOf("_2.fastq")) > 0) {
					// Each entry ends with a comma so entries can be appended into one
					// comma-separated list. Only the last two path segments of the listed file are
					// kept.
					String mycom =  "/lab/grp3_ata/jdoe/zf/datasets/studyA/"+fileToks[fileToks.length -2]+"/" + fileToks[fileToks.length -1] + ",";
					if (readSize == 76){
						new StringBuilder("bsub bowtie --solexa-quals -m 4 -n 3 -l 40 -e 100 -k 1 -p 4 -5 1 -3 20 /home/jdoe/grp6/jdoe/zf/sequence/danRer6 " + "/lab/solexa_grp2/jdoe/zf/datasets/studyA/"+fileToks[fileToks.length -2]+"/" + fileToks[fileToks.length -1] + ".unref /lab/solexa_grp2/jdoe/zf/datasets/studyA/"+fileToks[fileToks.length -2]+"/" + fileToks[fileToks.length -1] + ".ungenome");
						if (file.indexOf("_1.fastq")>-1)
							command76_1 += mycom;
						else 
							command76_2 += mycom;
							
						concatString(file.indexOf("_1.fastq")>1 ? sscommand76_1 : sscommand76_2, sample, mycom);
					}
					else if (readSize == 37) {
						new StringBuilder("bsub bowtie --solexa-quals -m 4 -n 3 -l 25 -e 100 -k 1 -p 4 -5 1 -3 5 /home/jdoe/grp6/jdoe/zf/sequence/danRer6 " + "/lab/solexa_grp2/jdoe/zf/datasets/studyA/"+fileToks[fileToks.length -2]+"/" + fileToks[fileToks.length -1] + ".unref /lab/solexa_grp2/jdoe/zf/datasets/studyA/"+fileToks[fileToks.length -2]+"/" + fileToks[fileToks.length -1] + ".ungenome");
						if (file.indexOf("_1.fastq")>-1)
							command37_1 += mycom;
						else 
							command37_2 += mycom;
						concatString(file.indexOf("_1.fastq")>1 ? sscommand37_1 : sscommand37_2, sample, mycom);
					}
					else if (readSize == 36) {
						new StringBuilder("bsub bowtie --solexa-quals -m 4 -n 3 -l 25 -e 100 -k 1 -p 4 -5 1 -3 5 /home/jdoe/grp6/jdoe/zf/sequence/danRer6 " + "/lab/solexa_grp2/jdoe/zf/datasets/studyA/"+fileToks[fileToks.length -2]+"/" + fileToks[fileToks.length -1] + ".unref /lab/solexa_grp2/jdoe/zf/datasets/studyA/"+fileToks[fileToks.length -2]+"/" + fileToks[fileToks.length -1] + ".ungenome");
						if (file.indexOf("_1.fastq")>-1)
							command36_1 += mycom;
						else 
							command36_2 += mycom;
						concatString(file.indexOf("_1.fastq")>1 ? sscommand36_1 : sscommand36_2, sample, mycom);
					}
					
					else if (readSize == 54) {
						new StringBuilder("bsub bowtie --solexa-quals -m 4 -n 3 -l 35 -e 100 -k 1 -p 4 -5 1 -3 10 /home/jdoe/grp6/jdoe/zf/sequence/danRer6 " + "/lab/solexa_grp2/jdoe/zf/datasets/studyA/"+fileToks[fileToks.length -2]+"/" + fileToks[fileToks.length -1] + ".unref /lab/solexa_grp2/jdoe/zf/datasets/studyA/"+fileToks[fileToks.length -2]+"/" + fileToks[fileToks.length -1] + ".ungenome");
						if (file.indexOf("_1.fastq")>-1)
							command54_1 += mycom;
						else 
							command54_2 += mycom;
						concatString(file.indexOf("_1.fastq")>1 ? sscommand54_1 : sscommand54_2, sample, mycom);
					}
					else 
						System.out.println ("Unknown read length "+readSize);
				}
			}
		}
		
		// Dropping the last character removes the trailing comma. If no file of this read length
		// was seen, the string is empty and substring(0, -1) throws, so every one of the four
		// lengths must occur in the dataset table.
		System.out.println("bsub tophat  -j /home/jdoe/grp6/jdoe/zf/sequence/dr6.all.juncs -r 200 -p 8 -o /lab/solexa_grp2/jdoe/zf/datasets/studyA/gtophat76_wj_2/ /home/jdoe/grp6/jdoe/zf/sequence/danRer6 " + command76_1.substring(0, command76_1.length()-1) + " " + command76_2.substring(0, command76_2.length()-1));
		System.out.println("bsub tophat  -j /home/jdoe/grp6/jdoe/zf/sequence/dr6.all.juncs -r 200 -p 8 -o /lab/solexa_grp2/jdoe/zf/datasets/studyA/gtophat54_wj_2/ /home/jdoe/grp6/jdoe/zf/sequence/danRer6 " + command54_1.substring(0, command54_1.length()-1) + " " + command54_2.substring(0, command54_2.length()-1));
		System.out.println("bsub tophat  -j /home/jdoe/grp6/jdoe/zf/sequence/dr6.all.juncs -r 200 -p 8 -o /lab/solexa_grp2/jdoe/zf/datasets/studyA/gtophat37_wj_2/ /home/jdoe/grp6/jdoe/zf/sequence/danRer6 " + command37_1.substring(0, command37_1.length()-1) + " " + command37_2.substring(0, command37_2.length()-1));
		System.out.println("bsub tophat  -j /home/jdoe/grp6/jdoe/zf/sequence/dr6.all.juncs -r 200 -p 8 -o /lab/solexa_grp2/jdoe/zf/datasets/studyA/gtophat36_wj_2/ /home/jdoe/grp6/jdoe/zf/sequence/danRer6 " + command36_1.substring(0, command36_1.length()-1) + " " + command36_2.substring(0, command36_2.length()-1));
		// Samples are driven by the mate-1 map. A sample with no mate-2 entry gets a null comm2
		// and fails on length().
		for (String sample : sscommand76_1.keySet()) {
			String comm1 = sscommand76_1.get(sample);
			String comm2 = sscommand76_2.get(sample);
			System.out.println("bsub tophat  --no-novel-juncs -j /home/jdoe/grp6/jdoe/zf/sequence/dr7.all2.juncs -r 200 -p 8 -o /lab/solexa_grp4/jdoe/zf/studyA/" + sample + "_76/" + " /home/jdoe/grp6/jdoe/zf/sequence/danRer6 "+ comm1.substring(0, comm1.length()-1) + " " + comm2.substring(0, comm2.length()-1));
		}
		
		for (String sample : sscommand54_1.keySet()) {
			String comm1 = sscommand54_1.get(sample);
			String comm2 = sscommand54_2.get(sample);
			System.out.println("bsub tophat --no-novel-juncs -j /home/jdoe/grp6/jdoe/zf/sequence/dr7.all2.juncs -r 200 -p 8 -o /lab/solexa_grp4/jdoe/zf/studyA/" + sample + "_54/" + " /home/jdoe/grp6/jdoe/zf/sequence/danRer6 "+ comm1.substring(0, comm1.length()-1) + " " + comm2.substring(0, comm2.length()-1));
		}
		
		for (String sample : sscommand37_1.keySet()) {
			String comm1 = sscommand37_1.get(sample);
			String comm2 = sscommand37_2.get(sample);
			System.out.println("bsub tophat --no-novel-juncs -j /home/jdoe/grp6/jdoe/zf/sequence/dr7.all2.juncs -r 200 -p 8 -o /lab/solexa_grp4/jdoe/zf/studyA/" + sample + "_37/" + " /home/jdoe/grp6/jdoe/zf/sequence/danRer6 "+ comm1.substring(0, comm1.length()-1) + " " + comm2.substring(0, comm2.length()-1));
		}
		
		for (String sample : sscommand36_1.keySet()) {
			String comm1 = sscommand36_1.get(sample);
			String comm2 = sscommand36_2.get(sample);
			System.out.println("bsub tophat --no-novel-juncs -j /home/jdoe/grp6/jdoe/zf/sequence/dr7.all2.juncs -r 200 -p 8 -o /lab/solexa_grp4/jdoe/zf/studyA/" + sample + "_36/" + " /home/jdoe/grp6/jdoe/zf/sequence/danRer6 "+ comm1.substring(0, comm1.length()-1) + " " + comm2.substring(0, comm2.length()-1));
		}
		
		// The set yields one cufflinks job per distinct sample, whatever its read length, in no
		// fixed order.
		for (String sample : allSamples) {
			System.out.println("bsub cufflinks -q -p 8 -G ~/grp6/jdoe/zf/annotations/dr7.ens60.gtf -o " + sample + " " + sample + ".bam");			
		}
	}

	
	public void prepareStempleDatasets() 
		throws IOException {
		String path = "/home/jdoe/grp6/jdoe/zf/datasets/studyA/";
		
		String[][] table = OutputUtilities.readStringTable("W:\\jdoe\\zf\\datasets\\studyA\\details.txt",false);
		
		// The table comes in groups of three rows. Row 3k holds accession, group, name and read
		// size, row 3k+1 holds mate file names in pairs, and row 3k+2 is never read. Rows left
		// over after the last full triple are ignored.
		for (int k=0; k<(table.length/3) ; k++){
			String group = table[3*k][1];
			String name = table[3*k][2];
			int readSize = Integer.parseInt(table[3*k][3]);
			String erx = table[3*k][0];
			String files = "";
			// Files are taken two at a time as mate 1 and mate 2. A trailing unpaired file is
			// skipped by the integer division.
			for (int j=0; j<(table[3*k+1].length/2); j++) {
				int allowedMatches;
				allowedMatches = 4;
				// The run name joins the sample name with the part of the first mate file name
				// before its first underscore.
				String runName = (name + "_" + table[3*k+1][j*2].split("_")[0]);
				
				String genome = "~/grp6/jdoe/zf/sequence/danRer6";
				String zfile = runName+"_genome_zeroMM.map";
				String zfile2 = runName+"_genome_zeroUn.txt";
				String zfile3 = runName+"_genome_oneMM.map";
				String zfile4 = runName+"_genome_oneUn.txt";
				String zcommand;
				String file1 = erx + "/" +table[3*k+1][j*2];
				String file2 = erx + "/" +table[3*k+1][j*2+1];
				if (readSize == 76) {
					new StringBuilder("bowtie --solexa-quals -n 3 -l 40 -e 100 -k 1 -p 4 -5 1 -3 20 /home/jdoe/grp6/jdoe/zf/sequence/danRer6 " + file1 + " " + file1 + ".unref");
					new StringBuilder("bowtie --solexa-quals -n 3 -l 40 -e 100 -k 1 -p 4 -5 1 -3 20 /home/jdoe/grp6/jdoe/zf/sequence/danRer6 " + file2 + " " + file2 + ".unref");
				}
				// The tophat -r value is 200 minus both mate lengths, so 76-base reads give 48 and
				// 36-base reads give 128. Any read size above 100 makes it negative.
				zcommand = "bsub tophat -o ./" + group + " --solexa-quals -m 2 -r " + (200-2*readSize) + " -g " + allowedMatches + " -p 4 " + genome + " " + file1 + " " + file2;
				System.out.println(zcommand);
			}
		}
	
	}
	
	/**
	 * This merges into peak2Map without clearing it, so repeated calls layer categories from
	 * several databases onto the same peaks. The sets drop duplicate genes.
	 */
	protected void addPeaksToMap(HashMap<Peak,Set<LocatedGene>> peak2tss, Map<Peak,Map<String,Set<LocatedGene>>> peak2Map, String catRoot) {
		for (Peak peak : peak2tss.keySet()) {
			Map<String,Set<LocatedGene>> myMap = peak2Map.get(peak);
			if (myMap == null) {
				myMap = new HashMap<String, Set<LocatedGene>>();
				peak2Map.put(peak, myMap);
			}
			for (LocatedGene gene : peak2tss.get(peak)) {
				// A positive CDS span counts as Coding, and a zero span, as from addGene with -1,
				// -1, counts as NonCoding. catRoot is appended with no separator, so a root "Ens"
				// with " TSS" gives "CodingEns TSS".
				String cat = (gene.getCdsEnd() - gene.getCdsStart() > 0 ? "Coding" : "NonCoding")+catRoot;
				
				Set<LocatedGene> mySet = myMap.get(cat);
				if (mySet == null) {
					mySet = new HashSet<LocatedGene>();
					myMap.put(cat,mySet);
				}
				
				mySet.add(gene);
			}
		}
	}
	
	/**
	 * TSS and exon hits are kept in separate maps so each category name ends in " TSS" or " Exon".
	 * Results accumulate in the caller's peak2Map.
	 */
	public void annotatePeaksWithDatabase(LocatedGeneDb zfGenes, PeakCollection peaks, Map<Peak,Map<String,Set<LocatedGene>>> peak2Map, int distToTSS, String catRoot) {
		HashMap<Peak,Set<LocatedGene>> peak2tss = new HashMap<Peak,Set<LocatedGene>>();
		HashMap<Peak,Set<LocatedGene>> peak2exon = new HashMap<Peak,Set<LocatedGene>>();
		
		this.annotatePeaks(peaks, zfGenes, distToTSS, peak2tss, peak2exon);
		
		addPeaksToMap(peak2tss,peak2Map, catRoot+" TSS");
		addPeaksToMap(peak2exon,peak2Map, catRoot+" Exon");
	}
	
	public void identifyPriMiRNAs() 
		throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe constructor MirPositionsDB(String, MirPositionsDB.FileFormat, null, MirFamiliesDB, boolean) is undefined\n");
	}
	
	/**
	 * This builds one expression row per id in column 0 across all named outputs, with one column
	 * per name in the given order. Series titles are left null.
	 */
	public void combineCufflinksOutputs(String[] names) 
		throws IOException {
		
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		
		String[] conds = new String[names.length];
		String[] series = new String[names.length];
		
		for (int k=0; k<conds.length; k++) {
			conds[k] = names[k];
		}
		
		expData.setConditionTitles(conds);
		expData.setConditionSeries(series);
		
		for (int ind=0; ind<names.length; ind++) {
			String name = names[ind];
			
			String filename = "\\\\storage.example\\solexa_grp4\\jdoe\\zf\\studyA\\" + name+"\\transcripts.expr"; 
			System.out.println(filename);
			String[][] table = OutputUtilities.readStringTable(filename,true);
			List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));

			// A file without an "FPKM" header gives index -1, and the first row then throws.
			int fpkmInd = headers.indexOf("FPKM");

			for (String[] row : table) {
				float fpkm = Float.parseFloat(row[fpkmInd]);
				
				if (!expData.getProbeIdsSet().contains(row[0])) {
					float[] newProf = new float[names.length];
					// NaN marks conditions whose file did not list this id.
					Arrays.fill(newProf, Float.NaN);
					newProf[ind] = fpkm;
					
					expData.addRow(row[0], row[0], newProf);
				}
				else {
					// An id seen again overwrites its value in this condition's column, so within
					// one file the last row wins.
					expData.getDataRow(expData.getProbeIndex(row[0]))[ind] = fpkm;
				}
			}
		}
		
		writeDataTextFile("zf/dr7_combinedExp.txt",expData,true);
	}

	// Splits the coding genes into equally sized bins by their 1dpf expression per exonic length
	public void generateExpressionBinsOfEnsemblGenes(int bins) throws IOException {
		// Only coding genes stay in this db, so expression rows for non-coding or unknown IDs are
		// dropped when looked up below.
		LocatedGeneDb zfGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), "W:\\labuser\\zf\\annotations\\dr7.ens60_full.txt");
		zfGenes.removeNonCoding(0);
		
		String[][] expTab = OutputUtilities.readStringTable("zf/dr7_combinedExp.txt", true);
		// getLatestTableHeader reads the header of the last table read, so it must directly follow
		// the readStringTable call above. The header must contain "embryo_1dpf", or col24h is -1.
		List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		int col24h = headers.indexOf("embryo_1dpf");
		
		// ids and vals are parallel lists: both grow together, only for genes found in zfGenes, so
		// index k in one matches index k in the other.
		AbstractList<String> ids = new ArrayList<String>();
		AbstractList<Float> vals = new ArrayList<Float>();
		for (String[] row: expTab) {
			LocatedGene gene = zfGenes.getGeneByID(row[0]);
			if (gene != null) {
				ids.add(row[0]);
				vals.add(Float.parseFloat(row[col24h]) / gene.getExonicLength());
			}
		}
		
		LocatedGeneDb[] newDBS = new LocatedGeneDb[bins];
		for (int i=0; i < newDBS.length; i++) {
			newDBS[i] = new LocatedGeneDb(TaxonomyUniverse.getZebrafish());
		}
		
		// Each ranks[i] is an index into ids and vals, so position i in sorted order maps back to
		// a gene ID.
		int[] ranks = VecCalc.sortWithRanks(ListCalc.getFloatArr(vals));
		// bins must be positive and at most the number of matched genes, because binS is the
		// divisor below. For example, 103 genes in 10 bins gives binS = 10. Indexes 100 to 102
		// give bin 10, which is clamped to 9, so the last bin holds 13 genes.
		int binS = ranks.length / bins;
		for (int i=0; i < ranks.length; i++) {
			int bin = i / binS;
			// The remainder goes to the last bin
			if (bin >= bins) {
				bin = bins - 1;
			}
			newDBS[bin].addGene(zfGenes.getGeneByID(ids.get(ranks[i])));
		}
		
		for (int i=0; i < newDBS.length; i++) {
			newDBS[i].writeTabDelimited("W:\\labuser\\zf\\annotations\\dr7.ens60_full.expBin." + i + ".txt");
		}
	}
	
	public void analyzeIntronicPositioning() throws IOException {
		
		TaxonomyUniverse.getZebrafish();
		LocatedGeneDb zfEns =  LocatedGeneDb.readBinary("zf/dr7.ens60.bin");
		zfEns.removeNonCoding(0);
		
		// The same db is passed as both the query loci and the reference; the identifier check
		// below keeps a gene from overlapping itself.
		analyzeIntronicPositioning(zfEns,zfEns);
		
	}
		
	public void analyzeIntronicPositioning(LocatedGeneDb lincs,
			LocatedGeneDb zfEns) throws IOException {
		
		// All counts and percentages are taken over the non-redundant loci, not over the input db.
		lincs = extractNonRedundantLoci(lincs);
		int intronicSense = 0;
		int intronicAntiSense = 0;
		int spliced = 0;
		int cdsOverlap = 0;
		
		for (String chr: lincs.getChrNames()) {
			for (LocatedGene linc: lincs.getGenesByChr(chr)) {
				if (linc.sizeExons() > 1) {
					spliced++;
				}
				
				boolean overlap = false;
				boolean sense = false;
				boolean exonOverlap = false;
				boolean cdsOverlapb = false;
				
				for (LocatedGene ens : zfEns.getGenesByChr(chr)) {
					if (linc.getIdentifier().equals(ens.getIdentifier())) {
						continue;
					}
					
					if (ens.getOverlap(linc.getPosition()) == 0) {
						continue;
					}
					overlap = true;
					sense |= ens.getOrientation() == linc.getOrientation();
					exonOverlap |= ens.getExonOverlap(linc.getStart(), linc.getEnd()) > 0;
					cdsOverlapb |= ens.getExonCDSOverlap(linc.getStart(), linc.getEnd()) > 0;
				}
				
				// A locus counts as intronic sense only if no overlapping gene touches it with an
				// exon and at least one overlaps on the same strand. It counts as intronic
				// antisense only if every overlapping gene is on the other strand and none
				// overlaps an exon. Exonic overlaps count as neither. The CDS count is kept apart
				// from this split.
				if (overlap) {
					if (sense || exonOverlap) {
						if (!exonOverlap && sense) {
							intronicSense ++;
							System.out.println("Sense\t" + linc.getName() + "\t" + linc.getPositionString());
						}
					} else {
						System.out.println("Antisense\t" + linc.getName() + "\t" + linc.getPositionString());
						intronicAntiSense++;				
					}
					
					if (cdsOverlapb) {
						cdsOverlap++;
					}
				}
			}
		}
		
		System.out.println(lincs.size() + " total");
		// The division is done in float, so an empty set prints NaN percentages instead of
		// throwing.
		System.out.println(spliced + "\tspliced\t" + String.format("%3.2f", 100 * (float) spliced / lincs.size()) + "%");
		System.out.println(intronicSense + "\tintronic sense\t" + String.format("%3.2f", 100 * (float) intronicSense / lincs.size()) + "%");
		System.out.println(intronicAntiSense + "\tintronic anti-sense\t" + String.format("%3.2f", 100 * (float) intronicAntiSense / lincs.size()) + "%");
		System.out.println(cdsOverlap + "\tcds overlap");
	}
	
	public void analyzeCPCAndBlastFilterResults() throws IOException {

		LocatedGeneDb zfLincs = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), "W:\\labuser\\zf\\domains\\dr7.finalLincs.v2.txt");
		LocatedGeneDb lincManual = initLincManual();
		LocatedGeneDb nonRedundantLincs = extractNonRedundantLoci(zfLincs);

		// This count is taken before the CPC coding loci are removed, so it reflects the v2 input.
		System.out.println(nonRedundantLincs.size() + " candididates from v2");
		
		Set<String> cpcCoding = new HashSet<String>();
		Set<String> cpcNonCoding = new HashSet<String>();
		
		String[][] resTab = OutputUtilities.readStringTable("W:\\labuser\\utils\\cpc-0.9-r2\\outlinc_all.txt", false);
		for (String[] tabRow: resTab) {
			String id = tabRow[0];			
			// The position string is the part of the ID before the first '|'. The '+' strand is
			// only used for the manual-annotation lookup.
			GenePositionInfo pos = new GenePositionInfo(id.split("\\|")[0], '+');
			String annot = getManualAnnot(pos, lincManual);
			
			// Any label in column 2 other than "coding" is counted as non-coding.
			if (tabRow[2].equals("coding")) {
				if (!annot.equals("")) {
					System.out.println(annot + " " + id);
				}	
				cpcCoding.add(id);
			} else {
				cpcNonCoding.add(id);
			}
		}
		
		System.out.println("CPC coding: " + cpcCoding.size());
		System.out.println("CPC noncoding: " + cpcNonCoding.size());

		Set<String> allCoding = new HashSet<String>();
		allCoding.addAll(cpcCoding);

		// Subtract the set of predicted coding lincs
		Set<LocatedGene> lincsToRemove = new HashSet<LocatedGene>();
		for (String coding: allCoding) {
			String id = coding.split("\\|")[0];
			LocatedGene linc = zfLincs.getGeneByID(id);
			// Coding IDs that are absent from zfLincs are ignored.
			if (linc == null) {
				continue;
			}
			lincsToRemove.add(linc);
		}
		
		System.out.println("Will remove " + lincsToRemove.size() + " lincRNAs");
		
		// zfLincs is changed in place, so the v3 files and the final count reflect the filtered
		// set.
		zfLincs.removeAll(lincsToRemove);
		System.out.println(zfLincs.size() + " lincRNA domains passed BLAST filtering");
		
		zfLincs.writeTabDelimited("W:\\labuser\\zf\\domains\\dr7.finalLincs.v3.txt");
		LincUtils.writeBEDFile(zfLincs, "W:\\labuser\\zf\\domains\\dr7.finalLincs.v3.bed", "");
		
		System.out.println("Non-redundant lincRNAs: " + extractNonRedundantLoci(zfLincs).size());
		
	}
	
	public void generateOverlaps(PeakCollection[] peakCols) {
		Set<String> allChrs = new HashSet<String>();
		
		for (PeakCollection peaks: peakCols) {
			allChrs.addAll(peaks.getChrNames());
		}

		Map<String,Integer> clusterCountMap = new HashMap<String,Integer>();
		
		for (String chrName: allChrs) {
			List<List<Peak>> clusters = new ArrayList<List<Peak>>();
			List<boolean[]> clusterFlags = new ArrayList<boolean[]>();

			for (int ind=0; ind < peakCols.length; ind++) {
				PeakCollection peaks = peakCols[ind];
				
				// Collecting into a set counts a peak only once, even if it is stored under
				// several keys.
				Set<Peak> chrPeaks = new HashSet<Peak>();
				if (!peaks.getChrNames().contains(chrName)) {
					continue;
				}
				
				for (long peakPos: peaks.getChrMap(chrName).keySet()) {
					chrPeaks.addAll(peaks.getChrMap(chrName).get(peakPos));
				}
				
				// Clustering is greedy. A peak joins the first cluster that holds any overlapping
				// peak, and clusters are never merged, so the result depends on iteration order.
				for (Peak peak: chrPeaks) {
					
					boolean match = false;
					for (int clusterInd = 0; clusterInd < clusters.size(); clusterInd++) {
						List<Peak> cluster = clusters.get(clusterInd);
						
						for (Peak otherPeak: cluster) {
							// A peak on a different chromosome ends the scan of this cluster
							if (!(otherPeak.getPos().getChromosome().equals(peak.getPos().getChromosome()))) {
								break;
							}
		
							if (peak.getPos().getOverlap(otherPeak.getPos()) > 0) {
								match = true;
								break;
							}
						}

						if (match) {
							cluster.add(peak);
							// Each flag array has one slot per collection, in peakCols order.
							clusterFlags.get(clusterInd)[ind] = true;
							break;
						}
					}
					
					if (!match) {
						List<Peak> newCluster = new ArrayList<Peak>();
						newCluster.add(peak);
						clusters.add(newCluster);
						
						boolean[] flags = new boolean[peakCols.length];
						flags[ind] = true;
						clusterFlags.add(flags);
					}				
				}
				
				
			}
			
			
			for (boolean[] clusterFlag: clusterFlags) {
				// For example, with three collections, "TFT" marks a cluster with peaks from the
				// first and third. Counts add up over all chromosomes.
				String comb = "";
				for (boolean flag: clusterFlag) {
					comb += (flag ? "T" : "F");
				}
				CollectionUtil.incCountMap(clusterCountMap, comb);				
			}
		}
		
		// Print the table:
		for (String comb: clusterCountMap.keySet()) {
			System.out.println(comb + "\t" + String.format("%,d",clusterCountMap.get(comb)));
		}
	}
	
	
	public void complementSites() {

		System.out.println(AnalyzeTissueConservation.getDNAReverseComplement("agcaagcatcgctaccgtacatgcatgtccatgtct-acgctggcactacaaatcccgccaccctaaagcaagcagatgaaactatacatcatttaatggaagacattggtgattttgttgtttttgcgaacaacttgtcacttgtttgtacaatatacatattcatctcaaaacaagacaa--agaaacaaatattgcacatttccc"));
		System.out.println(AnalyzeTissueConservation.getDNAReverseComplement("agcaagcaccactactggtcatgcatggttactata------------aa-------gttaaataagctaatgcacatgagtctatacatatcttaatggaagacattggtgattttgttgcttt--caaacaactggtcacttgttcatacaatatacagtttggtc-aacaacatgacagtcaggatcaaatattgcacaaatccc"));
		System.out.println(AnalyzeTissueConservation.getDNAReverseComplement("agcaagcgtcactactggtcatgcatggctacgataaatattggcaccac------tgctaaagaagctaatgcacatgagtctatacatctcttaatggaagacattggtgattttgttgcttt--caaacaacttgtcacttgtttatacaatatacatgttggt----caacatgacagtttagatcaaatattgcacagatccc"));
		System.out.println(AnalyzeTissueConservation.getDNAReverseComplement("agcaggcgtcactactggtcatgcatggctactata------------ac-cgtcctgctaatcaagctaatgcgcatgagtctatacatatcttaatggaagacattggtgattttgttgcttt--caaacaacttgtcacttgtttatacaatgtacagtttcgtc-aacaacatgacagttaggatcaaatattgcacaaatccc"));
		System.out.println(AnalyzeTissueConservation.getDNAReverseComplement("agcaagcgtcactactggtcatgcatggctactata-atgttggcaccac-agtcctgctaaacaagctaatgcacatgagtctatacatatcttaatggaagacattggtgattttgttgcttt--caaacaacttgtcacttgtttatacaatgtacagtttggtc-aacaacatgacagttaggatcaattattgcacaaatccc"));
	}
	
	public Set<LocatedGene> getAssociatedWith3PSeq(LocatedGeneDb zfGenes) throws IOException {
		Set<LocatedGene> all3PSeqGenes = new HashSet<LocatedGene>();
		
		for (String[] row: OutputUtilities.readStringTable("zf/3pseq_annot.txt",false)) {
			
			if (!zfGenes.getChrNames().contains(row[0])) {
				continue;
			}
			
			long pos = Long.parseLong(row[1]);
			
			for (LocatedGene gene: zfGenes.getGenesByChr(row[0])) {
				if (gene.getOrientation() != row[2].charAt(0)) {
					continue;
				}
				
				// For a '+' gene with its 3' end at 5000, positions 4901 to 5099 match here, and
				// 5000 to 7000 match through the downstream rule. Any other position matches only
				// if it lies inside an exon, with bounds inclusive.
				if (Math.abs(gene.get3End() - pos) < 100) {
					// The set records each gene once, however many rows hit it.
					all3PSeqGenes.add(gene);
				} else {
					// Downstream of the 3' end, within 2000 bp of the end
					if (gene.getOrientation() == '+' && (pos >= gene.get3End() && pos <= gene.get3End() +2000)) {
						all3PSeqGenes.add(gene);
					} else
					if (gene.getOrientation() == '-' && (pos <= gene.get3End() && pos >= gene.get3End() -2000)) {
						all3PSeqGenes.add(gene);
					} else {
					
						// Any exon
						for (long[] exon: gene.getExons()) {
							if (pos >= exon[0] && pos <= exon[1]) {
								all3PSeqGenes.add(gene);
							}
						}
					}
				}
			
			}
			
		}
		
		
		return all3PSeqGenes;
	}

	
	public AbstractList<AbstractList<LocatedGene>> clusterByOverlap(Set<LocatedGene> genes) {
		AbstractList<AbstractList<LocatedGene>> clusters = new ArrayList<AbstractList<LocatedGene>>();		
		// Greedy single pass with no merging: an item that bridges two existing clusters joins
		// only the first one.
		for (LocatedGene gene : genes) {
			boolean match = false;
			for (int clusterInd = 0; clusterInd < clusters.size(); clusterInd++) {
				AbstractList<LocatedGene> cluster = clusters.get(clusterInd);
				for (LocatedGene otherGene: cluster) {
					// A gene on a different chromosome ends the scan of this cluster
					if (!(otherGene.getChrName().equals(gene.getChrName()))) {
						break;
					}

					if (gene.getPosition().getOverlap(otherGene.getPosition()) > 0) {
						match = true;
						break;
					}
				}

				if (match) {
					cluster.add(gene);
					break;
				}
			}
			
			if (!match) {
				AbstractList<LocatedGene> newCluster = new ArrayList<LocatedGene>();
				newCluster.add(gene);
				clusters.add(newCluster);
			}				
		}
		
		return clusters;
		
	}
	
	public Collection<AbstractList<GenePositionInfo>> clusterPositionsByOverlap(
			Set<GenePositionInfo> poses) {
		AbstractList<AbstractList<GenePositionInfo>> clusters = new ArrayList<AbstractList<GenePositionInfo>>();		
		for (GenePositionInfo pos : poses) {
			boolean match = false;
			for (int clusterInd = 0; clusterInd < clusters.size(); clusterInd++) {
				AbstractList<GenePositionInfo> cluster = clusters.get(clusterInd);
				for (GenePositionInfo otherPos: cluster) {
					// A position on a different chromosome ends the scan of this cluster
					if (!(otherPos.getChromosome().equals(pos.getChromosome()))) {
						break;
					}

					if (pos.getOverlap(otherPos) > 0) {
						match = true;
						break;
					}
				}

				if (match) {
					cluster.add(pos);
					break;
				}
			}
			
			if (!match) {
				AbstractList<GenePositionInfo> newCluster = new ArrayList<GenePositionInfo>();
				newCluster.add(pos);
				clusters.add(newCluster);
			}				
		}
		
		return clusters;
	}

	public Set<String> getENSGs(Collection<LocatedGene> genes, Map<String, String> enst2ensg) {
		Set<String> outSet = new HashSet<String>();
		
		for (LocatedGene gene: genes) {
			// Identifiers without a mapping are dropped, and transcripts that map to the same gene
			// collapse to one entry.
			if (enst2ensg.containsKey(gene.getIdentifier())) {
				outSet.add(enst2ensg.get(gene.getIdentifier()));
			}
		}

		return outSet;
	}

	public void analyzeGenesAssociatedWithH3K4And3PSeq() throws IOException {
		
		
		// The same window is used in every annotation call below, so all categories share one TSS
		// distance.
		int distToTSS = 1000;

		PeakCollection H3K4me324hHQ = PeakCollection.readMACS("W:\\researcher\\zf\\datasets\\H3K4me3_24h_4match_peaks.txt", 10, null, true);
		PeakCollection H3K4me372hHQ = PeakCollection.readMACS("W:\\researcher\\zf\\datasets\\H3K4me3_72h_4match_peaks.txt", 10, null, true);
		PeakCollection H3K4me3AdultHQ = PeakCollection.readMACS("W:\\researcher\\zf\\datasets\\H3K4_Adult_peaks.txt", 10, null, true);

		// Transcripts are collapsed to gene ids, so several transcripts of one gene count as a
		// single gene in every total.
		Map<String, String> enst2ensg = TranslationUtilities.loadMapping("W:\\researcher\\zf\\annotations\\dr6.ens59_enst2ensg.txt", "\t", 1, 2);
		
		
		LocatedGeneDb zfGenes = LocatedGeneDb.generateDb(zf, "W:\\researcher\\zf\\annotations\\dr6.ens59_full.txt");
		zfGenes.removeNonCoding(0);
		// All three stages write into this one map, so a gene marked at any stage is counted once
		// in the set built below.
		Map<Peak, Map<String, Set<LocatedGene>>> peak2geneMap = new HashMap<Peak, Map<String, Set<LocatedGene>>>();
		annotatePeaksWithDatabase(zfGenes, H3K4me324hHQ, peak2geneMap, distToTSS, "Ensembl");
		annotatePeaksWithDatabase(zfGenes, H3K4me372hHQ, peak2geneMap, distToTSS, "Ensembl");
		annotatePeaksWithDatabase(zfGenes, H3K4me3AdultHQ, peak2geneMap, distToTSS, "Ensembl");
		
		Set<String> allH3K4genes = new HashSet<String>();
		for (Peak peak : peak2geneMap.keySet()) {
			// The lookup keys join a category with the label passed to annotatePeaksWithDatabase,
			// so "Ensembl" gives "CodingEnsembl TSS". Renaming the label means renaming these keys
			// too.
			if (peak2geneMap.get(peak).containsKey("CodingEnsembl TSS"))
				allH3K4genes.addAll(getENSGs(peak2geneMap.get(peak).get("CodingEnsembl TSS"), enst2ensg));
			if (peak2geneMap.get(peak).containsKey("CodingEnsembl Exon"))
				allH3K4genes.addAll(getENSGs(peak2geneMap.get(peak).get("CodingEnsembl Exon"), enst2ensg));
		}
		
		// The denominator is every gene left after removeNonCoding, translated the same way as the
		// numerators so the ratio compares like with like.
		Set<String> allENSGs = TranslationUtilities.translate(zfGenes.getIdentifiers(), enst2ensg);
		System.out.println(allH3K4genes.size() + "/" + allENSGs.size() + " Ensembl protein-coding genes are associated with H3K4me3");
		
		Set<String> all3PSeqGenes = getENSGs(getAssociatedWith3PSeq(zfGenes), enst2ensg);
		// The path is relative, so the file lands under the working directory.
		BufferedWriter bw = OutputUtilities.openOutput("lincs/geneCategories.txt");
		for (String id: CollectionUtil.getSubtraction(all3PSeqGenes, allH3K4genes)) {
			bw.write(id + "\t" + "3P-Seq but no H3K4\n");
		}
		for (String id : CollectionUtil.getSubtraction(allH3K4genes, all3PSeqGenes)) {
			bw.write(id + "\t" + "H3K4 but no 3P-Seq\n");
		}
		for (String id : CollectionUtil.getUnion(allH3K4genes, all3PSeqGenes)) {
			bw.write(id + "\t" + "Both H3K4 and 3P-Seq\n");
		}
		bw.close();
		
		System.out.println(all3PSeqGenes.size() + "/" + allENSGs.size() + " Ensembl protein-coding genes are associated with 3P-Seq tags");
		System.out.println(CollectionUtil.sizeOverlap(all3PSeqGenes, allH3K4genes) + "/" + allENSGs.size() + " Ensembl protein-coding genes are associated with both");
		
		LocatedGeneDb refseqGenes = LocatedGeneDb.generateDb(zf, "zf/dr6.refseq_genes.txt");
		LocatedGeneDb rnaseqGenes = LocatedGeneDb.generateDb(zf, "zf/dr6.rnaseq_genes.txt");
		LocatedGeneDb otherGenes = LocatedGeneDb.readBinary("zf/dr6.other_refseq.bin", false);
		// These removals must run before the annotation below. They leave only predicted genes
		// with no exonic overlap with Ensembl, RefSeq or RNA-seq genes, so "other" totals exclude
		// known loci.
		otherGenes.removeExonicOverlapping(zfGenes);
		otherGenes.removeExonicOverlapping(refseqGenes);
		otherGenes.removeExonicOverlapping(rnaseqGenes);
		Map<Peak, Map<String, Set<LocatedGene>>> peak2otherMap = new HashMap<Peak, Map<String, Set<LocatedGene>>>();
		annotatePeaksWithDatabase(otherGenes, H3K4me324hHQ, peak2otherMap, distToTSS, "Other");
		annotatePeaksWithDatabase(otherGenes, H3K4me372hHQ, peak2otherMap, distToTSS, "Other");
		annotatePeaksWithDatabase(otherGenes, H3K4me3AdultHQ, peak2otherMap, distToTSS, "Other");
		Set<LocatedGene> allH3K4other = new HashSet<LocatedGene>();
		for (Peak peak : peak2otherMap.keySet()) {
			if (peak2otherMap.get(peak).containsKey("CodingOther TSS"))
				allH3K4other.addAll(peak2otherMap.get(peak).get("CodingOther TSS"));
			if (peak2otherMap.get(peak).containsKey("CodingOther Exon"))
				allH3K4other.addAll(peak2otherMap.get(peak).get("CodingOther Exon"));
		}
		
		Set<LocatedGene> all3PSeqOther = getAssociatedWith3PSeq(otherGenes);
		// Overlapping predicted genes are grouped into one locus, so the locus count is never
		// above the gene count.
		System.out.println(allH3K4other.size() + "/" + otherGenes.size() + " predicted genes in " + clusterByOverlap(allH3K4other).size() + " loci are associated with H3K4me3");
		System.out.println(all3PSeqOther.size() + "/" + otherGenes.size() + " predicted genes in " + clusterByOverlap(all3PSeqOther).size() + " loci are associated with 3P-Seq tags");
		System.out.println(CollectionUtil.sizeOverlap(all3PSeqOther, allH3K4other)  + "/" + otherGenes.size() + " predicted genes " + clusterByOverlap(CollectionUtil.getOverlap(allH3K4other, all3PSeqOther)).size() + " loci are associated with both");
		AbstractList<AbstractList<LocatedGene>> newClusters = clusterByOverlap(CollectionUtil.getOverlap(allH3K4other, all3PSeqOther));
		System.out.println(CollectionUtil.sizeOverlap(all3PSeqOther, allH3K4other) + "/" + otherGenes.size() + " predicted genes " + newClusters.size() + " loci are associated with both");

		BufferedWriter bwNew = OutputUtilities.openOutput("lincs/newPredictedGenes.txt");
		for (AbstractList<LocatedGene> cluster : newClusters) 
			bwNew.write(cluster.toString() + "\n");
		bwNew.close();
		
	}
			
	
	public void analyzeLocationsOfH3K4MarksSimple() throws IOException {

		int distToTSS = 1000;
		
		PeakCollection H3K4me324hHQ = PeakCollection.readMACS("\\\\fileserver.example\\solexa_lab3\\researcher\\zf\\dr7\\H3K4me3_24h.txt", 10, null, true);
		LocatedGeneDb zfGenes = LocatedGeneDb.readBinary("zf/dr7.ens60.bin");
		LocatedGeneDb refseqGenes = LocatedGeneDb.readBinary("zf/dr7.refseq_genes.bin", true);
		// Joining before removeNonCoding makes the filter apply to RefSeq genes as well as Ensembl
		// ones.
		zfGenes.join(refseqGenes);
		zfGenes.removeNonCoding(200);
		
		
		Map<Peak, Map<String, Set<LocatedGene>>> peak2geneMap = new HashMap<Peak, Map<String, Set<LocatedGene>>>();
		annotatePeaksWithDatabase(zfGenes, H3K4me324hHQ, peak2geneMap, distToTSS, "Known");
		
		Set<String> allCats  = new TreeSet<String>();
		int unknown = 0;
		int codingTSS = 0;
		int codingExon = 0;
		int noncoding = 0;
		
		// The loop walks every peak, not just annotated ones, so peaks missing from the map are
		// counted as unknown.
		for (Peak peak :  H3K4me324hHQ.getAllPeaks()) {
			if (!peak2geneMap.containsKey(peak)) {
				unknown++;
				continue;
			}
			Set<String> myCats = peak2geneMap.get(peak).keySet();
			// The else-if chain puts each peak in at most one counter, with TSS ahead of exon and
			// exon ahead of the rest. Peaks with only other categories land in no counter, so the
			// four totals can sum to fewer than all peaks.
			if (myCats.contains("CodingKnown TSS")) {
				codingTSS++;
			} else if (myCats.contains("CodingKnown Exon")) {
				codingExon++;
			} else if (myCats.contains("NonCodingKnown TSS") || myCats.contains("NonCodingKnown TSS")) {
				noncoding++;
			}
			allCats.addAll(peak2geneMap.get(peak).keySet());
		}
		for (String cat : allCats) {
			System.out.println(cat);
		}
		
		System.out.println(codingTSS + "\tProtein-coding TSS");
		System.out.println(codingExon + "\tProtein-coding exon");
		System.out.println(noncoding + "\tSmall RNA");
		System.out.println(unknown + "\tUnknown");
		
		
		
	}
	

	public void analyzeLocationsOfH3K4Marks() throws IOException {
		
		int distToTSS = 1000;

		PeakCollection H3K4me324hHQ = null;
		PeakCollection H3K4me372hHQ = null;
		PeakCollection H3K4me3AdultHQ = null;
		LocatedGeneDb zfGenes = null;
		LocatedGeneDb refseqGenes = null;
		
		
		// The asm field picks which set of input paths is read. All later steps are the same for
		// both assemblies.
		if (asm == ZebrafishAssemply.DR7) {
			H3K4me324hHQ = PeakCollection.readMACS("\\\\fileserver.example\\solexa_lab3\\researcher\\zf\\dr7\\H3K4me3_24h.txt", 10, null, true);
			H3K4me372hHQ = PeakCollection.readMACS("\\\\fileserver.example\\solexa_lab3\\researcher\\zf\\dr7\\H3K4me3_72h.txt", 10, null, true);
			H3K4me3AdultHQ = PeakCollection.readMACS("\\\\fileserver.example\\solexa_lab3\\researcher\\zf\\dr7\\H3K4me3_Adult.txt", 10, null, true);
			zfGenes = LocatedGeneDb.readBinary("zf/dr7.ens60.bin");
			refseqGenes = LocatedGeneDb.readBinary("zf/dr7.refseq_genes.bin", true);
		} else {
			H3K4me324hHQ = PeakCollection.readMACS("W:\\researcher\\zf\\datasets\\H3K4me3_24h_4match_peaks.txt", 10, null, true);
			H3K4me372hHQ = PeakCollection.readMACS("W:\\researcher\\zf\\datasets\\H3K4me3_72h_4match_peaks.txt", 10, null, true);
			H3K4me3AdultHQ = PeakCollection.readMACS("W:\\researcher\\zf\\datasets\\H3K4_Adult_peaks.txt", 10, null, true);
			zfGenes = LocatedGeneDb.generateDb(zf, "W:\\researcher\\zf\\annotations\\dr6.ens59_full.txt");
			refseqGenes = LocatedGeneDb.generateDb(zf, "zf/dr6.refseq_genes.txt");
		}
		
		zfGenes.removeNonCoding(200);
		refseqGenes.removeNonCoding(200);

		
		PeakCollection consVertebrate = PeakCollection.readConservedSegments("zf/dr7.most_conserved.txt.gz", 5);

		PeakCollection[] consPeaks = new PeakCollection[3];

		consPeaks[0] = new PeakCollection(H3K4me324hHQ.getOverlappingPeaks(consVertebrate, 0.01f, PeakCollection.PeakOverlapType.REGION_OVERLAP)[0]);
		// Multiplying by 100.0f first forces float division, so 1,200 of 4,800 prints 25.0 rather
		// than 0. An empty collection gives NaN instead of an exception.
		System.out.println(String.format("%,d",consPeaks[0].getPeakCount()) + "/" + H3K4me324hHQ.getPeakCount() + " (" + (100.0f * consPeaks[0].getPeakCount() / H3K4me324hHQ.getPeakCount()) + ") are conserved" );
		consPeaks[1] = new PeakCollection(H3K4me372hHQ.getOverlappingPeaks(consVertebrate, 0.01f, PeakCollection.PeakOverlapType.REGION_OVERLAP)[0]);
		System.out.println(String.format("%,d",consPeaks[1].getPeakCount()) + "/" + H3K4me372hHQ.getPeakCount() + " (" + (100.0f * consPeaks[1].getPeakCount() / H3K4me372hHQ.getPeakCount()) + ") are conserved" );
		consPeaks[2] = new PeakCollection(H3K4me3AdultHQ.getOverlappingPeaks(consVertebrate, 0.01f, PeakCollection.PeakOverlapType.REGION_OVERLAP)[0]);
		System.out.println(String.format("%,d",consPeaks[2].getPeakCount()) + "/" + H3K4me3AdultHQ.getPeakCount() + " (" + (100.0f * consPeaks[2].getPeakCount() / H3K4me3AdultHQ.getPeakCount()) + ") are conserved" );

	
		System.out.println(String.format("%,d",H3K4me324hHQ.getPeakCount()) + " FDR<0.1 peaks at 24h;");
		System.out.println(String.format("%,d",H3K4me372hHQ.getPeakCount()) + " FDR<0.1 peaks at 72h;");
		System.out.println(String.format("%,d",H3K4me3AdultHQ.getPeakCount()) + " FDR<0.1 peaks in adult;");
		
		// Find the overlaps between the data sets
		double[] overlap = H3K4me324hHQ.computeOverlap(H3K4me372hHQ, 0.1f, PeakCollection.PeakOverlapType.REGION_OVERLAP);
		// Index 0 is read as the shared peak count, and 1 and 2 as fractions of the first and
		// second set. With %3.2f, 0.4567 prints as "45.67".
		System.out.println(String.format("%,d", (int)overlap[0]) + " common peaks between 24h and 72h (" + String.format("%3.2f", 100.0f * overlap[1]) + "% of 24h and " + String.format("%3.2f",100.0f * overlap[2]) + "% of 72h)");
		double[] overlap2 = H3K4me372hHQ.computeOverlap(H3K4me3AdultHQ, 0.1f, PeakCollection.PeakOverlapType.REGION_OVERLAP);
		System.out.println(String.format("%,d", (int)overlap2[0]) + " common peaks between 72h and adult (" + String.format("%3.2f", 100.0f * overlap2[1]) + "% of 72h and " + String.format("%3.2f",100.0f * overlap2[2]) + "% of adult)");

		// Unlike the first method, each stage keeps its own map so that stages can be reported
		// apart.
		Map<Peak, Map<String, Set<LocatedGene>>> peak2geneMap24 = new HashMap<Peak, Map<String, Set<LocatedGene>>>();
		Map<Peak, Map<String, Set<LocatedGene>>> peak2geneMap72 = new HashMap<Peak, Map<String, Set<LocatedGene>>>();
		Map<Peak, Map<String, Set<LocatedGene>>> peak2geneMapAdult = new HashMap<Peak, Map<String, Set<LocatedGene>>>();
		
		// RefSeq and Ensembl hits go into the same per-stage maps under different labels, so each
		// peak keeps both annotations side by side.
		annotatePeaksWithDatabase(refseqGenes, H3K4me324hHQ, peak2geneMap24, distToTSS, "RefSeq");
		annotatePeaksWithDatabase(refseqGenes, H3K4me372hHQ, peak2geneMap72, distToTSS, "RefSeq");
		annotatePeaksWithDatabase(refseqGenes, H3K4me3AdultHQ, peak2geneMapAdult, distToTSS, "RefSeq");
		annotatePeaksWithDatabase(zfGenes, H3K4me324hHQ, peak2geneMap24, distToTSS, "Ensembl");
		annotatePeaksWithDatabase(zfGenes, H3K4me372hHQ, peak2geneMap72, distToTSS, "Ensembl");
		annotatePeaksWithDatabase(zfGenes, H3K4me3AdultHQ, peak2geneMapAdult, distToTSS, "Ensembl");

		LocatedGeneDb knownGenes = zfGenes.getShallowCopy();
		knownGenes.join(refseqGenes);
		

		// Only the 24h map and peaks are passed on for the per-peak statistics.
		analyzePeakStats(peak2geneMap24, H3K4me324hHQ, "zf/zfLincs24.txt", zfGenes, consVertebrate);
		
		return;
		
	}
	
	public void annotateGenesWithPromoters(Map<Peak, Map<String, Set<LocatedGene>>>[] peakMaps, LocatedGeneDb genes, LocatedGeneDb refGenes, LocatedGeneDb extraGenes, int distToTSS) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tType mismatch: cannot convert from Map<String,AbstractList<SortedSet<LocatedGene>>> to Map<String,Set<Set<LocatedGene>>>\n");
	}
	
	
	/**
	 * Each gene is written as name|identifier|gene name followed by ';' with no newline, so the
	 * caller ends the line. Nothing is written when the category is absent.
	 */
	protected void writeIdsForPeakStatFile(BufferedWriter bw, Map<String, Set<LocatedGene>> myMap, String cat, String name) throws IOException {
		if (myMap.containsKey(cat)) { 
			for (LocatedGene ensGene : myMap.get(cat)) {
				bw.write(name + "|" + ensGene.getIdentifier() + "|" + ensGene.getName() + ";");
			}						
		}
	}

	public static enum FlankCriterion {
		DISTANCE,
		CLOSEST,
		FLANKING,
	};

	public static enum RelativeOrientation { 
		DIVERGENT, 
		CONVERGENT,
		TANDEM_UPSTREAM,
		TANDEM_DOWNSTREAM,
		TANDEM,
	};

	public void analyzePeakStats(Map<Peak,Map<String,Set<LocatedGene>>> peakMap,
			PeakCollection peaks, String filename, LocatedGeneDb ensGenes, PeakCollection consVertebrate) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput(filename);
		bw.write("Peak position\tTags\tMACS Score\tMACS FDR\tAnnotation\tAssociated IDs\n");
		Map<String,String> flankGenes = new HashMap<String, String>();

		AbstractList<Peak> nothing = new ArrayList<Peak>();

		// Coding genes
		// ----------------
		
		// TSS of gene in Ensembl
		AbstractList<Peak> ensemblCodingTSS = new ArrayList<Peak>();
		// TSS of a gene from RefSeq
		AbstractList<Peak> refseqCodingTSS = new ArrayList<Peak>();
		
		// Exon of Ensembl Coding Gene
		AbstractList<Peak> ensemblCodingExon = new ArrayList<Peak>();
		// Exon of RefSeq Coding Gene
		AbstractList<Peak> refseqCodingExon = new ArrayList<Peak>();
		
		// TSS of a gene predicted in other species
		AbstractList<Peak> otherCodingTSS = new ArrayList<Peak>();
		// Exon of a gene predicted in other species
		AbstractList<Peak> otherCodingExon = new ArrayList<Peak>();
		// Alternative promoters of known or predicted coding genes
		AbstractList<Peak> altPromoterCoding = new ArrayList<Peak>();
		
		// Known non-coding genes
		// ---------------
		AbstractList<Peak> knownNonCoding = new ArrayList<Peak>();
		
		// Predicted non-coding genes
		// ---------------
		AbstractList<Peak>  predictedNonCoding = new ArrayList<Peak>();
		
		// TSS of a transcript predicted by RNASeq
		AbstractList<Peak>  rnaseqPredicted = new ArrayList<Peak>();
		// TSS of a transcript predicted by ESTs
		AbstractList<Peak>  estPredicted = new ArrayList<Peak>();
		// Exon of a transcript predicted by ESTs or by RNA-Seq
		AbstractList<Peak>  predictedExon = new ArrayList<Peak>();

		int predictedCoding = 0;
		
		int totalPeaks = 0;
		for (String chr : peaks.getChrNames()) {
			for (Long l : peaks.getChrMap(chr).keySet()) {
				long bin = l.longValue();
				for (Peak peak : peaks.getChrMap(chr).get(bin)) {
					totalPeaks++;
					bw.write(peak.getPos().getPositionString() + "\t" + peak.getTags() + "\t" + peak.getScore() + "\t" + peak.getFdr());
					
					if (!peakMap.containsKey(peak)) {
						bw.write("\tNot associated with a transcript");
						nothing.add(peak);
					} else{
						Map<String,Set<LocatedGene>> myMap = peakMap.get(peak);
						// The order of this else-if chain sets priority. A peak matching several
						// keys lands only in the first matching category, so each peak is counted
						// once and the category lists never share a peak. Reordering the branches
						// changes the reported counts.
						if (myMap.containsKey("CodingEnsembl TSS")) {
							bw.write("\tTSS of Ensembl coding gene\t");
							writeIdsForPeakStatFile(bw, myMap, "CodingEnsembl TSS", "Ensembl");
							ensemblCodingTSS.add(peak);
						} else if (myMap.containsKey("CodingRefSeq TSS")) {
							bw.write("\tTSS of a RefSeq coding gene\t");
							writeIdsForPeakStatFile(bw, myMap, "CodingRefSeq TSS", "RefSeq");
							refseqCodingTSS.add(peak);
						} else if (myMap.containsKey("CodingEnsembl Exon")) {
							bw.write("\tExon of an Ensembl coding gene\t");
							writeIdsForPeakStatFile(bw, myMap, "CodingEnsembl Exon", "Ensembl");
							ensemblCodingExon.add(peak);
						} else if (myMap.containsKey("CodingRefSeq Exon") || myMap.containsKey("CodingCodingRNASeq Exon")) {
							bw.write("\tExon of a RefSeq/RNA-Seq coding gene\t");
							writeIdsForPeakStatFile(bw, myMap, "CodingRefSeq Exon", "RefSeq");
							writeIdsForPeakStatFile(bw, myMap, "CodingCodingRNASeq Exon", "RefSeq");
							refseqCodingExon.add(peak);
						} else if (myMap.containsKey("CodingOtherRefSeq TSS") || myMap.containsKey("CodingHumanProteins TSS")) {
							bw.write("\tTSS of a gene predicted in other species\t");
							otherCodingTSS.add(peak);
							writeIdsForPeakStatFile(bw, myMap, "CodingOtherRefSeq TSS","RefSeq");
							writeIdsForPeakStatFile(bw, myMap, "CodingHumanProteins TSS","HumanProtein");
						} else if (myMap.containsKey("CodingOtherRefSeq Exon") || myMap.containsKey("CodingHumanProteins Exon")) {
							bw.write("\tExon of a gene predicted in other species\t");
							otherCodingExon.add(peak);
							writeIdsForPeakStatFile(bw, myMap, "CodingOtherRefSeq Exon", "RefSeq");
							writeIdsForPeakStatFile(bw, myMap, "CodingHumanProteins Exon", "HumanProtein");
						} else if (myMap.containsKey("NonCodingRefSeq TSS") || myMap.containsKey("NonCodingEnsembl TSS")) {
							bw.write("\tExon of known noncoding gene\t");
							writeIdsForPeakStatFile(bw, myMap, "NonCodingEnsembl TSS", "Ensembl");
							writeIdsForPeakStatFile(bw, myMap, "NonCodingRefSeq TSS", "RefSeq");
							knownNonCoding.add(peak);
						} else if (myMap.containsKey("NonCodingEnsembl Exon") || myMap.containsKey("NonCodingRefSeq Exon")) {
							bw.write("\tExon of known noncoding gene\t");
							writeIdsForPeakStatFile(bw, myMap, "NonCodingEnsembl TSS", "Ensembl");
							writeIdsForPeakStatFile(bw, myMap, "NonCodingRefSeq TSS", "RefSeq");
							knownNonCoding.add(peak);
						} else if (myMap.containsKey("CodingCodingRNASeq TSS") || myMap.containsKey("NonCodingCodingESTs TSS") || myMap.containsKey("NonCodingNonCodingESTs TSS")) {
							bw.write("\tNovel promoter of a known or predicted protein coding gene (predicted based on RNASeq gene or EST cluster)\t");
							writeIdsForPeakStatFile(bw, myMap, "CodingCodingRNASeq TSS", "RNASeq");
							writeIdsForPeakStatFile(bw, myMap, "NonCodingCodingESTs TSS", "ESTs");
							writeIdsForPeakStatFile(bw, myMap, "NonCodingNonCodingESTs TSS", "ESTs");
							altPromoterCoding.add(peak);
						} else if (myMap.containsKey("NonCodingOtherRefSeq TSS")) {
							bw.write("\tTSS of a predicted noncoding gene\t");
							writeIdsForPeakStatFile(bw, myMap, "NonCodingRNASeqCoding", "RNASeq");
							predictedNonCoding.add(peak);
						} else if (myMap.containsKey("CodingNonCodingRNASeq TSS") || myMap.containsKey("NonCodingOtherRefSeq Exon") || myMap.containsKey("CodingNonCodingRNASeq Exon")) {
							bw.write("\tTSS or Exon of a predicted noncoding gene\t");
							writeIdsForPeakStatFile(bw, myMap, "NonCodingRNASeqCoding", "RNASeq");
							writeIdsForPeakStatFile(bw, myMap, "NonCodingOtherRefSeq", "RefSeq");
							writeIdsForPeakStatFile(bw, myMap, "CodingNonCodingRNASeq", "RNASeq");
							predictedNonCoding.add(peak);
						} else if (myMap.containsKey("CodingUnknownRNASeq TSS") || myMap.containsKey("NonCodingUnknownRNASeq TSS") || myMap.containsKey("NonCodingRNASeq TSS")) {
							bw.write("\tTSS of a transcript predicted by RNA-Seq\t");
							writeIdsForPeakStatFile(bw, myMap, "CodingUnknownRNASeq TSS", "RNASeq");
							writeIdsForPeakStatFile(bw, myMap, "NonCodingUnknownRNASeq TSS", "RNASeq");
							rnaseqPredicted.add(peak);
						} else if (myMap.containsKey("CodingmRNA TSS") || myMap.containsKey("NonCodingUnknownESTs TSS")) {
							bw.write("\tTSS of a transcript predicted by ESTs\t");
							writeIdsForPeakStatFile(bw, myMap, "NonCodingUnknownESTs TSS", "ESTs");
							writeIdsForPeakStatFile(bw, myMap, "CodingmRNA TSS", "mRNA");
							estPredicted.add(peak);
						} else if (myMap.containsKey("CodingmRNA Exon") || myMap.containsKey("NonCodingUnknownESTs Exon") || myMap.containsKey("CodingUnknownRNASeq Exon") || myMap.containsKey("NonCodingUnknownRNASeq Exon") || myMap.containsKey("NonCodingRNASeq Exon")) {
							bw.write("\tExon of a transcript predicted by ESTs or RNA-Seq\t");
							writeIdsForPeakStatFile(bw, myMap, "CodingmRNA Exon", "mRNA");
							writeIdsForPeakStatFile(bw, myMap, "NonCodingUnknownESTs Exon", "ESTs");
							writeIdsForPeakStatFile(bw, myMap, "CodingUnknownRNASeq Exon", "RNASeq");
							writeIdsForPeakStatFile(bw, myMap, "NonCodingUnknownRNASeq Exon", "RNASeq");
							predictedExon.add(peak);
						} else {
							// A peak whose map matches none of the keys is printed to stderr and
							// counted in no category, yet its row is still written, holding only
							// position, tags, score and FDR.
							System.err.println(myMap);
						}
					}
					bw.write("\n");
				}
			}
		}
		System.out.println(totalPeaks);

		OutputUtilities.writeConversionMap(flankGenes, filename + ".flankingGenes.txt");
		
		// Every category's percentage is taken over all peaks in the collection, not over the
		// annotated ones.
		reportPeakPositionStats("Ensembl/RefSeq coding TSS", CollectionUtil.getUnion(ensemblCodingTSS, refseqCodingTSS), peaks.getPeakCount(), consVertebrate);
		reportPeakPositionStats("Ensembl/RefSeq coding exon", CollectionUtil.getUnion(ensemblCodingExon, refseqCodingExon), peaks.getPeakCount(), consVertebrate);
		reportPeakPositionStats("Known or predicted by homology non-coding", CollectionUtil.getUnion(knownNonCoding, predictedNonCoding), peaks.getPeakCount(), consVertebrate);
		reportPeakPositionStats("Alternative promoter of known protein-coding", altPromoterCoding, peaks.getPeakCount(), consVertebrate);
		reportPeakPositionStats("TSS of a gene predicted by homology", otherCodingTSS, peaks.getPeakCount(), consVertebrate);
		reportPeakPositionStats("Exon of a predicted gene", CollectionUtil.getUnion(otherCodingExon, predictedExon), peaks.getPeakCount(), consVertebrate);
		reportPeakPositionStats("TSS of a predicted transcript", CollectionUtil.getUnion(estPredicted, rnaseqPredicted), peaks.getPeakCount(), consVertebrate);
		reportPeakPositionStats("Not associated with a transcript", nothing, peaks.getPeakCount(), consVertebrate);
		
		bw.close();
	}
	
	protected void reportPeakPositionStats(String name, Collection<Peak> peaks, int totalCount, PeakCollection consVertebrate) {
		PeakCollection peakCol = new PeakCollection(peaks);
		Set<Peak> consPeaks = peakCol.getOverlappingPeaks(consVertebrate, 0.01, PeakCollection.PeakOverlapType.REGION_OVERLAP)[0];
		// Both percentages use float division, so a zero denominator prints NaN or Infinity rather
		// than throwing. Example: 25 of 200 peaks prints "12.50".
		System.out.println(name + "\t" + peaks.size() + "\t" + String.format("%3.2f", (float)100*peaks.size()/(float)totalCount)
				+ "\t" + PeakUtilities.getAverageValue(peaks, Peak.PeakValue.SCORE) +
				"\t" + PeakUtilities.getAverageValue(peaks, Peak.PeakValue.LENGTH) + 
				"\t" + consPeaks.size() +
				"\t" + ((float)100*consPeaks.size()/(float)peakCol.getPeakCount()));
	}

	/**
	 * Collects genes on ref's chromosome closer than maxDist. DISTANCE keeps all of them, CLOSEST
	 * the single nearest, and FLANKING the nearest before (slot 0) and after (slot 1) ref. Results
	 * are appended to out and flankRelPos at matching indices.
	 */
	public static void findClosestGenes(LocatedGeneDb ensGenes, LocatedGene ref, long maxDist, AbstractList<LocatedGene> out, AbstractList<RelativePosition> flankRelPos, FlankCriterion crit, boolean distFromTSS, boolean allowOverlaps) {
		GenePositionInfo pos = ref.getPosition();
		// Starting at Long.MAX_VALUE lets the first candidate under maxDist always win its slot.
		long[] maxDists = new long[] { Long.MAX_VALUE, Long.MAX_VALUE };
		Map<LocatedGene,RelativePosition> outToAdd = new HashMap<LocatedGene, AnalyzeChromatinMarks.RelativePosition>();
		LocatedGene[] curFlank = new LocatedGene[2];
		
		for (LocatedGene ensGene : ensGenes.getGenesByChr(pos.getChromosome())) {
			// Get gene's orientation
			// Compute distance
			// If better than the best you've seen, record as best
			
			// Overlapping genes get distance 0 when allowed, and are skipped otherwise.
			long dist = -1;
			// Overlapping genes keep ind 0, so under FLANKING they compete for the "before" slot.
			int ind = 0;
			// Any gene overlapping ref, ref itself included if it is in the db, is skipped unless
			// allowOverlaps is set.
			if (pos.getOverlap(ensGene.getPosition()) > 0) { 
				if (allowOverlaps) {
					dist = 0;
				}  else {
					continue;
				}
			}else {
				// Distance from the nearer end of ref to the gene's 5' end. Example: ref 1000-2000
				// and 5' end at 2500 give 500.
				if (distFromTSS) dist = Math.min(Math.abs(pos.getStart() - ensGene.get5End()), Math.abs(pos.getEnd() - ensGene.get5End()));
				if (ensGene.getEnd() < pos.getStart()) { // gene lies before the reference
					// Edge-to-edge gap. Example: ref starting at 5000 and gene ending at 4200 give
					// 800.
					if (!distFromTSS) dist = pos.getStart() - ensGene.getEnd();
					ind = 0;
				} else if (ensGene.getStart() > pos.getEnd()) { // gene lies after the reference
					if (!distFromTSS) dist = ensGene.getStart() - pos.getEnd() ;
					ind = 1;
				}
			}
			RelativeOrientation relOrient = null;
			// Orientation is judged against ref's strand and by whether the gene starts after ref,
			// so the labels flip for a '-' strand ref.
			if (ensGene.getOrientation() == pos.getOrientation()) {
				if (ensGene.getStart() > pos.getStart()) 
					relOrient = pos.getOrientation() == '+' ? RelativeOrientation.TANDEM_UPSTREAM : RelativeOrientation.TANDEM_DOWNSTREAM;
				else 
					relOrient = pos.getOrientation() == '+' ? RelativeOrientation.TANDEM_DOWNSTREAM : RelativeOrientation.TANDEM_UPSTREAM;
			} else {
				if (ensGene.getStart() > pos.getStart()) {
					relOrient = pos.getOrientation() == '+' ? RelativeOrientation.CONVERGENT : RelativeOrientation.DIVERGENT;
				} else {
					relOrient = pos.getOrientation() == '+' ? RelativeOrientation.DIVERGENT : RelativeOrientation.CONVERGENT;
				}
			}
			RelativePosition relPos = new RelativePosition(relOrient, 0, dist);
			// The comparison is strict, so on equal distance CLOSEST and FLANKING keep the gene
			// seen first.
			if (dist < maxDist && (crit.equals(FlankCriterion.DISTANCE) || 
					(crit.equals(FlankCriterion.CLOSEST) && dist < maxDists[0]) || 
					(crit.equals(FlankCriterion.FLANKING) && dist < maxDists[ind]))) {
				
				
				switch (crit) {
				case DISTANCE:
					// Check how many genes there are between you and the gene
					int nBetween = 0;
						// Counts genes lying wholly between the two start coordinates. Genes
						// sharing the candidate's name or description are skipped, so they are not
						// counted as separate genes.
						for (LocatedGene thirdGene : ensGenes.getGenesByChr(pos.getChromosome())) { 
							if (ensGene == thirdGene || ensGene.getName().equals(thirdGene.getName()) || ensGene.getDescription().equals(thirdGene.getDescription()) ) continue;
							if (ensGene == ref || ensGene.getName().equals(ref.getName()) || ensGene.getDescription().equals(ref.getDescription())) continue;
							if (thirdGene.getStart() < Math.min(pos.getStart(), ensGene.getStart()) ||
									thirdGene.getEnd() > Math.max(pos.getStart(), ensGene.getStart()))
								continue;
							nBetween++;					
						}
					// distGenes is filled only under DISTANCE. Other criteria keep the value given
					// at construction.
					relPos.distGenes = nBetween;
					outToAdd.put(ensGene, relPos);
					break;
					
				case CLOSEST:
					// Clear old genes and add the new gene
					outToAdd.clear();
					outToAdd.put(ensGene, relPos);
					maxDists[0] = dist;
					break;
				case FLANKING:
					// A closer gene on the same side replaces the previous one in the result.
					if (curFlank[ind] != null) { // remove old gene
						outToAdd.remove(curFlank[ind]);							
					} 
					curFlank[ind] = ensGene;
					outToAdd.put(ensGene, relPos);
					maxDists[ind] = dist;
					break;
				}
			}
		}
		
		// HashMap iteration order is unspecified, so out is not sorted by distance. Only the index
		// pairing with flankRelPos holds.
		for (LocatedGene toAdd : outToAdd.keySet()) {
			out.add(toAdd);
			flankRelPos.add(outToAdd.get(toAdd));
		}
	}
	
	/**
	 * A peak may be added to both maps. A null map skips that kind of annotation.
	 */
	public void annotatePeaks (PeakCollection peaks, LocatedGeneDb refseqDB, long minTSSDist, Map<Peak,Set<LocatedGene>>tssGenes, Map<Peak,Set<LocatedGene>> exonGenes) {
		for (String chr : peaks.getChrNames()) {
			Map<Long, AbstractList<Peak>> chrMap = peaks.getChrMap(chr);
			for (LocatedGene gene : refseqDB.getGenesByChr(chr)) {
				// Bins are 1,000,000 bp wide. Example: a gene at 2,400,000-3,100,000 covers bins
				// 2-3, and the loop scans bins 1-4.
				long startBin = gene.getStart()/1000000;
				long endBin = gene.getEnd()/1000000;
				
				// The TSS is the start on '+' and the end on any other strand.
				long tss = gene.getOrientation() == '+' ? gene.getStart() : gene.getEnd();
				
				// Scan the gene's bins plus one neighbouring bin on each side
				for (long bin = startBin - 1; bin <= endBin + 1; bin++) {
					AbstractList<Peak> list = chrMap.get(bin);
					if (list != null) {
						for (Peak peak : list) {
							// The peak end is exclusive here.
							boolean containsTSS = tss >= peak.getStart() && tss < peak.getEnd();
							// Measured to the nearer peak edge, strictly below minTSSDist.
							boolean closeToTSS = Math.min(Math.abs(peak.getStart() - tss), Math.abs(peak.getEnd() - tss)) < minTSSDist; 
							if (containsTSS || closeToTSS) {							
								if (tssGenes != null) {
									CollectionUtil.addToMultiMap(peak, gene, tssGenes);
								}
							}
							if (gene.getExonOverlap(peak.getStart(), peak.getEnd()) > 0) {
								if (exonGenes != null) {
									CollectionUtil.addToMultiMap(peak, gene, exonGenes);
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Labels each RNA-seq gene by same-strand known genes whose exons overlap it. Any coding match
	 * makes it CODING, only non-coding matches make it NONCODING, and no match leaves it UNKNOWN.
	 */
	public LocatedGeneDb[] annotateRNASeqGenes(Species species, LocatedGeneDb[] knownGeneDBs, LocatedGeneDb rnaSeqGenes) {
		final int UNKNOWN = 0, CODING = 1, NONCODING = 2;
		LocatedGeneDb coding = new LocatedGeneDb(species);
		LocatedGeneDb noncoding = new LocatedGeneDb(species);
		LocatedGeneDb unknown = new LocatedGeneDb(species);
		
		for (String chr : rnaSeqGenes.getChrNames()) {
			for (LocatedGene gene : rnaSeqGenes.getGenesByChr(chr)) {
				int cat = UNKNOWN;
				SEARCH: for (LocatedGeneDb knownGeneDB : knownGeneDBs) {
					for (LocatedGene knownGene : knownGeneDB.getGenesByChr(chr)) {
						if (knownGene.getPosition().getOverlap(gene.getPosition()) > 0 &&
								knownGene.getOrientation() == gene.getOrientation()) {
							if (knownGene.getExonOverlap(gene) > 0) {
								// A positive CDS span marks a known gene as coding. A first coding
								// hit ends the search across all databases.
								if (knownGene.getCdsEnd() - knownGene.getCdsStart() > 0) {
									cat = CODING;
									break SEARCH;
								} else if (cat == UNKNOWN) {
									cat = NONCODING;
								}
							}
						}
					}
				}				
				
				switch (cat) {
				case CODING: coding.addGene(chr, gene.getIdentifier(), gene.getStart(), gene.getEnd(), gene.getOrientation(), gene.getName(), gene.getDescription(), gene.getCdsStart(), gene.getCdsEnd(), gene.getExons(), gene.getProps()); break;
				case NONCODING: noncoding.addGene(chr, gene.getIdentifier(), gene.getStart(), gene.getEnd(), gene.getOrientation(), gene.getName(), gene.getDescription(), gene.getCdsStart(), gene.getCdsEnd(), gene.getExons(), gene.getProps()); break;
				case UNKNOWN: unknown.addGene(chr, gene.getIdentifier(), gene.getStart(), gene.getEnd(), gene.getOrientation(), gene.getName(), gene.getDescription(), gene.getCdsStart(), gene.getCdsEnd(), gene.getExons(), gene.getProps()); break;
				}
			}
		}
		
		// Callers rely on this order: coding, noncoding, unknown.
		return new LocatedGeneDb[]{coding, noncoding, unknown};
	}

	public  void chainESTs(LocatedGeneDb ests, Map<String, AbstractList<Set<LocatedGene>>> clusters, LocatedGeneDb[] knownGeneDBs) throws IOException	{		

		int totalClusters = 0, totalCoding=0, totalNonCoding=0,totalUnknown=0;
		BufferedWriter bw = OutputUtilities.openOutput("zf/est_clusters.txt");

		for (String chr: ests.getChrNames())	{
			ArrayList<Set<LocatedGene>> myList = new ArrayList<Set<LocatedGene>>();
			ArrayList<long[]> boundsList = new ArrayList<long[]>(); 
			ArrayList<Character>strandList = new ArrayList<Character>();
			clusters.put(chr, myList);
			// Clustering is greedy. An EST joins the first cluster whose span it overlaps and that
			// has a same-strand member sharing exon sequence. Clusters are never merged later, so
			// the result depends on the order of getGenesByChr.
			for (LocatedGene est1: ests.getGenesByChr(chr))	{
				boolean isFounder=true;
				for (int k=0; k<myList.size(); k++)	{
					long[] bounds = boundsList.get(k);
					if (est1.getPosition().getOverlap(bounds[0], bounds[1])>0)	{

						for (LocatedGene est2: myList.get(k))	{						
							if ((est1.getOrientation()==est2.getOrientation()) && (est1.getExonOverlap(est2)>0))	{
								isFounder=false;
								myList.get(k).add(est1);
								// The cluster span only ever widens. The loop breaks right after
								// this, so the stale bounds array is not read again.
								boundsList.set(k, new long[] {Math.min(bounds[0], est1.getStart()), Math.max(bounds[1], est1.getEnd())});
								break;
							}
						}
					}
					if (!isFounder)
						break;
				}
				if (isFounder)	{
					// All members share the founder's strand, which is why strandList stores only
					// the founder's orientation.
					TreeSet<LocatedGene> cluster = new TreeSet<LocatedGene>();
					cluster.add(est1);
					myList.add(cluster);
					strandList.add(est1.getOrientation());
					boundsList.add(new long[] {est1.getStart(), est1.getEnd()});		
				}
			}		
			totalClusters+=myList.size();
			for (int k=0; k<myList.size(); k++)	{
				// 0 = unknown, 1 = overlaps a coding gene, 2 = overlaps only non-coding genes
				int cat=0;
				for (LocatedGene est1: myList.get(k))	{
					for (LocatedGeneDb knownGeneDB: knownGeneDBs)	{
						for (LocatedGene knownGene: knownGeneDB.getGenesByChr(chr)) {
							if ((knownGene.getPosition().getOverlap(est1.getPosition())>0) && (knownGene.getOrientation()==est1.getOrientation()) && (knownGene.getExonOverlap(est1)>0)) {
								// A zero-length CDS marks a non-coding gene. Coding wins over
								// non-coding, and 2 is set only while cat is still 0.
								if (knownGene.getCdsEnd()-knownGene.getCdsStart() > 0) {
									cat = 1;
									break;
								} else if (cat==0)
									cat=2;

							}
						}
						if (cat==1)
							break;
					}
					if (cat==1)
						break;
				}
				bw.write(chr + "\t" + boundsList.get(k)[0] + "\t" + boundsList.get(k)[1] + "\t" + strandList.get(k));
				switch (cat) {
				case 0:
					bw.write("\tUnknown");
					totalUnknown++;
					break;
				case 1:
					bw.write("\tCoding");
					totalCoding++;
					break;
				case 2:
					bw.write("\tNon-coding");
					totalNonCoding++;
					break;
				} 
				for (LocatedGene gene: myList.get(k)) {
					bw.write("\t" + gene.getIdentifier());
				}	
				bw.write("\n");
			}
		}
		bw.close();

		System.out.println("Grouped " + ests.size() + " into "  + totalClusters + " clusters");
		System.out.println(totalCoding + " clusters overlap protein-coding genes");
		System.out.println(totalNonCoding + " clusters overlap non-coding genes");
		System.out.println(totalUnknown + " clusters are unknown");
	}

	public  Map<String, Set<LocatedGene>> filterByInclusion(LocatedGeneDb zfGenes, LocatedGeneDb otherGenes	)	 {

		Map<String, Set<LocatedGene>> outMap = new HashMap<String, Set<LocatedGene>>();			
		for(String chr: otherGenes.getChrNames()) {
			Set<LocatedGene> toCheck = new HashSet<LocatedGene>(); 
			for (LocatedGene gene: otherGenes.getGenesByChr(chr)) {
				boolean filtOut = false;
				for (LocatedGene zfGene: zfGenes.getGenesByChr(chr)) {
					// Containment includes equal endpoints; the gene is dropped if any single zf
					// gene spans it, and the output keys come only from otherGenes' chromosomes.
					if ((gene.getStart() >=zfGene.getStart()) && (gene.getEnd()<=zfGene.getEnd())  ) {
						filtOut = true;
						break;
					}
				}
				if (!filtOut)
					toCheck.add(gene);
			}
			outMap.put(chr, toCheck);
		}
		return outMap;
	}
	
	public  void analyzeH3K36me3Distribution() throws IOException	{
		PeakCollection H3K4me372hHQ = PeakCollection.readMACS("W:\\user\\zf\\datasets\\H3K4_72h_peaks.txt", 0.05, null, true);
		analyzeH3K36me3Distribution(7, H3K4me372hHQ);
	}
	
	public  void analyzeH3K36me3Distribution(int col, PeakCollection h3k4) throws IOException	{

			LocatedGeneDb zfGenes= LocatedGeneDb.generateDb(zf, "zf/dr6.refseq_genes.newUTRs.txt");
			LocatedGeneDb otherGenes= LocatedGeneDb.generateDb(zf, "zf/dr6.other_refseq.txt");
			LocatedGeneDb ensGenes= LocatedGeneDb.generateDb(zf, "zf/dr6.ens_genes.txt");
			Set<LocatedGene> genesWith24hTSS = new HashSet<LocatedGene>();
			Map<String, Map<Long, Integer>> counts = new HashMap<String, Map<Long, Integer>>();
			BufferedReader br = OutputUtilities.openInput("zf/h3k36bins.txt");
			// The first line is discarded as a header, because the loop reads the next line before
			// it parses anything.
			String line = br.readLine();
			Map<Integer, Integer> otherBinCounts = new TreeMap<Integer, Integer>();
			Map<Integer, Integer> h3k4GeneBinCounts = new TreeMap<Integer, Integer>();
			Map<Integer, Integer> otherGeneBinCounts = new TreeMap<Integer, Integer>();

			// The buffer holds 8 tokens, so col must be below 8.
			String [] toks = new String [8];
			int count, totalOtherGene=0, totalH3K4gene=0, totalOther=0;
			Map<String, Set<LocatedGene>> otherGenesToCheck = filterByInclusion(zfGenes, otherGenes);
			Map<String, Set<LocatedGene>> ensGenesMap = filterByInclusion(zfGenes, ensGenes);
			for (String chr : ensGenesMap.keySet()) {
				// This merges the Ensembl leftovers into the sets built above, changing them in
				// place.
				if (!otherGenesToCheck.containsKey(chr))
					otherGenesToCheck.put(chr, ensGenesMap.get(chr));
				else
					otherGenesToCheck.get(chr).addAll(ensGenesMap.get(chr));
			}
			int lcount=0;
			while (line!=null)	{
				line =br.readLine();
				if (line==null)
					break;
				if  (lcount++ %100000 ==0)
					System.out.println(lcount);
				Strings.splitIntoBuffer(line, "\t", toks);
				if (toks[2].equals("-"))
					continue;
				String chr = toks[1];
				boolean isInOtherGene =false;
				boolean isInH3K4me3Gene =false;
				boolean isBoundary =false;
				long bin = Long.parseLong(toks[3]);
				if (!counts.containsKey(chr))
					counts.put(chr, new TreeMap<Long, Integer>());
				count = Integer.parseInt(toks[col]);
				counts.get(chr).put(bin, count);




				for (LocatedGene gene: zfGenes.getGenesByChr(chr)) {
					long realStart = gene.getOrientation()=='+'? gene.getStart()-1000 : gene.getStart()-3000;
					long realEnd = gene.getOrientation()=='+'? gene.getStart()+3000 : gene.getEnd()+1000;
					// Bins are taken as 1000 bp wide, starting at bin. Example: a plus-strand gene
					// starting at 10000 has the window [9000,13000); bins 9000 to 11000 lie fully
					// inside, while bin 12000 ends exactly at 13000, fails the strict < and is
					// counted as boundary.
					if ((bin>=realStart) && (bin+1000 <realEnd)) {
						if (genesWith24hTSS.contains(gene))
							isInH3K4me3Gene = true;
						else
							isInOtherGene = true;
					}
					else if (((bin+1000 >realStart) && (bin+1000 <realEnd)) || ((bin >realStart) && (bin <realEnd))){
						isBoundary = true;
						// A bin that only partly overlaps a window is excluded from every
						// category; full containment does not stop the scan, so a later partial
						// overlap still makes the bin a boundary.
						break;
					}

				}
				// Other-RefSeq and Ensembl windows are checked only for bins outside every zf gene
				// window, and any overlap with them, full or partial, removes the bin from the
				// background counts.
				if ((!isBoundary) && (!isInH3K4me3Gene) && (!isInOtherGene)) {
					if (otherGenesToCheck.containsKey(chr))	{
						for (LocatedGene otherGene: otherGenesToCheck.get(chr)) {
							long realStart = otherGene.getOrientation()=='+'? otherGene.getStart()-1000 : otherGene.getStart()-3000;
							long realEnd = otherGene.getOrientation()=='+'? otherGene.getStart()+3000 : otherGene.getEnd()+1000;
							if ((bin>=realStart) && (bin+1000 <realEnd)) {
								isBoundary = true;
								break;
							}
							else if (((bin+1000 >realStart) && (bin+1000 <realEnd)) || ((bin >realStart) && (bin <realEnd))){
								isBoundary = true;
								break;
							}
						}
					}
				}
				// Counts are capped, so the key 50 stands for 50 or more reads.
				if (count>=50)
					count=50;
				if (isInH3K4me3Gene) {
					CollectionUtil.incCountMap(h3k4GeneBinCounts, count);
					totalH3K4gene++;
				} else if (isInOtherGene) {
					CollectionUtil.incCountMap(otherGeneBinCounts, count);
					totalOtherGene++;			
				} else if (!isBoundary) {
					CollectionUtil.incCountMap(otherBinCounts, count);
					totalOther++;
				}
			}
			System.out.println("Expressed gene bins");
			for (int count2: h3k4GeneBinCounts.keySet()) {
				System.out.println(count2+"\t"+ h3k4GeneBinCounts.get(count2)+"\t"+100f*h3k4GeneBinCounts.get(count2)/totalH3K4gene);
			}
			System.out.println("Other gene bins");
			for (int count2: otherGeneBinCounts.keySet()) {
				System.out.println(count2+"\t"+otherGeneBinCounts.get(count2)+"\t"+100f*otherGeneBinCounts.get(count2)/totalOtherGene);
			}
			System.out.println("Other bins");
			for (int count2: otherBinCounts.keySet()) {
				System.out.println(count2+"\t"+otherBinCounts.get(count2)+"\t"+ 100f*otherBinCounts.get(count2)/totalOther);
			}
	}
	

	
	public void prepareFileWithNewUTRs() throws IOException	 {
		LocatedGeneDb genes = LocatedGeneDb.generateDb(zf, "W:\\user\\zf\\annotations\\dr6.ens59_full.txt");
		String [][]newUTRs	= OutputUtilities.readStringTable("W:\\user\\zf\\datasets\\newUTRs.all.txt", false);
		Map<String, String[]> entry2newUTR = new HashMap<String, String[]>();
		for (String[] line: newUTRs) {
			entry2newUTR.put(line[0], line);
		}
		LocatedGeneDb newDB = new LocatedGeneDb(zf);
		for(String chr: genes.getChrNames()) {
			for (LocatedGene entry: genes.getGenesByChr(chr)) {
				// Entries flagged "1" are left out of the new database.
				if ((entry.getProps().containsKey("Flagged")) && ("1".equals(entry.getProp("Flagged"))))
					continue;
				String[] utrToks = entry2newUTR.get(entry.getIdentifier());
				// Entries without a new UTR end are copied unchanged.
				if (utrToks==null || utrToks[5].equals("No end found")) {
					newDB.addGene(chr,entry.getIdentifier(), entry.getStart(),entry.getEnd(),
							entry.getOrientation(),
							entry.getName(),entry.getDescription(),
							entry.getCdsStart(),entry.getCdsEnd(),
							entry.getExons(),entry.getProps());
					continue;
				}
				long newUTREnd = Long.parseLong(utrToks[5]);
				AbstractList<long[]> newExons = new ArrayList<long[]>();
				// Exons are taken as sorted by coordinate: on plus strand the new end replaces the
				// last exon's end and the gene end, and on minus strand it replaces the first
				// exon's start and the gene start. At least one exon is required.
				if (entry.getOrientation()=='+') {
					for (long[] exon: entry.getExons().subList(0, entry.getExons().size()-1)) {
						newExons.add(exon);
					}
					newExons.add(new long[] {entry.getExons().get(entry.getExons().size()-1)[0], newUTREnd});
				} else {
					newExons.add(new long[] {newUTREnd, entry.getExons().get(0)[1]});
					for (long[] exon: entry.getExons().subList(1, entry.getExons().size()))
						newExons.add(exon);
				}
				if (entry.getOrientation()=='+') {
					newDB.addGene(chr,entry.getIdentifier(), entry.getStart(),newUTREnd,
							entry.getOrientation(),
							entry.getName(),entry.getDescription(),
							entry.getCdsStart(),entry.getCdsEnd(),
							newExons,entry.getProps());
				} else {
					newDB.addGene(chr,entry.getIdentifier(), newUTREnd,entry.getEnd(),
							entry.getOrientation(),
							entry.getName(),entry.getDescription(),
							entry.getCdsStart(),entry.getCdsEnd(),
							newExons,entry.getProps());
				}
			}
		}
		newDB.writeTabDelimited("W:\\user\\zf\\annotations\\dr6.ens59_full.newUTRs.txt");
		System.out.println(newDB.size() + " entries in new DB");
	}
	
	public  void splitFastaFilesForCPC() throws IOException {
		splitFastaFiles("W:\\user\\zf\\domains\\dr7.finalLincs.bin", "W:\\user\\zf\\sequence\\dr7.finalLincs", "/home/user/lab6/user/zf/sequence/dr7.finalLincs", "linc");
	}
	
	public  void splitFastaFile(String filename) throws IOException {
			BufferedWriter bwComm = OutputUtilities.openOutput(filename+"ToNib.csh");

			BufferedReader br = OutputUtilities.openInput(filename);
			String line = br.readLine();
			BufferedWriter bw=null;
			while (line!=null)	{
				// The first line must be a header and no line may be empty; each header opens a
				// new file named after the header text, plus a faToNib command for it.
				if (line.charAt(0)=='>') {
					if (bw!=null)
						bw.close();
					bw = OutputUtilities.openOutput(line.substring(1)+".fa");
					bwComm.write("faToNib " + line.substring(1) + ".fa " +line.substring(1)+".nib\n");
				}
				bw.write(line+"\n");
				line = br.readLine();
			}
			bw.close();
			bwComm.close();
	}
	
	public  void splitFastaFiles(String dbFile, String faFile, String unixFile, String name) throws IOException	{
			TaxonomyUniverse.getZebrafish();
			LocatedGeneDb lincs = LocatedGeneDb.readBinary(dbFile);
			BasicSequenceContainer seqs = new BasicSequenceContainer();
			seqs.readSequences(faFile+".fa", OutputUtilities.CompressionType.UNCOMPRESSED);
			System.out.println("Finished reading " + seqs.size() + " sequences.");
			Map<String, Map<Integer, BufferedWriter>> chrBinToBW = new HashMap<String, Map<Integer, BufferedWriter>>();
			BufferedWriter bwComm = OutputUtilities.openOutput("lincs/cpc_commands.txt");
			Map<String, LocatedGene> loc2gene = new HashMap<String, LocatedGene>();
			for (String id: lincs.getIdentifiers()) {
				LocatedGene linc = lincs.getGeneByID(id);
				// Keys take the form chr:(start+1)-end to match the location text in the sequence
				// headers; for example chr1 with start 999 and end 2000 gives chr1:1000-2000.
				loc2gene.put(linc.getChrName()+":"+ (linc.getStart()+1)+"-"+linc.getEnd(), linc);
			}
			for (BasicSequence seq: seqs.getSequences()) {
				// The location is the value after '=' in the second space-separated header token;
				// sequences with no matching linc are printed to stderr and skipped.
				String [] toks = seq.getHeader().split(" ")[1].split("=");
				if (!loc2gene.containsKey(toks[1])) {
					System.err.println(toks[1]);
					continue;
				}
				LocatedGene linc = loc2gene.get(toks[1]);
				String chr = linc.getChrName();
				
				// one output file per 10 Mb chromosome bin
				int bin = (int)(linc.getStart()/10000000);			
				if (!chrBinToBW.containsKey(chr))
					chrBinToBW.put(chr, new HashMap<Integer, BufferedWriter>());
				// Writers stay open until every sequence is written, one per chromosome and bin.
				BufferedWriter bw = chrBinToBW.get(chr).get(bin);
				if (bw==null) {
					bw = OutputUtilities.openOutput(faFile+"."+chr+"."+bin+".fa");
					chrBinToBW.get(chr).put(bin, bw);
				}	
				bw.write(">"+linc.getIdentifier()+"\n");
				bw.write(seq.getSeq()+"\n");
			}
			for (String chr: chrBinToBW.keySet()) {
				for (int bin: chrBinToBW.get(chr).keySet()) {
					// Each chromosome and bin file gets its own work directory and its own
					// submitted job.
					bwComm.write("mkdir dir"+""+name+"s/"+chr+"."+bin+"\n");
					bwComm.write("bsub -o dir"+""+name+"s/"+chr+"_"+name+".out bin/run_predict_with_filter.sh "+unixFile+"."+chr+"."+bin+".fa out"+name+"."+chr+"."+bin+".txt dir"+name+"s/"+chr+"."+bin+" res_"+name+"."+chr+"."+bin+".txt\n");
					chrBinToBW.get(chr).get(bin).close();
				}
			}
			bwComm.close();
	}

	public static Map<String, AbstractList<LocatedGene>> identifyFlanking(LocatedGeneDb lincDB, LocatedGeneDb ensDB, long maxDist, boolean useGeneIds, FlankCriterion crit, Map<String, AbstractList<RelativePosition>> flankRelPoses, boolean distFromTSS, boolean allowOverlaps, Map<String, String> enst2ensg, Map<String, Set<String>> linc2flanking)  {
		Map<String, AbstractList<LocatedGene>> outFlanking = new HashMap<String, AbstractList<LocatedGene>>();
		int missingFlanking=0;
		for(String chr: lincDB.getChrNames()) {
			for (LocatedGene linc : lincDB.getGenesByChr(chr)) {
				// Flagged lincs are skipped, and a null props map is allowed.
				if ((linc.getProps()!=null) && linc.getProps().containsKey("Flagged") && (linc.getProp("Flagged").equals("1")))
					continue;
				AbstractList<LocatedGene> flankingGenes = new ArrayList<LocatedGene>();
				AbstractList<RelativePosition> flankingRelPoses = new ArrayList<RelativePosition>();
				findClosestGenes(ensDB, linc, maxDist, flankingGenes, flankingRelPoses, crit, distFromTSS, allowOverlaps);
				if ((flankingGenes.isEmpty()) && (ensDB.getGenesByChr(linc.getChrName())!=null) && (!ensDB.getGenesByChr(linc.getChrName()).isEmpty())) {
					findClosestGenes(ensDB, linc, maxDist, flankingGenes, flankingRelPoses, crit, distFromTSS, allowOverlaps);
					missingFlanking++;
				}						
				for (int k=0; k<flankingGenes.size(); k++) {
					LocatedGene flank = flankingGenes.get(k);
					if (linc2flanking!=null)
						CollectionUtil.addToMultiMap(linc.getIdentifier(), useGeneIds ? enst2ensg.get(flank.getIdentifier()) : flank.getIdentifier(), linc2flanking);

					// With useGeneIds, all transcripts of one gene share a key and only the first
					// one seen is kept at index 0; a transcript missing from enst2ensg gives a
					// null key, which HashMap accepts, so unmapped flanks pool together.
					String id = useGeneIds? enst2ensg.get(flank.getIdentifier()) : flank.getIdentifier();

					// Each key's list holds the flanking gene itself at index 0, followed by the
					// lincs it flanks; the matching flankRelPoses list has no entry for index 0,
					// so its element i belongs to list element i+1.
					if (!outFlanking.containsKey(id)) {
						outFlanking.put(id, new ArrayList<LocatedGene>());
						outFlanking.get(id).add(flank);
						flankRelPoses.put(id, new ArrayList<RelativePosition>());
					}
					// A linc is recorded once per key even when several transcripts of the same
					// gene flank it.
					if (!outFlanking.get(id).contains(linc)) {
						outFlanking.get(id).add(linc);
						flankRelPoses.get(id).add(flankingRelPoses.get(k));
					}
				}
			}	
		}		
		return outFlanking;
	}

	/**
	 * TANDEM_IMMEDIATE and TANDEM_DISTANT are pooled categories that analyzeCoExpression fills
	 * from the upstream and downstream entries.
	 */
	public enum RelativeOrientationExtended {
        DIVERGENT_SAME_PROMOTER,
        DIVERGENT_IMMEDIATE,
        CONVERGENT_IMMEDIATE,
        TANDEM_UPSTREAM_IMMEDIATE,
        TANDEM_DOWNSTREAM_IMMEDIATE,
        DIVERGENT_DISTANT,
        CONVERGENT_DISTANT,
        TANDEM_UPSTREAM_DISTANT,
        TANDEM_DOWNSTREAM_DISTANT,
        TANDEM_IMMEDIATE,
        TANDEM_DISTANT
	}

	/**
	 * For each annotation, adds one list per output, with one entry per module in iteration order:
	 * overlap count, -log10 hypergeometric p-value, and enrichment. The outer lists follow the
	 * order of usedAnnotations.
	 */
	public static void computeEnrichmentFactors(Collection<Module> modules,
			Set<String> bgSet, AnnotationDB db, String[] usedAnnotations,
			AbstractList<AbstractList<Integer>> counts,
			AbstractList<AbstractList<Double>> enriches,
			AbstractList<AbstractList<Double>> pvalues)
	{
		// Enrichment is (0.1 + overlap) / (0.1 + expected). With a background of 1000, an
		// annotation of 50 and a module of 20, expected is 1.0, so an overlap of 3 gives 3.1 / 1.1
		// ≈ 2.82. An expected and observed of 0 give 1.
		double pseudo = 0.1d;
		// When the database reports its relevant genes, the background is restricted to them, so
		// genes it cannot annotate do not dilute the expected overlap.
		Set<String> trueBG = bgSet;
		if (db.getDBRelevantGenes() != null)
		{
			trueBG = CollectionUtil.getOverlap(bgSet, db.getDBRelevantGenes());
		}
		for (String annot : usedAnnotations)
		{
			AbstractList<Double> lEnriches = new ArrayList<Double>();
			AbstractList<Double> lPvals = new ArrayList<Double>();
			AbstractList<Integer> lCounts = new ArrayList<Integer>();
			Set<String> annotGenes = new HashSet<String>(db.getAnnotationSet(annot).getGeneIds());
			for (Module m : modules)
			{
				Set<String> set1 = CollectionUtil.getOverlap(trueBG, annotGenes);
				Set<String> set2 = CollectionUtil.getOverlap(trueBG, m.getNodeIdentifiers());
				Set<String> overlap = CollectionUtil.getOverlap(set1, set2);
				double p = TailProbs.probHyperGeometric(trueBG.size(), set1.size(), set2.size(), overlap.size());
				float exp = ((float) set1.size() * set2.size()) / trueBG.size();
				double enrich = (pseudo + overlap.size()) / (pseudo + exp);
				lCounts.add(overlap.size());
				// p = 0.001 is stored as 3; p = 1 as 0.
				lPvals.add(-Math.log(p) / Math.log(10));
				lEnriches.add(enrich);
			}
			counts.add(lCounts);
			enriches.add(lEnriches);
			pvalues.add(lPvals);
		}
	}

	public void analyzeFlankingGenes() throws IOException
	{
		analyzeZFFlankingGenes();
	}

	public void analyzeZFFlankingGenes() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method analyzeFlankingGenes(String, Species, LocatedGeneDb, Map<String,String>, LocatedGeneDb, Map<String,String>, NCBIGeneDB, AnnotationDBManager, int, long) in the type AnalyzeChromatinMarks is not applicable for the arguments (Species, LocatedGeneDb, null, LocatedGeneDb, Map<String,String>, NCBIGeneDB, AnnotationDBManager, int, int)\n");
	}

	public void analyzeMouseFlankingGenes() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method analyzeFlankingGenes(String, Species, LocatedGeneDb, Map<String,String>, LocatedGeneDb, Map<String,String>, NCBIGeneDB, AnnotationDBManager, int, long) in the type AnalyzeChromatinMarks is not applicable for the arguments (Species, LocatedGeneDb, Map<String,String>, LocatedGeneDb, Map<String,String>, NCBIGeneDB, AnnotationDBManager, int, int)\n");
	}

	public void analyzeHumanFlankingGenes() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method analyzeFlankingGenes(String, Species, LocatedGeneDb, Map<String,String>, LocatedGeneDb, Map<String,String>, NCBIGeneDB, AnnotationDBManager, int, long) in the type AnalyzeChromatinMarks is not applicable for the arguments (Species, LocatedGeneDb, Map<String,String>, LocatedGeneDb, Map<String,String>, NCBIGeneDB, AnnotationDBManager, int, int)\n");
	}

	public void analyzeCoExpression(Species species, LocatedGeneDb rnaSeqData, Map<String, String> refSeqIdConv,
			LocatedGeneDb lincs, NCBIGeneDB geneDB) throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method identifyFlanking(LocatedGeneDb, LocatedGeneDb, long, boolean, AnalyzeChromatinMarks.FlankCriterion, Map<String,AbstractList<AnalyzeChromatinMarks.RelativePosition>>, boolean, boolean, Map<String,String>, Map<String,Set<String>>) in the type AnalyzeChromatinMarks is not applicable for the arguments (LocatedGeneDb, LocatedGeneDb, int, boolean, AnalyzeChromatinMarks.FlankCriterion, Map<String,AbstractList<AnalyzeChromatinMarks.RelativePosition>>, boolean, boolean, null)\n\tThe method identifyFlanking(LocatedGeneDb, LocatedGeneDb, long, boolean, AnalyzeChromatinMarks.FlankCriterion, Map<String,AbstractList<AnalyzeChromatinMarks.RelativePosition>>, boolean, boolean, Map<String,String>, Map<String,Set<String>>) in the type AnalyzeChromatinMarks is not applicable for the arguments (LocatedGeneDb, LocatedGeneDb, int, boolean, AnalyzeChromatinMarks.FlankCriterion, Map<String,AbstractList<AnalyzeChromatinMarks.RelativePosition>>, boolean, boolean, null)\n");
	}

	/**
	 * Correlates each protein-coding gene with its flanking lincRNAs, grouped by relative
	 * orientation. With randIters > 0 it instead builds a background from random pairs over
	 * randIters runs. It returns two arrays of length runs, holding each run's mean correlation
	 * over all pairs and over pairs without sequence similarity.
	 */
	public float[][] analyzeCoExpression(LocatedGeneDb lincs, LocatedGeneDb ensGenes, Map<String, AbstractList<LocatedGene>> flanking,
			Map<String, AbstractList<RelativePosition>> flankingRelPos, String annotFile, String corrFile, int randIters, CorrelationType corType,
			Map<String, Set<String>> seqSim) throws IOException {

		// Strict bounds: a correlation counts as positive above 0.5 and negative below -0.5, and
		// values in between count as neither.
		float corrThres = 0.5f;

		Map<String, String[]> domains = new HashMap<String, String[]>();
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("lincs/ensExpTable.txt", expData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		ExtendedDataMatrix lincData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("lincs/lincExpTable.txt", lincData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);

		// LincRNA rows are appended so that one matrix serves both partners of a pair. This must
		// come before standardize so both sets are scaled the same way.
		for (int i = 0; i < lincData.sizeProbes(); ++i){
			expData.addRow(lincData.getProbeId(i), lincData.getSymbol(i), lincData.getDataRow(i));
		}

		Random myRand = new Random();

		standardize(expData);

		BufferedWriter bw = OutputUtilities.openOutput(annotFile);
		BufferedWriter bwCorrs = OutputUtilities.openOutput(corrFile);

		// With randIters of 0 there is a single pass over the real flanking pairs.
		int runs = 1;

		// randIters > 0: each run samples random gene/lincRNA pairs as a background
		if (randIters > 0){
			runs = randIters;
		}

		// TreeMap keys follow enum declaration order, which fixes the printed row order. The
		// combined tandem keys are created up front because the pooling below appends to them even
		// if they never occur as a key themselves.
		Map<RelativeOrientationExtended, AbstractList<Float>> corrs = new TreeMap<RelativeOrientationExtended, AbstractList<Float>>();
		Map<RelativeOrientationExtended, AbstractList<Float>> positiveCounts = new TreeMap<RelativeOrientationExtended, AbstractList<Float>>();
		Map<RelativeOrientationExtended, AbstractList<Float>> negativeCounts = new TreeMap<RelativeOrientationExtended, AbstractList<Float>>();
		Map<RelativeOrientationExtended, AbstractList<Float>> corrsNoSeqSim = new TreeMap<RelativeOrientationExtended, AbstractList<Float>>();
		Map<RelativeOrientationExtended, AbstractList<Float>> positiveCountsNoSeqSim = new TreeMap<RelativeOrientationExtended, AbstractList<Float>>();
		Map<RelativeOrientationExtended, AbstractList<Float>> negativeCountsNoSeqSim = new TreeMap<RelativeOrientationExtended, AbstractList<Float>>();
		for (RelativeOrientationExtended roe : new RelativeOrientationExtended[]{RelativeOrientationExtended.TANDEM_IMMEDIATE,
				RelativeOrientationExtended.TANDEM_DISTANT}){
			corrs.put(roe, new ArrayList<Float>());
			positiveCounts.put(roe, new ArrayList<Float>());
			negativeCounts.put(roe, new ArrayList<Float>());
			corrsNoSeqSim.put(roe, new ArrayList<Float>());
			positiveCountsNoSeqSim.put(roe, new ArrayList<Float>());
			negativeCountsNoSeqSim.put(roe, new ArrayList<Float>());
		}

		// These counters span all runs, but they are printed only when there is a single run.
		int lincRNANoExp = 0;
		int lincRNAExp = 0;

		float[] runCorrs = new float[runs];
		float[] runCorrsNoSeqSim = new float[runs];

		for (int run = 0; run < runs; ++run){

			AbstractList<Float> runAllCorrs = new ArrayList<Float>();
			AbstractList<Float> runAllCorrsNoSeqSim = new ArrayList<Float>();

			SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(expData, corType);
			Map<RelativeOrientationExtended, AbstractList<Float>> runCorrs2 = new TreeMap<RelativeOrientationExtended, AbstractList<Float>>();
			Map<RelativeOrientationExtended, AbstractList<Float>> runCorrsNoSeqSim2 = new TreeMap<RelativeOrientationExtended, AbstractList<Float>>();
			AbstractList<String> ids = new ArrayList<String>(CollectionUtil.getOverlap(expData.getProbeIds(), flanking.keySet()));
			int withExp = 0;
			for (String id : ids)
			{
				if (!expData.getProbeIdsSet().contains(id)) {
					continue;
				}
				++withExp;
				// In random mode the loop variable is replaced by a gene drawn with replacement,
				// so each run samples ids.size() genes.
				if (randIters > 0){
					id = ids.get(myRand.nextInt(ids.size()));
				}
				float[] prof1 = expData.getDataRow(expData.getProbeIndex(id));

				// Flanking lists are offset by one from flankingRelPos: element i pairs with
				// relative position i-1, so element 0 is never used as a partner. In random mode
				// the loop runs once (i = 1).
				for (int i = 1; i < ((randIters > 0) ? 2 : flanking.get(id).size());  ++i){
					String linc = null;
					if (randIters > 0){
						linc = lincData.getProbeId(myRand.nextInt(lincData.sizeProbes()));
					}else{
						linc = flanking.get(id).get(i).getIdentifier();
					}
					// In random mode this label comes from the sampled gene's first real
					// neighbour, so each random lincRNA is filed under a real orientation.
					RelativePosition rp = flankingRelPos.get(id).get(i-1);
					// skip lincRNAs overlapping the gene itself
					if (lincs.getGeneByID(linc).getOverlap(ensGenes.getGeneByID(id).getPosition()) > 0) {
						continue;
					}
					if (!expData.getProbeIdsSet().contains(linc)) {
						lincRNANoExp++;
					} else {
						lincRNAExp++;

						float[] prof2 = expData.getDataRow(expData.getProbeIndex(linc));
						float value = sca.getSimilarity(prof1, prof2);

						runAllCorrs.add(value);
						// Both per-run maps get the key together, so the no-similarity list exists
						// whenever a value is added below.
						if (!runCorrs2.containsKey(rp.getExtended())) {
							runCorrs2.put(rp.getExtended(), new ArrayList<Float>());
							runCorrsNoSeqSim2.put(rp.getExtended(), new ArrayList<Float>());
						}
						runCorrs2.get(rp.getExtended()).add(value);

						boolean seqSimOverlap = false;
						// seqSim is keyed by lincRNA id and lists gene ids similar in sequence. A
						// pair found there is left out of the no-similarity statistics.
						if (seqSim.containsKey(linc) && seqSim.get(linc).contains(id)) {
							seqSimOverlap = true;
						}
						if (!seqSimOverlap) {
							runCorrsNoSeqSim2.get(rp.getExtended()).add(value);
							runAllCorrsNoSeqSim.add(value);
						}

						// Per-pair output is written only in the real pass. In random mode both
						// files are still opened and closed, but stay empty.
						if (randIters == 0) {

							bwCorrs.write(value + "\t" + rp.getExtended() + "\n");
							// The profile written here is the lincRNA's standardized row, not the
							// gene's.
							float[] prof1Full = expData.getDataRow(expData.getProbeIndex(linc));
							bw.write(id + "\t\t" + linc + "\t" + rp.getExtended() + "\t" + rp.distGenes + "\t" + value);
							for (int j = 0; j < prof1Full.length; ++j) {
								bw.write("\t" + prof1Full[j]);
							}

							if (domains.containsKey(linc)) {
								for (int j = 1; j < domains.get(linc).length; ++j) {
									bw.write("\t" + domains.get(linc)[j]);
								}
							}

							bw.write("\n");
						}
					}
				}
			}

			if (randIters == 0) {
				System.out.println(withExp + "/" + ids.size() + " protein coding had expression data");
				System.out.println(lincRNAExp + " lincRNAs with expression data; " + lincRNANoExp + " without");
			}

			for (RelativeOrientationExtended key : runCorrs2.keySet()){
				if (!corrs.containsKey(key)) {
					corrs.put(key, new ArrayList<Float>());
					positiveCounts.put(key, new ArrayList<Float>());
					negativeCounts.put(key, new ArrayList<Float>());
					corrsNoSeqSim.put(key, new ArrayList<Float>());
					positiveCountsNoSeqSim.put(key, new ArrayList<Float>());
					negativeCountsNoSeqSim.put(key, new ArrayList<Float>());
				}
				float avCorr = VecCalc.average(ListCalc.getFloatArr(runCorrs2.get(key)));
				corrs.get(key).add(avCorr);
				int positives = 0;
				int negatives = 0;
				for (float corr : runCorrs2.get(key)){
					if (corr > corrThres){
						++positives;
					}else if (corr < -corrThres){
						++negatives;
					}
				}
				// For example, 3 of 12 pairs above 0.5 gives 0.25 for this run.
				float fracPos = positives / (float) runCorrs2.get(key).size();
				float fracNeg = negatives / (float) runCorrs2.get(key).size();
				positiveCounts.get(key).add(fracPos);
				negativeCounts.get(key).add(fracNeg);


				// tandem upstream/downstream also pooled into the combined tandem categories
				if (key.equals(RelativeOrientationExtended.TANDEM_DOWNSTREAM_IMMEDIATE) || key.equals(RelativeOrientationExtended.TANDEM_UPSTREAM_IMMEDIATE)){
					corrs.get(RelativeOrientationExtended.TANDEM_IMMEDIATE).add(VecCalc.average(ListCalc.getFloatArr(runCorrs2.get(key))));
					positiveCounts.get(RelativeOrientationExtended.TANDEM_IMMEDIATE).add(fracPos);
					negativeCounts.get(RelativeOrientationExtended.TANDEM_IMMEDIATE).add(fracNeg);

				}

				if (key.equals(RelativeOrientationExtended.TANDEM_DOWNSTREAM_DISTANT) || key.equals(RelativeOrientationExtended.TANDEM_UPSTREAM_DISTANT)){
					corrs.get(RelativeOrientationExtended.TANDEM_DISTANT).add(VecCalc.average(ListCalc.getFloatArr(runCorrs2.get(key))));
					positiveCounts.get(RelativeOrientationExtended.TANDEM_DISTANT).add(fracPos);
					negativeCounts.get(RelativeOrientationExtended.TANDEM_DISTANT).add(fracNeg);
				}


				corrsNoSeqSim.get(key).add(VecCalc.average(ListCalc.getFloatArr(runCorrsNoSeqSim2.get(key))));
				int positivesNoSeqSim = 0;
				int negativesNoSeqSim = 0;
				for (float corr : runCorrsNoSeqSim2.get(key)){
					if (corr > corrThres){
						++positivesNoSeqSim;
					}else if (corr < -corrThres){
						++negativesNoSeqSim;
					}
				}
				float fracPosNoSeqSim = positivesNoSeqSim / (float) runCorrsNoSeqSim2.get(key).size();
				float fracNegNoSeqSim = negativesNoSeqSim / (float) runCorrsNoSeqSim2.get(key).size();
				positiveCountsNoSeqSim.get(key).add(positivesNoSeqSim / (float) runCorrs2.get(key).size());
				negativeCountsNoSeqSim.get(key).add(negativesNoSeqSim / (float) runCorrs2.get(key).size());


				if (key.equals(RelativeOrientationExtended.TANDEM_UPSTREAM_IMMEDIATE) || key.equals(RelativeOrientationExtended.TANDEM_DOWNSTREAM_IMMEDIATE)){
					corrsNoSeqSim.get(RelativeOrientationExtended.TANDEM_IMMEDIATE).add(VecCalc.average(ListCalc.getFloatArr(runCorrsNoSeqSim2.get(key))));
					positiveCountsNoSeqSim.get(RelativeOrientationExtended.TANDEM_IMMEDIATE).add(fracPosNoSeqSim);
					negativeCountsNoSeqSim.get(RelativeOrientationExtended.TANDEM_IMMEDIATE).add(fracNegNoSeqSim);

				}

				if (key.equals(RelativeOrientationExtended.TANDEM_UPSTREAM_DISTANT) || key.equals(RelativeOrientationExtended.TANDEM_DOWNSTREAM_DISTANT)){
					corrsNoSeqSim.get(RelativeOrientationExtended.TANDEM_DISTANT).add(VecCalc.average(ListCalc.getFloatArr(runCorrsNoSeqSim2.get(key))));
					positiveCountsNoSeqSim.get(RelativeOrientationExtended.TANDEM_DISTANT).add(fracPosNoSeqSim);
					negativeCountsNoSeqSim.get(RelativeOrientationExtended.TANDEM_DISTANT).add(fracNegNoSeqSim);
				}

			}

			// This is the mean over every pair scored in this run, regardless of orientation.
			runCorrs[run] = ListCalc.average(runAllCorrs);
			runCorrsNoSeqSim[run] = ListCalc.average(runAllCorrsNoSeqSim);
		}
		// per orientation: mean, fractions and distances to the 2.5%/97.5% percentiles over runs
		for (RelativeOrientationExtended key : corrs.keySet())
		{
			// The pre-created combined tandem keys stay empty when no tandem pairs were found, and
			// are skipped.
			if (corrs.get(key).isEmpty()) {
				continue;
			}
			// Sorting lets index (int)(0.025*n) and (int)(0.975*n) act as percentiles. For n =
			// 1000 these are entries 25 and 975; for n = 1 both are entry 0. Positive fractions
			// stay unsorted because only their mean is printed.
			Collections.sort(corrs.get(key));
			Collections.sort(negativeCounts.get(key));
			float av = ListCalc.average(corrs.get(key));
			float fracNeg = ListCalc.average(negativeCounts.get(key));
			// Columns are orientation, mean correlation, mean positive fraction, mean negative
			// fraction, mean minus lower percentile, upper percentile minus mean, then the same
			// two distances for the negative fraction.
			System.out.println(key + "\t" + av + "\t" + ListCalc.average(positiveCounts.get(key)) +
					"\t" + fracNeg + "\t" + (av - corrs.get(key).get((int) (0.025 * corrs.get(key).size()))) +
					"\t" + (corrs.get(key).get((int) (0.975 * corrs.get(key).size())) - av) + "\t" + (fracNeg - negativeCounts.get(key).get(
					(int) (0.025 * negativeCounts.get(key).size()))) +
					"\t" + (negativeCounts.get(key).get(
							(int) (0.975 * negativeCounts.get(key).size())) - fracNeg));


			if (!corrsNoSeqSim.containsKey(key)) {
				continue;
			}
			Collections.sort(corrsNoSeqSim.get(key));
			Collections.sort(negativeCountsNoSeqSim.get(key));
			float avNoSim = ListCalc.average(corrsNoSeqSim.get(key));
			float fracNegNoSeqSim = ListCalc.average(negativeCountsNoSeqSim.get(key));
			System.out.println(key + "|No sequence similarity\t" + avNoSim +
					"\t" + ListCalc.average(positiveCountsNoSeqSim.get(key)) + "\t" + ListCalc.average(negativeCountsNoSeqSim.get(key)) + "\t" +
					(avNoSim - corrsNoSeqSim.get(key).get(
							(int) (0.025 * corrsNoSeqSim.get(key).size())))
							+ "\t" + (corrsNoSeqSim.get(key).get((int)
									(0.975 * corrsNoSeqSim.get(key).size())) - avNoSim) +
									"\t" + (fracNegNoSeqSim - negativeCountsNoSeqSim.get(key).get(
											(int) (0.025 * negativeCountsNoSeqSim.get(key).size()))) +
											"\t" + (negativeCountsNoSeqSim.get(key).get((int)
													(0.975 * negativeCountsNoSeqSim.get(key).size())) - fracNegNoSeqSim));
		}
		bw.close();
		bwCorrs.close();

		return new float[][]{runCorrs, runCorrsNoSeqSim};
	}

	public static void analyzeFlankingGenes(String outFile, Species species, LocatedGeneDb allGeneDb, Map<String, String> ens2gene,
			LocatedGeneDb allLincDB, Map<String, String> chrLengths, NCBIGeneDB domain, AnnotationDBManager paths, int rands, long maxDist) throws IOException
	{
		// Shallow copies keep the removals below out of the caller's dbs.
		LocatedGeneDb genes = allGeneDb.getShallowCopy();
		genes.removeNonCoding(0);
		LocatedGeneDb lincDB = allLincDB.getShallowCopy();
		// Drops lincs that overlap any coding gene.
		lincDB.removeAnyOverlapping(genes, false, false);
		
		ModuleSet sm = new ModuleSet();
		InteractionMap im = new InteractionMap("-");
		FlankCriterion[] flankCrits = new FlankCriterion[]{ FlankCriterion.CLOSEST };
		AnnotationDB[] dbsUsed = new AnnotationDB[] { paths.getDB(1), paths.getDB(0), paths.getDB("Dev. TFs") };
		String[][] annotNames=new String[][]{{"nucleic acid binding transcription factor activity"}, { "nervous system development","developmental process",
				"macromolecule metabolic process","transcription, DNA-templated","signal transduction","transport"}, {"developmental TFs"}};
		LocatedGeneDb[] randDBs = null;
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("Annotation\tCount\tEnrichment\tp-value\texpected\texpected stc.\texpected p-value\tstd. p-value\tpEnrich\tpPvalue\tzEnrich\tzPvalue");
		bw.write("\tEnrich0.025\tEnrich0.975\tDiff0.025\tDiff0.975\tNames\tTitle");
		bw.write("\n");
		for(FlankCriterion flankCrit : flankCrits)
		{
			Map<String, AbstractList<RelativePosition>> zfFlankingRelPos = new HashMap<String, AbstractList<RelativePosition>>();
			Map<String, AbstractList<LocatedGene>> flanking = identifyFlanking(lincDB, genes, maxDist, false, flankCrit, zfFlankingRelPos, true, false, null, null);
			System.out.println("Generating random regions");
			// Random regions are built once and reused, so every flank criterion is compared
			// against the same random set.
			if(randDBs == null)
			{
				randDBs = new LocatedGeneDb[rands];
				for(int r = 0; r < rands; r++)
				{
					if(r%10 == 0) { System.out.println(r); }
					randDBs[r] = generateRandomDomainRegions(lincDB, genes, chrLengths)[0];
				}
			}
			LocatedGeneDb nonRedundantGenes = genes.getShallowCopy();
			if(ens2gene == null)
			{
				// With no id translation, the background is limited to genes annotated in db 0 or
				// db 1 and then collapsed to non-redundant loci.
				nonRedundantGenes.retainAll(CollectionUtil.getUnion(paths.getDB(0).getAllGenes(), paths.getDB(1).getAllGenes()));
				nonRedundantGenes = extractNonRedundantLoci(nonRedundantGenes);
			}			
		
			Set<String> bgSet=null;
			if(ens2gene != null)
			{
				bgSet = new HashSet<String>(ens2gene.values());
			}
			else
			{
				bgSet = nonRedundantGenes.getIdentifiers();
			}
			Module m = null;
			if(ens2gene != null)
			{
				// Ids are translated so module members use the same namespace as bgSet, which
				// holds ens2gene values.
				m = new Module(flankCrit.toString(), im, im.getOrAddInteractors(TranslationUtilities.translate(flanking.keySet(), ens2gene)));
			}
			else
			{
				m = new Module(flankCrit.toString(), im, im.getOrAddInteractors(flanking.keySet()));
			}
			sm.addModule(m);
			System.out.println("Identifying flanking genes for random regions");
			AbstractList<Module> randomModules = new ArrayList<Module>();
			for(int r = 0; r < rands; r++)
			{
				Map<String, AbstractList<RelativePosition>> randFlankingRelPos = new HashMap<String, AbstractList<RelativePosition>>();
				Map<String, AbstractList<LocatedGene>> randFlanking = identifyFlanking(randDBs[r], nonRedundantGenes, 100000L, false, 
						flankCrit, randFlankingRelPos, true, false, null, null);
				if(ens2gene != null)
				{
					randomModules.add(new Module(flankCrit.toString(), im, 
							im.getOrAddInteractors(TranslationUtilities.translate(randFlanking.keySet(), ens2gene))));
				}
				else
				{
					randomModules.add(new Module(flankCrit.toString(), im, im.getOrAddInteractors(randFlanking.keySet())));
				}
			}
			for(int annotDBInd = 0; annotDBInd < dbsUsed.length; annotDBInd++)
			{
				AnnotationDB annotDB = dbsUsed[annotDBInd];
				for(String annotName : annotNames[annotDBInd])
				{
					// Fails before any enrichment work if an annotation name is absent from its
					// db.
					if(annotDB.getAnnotationSet(annotName) == null) { throw new IllegalStateException("Can not find "+annotName); }
				}
				AbstractList<AbstractList<Integer>> counts = new ArrayList<AbstractList<Integer>>();
				AbstractList<AbstractList<Double>> enriches = new ArrayList<AbstractList<Double>>();
				AbstractList<AbstractList<Double>> pvalues = new ArrayList<AbstractList<Double>>();
				// Passing a single module makes every inner list hold one value, read as get(0)
				// below.
				computeEnrichmentFactors(Collections.singleton(m), bgSet, annotDB, annotNames[annotDBInd], counts, enriches, pvalues);
				AbstractList<AbstractList<Integer>> rCounts = new ArrayList<AbstractList<Integer>>();
				AbstractList<AbstractList<Double>> rEnriches = new ArrayList<AbstractList<Double>>();
				AbstractList<AbstractList<Double>> rPvalues = new ArrayList<AbstractList<Double>>();
				computeEnrichmentFactors(randomModules, bgSet, annotDB, annotNames[annotDBInd], rCounts, rEnriches, rPvalues);
				// Index e follows the order of annotNames for this db. rEnriches.get(e) holds one
				// value per random module.
				for(int e = 0; e < enriches.size(); e++)
				{
					double pEnrich = StatUtils.calculateEmpiricPval(enriches.get(e).get(0).floatValue(), ListCalc.getFloatArr(rEnriches.get(e)), rands, 1);
					double pPvalue = StatUtils.calculateEmpiricPval(pvalues.get(e).get(0).floatValue(), ListCalc.getFloatArr(rPvalues.get(e)), rands, 1);
					// Z-score of the observed enrichment against the spread of the random modules.
					double zEnrich = (enriches.get(e).get(0) - ListCalc.average(rEnriches.get(e)))/ListCalc.calcStd(rEnriches.get(e));
					double zPvalue = (pvalues.get(e).get(0) - ListCalc.average(rPvalues.get(e)))/ListCalc.calcStd(rPvalues.get(e));
					String names = "";
					for(String id : CollectionUtil.getOverlap(annotDB.getAnnotationSet(annotNames[annotDBInd][e]).getGenes(), m.getNodeIdentifiers()))
					{
						// Ids with no domain entry still add a ";", so the count of separators
						// equals the overlap size.
						if(domain.getEntry(id) != null) { names += domain.getEntry(id).getName(); }
						names += ";";
					}
					// The sort is needed for the percentile indexes below. The average and std do
					// not depend on order.
					Collections.sort(rEnriches.get(e));
					double rAverage = ListCalc.average(rEnriches.get(e));
					// Percentile indexes truncate, e.g. with 200 random modules 0.025*200 = 5 and
					// 0.975*200 = 195.
					bw.write(annotNames[annotDBInd][e]+"\t"+counts.get(e).get(0)+"\t"+enriches.get(e).get(0)+"\t"+pvalues.get(e).get(0)+"\t"+
							rAverage+"\t"+ListCalc.calcStd(rEnriches.get(e))+"\t"+
						ListCalc.average(rPvalues.get(e))+"\t"+ListCalc.calcStd(rPvalues.get(e))+"\t"+pEnrich+"\t"+pPvalue+"\t"+zEnrich+"\t"+zPvalue+"\t"+
						rEnriches.get(e).get((int)(0.025*rEnriches.get(e).size()))+"\t"+rEnriches.get(e).get((int)(0.975*rEnriches.get(e).size()))+"\t"+
						(rAverage-rEnriches.get(e).get((int)(0.025*rEnriches.get(e).size())))+"\t"+
						(rEnriches.get(e).get((int)(0.975*rEnriches.get(e).size()))- rAverage)+"\t"+
						names+"\t"+m.getTitle()+"\n");

					for(int j = 0; j < enriches.get(e).size(); j++)
					{
					}
				}
			}
			sm.computeEnrichments(paths, bgSet);
			NeurodAnalysis.computeFDREnrichments(paths, sm.getSubset(0), bgSet, 0, 0.05f, 3);
		}
		bw.close();
	}
		
	public static void computeBackgroundForOrientationConservation(Set<String> commonIds,
			Map<String, AbstractList<LocatedGene>> zfFlanking,
			Map<String, AbstractList<RelativePosition>> zfFlankRelPos,
			Map<String, Set<String>> zfWithOtherFlanking,
			Map<String, AbstractList<LocatedGene>> otherFlanking,
			Map<String, AbstractList<RelativePosition>> otherFlankingRelPos,
			int randIters, Map<RelativeOrientationExtended, double[]> outAvs) throws IOException
	{
		Set<RelativeOrientationExtended> allOrients = new HashSet<RelativeOrientationExtended>();
		// Java cannot create generic arrays, so raw Map arrays are allocated and filled per
		// iteration below.
		Map<RelativeOrientationExtended, Integer>[] totalCounts = new Map[randIters];
		Map<RelativeOrientationExtended, Integer>[] consCounts = new Map[randIters];

		for(int i = 0; i < randIters; i++)
		{
			totalCounts[i] = new HashMap<RelativeOrientationExtended, Integer>();
			consCounts[i] = new HashMap<RelativeOrientationExtended, Integer>();
			//Randomize
			AbstractList<String> idList = new ArrayList<String>(commonIds);
			AbstractList<String> randList = new ArrayList<String>(commonIds);
			// Shuffling pairs each real id with another id's other-species flanking set. The real
			// side stays fixed, so the result is the conservation rate expected by chance.
			Collections.shuffle(randList);
			for(int idInd = 0; idInd < idList.size(); idInd++)
			{
				String idReal = idList.get(idInd);
				String idRand = randList.get(idInd);

				Set<RelativeOrientationExtended> myRelPos = new HashSet<RelativeOrientationExtended>();
				// Flanking entry k pairs with relative position k-1. Entry 0 has no relative
				// position and is skipped, so an id with a single flanking entry adds no
				// orientations.
				for(int k = 1; k < zfFlanking.get(idReal).size(); k++)
				{
					RelativePosition relPos = zfFlankRelPos.get(idReal).get(k-1);
					myRelPos.add(relPos.getExtended());
				}
				Set<RelativeOrientationExtended> otherRelPos = new HashSet<RelativeOrientationExtended>();
				for(String humanID : zfWithOtherFlanking.get(idRand))
				{
					for(int k = 1; k < otherFlanking.get(humanID).size(); k++)
					{
						RelativePosition relPos = otherFlankingRelPos.get(humanID).get(k-1);
						otherRelPos.add(relPos.getExtended());
					}
				}
				for(RelativeOrientationExtended orient : myRelPos)
				{
					CollectionUtil.incCountMap(totalCounts[i], orient);
					if(otherRelPos.contains(orient))
					{
						CollectionUtil.incCountMap(consCounts[i], orient);
					}
				}
				
			}
			allOrients.addAll(totalCounts[i].keySet());
		}
		
		for(RelativeOrientationExtended orient : allOrients)
		{
			double[] randAvs = new double[randIters];
			for(int k = 0; k < randIters; k++)
			{
				// An orientation missing from the conserved map had zero conserved cases in this
				// iteration.
				int consCount = (consCounts[k].containsKey(orient) ? consCounts[k].get(orient) : 0);
				// Percent conserved per iteration, e.g. 3 conserved of 12 seen gives 25.0.
				randAvs[k] = 100f*consCount/(float)totalCounts[k].get(orient);
			}
			outAvs.put(orient, randAvs);
		}
		
	}

	
	public static void writeColocatedFile(String filename, Set<String> commonIds, Map<String, Set<String>> ensg2enst,
			LocatedGeneDb geneDB1, LocatedGeneDb geneDB2, Map<String, Set<LocatedGene>> name2gene2,
			Map<String, AbstractList<LocatedGene>> flanking1, Map<String, AbstractList<RelativePosition>> flank1RelPos,
			Map<String, Set<String>> spec1WithFlankingInSpec2, Map<String, AbstractList<LocatedGene>> flanking2, 
			Map<String, AbstractList<RelativePosition>> flank2RelPos, Map<String, Set<String>> redundantMap) throws IOException
	{

		// Number of shuffles used for the background conservation rates.
		int randIters = 200;  

		BufferedWriter bw = OutputUtilities.openOutput(filename);
		Map<RelativeOrientationExtended, Integer> totalCounts = new TreeMap<RelativeOrientationExtended, Integer>();
		Map<RelativeOrientationExtended, Integer> consCounts = new TreeMap<RelativeOrientationExtended, Integer>();
		Map<RelativeOrientationExtended, double[]> randAvs = new TreeMap<RelativeOrientationExtended, double[]>();
		computeBackgroundForOrientationConservation(commonIds, flanking1, flank1RelPos, 
				spec1WithFlankingInSpec2, flanking2, flank2RelPos, randIters, randAvs);

		for(String id1 : commonIds)
		{
			// Row layout: id, name, own flanking entries, other-species ids, their symbols, their
			// flanking entries, then the orientations found in both.
			bw.write(id1); bw.write("\t"+geneDB1.getGeneByID(id1).getName()+"\t");
			Set<RelativeOrientationExtended> myRelPos = new HashSet<RelativeOrientationExtended>();
			for(int k = 1; k < flanking1.get(id1).size(); k++)
			{
				LocatedGene zfLinc = flanking1.get(id1).get(k);
				RelativePosition relPos = flank1RelPos.get(id1).get(k-1);
				myRelPos.add(relPos.getExtended());
				// Prints "null" when the linc absorbed no redundant loci.
				bw.write(zfLinc.getIdentifier()+"$|$"+relPos+"$|$"+redundantMap.get(zfLinc.getIdentifier())+";");
			}
			bw.write("\t");
			Set<String> symbols2 = new TreeSet<String>();
			for(String id2 : spec1WithFlankingInSpec2.get(id1))
			{
				bw.write(id2+"; ");
				if(name2gene2.get(id2) != null)
				{
					for(LocatedGene gene : name2gene2.get(id2)) { symbols2.add(gene.getName()); }
				}
			}
			bw.write("\t"+symbols2.toString());
			bw.write("\t");
			Set<RelativeOrientationExtended> otherRelPos = new HashSet<RelativeOrientationExtended>();
			for(String id2 : spec1WithFlankingInSpec2.get(id1))
			{
				for(int k = 1; k < flanking2.get(id2).size(); k++)
				{
					LocatedGene linc2 = flanking2.get(id2).get(k);
					RelativePosition relPos = flank2RelPos.get(id2).get(k-1);
					otherRelPos.add(relPos.getExtended());
					bw.write(linc2.getIdentifier()+"$|$"+relPos+";");
				}
			}
			bw.write("\t");
			for(RelativeOrientationExtended orient : myRelPos)
			{
				CollectionUtil.incCountMap(totalCounts, orient);
				if(otherRelPos.contains(orient))
				{
					CollectionUtil.incCountMap(consCounts, orient);
					bw.write(orient+";");
				}
			}
			bw.write("\n");
		}
		bw.close();
		
		for(RelativeOrientationExtended orient : totalCounts.keySet())
		{
			int consCount = (consCounts.containsKey(orient) ? consCounts.get(orient) : 0);
			double d = 100.0*consCount/totalCounts.get(orient);
		}
		
	}
	
	/**
	 * Only ids in restrict are counted. Slot 0 holds the count and slot 1 the summed distance, and
	 * the return value is the total entries seen.
	 */
	public static int computeFlankingStats(Map<String, AbstractList<LocatedGene>> flanking, Map<String, AbstractList<RelativePosition>> flankRelPos, Set<String> restrict, Map<RelativeOrientationExtended, float[]> map)
	{
		int total = 0;
		for(String ens : flanking.keySet())
		{
			if(!restrict.contains(ens)) { continue; }
			for(int k = 0; k < flankRelPos.get(ens).size(); k++)
			{
				total++;
				RelativePosition relPos = flankRelPos.get(ens).get(k);
				RelativeOrientationExtended roe = RelativeOrientationExtended.DIVERGENT_IMMEDIATE;
				if(!map.containsKey(roe)) { map.put(roe, new float[2]); }
				map.get(roe)[0]++;
				map.get(roe)[1] += relPos.dist;
			}
		}
		return total;
	}
	
	public static void loadHomologsForColocation(String[][] homTable, 
			Set<String> zfWithOtherOrth, Set<String> otherFlanking, 
			Map<String, Set<String>> homologs, boolean requireOneToOne) throws IOException
	{
		// Keys on column 1, not the ENSG column 0.
		loadHomologsForColocation(homTable, zfWithOtherOrth, otherFlanking, homologs, requireOneToOne, false);
	}
	
	
	public static void loadHomologsForColocation(String[][] homTable, 
			Set<String> firstWithOtherOrth, Set<String> otherFlanking, 
			Map<String, Set<String>> homologs, boolean requireOneToOne, boolean useENSG) throws IOException
	{
		for(String[] row : homTable)
		{
			// Columns 3 and 5 hold the homology type for the other-species ids in columns 2 and 4.
			// An empty type means no homolog, and requireOneToOne keeps only "ortholog_one2one".
			if(	row.length > 3 &&
				!row[3].equals("") && (!requireOneToOne || row[3].equals("ortholog_one2one")))
			{
				// The id is marked as having an ortholog even when the otherFlanking filter below
				// rejects the homolog.
				firstWithOtherOrth.add(row[useENSG ? 0: 1]);
				// A null otherFlanking accepts every homolog.
				if(	otherFlanking == null || (otherFlanking != null && otherFlanking.contains(row[2])))
				{
					if(!homologs.containsKey(row[useENSG ? 0: 1]))
					{
						homologs.put(row[useENSG ? 0: 1], new HashSet<String>());
					}
					homologs.get(row[useENSG ? 0: 1]).add(row[2]);
				}
			}
			//Symmetric requirement
			if(	row.length > 5 &&
				!row[5].equals("") && (!requireOneToOne || row[5].equals("ortholog_one2one")))
			{
				firstWithOtherOrth.add(row[useENSG ? 0: 1]);
				if(	otherFlanking == null || (otherFlanking != null && otherFlanking.contains(row[4])))
				{
					if(!homologs.containsKey(row[useENSG ? 0: 1]))
					{
						homologs.put(row[useENSG ? 0: 1], new HashSet<String>());
					}
					homologs.get(row[useENSG ? 0: 1]).add(row[4]);
				}
			}
		}
	}

	public static LocatedGeneDb extractNonRedundantLoci(LocatedGeneDb lincDB)
	{
		return extractNonRedundantLoci(lincDB, null);
	}
	
	public static LocatedGeneDb extractNonRedundantLoci(LocatedGeneDb lincDB, Map<String, Set<String>> redundantMap)
	{
		Map<String, Set<String>> tempMap = new HashMap<String, Set<String>>();
		LocatedGeneDb outDB = lincDB.getShallowCopy();
	
		Set<LocatedGene> toremove = new HashSet<LocatedGene>();
		
		for(String chr : lincDB.getChrNames())
		{
			for(LocatedGene gene1 : lincDB.getGenesByChr(chr))
			{
				for(LocatedGene gene2 : lincDB.getGenesByChr(chr))
				{
					if(	gene2.getIdentifier().equals(gene1.getIdentifier()) ||
						gene1.getOrientation() != gene2.getOrientation()) { continue; }

					// Same-strand loci whose exons overlap collapse into the one with the strictly
					// longer exonic length. Equal lengths never collapse, and because each edge
					// points from longer to shorter, the map has no cycles.
					if(	gene1.getExonOverlap(gene2) > 0 && 
						gene1.getExonicLength() < gene2.getExonicLength())
					{
						CollectionUtil.addToMultiMap(gene2.getIdentifier(), gene1.getIdentifier(), tempMap);
						// The absorbed locus passes on whatever it had already absorbed, so the
						// key accumulates its chain.
						if(tempMap.containsKey(gene1.getIdentifier()))
						{
							for(String prevID : tempMap.get(gene1.getIdentifier()))
							{
								CollectionUtil.addToMultiMap(gene2.getIdentifier(), prevID, tempMap);
							}
						}
						toremove.add(gene1);
						// Only the first longer container found records the locus. Comparisons run
						// over the input db, so a removed locus can still absorb shorter ones.
						break;
					}
				}
			}
		}
		outDB.removeAll(toremove);
		if(redundantMap != null)
		{
			for(String key : tempMap.keySet())
			{
				redundantMap.put(key, getFullSubtree(tempMap, key));
			}
		}
		return outDB;
	}
	
	/**
	 * Collects every id reachable below key. Recursion ends because lengths strictly shrink along
	 * each edge, and an unknown key yields an empty set.
	 */
	protected static Set<String> getFullSubtree(Map<String, Set<String>> map, String key)
	{
		HashSet<String> set = new HashSet<String>();
		if(!map.containsKey(key)) { return set; }
		for(String child : map.get(key))
		{
			set.addAll(getFullSubtree(map, child));
		}
		set.addAll(map.get(key));
		return set;
	}

	/**
	 * Fills three output maps: zebrafish lincs to their anchor genes' positions, lincs to the
	 * positions of flanking genes in the other species, and lincs to the other species' lincs with
	 * matching positions.
	 */
	public static void generateReversedMaps(Set<String> conservedCoLinced, Map<LocatedGene,Map<LocatedGene, AbstractList<RelativePosition>>> lincsCoLocOther, Map<LocatedGene,Map<LocatedGene, AbstractList<RelativePosition>>> lincsCoLocOtherInOther, Map<LocatedGene,Set<LocatedGene>> lincConservedSyntheny, 
			Map<String, LocatedGene> zfGeneByID, Map<String, Set<LocatedGene>> otherName2Gene, Map<String, AbstractList<LocatedGene>> zfFlanking, Map<String, AbstractList<RelativePosition>> zfFlankRelPos, Map<String, Set<String>> zfWithOtherFlanking, Map<String, AbstractList<LocatedGene>> otherFlanking, Map<String, AbstractList<RelativePosition>> otherFlankRelPos) {
		for (String ens : conservedCoLinced) {
			// Each flanking list holds one more entry than its relative-position list: entry 0 is
			// skipped, and entry k pairs with position k-1.
			for (int k=1; k<zfFlanking.get(ens).size(); k++) {
				LocatedGene linc = zfFlanking.get(ens).get(k);
				Set<LocatedGene> conserved = new HashSet<LocatedGene>();
				// Every ID in conservedCoLinced needs entries in zfFlanking, zfFlankRelPos,
				// zfWithOtherFlanking and zfGeneByID, or a null lookup throws here or below.
				RelativePosition relPos = zfFlankRelPos.get(ens).get(k-1);
				if (!lincsCoLocOther.containsKey(linc)) {
					lincsCoLocOther.put(linc, new TreeMap<LocatedGene, AbstractList<RelativePosition>>());
				}
				if (!lincsCoLocOther.get(linc).containsKey(zfGeneByID.get(ens))) {
					lincsCoLocOther.get(linc).put(zfGeneByID.get(ens), new ArrayList<RelativePosition>());
				}
				lincsCoLocOther.get(linc).get(zfGeneByID.get(ens)).add(relPos);
				for (String otherHom : zfWithOtherFlanking.get(ens)) {
					for (int j=1; j<otherFlanking.get(otherHom).size(); j++) {
						LocatedGene otherLinc = otherFlanking.get(otherHom).get(j);
						RelativePosition otherRelPos = otherFlankRelPos.get(otherHom).get(j-1);
						if (!lincsCoLocOtherInOther.containsKey(linc)) {
							lincsCoLocOtherInOther.put(linc, new TreeMap<LocatedGene, AbstractList<RelativePosition>>());
						}
						for (LocatedGene otherGene : otherName2Gene.get(otherHom)) {
							if (!lincsCoLocOtherInOther.get(linc).containsKey(otherGene)) {
								lincsCoLocOtherInOther.get(linc).put(otherGene, new ArrayList<RelativePosition>());
								lincsCoLocOtherInOther.get(linc).get(otherGene).add(otherRelPos);
							}
						}
						// A flanking linc in the other species counts as conserved only when its
						// extended relative position equals the zebrafish one.
						if (otherRelPos.getExtended().equals(relPos.getExtended())) {
							conserved.add(otherLinc);
						}
					}
				}
				// The first conserved set is stored as it is, and later ones are merged into it,
				// so one linc gathers hits across all anchor genes.
				if (!conserved.isEmpty()) {
					if (!lincConservedSyntheny.containsKey(linc)) {
						lincConservedSyntheny.put(linc, conserved);
					} else {
						lincConservedSyntheny.get(linc).addAll(conserved);
					}
				}
			}
		}
	}
	
	protected Set<String> extractFromAlignmentReport(String line) {
		// For "[a ID1=0.9, b ID2=0.8]" this yields {ID1, ID2}; a token with no space before '='
		// adds nothing, and input shorter than two characters throws.
		line = line.substring(1, line.length()-1); // strip the enclosing brackets
		if (line.length()==0) {
			// The shared empty set cannot be modified, so callers must not add to the result.
			return Collections.EMPTY_SET;
		}
		// A TreeSet removes duplicates and writes the IDs in sorted order.
		Set<String> outSet = new TreeSet<String>();
		for (String tok : line.split(", ")) {
			String[] subToks = tok.split("=");
			String[] subToks2 = subToks[0].split(" ");
			if (subToks2.length>1) {
				outSet.add(subToks2[1]);
			}
		}
		return outSet;
	}
	
	public void combineConservationEvidence() throws IOException {
		//First read the syntheny report
		String[][] synthenyTable = OutputUtilities.readStringTable("lincs/colocatedLincs.txt", true);
		// The header belongs to the most recently read table, so it must be fetched right after
		// the table it describes.
		List<String> synthenyHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		Map<String, String[]> linc2syntheny = new HashMap<String, String[]>();
		for (String [] row : synthenyTable) {
			linc2syntheny.put(row[0], row);
		}
		//Then read the alignment report
		String[][] msaTable = OutputUtilities.readStringTable("lincs/lincConsReport.txt", true);
		List<String> msaHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		Map<String, String[]> linc2msa = new HashMap<String, String[]>();
		for (String [] row : msaTable) {
			linc2msa.put(row[0], row);
		}
		//Then read the mouse blast report
		String[][] mouseBlastTable = OutputUtilities.readStringTable("W:\\labuser\\zf\\annotations\\lincs.vsMouseLincs.blast.sorted.txt", true);
		Map<String, Set<String[]>> linc2mouseBlast = new HashMap<String, Set<String[]>>();
		for (String [] row : mouseBlastTable) {
			// BLAST rows are keyed by their second column, and only the first column is written
			// out.
			CollectionUtil.addToMultiMap(row[1], row, linc2mouseBlast);
		}
		//Then read the human blast report
		String[][] humanBlastTable = OutputUtilities.readStringTable("W:\\labuser\\zf\\annotations\\lincs.vsHumanLincs.blast.sorted.txt", true);
		Map<String, Set<String[]>> linc2humanBlast = new HashMap<String, Set<String[]>>();
		for (String [] row : humanBlastTable) {
			CollectionUtil.addToMultiMap(row[1], row, linc2humanBlast);
		}
		LocatedGeneDb allZFDomains = LocatedGeneDb.generateDb(zf, "W:\\labuser\\zf\\domains\\dr6.filteredDomains.v3.txt");
		LocatedGeneDb zfDomains = extractNonRedundantLoci(allZFDomains);
		LocatedGeneDb lincManual = initLincManual();
		//Then output merging the evidences
		BufferedWriter bw = OutputUtilities.openOutput("lincs/combinedLincCons.txt");
		bw.write("Position\tAnnotation\tMouse syntheny\tHuman syntheny\tMouse Alignment\tHuman alignment\tMouse BLAST\tHuman BLAST\n");
		for (String chr : zfDomains.getChrNames()) {
			for (LocatedGene gene : zfDomains.getGenesByChr(chr)) {
				bw.write(gene.getIdentifier());
				bw.write("\t"+getManualAnnot(gene.getPosition(), lincManual));
				if (linc2syntheny.containsKey(gene.getIdentifier())) {
					// A row can be shorter than the header; an empty field is then written so the
					// columns stay aligned.
					if (linc2syntheny.get(gene.getIdentifier()).length > synthenyHeaders.indexOf("Mouse orthologous lincs")) {
						bw.write("\t"+linc2syntheny.get(gene.getIdentifier())[synthenyHeaders.indexOf("Mouse orthologous lincs")]);
					} else {
						bw.write("\t");
					}
					if (linc2syntheny.get(gene.getIdentifier()).length > synthenyHeaders.indexOf("Human orthologous lincs")) {
						bw.write("\t"+linc2syntheny.get(gene.getIdentifier())[synthenyHeaders.indexOf("Human orthologous lincs")]);
					} else {
						bw.write("\t");
					}
				} else {
					// Two empty fields stand for the mouse and human synteny columns.
					bw.write("\t\t");
				}
				if (linc2msa.containsKey(gene.getIdentifier())) {
					bw.write("\t");
					Set<String> mouseIds = extractFromAlignmentReport(linc2msa.get(gene.getIdentifier())[msaHeaders.indexOf("mm9 annot allLincs")]);
					for (String mouseId : mouseIds) {
						bw.write(mouseId+";");
					}
					bw.write("\t");
					Set<String> humanIds = extractFromAlignmentReport(linc2msa.get(gene.getIdentifier())[msaHeaders.indexOf("hg19 annot allLincs")]);
					for (String humanId : humanIds) {
						bw.write(humanId+";");
					}
				} else {
					bw.write("\t\t");
				}
				// Each BLAST column is a ';'-terminated list and is left empty when there are no
				// hits.
				bw.write("\t");
				if (linc2mouseBlast.containsKey(gene.getIdentifier())) {
					for (String[] row : linc2mouseBlast.get(gene.getIdentifier())) {
						bw.write(row[0]+";");
						
					}
				}
				bw.write("\t");
				if (linc2humanBlast.containsKey(gene.getIdentifier())) {
					for (String[] row : linc2humanBlast.get(gene.getIdentifier())) {
						bw.write(row[0]+";");
						
					}
				}
				bw.write("\n");
			}
		}
		bw.close();
	}
	
	public void analyzeLincCoLocation(boolean studyCons) throws IOException {
		// By default the closest flanking gene within 100000 bases is used, with distance not
		// measured from the TSS.
		FlankCriterion criterion = FlankCriterion.CLOSEST;
		long maxDist = 100000;
		boolean distFromTSS = false;
		boolean requireOneToOne = false;
		analyzeZFLincCoLocation(criterion, maxDist, requireOneToOne, distFromTSS, studyCons);
	}
	
	public void buildCombinedUlitskyPauliLincs() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method analyzeLincCandidateSequences(BasicSequenceContainer, BasicSequenceContainer, String, String, String, String, String, String) in the type LincRNAGenerator is not applicable for the arguments (LocatedGeneDb, null, String, String, String, String)\n\tType mismatch: cannot convert from AbstractList<SortedSet<LocatedGene>> to Set<SortedSet<LocatedGene>>\n");
	}
	
	public void analyzeZFLincCoLocation(FlankCriterion criterion, long maxDist, boolean requireOneToOne, boolean distFromTSS, boolean studyCons) throws IOException {
		throw new Error("Unresolved compilation problems: \n\tensg2gene2 cannot be resolved\n\tensg2gene2 cannot be resolved\n\tspec2ConservedToSpec1 cannot be resolved\n\tensg2gene2 cannot be resolved\n\tensg2gene2 cannot be resolved\n\tspec2ConservedToSpec1 cannot be resolved\n\tThe method analyzeLincCoLocation(Species, String, String, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, Map<String,Set<LocatedGene>>, Map<String,String>, Map<String,Set<String>>, AnalyzeChromatinMarks.FlankCriterion, long, boolean, boolean, boolean, Map<String,Set<String>>, String, boolean, int) in the type AnalyzeChromatinMarks is not applicable for the arguments (Species, String, String, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, AnalyzeChromatinMarks.FlankCriterion, long, boolean, boolean, boolean, String[][], String, boolean)\n");
	}
	
	public void analyzeFlyElegansLincCoLocation(FlankCriterion criterion, long maxDist, boolean requireOneToOne, boolean distFromTSS, boolean studyCons) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method analyzeLincCoLocation(Species, String, String, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, Map<String,Set<LocatedGene>>, Map<String,String>, Map<String,Set<String>>, AnalyzeChromatinMarks.FlankCriterion, long, boolean, boolean, boolean, Map<String,Set<String>>, String, boolean, int) in the type AnalyzeChromatinMarks is not applicable for the arguments (Species, String, String, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, AnalyzeChromatinMarks.FlankCriterion, long, boolean, boolean, boolean, String[][], String, boolean)\n");
	}
	
	/**
	 * Lines sharing a transcript_id must be consecutive; they are grouped into one model, and
	 * linc2trans collects transcripts by gene_id.
	 */
	public static LocatedGeneDb parsePontingGTF(String filename, Map<String, Set<LocatedGene>> linc2trans, boolean addWithoutStrand, boolean addChr) throws IOException {
		Species zf = TaxonomyUniverse.getFly();
		BufferedReader br = OutputUtilities.openInput(filename);
		LocatedGeneDb outModels = new LocatedGeneDb(zf);
		AbstractList<long[]> curExons = new ArrayList<long[]>();
		HashMap<String, String> curProps = new HashMap<String, String>();
		HashMap<String, String> newProps = new HashMap<String, String>();
		String line = br.readLine();
		String curChr = "";
		String curDesc = "";
		char curOrient= '_';
		int seen = 0;
		while (line!=null) {
			String[] toks = line.split("\t");
			// Chromosome names get a "chr" prefix, and the mitochondrial genome becomes "chrM".
			if (addChr) {
				if (toks[0].equals("dmel_mitochondrion_genome")) {
					toks[0] = "chrM";
				} else if (addChr) {
					toks[0] = "chr"+toks[0];
				}
			}
			newProps = new HashMap<String, String>();
			// Attributes such as gene_id "G1"; transcript_id "T1" become key-to-value pairs with
			// the quotes removed.
			for (String subTok : toks[8].split(";")) {
				String[] subsubToks = subTok.trim().split(" ");
				newProps.put(subsubToks[0].trim(), subsubToks[1].replace("\"","").trim());
			}
			// On the first line curProps is empty, so the IDs differ and a transcript starts with
			// nothing to flush.
			if (!newProps.get("transcript_id").equals(curProps.get("transcript_id"))) {
				if (!curExons.isEmpty()) {
					seen+=1;
					// Prints progress every 10000 transcripts.
					if (seen % 10000 == 0) System.out.println(seen);
					// Transcripts with strand '.' are dropped unless addWithoutStrand is set.
					if (addWithoutStrand || curOrient == '+' || curOrient=='-') {
						long start = curExons.get(0)[0];
						// The span runs from the first exon's start to the last exon's end, so
						// exons are taken to be listed in ascending order.
						long end = curExons.get(curExons.size()-1)[1];
						LocatedGene gene = outModels.addGene(curChr, curProps.get("transcript_id"), start, end, curOrient, curProps.get("gene_id"), curDesc, 0, 0, curExons, curProps);
						CollectionUtil.addToMultiMap(curProps.get("gene_id"), gene, linc2trans);
					}
				}
				curChr = toks[0];
				curExons = new ArrayList<long[]>();
				curOrient = toks[6].charAt(0);
				curDesc = toks[8];
				curProps = newProps;
				// GTF coordinates are 1-based and inclusive; subtracting one from the start gives
				// 0-based half-open, so 100..200 becomes [99, 200].
				curExons.add(new long[]{Long.parseLong(toks[3])-1, Long.parseLong(toks[4])});
			} else { 
				curExons.add(new long[]{Long.parseLong(toks[3])-1, Long.parseLong(toks[4])});
			}
			line = br.readLine();
		}
		// the last transcript of the file is still pending
		if (!curExons.isEmpty() && (addWithoutStrand || curOrient == '+' || curOrient=='-')) {
			LocatedGene gene = outModels.addGene(curChr, curProps.get("transcript_id"), curExons.get(0)[0], curExons.get(curExons.size()-1)[1], curOrient, curProps.get("gene_id"), curDesc, 0, 0, curExons, curProps);
			CollectionUtil.addToMultiMap(curProps.get("gene_id"), gene, linc2trans);
		}
		return outModels;
	}

    public static void analyzeLincCoLocation(Species studied, final String spec1, final String spec2, LocatedGeneDb geneDB1,
                                             LocatedGeneDb geneDB2, LocatedGeneDb lincDB1, LocatedGeneDb lincDB2,
                                             Map<String, Set<LocatedGene>> ensg2gene2, Map<String, String> enst2ensg2,
                                             Map<String, Set<String>> ensg2enst2, FlankCriterion criterion, long maxDist, boolean requireOneToOne,
                                             boolean distFromTSS, boolean studyCons, Map<String, Set<String>> homologs,
                                             String colocatedFile, boolean removeNonConservedGenes, int rands) throws IOException {
        // The random iteration count is fixed here. The rands argument is used only in the
        // conservation branch.
        int randIters = 200;
        // This mutates the callers' databases: non-coding genes are removed before any flanking
        // search.
        geneDB1.removeNonCoding(0);
        geneDB2.removeNonCoding(0);

        LocatedGeneDb lincDB;
        LocatedGeneDb geneDB;

        lincDB = lincDB1;
        geneDB = geneDB1;

        // The zebrafish lengths are the default. Other taxon IDs replace them, and any unlisted
        // taxon aborts before any work is done.
        Map<String, String> chrLengths = TranslationUtilities.loadMapping("W:\\ucsctracks\\dr7\\danRer7.fa.fai");

        switch (studied.getTaxaID()) {
            case 9606:
                chrLengths = TranslationUtilities.loadMapping("W:\\ucsctracks\\hg19.chrom.sizes");
                break;
            case 10090:
                chrLengths = TranslationUtilities.loadMapping("W:\\ucsctracks\\mm9.chrom.sizes");
                break;
            case 7227:
                chrLengths = TranslationUtilities.loadMapping("W:\\ucsctracks\\dm3.chrom.sizes");
                break;
            case 13616:
                chrLengths = TranslationUtilities.loadMapping("W:\\ucsctracks\\md5\\md5.chrom.sizes");
                break;
            case 8364:
                chrLengths = TranslationUtilities.loadMapping("W:\\ucsctracks\\xt3\\xt3.chrom.sizes");
                break;
            case 9031:
                chrLengths = TranslationUtilities.loadMapping("W:\\ucsctracks\\gg3\\gg3.chrom.sizes");
                break;
            case 6239:
                chrLengths = TranslationUtilities.loadMapping("W:\\ucsctracks\\ce10.chrom.sizes");
                break;
            case 7955:
                // zebrafish keeps the default danRer7 lengths
                break;
            default:
                throw new IllegalStateException();
        }


        int origSize = lincDB.size();
        Map<String, Set<String>> redundantMap = new HashMap<String, Set<String>>();
        // redundantMap is filled here and later passed to both output writers, so it must be built
        // before the conservation branch.
        lincDB = extractNonRedundantLoci(lincDB, redundantMap);
        System.out.println("Extracted " + lincDB.size() + " nonredundant domains out of " + origSize);


        // Without studyCons, orientation and distance statistics are compared with random
        // placements. With it, flanking genes are compared across the two species. Both branches
        // return.
        if (!studyCons) {
            System.out.println("Identifying flanking...");

            Map<String, AbstractList<RelativePosition>> lincRelPos = new HashMap<String, AbstractList<RelativePosition>>();
            Map<String, AbstractList<LocatedGene>> lincFlanking =
                identifyFlanking(lincDB, geneDB, maxDist, false, criterion, lincRelPos, distFromTSS, false, null, null);


            Map<String, AbstractList<RelativePosition>> geneFlankRelPos =
                new HashMap<String, AbstractList<RelativePosition>>();
            Map<String, AbstractList<LocatedGene>> geneFlanking =
                identifyFlanking(geneDB, geneDB, maxDist, false, criterion, geneFlankRelPos, distFromTSS, false, null, null);


            BufferedWriter bw = OutputUtilities.openOutput("lincs/distDistrib.txt");
            bw.write("ID\tDistance\tOrient\n");
            int rcount = 0;
            for (String id : lincRelPos.keySet()) {
                for (RelativePosition relPos : lincRelPos.get(id)) {
                    long dist = relPos.dist;
                    // Overlapping regions have distance 0 and are written as 1, so every distance
                    // in the file is at least 1.
                    if (dist < 1) dist = 1;
                    bw.write(rcount++ + "\t" + dist + "\t" + relPos.relOrient + "\n");
                }
            }
            bw.close();

            BufferedWriter bwEns = OutputUtilities.openOutput("lincs/distDistrib.ens.txt");
            bwEns.write("ID\tDistance\tOrient\n");
            rcount = 0;
            for (String id : geneFlankRelPos.keySet()) {
                for (RelativePosition relPos : geneFlankRelPos.get(id)) {
                    long dist = relPos.dist;
                    if (dist < 1) dist = 1;
                    bwEns.write(rcount++ + "\t" + dist + "\t" + relPos.relOrient + "\n");
                }
            }
            bwEns.close();

            Map<RelativeOrientationExtended, float[]> zfLincStats = new HashMap<RelativeOrientationExtended, float[]>();
            // The returned total is the denominator for every orientation's fraction and mean
            // distance below.
            int zfLincsTotal = computeFlankingStats(lincFlanking, lincRelPos, lincFlanking.keySet(), zfLincStats);

            Map<RelativeOrientationExtended, float[]> zfEnsStats = new HashMap<>();
            int zfEnsTotal = computeFlankingStats(geneFlanking, geneFlankRelPos, geneFlanking.keySet(), zfEnsStats);

            Map<RelativeOrientationExtended, float[][]> combinedRandStats =
                new HashMap<RelativeOrientationExtended, float[][]>();

            System.out.println("Building random flanking regions...");

            int sumRandomFlanking = 0;
            for (int randIter = 0; randIter < randIters; randIter++) {
                System.out.println(randIter);
                // Random domains are drawn from the nonredundant lincs against geneDB1, so they
                // mirror the real set being tested.
                LocatedGeneDb randomDomains = generateRandomDomainRegions(lincDB, geneDB1, chrLengths)[0];
                Map<String, AbstractList<RelativePosition>> randRelPos =
                    new HashMap<String, AbstractList<RelativePosition>>();
                Map<String, AbstractList<LocatedGene>> randFlanking =
                    identifyFlanking(randomDomains, geneDB1, maxDist, false, criterion, randRelPos, distFromTSS, false, null, null);

                Map<RelativeOrientationExtended, float[]> randStats = new HashMap<RelativeOrientationExtended, float[]>();
                int randStatsTotal = computeFlankingStats(randFlanking, randRelPos, randFlanking.keySet(), randStats);
                BufferedWriter bwRand = OutputUtilities.openOutput("lincs/distDistrib.rand" + randIter + ".txt");
                bwRand.write("ID\tDistance\tOrient\n");
                rcount = 0;
                for (String id : randRelPos.keySet()) {
                    for (RelativePosition relPos : randRelPos.get(id)) {
                        long dist = relPos.dist;
                        if (dist < 1) dist = 1;
                        bwRand.write(rcount++ + "\t" + dist + "\t" + relPos.relOrient + "\n");
                    }
                }
                bwRand.close();

                sumRandomFlanking += randFlanking.size();
                // index 0: fraction per orientation, index 1: distance per orientation
                for (RelativeOrientationExtended relOrient : randStats.keySet()) {
                    // The per-orientation arrays are created on the first iteration, sized for all
                    // randIters values.
                    if (randIter == 0) {
                        combinedRandStats.put(relOrient, new float[][]{new float[randIters], new
                            float[randIters]});
                    }
                    // Each iteration stores a count over that iteration's total, e.g. 30 of 150
                    // flanking pairs gives 0.2. The distance sum at index 1 is divided by the same
                    // total.
                    combinedRandStats.get(relOrient)[0][randIter] = (randStats.get(relOrient)[0] / randStatsTotal);
                    combinedRandStats.get(relOrient)[1][randIter] = (randStats.get(relOrient)[1] / randStatsTotal);
                }
            }


            // TreeSet orders the orientations by enum declaration, so the printed rows follow the
            // enum order.
            for (RelativeOrientationExtended relOrient : new TreeSet<RelativeOrientationExtended>(zfLincStats.keySet())) {
                // sorted so that percentile bounds can be read by index below
                Arrays.sort(combinedRandStats.get(relOrient)[0]);
                Arrays.sort(combinedRandStats.get(relOrient)[1]);

                float avRand = VecCalc.average(combinedRandStats.get(relOrient)[0]);
                float stdRand = VecCalc.calcStd(combinedRandStats.get(relOrient)[0]);

                float lincFrac = zfLincStats.get(relOrient)[0] / zfLincsTotal;
                float ensFrac = zfEnsStats.get(relOrient)[0] / zfEnsTotal;
                // Both real fractions are tested against the same random distribution, which is
                // built against geneDB1.
                float pvalLinc = StatUtils.calculateEmpiricPval(lincFrac, combinedRandStats.get(relOrient)[0],
                                                                randIters, 1);
                float pvalEns = StatUtils.calculateEmpiricPval(ensFrac, combinedRandStats.get(relOrient)[0],
                                                               randIters, 1);

                float distAvRand = VecCalc.average(combinedRandStats.get(relOrient)[1]);
                float distStdRand = VecCalc.calcStd(combinedRandStats.get(relOrient)[1]);
                float distAvLinc = zfLincStats.get(relOrient)[1] / zfLincsTotal;
                float distAvEns = zfEnsStats.get(relOrient)[1] / zfEnsTotal;

                float distpval = StatUtils.calculateEmpiricPval(distAvLinc, combinedRandStats.get(relOrient)[1],
                                                                randIters, 1);
                System.out.println(relOrient.toString() + "\t" +
                                   zfLincStats.get(relOrient)[0] + "\t" + String.format("%3.2f", lincFrac) + "\t" +
                                   zfEnsStats.get(relOrient)[0] + "\t" + String.format("%3.2f", ensFrac) + "\t" +
                                   String.format("%3.2f", avRand) + "\t" + stdRand + "\t" + pvalLinc + "\t" + pvalEns + "\t" +
                                   String.format("%3.2f", distAvLinc / 1000) + "\t" + String.format("%3.2f", distAvEns / 1000) + "\t" + String.format("%3.2f", distAvRand / 1000) + "\t" + distStdRand + "\t" + distpval +
                                   "\t" +
                                   +(avRand - combinedRandStats.get(relOrient)[0][(int)(0.025 * randIters)]) + "\t" +
                                   +(combinedRandStats.get(relOrient)[0][(int)(0.975 * randIters)] - avRand) + "\t" +
                                   String.format("%3.2f", (distAvRand - combinedRandStats.get(relOrient)[1][(int)(0.025 * randIters)]) / 1000) + "\t" +
                                   String.format("%3.2f", (combinedRandStats.get(relOrient)[1][(int)(0.975 * randIters)] - distAvRand) / 1000)
                );
            }

            return;
        }


        else {
            Set<String> allConservedInSpec2 = new HashSet<>();
            for (String ensg : homologs.keySet()) {
                allConservedInSpec2.addAll(homologs.get(ensg));
            }

            System.out.println(allConservedInSpec2.size() + " genes in " + spec2 + " have orthologs in " + spec1);
            Set<String> spec2ConservedToSpec1 =
                new HashSet<String>(TranslationUtilities.translateWithMulti(ensg2enst2, allConservedInSpec2));
            if (removeNonConservedGenes) {
                // This mutates geneDB2 in place, so spec2's flanking search sees only genes with
                // orthologs in spec1.
                geneDB2.retainAll(spec2ConservedToSpec1);
            }

            Map<String, AbstractList<RelativePosition>> secondFlankRelPos =
                new HashMap<String, AbstractList<RelativePosition>>();


            Map<String, AbstractList<LocatedGene>> spec2Flanking =
                identifyFlanking(lincDB2, geneDB2, maxDist, true, criterion, secondFlankRelPos, distFromTSS, true, enst2ensg2, null);

            // keySet() is a view of homologs, not a copy, so any change to homologs changes this
            // set and the counts taken from it.
            Set<String> firstWithSecondOrth = homologs.keySet();

            // genes of the first species whose homologs flank a lincRNA in the second species
            Map<String, Set<String>> firstWithSecondFlanking = new HashMap<String, Set<String>>();
            for (String enst : homologs.keySet()) {
                // Only genes with at least one homolog among spec2's flanking genes are kept. The
                // value holds just those overlapping homologs.
                if (CollectionUtil.sizeOverlap(homologs.get(enst), spec2Flanking.keySet()) > 0) {
                    firstWithSecondFlanking.put(enst, (CollectionUtil.getOverlap(homologs.get(enst), spec2Flanking.keySet())));
                }
            }

            if (removeNonConservedGenes) {
                // geneDB refers to the same object as geneDB1, so this also shrinks the genes used
                // for the random domains and for spec1GeneByID below.
                geneDB.retainAll(firstWithSecondOrth);
            }


            Map<String, AbstractList<RelativePosition>> lincRelPos = new HashMap<String, AbstractList<RelativePosition>>();
            Map<String, AbstractList<LocatedGene>> lincFlanking =
                identifyFlanking(lincDB, geneDB, maxDist, false, criterion, lincRelPos, distFromTSS, true, null, null);
            firstWithSecondFlanking.containsKey("ENSMUST00000123818");
            lincFlanking.containsKey("ENSMUST00000123818");

            Map<String, LocatedGene> spec1GeneByID = new HashMap<String, LocatedGene>();
            for (String id : geneDB1.getIdentifiers()) {
                spec1GeneByID.put(id, geneDB1.getGeneByID(id));
            }

            // These are genes flanking spec1 lincs whose homologs also flank spec2 lincs. This set
            // drives the test, the maps and both output files.
            Set<String> overlapWith2 = CollectionUtil.getOverlap(firstWithSecondFlanking.keySet(),
                                                                 lincFlanking.keySet());


            // The hypergeometric universe is the first-species genes that have homologs. The
            // observed count is the genes flanking lincs in both species.
            double pMouse = TailProbs.probHyperGeometric(firstWithSecondOrth.size(), firstWithSecondFlanking.size(),
                                                         CollectionUtil.sizeOverlap(lincFlanking.keySet(), firstWithSecondOrth),
                                                         overlapWith2.size());

            System.out.println("Gene level");

            // This is the expected overlap when independent: flanks × (orthologous genes flanking
            // spec1 lincs) / (genes with orthologs). For example, 100 × 50 / 1000 = 5.
            float expMouse =
                ((float)(firstWithSecondFlanking.size())) *
                CollectionUtil.sizeOverlap(lincFlanking.keySet(), firstWithSecondOrth) / firstWithSecondOrth.size();
                         System.out.println(lincFlanking.size() + " genes flanking " + spec1 + " lincs");

                         System.out.println(overlapWith2.size() + "/" +
                                            (CollectionUtil.sizeOverlap(lincFlanking.keySet(), firstWithSecondOrth)) +
                                            " are conserved in " + spec2 + " (" + String.format("%,d", firstWithSecondFlanking.size()) +
                                            " flanks, " + expMouse + " expected)" +
                                            " p=" + pMouse);


            Map<LocatedGene, Map<LocatedGene, AbstractList<RelativePosition>>> lincsCoLoc2 = new TreeMap<LocatedGene, Map<LocatedGene, AbstractList<RelativePosition>>>();
            Map<LocatedGene, Set<LocatedGene>> lincsConservedSyntheny2 = new TreeMap<LocatedGene, Set<LocatedGene>>();
            Map<LocatedGene, Map<LocatedGene, AbstractList<RelativePosition>>> lincsCoLocMouseInMouse = new TreeMap<LocatedGene, Map<LocatedGene, AbstractList<RelativePosition>>>();

            // generateReversedMaps fills the three maps passed to it, and the loop below rebuilds
            // them for each random set.
            generateReversedMaps(overlapWith2, lincsCoLoc2, lincsCoLocMouseInMouse, lincsConservedSyntheny2, spec1GeneByID, ensg2gene2, lincFlanking, lincRelPos, firstWithSecondFlanking, spec2Flanking, secondFlankRelPos);

            float[] randSynteny2 = new float[rands];
            float[] randConserved2 = new float[rands];
            float[] randConservedCount2 = new float[rands];

            Map<String, Set<String>> ensg2enst =
                TranslationUtilities.loadMultiMapping("W:\\labuser\\zf\\annotations\\dr7.ens60_enst2ensg.txt", "\t", 2,
                                                      1);

            long sumRandFlanking = 0;
            long sumRandOverlapping = 0;

            // Each iteration reuses the real spec2 flanking data, so only the spec1 side is
            // randomized.
            for (int rand = 0; rand < rands; rand++) {
                // random domains are placed against the first species' genes
                LocatedGeneDb randomDomains = generateRandomDomainRegions(lincDB, geneDB1, chrLengths)[0];
                Map<String, AbstractList<RelativePosition>> randRelPos = new HashMap<String, AbstractList<RelativePosition>>();
                Map<String, AbstractList<LocatedGene>> randFlanking = identifyFlanking(randomDomains, geneDB1, maxDist, false, criterion, randRelPos, distFromTSS, true, null, null);


                sumRandFlanking += randFlanking.size();
                // This counts random flanking genes that also flank real lincs, to show how much
                // random placement overlaps the real result.
                sumRandOverlapping += CollectionUtil.sizeOverlap(randFlanking.keySet(), lincFlanking.keySet());

                Set<String> rMouse = CollectionUtil.getOverlap(firstWithSecondFlanking.keySet(), randFlanking.keySet());
                Map<LocatedGene, Map<LocatedGene, AbstractList<RelativePosition>>> rLincsCoLocMouse = new TreeMap<LocatedGene, Map<LocatedGene, AbstractList<RelativePosition>>>();
                Map<LocatedGene, Set<LocatedGene>> rLincsConservedSynthenyMouse = new TreeMap<LocatedGene, Set<LocatedGene>>();
                Map<LocatedGene, Map<LocatedGene, AbstractList<RelativePosition>>> rLincsCoLocMouseInMouse = new TreeMap<LocatedGene, Map<LocatedGene, AbstractList<RelativePosition>>>();

                generateReversedMaps(rMouse, rLincsCoLocMouse, rLincsCoLocMouseInMouse, rLincsConservedSynthenyMouse, spec1GeneByID, ensg2gene2, randFlanking, randRelPos, firstWithSecondFlanking, spec2Flanking, secondFlankRelPos);


                // This is the fraction of random co-located lincs whose synteny is conserved. If
                // none co-locate, 0f/0 gives NaN for this iteration.
                randSynteny2[rand] = ((float)(rLincsConservedSynthenyMouse.size())) / rLincsCoLocMouse.size();
                randConservedCount2[rand] = rLincsConservedSynthenyMouse.size();
                randConserved2[rand] = rMouse.size();
            }

            System.out.println(sumRandFlanking / ((float)(rands)) + " expected flanking genes; " +
                               sumRandOverlapping / ((float)(rands)) + " overlapping our lincRNA set");



            int totalConsMouse = lincsConservedSyntheny2.size();
            printConservationStats("Conserved presense in " + spec2, overlapWith2.size(), -1, randConserved2);
            printConservationStats("Conserved synteny in " + spec2, totalConsMouse, lincsCoLoc2.size(), randSynteny2);

            printConservationStats("Conserved presence+synteny in " + spec2, lincsConservedSyntheny2.size(), -1,
                                   randConservedCount2);

            writeCoLocatedLincs(colocatedFile + ".colocatedLincs.txt", lincsCoLoc2, lincsConservedSyntheny2, lincsCoLocMouseInMouse, redundantMap);

            writeColocatedFile(colocatedFile, overlapWith2, ensg2enst, geneDB1, geneDB2, ensg2gene2, lincFlanking, lincRelPos, firstWithSecondFlanking, spec2Flanking, secondFlankRelPos, redundantMap);

            return;
        }
    }




    /**
     * Returns the IDs of every gene on the linc's chromosome, nearest first. Each ID is listed
     * once after mapping, and the list is empty when the chromosome has no genes.
     */
    protected static AbstractList<String> sortByDistance(LocatedGeneDb genes, LocatedGene linc, Map<String, String> enst2ensg, boolean upStream) {
        AbstractList<String> outList = new ArrayList<String>();
        if (!genes.getChrNames().contains(linc.getChrName())) return outList;
        AbstractList<Long> distList = new ArrayList<Long>();
        AbstractList<String> idList = new ArrayList<String>();

        for (LocatedGene gene : genes.getGenesByChr(linc.getChrName())) {
            idList.add(gene.getIdentifier());
            long dist = 0;
            if (linc.getIdentifier().equals("chr20:45681856-45683285") &&
                gene.getIdentifier().equals("ENSDART00000098424")) {
                int i = 1;
            }
            // overlapping genes keep distance 0; genes on the wrong side get the maximal distance
            if (gene.getOverlap(linc.getPosition()) == 0) {
                // Only a gene on the requested side gets a real gap. For a linc at 1000-2000, a
                // downstream gene at 3000-4000 scores 1000 and an upstream gene at 200-500 scores
                // 500. Genes on the other side get Long.MAX_VALUE, so they sort last but are still
                // returned.
                if (gene.getStart() >= linc.getEnd() && !upStream) dist = gene.getStart() - linc.getEnd();
                else if (gene.getEnd() <= linc.getEnd() && upStream) dist = (linc.getStart() - gene.getEnd());
                else dist = Long.MAX_VALUE;
            }
            distList.add(dist);
        }

        int[] ranks = VecCalc.sortWithRanks(ListCalc.getLongArr(distList));
        Set<String> seen = new HashSet<String>();
        for (int k = 0; k < ranks.length; k++) {
            // When enst2ensg is null the raw identifiers are used. Otherwise IDs without a mapping
            // are dropped, and a gene reached through several transcripts keeps only its nearest
            // rank.
            String ensg = (enst2ensg == null ? idList.get(ranks[k]) : enst2ensg.get(idList.get(ranks[k])));
            if (ensg != null && !seen.contains(ensg)) {
                outList.add(ensg);
                seen.add(ensg);
            }
        }


        return outList;
    }

	public void analyzeConservedSyntenyBlocks() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method analyzeConservedSyntenyBlocks() in the type AnalyzeChromatinMarks is not applicable for the arguments (String, String, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, Map<String,Set<String>>, Map<String,String>, Map<String,String>, Map<String,LocatedGene>, Map<String,LocatedGene>, boolean)\n\tThe method analyzeConservedSyntenyBlocks() in the type AnalyzeChromatinMarks is not applicable for the arguments (String, String, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, Map<String,Set<String>>, Map<String,String>, Map<String,String>, Map<String,LocatedGene>, Map<String,LocatedGene>, boolean)\n\tThe method analyzeConservedSyntenyBlocks() in the type AnalyzeChromatinMarks is not applicable for the arguments (String, String, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, Map<String,Set<String>>, Map<String,String>, Map<String,String>, Map<String,LocatedGene>, Map<String,LocatedGene>, boolean)\n\tThe method analyzeConservedSyntenyBlocks() in the type AnalyzeChromatinMarks is not applicable for the arguments (String, String, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, LocatedGeneDb, Map<String,Set<String>>, Map<String,String>, Map<String,String>, Map<String,LocatedGene>, Map<String,LocatedGene>, boolean)\n");
	}
	
	
	
	
	public static void printConservationStats(String name, int consSyntheny, int totalCons, float[] rands) {
		// The fraction is consSyntheny/totalCons; for example, 30 of 120 gives 0.25.
		float fracConsSynteny = (totalCons >= 0)?(float)consSyntheny / totalCons : consSyntheny;
		// Sorts the caller's array in place, which the percentile lookups below rely on. With 1000
		// values they read rands[25] and rands[975]. With no values the percentile columns are
		// left empty.
		Arrays.sort(rands);
		
		float av = VecCalc.average(rands);
		System.out.println(consSyntheny + "\t" + name + "\t" + fracConsSynteny + "\texpected\t" + av + "\tp=\t" + StatUtils.calculateEmpiricPval(fracConsSynteny, rands, rands.length, 1) + 
				"\t2.5%\t" + ((rands.length > 0)?rands[(int)(0.025f * rands.length)] : "") + "\t97.5%\t" + ((rands.length > 0)?rands[(int)(0.975f * rands.length)] : "") + 
				"\t" + ((rands.length > 0)?(av - rands[(int)(0.025f * rands.length)]) : "") + "\t" + ((rands.length > 0)?(rands[(int)(0.975f * rands.length)] - av) : "") + "\t");
	}
	
	
	
	public static void writeCoLocatedLincs(String outFileName, Map<LocatedGene, Map<LocatedGene,AbstractList<RelativePosition>>> lincsCoLoc, 
			Map<LocatedGene, Set<LocatedGene>> lincsConservedSyntheny, Map<LocatedGene, Map<LocatedGene,AbstractList<RelativePosition>>> lincsCoLocInOther, 
			Map<String, Set<String>> redundantMap) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput(outFileName);
		bw.write("Domain\tAnnotation\tRedundantIDs\tSyntheny?\tAdjacent genes in spec1\tAdjacent genes in spec2\tOrthologous lincs\n");
		LocatedGeneDb lincManual = initLincManual();
		// The TreeSet gives a stable row order, so LocatedGene must be Comparable.
		for (LocatedGene linc : new TreeSet<LocatedGene>(lincsCoLoc.keySet())) {
			String annot = getManualAnnot(linc.getPosition(), lincManual);
			Set<LocatedGene> conservedSyntheny = new TreeSet<LocatedGene>();
			bw.write(linc.getIdentifier() + "\t" + annot + "\t");
			// A linc absent from redundantMap writes "null" in this column.
			bw.write(redundantMap.get(linc.getIdentifier()) + "\t");
			if (lincsConservedSyntheny.containsKey(linc)) {
				bw.write("Conserved");
				conservedSyntheny.addAll(lincsConservedSyntheny.get(linc));
			}
			bw.write("\t");
			
			if (lincsCoLoc.containsKey(linc)) {
				for (LocatedGene gene : lincsCoLoc.get(linc).keySet()) {
					for (RelativePosition relPos : lincsCoLoc.get(linc).get(gene)) {
						// Each neighbour is written as name$|$extended position, followed by ';'.
						bw.write(gene.getName() + "$|$" + relPos.getExtended() + ";");
					}
				}
			}
			bw.write("\t");
			
			if (lincsCoLocInOther.containsKey(linc)) {
				for (LocatedGene gene : lincsCoLocInOther.get(linc).keySet()) {
					for (RelativePosition relPos : lincsCoLocInOther.get(linc).get(gene)) {
						bw.write(gene.getName() + "$|$" + relPos.getExtended() + ";");
					}
				}
			}
			bw.write("\t" + conservedSyntheny);
			bw.write("\t");
			for (LocatedGene mouseLinc : conservedSyntheny) {
				bw.write(mouseLinc.getIdentifier() + ";");
			}
			bw.write("\n");
		}
		bw.close();
	}
	
	
	
	
	public void analyzeSubSeqs(BasicSequenceContainer seqs, int k) throws IOException {
		int[] c2ind = AnalyzeTargetingSynergy.initC2IND();
		AbstractList<Map<String,Integer>> counts = new ArrayList<Map<String,Integer>>();
		AbstractList<String> names = new ArrayList<String>();
		AbstractList<Integer> totals = new ArrayList<Integer>();
		AbstractList<int[]> ccounts = new ArrayList<int[]>();
		
		TreeSet<String> allMers = new TreeSet<String>();
		
		for (String header : seqs.getAllHeaders()) {
			names.add(header);
			BasicSequence seq = seqs.getSequence(header).iterator().next();
			// The k-mer frequencies below divide by this total, which also counts the windows
			// skipped for containing N.
			int total = seq.getSeq().length() - k + 1;
			Map<String,Integer> myMap = new HashMap<String, Integer>();
			int[] ccount = new int[4];
			for (int i = 0; i < seq.getSeq().length() - k + 1; i++) {
				String subseq = seq.getSeq().substring(i,i+k);
				if (subseq.indexOf("N") != -1) continue;
				// Base composition is taken from the first base of each counted k-mer.
				ccount[c2ind[subseq.charAt(0)]]++;
				CollectionUtil.incCountMap(myMap, subseq);
			}
			totals.add(total);
			counts.add(myMap);
			ccounts.add(ccount);
			allMers.addAll(myMap.keySet());
		}
		
		BufferedWriter bw = OutputUtilities.openOutput("lincs/MALAT1_kcounts.txt");
		BufferedWriter bwLLR = OutputUtilities.openOutput("lincs/MALAT1_llr.txt");
		bw.write("Species");
		bwLLR.write("Species");
		for (String name : names) {
			bw.write("\t" + name);
			bwLLR.write("\t" + name);
		}
		bw.write("\n");
		bwLLR.write("\n");
		for (String mer : allMers) {
			bw.write(mer);
			bwLLR.write(mer);
			for (int j = 0; j < counts.size(); j++) {
				int total = totals.get(j);
				Map<String,Integer> cMap = counts.get(j);
				if (cMap.containsKey(mer)) {
					double freq = (double)cMap.get(mer)/total;
					// The expectation is the product of each base's composition. For k=2, with A
					// and C each at 0.25 the expected value is 0.0625, so an observed 0.1 gives
					// log2(1.6) = 0.68.
					double exp = 1; 
					for (int l = 0; l < mer.length(); l++) {
						exp *= (double)ccounts.get(j)[c2ind[mer.charAt(l)]]/total;
					}
					double llr = freq/exp;
					bw.write("\t" + freq);
					bwLLR.write("\t" + (Math.log(llr)/Math.log(2)));
				} else {
					// An absent k-mer writes 0 in both files, so in the LLR file it cannot be told
					// apart from no enrichment.
					bw.write("\t0");
					bwLLR.write("\t0");
				}
			}
			bw.write("\n");
			bwLLR.write("\n");
		}
		bw.close();
		bwLLR.close();
	}
	
	
	
	
	public void analyzeNucleotideProfile(BasicSequenceContainer seqs, String root) throws IOException {
		int windowSize = 50;
		int shiftSize = 5;
		
		int[] c2ind = AnalyzeTargetingSynergy.initC2IND();
		Map<String,Integer> di2ind = AnalyzeTargetingSynergy.initDi2Ind();
		
		for (String header : seqs.getAllHeaders()) {
			int interestingWindows = 0;
			int boringWindows = 0;
			// T is turned into U, so the c2ind and di2ind tables must map U.
			String seq = seqs.getSequence(header).iterator().next().getSeq().replace("T","U");
			int[] totalCounts = new int[4];
			int totalLength = 0;
			for (int i = 0; i < seq.length(); i++) {
				if (c2ind[seq.charAt(i)] > -1) {
					totalCounts[c2ind[seq.charAt(i)]]++;
					totalLength++;
				}
			}
			int[] totalDiCounts = new int[16];
			int totalDiLength = 0;
			for (int i = 0; i < seq.length()-1; i++) {
				if (c2ind[seq.charAt(i)] > -1 && c2ind[seq.charAt(i+1)] > -1) {
					totalDiCounts[di2ind.get(seq.substring(i, i+2))]++;
					totalDiLength++;
				}
			}
			BufferedWriter bw = OutputUtilities.openOutput(root + header + ".prof");
			BufferedWriter bwDi = OutputUtilities.openOutput(root + header + ".diprof");
			bw.write("Window\tA\tU\tG\tC\n");
			bwDi.write("Window");
			for (String c1 : new String[] {"A","U","G","C"}) {
				for (String c2 : new String[] {"A","U","G","C"}) {
					bwDi.write("\t" + c1 + c2);
				}
			}
			bwDi.write("\n");
			// Windows of 50 bases start every 5 bases. Each base adds 1/50 to its fraction and
			// each dinucleotide adds 1/49.
			for (int i = 0; i < seq.length()-windowSize; i+= shiftSize) {
				float[] windowCounts = new float[4];
				for (int k = 0; k < windowSize; k++) {
					if (c2ind[seq.charAt(i+k)] >= 0) windowCounts[c2ind[seq.charAt(i+k)]] += (1f/windowSize);
				}
				float[] windowDiCounts = new float[16];
				for (int k = 0; k < windowSize-1; k++) {
					if (c2ind[seq.charAt(i+k)] >= 0 && c2ind[seq.charAt(i+k+1)] >= 0) windowDiCounts[di2ind.get(seq.substring(i+k,i+k+2))] += (1f/(windowSize-1));
				}
				// The window position is written 1-based.
				bw.write(String.valueOf(i+1));
				for (int k = 0; k < windowCounts.length; k++) {
					double score = 0;
					if (windowCounts[k] > 0) {
						// This is log2 of the window fraction over the whole-sequence fraction.
						// For example, 20 A in a window (0.4) against 0.25 overall gives 0.68. A
						// base that is absent from the window gets a floor score of -3.
						score = Math.log(windowCounts[k]/((double)totalCounts[k]/totalLength))/Math.log(2);
					} else {
						score = -3;
					}
					// Counting is per base, so each window adds four tallies. The printed fraction
					// is therefore the share of (window, base) pairs whose fraction is more than
					// twice the background.
					if (score > 1) interestingWindows++;
					else boringWindows++;
					bw.write("\t" + score);
				}
				bw.write("\n");
				bwDi.write(String.valueOf(i+1));
				for (int k = 0; k < windowDiCounts.length; k++) {
					double score = 0;
					if (windowDiCounts[k] > 0) {
						score = Math.log(windowDiCounts[k]/((double)totalDiCounts[k]/totalDiLength))/Math.log(2);
					} else {
						score = -3;
					}
					bwDi.write("\t" + score);
				}
				bwDi.write("\n");
			}
			bw.close();
			bwDi.close();
			System.out.println(header + "\t" + interestingWindows + "\t" + ((float)interestingWindows/(interestingWindows + boringWindows)));
		}
	}
	
	
	
	public void analyzeESEFinderForMalat() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method countInstances(String, Pattern, boolean) in the type LincUtils is not applicable for the arguments (String, Pattern)\n\tThe method countInstances(String, Pattern, boolean) in the type LincUtils is not applicable for the arguments (String, Pattern)\n");
	}
	
	
	
	public void analyzeMALATSequences() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n");
	}
	
	
	
	public void analyzeRNALFoldOutput() throws IOException {
		// The input is read as RNALfold-style output, and no line may be empty because every line
		// is dispatched on its first character. Reading the first line before the loop means an
		// empty file fails at once.
		LocatedGeneDb domains = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), "W:\\user1\\zf\\domains\\dr6.filteredDomains.v3.txt");
		BufferedReader br = OutputUtilities.openInput("W:\\user1\\zf\\sequence\\allStructs.txt.gz", OutputUtilities.CompressionType.GZIP);
		String line = br.readLine();
		String curID = line.substring(1);
		AbstractList<String> ids = new ArrayList<String>();
		AbstractList<Float> energies = new ArrayList<Float>();
		AbstractList<Float> totenergies = new ArrayList<Float>();
		AbstractList<String> structs = new ArrayList<String>();
		AbstractList<String> totIds = new ArrayList<String>();
		AbstractList<Integer> starts = new ArrayList<Integer>();
		Map<String,String> seqMap = new HashMap<String, String>();
		while (line != null) {
			if (line.charAt(0) == '>') {
				// The ID is the fifth underscore-separated field of the first space-separated
				// token of the header. Only IDs present in domains are kept below.
				curID = line.substring(1).split(" ")[0].split("_")[4];
			} else if (line.charAt(0) == '.' || line.charAt(0) == '(') {
				// A line such as "((..)) ( -1.20) 15" gives struct "((..))", energy -1.20 and a
				// 1-based start of 15.
				String[] toks1 = line.split(" \\(");
				String[] toks2 = toks1[1].split("\\)");
				float energy = Float.parseFloat(toks2[0].trim());
				if (domains.getIdentifiers().contains(curID)) {
					energies.add(energy);
					ids.add(curID);
					structs.add(toks1[0]);
					starts.add(Integer.parseInt(toks2[1].trim()));
				}
			} else if (line.charAt(0) == 'A' || line.charAt(0) == 'U' || line.charAt(0) == 'G' || line.charAt(0) == 'C' || line.charAt(0) == 'N') {
				// The line after a sequence line holds the whole-sequence energy, so it is
				// consumed here. Its first two and last two characters are stripped before
				// parsing.
				seqMap.put(curID, line);
				line = br.readLine();
				if (domains.getIdentifiers().contains(curID)) {
					totenergies.add(Float.parseFloat(line.substring(2, line.length()-2)));
					totIds.add(curID);
				}
			} else {
				System.out.println(line);
			}
			line = br.readLine();
		}
		System.out.println("Overall best structure:");
		int[] totranks = VecCalc.sortWithRanks(ListCalc.getFloatArr(totenergies));
		for (int k = 0; k < Math.min(10, totranks.length); k++) {
			LocatedGene domain = domains.getGeneByID(totIds.get(totranks[k]));
			System.out.println(totenergies.get(totranks[k]) + "\t" + domain.getPosition().getLength() + "\t" + totIds.get(totranks[k]));
		}
		Set<String> reported = new HashSet<String>();
		int k = 0;
		System.out.println("Overall best regions:");
		int[] ranks = VecCalc.sortWithRanks(ListCalc.getFloatArr(energies));
		// The reported set lets each ID print at most once, taking its first entry in rank order.
		// The loop also ends when the ranks run out, for when there are fewer than ten distinct
		// IDs.
		while (reported.size() < Math.min(10, ranks.length) && k < ranks.length) {
			if (!reported.contains(ids.get(ranks[k]))) {
				String id = ids.get(ranks[k]);
				LocatedGene domain = domains.getGeneByID(id);
				String seq = seqMap.get(id);
				int start = starts.get(ranks[k]);
				String struct = structs.get(ranks[k]);
				// start is 1-based, so the window covers seq characters start-1 up to
				// start-1+struct.length().
				String subSeq = seq.substring(start-1, start+struct.length()-1);
				System.out.println(id + "\t" + domain.getPosition().getLength() + "\t" + energies.get(ranks[k]) + "\t" + start + "\n" + struct + "\n" + subSeq);
			}
			reported.add(ids.get(ranks[k]));
			k++;
		}
	}
	
	
	
	public void analyzeCuffLinksOutput() throws IOException {
		// The same transcripts are parsed six times, changing only the float argument.
		LincUtils.parseCufflinksOutput("\\\\fileserver.example\\solexa_share\\user1\\zf\\lab2\\gtophat4_wj\\p2\\transcripts.gtf",
				"W:\\user1\\zf\\domains\\dr7.cufflinksWJ", 1f, false);
		LincUtils.parseCufflinksOutput("\\\\fileserver.example\\solexa_share\\user1\\zf\\lab2\\gtophat4_wj\\p2\\transcripts.gtf",
				"W:\\user1\\zf\\domains\\dr7.cufflinksWJ", 2f, false);
		LincUtils.parseCufflinksOutput("\\\\fileserver.example\\solexa_share\\user1\\zf\\lab2\\gtophat4_wj\\p2\\transcripts.gtf",
				"W:\\user1\\zf\\domains\\dr7.cufflinksWJ", 0.1f, false);
		LincUtils.parseCufflinksOutput("\\\\fileserver.example\\solexa_share\\user1\\zf\\lab2\\gtophat4_wj\\p2\\transcripts.gtf",
				"W:\\user1\\zf\\domains\\dr7.cufflinksWJ", 0.05f, false);
		LincUtils.parseCufflinksOutput("\\\\fileserver.example\\solexa_share\\user1\\zf\\lab2\\gtophat4_wj\\p2\\transcripts.gtf",
				"W:\\user1\\zf\\domains\\dr7.cufflinksWJ", 0.5f, false);
		LincUtils.parseCufflinksOutput("\\\\fileserver.example\\solexa_share\\user1\\zf\\lab2\\gtophat4_wj\\p2\\transcripts.gtf",
				"W:\\user1\\zf\\domains\\dr7.cufflinksWJ", 5f, false);
	}
	
	
	
	public boolean checkProximity(LocatedGene gene, LocatedGeneDb genes, int dist) {
		for (LocatedGene otherGene : genes.getGenesByChr(gene.getChrName())) {
			// Strand must match unless gene is unstranded ('.'), in which case other genes on
			// either strand are checked.
			if ((gene.getOrientation() != '.' && gene.getOrientation() != otherGene.getOrientation())) continue;
			// The test checks overlap with gene widened by dist on both sides. With gene at
			// 1000–2000 and dist 500, any other gene touching 500–2500 qualifies, including gene
			// itself if genes contains it.
			if (otherGene.getStart() <= gene.getEnd() + dist && otherGene.getEnd() >= gene.getStart() - dist) {
				boolean isInIntron = false;
				// Exons are read as [start, end] pairs in position order. gene lies in an intron
				// when it falls strictly between two consecutive exons.
				for(int k = 0; k < otherGene.getExons().size()-1; k++) {
					if (otherGene.getExons().get(k)[1] < gene.getStart() && otherGene.getExons().get(k+1)[0] > gene.getEnd()) isInIntron = true;
				}
				// a gene lying entirely within an intron does not count as proximal
				if (isInIntron) continue;
				return true;
			}
		}
		return false;
	}
	
	
	
	public void reformatRawFile(String input, String output) throws IOException {
		BufferedReader br = OutputUtilities.openInput(input);
		BufferedWriter bw = OutputUtilities.openOutput(output);
		String line = br.readLine();
		while (line != null) {
			String[] toks = line.split("\t");
			// Each "sequence<TAB>count" line becomes count FASTA records named sequence_1 to
			// sequence_count, each holding the sequence itself. A count of zero or less writes
			// nothing.
			int count = Integer.parseInt(toks[1]);
			for (int k = 0; k < count; k++) {
				bw.write(">" + toks[0] + "_" + (k+1) + "\n");
				bw.write(toks[0] + "\n");
			}
			line = br.readLine();
		}
		br.close();
		bw.close();
	}
	

	
	
	
	public boolean countAndReportOverlaps(LocatedGene gene, LocatedGeneDb otherDB, BufferedWriter bw) throws IOException {
		boolean answer = false;
		String str = "";
		for (LocatedGene mrnagene : otherDB.getGenesByChr(gene.getChrName())) {
			// Only genes on the same strand are compared.
			if (mrnagene.getOrientation() != gene.getOrientation()) continue;
			long overlap = gene.getExonOverlap(mrnagene);
			if (overlap >= 0) {
				if (str.length() > 0) str = str + ",";
				// Each entry is id/overlap-fraction-of-gene/overlap-fraction-of-other. For
				// example, an overlap of 150 against exonic lengths 300 and 600 gives id/0.5/0.25.
				str = str + mrnagene.getIdentifier() + "/" + (overlap/(float)gene.getExonicLength()) + "/" + (overlap/(float)mrnagene.getExonicLength());
				answer = true;
			}
		}
		// The tab is always written so that the column count stays fixed even with no overlaps.
		bw.write("\t" + str);
		return answer;
	}

	public void parsePhyloCSFOutput() throws IOException {
		// Collect the ids of the genes that PhyloCSF was run on
		BufferedReader brCommands = OutputUtilities.openInput("zf/phyloCSFcommand.txt");
		Set<String> usedIds = new HashSet<String>();
		String line = brCommands.readLine();
		while (line != null) {
			String[] toks = line.split(" ");
			// The id is the last path segment of the fifth space-separated token, cut at its first
			// dot, so "dir/gene7.fa" gives "gene7".
			String id = toks[4].split("/")[toks[4].split("/").length-1].split("\\.")[0];
			usedIds.add(id);
			line = brCommands.readLine();
		}
		
		LocatedGeneDb rnaseqGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), 
		"zf/dr6.rnaseq_genes.full.txt");
		rnaseqGenes.reorderExons();
		BufferedWriter bw = OutputUtilities.openOutput("zf/rnaSeqPhyloCSF.txt");
		for (String chr: rnaseqGenes.getChrNames()) {
			for (LocatedGene gene: rnaseqGenes.getGenesByChr(chr)) {
				// Genes that PhyloCSF was never run on are reported as noncoding without opening
				// any output file.
				if (!usedIds.contains(gene.getIdentifier())) {
					bw.write(gene.getIdentifier()+"\tnoncoding\tNo alignment\n");
					continue;
				}
								
				String filename = "W:\\researcher\\zf\\sequence\\forPhyloCSF\\"+gene.getIdentifier()+".out";
				
				try {
					BufferedReader br = OutputUtilities.openInput(filename);
					line = br.readLine();
					if (line == null) {
						System.err.println("No content in "+filename);
						bw.write(gene.getIdentifier()+"\tnoncoding\tNo results\n");
						continue;
					}
					String[] toks = line.split("\t");
					if (toks.length < 2) {
						System.err.println("Line too short in "+filename+" : "+line);
						bw.write(gene.getIdentifier()+"\tnoncoding\tNo results\n");
						continue;
					} 
					// Skip lines reporting exceptions
					while(toks[1].equals("exception")) {
						line = br.readLine();
						if (line  == null) {
							System.err.println("Error reading "+filename);
							bw.write(gene.getIdentifier()+"\tnoncoding\tNo results\n");
							break;
						}
						toks = line.split("\t");
						if (toks.length < 2) {
							System.err.println("Line too short in "+filename+" : "+line);
							line = null;
							break;
						} 
					}
					if (line == null) {
						continue;
					}
					if (toks[1].equals("failure") && toks[2].equals("Failure(\"no sufficiently long ORFs found\")")) {
						bw.write(gene.getIdentifier()+"\tnoncoding\tNo long ORFs\n");
						continue;
					}
					if (toks[1].equals("failure") && toks[2].equals("Failure(\"no regions successfully evaluated\")")) {
						bw.write(gene.getIdentifier()+"\tnoncoding\tNo regions\n");
						continue;
					}
					if (toks[1].equals("decibans")) {
						// Only a strictly positive decibans score counts as coding; zero or a
						// negative score is written as noncoding with the score kept.
						if (Float.parseFloat(toks[2]) > 0) {
							bw.write(gene.getIdentifier()+"\tcoding\t"+toks[2]+"\n");
						} else {
							bw.write(gene.getIdentifier()+"\tnoncoding\t"+toks[2]+"\n");
						}
						continue;
					} 
					if (!toks[1].equals("decibans")) {
						System.err.println(line);
						bw.write(gene.getIdentifier()+"\tnoncoding\tNo results\n");
						continue;
					}
				} catch(IOException exp) {
					System.err.println("Error reading "+filename);
				}
			}
		}
		bw.close();
	}

	public void preparePhyloCSFInput() throws IOException {
        throw new Error("Unresolved compilation problem: \n" +
                        "\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n");
    }

	public void analyzeEnsGeneConservation() throws IOException {
        throw new Error("Unresolved compilation problem: \n" +
                        "\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n");
    }
	
	public boolean checkAnnotation(String annot, String key) {
		// Drops the first and last characters (the list brackets) and compares the text before the
		// first space or '=' of each item. For example, "[RefSeq=NM_1, mRNAs x]" matches the key
		// "mRNAs".
		for (String humanAnnotTok : annot.substring(1, annot.length()-1).split(", ")) {
			if (humanAnnotTok.split(" |=")[0].equals(key)) {
				return true;
			}
		}
		return false;
	}
	
	public void analyzeConservationReport() throws IOException {
		String[] otherGenomes = {"hg19", "mm9"};
		String[] cdsAnnotNames = {"RefSeq", "RefSeq"};
		String[] transcriptAnnotNames = {"mRNAs", "mRNAs"};
		
		// First, the real result
		int[] realStats = analyzeConservationReport("lincs/dr7.lincConsReport.txt", otherGenomes, cdsAnnotNames, transcriptAnnotNames, true);
		
		int[] totalStats = new int[realStats.length];
		
		// Now, the random ones
		int randIters = 200;
		
		float[] randTranscribed = new float[randIters];
		
		for (int randIter = 0; randIter < randIters; ++randIter) {
			int[] iterStats =  analyzeConservationReport("lincs/dr7.randConsReport."+randIter+".txt", otherGenomes, cdsAnnotNames, transcriptAnnotNames, false);
			
			for (int i = 0; i < iterStats.length; ++i) {
				totalStats[i] += iterStats[i];
			}
			
			// The totals are cumulative, so entry k is the ratio over random iterations 0 to k,
			// not over iteration k alone.
			int rAlignable = totalStats[0] - totalStats[1];			
			randTranscribed[randIter] = (float)totalStats[7]/ rAlignable;
		}
		System.out.println("Average transcribed "+VecCalc.average(randTranscribed));
		
		// Calc p-value
		int alignable = realStats[0] - realStats[1];
		// The real fraction is taken as the alignable count minus index 6, over the alignable
		// count. The random fraction uses index 7 instead.
		float lincTranscribed = (float)(alignable - realStats[6])/ alignable;
		System.out.println("Linc transcribed "+lincTranscribed);
		System.out.println("p "+StatUtils.calculateEmpiricPval(lincTranscribed, randTranscribed, randIters, 1));
		
		// Print averages
		System.out.println("Average random lincs "+((float) totalStats[0]/ randIters));
		System.out.println("Average unalignable "+((float) totalStats[1]/ randIters));
		System.out.println("Average lincRNAs "+((float) totalStats[2]/ randIters));
		System.out.println("Average CDS or anti-CDS "+(((float) totalStats[3] + totalStats[4])/ randIters));
		System.out.println("Average intronic "+((float) totalStats[5]/ randIters));
		System.out.println("Average without annotation "+((float) totalStats[6]/ randIters));
	}
	
	public static LocatedGeneDb initLincManual() throws IOException {
		return IdentifyRNASeqBasedLincRNAs.loadZebrafishManual();
	}
	
	public static String getManualAnnot(GenePositionInfo pos, LocatedGeneDb lincManual) {
		// The TreeSet removes duplicate ids and keeps them sorted.
		TreeSet<String> annot = new TreeSet<String>();
		if (lincManual == null) {
			return "-";
		}
		if (lincManual.getChrNames().contains(pos.getChromosome())) {
			for (LocatedGene manual : lincManual.getGenesByChr(pos.getChromosome())) {
				if(manual.getPosition().getOverlap(pos) > 0) {
					annot.add(manual.getIdentifier());
				}
			}
		}
		if (annot.isEmpty()) { return "-";}
		// Strips the brackets from the set's text form, giving for example "a, b". A null database
		// or no overlap returns "-".
		return annot.toString().substring(1, annot.toString().length()-1);
	}

    /**
     * This is a function for computing and reporting various numbers regarding the overlap and
     * conservation of all the zebrafish lncRNAs with many other datasets
     * @param filename - the conservation report table to analyze
     * @param otherGenomes - e.g. mm9 hg18 dm3 rn4 danRer5
     * @param cdsAnnotNames - array of names of annotations for those genome to use for CDSs
     * @param transcriptAnnotNames - array of names of annotations for those genome to use for RNAs
     * @param printOutput - whether to print some information or not
     * @return an output which is does the number of:
     * <li>total genes
     * <li>totsl unalignable
     * <li> conserved lincs
     * <li> conserved to CDS
     * <li> conserved antisense to CDS
     * <li> conserved to CDS introns
     * <li> no annotation
     * <li> conserved to noncoding transcripts
     * and created an annotation file named after the input file with ".annotated.txt" appended
     */
    public int[] analyzeConservationReport(String filename, 
            String[] otherGenomes, 
            String[] cdsAnnotNames, 
            String[] transcriptAnnotNames,
            boolean printOutput) throws IOException {
        List<String> otherGenomeList = Arrays.asList(otherGenomes);
        String[][] table = OutputUtilities.readStringTable(filename, true);
        List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
        LocatedGeneDb lincManual = initLincManual();
        int clearlyConservedLinc = 0;
        int conservedWithSomeCDS = 0;
        int conservedCDS = 0;
        int conservedASCDS = 0;
        int conservedNonCoding = 0;
        int conservedUTR = 0;
        int conservedASUTR = 0;
        int unalignable = 0;
        int intronic = 0;
        int intronicMany = 0;
        int restrictedToFish = 0;
        int restrictedToRodents = 0;
        int noAnnot = 0;
        int other = 0;
        int conservedSomeCDS = 0;
        int conservedSomeASCDS = 0;
        int transcribed = 0;
        int transcribedRegions = 0;
        BufferedWriter bw = OutputUtilities.openOutput(filename + ".annotated.txt");

        for (String[] row : table) {
            // The position column holds a position string, a space, then a token whose second
            // character is the strand. A token like "(+)" yields '+'.
            GenePositionInfo pos = new GenePositionInfo(row[3].split(" ")[0], row[3].split(" ")[1].charAt(1));
            String annot = getManualAnnot(pos, lincManual);
            int[] align = new int[otherGenomes.length];
            for (int k = 0; k < align.length; k++) {
                // Each genome must have a "<genome> alignable" column holding an integer. A
                // missing column makes indexOf return -1, and the row lookup then throws.
                align[k] = Integer.parseInt(row[headers.indexOf(otherGenomes[k] + " alignable")]);
            }
            boolean[] isCDS = new boolean[otherGenomes.length];
            boolean[] isASCDS = new boolean[otherGenomes.length];
            boolean[] isNC = new boolean[otherGenomes.length];
            boolean[] isUTR = new boolean[otherGenomes.length];
            boolean[] isASUTR = new boolean[otherGenomes.length];
            boolean[] isIntron = new boolean[otherGenomes.length];
            boolean[] isAnnot = new boolean[otherGenomes.length];
            boolean[] isTranscribed = new boolean[otherGenomes.length];
            boolean[] isTranscribedRegion = new boolean[otherGenomes.length];
            for (int k = 0; k < otherGenomes.length; k++) {
                // Annotation columns are named "<genome> annot <name>". cdsAnnotNames is indexed
                // in parallel with otherGenomes, so it needs at least as many entries.
                isCDS[k] = checkAnnotation(row[headers.indexOf(otherGenomes[k] + " annot " + cdsAnnotNames[k])], "CDS");
                isASCDS[k] = checkAnnotation(row[headers.indexOf(otherGenomes[k] + " annot " + cdsAnnotNames[k])], "AS_CDS");
                isNC[k] = checkAnnotation(row[headers.indexOf(otherGenomes[k] + " annot " + cdsAnnotNames[k])], "Noncoding");
                isUTR[k] = checkAnnotation(row[headers.indexOf(otherGenomes[k] + " annot " + cdsAnnotNames[k])], "3'UTR") 
                        || checkAnnotation(row[headers.indexOf(otherGenomes[k] + " annot " + cdsAnnotNames[k])], "5'UTR");
                isASUTR[k] = checkAnnotation(row[headers.indexOf(otherGenomes[k] + " annot " + cdsAnnotNames[k])], "AS_3'UTR") 
                        || checkAnnotation(row[headers.indexOf(otherGenomes[k] + " annot " + cdsAnnotNames[k])], "AS_5'UTR")
                        || checkAnnotation(row[headers.indexOf(otherGenomes[k] + " annot " + cdsAnnotNames[k])], "AS_Noncoding");
                isIntron[k] = checkAnnotation(row[headers.indexOf(otherGenomes[k] + " annot " + cdsAnnotNames[k])], "Intronic");
                // A cell of two characters or fewer counts as having no annotation for that
                // genome.
                isAnnot[k] = row[headers.indexOf(otherGenomes[k] + " annot " + cdsAnnotNames[k])].length() > 2;
                // A null entry skips the transcript check for that genome, so isTranscribed stays
                // false there.
                if (null != transcriptAnnotNames[k]) {
                    isTranscribed[k] |= checkAnnotation(row[headers.indexOf(otherGenomes[k] + " annot " + transcriptAnnotNames[k])], "Noncoding");
                }
                // Antisense hits (AS_CDS, AS_UTR, AS_Noncoding) do not count toward a transcribed
                // region.
                isTranscribedRegion[k] = isCDS[k] || isNC[k] || isUTR[k] || isIntron[k] || isTranscribed[k];
            }
            int countCDS = VecCalc.sum(isCDS);
            int countASCDS = VecCalc.sum(isASCDS);
            int countNC = VecCalc.sum(isNC);
            int countUTR = VecCalc.sum(isUTR);
            int countASUTR = VecCalc.sum(isASUTR);
            int countIntron = VecCalc.sum(isIntron);
            int countAnnot = VecCalc.sum(isAnnot);
            int countTranscribed = VecCalc.sum(isTranscribed);
            int countTranscribedRegions = VecCalc.sum(isTranscribedRegion);
            int totalAlign = VecCalc.sum(align);
            boolean mouseLinc = false;
            boolean humanLinc = false;
            boolean fishLinc = false;
            // Each linc flag stays false unless its genome is listed and its column is present.
            // The hg18 check runs after hg19 and replaces humanLinc when both apply.
            if (otherGenomeList.contains("mm9") && headers.contains("mm9 annot allLincs")) {
                mouseLinc = checkAnnotation(row[headers.indexOf("mm9 annot allLincs")], "Noncoding") 
                        || checkAnnotation(row[headers.indexOf("mm9 annot allLincs")], "AS_Noncoding");
            }
            if (otherGenomeList.contains("hg19") && headers.contains("hg19 annot allLincs")) {
                humanLinc = checkAnnotation(row[headers.indexOf("hg19 annot allLincs")], "Noncoding") 
                        || checkAnnotation(row[headers.indexOf("hg19 annot allLincs")], "AS_Noncoding");
            }
            if (otherGenomeList.contains("hg18") && headers.contains("hg18 annot allLincs")) {
                humanLinc = checkAnnotation(row[headers.indexOf("hg18 annot allLincs")], "Noncoding") 
                        || checkAnnotation(row[headers.indexOf("hg18 annot allLincs")], "ASFNoncoding");
            }
            if (otherGenomeList.contains("danRer5") && headers.contains("danRer5 annot finalLincs")) {
                fishLinc = checkAnnotation(row[headers.indexOf("danRer5 annot finalLincs")], "Noncoding") 
                        || checkAnnotation(row[headers.indexOf("danRer5 annot finalLincs")], "AS_Noncoding");
            }
            // A row that aligns to no genome is counted only as unalignable, whatever its
            // annotations say.
            if (VecCalc.getMax(align) == 0) {
                bw.write(pos.getPositionString() + "\t" + annot + "\tNot alignable at all\t");
                unalignable++;
            } else if (!humanLinc && !mouseLinc && !fishLinc || countCDS >= 2) {
                // The first matching branch wins, so each row lands in exactly one counter. For
                // example, a row with CDS in 3 genomes and introns in 3 is counted only as "CDS in
                // >2 genomes". Reordering the branches changes every count.
                if (!humanLinc && !mouseLinc && !fishLinc) {
                    if (countCDS > 2) {
                        bw.write(pos.getPositionString() + "\t" + annot + "\tCDS in >2 genomes\t");
                        conservedCDS++;
                    } else if (countASCDS > 2) {
                        bw.write(pos.getPositionString() + "\t" + annot + "\tAntisense to CDS in >2 genomes\t");
                        conservedASCDS++;
                    } else if (countCDS > 0) {
                        bw.write(pos.getPositionString() + "\t" + annot + "\tCDS in <=2 genomes\t");
                        conservedSomeCDS++;
                    } else if (countASCDS > 0) {
                        bw.write(pos.getPositionString() + "\t" + annot + "\tAntisense CDS in <=2 genomes\t");
                        conservedSomeASCDS++;
                    } else if (countNC > 0) {
                        bw.write(pos.getPositionString() + "\t" + annot + "\tNoncoding evidence in other genomes\t");
                        conservedNonCoding++;
                    } else if (countCDS == 0 && countUTR > 0) {
                        bw.write(pos.getPositionString() + "\t" + annot + "\tUTR only\t");
                        conservedUTR++;
                    } else if (countCDS == 0 && countASUTR > 0) {
                        bw.write(pos.getPositionString() + "\t" + annot + "\tAntisense to UTR only\t");
                        conservedASUTR++;
                    } else if (countIntron > 2) {
                        bw.write(pos.getPositionString() + "\t" + annot + "\tIntronic in >2 genomes\t");
                        intronicMany++;
                    } else if (countTranscribed > 0) {
                        bw.write(pos.getPositionString() + "\t" + annot + "\tTranscribed\t");
                        transcribed++;
                    } else if (countTranscribedRegions > 0) {
                        transcribedRegions++;
                    } else if (countIntron > 0) {
                        bw.write(pos.getPositionString() + "\t" + annot + "\tIntronic\t");
                        intronic++;
                    } else if (otherGenomeList.contains("mm9") && otherGenomeList.contains("hg19") && countAnnot == 0
                            && align[otherGenomeList.indexOf("hg19")] == 0 && align[otherGenomeList.indexOf("mm9")] == 0) {
                        bw.write(pos.getPositionString() + "\t" + annot + "\tRestricted to fish, no annotations\t");
                        restrictedToFish++;
                    } else if (otherGenomeList.contains("rn4") && countAnnot == 0 && align[otherGenomeList.indexOf("rn4")] == totalAlign) {
                        bw.write(pos.getPositionString() + "\t" + annot + "\tRestricted to rodents, no annotations\t");
                        restrictedToRodents++;
                    } else if (countAnnot == 0) {
                        bw.write(pos.getPositionString() + "\t" + annot + "\tNo annotations\t");
                        noAnnot++;
                    } else {
                        bw.write(pos.getPositionString() + "\t" + annot + "\tOther\t");
                        other++;
                    }
                } else {
                    bw.write(pos.getPositionString() + "\t" + annot + "\tConserved linc with some CDS\t");
                    conservedWithSomeCDS++;
                }
            } else {
                bw.write(pos.getPositionString() + "\t" + annot + "\tCleanly conserved linc");
                // Each species with a linc hit is listed, and every name ends in '|'. For example,
                // "Human|Zebrafish|".
                bw.write("\t" + (humanLinc ? "Human|" : "") + (mouseLinc ? "Mouse|" : "") + (fishLinc ? "Zebrafish|" : ""));
                clearlyConservedLinc++;
            }
            bw.write("\n");
        }
        bw.close();
        if (printOutput) {

            System.out.println("Total lincs\t" + table.length);
            System.out.println("Not alignable\t" + unalignable);
            System.out.println("Unambiguously conserved lincRNAs\t" + clearlyConservedLinc);
            System.out.println("Ambiguously conserved lincRNAs\t" + conservedWithSomeCDS);
            System.out.println("Evidence for noncoding conservation\t" + conservedNonCoding);
            System.out.println("Conserved to CDS\t" + conservedSomeCDS);
            System.out.println("Conserved antisense to CDS\t" + conservedSomeASCDS);
            System.out.println("Conserved to UTR\t" + conservedUTR);
            System.out.println("Conserved to antisense UTR\t" + conservedASUTR);
            System.out.println("Intronic in >2 genomes\t" + intronicMany);
            System.out.println("Intronic\t" + intronic);
            System.out.println("Transcribed\t" + transcribed);
            System.out.println("Restricted to fish, no annotation\t" + restrictedToFish);
            System.out.println("Restricted to rodents, no annotation\t" + restrictedToRodents);
            System.out.println("No annotation\t" + noAnnot);
            System.out.println("Other\t" + other);
        }
        // The order is: total rows, unalignable, cleanly conserved, CDS in <=2 genomes, antisense
        // CDS in <=2 genomes, intronic, no annotation, transcribed regions. The "CDS in >2", UTR,
        // noncoding and "Other" counts are only printed.
        return new int[]{table.length, unalignable, clearlyConservedLinc, conservedSomeCDS, conservedSomeASCDS, intronic, noAnnot, transcribedRegions};
    }
    
    /**
     * Keeps multi-exon BED genes whose exons do not overlap a coding exon on the same strand. Kept
     * genes take their identifier as name and description.
     */
    public void generatePauliCandidates() throws IOException {
        LocatedGeneDb pauli = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getZebrafish(), "W:\\ucsctracks\\dr7\\EmbryonicTranscriptome.bed", true);
        LocatedGeneDb candidates = new LocatedGeneDb(TaxonomyUniverse.getZebrafish());
        LocatedGeneDb ensCoding = LocatedGeneDb.readBinary("zf/dr7.ens66.bin");
        ensCoding.removeNonCoding(0);
        int removed = 0;
        for (String chr : pauli.getChrNames()) {
            for (LocatedGene gene : pauli.getGenesByChr(chr)) {
                boolean isOv = false;
                for (LocatedGene otherGene : ensCoding.getGenesByChr(chr)) {
                   // Only same-strand CDS overlap disqualifies a gene. Antisense overlap does not.
                   if (gene.getOrientation() == otherGene.getOrientation() &&
                           otherGene.getExonCDSOverlap(gene.getStart(), gene.getEnd()) > 0) {
                       isOv = true;
                       break;
                   }
                }
                // Single-exon genes are dropped even when they have no coding overlap.
                if (!isOv && gene.sizeExons() != 1) {
                    gene.setName(gene.getIdentifier());
                    gene.setDescription(gene.getIdentifier());
                    candidates.addGene(gene);
                } else {
                    removed++;

                }
            }
        }
        candidates.writeBinary("zf/pauliCandidates.bin");
    }
    
    /**
     * Index 0 matches '+' and index 1 matches '-'. Any other index or character gives false.
     */
    public boolean checkStrand(int strandind, char strand) {
        if (strandind == 0 && strand == '+') {
            return true;
        }
        if (strandind == 1 && strand == '-') {
            return true;
        }
        return false;
    }
    
    /**
     * Writes one exon line per strand, with ids suffixed "plus" and "minus", so the region is
     * banned on both strands.
     */
    public void writeBanGTFLine(BufferedWriter bw, String chr, long start, long end, String name) throws IOException {
        bw.write(chr + "\trRNA\texon\t" + start + "\t" + end + "\t1000\t+\t.\tgene_id \"" + name + "plus\"; transcript_id \"" + name + "plus\";\n");
        bw.write(chr + "\trRNA\texon\t" + start + "\t" + end + "\t1000\t-\t.\tgene_id \"" + name + "minus\"; transcript_id \"" + name + "minus\";\n");
    }
    
    public void prepareBanGTF() throws IOException {
        BufferedWriter bw = OutputUtilities.openOutput("W:\\user1\\zf\\annotations\\dr7.cufflinksBanned.gtf");
        int count = 0;
        for (String[] row : OutputUtilities.readStringTable("W:\\ucsctracks\\dr7\\danRer7.fa.fai", false)) {
            // A .fai line gives the sequence name followed by its length. Sequences whose name
            // lacks "chr" are banned whole, from 1 to that length.
            if (row[0].indexOf("chr") < 0) {
                writeBanGTFLine(bw, row[0], 1, Long.parseLong(row[1]), "Banned" + count++);
            }
        }
        for (String id : OutputUtilities.readIds("W:\\user1\\zf\\annotations\\dr7.bannedRegions.txt")) {
            GenePositionInfo pos = new GenePositionInfo(id, '+');
            writeBanGTFLine(bw, pos.getChromosome(), pos.getStart(), pos.get3End(), "Banned" + count++);
        }
        BufferedReader br = OutputUtilities.openInput("\\\\fileserver.example\\solexa_lab3\\user1\\zf\\dr7\\dr7.repeats.txt", OutputUtilities.CompressionType.UNCOMPRESSED);
        // Skips the header line.
        br.readLine();
        String line = br.readLine();
        String[] toks = new String[7];
        int totalRepeats = 0;
        while (null != line) {
            Strings.splitIntoBuffer(line, "\t", toks);
            String chr = toks[0];
            // Only rows whose sixth column is "rRNA" are banned, using the second and third
            // columns as start and end.
            if (toks.length >= 6 && toks[5].equals("rRNA")) {
                long start = Long.parseLong(toks[1]);
                long end = Long.parseLong(toks[2]);
                writeBanGTFLine(bw, chr, start, end, "rRNA" + totalRepeats);
            }
            line = br.readLine();
            // Every line is counted, not only rRNA lines. rRNA names therefore carry the line's
            // index, e.g. "rRNA17", and the numbers have gaps.
            totalRepeats++;
        }
        System.out.println(totalRepeats + " repeats loaded");
        bw.close();
    }
    
    /**
     * Keeps only genes with a CPC row that is not labeled "noncoding". Genes with no CPC row are
     * left out of the retained set and are not counted.
     */
    public void filterWithCPCResults(LocatedGeneDb db, String cpcFile) throws IOException {    
        String[][] cpcTable = OutputUtilities.readStringTable(cpcFile, false);
        Map<String, String[]> gene2cpc = new HashMap<String, String[]>();
        for (String[] row : cpcTable) {
            // The key is the last underscore field of the first space-separated token. For
            // example, "a_b_G12 x" gives "G12". When two rows share a key, the later row wins.
            String[] toks = row[0].split(" ")[0].split("_");
            gene2cpc.put(toks[toks.length - 1], row);
        }
                
        Set<String> genesToRetain = new HashSet<String>();
        
        int rnaseqCodingN = 0;
        int rnaseqNoncodingN = 0; 
        
        for (String chr : db.getChrNames()) {
            for (LocatedGene gene : db.getGenesByChr(chr)) {
                String[] cpcLine = gene2cpc.get(gene.getIdentifier());
                if (null == cpcLine) {
                    continue;
                }
                
                // Any label other than exactly "noncoding" counts as coding and is retained.
                if (cpcLine[2].equals("noncoding")) {
                    rnaseqNoncodingN++;
                } else {
                    genesToRetain.add(gene.getIdentifier());
                    rnaseqCodingN++;
                }
            }
        }
        db.retainAll(genesToRetain);
        System.out.println(String.format("%,d", rnaseqNoncodingN) + " noncoding ");
        System.out.println(String.format("%,d", rnaseqCodingN) + " coding ");
       
    }
    
    
    /**
     * Same rule as the CPC filter, but the id is matched on the whole first column and the label
     * is read from the second. Genes with no result are reported on stderr and left out of the
     * retained set.
     */
    public void filterWithPhyloCSFResults(LocatedGeneDb db, String cpcFile) throws IOException {    
        String[][] cpcTable = OutputUtilities.readStringTable(cpcFile, false);
        Map<String, String[]> gene2phylo = new HashMap<String, String[]>();
        for (String[] row : cpcTable) {
            gene2phylo.put(row[0], row);
        }
                
        Set<String> genesToRetain = new HashSet<String>();
        
        int rnaseqCodingN = 0;
        int rnaseqNoncodingN = 0; 
        
        for (String chr : db.getChrNames()) {
            for (LocatedGene gene : db.getGenesByChr(chr)) {
                String[] phyloCSFLine = gene2phylo.get(gene.getIdentifier());
                if (null == phyloCSFLine) {
                    System.err.println("No PhyloCSF result for " + gene.getIdentifier());
                    continue;
                }
                
                if (phyloCSFLine[1].equals("noncoding")) {
                    rnaseqNoncodingN++;
                } else {
                    genesToRetain.add(gene.getIdentifier());
                    rnaseqCodingN++;
                }
            }
        }
        db.retainAll(genesToRetain);
        System.out.println(rnaseqNoncodingN + " noncoding ");
        System.out.println(rnaseqCodingN + " coding ");
       
    }
    
    /**
     * Removes genes with exonic length below minSize whose exons overlap no other gene on the same
     * chromosome.
     */
    public void removeOtherSingletons(LocatedGeneDb otherGenes, int minSize) {
        int total = 0;
        for (String chr : otherGenes.getChrNames()) {
            Set<LocatedGene> okGenes = new HashSet<LocatedGene>();
            Set<LocatedGene> toRemove = new HashSet<LocatedGene>();
            for (LocatedGene gene1 : otherGenes.getGenesByChr(chr)) {
                if (gene1.getIdentifier().equals("NM_001087294")) {
                    int i = 1;
                }
                // A short gene that was already found as another short gene's overlap partner is
                // kept without its own check.
                if (gene1.getExonicLength() < minSize && !okGenes.contains(gene1)) {
                    boolean ok = false;
                    for (LocatedGene gene2 : otherGenes.getGenesByChr(chr)) {
                        if (gene1 != gene2 && gene1.getExonOverlap(gene2) > 0) {
                            ok = true;
                            okGenes.add(gene2);
                            break;
                        }
                    }
                    if (!ok) {
                        toRemove.add(gene1);
                    }
                }
            }
            // Removal happens after each chromosome's scan, so the gene list is not changed while
            // it is being iterated.
            total += otherGenes.removeAll(toRemove);
        }
        System.out.println("Removed " + total + " singleton genes from other species");
    }

	public void identifyDomains() throws IOException {
		final int minReads = 3;
		final int minReadsPerCluster = 2;
		final int maxDistBetweenClusters = 30;
		final int minLength = 750;

		Map<String, Map<Long, AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats("zf/dr7.repeats.nosimple.bin");

		LocatedGeneDb otherGenes = LocatedGeneDb.readBinary("zf/dr7.refseq_other.bin");
		otherGenes.removeNonCoding(100);
		removeOtherSingletons(otherGenes,300);

		Map<String, Map<Long, AbstractList<PolyARead>>> paReads = new HashMap<String, Map<Long, AbstractList<PolyARead>>>();
		// All three polyA files are merged into one map before clustering, so clusters pool reads
		// across samples.
		Analyze3PSeq.loadPolyAFromBed("zf/24h_pA.bed.gz", paReads);
		Analyze3PSeq.loadPolyAFromBed("zf/72h_pA.bed.gz", paReads);
		Analyze3PSeq.loadPolyAFromBed("zf/Adult_pA.bed.gz", paReads);
		Map<String, AbstractList<Set<PolyARead>>[]> clusters = new HashMap<String, AbstractList<Set<PolyARead>>[]>();
		Map<String, AbstractList<Long>[]> clusterPeaks = new HashMap<String, AbstractList<Long>[]>();
		// Fills clusters and clusterPeaks with per-strand lists for each chromosome. The returned
		// count is only printed.
		int totalPolyATotal = Analyze3PSeq.cluster3Ends(paReads, clusters, clusterPeaks, minReads, maxDistBetweenClusters, minReadsPerCluster);

		System.out.println(String.format("%,d", totalPolyATotal) + "\tpolyA clusters");
		Map<String, Set<Long>[]> known3ends = new HashMap<String, Set<Long>[]>();
		int totalKnown = 0;
		for (String[] row : OutputUtilities.readStringTable("lincs/dr7.knownEnds.txt", false)) {
			if (!known3ends.containsKey(row[0]))
				known3ends.put(row[0], new Set[] {new HashSet<Long>(), new HashSet<Long>()} );
			// Columns are chromosome, strand index and position. The strand index must be 0 or 1,
			// or the array lookup throws.
			known3ends.get(row[0])[Integer.parseInt(row[1])].add(Long.parseLong(row[2]));
			totalKnown++;
		}
		System.out.println(totalKnown + " PolyA sites are of known genes");
		LocatedGeneDb ensOrig = LocatedGeneDb.readBinary("zf/dr7.ens60.bin");
		LocatedGeneDb refseq = LocatedGeneDb.readBinary("zf/dr7.refseq_genes.bin");
		PeakCollection H3K4me324hHQ = PeakCollection.readMACS("\\\\fileserver.example\\seqdata3\\labuser\\zf\\dr7\\H3K4me3_24h.txt", 10d, null, true);
		PeakCollection H3K4me372hHQ = PeakCollection.readMACS("\\\\fileserver.example\\seqdata3\\labuser\\zf\\dr7\\H3K4me3_72h.txt", 10d, null, true);
		PeakCollection H3K4me3AdultHQ = PeakCollection.readMACS("\\\\fileserver.example\\seqdata3\\labuser\\zf\\dr7\\H3K4me3_Adult.txt", 10d, null, true);
		refseq.removeNonCoding(200);
		ensOrig.removeNonCoding(200);

		LocatedGeneDb mrnaCoding = LocatedGeneDb.readBinary("zf/dr6.mrna.bin");
		filterWithCPCResults(mrnaCoding, "W:\\labuser\\utils\\cpc-0.9-r2\\outmrna_all.txt");

		identifyPutativeDomains(new PeakCollection[] {H3K4me324hHQ, H3K4me372hHQ, H3K4me3AdultHQ}, clusters, clusterPeaks, known3ends,
				new LocatedGeneDb[] {ensOrig, otherGenes, refseq}, repeats, minLength);
	}

	public void identifyPutativeDomains(PeakCollection[] h3k4s, Map<String, AbstractList<Set<PolyARead>>[]> clusters,
		Map<String, AbstractList<Long>[]> clusterPeaks, Map<String, Set<Long>[]> known3ends, LocatedGeneDb[] knownGenes,
		Map<String, Map<Long, AbstractList<long[]>>> repeats, int minLength) throws IOException {
		int nPossiblePeaks = 3;
		long maxLen = 100000;
		long minLen = 1000;
		int totalPutativeDomains = 0;
		int totalWhichOverlap = 0;
		int putativeLincs = 0;
		int overlappingGenes = 0;
		
		AbstractList<PutativeDomain> putativeLincDomains = new ArrayList<PutativeDomain>();
		AbstractList<PutativeDomain> geneOverlappingDomains = new ArrayList<PutativeDomain>();
		
		// Chromosomes come from the peak collections. Those without polyA clusters are skipped,
		// and clusters is assumed to hold every chromosome that clusterPeaks holds.
		for (String chr : PeakUtilities.getChrs(h3k4s)) {
			if (!clusterPeaks.containsKey(chr)) 
				continue;
			// strandind 0 is '+' and 1 is '-', matching the indices of known3ends, clusters and
			// clusterPeaks.
			for (int strandind = 0; strandind <= 1; strandind++) {
				AbstractList<Integer> totalPolyAs = new ArrayList<Integer>();
				Map<Set<PolyARead>, AbstractList<long[]>> endPointToProperPeaks = new HashMap<Set<PolyARead>, AbstractList<long[]>>();
				Map<Set<PolyARead>, AbstractList<long[]>> endPointToFiltered = new HashMap<Set<PolyARead>, AbstractList<long[]>>();
				for (int endPointInd = 0; endPointInd < clusterPeaks.get(chr)[strandind].size(); endPointInd++) {
					long endPoint = clusterPeaks.get(chr)[strandind].get(endPointInd);
					if ((chr.equals("chr1")) && (endPoint > 761321) && (endPoint < 763481)) {
						int i = 1;
					}
					// Endpoints at a known 3' end on this strand, or overlapping a repeat, are
					// skipped, so they never get a cluster entry or domain.
					if ((known3ends.containsKey(chr) && known3ends.get(chr)[strandind].contains(endPoint)) ||
						LincUtils.isRepeatOverlapping(chr, endPoint, repeats))
						continue;
					GenePositionInfo endPos = new GenePositionInfo(chr, endPoint, endPoint, strandind == 0 ? '+' : '-');
					AbstractList<Peak> closestPeaks = new ArrayList<Peak>();
					for (int k = 0; k < h3k4s.length; k++) {
						closestPeaks.addAll(h3k4s[k].findClosestUpStreamPeaks(endPos, 0, 0, Long.MAX_VALUE, nPossiblePeaks));
					}
					AbstractList<Peak> candidatePeaks = PeakUtilities.clusterPeaks(closestPeaks);
					AbstractList<long[]> properCandidates = new ArrayList<long[]>();
					AbstractList<long[]> filteredCandidates = new ArrayList<long[]>();
					for (Peak candidate : candidatePeaks) {
						// The peak summit must lie upstream of the polyA endpoint on the
						// endpoint's strand. Summit equal to the endpoint is still accepted.
						if (((endPos.getOrientation() == '+') && (candidate.getSummitPos() > endPoint)) || 
							(((endPos.getOrientation() == '-') && (candidate.getSummitPos() < endPoint)))) {
							continue;
						}
						// The 5' end is the peak edge farther from the endpoint and the promoter
						// end is the nearer edge. For example, on '+' a peak at 10,000-11,000 with
						// endpoint 15,000 gives 5' end 10,000, promoter end 11,000 and span 5,000.
						long putative5End = (strandind == 0) ? candidate.getStart() : candidate.getEnd();
						long putativePromoterEnd = (strandind == 0) ? candidate.getEnd() : candidate.getStart();
						// The span from the 5' end to the endpoint must be at least minLength (750
						// from identifyDomains) and at most maxLen (100,000).
						if ((Math.abs(putative5End - endPoint) < minLength) || (Math.abs(putative5End - endPoint) > maxLen))
							continue;
						//look for a known gene whose exons overlap the domain
						
						LocatedGene overlapsGene = null;
						// domainPos covers the whole peak, while minDomainPos starts at the
						// promoter end. The antisense coding check uses only minDomainPos.
						GenePositionInfo domainPos = new GenePositionInfo(chr, Math.min(putative5End, endPoint), Math.max(putative5End, endPoint), strandind == 0 ? '+' : '-');
						GenePositionInfo minDomainPos = new GenePositionInfo(chr, Math.min(putativePromoterEnd, endPoint), Math.max(putativePromoterEnd, endPoint), strandind == 0 ? '+' : '-');
						for (LocatedGeneDb db : knownGenes) {
							for (LocatedGene gene : db.getGenesByChr(chr)) { 
								if ((gene.getOverlap(domainPos) > 0) && 
									(gene.getExonOverlap(domainPos.getStart(), domainPos.getEnd()) > 0)) {
									if (gene.getCdsEnd() - gene.getCdsStart() > 0) {  //if the gene is identified as coding
										// A coding gene on the same strand whose exons overlap the
										// domain by under 50 bp does not count as an overlap. The
										// search simply moves to the next gene.
										if ((gene.getOrientation() == domainPos.getOrientation()) && 
												(gene.getExonOverlap(domainPos.getStart(), domainPos.getEnd()) < 50)) {
											//small exon overlap on the same strand is tolerated
											continue;
										}
										// When an antisense coding gene has no coding exon
										// overlap, putative5End and domainPos are shrunk to its
										// CDS edge. Later genes are then tested against the
										// trimmed domainPos, but minDomainPos is not trimmed.
										if ((gene.getOrientation() != domainPos.getOrientation()) && 
												(gene.getExonCDSOverlap(minDomainPos.getStart(), minDomainPos.getEnd()) == 0)) { 
											//antisense without coding overlap: trim the domain at the CDS boundary
											if ((gene.getOrientation() == '+') && (domainPos.getStart() < gene.getCdsStart()) && (domainPos.getEnd() > gene.getCdsStart()) ) {
												putative5End = Math.min(putative5End, gene.getCdsStart());
												putativePromoterEnd = Math.min(putativePromoterEnd, gene.getCdsStart());
												domainPos.setEnd(putative5End);
											}
											else if ((gene.getOrientation() == '-') && (domainPos.getStart() < gene.getCdsEnd()) && (domainPos.getEnd() > gene.getCdsEnd()) ) {
												putative5End = Math.max(gene.getCdsEnd(), putative5End);
												putativePromoterEnd = Math.max(putativePromoterEnd, gene.getCdsEnd());
												domainPos.setStart(putative5End);
											}
											continue;
										}
									}
									// Any other exon-overlapping gene, including every noncoding
									// one, marks the candidate as overlapping. The first such gene
									// ends the search in all databases.
									overlapsGene = gene;
									totalWhichOverlap++;
									break;
								}
							}
							if (overlapsGene != null)
								break;
						}
						// clusters and clusterPeaks are parallel per chromosome and strand, so
						// endPointInd picks the read set for this endpoint.
						Set<PolyARead> cluster = clusters.get(chr)[strandind].get(endPointInd);
						int totalClusterReads = PolyARead.getTotalReads(cluster);
							// The stored array is {5' end, promoter end, score truncated to long},
							// using the possibly trimmed ends.
							if (overlapsGene == null) {
								totalPutativeDomains++;
								totalPolyAs.add(totalClusterReads);
								properCandidates.add(new long[] {putative5End, putativePromoterEnd, (long) candidate.getScore()});
								putativeLincs++;
								if (putativeLincs % 100 == 0) {
									System.out.println(putativeLincs);
								}
							} else {
								filteredCandidates.add(new long[] {putative5End, putativePromoterEnd, (long) candidate.getScore()});
								overlappingGenes++;
							}
					}
					// Only endpoints with at least one candidate get an entry. Entries are keyed
					// by the cluster's read set.
					if (!properCandidates.isEmpty())
						endPointToProperPeaks.put(clusters.get(chr)[strandind].get(endPointInd), properCandidates);
					if (!filteredCandidates.isEmpty())
						endPointToFiltered.put(clusters.get(chr)[strandind].get(endPointInd), filteredCandidates);
				}
				// Proper and filtered candidates are turned into domains separately for each
				// strand. Each domain gets reduceBelowFraction(0.1f) before it is collected.
				AbstractList<PutativeDomain> domains = PutativeDomain.generateDomains(endPointToProperPeaks, strandind);
				for (PutativeDomain domain : domains) {
					domain.reduceBelowFraction(0.1f);
					putativeLincDomains.add(domain);
				}
				AbstractList<PutativeDomain> fitlteredOutDomains = PutativeDomain.generateDomains(endPointToFiltered, strandind);
				for (PutativeDomain domain : fitlteredOutDomains) {
					domain.reduceBelowFraction(0.1f);
					geneOverlappingDomains.add(domain);
				}
			}
		}
		
		System.out.println(putativeLincDomains.size() + " putative lincRNA domains contructed from " + putativeLincs);
		System.out.println(geneOverlappingDomains.size() + " domains excluded due to overlaps constructed from " + overlappingGenes);
		BufferedWriter bwDomains = OutputUtilities.openOutput("lincs/dr7.zfPutativeDomains.txt");
		BufferedWriter bwFiltered = OutputUtilities.openOutput("lincs/dr7.filteredOutDomains.txt");
		BufferedWriter bwDomainsBED = OutputUtilities.openOutput("W:\\ucsctracks\\dr7\\dr7.zfPutativeDomains.bed");
		BufferedWriter bwFilteredBED = OutputUtilities.openOutput("W:\\ucsctracks\\dr7\\dr7.filteredOutDomains.bed");
		for (PutativeDomain domain : putativeLincDomains) {
			domain.writeLine(bwDomains);
			domain.writeBED(bwDomainsBED, minLen);
		}
		for (PutativeDomain domain : geneOverlappingDomains) {
			domain.writeLine(bwFiltered);
			domain.writeBED(bwFilteredBED, minLen);
		}
		bwDomains.close();
		bwFiltered.close();
		bwDomainsBED.close();
		bwFilteredBED.close();
		System.out.println(totalWhichOverlap + " domains overlap genes");
		System.out.println(totalPutativeDomains + " domains novel");
	}

	/**
	 * Clips each exon to domainPos. For example, with domain 100-500, exon 50-200 becomes 100-200
	 * and exon 300-600 becomes 300-500. Exons ending at or before the domain start are dropped
	 * along with their flag.
	 */
	public static void trimExons(AbstractList<long[]> newExons, AbstractList<Boolean> connectedToNext, AbstractList<long[]> finalExons, AbstractList<Boolean> finalConnectedToNext, GenePositionInfo domainPos) {
		for (int exonInd = 0; exonInd < newExons.size(); exonInd++) {
			long[] exon = newExons.get(exonInd);
			boolean isConnected = connectedToNext.get(exonInd);
			if (exon[0] > domainPos.getStart()) {
				if (exon[1] <= domainPos.getEnd())
					finalExons.add(exon);
				else if (exon[0] < domainPos.getEnd())
					finalExons.add(new long[] {exon[0], Math.min(exon[1], domainPos.getEnd())});
				finalConnectedToNext.add(isConnected);
			}
			else if (exon[1] > domainPos.getStart()) {
				if (exon[1] <= domainPos.getEnd())
					finalExons.add(new long[] {domainPos.getStart(), exon[1]});
				else
					finalExons.add(new long[] {domainPos.getStart(), domainPos.getEnd()});
				finalConnectedToNext.add(isConnected);
			}
		}
	}

	public AbstractList<long[]> buildSingleExon(long start, long end) {
		AbstractList<long[]> out = new ArrayList<long[]>();
		out.add(new long[] { start, end });
		return out;
	}

	//builds a single-exon gene model for every promoter/polyA pair of each putative domain
	protected void loadPutativeDomains(String inputFile, Map<String, AbstractList<AbstractList<LocatedGene>>> geneDB) throws IOException {
		String[][] putativeDomains = OutputUtilities.readStringTable(inputFile, true);
		int totalStarting = 0;
		for (String[] row : putativeDomains) {
			String chr = row[0];
			if (!geneDB.containsKey(row[0]))
				geneDB.put(row[0], new ArrayList<AbstractList<LocatedGene>>());
			AbstractList<LocatedGene> chrDomains = new ArrayList<LocatedGene>();
			// row[1] and row[2] are parallel ';' lists of "position|score", so row[2] needs at
			// least as many tokens as row[1].
			String[] startToks = row[1].split(";");
			String[] start2Toks = row[2].split(";");
			for (int startInd = 0; startInd < startToks.length; startInd++) {
				String startTok = startToks[startInd];
				String start2Tok = start2Toks[startInd];
				long prom = Long.parseLong(startTok.split("\\|")[0]);
				long prom2 = Long.parseLong(start2Tok.split("\\|")[0]);
				float startScore = Float.parseFloat(startTok.split("\\|")[1]);
				// Every promoter is paired with every polyA site. For example, 2 promoters and 3
				// sites give up to 6 single-exon models.
				for (String endTok : row[3].split(";")) {
					long pas = Long.parseLong(endTok.split("\\|")[0]);
					float endScore = Float.parseFloat(endTok.split("\\|")[1]);
					// Pairs whose polyA site lies upstream of the promoter on the row's strand
					// (row[5]) are dropped.
					if (((row[5].charAt(0) == '+') && (pas < prom)) ||
						((row[5].charAt(0) == '-') && (pas > prom)))
						continue;
					long start = Math.min(prom, pas);
					long end = Math.max(prom, pas);
					AbstractList<long[]> exons = new ArrayList<long[]>();
					exons.add(new long[] {start, end});
					GenePositionInfo pos = new GenePositionInfo(chr, start, end, row[5].charAt(0));
					HashMap<String, String> props = new HashMap<String, String>();
					// The position string serves as the identifier, and CDS bounds are -1.
					LocatedGene newGene = new LocatedGene(pos.getPositionString(), pos, "-", "-" ,-1, -1, exons, props);
					newGene.setProp("H3K4", String.valueOf(startScore));
					newGene.setProp("PAS", String.valueOf(endScore));
					newGene.setProp("H3K4_end", String.valueOf(prom2));
					chrDomains.add(newGene);
					totalStarting++;
				}
			}
			// All models from one row form one inner list, so each domain's alternatives stay
			// grouped.
			geneDB.get(chr).add(chrDomains);
		}
		System.out.println("Starting with " + String.format("%,d", totalStarting) + " putative domains");
	}
	
	/**
	 * Collects exons longer than 1000 bp as strandless ('*') single-exon genes named
	 * "<id>_exon<index>".
	 */
	protected LocatedGeneDb generateTerminalExonDB(Species zf, LocatedGeneDb cuffModels, boolean terminalOnly) {
		LocatedGeneDb longTerminalExons = new LocatedGeneDb(zf);
		for (String chr : cuffModels.getChrNames()) {
			for (LocatedGene gene : cuffModels.getGenesByChr(chr)) {
				if ((gene.getIdentifier().equals("CUFF.935181.1|9.770329")) ||
					gene.getOverlap(11281885, 11281910) > 0) {
					int i = 1;
				}
				for (int exonInd = 0; exonInd < gene.sizeExons(); exonInd++) {
					// With terminalOnly, only the first and last exons are kept; a single-exon
					// gene's only exon counts as both.
					if ((terminalOnly) && (exonInd != 0) && (exonInd != gene.sizeExons() - 1))
						continue;
					if (gene.getExon(exonInd)[1] - gene.getExon(exonInd)[0] > 1000) {
						long[] exon = gene.getExon(exonInd);
						longTerminalExons.addGene(new LocatedGene(gene.getIdentifier() + "_exon" + exonInd, 
								new GenePositionInfo(chr, exon[0], exon[1], '*'), "-", "-", 0, 0, buildSingleExon(exon[0], exon[1]), new HashMap<String, String>()));
					}
				}
			}
		}
		return longTerminalExons;
	}

	public void analyzeDomains(String inputBed, String outLincs, String outDomains) throws IOException {
		
		final long minLen = 1000;
		
		Set[] testedRegions = loadTestedRegions("W:\\jdoe\\testedRegions.txt"); //DOMAIN confirmation results
		
		String[][] domainExp = OutputUtilities.readStringTable("lincs/domainExp.txt", true);
		Map<String,Float> domain2Exp = new HashMap<String,Float>();
		for(String[] row : domainExp) {
			domain2Exp.put(row[0], Float.parseFloat(row[2]));
		}

		//Cufflinks-inferred genes
		LocatedGeneDb cuffModels = LocatedGeneDb.readBinary("W:\\jdoe\\zf\\domains\\dr7.cufflinksWJ.0.5.bin", true);
		//Terminal exons of cufflinks genes
		LocatedGeneDb longTerminalExons = generateTerminalExonDB(zf, cuffModels, false);
		
		//Known non-coding genes in zebrafish and in other organisms
		LocatedGeneDb zfNonCoding = LocatedGeneDb.readBinary("zf/dr7.ens60.bin");
		zfNonCoding.removeCoding();
		LocatedGeneDb otherNonCoding = LocatedGeneDb.readBinary("zf/dr7.refseq_other.bin", true);
		otherNonCoding.removeCoding();
		otherNonCoding.removeMultiExon();
		
		//RNA-seq gene models
		LocatedGeneDb rnaseqDB = LocatedGeneDb.readBinary("zf/dr7.rnaseq_genes.full.bin");
		rnaseqDB.reorderExons();
		// The "Cufflink exons" source holds terminal exons from both the Cufflinks and the RNA-seq
		// models.
		longTerminalExons.join(generateTerminalExonDB(TaxonomyUniverse.getZebrafish(), rnaseqDB, false));
	
		LocatedGeneDb splicedESTs = LocatedGeneDb.readBinary("zf/dr7.spliced_ests.bin", true);
		splicedESTs.removeSmallIntrons();
		LocatedGeneDb mrna = LocatedGeneDb.readBinary("zf/dr7.mrna.bin", true);
		mrna.removeSmallIntrons();
		LocatedGeneDb est = LocatedGeneDb.readBinary("zf/dr7.est.bin", true);
		est.removeMultiExon();
		est.removeSmallIntrons();	
	
		Map<String,AbstractList<AbstractList<LocatedGene>>> geneDB = new HashMap<String,AbstractList<AbstractList<LocatedGene>>>();
		loadPutativeDomains(inputBed, geneDB);
		
		LocatedGeneDb lincManual = initLincManual();
		
		int totalClusters = 0;
		
		int fullLengthRNASeq = 0;
		int fullLengthMRNA = 0;
		int fullLengthEST = 0;
		
		int trimmable3RNASeq = 0;
		int trimmable3MRNA = 0;
		int trimmable3EST = 0;
		
		int fullEST = 0;
		int reconstructedByUnion = 0;
		
		int overlapsSomething = 0;
		int hopeless = 0;
		int mirPris = 0;
		int knownSmall = 0;
		int otherSmall = 0;
		
		LocatedGeneDb finalLincs = new LocatedGeneDb(zf);
		LocatedGeneDb finalLincsProperIntrons = new LocatedGeneDb(zf);
		LocatedGeneDb finalLincsExonsOnly = new LocatedGeneDb(zf);
		LocatedGeneDb filteredDomains = new LocatedGeneDb(zf);
		
		int totalModels=0;
		int withModel=0;

		
		BufferedWriter bwRegionsToTest = OutputUtilities.openOutput("W:\\jdoe\\regionsToTest.csh");
		
		// dbs, names and stats are parallel lists indexed by k. The order here sets the priority
		// in which sources are tried for each domain.
		AbstractList<LocatedGeneDb> dbs = new ArrayList(Arrays.asList(new LocatedGeneDb[]{rnaseqDB,mrna,splicedESTs,cuffModels,longTerminalExons,est}));
		AbstractList<String> names = new ArrayList(Arrays.asList(new String[]{"RNA-Seq", "mRNA", "Spliced EST", "Cufflinks", "Cufflink exons", "EST"}));
		
		AbstractList<int[]> stats = new ArrayList();
		// Slots 0 to 3 hold the 5', 3', full and overlap counts, as the final report labels them.
		for(int k=0;k<dbs.size();k++) stats.add(new int[5]);
		
		BufferedWriter bw = OutputUtilities.openOutput("lincs/domains.annot.txt");
		
		Set<String> chrs = geneDB.keySet();
		for(String chr : chrs) {
			totalClusters += geneDB.get(chr).size();

			for(AbstractList<LocatedGene> cluster : geneDB.get(chr)) { //Go over all clusters/locii
				// startPos and endPos become the outer bounds of all domains in the cluster.
				long startPos = Long.MAX_VALUE;
				long endPos = 0;
				for(LocatedGene domain : cluster) { //Determine the boundaries of the whole cluster of peaks
					startPos = Math.min(startPos, domain.getStart());
					endPos = Math.max(endPos, domain.getEnd());
				}
				// The whole cluster takes the strand of its first domain. An empty cluster would
				// throw NoSuchElementException here.
				char strand = cluster.iterator().next().getOrientation();				
				GenePositionInfo domainPos = new GenePositionInfo(chr, startPos, endPos, strand);
				if (domainPos.getPositionString().equals("chr17:11280383-11282994")) {
					int yy = 1;
				}
				if (domainPos.getChromosome().equals("chr17") && domainPos.getOverlap(11280383, 11282994) > 0) {
					int yy = 1;
				}
				//Filter domains!
				
				boolean isKnownSmall = false;
				// A cluster is dropped if any of its domains overlaps an exon of a zebrafish
				// non-coding gene on the same strand.
				for(LocatedGene other : zfNonCoding.getGenesByChr(chr)) {
					for (LocatedGene domain : cluster) {
						if (other.getOrientation() == domain.getPosition().getOrientation() && other.getExonOverlap(domain) > 0) {
							System.out.println("known small? " + domain.getPositionString() + " " + other.getIdentifier() + " " + other.getName() + " " + other.getPosition().toString());					
							isKnownSmall = true;
						}
					}
				}
				if(isKnownSmall) {
					knownSmall++;
					continue;
				}				
				
				boolean isOtherSmall = false;
				for(LocatedGene other : otherNonCoding.getGenesByChr(chr)) {
					for (LocatedGene domain : cluster) {
						// Hits in other organisms are checked on either strand. Only genes shorter
						// than 200 bp drop the cluster; longer hits are just printed.
						if (other.getExonOverlap(domain) > 0) {
							if (other.getPosition().getLength() < 200) {
								isOtherSmall = true;
							} else {
								System.out.println(other + "\t" + other.getPosition().toString() + "\t" + other.getName() + "\t" + other.getDescription() + "\t" + other.getPosition().getLength());							
							}
						}
					}
				}
				if(isOtherSmall) {
					otherSmall++;
					continue;
				}
				
				AbstractList<Float> scores = new ArrayList<Float>();
				AbstractList<LocatedGene> domainList = new ArrayList<LocatedGene>();
				for(LocatedGene domain : cluster) {
					if (chr.equals("chr10")) {
						if (domain.getPosition().getOverlap(21773966, 22032151) > 0) {
							int yy=1;
						}
					}
					scores.add(Float.parseFloat(domain.getProp("PAS")) * Float.parseFloat(domain.getProp("H3K4")));
					domainList.add(domain);
				}
				// Domains are visited in the order given by ranks, which comes from the PAS times
				// H3K4 score of each domain.
				int[] ranks = VecCalc.sortWithRanks(ListCalc.getFloatArr(scores));

				int builtModels = 0;
				
				boolean proper = true;
				
				AbstractList<LocatedGene> isoformsInDomain = new ArrayList<LocatedGene>();
				
				boolean domainWithStructure = false;
				for(int domainInd = 0; domainInd<ranks.length; domainInd++) {//Go over all proxy domains trying to find ones framed by the gene
					LocatedGene domain = domainList.get(ranks[domainInd]);
					if (domain.getPositionString().equals("chr17:53952306-53959785")) {
						int yy = 1;
					}
					// Domains shorter than minLen (1000 bp) get no model search.
					if (domain.getEnd() - domain.getStart() < minLen) {
						continue;
					}
					// The H3K4_end property must be present and parse as a long.
					long start2 = Long.parseLong(domain.getProp("H3K4_end"));
					
					AbstractList<Set<LocatedGene>> overlappingGenes = new ArrayList<Set<LocatedGene>>();
					AbstractList<Map<LocatedGene, Set<LocatedGene>>> models3 = new ArrayList<Map<LocatedGene, Set<LocatedGene>>>();
					AbstractList<Map<LocatedGene, Set<LocatedGene>>> models5 = new ArrayList<Map<LocatedGene, Set<LocatedGene>>>();
					
					for(int k=0;k<dbs.size(); k++){
						Set<LocatedGene> ovGenes = new HashSet<LocatedGene>();
						Map<LocatedGene, Set<LocatedGene>> myModels3 = new HashMap<LocatedGene, Set<LocatedGene>>();
						Map<LocatedGene, Set<LocatedGene>> myModels5 = new HashMap<LocatedGene, Set<LocatedGene>>();
						int[] myStats = stats.get(k);
						identifyGenesOverlappingDomain(domain, start2, chr, strand, dbs.get(k), myModels3, myModels5, ovGenes, myStats, true);
						models3.add(myModels3);
						models5.add(myModels5);
						
						overlappingGenes.add(ovGenes);
					}		
					
					// Domains have no line break of their own, so all domains of one cluster end
					// up on a single line, closed at the newline written after the cluster.
					// Expression falls back to "0" when the position string has no entry.
					bw.write(domain.getPosition().getPositionString() + "\t" + strand + "\t" + (domain2Exp.containsKey(domain.getPosition().getPositionString()) ? domain2Exp.get(domain.getPositionString()) : "0"));
					
					boolean buildByCombination = false;
					boolean foundStructure = false;
					AbstractList<LocatedGene> potentialStructures = new ArrayList<LocatedGene>();
					AbstractList<LocatedGene> potentialOverlapping = new ArrayList<LocatedGene>();
					for(int k=0;k<dbs.size(); k++){
						Map<LocatedGene, Set<LocatedGene>> myModels3 = models3.get(k);
						Map<LocatedGene, Set<LocatedGene>> myModels5 = models5.get(k);
						// A gene that shows up in both the 5' and 3' maps of the same source
						// counts as a full-length model.
						if (CollectionUtil.sizeOverlap(myModels3.keySet(), myModels5.keySet()) > 0) {
							fullLengthRNASeq++;

							AbstractList<LocatedGene> myGenes = new ArrayList<LocatedGene>();							
							for(LocatedGene gene : CollectionUtil.getOverlap(myModels3.keySet(), myModels5.keySet())) {
								LocatedGene newGene = redoGeneModel(domain.getPosition(), gene, bwRegionsToTest, testedRegions);
								// redoGeneModel may return null. Full-length models with 200
								// exonic bp or fewer are discarded.
								if (newGene != null && newGene.getExonicLength() > 200) {
									myGenes.add(newGene);
								}
							}
							if (!myGenes.isEmpty()) {
								//Find longest model
								LocatedGene newGene = null;
								for(LocatedGene gene : myGenes) {
									// Keeps the model with the longest exonic length. On a tie the
									// earlier one stays.
									if (newGene != null && gene.getExonicLength() <= newGene.getExonicLength()) {
										continue;
									}
									newGene = gene;
								}
								isoformsInDomain.add(newGene);
								
								bw.write("\tFullLength " + names.get(k) + "\t" + CollectionUtil.getOverlap(myModels3.keySet(), myModels5.keySet()));
								foundStructure = true;
								domainWithStructure = true;
								builtModels++;
							}
							if(foundStructure) {
								// The first source in dbs order that gives a usable full-length
								// model wins. This break stops the remaining sources from being
								// checked for this domain.
								break;
							}
						} else if (myModels5.size() > 0 || myModels3.size() > 0) {
							trimmable3RNASeq++;
							for(LocatedGene gene : CollectionUtil.getUnion(myModels3.keySet(), myModels5.keySet())) {
								LocatedGene newGene = redoGeneModel(domain.getPosition(), gene, bwRegionsToTest, testedRegions);
								if (newGene != null) {
									potentialStructures.add(newGene);
								}
							}							
							for(LocatedGene gene : overlappingGenes.get(k)) {
								LocatedGene newGene = redoGeneModel(domain.getPosition(), gene, bwRegionsToTest, testedRegions);
								if (newGene != null) {
									potentialOverlapping.add(newGene);
								}
							}
						}
					}
					
					Set<LocatedGene> confirmedStructues=new HashSet<LocatedGene>(potentialStructures);
					if (!foundStructure && !potentialStructures.isEmpty()) {//Choose to reconstruct from single-sided only from the longest model
						LocatedGene newGene = null;
						for(LocatedGene gene : potentialStructures) {
							if (newGene != null && gene.getExonicLength() <= newGene.getExonicLength()) {
								continue;
							}
							newGene = gene;
						}
						// The single-sided fallback uses domainPos, the span of the whole cluster,
						// not the single domain. Example: a 4000 bp span needs more than 1000 bp
						// of overlap.
						if (newGene.getOverlap(domainPos) > 0.25 * domainPos.getLength()) {
							isoformsInDomain.add(newGene);
							bw.write("\tSingleSided\t" + models5);
							foundStructure = true;
							domainWithStructure = true;
							builtModels++;
						}
					}
				}
				
				for(LocatedGene gene : isoformsInDomain) {
					finalLincsProperIntrons.addGene(gene);
				}
				
				// proper is never cleared, so every cluster that gets past the small-RNA filters
				// goes to filteredDomains, with or without a model.
				if(proper) {
					for(LocatedGene domain : cluster) {
						filteredDomains.addGene(domain);
					}
				}
				
				bw.write("\n");
				
				totalModels += builtModels;
				if(builtModels > 0) {
					withModel++;
				}
			}	
		}		
		bw.close();
		
		bwRegionsToTest.close();
		
		System.out.println(totalClusters + " domain clusters");
		
		// finalLincs is still empty here, so this join copies in the proper-intron models.
		finalLincs.join(finalLincsProperIntrons);
		
		LocatedGeneDb ensOrig = LocatedGeneDb.readBinary("zf/dr7.ens60.bin");
		LocatedGeneDb refseq = LocatedGeneDb.readBinary("zf/dr7.refseq_genes.bin");
		refseq.removeNonCoding(200);
		ensOrig.removeNonCoding(200);
		
		LocatedGeneDb otherGenes = LocatedGeneDb.readBinary("zf/dr7.refseq_other.bin");
		otherGenes.removeNonCoding(100);
		removeOtherSingletons(otherGenes, 300);
		
		LocatedGeneDb[] knownGenes = new LocatedGeneDb[]{ensOrig,refseq,otherGenes};
		
		for (String chr : finalLincs.getChrNames()) {
			// This is a working copy. Removals happen here first, and finalLincs is only brought
			// in line at the end of the chromosome.
			AbstractList<LocatedGene> geneList = new ArrayList<LocatedGene>(finalLincs.getGenesByChr(chr));

			Iterator<LocatedGene> iter = geneList.iterator();
			while(iter.hasNext()) {
				boolean overlapsKnown = false;
				
				LocatedGene linc = iter.next();
				for(LocatedGeneDb knownDB : knownGenes) {
					// Databases with no genes on this chromosome are skipped.
					if(knownDB.getChrNames().contains(chr)) {
						for(LocatedGene knownGene : knownDB.getGenesByChr(chr)) {
							// A linc is dropped when its span overlaps an exonic CDS of any known
							// gene.
							if(knownGene.getExonCDSOverlap(linc.getStart(), linc.getEnd()) > 0) {
								overlapsKnown = true;
							}
						}
					}
				}
				if(overlapsKnown) {
					System.out.println("Overlaps known\t" + linc.getPositionString());
					iter.remove();
				}
			}

			for (int i = 0; i < geneList.size(); i++) { //Remove all but the largest of near-identical models
				LocatedGene gene1 = geneList.get(i);
				for (int j = i + 1; j < geneList.size(); j++) {
					LocatedGene gene2 = geneList.get(j);
					
					if (gene1.getIdentifier().equals("chr15:35637457-35721118|CUFF.743287.1|15.109388") || gene2.getIdentifier().equals("chr15:35637457-35721118|CUFF.743287.1|15.109388")) {
						int yy = 1;
					}
					
					if(gene1 == gene2) {
						continue;
					}
					
					long o = gene1.getExonOverlap(gene2);
					// Overlap is measured against the shorter model, taken as the larger of the
					// two fractions. Example: exonic lengths 1000 and 500 with 450 bp shared give
					// 0.45 and 0.9, so 0.9 passes the 0.8 cut and the 1000 bp model stays.
					float oFrac = Math.max(o/(float)gene1.getExonicLength(),o/(float)gene2.getExonicLength());
					if (oFrac > 0.8f && gene1.getExonicLength() >= gene2.getExonicLength()) {
						geneList.remove(gene2);
						// The removal shifts later items left, so j must be moved back to look at
						// the item that now sits at the same index.
						j--; //stay at the same index after the removal
					}
				}
			}
			// finalLincs drops every gene on this chromosome that the copy no longer holds.
			finalLincs.removeAll(CollectionUtil.getSubtraction(finalLincs.getGenesByChr(chr), geneList));
			
		}
		
		System.out.println(withModel + " domains assigned with " + totalModels + " models");
		
		finalLincs.writeTabDelimited(outLincs + ".txt");
		finalLincs.writeBinary(outLincs + ".bin");
		LincUtils.writeBEDFile(finalLincs, outLincs + ".bed", "lincs");
		LincUtils.writeBEDFile(finalLincsProperIntrons, outLincs + ".properIntrons.bed", "lincs");
		LincUtils.writeBEDFile(finalLincsExonsOnly, outLincs + ".exonsOnly.bed", "lincs");
		
		filteredDomains.writeTabDelimited(outDomains + ".txt");
		LincUtils.writeBEDFile(filteredDomains, outDomains + ".bed", "domains");
		
		System.out.println(mirPris + " are miRNA precursors");
		System.out.println(knownSmall + " contains snoRNAs/snRNAs/rRNAs annotated in Zebrafish");
		System.out.println(otherSmall + " contains snoRNAs/snRNAs/rRNAs annotated in other organisms");
		
		System.out.println(totalClusters + " clusters of domains from " + geneDB.size() + " chromosomes");
		for(int k=0; k<dbs.size(); k++) {
			System.out.println(stats.get(k)[3] + " clusters overlap " + names.get(k) + " models");
			System.out.println(stats.get(k)[0] + " clusters have 5' " + names.get(k) + " model");
			System.out.println(stats.get(k)[1] + " clusters have 3' " + names.get(k) + " model");
			System.out.println(stats.get(k)[2] + " clusters have a full " + names.get(k) + " model");
		}		
		
		System.out.println(fullLengthRNASeq + " full length RNA-Seq models");
		System.out.println(fullLengthMRNA + " full length GenBank mRNAs");
		System.out.println(fullLengthEST + " full length Spliced ESTs");
		
		System.out.println(reconstructedByUnion + " reconstructed by exon union");
		
		System.out.println(trimmable3RNASeq + " 5' correct RNA-Seq models");
		System.out.println(trimmable3MRNA + " 5' correced mRNAs");
		System.out.println(trimmable3EST + " 5' correct Spliced ESTs");
		
		System.out.println(fullEST + " full EST");
		System.out.println(overlapsSomething + " still overlap something");
		System.out.println(hopeless + " hopeless");
		
		int removed = lincManual.removeExonicOverlapping(finalLincs);
		System.out.println("Retained " + removed + " annotated lincRNAs");
		for(String chr : lincManual.getChrNames()) {
			for(LocatedGene manual : lincManual.getGenesByChr(chr)) {
				System.out.println(manual.getPosition().getPositionString() + "\t" + manual.getIdentifier() + "\t" + manual.getDescription());
			}
		}
	}
	
	//Load tested regions, each followed by its value; regions with a value above 1 are confirmed, the rest failed
	public Set<GenePositionInfo>[] loadTestedRegions(String filename) throws IOException {
		
		Set<GenePositionInfo> confirmed = new TreeSet<GenePositionInfo>();
		Set<GenePositionInfo> failed = new TreeSet<GenePositionInfo>();
		
		String[][] table = OutputUtilities.readStringTable(filename, false);
		// A table with two rows or fewer gives back two empty sets.
		if(table.length>2) {
			// Rows are read in pairs: row k holds a region string and row k+1 its value. If the
			// value does not parse, the cursor moves by one row instead of two, so the pairing
			// starts again at the next row.
			for(int k=0;k<table.length;) {
				try {
					float val = Float.parseFloat(table[k+1][0]);
					// A value of exactly 1.0 counts as failed. Only values strictly above 1 are
					// confirmed.
					if(val > 1.0f) {
						confirmed.add(new GenePositionInfo(table[k][0], '+'));
					} else {
						failed.add(new GenePositionInfo(table[k][0], '+'));
					}
					k+=2;
				} catch (NumberFormatException exp) {
					k++;
				}
			}
		}		
		
		// Index 0 holds the confirmed regions and index 1 the failed ones.
		return new Set[]{confirmed, failed};
	}

	/**
	 * Trims or extends a gene model so it spans the domain. Returns null when a domain boundary
	 * inside the gene falls outside every exon, or when an extension past the gene is refused.
	 */
	public LocatedGene redoGeneModel(GenePositionInfo domainPos, LocatedGene gene,  BufferedWriter bwRegionsToTest, Set<GenePositionInfo>[] testedRegions) throws IOException {
		long newStart = gene.getStart(), newEnd = gene.getEnd();
		AbstractList<long[]> newExons = new ArrayList<long[]>();
				
		int startExon = -1, endExon = -1;
		// Records the last exon whose closed range [exon[0], exon[1]] holds each domain boundary.
		// An index of -1 means that boundary lies in an intron or outside the gene.
		for (int exonInd = 0; exonInd < gene.getExons().size(); exonInd++) {
			long[] exon = gene.getExons().get(exonInd);
			if (domainPos.getStart() >= exon[0] &&  domainPos.getStart() <= exon[1]) {
				startExon = exonInd;
			}
			
			if (domainPos.getEnd() >= exon[0] &&  domainPos.getEnd() <= exon[1]) {
				endExon = exonInd;
			}
		}
		
		boolean extendLastExon = false, extendFirstExon = false;
		if (domainPos.getOrientation() == '+') {
			// On '+' only the 3' end may grow past the gene; the start is clipped but never moved
			// before the gene start.
			if (gene.getEnd() >= domainPos.getEnd()){
				if (endExon <= -1) 
					return null;
				newEnd = domainPos.getEnd();
			} else {
				GenePositionInfo ext = new GenePositionInfo(domainPos.getChromosome(), gene.getEnd(), domainPos.getEnd(), '+');
				// Extensions of 100bp or more outside testedRegions[0] are not applied; those under 5kb
				// not in testedRegions[1] are queued for a bigWig coverage check
				if (domainPos.getEnd() - gene.getEnd() >= 100 && !testedRegions[0].contains(ext)) {
					if (domainPos.getEnd() - gene.getEnd() < 5000 && !testedRegions[1].contains(ext)) {					
						bwRegionsToTest.write("echo -e \"" + ext.getPositionString() + "\t" + domainPos.getOrientation() + "\"\n");
						bwRegionsToTest.write("bigWigSummary /home/labuser/labshare6/ucsctracks/gtophatall.bw " + domainPos.getChromosome() + 
								" " + gene.getEnd() + " " + domainPos.get3End() + " 1\n");					
					}
					return null;
				}
				newEnd = domainPos.getEnd();
				extendLastExon = true;
				// The extension grows the final exon, so every exon up to the last one is kept.
				endExon = gene.getExons().size()-1;
			}
			if (gene.getStart() < domainPos.getStart()){
				if (startExon <= -1) 
					return null;
				newStart = domainPos.getStart();
			} else {
				// The domain starts at or before the gene, so the model keeps the gene's own start
				// from exon 0.
				startExon = 0;
			}
		} else {
			if (gene.getStart() <= domainPos.getStart()){
				if (startExon <= -1) 
					return null;
				newStart = domainPos.getStart();
			} 
			else {
				// Mirrors the '+' rule at the 5' side of a '-' model: the gap between domain start
				// and gene start is the extension being checked.
				GenePositionInfo ext = new GenePositionInfo(domainPos.getChromosome(), domainPos.getStart(), gene.getStart(), '+');
				if (gene.getStart() - domainPos.getStart() >= 100 && !testedRegions[0].contains(ext)) {
					if (gene.getStart() - domainPos.getStart() < 5000 && !testedRegions[1].contains(ext)) {					
						bwRegionsToTest.write("echo -e \"" + ext.getPositionString() + "\t" + domainPos.getOrientation() + "\"\n");
						bwRegionsToTest.write("bigWigSummary /home/labuser/labshare6/ucsctracks/gtophatall.bw " + domainPos.getChromosome() + 
								" " + domainPos.getStart() + " " + gene.getStart() + " 1\n");					
					}
					return null;
				}
				newStart = domainPos.getStart();
				extendFirstExon = true;
				startExon = 0;
			}
			
			if (gene.getEnd() > domainPos.getEnd()){
				if (endExon > -1) {
					newEnd = domainPos.getEnd();
				} else {
					// A domain end lying in an intron is tolerated only when it is under 2000 bp
					// from the gene end. The model then keeps the gene's own end, since newEnd is
					// left unchanged.
					if (gene.getEnd() - domainPos.getEnd() >= 2000)
						return null;
					endExon = gene.getExons().size()-1;
					extendFirstExon = true;
				}
			} else {
				endExon = gene.getExons().size()-1;
			}
		} 
		
		int firstExon = startExon;
		int lastExon = endExon;
		
		// Only exons from startExon to endExon survive. Inner exons are copied unchanged, and only
		// the outermost two are clipped or extended.
		for (int exonInd = firstExon; exonInd <= lastExon; exonInd++) {
			long[] exon = gene.getExons().get(exonInd);
			
			long[] newExon = new long[]{exon[0], exon[1]};
			if (exonInd == firstExon) {
				if (extendFirstExon) {
					newExon[0] = newStart;
				} else {
					newExon[0] = Math.max(exon[0], newStart);
				}
			}
			if (exonInd == lastExon) {
				if (extendLastExon) {
					newExon[1] = newEnd;					
				} else {
					newExon[1] = Math.min(exon[1], newEnd);
				}
			}
			// A clipped exon whose end precedes its start aborts the whole call instead of
			// yielding an invalid model.
			if (newExon[1] < newExon[0])
				throw new IllegalStateException("Bad exon");
				
			newExons.add(newExon);			
		}
		
		// Reapplies the extension to the outermost exons after the loop. For example, a '+' gene
		// 1000-5000 with a domain 1200-5300 (extension already in testedRegions[0]) gives a model
		// 1200-5300 whose last exon ends at 5300.
		if (extendLastExon) {
			newExons.get(newExons.size()-1)[1] = newEnd;
		}
		if (extendFirstExon) {
			newExons.get(0)[0] = newStart;
		}
		
		// The new model is named by the domain position. Its identifier is
		// "domainPosition|geneId", its chromosome comes from the gene and its orientation from the
		// domain.
		LocatedGene newModel=new LocatedGene(domainPos.getPositionString(), 
				new GenePositionInfo(gene.getPosition().getChromosome(), newStart, newEnd, domainPos.getOrientation()),
				domainPos.getPositionString() + "|" + gene.getIdentifier(), 
				gene.getDescription(), 
				0, 0, newExons, null
				);
		return newModel;
	}
	
	/**
	 * Links transcripts on chr to the domain, keyed by transcript. models5 collects 5' matches and
	 * models3 collects 3' matches. stats needs at least 4 slots: [0] any 5' match, [1] any 3'
	 * match, [2] a transcript matched at both ends, [3] any exon overlap. These counts read the
	 * caller's maps, so entries from earlier calls also count.
	 */
	public void identifyGenesOverlappingDomain(LocatedGene domain, long start2, String chr, char strand, 
			LocatedGeneDb db, Map<LocatedGene, Set<LocatedGene>> models3, Map<LocatedGene, Set<LocatedGene>> models5, Set<LocatedGene> overlapping,
			int[] stats, boolean checkStrand) {
		
		for (LocatedGene transcript : db.getGenesByChr(chr)) {
			if (checkStrand) {
				// Undirected transcripts pass the strand filter whatever strand is requested.
				if (!transcript.isUndirected() && (transcript.getOrientation() != strand))
					continue;
			}
			
			if (transcript.getChrName().equals("chr17") && transcript.getStart() > 11281885 && transcript.getStart() < 11281910) {
				int x = 1;
			}
			
			if (strand == '+') {				
			
				// On '+' a 5' match is either a start within 500 bp of the domain start, or an
				// exon-overlapping transcript that spans the domain start or start2.
				if (Math.abs(transcript.getStart() - domain.getStart()) < 500) {
					CollectionUtil.addToMultiMap(transcript, domain, models5);
				}
				if ((transcript.getStart() < domain.getStart()) && (transcript.getEnd() > domain.getStart())) {
					if (transcript.getExonOverlap(domain) > 0) {
						CollectionUtil.addToMultiMap(transcript, domain, models5);
					}
				}
				
				if ((transcript.getStart() < start2) && (transcript.getEnd() > start2)) {
					if (transcript.getExonOverlap(domain) > 0) {
						CollectionUtil.addToMultiMap(transcript, domain, models5);
					}
				}				
				
				
				// A 3' match is either an end within 300 bp, or a transcript spanning the domain
				// end with an exon inside the 60 bp window around it.
				if (Math.abs(domain.getEnd() - transcript.getEnd()) < 300) {					
					CollectionUtil.addToMultiMap(transcript, domain, models3);
				}
				if ((transcript.getEnd() > domain.getEnd()) && (transcript.getStart() < domain.getEnd())) {
					if (transcript.getExonOverlap(domain) > 0 && (transcript.getExonOverlap(domain.getEnd() - 30, domain.getEnd() + 30) > 0)) {
						CollectionUtil.addToMultiMap(transcript, domain, models3);						
					}
				}
			} else {
				// On '-' the roles flip: the domain end is the 5' side and its start is the 3'
				// side.
				if (Math.abs(transcript.getEnd() - domain.getEnd()) < 500) {
					CollectionUtil.addToMultiMap(transcript, domain, models5);
				}
				if ((transcript.getEnd() > domain.getEnd()) && (transcript.getStart() < domain.getEnd())) {
					if (transcript.getExonOverlap(domain) > 0) {
						CollectionUtil.addToMultiMap(transcript, domain, models5);
					}
				}
				if ((transcript.getEnd() > start2) && (transcript.getStart() < start2)) {
					if (transcript.getExonOverlap(domain) > 0) {
						CollectionUtil.addToMultiMap(transcript, domain, models5);
					}
				}				
				
				
				if (Math.abs(domain.getStart() - transcript.getStart()) < 300) {					
					CollectionUtil.addToMultiMap(transcript, domain, models3);
					
				}
				if ((transcript.getStart() < domain.getStart()) && (transcript.getEnd() > domain.getStart())) {
					if (transcript.getExonOverlap(domain) > 0 && (transcript.getExonOverlap(domain.getStart() - 30, domain.getStart() + 30) > 0)) {
						CollectionUtil.addToMultiMap(transcript, domain, models3);						
					}
				}
			}
			
			if (transcript.getExonOverlap(domain) > 0) {
				overlapping.add(transcript);
			}
		}
		
		if (!models5.isEmpty()) {
			stats[0]++;
			if (CollectionUtil.sizeOverlap(models3.keySet(),models5.keySet()) > 0) {
				stats[2]++;
			}					
		}
		
		if (!overlapping.isEmpty()) {
			stats[3]++;
		}
		
		if (!models3.isEmpty()) {
			stats[1]++;
		}
	}
	
	/**
	 * Splits coding potential scores into coding and noncoding groups. A transcript counts as
	 * coding when its CDS span is positive. The ID is the last '_'-separated token of column 0,
	 * and the score is taken from column 3. Rows whose ID is not in the annotation are skipped.
	 */
	public void analyzeCPCOutput() throws IOException {
		LocatedGeneDb zfGenes = LocatedGeneDb.generateDb(zf, "W:\\labuser\\zf\\annotations\\dr6.ens59_full.completeUTRs.txt");
		Map<String, String> id2GeneName = new HashMap<String, String>();
		
		AbstractList<Float> codingScores = new ArrayList<Float>(), noncodingScores = new ArrayList<Float>();		
		for (String[] row : OutputUtilities.readStringTable("W:\\labuser\\utils\\cpc-0.9-r2\\out_ens_all.txt", false)) {
			String[] toks = row[0].split("_");
			String id = toks[toks.length-1];
			LocatedGene gene = zfGenes.getGeneByID(id);
			if (gene == null)
				continue;
		
			float score = Float.parseFloat(row[3]);
			if (gene.getCdsEnd() - gene.getCdsStart() > 0) {	
				// Coding transcripts scoring below -1 are printed with the distances from the
				// transcript start to the CDS start and from the CDS end to the transcript end.
				if (score < -1) {
					System.out.println(id + "\t" + (gene.getCdsStart() - gene.getStart()) + "\t" + (gene.getEnd()-gene.getCdsEnd()) 
							+ "\t" + score);
				}
				codingScores.add(score);
			} else {
				noncodingScores.add(score);
			}
		}
		
		OutputUtilities.writeDistrib(ListCalc.getFloatArr(codingScores), "lincs/cpc_coding.txt");
		OutputUtilities.writeDistrib(ListCalc.getFloatArr(noncodingScores), "lincs/cpc_noncoding.txt");
		
		System.out.println(VecCalc.average(ListCalc.getFloatArr(codingScores)));
		System.out.println(VecCalc.average(ListCalc.getFloatArr(noncodingScores)));
	}
	
	public void countGeneModelsInWiggles() throws IOException {				
		LocatedGeneDb db = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), "W:\\labuser\\zf\\annotations\\dr6.ens59_full.completeUTRs.txt");
		
		AbstractList<Map<LocatedGene, Integer>> countMaps =  new ArrayList<Map<LocatedGene, Integer>>();
	    AbstractList<String> names =  new ArrayList<String>();
	    AbstractList<String[]> filenames =  new ArrayList<String[]>();
	    AbstractList<char[]> strands = new ArrayList<char[]>();	    
	    
	    ReannotateLincs.addCountingDataset("1dpf", "W:\\ucsctracks\\embryo_1dpf_all.fourmatch.tophat.wig.gz", names, filenames, countMaps, strands);
	    ReannotateLincs.addCountingDataset("2dpf", "W:\\ucsctracks\\embryo_2dpf.wig.gz", names, filenames, countMaps, strands);
	    ReannotateLincs.addCountingDataset("3dpf", "W:\\ucsctracks\\embryo_3dpf.wig.gz", names, filenames, countMaps, strands);	    
	    ReannotateLincs.addCountingDataset("5dpf", "W:\\ucsctracks\\embryo_5dpf.wig.gz", names, filenames, countMaps, strands);	 
	    ReannotateLincs.addCountingDataset("14dpf", "W:\\ucsctracks\\embryo_14dpf.wig.gz", names, filenames, countMaps, strands);	 	    	    
	    ReannotateLincs.addCountingDataset("adult_male", "W:\\ucsctracks\\adult_male.wig.gz", names, filenames, countMaps, strands);
	    ReannotateLincs.addCountingDataset("adult_female", "W:\\ucsctracks\\adult_female.wig.gz", names, filenames, countMaps, strands);
	    ReannotateLincs.addCountingDataset("male_head", "W:\\ucsctracks\\male_head.wig.gz", names, filenames, countMaps, strands);
	    ReannotateLincs.addCountingDataset("female_head", "W:\\ucsctracks\\female_head.wig.gz", names, filenames, countMaps, strands);	    
	    ReannotateLincs.addCountingDataset("ovary", "W:\\ucsctracks\\ovary.wig.gz", names, filenames, countMaps, strands);
	    
	    ReannotateLincs.countInDatasetsAndPrepareReport("lincs/dr6.ens59_genes.completeUTRs.count.txt", db, names, filenames, countMaps, strands);
	}
	
	public void computeDomainCoverage() throws IOException {
		computeDomainCoverage("lincs/dr6.filteredDomains", 5);
		computeDomainCoverage("lincs/dr6.randomDomains", 5);
	}
	
	
	/**
	 * Drops candidates whose strand-specific signal is reversed and writes the remaining set as
	 * v2. avsReal[0], [1] and [2] line up with geneList by index and are labelled 24h, 72h and
	 * Solid in the report. A negative value means the wrong strand, and NaN means no data.
	 */
	public void analyzeStrandSpecificRNASeq() throws IOException {
		Species species = TaxonomyUniverse.getZebrafish();
		LocatedGeneDb lincManual = initLincManual();
		LocatedGeneDb exons = LocatedGeneDb.generateDb(species, "W:\\labuser\\zf\\domains\\dr7.finalLincs.v1.txt");
		LocatedGeneDb nonRedundantLincs = extractNonRedundantLoci(exons);
		System.out.println(nonRedundantLincs.size() + " candididates from v1");
		LocatedGeneDb randExons = LocatedGeneDb.generateDb(species, "W:\\labuser\\zf\\domains\\dr7.randomLincs.txt");
		AbstractList<LocatedGene> geneList = new ArrayList<LocatedGene>(), randList = new ArrayList<LocatedGene>();
		
		Map<String, String[]> randDomain2row = new HashMap<String, String[]>();
		computeStrandBiases("W:\\labuser\\zf\\datasets\\reports\\randomLincs.combinedCounts.txt", randExons, randList, randDomain2row);
		
		Map<String, String[]> domain2row = new HashMap<String, String[]>();		
		AbstractList<Float>[] avsReal = computeStrandBiases("W:\\labuser\\zf\\datasets\\reports\\finalLincs.combinedCounts.txt", exons, geneList, domain2row);
		
		LocatedGeneDb manual = initLincManual();
		
		Set<LocatedGene> genesToRemove = new HashSet<LocatedGene>();
		
		int reversed1 = 0;
		int reversed2 = 0;
		int reversed3 = 0;
		LocatedGeneDb zfGenes = LocatedGeneDb.readBinary("zf/dr7.ens60.bin");
		int nonOverlapping = 0;
		for (int k = 0; k < geneList.size(); k++) {
			LocatedGene gene = geneList.get(k);
			// Pads the candidate by 1000 bp on each side, so 5000-8000 becomes 4000-9000. Any
			// annotated gene touching that window excludes the candidate from counting and
			// removal.
			GenePositionInfo extendedPos =  
				new GenePositionInfo(gene.getChrName(), gene.getStart() - 1000, gene.getEnd() + 1000, gene.getOrientation());
		
			
			boolean overlapsOther = false;
			for (LocatedGene otherGEne : zfGenes.getGenesByChr(gene.getChrName())) {
				if (otherGEne.getOverlap(extendedPos) > 0) {
					overlapsOther = true;
					break;
				}
			}
			
			if (!overlapsOther) {
				nonOverlapping++;
				
				if (!Float.isNaN(avsReal[0].get(k)) && avsReal[0].get(k) < 0){
					reversed1++;
				}
				if (!Float.isNaN(avsReal[1].get(k)) && avsReal[1].get(k) < 0){
					reversed2++;
				}
				if (!Float.isNaN(avsReal[2].get(k)) && avsReal[2].get(k) < 0){
					reversed3++;
				}
				// A candidate is removed when both the 24h and 72h values are negative, or when
				// the Solid value alone is negative.
				if (!Float.isNaN(avsReal[0].get(k)) && !Float.isNaN(avsReal[1].get(k)) && avsReal[0].get(k) < 0 && avsReal[1].get(k) < 0) {
					genesToRemove.add(gene);
					System.out.println(gene.getIdentifier() + "\t" + gene.getName() + "\t" + avsReal[0].get(k) + "\t" +  avsReal[1].get(k) + "\t" + avsReal[2].get(k)
							+ "\t" + getManualAnnot(gene.getPosition(),manual));
				} else if (!Float.isNaN(avsReal[2].get(k)) && avsReal[2].get(k) < 0) {
					genesToRemove.add(gene);
					System.out.println(gene.getIdentifier() + "\t" + gene.getName() + "\t" + avsReal[0].get(k) + "\t" +  avsReal[1].get(k) + "\t" + avsReal[2].get(k)
							+ "\t" + getManualAnnot(gene.getPosition(),manual));
				}
			}
		}
		
		// Percentages use only the non-overlapping candidates as the denominator, while the
		// averages cover all candidates. With no non-overlapping candidates, float division yields
		// NaN or Infinity rather than an exception.
		System.out.println(reversed1 + "\t" + ((100 * reversed1)/(float)nonOverlapping) + "\tWrong strand at 24h\t" + ListCalc.average(avsReal[0]));
		System.out.println(reversed2 + "\t" + ((100 * reversed2)/(float)nonOverlapping) + "\tWrong strand at 72h\t" + ListCalc.average(avsReal[1]));
		System.out.println(reversed3 + "\t" +  ((100 * reversed3)/(float)nonOverlapping) +  "\tWrong strand in the Solid data\t" + ListCalc.average(avsReal[2]));
		System.out.println(genesToRemove.size() + "\t" + ((100 * genesToRemove.size())/(float)nonOverlapping) +  "\tWill be removed");		
		
		// Report removed candidates that carry a manual annotation
		for (LocatedGene lincToRemove : genesToRemove) {
			if (!getManualAnnot(lincToRemove.getPosition(), lincManual).equals("")) {
				System.out.println(lincToRemove.getIdentifier() + "\t" + lincToRemove.getName() + "\t" + lincToRemove.getPositionString()
						+ "\t" + lincToRemove.getOrientation() + "\t" + getManualAnnot(lincToRemove.getPosition(), lincManual));
			}
		}
		
		// Removal matches by identifier, so the v2 files keep every candidate whose ID was not
		// flagged.
		exons.removeAll(exons.getGenesByIDs(LocatedGeneDb.getIdentifiers(genesToRemove)));
		exons.writeTabDelimited("W:\\labuser\\zf\\domains\\dr7.finalLincs.v2.txt");
		LincUtils.writeBEDFile(exons, "W:\\labuser\\zf\\domains\\dr7.finalLincs.v2.bed", "");		
	}

	protected  AbstractList<Float>[] computeStrandBiases(String filename, LocatedGeneDb domains, AbstractList<LocatedGene> outGenes, Map<String, String[]> domain2row) throws IOException{
		String[][] domainTable = OutputUtilities.readStringTable(filename, true);
		List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		// Rows are keyed by their first column; for a duplicated id, the last row wins.
		for(String[] row:domainTable)
			domain2row.put(row[0], row);
		
	    // indexOf returns -1 for a missing header, and the row lookups below would then throw.
	    int colRNASeqPlus_24h = headers.indexOf("RNA_Seq_24h_plus");
	    int colRNASeqMinus_24h = headers.indexOf("RNA_Seq_24h_minus");
	    
	    int colRNASeqPlus_72h = headers.indexOf("RNA_Seq_72h_plus");
	    int colRNASeqMinus_72h = headers.indexOf("RNA_Seq_72h_minus");
	    
	    int colSolidAllPlus = headers.indexOf("Solid_plus");
	    int colSolidAllMinus = headers.indexOf("Solid_minus");

		AbstractList<Float> strandBias24h = new ArrayList<Float>();
		AbstractList<Float> strandBias72h = new ArrayList<Float>();
		AbstractList<Float> strandBiasSolid = new ArrayList<Float>();
		for(String chr:domains.getChrNames()){
			for(LocatedGene gene:domains.getGenesByChr(chr)){
				String id = gene.getIdentifier();
				// Domains absent from the table add nothing to any of the lists or to outGenes.
				if(domain2row.containsKey(id)){
					int readsPlus24h = Integer.parseInt(domain2row.get(id)[colRNASeqPlus_24h]);
					int readsMinus24h = Integer.parseInt(domain2row.get(id)[colRNASeqMinus_24h]);
					
					int readsPlus72h = Integer.parseInt(domain2row.get(id)[colRNASeqPlus_72h]);
					int readsMinus72h = Integer.parseInt(domain2row.get(id)[colRNASeqMinus_72h]);
					
					int readsPlusSolid = Integer.parseInt(domain2row.get(id)[colSolidAllPlus]);
					int readsMinusSolid = Integer.parseInt(domain2row.get(id)[colSolidAllMinus]);

					// Log ratio of sense to antisense reads, only where coverage is high enough
					if(gene.getOrientation() == '+'){
						// Adding 1 to each count keeps the ratio finite when either strand has
						// zero reads. For example, plus 999 and minus 99 gives log(1000/100) =
						// 2.30. Below the coverage cutoff NaN is added, so the three lists stay
						// index-aligned with outGenes.
						if(Math.max(readsPlus24h, readsMinus24h) > 370)
							strandBias24h.add((float) Math.log((readsPlus24h+1)/(1f*(readsMinus24h+1))));
						else
							strandBias24h.add(Float.NaN);
						
						if(Math.max(readsPlus72h, readsMinus72h) > 370)
							strandBias72h.add((float) Math.log((readsPlus72h+1)/(1f*(readsMinus72h+1))));
						else
							strandBias72h.add(Float.NaN);
						
						if(Math.max(readsPlusSolid, readsMinusSolid) > 1850)
							strandBiasSolid.add((float) Math.log((readsPlusSolid+1)/(1f*(readsMinusSolid+1))));
						else
							strandBiasSolid.add(Float.NaN);							
					}else{
						// The ratio is inverted for minus-strand domains, so a positive value
						// always means more sense than antisense reads.
						if(Math.max(readsPlus24h, readsMinus24h) > 370)
							strandBias24h.add((float) Math.log((readsMinus24h+1)/(1f*(readsPlus24h+1))));
						else
							strandBias24h.add(Float.NaN);
					
						if(Math.max(readsPlus72h, readsMinus72h) > 370)
							strandBias72h.add((float) Math.log((readsMinus72h+1)/(1f*(readsPlus72h+1))));
						else
							strandBias72h.add(Float.NaN);
					
						if(Math.max(readsPlusSolid, readsMinusSolid) > 1850)
							strandBiasSolid.add((float) Math.log((readsMinusSolid+1)/(1f*(readsPlusSolid+1))));
						else
							strandBiasSolid.add(Float.NaN);
					}
					
					outGenes.add(gene);
				}
			}
		}
		return new AbstractList[]{strandBias24h, strandBias72h, strandBiasSolid};
	}
	
	public void computeDomainCoverage(String base, int minCover) throws IOException{
		AbstractList<Map<LocatedGene, Float>> covMaps = new ArrayList<Map<LocatedGene, Float>>();
		AbstractList<String> names = new ArrayList<String>();
		AbstractList<String[]> filenames = new ArrayList<String[]>();
		ReannotateLincs.addCoverageDataset("H3K36me3 24h",
				"W:\\jdoe\\zf\\datasets\\tracks\\H3K36_wt_24h.fourmatch.wig.gz", 
				names, filenames, covMaps);
		ReannotateLincs.addCoverageDataset("H3K36me3 72h",
				"W:\\jdoe\\zf\\datasets\\tracks\\h3k36_72h_WCE.fourmatch.plus.wig.gz", 
				names, filenames, covMaps);
		
		LocatedGeneDb db = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), base + ".txt");
		// Reads domains from base + ".txt" and writes the report to base + ".coverage.txt".
		ReannotateLincs.countCoverageInDatasetsAndPrepareReport(base + ".coverage.txt", db, names, filenames, covMaps, minCover);
	}
	
	public void countDomainsInWiggle() throws IOException{
		countDomainsInWiggle("lincs/dr6.filteredDomains");
		countDomainsInWiggle("lincs/dr6.randomDomains");
	}
	
	public void countDomainsInWiggle(String base) throws IOException{
		LocatedGeneDb db = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), base + ".txt");

		AbstractList<Map<LocatedGene, Integer>> countMaps = new ArrayList<Map<LocatedGene, Integer>>();
		AbstractList<String> names = new ArrayList<String>();
		AbstractList<String[]> filenames = new ArrayList<String[]>();
		AbstractList<char[]> strands = new ArrayList<char[]>();
		Map<LocatedGene, Map<Integer, Integer>> distributions = new HashMap<LocatedGene, Map<Integer, Integer>>();

		// Datasets are added in this order, which fixes the column order of the report.
		ReannotateLincs.addCountingDataset("H3K36me3 24h",
				"W:\\jdoe\\zf\\datasets\\tracks\\H3K36_wt_24h.fourmatch.wig.gz", 
				names, filenames, countMaps, strands);
		ReannotateLincs.addCountingDataset("H3K36me3 72h WCE",
				"W:\\jdoe\\zf\\datasets\\tracks\\h3k36_72h_WCE.fourmatch.plus.wig.gz", 
				names, filenames, countMaps, strands);
		ReannotateLincs.addCountingDataset("RNA-Seq 24h+",
				"W:\\jdoe\\zf\\datasets\\RNASeq\\tracks\\zfRNASeq_24h.fourmatch.plus.wig.gz", 
				names, filenames, countMaps, strands);
		ReannotateLincs.addCountingDataset("RNA-Seq 24h-",
				"W:\\jdoe\\zf\\datasets\\RNASeq\\tracks\\zfRNASeq_24h.fourmatch.minus.wig.gz", 
				names, filenames, countMaps, strands);
		ReannotateLincs.addCountingDataset("RNA-Seq 72h+",
				"W:\\jdoe\\zf\\datasets\\RNASeq\\tracks\\zfRNASeq_72h.fourmatch.plus.wig.gz", 
				names, filenames, countMaps, strands);
		ReannotateLincs.addCountingDataset("RNA-Seq 72h-",
				"W:\\jdoe\\zf\\datasets\\RNASeq\\tracks\\zfRNASeq_72h.fourmatch.minus.wig.gz", 
				names, filenames, countMaps, strands);
		ReannotateLincs.countInDatasetsAndPrepareReport(base + ".count.txt", db, names, filenames, countMaps, strands);
	}
	
	public static void countReadsInWiggle(String filename, Map<GenePositionInfo, Integer> countMap,
			Map<String, Map<Integer, SortedSet<GenePositionInfo>>> map,
			final int minCount, final int binSize, Map<String, Map<Long, AbstractList<long[]>>> repeats) throws IOException{
		BufferedReader br = OutputUtilities.openInput(filename, OutputUtilities.CompressionType.GZIP);
		// The first line is read and discarded as a header.
		String line = br.readLine();
		String[] toks = new String[4];
		int lineCount = 0;
		Set<GenePositionInfo> curGenes = new HashSet<GenePositionInfo>();
		while((line = br.readLine()) != null){
			lineCount++;
			if(lineCount % 1000000 == 0)
				System.out.println(lineCount);
			Strings.splitIntoBuffer(line, "\t", toks);
			// Lines on chromosomes with no domains are skipped before their numbers are parsed.
			Map<Integer, SortedSet<GenePositionInfo>> myMap = map.get(toks[0]);
			if(myMap == null)
				continue;
			int count = Integer.parseInt(toks[3]);
			// Strict comparison: lines whose count equals minCount are ignored.
			if(count > minCount){
				long start = Long.parseLong(toks[1]);
				long end = Long.parseLong(toks[2]);
				// Each base in the half-open [start, end) adds the line's full count, so coverage
				// is summed per base. For example, start 100, end 103, count 5 adds 15 to a domain
				// covering all three bases.
				for(long pos = start; pos < end; pos++){
					curGenes.clear();
					// The bin must be computed with the same binSize that was used to build map,
					// or domains are never found.
					int bin = (int) (pos / binSize);
					if(myMap.containsKey(bin)){
						for(GenePositionInfo domain:myMap.get(bin))
							if(pos >= domain.getStart() && pos <= domain.getEnd())
								curGenes.add(domain);
						if(!curGenes.isEmpty()){	
							// Must check if we fall into a predicted repeat of the relevant species
							boolean isInRepeat = false;
							long myrepeatbin = pos / 1000000;
							Map<Long, AbstractList<long[]>> myRepeatMap = repeats.get(toks[0]);
							// With no repeat table for this chromosome, nothing is filtered.
							if(myRepeatMap!= null){
								// Repeats are filed in 1,000,000-base bins. Checking the
								// neighbouring bins too catches a repeat that covers this position
								// but was filed under the next or previous megabase.
								for(long repeatbin = myrepeatbin-1;repeatbin<=myrepeatbin+1;repeatbin++)
									if(myRepeatMap.containsKey(repeatbin))
										for(long[] repeat:myRepeatMap.get(repeatbin))
											if(pos >= repeat[0] && pos <= repeat[1]){
												isInRepeat = true;
												break;
											}
								if(isInRepeat)
									continue;
							}
						}
						for(GenePositionInfo domain:curGenes)
							if(!countMap.containsKey(domain))
								countMap.put(domain, count);
							else
								countMap.put(domain, countMap.get(domain) + count);
					}
				}
			}
		}
		
		br.close();
	}
	
	
	public void filterPredictedProteins() throws IOException{
		filterPredictedProteins("W:\\jdoe\\zf\\annotations\\protein.fa",
						"W:\\jdoe\\zf\\annotations\\protein.predicted.txt");
	}
	
	public void filterPredictedProteins(String filename, String outFile) throws IOException{
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		BasicSequenceContainer bsc = new BasicSequenceContainer();
		bsc.readSequences(filename, OutputUtilities.CompressionType.UNCOMPRESSED);
		Set<String> predicted = new HashSet<String>();
		for(String header:bsc.getAllHeaders())
			if(header.indexOf("PREDICTED") > -1){
				String[] toks = header.split("\\|");
				// The third and fourth '|' fields form the key. The printed count is of distinct
				// keys, while the file gets one line per matching header.
				predicted.add(toks[2] + "|" + toks[3]);
				bw.write(toks[2] + "|" + toks[3] + "\n");
			}
		System.out.println(predicted.size() + "/" + bsc.getAllHeaders().size() + " are classified as predicted");
		bw.close();
	}
	
	public AbstractList<LocatedGene> groupESTs(Collection<LocatedGene> genes, char strand){
	    AbstractList<Set<LocatedGene>> clusters = new ArrayList<Set<LocatedGene>>();
	    for(LocatedGene gene:genes){
	    	boolean newCluster = true;
	    	for(Set<LocatedGene> cluster:clusters){
	    		for(LocatedGene cluster_est:cluster){
	    			long exonOverlap = cluster_est.getExonOverlap(gene);
	    			// A gene whose exons lie fully inside a cluster member's exons is absorbed
	    			// without being added. A gene with at least half of its exonic length
	    			// overlapping is added. Integer division means a length of 301 needs 150
	    			// overlapping bases.
	    			if( exonOverlap == gene.getExonicLength()){
	    				// Sub-EST of an existing one
	    				newCluster = false;
	    				break; // breaks from the clusterEST st. Just need to make sure not to open a new cluster
	    			}else if(exonOverlap >= gene.getExonicLength()/2){
	    				// At least half overlaps: add it to the cluster
	    				cluster.add(gene);
	    				newCluster = false;
	    				break; // breaks from the clusterEST st. Just need to make sure not to open a new cluster    				
	    			}
	    		}
	    		if(!newCluster)
	    			break; // breaks from the cluster st. Just need to make sure not to open a new cluster
	    	}
	    	if(newCluster){
	    		// TreeSet needs LocatedGene to be comparable; otherwise add throws.
	    		Set<LocatedGene> cluster = new TreeSet<LocatedGene>();
	    		cluster.add(gene);
	    		clusters.add(cluster);
	    	}
	    }
	    
	    AbstractList<LocatedGene> models = new ArrayList<LocatedGene>();
	    for(Set<LocatedGene> cluster:clusters){
	    	AbstractList<long[]> unitedExons = new ArrayList<long[]>();
	    	AbstractList<Boolean> connectedToNext = new ArrayList<Boolean>();
	    	String chr = null;
	    	// chr comes from the last member, so a cluster is assumed to lie on one chromosome.
	    	for(LocatedGene ests:cluster)
	    		chr = ests.getPosition().getChromosome();
	    	
	    	String newID = ReannotateLincs.unifyExons(unitedExons, strand, cluster, connectedToNext);
	    	
	    	// The model spans from the first united exon's start to the last one's end. This
	    	// relies on unifyExons leaving unitedExons non-empty and ordered by position.
	    	models.add(new LocatedGene(newID, new GenePositionInfo(chr, unitedExons.get(0)[0], unitedExons.get(unitedExons.size()-1)[1], strand), 
	    			newID, newID, 
	    			-1, -1, 
	    			unitedExons, 
	    			new HashMap<String, String>()));	    	
	    }

	    return models;
	}
	
	public AbstractList<LocatedGene[]> identifyDivergent(LocatedGeneDb db1, LocatedGeneDb db2, boolean coding1, boolean coding2,
			PeakCollection[] peakCols,
			int dist, BufferedWriter bw) throws IOException{
		int divergentEns = 0, divergentEnsWithPeak = 0;
		Set<LocatedGene> allDivergentEns = new HashSet<LocatedGene>();
		AbstractList<LocatedGene[]> outList = new ArrayList<LocatedGene[]>();
		for(String chr:CollectionUtil.getOverlap(db1.getChrNames(), db2.getChrNames())){
			char[] strands = {'+'};
			// When both dbs are the same, only gene1 on '-' and gene2 on '+' is tried, so each
			// pair is counted once. Different dbs need both assignments.
			if(db1 != db2)
				strands = new char[]{'+', '-'};
			for(char strand:strands){
				for(LocatedGene gene1:db1.getGenesByChr(chr)){
					if(gene1.getIdentifier().equals("ENSDART00000037691"))
						 {int marker = 1;}
					if(gene1.getOrientation() == strand)
						continue;
					// A zero CDS length marks a non-coding gene, which is excluded when coding is
					// required.
					if(coding1 && gene1.getCdsEnd()-gene1.getCdsStart() == 0)
						continue;
					for(LocatedGene gene2:db2.getGenesByChr(chr)){
						if(gene2.getOrientation() != strand)
							continue;
						if(coding2 && gene2.getCdsEnd()-gene2.getCdsStart() == 0)
							continue;
						if(gene1.getIdentifier().equals("ENSDART00000037691"))
							 {int marker = 1;}
						LocatedGene posGene = strand=='+'?gene2:gene1;
						LocatedGene negGene = strand=='+'?gene1:gene2;
						// Keeps pairs where the minus gene ends no later than the plus gene's end
						// and no more than dist before the plus gene's start. The gap below is
						// negative when the two overlap.
						if(negGene.getEnd()>posGene.getEnd() || negGene.getEnd()<posGene.getStart()-dist)
							continue;
						long gapStart = negGene.getEnd();
						long gapEnd = posGene.getStart();
						
						boolean foundPeak = false;
						for(PeakCollection peaks:peakCols){
							if(peaks.getChrMap(chr) != null){
								// Peaks are filed in 1,000,000-base bins. The bins around the gap
								// midpoint are searched.
								long midBin = (gapStart+gapEnd)/2/1000000;
								for(long bin = midBin-1;bin<=midBin+1;bin++)
									if(peaks.getChrMap(chr).containsKey(bin))
										for(Peak peak:peaks.getChrMap(chr).get(bin))
											if(peak.getPos().getOverlap(gapStart-dist/2, gapEnd+dist/2)>0){
												foundPeak = true;
												break;
											}
								if(foundPeak)
									break;
							}
							if(foundPeak)
								break;
						}
						
						if(foundPeak)
							divergentEnsWithPeak++;
						bw.write(gene1.getIdentifier() + "\t" + gene2.getIdentifier() + "\n");
						divergentEns++;
						allDivergentEns.add(gene1);
						allDivergentEns.add(gene2);
					}
				}
			}
		}
		System.out.println(divergentEns + " divergent protein coding genes, involving " + allDivergentEns.size() + "/" + db1.size() + "," + db2.size() + " genes");
		System.out.println(divergentEnsWithPeak + " have H3K4me3 peak");
		return outList;
	}
		
	public void identifyDivergent(int dist) throws IOException{
		Species species = TaxonomyUniverse.getZebrafish();
		LocatedGeneDb ensGenes = LocatedGeneDb.generateDb(species, "W:\\jdoe\\zf\\annotations\\dr6.ens59_full.completeUTRs.txt");
		LocatedGeneDb filteredDomains = LocatedGeneDb.generateDb(species, "W:\\jdoe\\zf\\domains\\dr6.filteredDomains.txt");
		
		PeakCollection H3K4me324hHQ = PeakCollection.readMACS("W:\\jdoe\\zf\\datasets\\H3K4me3_24h_4match_peaks.txt", 10, null, true);
		PeakCollection H3K4me372hHQ = PeakCollection.readMACS("W:\\jdoe\\zf\\datasets\\H3K4me3_72h_4match_peaks.txt", 10, null, true);
		
		BufferedWriter bw = OutputUtilities.openOutput("lincs/divergent.txt");
		identifyDivergent(ensGenes, filteredDomains, true, false, new PeakCollection[]{H3K4me324hHQ,H3K4me372hHQ}, dist, bw);	
		identifyDivergent(ensGenes, ensGenes, true, true, new PeakCollection[]{H3K4me324hHQ,H3K4me372hHQ}, dist, bw);	
		identifyDivergent(filteredDomains, filteredDomains, false, false, new PeakCollection[]{H3K4me324hHQ,H3K4me372hHQ}, dist, bw);	
		bw.close();
	}
	
	public void prepareEvofoldInput() throws IOException{
		throw new Error("Unresolved compilation problem: \n\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n");
	}
	
	public void processEvoFoldOutput() throws IOException{
		throw new Error("Unresolved compilation problem: \n\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n");
	}
	
	public static LocatedGeneDb loadRNAzOutput(Species species, String genome, String filename, int minSpecies) throws IOException{
		LocatedGeneDb outDB = new LocatedGeneDb(species);
		String[][] t = OutputUtilities.readStringTable(filename, false);
		for(String[] row:t){
			if(row.length < 5)
				continue;
			// Only rows whose id starts with "locus" are loaded.
			if(!row[0].substring(0, 5).equals("locus"))
				continue;
			int nSpecies = Integer.parseInt(row[4]);
			// Loci supported by fewer than minSpecies species are dropped.
			if(nSpecies < minSpecies)
				continue;
			// Strips the genome prefix from names such as genome + ".chr5".
			String chr = row[1].replace(genome + ".", "");
			long start = Long.parseLong(row[2]);
			long end = Long.parseLong(row[3]);
			AbstractList<long[]> exons = new ArrayList<long[]>();
			exons.add(new long[]{start,end});
			LocatedGene gene = outDB.addGene(chr, row[0], start, end, row[5].charAt(0), row[0], row[0], 0, 0, exons, new HashMap<String, String>());
			gene.setProp("P", row[6]);
		}
		System.out.println("Loaded RNAz results for " + outDB.size());
		return outDB;
	}
	
	public void analyzeRNAzOutput() throws IOException{
		throw new Error("Unresolved compilation problem: \n\tThe method generateDb(Species, String, OutputUtilities.CompressionType) in the type LocatedGeneDb is not applicable for the arguments (Species, String, boolean)\n");
	}
	
	public void writeRepeatsBinary() throws IOException{
		writeRepeatsBinary("/home/labs/jdoe/shared/data/repeats/mm10.repeats.txt.gz",
				 "/home/labs/jdoe/shared/data/repeats/mm10.repeats.nosimple.bin", OutputUtilities.CompressionType.GZIP);
	}

    public static void writeRepeatsBinary(String txtFile, String binFile, OutputUtilities.CompressionType compType) throws IOException {
        Map<String, Map<Long, AbstractList<long[]>>> repeats = ReannotateLincs.loadRepeats(txtFile, false, compType);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(binFile));
        DataOutputStream dos = new DataOutputStream(bos);
        // The layout is an int chromosome count, then per chromosome its UTF name and an int bin
        // count, then per bin the long bin key, an int repeat count and two longs (start, end) per
        // repeat. Any reader must follow this exact order.
        dos.writeInt(repeats.size());
        for (String chr : repeats.keySet()) {
            dos.writeUTF(chr);
            dos.writeInt(repeats.get(chr).size());
            for (long bin : repeats.get(chr).keySet()) {
                dos.writeLong(bin);
                AbstractList<long[]> list = repeats.get(chr).get(bin);
                dos.writeInt(list.size());
                for (long[] repeat : list) {
                    dos.writeLong(repeat[0]);
                    dos.writeLong(repeat[1]);
                }
            }
        }
        bos.close();
        dos.close();
    }
    
    public void analyzeRNAzOutput(String name, LocatedGeneDb rnaz, LocatedGeneDb withExons, Map<String, Map<Long, AbstractList<long[]>>> repeats) throws IOException {
        Set<LocatedGene> rnazAndRepeat = new HashSet<LocatedGene>();
        
        for (String chr : rnaz.getChrNames()) {
            // Structures on chromosomes without repeats are never flagged, so they still count in
            // the exonic overlap below.
            if (!repeats.containsKey(chr)) {
                continue;
            }
            for (LocatedGene struct : rnaz.getGenesByChr(chr)) {
                long myBin = struct.getStart() / 1000000;
                boolean overlapsRepeat = false;
                // The bin comes from the structure start at 1,000,000 per bin. Scanning the bins
                // either side catches repeats stored in a neighbouring bin; a start at 2,999,990
                // scans bins 1 to 3.
                for (long bin = myBin - 1; bin <= myBin + 1; bin++) {
                    if (repeats.get(chr).containsKey(bin)) {
                        for (long[] repeat : repeats.get(chr).get(bin)) { 
                            // A structure is flagged if it overlaps a repeat or lies within 19
                            // bases of one. For example, a repeat ending at 1,000 and a structure
                            // starting at 1,015 differ by 15, so the structure is flagged.
                            if (struct.getPosition().getOverlap(repeat[0], repeat[1]) > 0 || Math.min(Math.abs(repeat[1] - struct.getStart()), Math.abs(repeat[0] - struct.getEnd())) < 20) {
                                overlapsRepeat = true;
                                break;
                            }
                        }
                        if (overlapsRepeat) {
                            break;
                        }
                    }
                }
                if (overlapsRepeat) {
                    rnazAndRepeat.add(struct);
                }
            }
        }
        System.out.println(rnazAndRepeat.size() + " RNAz predictions overlap repeats");

        Set<LocatedGene> allStructs = new HashSet<LocatedGene>();
        int domainsWithStruct = 0;
        long totalLength = 0;
        long totalRNAzLength = 0;
        BufferedWriter bw = OutputUtilities.openOutput("lincs/rnazOverlap." + name + ".txt");
        long totalExonicLength = 0;
        long totalExonicRNAzLength = 0;
        int lincsWithStruct = 0;
        for (String chr : withExons.getChrNames()) {
            if (!rnaz.getChrNames().contains(chr)) {
                continue;
            }
            for (LocatedGene gene : withExons.getGenesByChr(chr)) {
                boolean hasStruct = false;
                for (LocatedGene struct : rnaz.getGenesByChr(chr)) {
                    // Structures flagged near repeats are left out of the exonic overlap.
                    if (rnazAndRepeat.contains(struct)) {
                        continue;
                    }
                    if (gene.getExonOverlap(struct.getStart(), struct.getEnd()) > 0) {
                        bw.write("Linc: " + gene.getPosition().getPositionString() + " " + struct.getPosition().getPositionString() + "\n");
                        // allStructs is a set, so a structure that overlaps several genes is
                        // counted once here. Its length is still added once per gene.
                        allStructs.add(struct);
                        hasStruct = true;
                        totalExonicRNAzLength += struct.getPosition().getLength();
                    }
                }
                totalExonicLength += gene.getExonicLength();
                if (hasStruct) {
                    lincsWithStruct++;
                }
            }
        }
        bw.close();
        // The denominator is every RNAz prediction, including those near repeats.
        System.out.println(allStructs.size() + "/" + rnaz.size() + " RNAz predicted structures overlap our exonic regions");
    }
    
    public void analyzeOverlapWithSmallRNAs(boolean reverseStrand) throws IOException {
        Species species = TaxonomyUniverse.getZebrafish();
        LocatedGeneDb ensCoding = LocatedGeneDb.readBinary("W:\\labuser\\zf\\annotations\\dr6.ens59_full.bin");
        // The copy is taken before ensCoding is filtered, so it still holds the noncoding genes.
        LocatedGeneDb ensNoncodingDomains = ensCoding.getShallowCopy();
        ensNoncodingDomains.removeCoding();
        ensNoncodingDomains.retainBySize(0, 200);

        ensCoding.removeNonCoding(0);
        // Coding genes whose exons overlap the kept noncoding set are dropped.
        ensCoding.removeExonicOverlapping(ensNoncodingDomains);
        LocatedGeneDb domains = LocatedGeneDb.generateDb(species, "W:\\labuser\\zf\\domains\\dr6.filteredDomains.txt");
        LocatedGeneDb finalLincs = LocatedGeneDb.generateDb(species, "W:\\labuser\\zf\\domains\\dr6.finalLincs.txt");
        Map<String, Map<Long, AbstractList<long[]>>> repeats = LincUtils.loadBinaryRepeats("zf/dr6.repeats.nosimple.bin");
        
        // Only reads of 18 to 200 bases on chromosomes present in ensCoding are loaded.
        Map<String, Map<Long, Map<String, Integer>>[]> map24h = loadSAMOutput("zf/24h.sam", repeats, 18, 200, ensCoding.getChrNames());
        Map<String, Map<Long, Map<String, Integer>>[]> map5d = loadSAMOutput("zf/5d.sam", repeats, 18, 200, ensCoding.getChrNames());
        Map<String, Map<Long, Map<String, Integer>>[]> mapPiRNA = loadSAMOutput("zf/piRNA.all.sam", repeats, 18, 200, ensCoding.getChrNames()); 
        
        int randIters = 10;
        
        double[] lincAll24 = analyzeOverlapWithReads("LincsAll24h", "lincs/dr6.filteredDomains.overlapWithSmallRNAs.24h." + (reverseStrand ? "anti." : "") + "txt", map24h, repeats, domains, 5, false, false, reverseStrand, true);
        analyzeOverlapWithReads("LincsExon24h", "lincs/dr6.finalLincs.overlapWithSmallRNAs.24h." + (reverseStrand ? "anti." : "") + "txt", map24h, repeats, finalLincs, 5, false, false, reverseStrand, true);
        analyzeOverlapWithReads("CodingAll24h", "lincs/dr6.ensCoding.overlapWithSmallRNAs.24h." + (reverseStrand ? "anti." : "") + "txt", map24h, repeats, ensCoding, 5, true, false, reverseStrand, true);
        analyzeOverlapWithReads("CodingExons24h", "lincs/dr6.ensCodingCDS.overlapWithSmallRNAs.24h." + (reverseStrand ? "anti." : "") + "txt", map24h, repeats, ensCoding, 5, true, true, reverseStrand, true);
        analyzeOverlapWithReads("Noncoding24h", "lincs/dr6.ensNonCoding.overlapWithSmallRNAs.24h." + (reverseStrand ? "anti." : "") + "txt", map24h, repeats, ensNoncodingDomains, 5, true, false, reverseStrand, true);
        
        analyzeOverlapWithReads("LincsAll5d", "lincs/dr6.filteredDomains.overlapWithSmallRNAs.5d." + (reverseStrand ? "anti." : "") + "txt", map5d, repeats, domains, 5, false, false, reverseStrand, true);
        analyzeOverlapWithReads("LincsExons5d", "lincs/dr6.finalLincs.overlapWithSmallRNAs.5d." + (reverseStrand ? "anti." : "") + "txt", map5d, repeats, finalLincs, 5, false, false, reverseStrand, true);
        analyzeOverlapWithReads("CodingAll5d", "lincs/dr6.ensCoding.overlapWithSmallRNAs.5d." + (reverseStrand ? "anti." : "") + "txt", map5d, repeats, ensCoding, 5, true, false, reverseStrand, true);
        analyzeOverlapWithReads("CodingExons5d", "lincs/dr6.ensCodingCDS.overlapWithSmallRNAs.5d." + (reverseStrand ? "anti." : "") + "txt", map5d, repeats, ensCoding, 5, true, true, reverseStrand, true);
        analyzeOverlapWithReads("Noncoding5d", "lincs/dr6.ensNonCoding.overlapWithSmallRNAs.5d." + (reverseStrand ? "anti." : "") + "txt", map5d, repeats, ensNoncodingDomains, 5, true, false, reverseStrand, true);
        
        analyzeOverlapWithReads("LincsAllPiRNA", "lincs/dr6.filteredDomains.overlapWithSmallRNAs.piRNA." + (reverseStrand ? "anti." : "") + "txt", mapPiRNA, repeats, domains, 5, false, false, reverseStrand, true);
        analyzeOverlapWithReads("LincsExonsPiRNA", "lincs/dr6.finalLincs.overlapWithSmallRNAs.piRNA." + (reverseStrand ? "anti." : "") + "txt", mapPiRNA, repeats, finalLincs, 5, false, false, reverseStrand, true);
        analyzeOverlapWithReads("CodingAllPiRNA", "lincs/dr6.ensCoding.overlapWithSmallRNAs.piRNA." + (reverseStrand ? "anti." : "") + "txt", mapPiRNA, repeats, ensCoding, 5, true, false, reverseStrand, true);
        analyzeOverlapWithReads("CodingExonsPiRNA", "lincs/dr6.ensCodingCDS.overlapWithSmallRNAs.piRNA." + (reverseStrand ? "anti." : "") + "txt", mapPiRNA, repeats, ensCoding, 5, true, true, reverseStrand, true);
        analyzeOverlapWithReads("NoncodingPiRNA", "lincs/dr6.ensNonCoding.overlapWithSmallRNAs.piRNA." + (reverseStrand ? "anti." : "") + "txt", mapPiRNA, repeats, ensNoncodingDomains, 5, true, false, reverseStrand, true);
        
        Map<String, String> chrLengths = TranslationUtilities.loadMapping("W:\\labuser\\UCSC\\danRer6.chrom.sizes");
        
        // The first call's result sets the length (eight values) of the random accumulators.
        double[] randAll24 = new double[lincAll24.length];
        double[] randExon24 = new double[lincAll24.length];
        double[] randAll5 = new double[lincAll24.length];
        double[] randExon5 = new double[lincAll24.length];
        double[] randAllPi = new double[lincAll24.length];
        double[] randExonPi = new double[lincAll24.length];
        
        for (int randIter = 0; randIter < randIters; randIter++) {
            // Each iteration draws new random regions. [0] is paired with domain outputs and [1]
            // with linc outputs. Each output file is rewritten every iteration, so only the last
            // one remains.
            LocatedGeneDb[] randDBs = generateRandomDomainRegions(finalLincs, ensCoding, chrLengths);
            addToVec(randAll24, analyzeOverlapWithReads("RandomAll24h", "lincs/dr6.randomDomains.overlapWithSmallRNAs.24h.txt", map24h, repeats, randDBs[0], 5, false, false, reverseStrand, false));
            addToVec(randExon24, analyzeOverlapWithReads("RandomAll24h", "lincs/dr6.randomLincs.overlapWithSmallRNAs.24h.txt", map24h, repeats, randDBs[1], 5, false, false, reverseStrand, false));
            addToVec(randAll5, analyzeOverlapWithReads("RandomAll24h", "lincs/dr6.randomDomains.overlapWithSmallRNAs.5d.txt", map5d, repeats, randDBs[0], 5, false, false, reverseStrand, false));
            addToVec(randExon5, analyzeOverlapWithReads("RandomAll24h", "lincs/dr6.randomLincs.overlapWithSmallRNAs.5d.txt", map5d, repeats, randDBs[1], 5, false, false, reverseStrand, false));
            addToVec(randAllPi, analyzeOverlapWithReads("RandomAll24h", "lincs/dr6.randomDomains.overlapWithSmallRNAs.piRNA.txt", mapPiRNA, repeats, randDBs[0], 5, false, false, reverseStrand, false));
            addToVec(randExonPi, analyzeOverlapWithReads("RandomAll24h", "lincs/dr6.randomLincs.overlapWithSmallRNAs.piRNA.txt", mapPiRNA, repeats, randDBs[1], 5, false, false, reverseStrand, false));
        }
        printSmallRNAStats("RandomAll24h", randAll24, randIters);
        printSmallRNAStats("RandomExons24h", randExon24, randIters);
        printSmallRNAStats("RandomAll5d", randAll5, randIters);
        printSmallRNAStats("RandomExons5d", randExon5, randIters);
        printSmallRNAStats("RandomAllPiRNA", randAllPi, randIters);
        printSmallRNAStats("RandomExonsPiRNA", randExonPi, randIters);
    }
    
    protected void printSmallRNAStats(String name, double[] vec, int randIters) {
        // vec must hold at least eight sums. Each sum is divided by randIters to print a mean over
        // the random iterations.
        System.out.println(name + "\t" + (vec[0] / randIters) + "/" + (vec[1] / randIters) + "\t" + (vec[2] / randIters) + "%\t" + (vec[3] / randIters) + "\t" + (vec[4] / randIters) + "\t" + (vec[5] / randIters) + "\t" + (vec[6] / randIters) + "\t" + (vec[7] / randIters));
    }
    
    public void addToVec(double[] a, double[] b) {
        // b must be at least as long as a.
        for (int i = 0; i < a.length; i++) {
            a[i] += b[i];
        }
    }
    
    /**
     * The result maps chromosome to two maps (index 0 for '+', 1 for '-'), then start position to
     * read sequence to count. Fields used are the SAM FLAG, RNAME, POS and SEQ columns.
     */
    public Map<String, Map<Long, Map<String, Integer>>[]> loadSAMOutput(String filename, Map<String, Map<Long,AbstractList<long[]>>> repeats, int minLen, int maxLen, Set<String> chrs) throws IOException {        
        BufferedReader br = OutputUtilities.openInput(filename);
        Map<String, Map<Long, Map<String, Integer>>[]> readMap = new HashMap<String, Map<Long, Map<String, Integer>>[]>();
        String line = "";
        String[] toks = new String[10];
        Set<String> allReads = new HashSet<String>();
        while (line != null) {
            line = br.readLine();
            if (line == null) {
                break;
            }
            // Header lines are skipped. An empty line throws here because charAt(0) has no
            // character to read.
            if (line.charAt(0) == '@') {
                continue;
            }
            Strings.splitIntoBuffer(line, "\t", toks);
            String chr = toks[2];
            // An RNAME of "*" marks an unmapped read.
            if (chr.equals("*")) {
                continue;
            }
            // Both length bounds are inclusive.
            if (toks[9].length() < minLen || toks[9].length() > maxLen) {
                continue;
            }
            String flag = toks[1];
            // Only a flag of exactly "16" goes to the '-' map. Every other flag value, including
            // ones that combine other bits with 16, goes to '+'.
            int strandind = (flag.equals("16") ? 1 : 0);
            if (!chrs.contains(chr)) {
                continue;
            }
            Map[] chrMap = readMap.get(chr);
            if (chrMap == null) {
                chrMap = new Map[]{new HashMap<Long, Map<String, Integer>>(), new HashMap<Long, Map<String, Integer>>()};
                readMap.put(chr, chrMap);
            }
            long start = Long.parseLong(toks[3]);
            Map<String, Integer> posMap = (Map<String, Integer>)chrMap[strandind].get(start);
            if (posMap == null) {
                posMap = new HashMap<String, Integer>();
                readMap.get(chr)[strandind].put(start, posMap);
            }
            // Identical sequences at the same position accumulate one count. allReads counts
            // distinct sequences across the whole file.
            CollectionUtil.incCountMap(posMap, toks[9]);            
            allReads.add(toks[9]);
        }
        System.out.println("Finished building readMap for " + String.format("%,d", allReads.size()));
        
        
        return readMap;
    }
    
    /**
     * The result holds: genes passing minReads, genes kept after overlap removal, percent, total
     * reads, total distinct sequences, reads per base, sequences per base, and total length.
     */
    protected double[] analyzeOverlapWithReads(String name, String filename, Map<String, Map<Long, Map<String, Integer>>[]> readMap, Map<String, Map<Long,AbstractList<long[]>>> repeats, LocatedGeneDb genes, int minReads, boolean exonsOnly, boolean cdsOnly, boolean reverseStrand, boolean printRes) throws IOException {
        Map<LocatedGene, Map<String, Integer>> gene2reads = new HashMap<LocatedGene, Map<String, Integer>>();
        
        int totalRemovedGenes = 0;
        // Only chromosomes with reads are processed, so overlap removal and the removed-gene count
        // cover just those.
        for (String chr : readMap.keySet()) {
            Set<LocatedGene> removedGenes = new HashSet<LocatedGene>();
            for (LocatedGene gene : genes.getGenesByChr(chr)) {
                for (LocatedGene otherGene : genes.getGenesByChr(chr)) {
                    // A gene is dropped if it overlaps any gene with strictly longer exonic
                    // length, regardless of strand. Equal lengths keep both, and a gene never
                    // removes itself.
                    if (gene.getPosition().getOverlap(otherGene.getPosition()) > 0 &&
                            gene.getExonicLength() < otherGene.getExonicLength()) {
                        removedGenes.add(gene);
                    }
                }
            }
            totalRemovedGenes += removedGenes.size();
            for (int strandind = 0; strandind < readMap.get(chr).length; strandind++) {
                Map<Long, Map<String, Integer>> posMap = readMap.get(chr)[strandind];
                char strand = (strandind == 1 ? '-' : '+');
                for (long start : posMap.keySet()) {
                    for (String read : posMap.get(start).keySet()) {
                        long end = start + read.length();
                        // repeats are binned by 1 Mb; check the read's bin and both neighbours
                        long myBin = start / 1000000;
                        boolean overlapsRepeat = false;
                        for (long bin = myBin - 1; bin <= myBin + 1; bin++) {
                            // Every chromosome in readMap needs an entry in repeats, or this
                            // lookup returns null.
                            if (repeats.get(chr).containsKey(bin)) {
                                for (long[] repeat : repeats.get(chr).get(bin)) { 
                                    // Ends are compared inclusively, so a read touching a repeat
                                    // endpoint counts as overlapping. A read at 100 of length 20
                                    // has end 120.
                                    if (end < repeat[0] || start > repeat[1]) {
                                        continue;
                                    } 
                                    overlapsRepeat = true;
                                    break;
                                }
                            }
                            if (overlapsRepeat) {
                                break;
                            }
                        }
                        if (overlapsRepeat) {
                            continue;
                        }
                        int count = posMap.get(start).get(read);
                        nextGene: for (LocatedGene gene : genes.getGenesByChr(chr)) {
                            if (removedGenes.contains(gene)) {
                                continue;
                            }
                            // With reverseStrand, only reads on the strand opposite the gene are
                            // kept; otherwise only same-strand reads are kept.
                            if (reverseStrand && gene.getOrientation() == strand 
                                    || !reverseStrand && gene.getOrientation() != strand) {
                                continue;
                            }
                            if (gene.getPosition().getOverlap(start, end) == 0) {
                                continue;
                            }
                            // The CDS bounds apply even when exonsOnly is false.
                            if (cdsOnly && ( start > gene.getCdsEnd() || end < gene.getCdsStart())) {
                                continue;
                            }
                            if (exonsOnly) {
                                boolean overlapsExon = false;
                                for (long[] exon : gene.getExons()) {
                                    if (exon[0] > end || exon[1] < start) {
                                        continue;
                                    }
                                    overlapsExon = true;
                                }
                                if (!overlapsExon) {
                                    continue nextGene;
                                }
                            }
                            
                            if (!gene2reads.containsKey(gene)) {
                                gene2reads.put(gene, new HashMap<String, Integer>());
                            }
                            // Counts are keyed by sequence. If a sequence occurs at several
                            // positions in one gene, only the count from the position visited last
                            // is kept.
                            gene2reads.get(gene).put(read, count);
                        }
                    }
                }
            }
        }
        
        // The length is summed over all genes on all chromosomes, including removed ones and those
        // on chromosomes without reads.
        long totalLength = 0;
        for (String chr : genes.getChrNames()) {
            for (LocatedGene gene : genes.getGenesByChr(chr)) {
                if (exonsOnly) {
                    if (cdsOnly) {
                        totalLength += gene.getCDSExonicLength();
                    } else {
                        totalLength += gene.getExonicLength();
                    }
                } else {
                    if (cdsOnly) {
                        totalLength += gene.getCdsEnd() - gene.getCdsStart();
                    } else {
                        totalLength += gene.getPosition().getLength();
                    }
                }
            }
        }
        
        int genesWithSmallRNAs = 0;
        BufferedWriter bw = OutputUtilities.openOutput(filename);
        double totalTotalReads = 0;
        double totalTotalLoci = 0;
        for (LocatedGene gene : gene2reads.keySet()) {
            int totalReads = 0;
            double sumLength = 0;
            String myStr = "";
            for (String read : gene2reads.get(gene).keySet()) {
                totalReads += gene2reads.get(gene).get(read);
                myStr = myStr + read + ":" + gene2reads.get(gene).get(read) + " ";
                sumLength += gene2reads.get(gene).get(read) * read.length();
            }
            // The threshold is inclusive. Loci here are distinct sequences, not positions.
            if (totalReads >= minReads) {
                totalTotalReads += totalReads;
                totalTotalLoci += gene2reads.get(gene).size();
                
                genesWithSmallRNAs++;
                // This is the mean read length weighted by count. For example, three reads of 20
                // and one of 24 give 84/4 = 21.00.
                bw.write(gene.getPosition().getPositionString() + "\t" + gene.getPosition().getLength() + "\t" + gene.getIdentifier() + "\t" + gene.getName() + "\t" + gene2reads.get(gene).size() + "\t" + totalReads + "\t" + String.format("%3.2f", sumLength / totalReads) + "\t" + myStr + "\n");
            }
        }
        bw.close();
        
        if (printRes) {
            System.out.println(name + "\t" + genesWithSmallRNAs + "/" + (genes.size() - totalRemovedGenes) + "\t" + 100f * genesWithSmallRNAs / genes.size() + "%\t" + totalTotalReads + "\t" + totalTotalLoci + "\t" + (totalTotalReads / totalLength) + "\t" + (totalTotalLoci / totalLength) + "\t" + String.format("%,d", totalLength));
        }
        
        // The per-base values are totals divided by totalLength. For example, 500 reads over
        // 1,000,000 bases gives 0.0005.
        return new double[]{genesWithSmallRNAs, genes.size() - totalRemovedGenes, 100f * genesWithSmallRNAs / genes.size(), totalTotalReads, totalTotalLoci, (totalTotalReads / totalLength), (totalTotalLoci / totalLength), totalLength};
    }

    public void generateRandomDomainRegionsAndWriteFile(int numberOfRands) throws IOException {

        BufferedWriter bw = OutputUtilities.openOutput("W:\\user1\\zf\\domains\\mafBedSubset_commands.csh");
        for (int randIter = 0; randIter < numberOfRands; randIter++) {
            // Writes one bsub line per random set. The bed and maf names carry the set index.
            bw.write("bsub -o rand" + randIter + ".log mafBedSubset dr7.randomLincs.v3." + randIter + ".bed dr7.randomLincs.v3." + randIter + ".maf " + "/home/user1/solexa_lab3/user1/zf/dr7/multiz8way.maf" + "\n");
        }
        bw.close();

    }

    public void analyzeGeneStructureStatistics() throws IOException {

        analyzeGeneStructureStatistics(LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(),
                "W:\\user1\\zf\\domains\\dr7.finalLincs.v3.txt"), "lincs/zfLincs.struct.txt");

    }

	public enum TranscriptPortion {CDS_EXON, UTR_EXON, UTR3_EXON, INTRON, WHOLE_TRANCRIPT};

    public AbstractList<AbstractList<? extends Number>> analyzeGeneStructureStatistics(LocatedGeneDb geneDB, String structFile) throws IOException {

        Set<LocatedGene> illegalHosts = LincUtils.findIllegalHosts(geneDB);

        AbstractList<LocatedGene> genes = new ArrayList<LocatedGene>();
        AbstractList<Long> lengths = new ArrayList<Long>();
        AbstractList<Integer> exonCounts = new ArrayList<Integer>();
        AbstractList<Long> exonSizes = new ArrayList<Long>();
        AbstractList<Long> singleExonSizes = new ArrayList<Long>();
        AbstractList<Long> firstExonSizes = new ArrayList<Long>();
        AbstractList<Long> middleExonSizes = new ArrayList<Long>();
        AbstractList<Long> lastExonSizes = new ArrayList<Long>();

        BufferedWriter bw = OutputUtilities.openOutput(structFile);
        int[] overs = new int[20];
        for (String chr : geneDB.getChrNames()) {
            for (LocatedGene gene : geneDB.getGenesByChr(chr)) {
                // Loci from findIllegalHosts are left out of the file and of every statistic.
                if (illegalHosts.contains(gene)) continue;
                genes.add(gene);
                long len = gene.getPosition().getLength();
                lengths.add(len);
                // Bins are 100,000 wide, and bin 19 also takes everything from 1,900,000 up.
                // Example: length 250,000 goes to bin 2.
                int bin = (int) (len / 100000L);
                if (bin > 19) bin = 19;
                overs[bin]++;
                exonCounts.add(gene.sizeExons());
                long maxExon = 0;
                for (int i = 0; i < gene.sizeExons(); i++) {
                    long[] exon = gene.getExon(i);
                    maxExon = Math.max(exon[1] - exon[0], maxExon);
                    exonSizes.add(exon[1] - exon[0]);
                    // A single-exon gene goes only to singleExonSizes. Multi-exon genes are split
                    // by exon index, so a two-exon gene adds nothing to middleExonSizes.
                    if (gene.sizeExons() > 1) {
                        if (i == 0) {
                            firstExonSizes.add(exon[1] - exon[0]);
                        } else if (i == gene.sizeExons() - 1) {
                            lastExonSizes.add(exon[1] - exon[0]);
                        } else {
                            middleExonSizes.add(exon[1] - exon[0]);
                        }
                    } else {
                        singleExonSizes.add(exon[1] - exon[0]);
                    }
                }
                // The last column is the longest single exon of the gene.
                bw.write(gene.getIdentifier() + "\t" + gene.getName() + "\t" + gene.getPosition().getPositionString() + "\t" + gene.getExonicLength() + "\t" + gene.sizeExons() + "\t" + maxExon + "\n");
            }
        }
        bw.close();
        int[] lengthRanks = VecCalc.sortWithRanks(ListCalc.getLongArr(lengths));
        for (int k = 0; k < overs.length; k++) {
            System.out.println("Over " + (k * 100000) + ":\t" + overs[k]);
        }
        // Prints from the end of the rank array, 20 entries. With fewer than 20 kept genes the
        // index goes negative.
        for (int k = lengthRanks.length - 1; k >= lengthRanks.length - 20; k--) {
            System.out.println(genes.get(lengthRanks[k]));
        }

        // Callers read these lists by position: counts, all sizes, first, last, middle, single.
        // Gene lengths are not returned.
        AbstractList<AbstractList<? extends Number>> out = new ArrayList<AbstractList<? extends Number>>();
        out.add(exonCounts);
        out.add(exonSizes);
        out.add(firstExonSizes);
        out.add(lastExonSizes);
        out.add(middleExonSizes);
        out.add(singleExonSizes);
        return out;
    }

    public LocatedGeneDb[] generateRandomDomainRegions() throws IOException {
        Species species = TaxonomyUniverse.getZebrafish();
        LocatedGeneDb structs = LocatedGeneDb.generateDb(species, "W:\\user1\\zf\\domains\\dr7.finalLincs.v3.txt");
        structs = extractNonRedundantLoci(structs);
        LocatedGeneDb ensGenes = LocatedGeneDb.generateDb(species, "W:\\user1\\zf\\annotations\\dr7.ens60_full.txt");
        Map<String, String> chrLengths = TranslationUtilities.loadMapping("W:\\ucsctracks\\dr7\\danRer7.fa.fai");
        return generateRandomDomainRegions(structs, ensGenes, chrLengths);
    }

    public static LocatedGeneDb[] generateRandomDomainRegions(LocatedGeneDb lincs, LocatedGeneDb ensGenes, Map<String, String> chrLengths) throws IOException {
        // Uses padding 0, so only direct overlap with Ensembl genes is rejected.
        return generateRandomDomainRegions(lincs, ensGenes, chrLengths, 0L);
    }

    public static LocatedGeneDb[] generateRandomDomainRegions(LocatedGeneDb lincs, LocatedGeneDb ensGenes, Map<String, String> chrLengths, long padding) throws IOException {
        Species species = TaxonomyUniverse.getZebrafish();

        LocatedGeneDb randDomains = new LocatedGeneDb(species);
        LocatedGeneDb randLincs = new LocatedGeneDb(species);

        // The seed comes from the clock, so each run yields a different placement.
        Random rand = new Random(System.currentTimeMillis());

        int totalBundles = 0;
        int totalBundled = 0;
        int maxAttempts = 1000;
        int failed = 0;
        for (String chr : lincs.getChrNames()) {
            // overlapping same-strand loci are linked so that each connected component is placed as one bundle
            InteractionMap im = new InteractionMap("-");
            AbstractList<LocatedGene> dList = new ArrayList<LocatedGene>(lincs.getGenesByChr(chr));

            InteractionSource source = new InteractionSource("", "", InteractionType.UNKNOWN, "", "", "", "");
            for (int i = 0; i < dList.size(); i++) {
                LocatedGene d1 = dList.get(i);
                // Every locus becomes a node, so a locus with no overlaps forms a bundle of its
                // own.
                im.getOrAddInteractor(d1.getIdentifier());
                for (int j = i + 1; j < dList.size(); j++) {
                    LocatedGene d2 = dList.get(j);
                    if (d1.getOrientation() == d2.getOrientation() && d1.getPosition().getOverlap(d2.getPosition()) > 0) {
                        System.out.println("Here");
                        im.addInteractionSource(d1.getIdentifier(), d2.getIdentifier(), source, false, "");
                    }
                }
            }
            AbstractList<Set<Node>> bundles = GraphUtilities.getConnectedComponents(im);
            totalBundles += bundles.size();
            // Bundles on a chromosome without a length are still counted in totalBundles but are
            // never placed or counted as failed.
            if (!chrLengths.containsKey(chr)) {
                System.out.println("Missing chromosome " + chr);
                continue;
            }
            long chrLen = Long.parseLong(chrLengths.get(chr));
            long chrMin = Long.MAX_VALUE;
            long chrMax = 0;
            for (Collection<LocatedGene> transes : new Collection[] { lincs.getGenesByChr(chr), ensGenes.getGenesByChr(chr) }) {
                for (LocatedGene transcript : transes) {
                    chrMin = Math.min(transcript.getStart(), chrMin);
                    chrMax = Math.max(transcript.getEnd(), chrMax);
                }
            }
            // The sampling window covers all lincs and Ensembl transcripts on the chromosome,
            // widened by 50,000 on each side and clipped to [0, chrLen]. Example: transcripts
            // spanning 120,000 to 900,000 on a 1,000,000 chromosome give 70,000 to 950,000, so
            // effectiveLen is 880,000.
            chrMin = Math.max(0L, chrMin - 50000L);
            chrMax = Math.min(chrLen, chrMax + 50000L);
            long effectiveLen = chrMax - chrMin;
            for (Set<Node> bundle : bundles) {
                Set<LocatedGene> bundleGenes = new HashSet<LocatedGene>();
                long bundleMin = Long.MAX_VALUE;
                long bundleMax = 0;
                char strand = '?';
                for (Node n : bundle) {
                    LocatedGene linc = lincs.getGeneByID(n.getName());
                    if (linc.getStart() < bundleMin) bundleMin = linc.getStart();
                    if (linc.getEnd() > bundleMax) bundleMax = linc.getEnd();
                    // Edges only join same-strand loci, so every member of a component has the
                    // same orientation and the last one seen stands for the bundle.
                    strand = linc.getOrientation();
                    bundleGenes.add(linc);
                    totalBundled++;
                }
                long bundleLen = bundleMax - bundleMin;
                // A bundle longer than the window counts as failed without any attempt.
                if (bundleLen > effectiveLen) {
                    failed++;
                    continue;
                }
                long randStart = -1;
                int attempts = 0;
                boolean found = false;
                while (true) {
                    if (chrLen - bundleLen < bundleLen) break;
                    long randLong = Math.abs(rand.nextLong());
                    // When the bundle is longer than half the chromosome, no placement is tried,
                    // found stays false and the bundle counts as failed.
                    randStart = chrMin + (randLong % (effectiveLen - bundleLen));
                    long randEnd = randStart + bundleLen;
                    // The counter rises after each draw, so at most maxAttempts candidates are
                    // checked before giving up.
                    if (++attempts > maxAttempts) {
                        System.err.println("Can't find a random spot for " + bundleGenes + " " + bundleLen);
                        break;
                    }
                    boolean isBad = false;
                    for (LocatedGene otherDomain : lincs.getGenesByChr(chr)) {
                        if (otherDomain.getPosition().getOverlap(randStart, randEnd) > 0) {
                            isBad = true;
                            break;
                        }
                    }
                    if (!isBad) {
                        for (LocatedGene ensGene : ensGenes.getGenesByChr(chr)) {
                            // Each Ensembl gene is widened by padding on both sides. With padding
                            // 0 only direct overlap is rejected.
                            GenePositionInfo padded = new GenePositionInfo(chr, ensGene.getStart() - padding, ensGene.getEnd() + padding, ensGene.getOrientation());
                            if (padded.getOverlap(randStart, randEnd) > 0) {
                                isBad = true;
                                break;
                            }
                        }
                    }
                    // Also rejects overlap with bundles already placed on this chromosome. The
                    // name check is needed because randDomains has no entry for a chromosome until
                    // its first gene is added.
                    if (!isBad && randDomains.getChrNames().contains(chr)) {
                        for (LocatedGene randDomain : randDomains.getGenesByChr(chr)) {
                            if (randDomain.getPosition().getOverlap(randStart, randEnd) > 0) {
                                isBad = true;
                                break;
                            }
                        }
                    }
                    if (!isBad) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    // The shift moves the whole bundle so its leftmost start lands on randStart,
                    // which keeps the spacing between members and their exons. Example: bundleMin
                    // 5,000 and randStart 12,000 give a shift of 7,000.
                    long shift = -bundleMin + randStart;
                    for (LocatedGene linc : bundleGenes) {
                        AbstractList<long[]> newExons = new ArrayList<long[]>();
                        for (long[] exon : linc.getExons()) {
                            newExons.add(new long[] { exon[0] + shift, exon[1] + shift });
                        }
                        randDomains.addGene(chr, linc.getIdentifier(), linc.getStart() + shift, linc.getEnd() + shift, strand, linc.getName(), "rand" + linc.getDescription(), 0L, 0L, newExons, new HashMap<String, String>());
                        // Fresh exon arrays are built so the two output databases hold separate
                        // arrays.
                        newExons = new ArrayList<long[]>();
                        for (long[] exon : linc.getExons()) {
                            newExons.add(new long[] { exon[0] + shift, exon[1] + shift });
                        }
                        randLincs.addGene(chr, linc.getIdentifier(), linc.getStart() + shift, linc.getEnd() + shift, strand, linc.getName(), "rand" + linc.getDescription(), 0L, 0L, newExons, new HashMap<String, String>());
                    }
                } else {
                    failed++;
                }
            }
        }
        // totalBundled counts member loci on chromosomes that have a length, not bundles.
        System.out.println("Tried to place " + totalBundled + " bundles of " + lincs.size() + " regions");
        System.out.println("Failed to match random bundles to " + failed);
        System.out.println("Eventual output with structures collection has " + randLincs.size());
        return new LocatedGeneDb[] { randDomains, randLincs };
    }

    public void computeConservationScores() throws IOException {
        LocatedGeneDb zfGenes = LocatedGeneDb.readBinary("zf/dr7.ens60.bin");
        computeConservationScores("lincs/dr7.ens60_full.utr_exons", "zf/vertebrate.phastCons8way.wigFix.gz",
                zfGenes, TranscriptPortion.UTR_EXON);
    }

    public static void computeConservationScores(String base, String filename, LocatedGeneDb genes, TranscriptPortion part) throws IOException {
        BufferedWriter bwRels = OutputUtilities.openOutput(base + ".avPhastCons.relPoses.txt");
        BufferedWriter bwRelsFromEnd = OutputUtilities.openOutput(base + ".avPhastCons.relPosesFromEnd.txt");
        BufferedWriter bwNorms = OutputUtilities.openOutput(base + ".avPhastCons.normPoses.txt");
        BufferedWriter bw = OutputUtilities.openOutput(base + ".avPhastCons.txt");

        // The overload writes through these four writers, which are closed only after it returns.
        computeConservationScores(base, filename, genes, part, bwRels, bwRelsFromEnd, bwNorms, bw);

        bwRels.close();
        bwRelsFromEnd.close();
        bwNorms.close();
        bw.close();
    }

	/**
	 * Accumulates fixedStep scores over the chosen transcript part per gene, plus 3' UTR profiles
	 * by offset, by distance from the end and by normalized position.
	 */
	public static void computeConservationScores(String base, String filename, LocatedGeneDb genes, TranscriptPortion part, 
			BufferedWriter bwRels, BufferedWriter bwRelsFromEnd, BufferedWriter bwNorms,
			BufferedWriter bw) throws IOException
	{
		int binSize = 1000;
		
		BufferedReader br = OutputUtilities.openInput(filename, OutputUtilities.CompressionType.GZIP);
		String line = "";
		
		Map<LocatedGene,Integer> geneToCount = new HashMap<LocatedGene,Integer>();
		Map<LocatedGene,Double> geneToSum = new HashMap<LocatedGene,Double>();
		
		// Tree maps keep the output files sorted by position.
		Map<Long,Integer> posToCount = new TreeMap<Long,Integer>();
		Map<Long,Double> posToSum = new TreeMap<Long,Double>();
		
		Map<Long,Integer> posFromEndToCount = new TreeMap<Long,Integer>();
		Map<Long,Double> posFromEndToSum = new TreeMap<Long,Double>();
		
		Map<Double,Integer> normPosToCount = new TreeMap<Double,Integer>();
		Map<Double,Double> normPosToSum = new TreeMap<Double,Double>();
		
		Map<String,Map<Long,Set<LocatedGene>>> chrSets = new HashMap<String,Map<Long,Set<LocatedGene>>>();
		for(String chr : genes.getChrNames())
		{
			HashMap<Long, Set<LocatedGene>> myMap = new HashMap<Long,Set<LocatedGene>>();
			for(LocatedGene gene : genes.getGenesByChr(chr))
			{
				// The last bin is one past the end bin. A gene spanning 1500 to 2300 is filed
				// under bins 1, 2 and 3.
				for(long bin = gene.getStart() / binSize; bin <= gene.getEnd() / binSize + 1; ++bin)
				{
					CollectionUtil.addToMultiMap(bin, gene, myMap);
				}
			}
			chrSets.put(chr,myMap);
		}		
		System.out.println("Finished building filter map"); 

		
		
		String chr = null;
		Map<Long,Set<LocatedGene>> myMap = null;
		long pos = -1;
		while(line != null)
		{
			line = br.readLine();
			if(line == null)
				break;

			if(line.charAt(0) == '#')
				continue;
			
			// Extract the new chromosome and initial position
			if((line.length() > 10) && 
					line.substring(0,9).equals("fixedStep"))
			{
				// The header must list chrom= as the second space-separated token and start= as
				// the third.
				String newChr = line.split(" ")[1].split("=")[1];
				if(chr == null || (!chr.equals(newChr) && newChr.indexOf("chr") > -1))
					System.out.println(newChr);
				chr = newChr;
				pos = Long.parseLong(line.split(" ")[2].split("=")[1]);				
				myMap = chrSets.get(chr);				
				continue;
			}
			
			// Skip if no genes in this bin
			if((myMap == null) || !myMap.containsKey(pos / binSize))
			{
				++pos;
				continue;
			}

			double score = Double.parseDouble(line);			
			
			for(LocatedGene gene : myMap.get(pos / binSize))
			{
				{
					if(pos < gene.getStart() || pos >= gene.getEnd())
						continue;
				

					boolean exonic = true;
					if(part.equals(TranscriptPortion.CDS_EXON) || 
							part.equals(TranscriptPortion.UTR_EXON) || 
							part.equals(TranscriptPortion.UTR3_EXON) || 
							part.equals(TranscriptPortion.INTRON))
					{
						// Check if this position is exonic
						for(int k = 1; k < gene.getExons().size(); ++k)
							if(pos >= gene.getExons().get(k-1)[1] && pos < gene.getExons().get(k)[0])
							{
								exonic = false;
								break;
							}
					}						

					// Skip positions that do not belong to the requested part: introns need
					// non-exonic bases, and CDS, UTR and 3' UTR need exonic bases within or
					// outside the CDS range.
					if((part.equals(TranscriptPortion.INTRON) && exonic) ||
						      ((part.equals(TranscriptPortion.CDS_EXON) || 
								part.equals(TranscriptPortion.UTR_EXON) || 
								part.equals(TranscriptPortion.UTR3_EXON)) && !exonic) ||
							(part.equals(TranscriptPortion.CDS_EXON) && (pos < gene.getCdsStart() || pos >= gene.getCdsEnd())) ||
							(part.equals(TranscriptPortion.UTR_EXON) && pos >= gene.getCdsStart() && pos < gene.getCdsEnd()) ||
							(part.equals(TranscriptPortion.UTR3_EXON) && 
									((gene.getOrientation() == '+' && pos < gene.getCdsEnd()) || 
									(gene.getOrientation() == '-' && pos > gene.getCdsStart()))))
					{
						continue;
					}
					
					// Compute the relative position of the current  position
					long relPos = -1;
					long relFromEndPos = 0;
					double normPos = 0;
				
					
				
					switch(part)
					{
					case UTR3_EXON:
						if(gene.get3UTRExonicLength() >= 500)
						{
							if(gene.getOrientation() == '+')
							{
								for(long[] exon : gene.getExons())
								{
									// Only the first exon past the CDS end can set relPos, because
									// the loop breaks at the first such exon that does not hold
									// pos. For example, with cdsEnd 1000, exon [900,1500) and pos
									// 1010, delta is 10; relPos becomes -1+10=9 here and 10 after
									// the increment below.
									if(exon[1] <= gene.getCdsEnd()) 
										continue;
									if(pos >= exon[0] && pos < exon[1])
									{
										long delta = pos - Math.max(gene.getCdsEnd(), exon[0]);
										if(delta < 0)
										{
											int i = 1;
										}
										relPos += delta;
									}
									else
										break;
								}
							}
							else
							{
								for(long[] exon : gene.getExons())
								{
									// The minus strand counts back from cdsStart, and again only
									// the first exon that passes the filter can set relPos.
									if(exon[0] > gene.getCdsStart())
										continue;
									if(pos >= exon[0] && pos < exon[1])
									{
										long delta = Math.min(gene.getCdsStart(), exon[1]) - pos;
										if(delta < 0)
										{
											int i = 1;
										}
										relPos += delta;
									}
									else
										break;
								}
							}
						}
						
						// This uses relPos before its increment. The 100*relPos/length step is
						// long division truncated to two decimals, for example 100*9/600 gives
						// 0.01. The length check avoids a long division by zero.
						relFromEndPos = (gene.get3UTRExonicLength() - relPos);
						if(gene.get3UTRExonicLength() > 0)
							normPos = ((int)(100*relPos/(gene.get3UTRExonicLength())))/100.;
						break;
					}
					
					// The per-gene totals count every position that passes the filter, whether or
					// not relPos was set.
					CollectionUtil.incCountMap(geneToCount, gene);
					CollectionUtil.incCountMapD(geneToSum, gene, score);
					
					if(relPos > -1)
					{						
						++relPos;
						CollectionUtil.incCountMap(posToCount, relPos);
						CollectionUtil.incCountMapD(posToSum, relPos, score);
					
						CollectionUtil.incCountMap(posFromEndToCount, relFromEndPos);
						CollectionUtil.incCountMapD(posFromEndToSum, relFromEndPos, score);

						CollectionUtil.incCountMap(normPosToCount, normPos);
						CollectionUtil.incCountMapD(normPosToSum, normPos, score);
					}
					
				}
			}
			++pos;
		}
		
//		Output results into files
		for(long relPos : posToCount.keySet())
				bwRels.write(relPos + "\t" + posToCount.get(relPos) + "\t" + posToSum.get(relPos) + "\t" + posToSum.get(relPos) / posToCount.get(relPos) + "\n");
		for(long relPos : posFromEndToCount.keySet())
			bwRelsFromEnd.write(relPos + "\t" + posFromEndToCount.get(relPos) + "\t" + posFromEndToSum.get(relPos) + "\t" + posFromEndToSum.get(relPos) / posFromEndToCount.get(relPos) + "\n");
		
		for(double normPos : normPosToCount.keySet())
			bwNorms.write(normPos + "\t" + normPosToCount.get(normPos) + "\t" + normPosToSum.get(normPos) + "\t" + normPosToSum.get(normPos) / normPosToCount.get(normPos) + "\n");
		
		bw.write("ID\tLength\tBases with scores\tFraction with score\tAverage score\tAverage accross locus\n");
		for(String geneChr : genes.getChrNames())
		{
			for(LocatedGene gene : genes.getGenesByChr(geneChr))
			{
				// CDS and UTR genes under 50 bases are dropped, so their denominators below are at
				// least 50. The 3' UTR and intron denominators are not checked, and zero yields
				// Infinity or NaN.
				if((part.equals(TranscriptPortion.CDS_EXON) && gene.getCDSExonicLength() < 50) ||
						(part.equals(TranscriptPortion.UTR_EXON) && (gene.getExonicLength() - gene.getCDSExonicLength()) < 50))
					continue;
				bw.write(gene.getIdentifier());					

				if(part.equals(TranscriptPortion.WHOLE_TRANCRIPT)) bw.write("\t" + gene.getPosition().getLength());
				else if(part.equals(TranscriptPortion.CDS_EXON)) bw.write("\t" + gene.getCDSExonicLength());				
				else if(part.equals(TranscriptPortion.INTRON)) bw.write("\t" + (gene.getLength() - gene.getCDSExonicLength()));
				else if(part.equals(TranscriptPortion.UTR_EXON)) bw.write("\t" + (gene.getExonicLength() - gene.getCDSExonicLength()));
				else if(part.equals(TranscriptPortion.UTR3_EXON)) bw.write("\t" + (gene.get3UTRExonicLength()));
					
				if(geneToCount.get(gene) == null)
				{
					// Genes with no scored bases still get a row, filled with zeros.
					bw.write("\t0\t0\t0\t0\n");
					continue;
				}
				
				
				// By default this divides by the whole locus. The part-specific branches divide
				// both the count and the sum by the part's length, so their average is spread over
				// the part and not only over the scored bases.
				double fracCovered = geneToCount.get(gene) / ((double)gene.getPosition().getLength());
				double avScore = (geneToSum.get(gene) / geneToCount.get(gene));
				if(part.equals(TranscriptPortion.CDS_EXON))
				{
					fracCovered = geneToCount.get(gene) / (double)gene.getCDSExonicLength();
					avScore = (geneToSum.get(gene)) / (double)gene.getCDSExonicLength();
				}
				else if(part.equals(TranscriptPortion.UTR_EXON))
				{
					fracCovered = geneToCount.get(gene) / (double)(gene.getExonicLength() - gene.getCDSExonicLength());
					avScore = (geneToSum.get(gene)) / (double)(gene.getExonicLength() - gene.getCDSExonicLength());
				}
				else if(part.equals(TranscriptPortion.UTR3_EXON))
				{
					fracCovered = geneToCount.get(gene) / (double)(gene.get3UTRExonicLength());
					avScore = (geneToSum.get(gene)) / (double)(gene.get3UTRExonicLength());
				}
				else if(part.equals(TranscriptPortion.INTRON))
				{
					fracCovered = geneToCount.get(gene) / (double)(gene.getPosition().getLength() - gene.getExonicLength());
					avScore = (geneToSum.get(gene)) / (double)(gene.getPosition().getLength() - gene.getExonicLength());
				}
				bw.write("\t" + geneToCount.get(gene) + "\t" + fracCovered + "\t" + avScore + "\t" + fracCovered * avScore + "\n");
			}
		}
	}
	
	
	public void computeChromatinMarkDistribution() throws IOException
	{
		computeChromatinMarkDistribution("W:\\labuser\\zf\\datasets\\H3K4_Adult_MACS_wiggle\\treat\\H3K4_Adult.wig2.gz", 1000, "lincs/h3k4_adult_tss.txt", false, 10);
		computeChromatinMarkDistribution("W:\\labuser\\zf\\datasets\\H3K4_Adult_MACS_wiggle\\control\\WCE_Adult.wig2.gz", 1000, "lincs/wce_adult_tss.txt", false, 10);
	}
	
	/**
	 * Sums wiggle or bedGraph values around each coding gene's 5' and 3' ends in bins of groupSize
	 * bases, and writes raw sums and fractions of the total value.
	 */
	public void computeChromatinMarkDistribution(String wigFile, int windowSize, String outFile, boolean bedGraph, int groupSize) throws IOException
	{
		LocatedGeneDb genes = LocatedGeneDb.generateDb(zf, "W:\\labuser\\zf\\annotations\\dr6.ens59_full.txt");

		// Generate maps of TSS and end positions
		Map<String,Map<Long,Set<LocatedGene>>> tssBins = new HashMap<String,Map<Long,Set<LocatedGene>>>();
		Map<String,Map<Long,Set<LocatedGene>>> endBins = new HashMap<String,Map<Long,Set<LocatedGene>>>();
		for(String chr : genes.getChrNames())
		{
			Map<Long,Set<LocatedGene>> chrTSSMap = new HashMap<Long,Set<LocatedGene>>();
			Map<Long,Set<LocatedGene>> chrEndMap = new HashMap<Long,Set<LocatedGene>>();
			for(LocatedGene gene : genes.getGenesByChr(chr))
			{
				// Genes with no CDS or shorter than the window are left out of both profiles.
				if(gene.getCdsEnd() == gene.getCdsStart() || gene.getPosition().getLength() < windowSize)
					continue;
				
				long tss = gene.get5End();
				long tssbin = tss/windowSize;
				if(!chrTSSMap.containsKey(tssbin))
					chrTSSMap.put(tssbin, new HashSet<LocatedGene>());
				chrTSSMap.get(tssbin).add(gene);
				
				long end = gene.get3End();
				long endbin = end/windowSize;
				if(!chrEndMap.containsKey(endbin))
					chrEndMap.put(endbin, new HashSet<LocatedGene>());
				chrEndMap.get(endbin).add(gene);
			}
			tssBins.put(chr,chrTSSMap);
			endBins.put(chr,chrEndMap);
		}
		
		BufferedReader br = OutputUtilities.openInput(wigFile, OutputUtilities.CompressionType.GZIP);
		String line = "";
		String chr = "";
		String[] stoks = new String[2];
		
		// One slot per group across (-windowSize, windowSize). With 1000 and 10, relPos runs from
		// -999 to 999 and maps to indices 0 to 199 of 201.
		double[] tssVals = new double[2*(windowSize/(groupSize))+1];
		double[]endVals = new double[2*(windowSize/(groupSize)) + 1];
		
		int count = 0;
		double totalMass = 0;
		boolean isDone = false;
		
		while(line != null)
		{
			line = br.readLine();
			if(line == null)
				break;
			
			if(count++ % 1000000 == 0)
				System.out.println(count);
			
			if(line.charAt(0) == '#')
				continue;
			
			stoks = line.split("\\s+");	
			if(stoks[0].equals("browser")) continue;
			if(stoks[0].equals("track")) 
			{
				System.out.println(line);
				
			}
			else
			{
			
				// variableStep headers only update the chromosome. Each data line covers one base,
				// since span is not read.
				if(!bedGraph &&  stoks[0].equals("variableStep"))
				{
					String[] toks = line.split("\\s");
					for(int k = 1; k < toks.length; ++k)
					{
						String[] keyvalue = toks[k].split("=");
						if(keyvalue.length < 2) continue;
						if(keyvalue[0].equals("chrom")) chr = keyvalue[1];
					}
				}
				else
				{
					long start = -1;
					long end = -1;
					float val = -1;
					if(!bedGraph)
					{
						start = Long.parseLong(stoks[0]);
						end = start + 1;
						val = Float.parseFloat(stoks[1]);
					}
					else
					{
						chr = stoks[0];
						start = Long.parseLong(stoks[1]);
						end = Long.parseLong(stoks[2]);
						val = Float.parseFloat(stoks[3]);
					}
					
					
					// The value is added once per record, while the loop below adds it once per
					// covered base, so spans longer than one base weigh more in the profiles than
					// in totalMass.
					totalMass += val;

					long mybin;
					
					for(long pos = start; pos < end; ++pos)
					{
						mybin = pos/windowSize;
						
						// Any TSS or end within windowSize of pos lies in its bin or an adjacent
						// one.
						for(long bin = mybin-1; bin <= mybin+1; ++bin)
						{
							if(tssBins.containsKey(chr) && tssBins.get(chr).containsKey(bin))
							{
								for(LocatedGene gene : tssBins.get(chr).get(bin))
								{
									if(Math.abs(gene.get5End() - pos) >= windowSize)
										continue;
									// relPos follows the strand, so positive values are downstream
									// of the TSS.
									int relPos = (int) ((gene.getOrientation() == '+') ? pos - gene.get5End(): gene.get5End() - pos);
									tssVals[(windowSize+relPos)/groupSize] += val;
								}
							}
							
							if(endBins.containsKey(chr) && endBins.get(chr).containsKey(bin))
							{
								for(LocatedGene gene : endBins.get(chr).get(bin))
								{
									if(Math.abs(gene.get3End() - pos) >= windowSize)
										continue;
									int relPos = (int) ((gene.getOrientation() == '+') ? pos - gene.get3End(): gene.get3End() - pos);
									endVals[(windowSize+relPos)/groupSize] += val;
								}
							}
						}
					}
				}
			} // else statement from checking if a track
			if(isDone)
				break;
		}
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		// The first column is the lower edge of each group, for example k=0 gives -1000 and k=100
		// gives 0.
		for(int k = 0; k < tssVals.length; ++k)			
			bw.write((k*groupSize - windowSize) + "\t" + tssVals[k] + "\t" + (tssVals[k] / totalMass) + "\t" + endVals[k] + "\t" + (endVals[k] / totalMass) + "\n");			
		bw.close();		
	}	

	public void generatePythonCoverageCommands(boolean printOnly) throws IOException {
		String[] domainFiles = { "zf/domains/dr7.randomLincs.txt", "zf/domains/dr7.finalLincs.txt"};
		String[] domainNames = { "randomLincs", "finalLincs"};


		String[][] data = new String[][] {
				// Name, filename, column - 1
				{"RNA_Seq" , "/home/analyst/solexa_lab4/analyst/zf/partner/gtophat4_wj/coverage.bedGraph.gz", "2", "1"},
				{"H3K36me3_24h" , "/home/analyst/solexa_lab3/analyst/zf/dr7/H3K36me3_24h.bedGraph.gz", "2", "0"},
				{"H3K36me3_24h_extended" , "/home/analyst/solexa_lab3/analyst/zf/dr7/H3K36me3_24h.wig.gz", "2", "0"},
				{"WCE_24h" , "/home/analyst/solexa_lab3/analyst/zf/dr7/WCE_24h.bedGraph.gz", "2", "0"},
				{"H3K36me3_72h" , "/home/analyst/solexa_lab3/analyst/zf/dr7/H3K36me3_72h.bedGraph.gz", "2", "0"},
				{"H3K36me3_72h_extended" , "/home/analyst/solexa_lab3/analyst/zf/dr7/H3K36me3_72h.wig.gz", "2", "0"},

				{"RNA_Seq_24h_plus" , "/home/analyst/solexa_lab3/analyst/zf/dr7/RNASeq/zfRNASeq_24h.sorted.plus.bedGraph.gz", "1", "1"},
				{"RNA_Seq_24h_minus" , "/home/analyst/solexa_lab3/analyst/zf/dr7/RNASeq/zfRNASeq_24h.sorted.minus.bedGraph.gz", "1", "1"},
				{"RNA_Seq_72h_plus" , "/home/analyst/solexa_lab3/analyst/zf/dr7/RNASeq/zfRNASeq_72h.sorted.plus.bedGraph.gz", "1", "1"},
				{"RNA_Seq_72h_minus" , "/home/analyst/solexa_lab3/analyst/zf/dr7/RNASeq/zfRNASeq_72h.sorted.minus.bedGraph.gz", "1", "1"},

				{"Solid_plus" , "/home/analyst/solexa_lab4/analyst/zf/solid/SolidAll.plus.wig.gz", "5", "1"},
				{"Solid_minus" , "/home/analyst/solexa_lab4/analyst/zf/solid/SolidAll.minus.wig.gz", "5", "1"},

				{"Maternal_plus" , "/home/analyst/solexa_lab4/analyst/zf/solid/Maternal/Maternal.plus.wig.gz", "5", "1"},
				{"Maternal_minus" , "/home/analyst/solexa_lab4/analyst/zf/solid/Maternal/Maternal.minus.wig.gz", "5", "1"},

				{"1cell_plus" , "/home/analyst/solexa_lab4/analyst/zf/solid/1cell/1cell.plus.wig.gz", "5", "1"},
				{"1cell_minus" , "/home/analyst/solexa_lab4/analyst/zf/solid/1cell/1cell.minus.wig.gz", "5", "1"},

				{"16cell_plus" , "/home/analyst/solexa_lab4/analyst/zf/solid/16cell/16cell.plus.wig.gz", "5", "1"},
				{"16cell_minus" , "/home/analyst/solexa_lab4/analyst/zf/solid/16cell/16cell.minus.wig.gz", "5", "1"},

				{"128cell_plus" , "/home/analyst/solexa_lab4/analyst/zf/solid/128cell/128cell.plus.wig.gz", "5", "1"},
				{"128cell_minus" , "/home/analyst/solexa_lab4/analyst/zf/solid/128cell/128cell.minus.wig.gz", "5", "1"},

				{"3.5h_plus" , "/home/analyst/solexa_lab4/analyst/zf/solid/3.5h/3.5h.plus.wig.gz", "5", "1"},
				{"3.5h_minus" , "/home/analyst/solexa_lab4/analyst/zf/solid/3.5h/3.5h.minus.wig.gz", "5", "1"},

				{"5.5h_plus" , "/home/analyst/solexa_lab4/analyst/zf/solid/5.5h/5.5h.plus.wig.gz", "5", "1"},
				{"5.5h_minus" , "/home/analyst/solexa_lab4/analyst/zf/solid/5.5h/5.5h.minus.wig.gz", "5", "1"},

				{"H3K36me3_Adult" , "/home/analyst/solexa_lab3/analyst/zf/dr7/H3K36me3_Adult.bedGraph.gz", "2", "0"},
				{"H3K36me3_Adult_extended" , "/home/analyst/solexa_lab3/analyst/zf/dr7/H3K36me3_Adult.wig.gz", "2", "0"},
				{"WCE_Adult" , "/home/analyst/solexa_lab3/analyst/zf/dr7/WCE_Adult.bedGraph.gz", "2", "0"}};

		LocatedGeneDb lincManual = initLincManual();

		// domainFiles and domainNames are indexed together and must have the same length and
		// order.
		for (int i = 0; i < domainFiles.length; i++) {
			// Check the coverage
			BufferedWriter bw = null;
			BufferedWriter bwCover = null;
			if (!printOnly) {
				bw = OutputUtilities.openOutput("W:\\analyst\\zf\\datasets\\reports\\" + domainNames[i] + ".combinedCounts.txt");
				bwCover = OutputUtilities.openOutput("W:\\analyst\\zf\\datasets\\reports\\" + domainNames[i] + ".combinedCover.txt");
				bw.write("Name\tPosition\tLength\tAnnotation");
				bwCover.write("Name\tPosition\tLength\tAnnotation");
			}

			Map<String, String[]> maps[] = new Map[data.length];
			Map<String, String[]> mapsCover[] = new Map[data.length];
			// For each domain name, this keeps the row from the last source that listed it. Only
			// that row's position and length are written out.
			Map<String, String[]> allNames = new HashMap<String, String[]>();
			for (int j = 0 ; j < data.length; j++) {
				// The command is printed in both modes. Its output path matches countFile, so the
				// reads below expect those jobs to have run.
				System.out.println("bsub /home/analyst/src/countTagsInGenes.py " + domainFiles[i] + " " +
						"zf/datasets/reports/" + domainNames[i] + "." + data[j][0] + ".txt " + data[j][2] + " " + data[j][3] + " " + data[j][0] + " " + data[j][1]);
				String countFile = "W:\\analyst\\zf\\datasets\\reports\\" + domainNames[i] + "." + data[j][0] + ".txt";
				String coverFile = "W:\\analyst\\zf\\datasets\\reports\\" + domainNames[i] + "." + data[j][0] + ".txt.cover";
				// With printOnly, no report file is read or written, and maps stay null.
				if (!printOnly) {
					bw.write("\t" + data[j][0]);
					bwCover.write("\t" +data[j][0]);
					// Each source adds two cover headers, matching the two cover values (columns 3
					// and 4) written per domain below.
					bwCover.write("\t" + data[j][0] + " %");
					maps[j] = new HashMap<String, String[]>();
					mapsCover[j] = new HashMap<String, String[]>();
					for (String[] row : OutputUtilities.readStringTable(countFile, true)) {
						maps[j].put(row[0], row);
						allNames.put(row[0], row);
					}
					for (String[] row : OutputUtilities.readStringTable(coverFile, true)) {
						mapsCover[j].put(row[0], row);
					}
				}
			}
			if (!printOnly) {
				bw.write("\n");
				bwCover.write("\n");
				for (String name : allNames.keySet()) {
					if (name.equals("chr11:23950341-23953470")) {
						int a =1;
					}
					String[] row = allNames.get(name);
					bw.write(name + "\t" + row[1] + "\t" + row[2]);
					// The position in row[1] is looked up as if it were on the '+' strand.
					bw.write("\t" + getManualAnnot(new GenePositionInfo(row[1], '+'), lincManual));
					bwCover.write(name + "\t" + row[1] + "\t" + row[2]);
					bwCover.write("\t" + getManualAnnot(new GenePositionInfo(row[1], '+'), lincManual));
					// Every source writes a value for every domain, so rows stay aligned with the
					// header. A domain a source lacks gets 0 in counts and "0\t0" in cover.
					for (int k= 0; k < maps.length; k++) {
						if (maps[k].containsKey(name)) {
							String[] myrow = maps[k].get(name);
							bw.write("\t" + myrow[3]);
						} else {
							bw.write("\t0");
						}
						String[] coverRow = mapsCover[k].get(name);
						if (mapsCover[k].containsKey(name)) {
							bwCover.write("\t" + coverRow[3] + "\t" + coverRow[4]);
						} else {
							bwCover.write("\t0\t0");
						}
					}
					bw.write("\n");
					bwCover.write("\n");
				}
				bw.close();
				bwCover.close();
			}
		}
	}

	/**
	 * Converts text files describing gene structures to a binary format that can
	 * be read in much faster.
	 */
	public void convertToBinary() throws IOException {
		Species species = TaxonomyUniverse.getHuman();
		LocatedGeneDb splicedESTs = LocatedGeneDb.generateDbFromUCSCmRNAFile(species, "zf/dr7.spliced_ests.txt");
		// Orientations are corrected before writing, so the binary file holds the adjusted
		// strands.
		fixOrientations(splicedESTs);
		splicedESTs.writeBinary("zf/dr7.spliced_ests.bin");
	}

	/**
	 * Some EST orientations are unknown. However, we can use an orientation info file to determine
	 * some.
	 */
	public void fixOrientations(LocatedGeneDb estDB) throws IOException {
		// Columns used are chromosome (1), start (2), end (3), EST id (4) and orientation sign
		// (5).
		for (String[] row : OutputUtilities.readStringTable("W:\\analyst\\zf\\annotations\\dr7.estOrientInfo.txt", true)) {
			String id = row[4];
			LocatedGene gene = estDB.getGeneByID(id);
			// Duplicate IDs are stored with trailing '#' characters
			while (gene != null) {
				if (gene.getChrName().equals(row[1]) && gene.getStart() == Long.parseLong(row[2]) && gene.getEnd() == Long.parseLong(row[3])) {
					int strandOrient = Integer.parseInt(row[5]);
					// A negative value flips the current strand, zero sets it to '.', and a
					// positive value leaves it unchanged.
					if (strandOrient < 0) {
						gene.getPosition().setOrientation(gene.getPosition().getOrientation() == '+' ? '-' : '+');
					} else if (strandOrient == 0) {
						gene.getPosition().setOrientation('.');
					}
				}
				// Copies are looked up as id, id#, id##, … until none is found. Only a copy whose
				// chromosome, start and end match the row is changed.
				id += "#";
				gene = estDB.getGeneByID(id);
			}
		}
	}


	/**
	 * Counts rows whose value in col is below thres and records name under that row's key in
	 * onesToRemove. The return value is that count.
	 */
	public int computeFractionBelow(String name, String[][] table, int col, float thres,  Map<String, Set<String>> onesToRemove) {
		int count = 0;
		for (String[] row : table) {
			float val = Float.parseFloat(row[col]);
			if (val < thres) {
				if (row[0].equals("chr18:38450810-38455943")) {
					int a = 1;
				}
				CollectionUtil.addToMultiMap(row[0], name, onesToRemove);
				count++;
			}
		}
		return count;
	}

	/**
	 * Every row id must exist in both domains and domain2cover, and each RNA-seq header must be
	 * present. Otherwise indexOf gives -1 and the lookups fail.
	 */
	public void testStrandBias(String[][] domainsCountTable, LocatedGeneDb domains, List<String> countHeaders, List<String> coverHeaders,
			Map<String, String[]> domain2cover) {
		int colH3K36me3_24h = countHeaders.indexOf("H3K36me3 24h");
		int colH3K36me3_72h = countHeaders.indexOf("H3K36me3 72h WCE");

		int colRNASeqPlus_24h = countHeaders.indexOf("RNA_Seq_24h_plus");
		int colRNASeqMinus_24h = countHeaders.indexOf("RNA_Seq_24h_minus");
		int colRNASeqPlus_72h = countHeaders.indexOf("RNA_Seq_72h_plus");
		int colRNASeqMinus_72h = countHeaders.indexOf("RNA_Seq_72h_minus");

		int correctOrient24 = 0, incorrectOrient24 = 0;
		int correctOrient72 = 0, incorrectOrient72 = 0;
		for (String[] row : domainsCountTable) {
			LocatedGene gene = domains.getGeneByID(row[0]);
			int readsPlus_24h = Integer.parseInt(row[colRNASeqPlus_24h]);
			int readsMinus_24h = Integer.parseInt(row[colRNASeqMinus_24h]);
			int readsPlus_72h = Integer.parseInt(row[colRNASeqPlus_72h]);
			int readsMinus_72h = Integer.parseInt(row[colRNASeqMinus_72h]);
			float strandBias24h = Float.NaN;
			float strandBias72h = Float.NaN;
			if (gene.getOrientation() == '+') {
				// The bias is computed only when the larger strand count exceeds 10. With 10 reads
				// on each strand it stays NaN.
				if (Math.max(readsPlus_24h, readsMinus_24h) > 10) {
					// Adding 1 to both counts keeps the ratio finite when one strand has no reads.
					// For example, 20 plus and 0 minus reads give ln(21/1) ≈ 3.04.
					strandBias24h = (float)Math.log((float)(readsPlus_24h + 1) / (readsMinus_24h + 1));
				}
				if (Math.max(readsPlus_72h, readsMinus_72h) > 10) {
					strandBias72h = (float)Math.log((float)(readsPlus_72h + 1) / (readsMinus_72h + 1));
				}
			} else {
				// For a domain not on '+', the ratio is inverted, so a positive bias always means
				// reads favour the domain's own strand.
				if (Math.max(readsPlus_24h, readsMinus_24h) > 10) {
					strandBias24h = (float)Math.log((float)(readsMinus_24h + 1) / (readsPlus_24h + 1));
				}
				if (Math.max(readsPlus_72h, readsMinus_72h) > 10) {
					strandBias72h = (float)Math.log((float)(readsMinus_72h + 1) / (readsPlus_72h + 1));
				}
			}

			int coverPlus_24h = Integer.parseInt(domain2cover.get(row[0])[coverHeaders.indexOf("RNA_Seq_24h_plus")]);
			int coverMinus_24h = Integer.parseInt(domain2cover.get(row[0])[coverHeaders.indexOf("RNA_Seq_24h_minus")]);
			int coverPlus_72h = Integer.parseInt(domain2cover.get(row[0])[coverHeaders.indexOf("RNA_Seq_72h_plus")]);
			int coverMinus_72h = Integer.parseInt(domain2cover.get(row[0])[coverHeaders.indexOf("RNA_Seq_72h_minus")]);
			// Domains whose bias stayed NaN, or whose summed strand cover is 200 or less, fall
			// into neither total. A bias under 1.0 (a ratio below e ≈ 2.72) counts as incorrect.
			if (!Float.isNaN(strandBias24h) && coverPlus_24h + coverMinus_24h > 200) {
				if (strandBias24h < 1.0f) {
					incorrectOrient24++;
				} else {
					correctOrient24++;
				}
			}
			if (!Float.isNaN(strandBias72h) && coverPlus_72h + coverMinus_72h > 200) {
				if (strandBias72h < 1.0f) {
					incorrectOrient72++;
				} else {
					correctOrient72++;
				}
			}
		}
		System.out.println("At 24h: " + correctOrient24 + " correct and " + incorrectOrient24 + " incorrect");
		System.out.println("At 72h: " + correctOrient72 + " correct and " + incorrectOrient72 + " incorrect");

	}

    /**
     * Marks lincRNAs that fail RNA-Seq count, coverage or length thresholds, or lack H3K36me3
     * coverage at every stage; the same filters run on random loci for comparison, and only the
     * real lincs are removed from the written database.
     */
    public void filterByExpressionAndCoverage() throws IOException
    {
        String[][] exonsCoverTable=OutputUtilities.readStringTable("W:\\labuser\\zf\\datasets\\reports\\finalLincs.combinedCover.txt",true);
        String[][] randomExonsCoverTable=OutputUtilities.readStringTable("W:\\labuser\\zf\\datasets\\reports\\randomLincs.combinedCover.txt",true);
        Map<String,String[]> domain2row=new HashMap<String, String[]>();
        // Rows are keyed by column 0, the linc id that the removal maps use.
        for (String[] row : exonsCoverTable) domain2row.put(row[0],row);
        // The header is taken from the last table read, so this call must stay right after the
        // cover tables and before the count tables are read; the random table is assumed to have
        // the same columns.
        List<String> coverHeaders=Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
        
        String[][] exonsCountTable=OutputUtilities.readStringTable("W:\\labuser\\zf\\datasets\\reports\\finalLincs.combinedCounts.txt",true);
        String[][] randomExonsCountTable=OutputUtilities.readStringTable("W:\\labuser\\zf\\datasets\\reports\\randomLincs.combinedCounts.txt",true);

        // Same rule as above: this is the header of the random count table, the last one read.
        List<String> countHeaders=Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));

        float rnaSeqCountThres=300;
        float rnaSeqCoverThres=0.5f;
        float h3k36_24h_CoverThres=0.5f;
        int rnaSeqLength=200;

        Map<String,Set<String>> lincsToRemove=new HashMap<String, Set<String>>();
        Map<String,Set<String>> randomToRemove=new HashMap<String, Set<String>>();

        int[] enoughRNASeqCounts=new int[]{computeFractionBelow("RNA-Seq counts",exonsCountTable,countHeaders.indexOf("RNA_Seq"),rnaSeqCountThres,
                                                                lincsToRemove),
                computeFractionBelow("RNA-Seq counts",randomExonsCountTable,countHeaders.indexOf("RNA_Seq"),rnaSeqCountThres,
                                     randomToRemove)};

        int[] enoughRNASeqCoverage=new int[]{computeFractionBelow("RNA-Seq coverage",exonsCoverTable,coverHeaders.indexOf("RNA_Seq %"),rnaSeqCoverThres,
                                                                  lincsToRemove),
                computeFractionBelow("RNA-Seq coverage",randomExonsCoverTable,coverHeaders.indexOf("RNA_Seq %"),rnaSeqCoverThres,
                                     randomToRemove)};

        // The "RNA_Seq" cover column, not the "RNA_Seq %" one, is compared with the length limit
        // of 200.
        int[] enoughRNASeqLength=new int[]{computeFractionBelow("RNA-Seq length",exonsCoverTable,coverHeaders.indexOf("RNA_Seq"),rnaSeqLength,
                                                                lincsToRemove),
                computeFractionBelow("RNA-Seq length",randomExonsCoverTable,coverHeaders.indexOf("RNA_Seq"),rnaSeqLength,
                                     randomToRemove)};

        // H3K36me3 is only a removal reason when coverage is low at all three stages
        Map<String,Set<String>> notEnuf24real=new HashMap<String, Set<String>>();
        Map<String,Set<String>> notEnuf72real=new HashMap<String, Set<String>>();
        Map<String,Set<String>> notEnufAdutreal=new HashMap<String, Set<String>>();

        Map<String,Set<String>> notEnoughAdultRand=new HashMap<String, Set<String>>();

        Map<String,Set<String>> notEnuf24rand=new HashMap<String, Set<String>>();
        Map<String,Set<String>> notEnuf72rand=new HashMap<String, Set<String>>();

        // All three H3K36me3 stages use h3k36_24h_CoverThres; a different threshold for 72h or
        // adult needs its own variable.
        int[] enoughH3K36_24Coverage=new int[]{computeFractionBelow("H3K36 24h",exonsCoverTable,coverHeaders.indexOf("H3K36me3_24h_extended %"),h3k36_24h_CoverThres,
                                 notEnuf24real),
                                 computeFractionBelow("H3K36 24h",randomExonsCoverTable,coverHeaders.indexOf("H3K36me3_24h_extended %"),h3k36_24h_CoverThres,
                                 notEnuf24rand)};
        int[] enoughH3K36_72Coverage=new int[]{computeFractionBelow("H3K36 72h",exonsCoverTable,coverHeaders.indexOf("H3K36me3_72h_extended %"),h3k36_24h_CoverThres,
                                 notEnuf72real),
                                 computeFractionBelow("H3K36 72h",randomExonsCoverTable,coverHeaders.indexOf("H3K36me3_72h_extended %"),h3k36_24h_CoverThres,
                                 notEnuf72rand)};
        int[] enoughH3K36_AdultCoverage=new int[]{computeFractionBelow("H3K36 adult",exonsCoverTable,coverHeaders.indexOf("H3K36me3_Adult_extended %"),h3k36_24h_CoverThres,
                                 notEnufAdutreal),
                                 computeFractionBelow("H3K36 adult",randomExonsCoverTable,coverHeaders.indexOf("H3K36me3_Adult_extended %"),h3k36_24h_CoverThres,
                                 notEnoughAdultRand)};

        // A linc gets the "H3K36" reason only when its id is below the threshold at 24h, 72h and
        // adult; the per-stage maps keep single-stage failures out of the removal maps.
        for (String key : CollectionUtil.getOverlap(notEnuf24real.keySet(),notEnuf72real.keySet(),notEnufAdutreal.keySet()))
        {
            CollectionUtil.addToMultiMap(key,"H3K36",lincsToRemove);
        }

        for (String key : CollectionUtil.getOverlap(notEnuf24rand.keySet(),notEnuf72rand.keySet(),notEnoughAdultRand.keySet()))
        {
            CollectionUtil.addToMultiMap(key,"H3K36",randomToRemove);
        }

        System.out.println("RNA-Seq counts < "+rnaSeqCountThres+" "+enoughRNASeqCounts[0]+"; random "+enoughRNASeqCounts[1]+" "+String.format("%3.2f",100.0f*enoughRNASeqCounts[0]/exonsCountTable.length)+" vs. "+String.format("%3.2f",100.0f*enoughRNASeqCounts[1]/exonsCountTable.length));
        System.out.println("RNA-Seq coverage < "+(100*rnaSeqCoverThres)+" "+enoughRNASeqCoverage[0]+"; random "+enoughRNASeqCoverage[1]+" "+String.format("%3.2f",100.0f*enoughRNASeqCoverage[0]/exonsCountTable.length)+" vs. "+String.format("%3.2f",100.0f*enoughRNASeqCoverage[1]/exonsCountTable.length));
        System.out.println("RNA-Seq coverage < "+rnaSeqLength+" "+enoughRNASeqLength[0]+"; random "+enoughRNASeqLength[1]+" "+String.format("%3.2f",100.0f*enoughRNASeqLength[0]/exonsCountTable.length)+" vs. "+String.format("%3.2f",100.0f*enoughRNASeqLength[1]/exonsCountTable.length));

        System.out.println("H3K36me3 24h coverage < "+(100*h3k36_24h_CoverThres) +" "+enoughH3K36_24Coverage[0]+"; random "+enoughH3K36_24Coverage[1]+" "+String.format("%3.2f",100.0f*enoughH3K36_24Coverage[0]/exonsCoverTable.length)+" vs. "+String.format("%3.2f",100.0f*enoughH3K36_24Coverage[1]/randomExonsCountTable.length));
        System.out.println("H3K36me3 72h coverage < "+(100*h3k36_24h_CoverThres) +" "+enoughH3K36_72Coverage[0]+"; random "+enoughH3K36_72Coverage[1]+" "+String.format("%3.2f",100.0f*enoughH3K36_72Coverage[0]/exonsCoverTable.length)+" vs. "+String.format("%3.2f",100.0f*enoughH3K36_72Coverage[1]/randomExonsCountTable.length));
        System.out.println("H3K36me3 adult coverage < "+(100*h3k36_24h_CoverThres) +" "+enoughH3K36_AdultCoverage[0]+"; random "+enoughH3K36_AdultCoverage[1]+" "+String.format("%3.2f",100.0f*enoughH3K36_AdultCoverage[0]/exonsCoverTable.length)+" vs. "+String.format("%3.2f",100.0f*enoughH3K36_AdultCoverage[1]/randomExonsCountTable.length));

        LocatedGeneDb geneDB=LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(),"W:\\labuser\\zf\\domains\\dr7.finalLincs.renamed.txt");

        System.out.println("Lincs to remove: "+lincsToRemove.size()+" "+String.format("%3.2f",100.0f*lincsToRemove.size()/exonsCountTable.length));

        for (String lincToRemove : lincsToRemove.keySet())
        {
            // Only lincs whose cover row has a non-empty column 3 are listed with their removal
            // reasons.
            if (!domain2row.get(lincToRemove)[3].equals(""))
            {
                System.out.println(lincToRemove+"\t"+domain2row.get(lincToRemove)[3]+"\t"+lincsToRemove.get(lincToRemove));
            }
        }


        // Every id that gathered at least one reason is removed before the remaining lincRNAs are
        // written.
        geneDB.removeAll(geneDB.getGenesByIDs(lincsToRemove.keySet()));
        System.out.println("After filtering, "+geneDB.size()+" lincRNAs remain");
        geneDB.writeTabDelimited("W:\\labuser\\zf\\domains\\dr7.finalLincs.v1.txt");

        System.out.println("Random to remove: "+randomToRemove.size()+" "+String.format("%3.2f",100.0f*randomToRemove.size()/exonsCountTable.length));
    }
    
    public void analyzeSynthenyConservation() throws IOException
    {
        Map<String,String> enst2ensg=TranslationUtilities.loadMapping("W:\\labuser\\zf\\annotations\\dr7.ens60_enst2ensg.txt", "\t", 1, 2);
        // The column indices are in the opposite order from the zebrafish mapping, so this map
        // also goes from transcript id to gene id.
        Map<String,String> mouseEnst2ensg=TranslationUtilities.loadMapping("W:\\labuser\\annotations\\mm9.ens59.ensg2enst.txt", "\t", 2, 1);

        LocatedGeneDb zfGenes=LocatedGeneDb.readBinary("zf/dr7.ens60.bin");
        zfGenes.removeNonCoding(0);
        LocatedGeneDb otherEns=LocatedGeneDb.generateDb(TaxonomyUniverse.getMouse(),"W:\\labuser\\annotations\\mm9.ens59.proteinCoding.our.txt");
        
        analyzeSynthenyConservation(zfGenes, otherEns, "zf/dr7.ens60.hom2mouse.txt",enst2ensg,mouseEnst2ensg);
    }
    
    
    /**
     * Counts adjacent coding zebrafish gene pairs whose orthologs are also adjacent in the other
     * genome, and whether their relative strand is kept. The homology file links zebrafish gene
     * ids to orthologs in otherEns.
     */
    public void analyzeSynthenyConservation(LocatedGeneDb zfGenes, LocatedGeneDb otherEns,String filename,Map<String,String> enst2ensg,Map<String,String> otherEnst2ensg) throws IOException
    {
        String[][] homTable=OutputUtilities.readStringTable(filename,true);
        
        Map<String,String> homsOneToOne=new HashMap<String, String>();
        Map<String,Set<String>> homsAll=new HashMap<String, Set<String>>();
        Set<String> otherOrths=new HashSet<String>();
        
        for (String[] homTableRow : homTable)
        {
            // Columns 2 and 3 hold the first ortholog and its homology type, columns 4 and 5 the
            // second. Every ortholog goes into homsAll, but only one-to-one ones into
            // homsOneToOne, where a later row overwrites an earlier one for the same gene.
            if (homTableRow.length > 3 && !homTableRow[2].equals(""))
            {
                if (homTableRow[3].equals("ortholog_one2one"))
                    homsOneToOne.put(homTableRow[0],homTableRow[2]);
                otherOrths.add(homTableRow[2]);
                CollectionUtil.addToMultiMap(homTableRow[0],homTableRow[2],homsAll);
            }
            if (homTableRow.length > 5 && !homTableRow[4].equals(""))
            {
                if (homTableRow[5].equals("ortholog_one2one"))
                    homsOneToOne.put(homTableRow[0],homTableRow[4]);
                otherOrths.add(homTableRow[4]);
                CollectionUtil.addToMultiMap(homTableRow[0],homTableRow[4],homsAll);
            }
        }
        
        
        Map<String,Map<String,Boolean>> otherAdjs=new HashMap<String, Map<String,Boolean>>();
        Map<String,Map<String,Boolean>> otherAdjsWithOrths=new HashMap<String, Map<String,Boolean>>();
        
        for (String chr : otherEns.getChrNames())
        {
            LocatedGene prevGene=null;
            LocatedGene prevGeneWithOrth=null;
            
            
            for (LocatedGene gene : otherEns.getGenesByChr(chr))
            {
                // A transcript whose CDS start equals its CDS end has no coding region and is
                // skipped.
                if (gene.getCdsStart()==gene.getCdsEnd()) continue;
                String ensg1=otherEnst2ensg.get(gene.getIdentifier());
                if ("ENSMUSG00000021481".equals(ensg1))
                {
                    int i=1;
                }
                // Genes whose ENSG is unmapped or has no zebrafish ortholog are skipped without
                // becoming prevGene, so adjacency here is among orthologous genes only and other
                // genes in between are ignored.
                if (ensg1==null || !otherOrths.contains(ensg1)) continue;
                
                
                if (prevGene!=null)
                {
                    String ensg2=otherEnst2ensg.get(prevGene.getIdentifier());
                    
                    // Consecutive transcripts of one gene are not a pair. The continue also leaves
                    // prevGene at the earlier transcript.
                    if (ensg1.equals(ensg2)) continue;
                    
                    if (!otherAdjs.containsKey(ensg1)) otherAdjs.put(ensg1,new HashMap<String, Boolean>());
                    if (!otherAdjs.containsKey(ensg2)) otherAdjs.put(ensg2,new HashMap<String, Boolean>());
                    // Both directions are stored, so a lookup works whichever gene comes first;
                    // the value is true when the two genes share a strand.
                    otherAdjs.get(ensg1).put(ensg2, prevGene.getOrientation()==gene.getOrientation());
                    otherAdjs.get(ensg2).put(ensg1, prevGene.getOrientation()==gene.getOrientation());
                    
                    
                    if (prevGeneWithOrth != null && otherOrths.contains(ensg1))
                    {
                        String ensg2WithOrth=otherEnst2ensg.get(prevGeneWithOrth.getIdentifier());
                        
                        if (!otherAdjsWithOrths.containsKey(ensg1)) otherAdjsWithOrths.put(ensg1,new HashMap<String, Boolean>());
                        if (!otherAdjsWithOrths.containsKey(ensg2WithOrth)) otherAdjsWithOrths.put(ensg2WithOrth,new HashMap<String, Boolean>());
                        otherAdjsWithOrths.get(ensg1).put(ensg2WithOrth, prevGeneWithOrth.getOrientation()==gene.getOrientation());
                        otherAdjsWithOrths.get(ensg2WithOrth).put(ensg1, prevGeneWithOrth.getOrientation()==gene.getOrientation());
                    }
                }
                
                prevGene=gene;
                if (otherOrths.contains(ensg1))
                {
                    prevGeneWithOrth=gene;
                }
            }
        }
        
        
        
        Set<LocatedGene> consGenes=new HashSet<LocatedGene>();
        AbstractList<Collection<LocatedGene>> consClusters=new ArrayList<Collection<LocatedGene>>();
        
        int allPairs=0;
        int tandemPairs=0;
        int[] conservedPairs=new int[2];
        int[] conservedUninterrupted=new int[2];
        int[] conservedOneToOne=new int[2];
        int[] conservedUninterruptedOneToOne=new int[2];
        int pairsWithBothConserved=0;
        
        int closelyDivergentPairs=0;
        int conservedCloselyDivergentPairs=0;
        int closelyTandemPairs=0;
        int conservedCloselyTandemPairs=0;
        
        Set<String> genesWithConservedNeighbor=new HashSet<String>();
        
        for (String chr : zfGenes.getChrNames())
        {
            // Both trackers reset on each chromosome, so pairs never span chromosomes.
            LocatedGene prevGene=null;
            LocatedGene prevGeneWithOrth=null;

            for (LocatedGene gene : zfGenes.getGenesByChr(chr))
            {
                if (gene.getCdsStart()==gene.getCdsEnd()) continue;
                
                String myENSG=enst2ensg.get(gene.getIdentifier());
                if (myENSG.equals("ENSMUSG00000021481"))
                {
                    int i=1;
                }
                
                if (prevGene!=null)
                {
                    String ensgPrev=enst2ensg.get(prevGene.getIdentifier());
                    // As in the other genome, transcripts of one gene are not paired, and prevGene
                    // stays the first transcript.
                    if (myENSG.equals(ensgPrev)) continue;
                    
                    allPairs++;
                    
                    // Only a gene with orthologs that follows some earlier gene with orthologs on
                    // this chromosome is tested for conserved adjacency.
                    if (homsAll.containsKey(myENSG) && prevGeneWithOrth != null)
                    {
                        
                        String ensgPrevWithOrth=enst2ensg.get(prevGeneWithOrth.getIdentifier());
                        
                        pairsWithBothConserved++;
                        
                        boolean isCloselyDivergent=false;
                        boolean isCloselyTandem=false;
                        
                        // Closely divergent means opposite strands with 5' ends under 1000 bp
                        // apart, e.g. 5' ends at 10,000 and 10,800 differ by 800 and qualify.
                        if (gene.getOrientation() != prevGeneWithOrth.getOrientation() && prevGene==prevGeneWithOrth &&
                            Math.abs(gene.get5End()-prevGene.get5End()) < 1000)
                        {
                            closelyDivergentPairs++;
                            isCloselyDivergent=true;
                        }
                        
                        // Closely tandem means the same strand with the 3' end of one gene within
                        // 1000 bp of the 5' end of the other, checked in both orders.
                        if (gene.getOrientation() == prevGeneWithOrth.getOrientation() && prevGene==prevGeneWithOrth &&
                            (Math.abs(gene.get3End()-prevGene.get5End()) < 1000 || Math.abs(gene.get5End()-prevGene.get3End()) < 1000))
                        {
                            closelyTandemPairs++;
                            isCloselyTandem=true;
                        }
                        
                        Set<String> prevOrths=homsAll.get(ensgPrevWithOrth);
                        Set<String> myOrths=homsAll.get(myENSG);
                        // A shared ortholog means the two zebrafish genes map to the same gene in
                        // the other genome, which is counted as a tandem duplication.
                        boolean tandem=!CollectionUtil.getOverlap(prevOrths,myOrths).isEmpty();
                        if (tandem)
                        {
                            tandemPairs++;
                        }
                        int pairExists=0;
                        int sameOrientExists=0;
                        boolean sameOrient=gene.getOrientation()==prevGeneWithOrth.getOrientation();
                        
                        // Every ortholog of the current gene is paired with every ortholog of the
                        // previous one; pairExists counts those pairs found adjacent in the other
                        // genome, and sameOrientExists counts those whose relative strand also
                        // matches.
                        for (String id1 : myOrths)
                        {
                            for (String id2 : prevOrths)
                            {
                                if (otherAdjsWithOrths.containsKey(id1) && otherAdjsWithOrths.get(id1).containsKey(id2))
                                {
                                    pairExists++;
                                    if (otherAdjsWithOrths.get(id1).get(id2).equals(sameOrient))
                                        sameOrientExists++;
                                }
                            }
                        }
                        
                        // A pair counts as conserved when at least one ortholog pair is adjacent
                        // in the other genome; index 0 of each counter array counts such pairs and
                        // index 1 those with conserved orientation.
                        if (pairExists > 0)
                        {
                            
                            genesWithConservedNeighbor.add(myENSG);
                            genesWithConservedNeighbor.add(ensgPrevWithOrth);
                            
                            // orientation counts as conserved when most orthologous pairs agree
                            int consOrient = sameOrientExists >= pairExists - sameOrientExists ? 1 : 0; 
                            // The one-to-one counts need both genes in homsOneToOne, not just any
                            // orthologs.
                            if (homsOneToOne.containsKey(myENSG) && homsOneToOne.containsKey(ensgPrevWithOrth))
                            {
                                // The previous gene and the previous gene with orthologs are the
                                // same only when no coding gene without orthologs lies between
                                // them, which is what "uninterrupted" counts.
                                if (prevGene==prevGeneWithOrth)
                                {
                                    conservedUninterruptedOneToOne[0]++;
                                    conservedUninterruptedOneToOne[1]+=consOrient;
                                }
                                conservedOneToOne[0]++;
                                conservedOneToOne[1]+=consOrient;
                            }
                            if (prevGene==prevGeneWithOrth)
                            {
                                conservedUninterrupted[0]++;
                                conservedUninterrupted[1]+=consOrient;
                            }
                            
                            if (isCloselyDivergent)
                            {
                                if (consOrient > 0)
                                    conservedCloselyDivergentPairs++;
                            }
                            
                            if (isCloselyTandem)
                            {
                                if (consOrient > 0)
                                    conservedCloselyTandemPairs++;
                            }
                            conservedPairs[0]++;
                            
                            
                            conservedPairs[1]+=consOrient;
                            
                            consGenes.add(gene);
                            consGenes.add(prevGene);
                            consClusters.add(new HashSet(Arrays.asList(gene,prevGene)));
                        }
                    }
                }

                // prevGene advances on every coding gene, prevGeneWithOrth only on genes with
                // orthologs.
                prevGene=gene;
                if (homsAll.containsKey(myENSG))
                {
                    prevGeneWithOrth=gene;
                }
            }
        }
        
        mergeClusters(consClusters);
        
        OutputUtilities.writeIds(genesWithConservedNeighbor,"lincs/genesWithConservedNeighborPairs.txt");
        
        
        // These are genes with orthologs for which no conserved neighbor pair was found.
        OutputUtilities.writeIds(CollectionUtil.getSubtraction(homsAll.keySet(), genesWithConservedNeighbor),
                                 "lincs/genesWithoutConservedNeighborPairs.txt");
        
        
        // If homsAll is empty this float division prints NaN.
        System.out.println(genesWithConservedNeighbor.size()+"/"+homsAll.size()+" "+(100.0f*genesWithConservedNeighbor.size()/homsAll.size())+"% of conserved genes have a conserved neighbor");
        
        int count=0;
        for (String geneWithoutOrth : CollectionUtil.getSubtraction(homsAll.keySet(), genesWithConservedNeighbor))
        {
            if (++count>100) break;
        }
        
        System.out.println(allPairs+" pairs of adjacent genes");
        System.out.println(tandemPairs+" pairs of tandem duplications");
        System.out.println(pairsWithBothConserved+" pairs of adjacent and conserved genes");
        System.out.println(conservedPairs[0]+" conserved pairs "+conservedPairs[1]+" same orientation");
        System.out.println(conservedOneToOne[0]+" conserved pairs with 1-1 orthologs "+conservedOneToOne[1]+" same orientation");
        System.out.println(conservedUninterrupted[0]+" conserved uninterrupted pairs "+conservedUninterrupted[1]+" same orientation");
        System.out.println(conservedUninterruptedOneToOne[0]+" conserved uninterrupted pairs with 1-1 orthologs "+conservedUninterruptedOneToOne[1]+" same orientation");
        // With no closely divergent or closely tandem pairs, the float percentages print NaN
        // instead of failing.
        System.out.println(conservedCloselyDivergentPairs+" conserved closely divergent pairs out of "+closelyDivergentPairs+" "+
                           (100.0f*conservedCloselyDivergentPairs/closelyDivergentPairs)+"%");
        System.out.println(conservedCloselyTandemPairs+" conserved closely tandem pairs out of "+closelyTandemPairs+" "+
                           (100.0f*conservedCloselyTandemPairs/closelyTandemPairs)+"%");
    }

	protected void mergeClusters(AbstractList<Collection<LocatedGene>> clusters)
	{
		// repeatedly merge overlapping clusters until no two clusters share a gene
		boolean foundMerge=true;
		// Each merge empties one cluster, so there are at most clusters.size() passes before no
		// two clusters share a gene.
		while(foundMerge)
		{			
			foundMerge=false;
			AbstractList<Collection<LocatedGene>> todelete=new ArrayList<Collection<LocatedGene>>();
			for(int i=0; i<clusters.size(); i++)
			{
				Collection<LocatedGene> c1=clusters.get(i);
				for(int j=0; j<i; j++)
				{
					Collection<LocatedGene> c2=clusters.get(j);
					if (CollectionUtil.sizeOverlap(c1, c2)>0)
					{
						c1.addAll(c2);
						// addAll must run before clear, or the genes of c2 are lost. Once cleared,
						// c2 overlaps nothing for the rest of this pass, so it is never merged
						// twice before removal.
						c2.clear();
						todelete.add(c2);						
						foundMerge=true;						
					}
				}
			}
			// Removal waits until the pass ends so that the indices i and j stay valid inside the
			// loops.
			if(foundMerge) clusters.removeAll(todelete);
		}
		
		AbstractList<Integer> sizes=new ArrayList<Integer>();
		int fourAndMore=0;
		
		Set<LocatedGene> inFourAndMore=new HashSet<LocatedGene>();
		
		for(int i=0; i<clusters.size(); i++)
		{
			sizes.add(clusters.get(i).size());
			// Clusters of 4 or more genes are tallied separately, and each of their genes is
			// counted once in inFourAndMore.
			if(clusters.get(i).size()>=4) 
			{
				fourAndMore++;
				inFourAndMore.addAll(clusters.get(i));
			}
		}
		System.out.println(""+clusters.size()+" clusters, "+fourAndMore+" with >=4 genes, including "+
				inFourAndMore.size()+" genes");
		
		// The loop below reads ranks from the end, so it relies on the largest cluster sizes
		// sitting at the end of ranks. Math.max(0, ...) keeps every cluster when there are fewer
		// than 20.
		int ranks[]=VecCalc.sortWithRanks(ListCalc.getComparableArr(sizes));
				
		// print the genes of the (up to) 20 largest clusters
		for(int i=ranks.length-1; i>=Math.max(0, ranks.length-20); i--)
		{
			for(LocatedGene g : clusters.get(ranks[i]))
				System.out.print(g.getName()+";");
			System.out.println("");					
		}
		
		
	}
	
	
	
	public void analyzeZFMiRNAPromoters() throws IOException
	{
		
		TaxonomyUniverse.getZebrafish();		
		new MirFamiliesDB(getRoot()+"annotation/miRNA/mb16.miFam.dat", getRoot()+"annotation/miRNA/mb16.miRNA.dat");
		LocatedGeneDb mirPosDb=LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(),"zf/dr7.mb16.txt");
		Map<String,GenePositionInfo> posDBMap=new HashMap<String, GenePositionInfo>();
		
		for(String chr : mirPosDb.getChrNames())
		{
			for(LocatedGene gene : mirPosDb.getGenesByChr(chr))
				posDBMap.put(gene.getIdentifier(), gene.getPosition());
		}
		
		System.out.println(""+posDBMap.size()+" miRNAs with positions");
		
		Set<String> noPAS=new HashSet<String>();
		Set<String> withPAS=new HashSet<String>();
		
		String[][] noncodingTable=OutputUtilities.readStringTable("lincs/dr7.utrReannot.noncoding.txt", false);
		for (String[] row : noncodingTable)
		{
			// The first ';'-separated token that has a position is taken as the miRNA. Rows with
			// no such token are skipped.
			String mir=null;
			for(String tok: row[0].split(";"))
			{
				if(posDBMap.containsKey(tok))
				{
					mir=tok;
					break;
				}
			}
			
			if(mir==null) 
				continue;
			
			if(mir.equals("dre-mir-92a-1"))
			{
				int breakpoint=1;
			}
			
			if(row[7].equals("No PAS"))
			{
				noPAS.add(mir);
			}
			else
			{
				if(row[7].equals("Annotated and revised") || row[7].equals("Only annotated") 
						|| row[7].equals("Only extended") || row[7].equals("extended not supported"))
					withPAS.add(mir);
			}
		}
		// A miRNA seen with both labels counts only as having a PAS. Values of row[7] not listed
		// above put it in neither set.
		noPAS.removeAll(withPAS);
		// Prints the positioned miRNAs that got no PAS classification.
		System.out.println(CollectionUtil.getSubtraction(posDBMap.keySet(),CollectionUtil.getUnion(withPAS, noPAS)));
		
		System.out.println("3P-Seq: "+withPAS.size()+" with PAS; "+noPAS.size()+" no PAS");
		
		PeakCollection consVertebrate=PeakCollection.readConservedSegments("zf/dr7.most_conserved.txt.gz", 5);
		
		PeakCollection H3K4me324h=PeakCollection.readMACS(
				"\\\\storage.example\\share\\researcher\\zf\\dr7\\H3K4me3_24h.txt", 10, null, true);
		PeakCollection H3K4me372h=PeakCollection.readMACS(
				"\\\\storage.example\\share\\researcher\\zf\\dr7\\H3K4me3_72h.txt", 10, null, true);
		PeakCollection H3K4me3Adult=PeakCollection.readMACS(
				"\\\\storage.example\\share\\researcher\\zf\\dr7\\H3K4me3_Adult.txt", 10, null, true);
		
		PeakCollection[] consPeaks=new PeakCollection[3];
		
		consPeaks[0]=new PeakCollection(H3K4me324h.getOverlappingPeaks(consVertebrate, 0.01f, PeakOverlapType.REGION_OVERLAP)[0]);		
		// Float division, so an empty peak set prints NaN instead of throwing.
		System.out.println(""+consPeaks[0].getPeakCount()+"/"+H3K4me324h.getPeakCount()+" ("+		
				(100.0f*consPeaks[0].getPeakCount()/H3K4me324h.getPeakCount())+") are conserved");

		consPeaks[1]=new PeakCollection(H3K4me372h.getOverlappingPeaks(consVertebrate, 0.01f, PeakOverlapType.REGION_OVERLAP)[0]);		
		System.out.println(""+consPeaks[1].getPeakCount()+"/"+H3K4me372h.getPeakCount()+" ("+		
				(100.0f*consPeaks[1].getPeakCount()/H3K4me372h.getPeakCount())+") are conserved");
		
		consPeaks[2]=new PeakCollection(H3K4me3Adult.getOverlappingPeaks(consVertebrate, 0.01f, PeakOverlapType.REGION_OVERLAP)[0]);		
		System.out.println(""+consPeaks[2].getPeakCount()+"/"+H3K4me3Adult.getPeakCount()+" ("+		
				(100.0f*consPeaks[2].getPeakCount()/H3K4me3Adult.getPeakCount())+") are conserved");
		
		
		// A unique peak is one that does not overlap peaks of either of the other two time points,
		// with overlap threshold 0.1.
		PeakCollection H3K4me324hUnique=H3K4me324h.subtractOverlap(H3K4me372h, 0.1, PeakOverlapType.REGION_OVERLAP);
		H3K4me324hUnique=H3K4me324hUnique.subtractOverlap(H3K4me3Adult, 0.1, PeakOverlapType.REGION_OVERLAP);
		
		PeakCollection H3K4me372hUnique=H3K4me372h.subtractOverlap(H3K4me324h, 0.1, PeakOverlapType.REGION_OVERLAP);
		H3K4me372hUnique=H3K4me372hUnique.subtractOverlap(H3K4me3Adult, 0.1, PeakOverlapType.REGION_OVERLAP);
		
		PeakCollection H3K4me3AdultUnique=H3K4me3Adult.subtractOverlap(H3K4me324h, 0.1, PeakOverlapType.REGION_OVERLAP);
		H3K4me3AdultUnique=H3K4me3AdultUnique.subtractOverlap(H3K4me372h, 0.1, PeakOverlapType.REGION_OVERLAP);
		
		BufferedWriter bw=OutputUtilities.openOutput("zf/zfMiRNAPromoters.txt");
		bw.write("miRNA\tFamily\tPositon\tStrand");
		
		String h3k4s[]=new String[]{"H3K4me3 24h","H3K4me3 72h","H3K4me3 Adult"};
		
		Set<String>[] allPeaks=new Set[h3k4s.length];
		
		for(int i=0; i<h3k4s.length; i++)
		{
			allPeaks[i]=new HashSet<String>();
			bw.write("\t"+h3k4s[i]);
			bw.write("\t"+h3k4s[i]+" conserved");
			bw.write("\t"+h3k4s[i]+" distance");
			bw.write("\t"+h3k4s[i]+" relationship to host");
		}
		bw.write("\tTotal peaks\tConserved\tInconsistent pairs\tRelationship with host promoter");
		bw.write("\tPolyadenylation site?");
		bw.write("\n");
		
		PeakCollection peakSets[][]=new PeakCollection[5][];
		peakSets[0]=new PeakCollection[]{H3K4me324h,H3K4me372h,H3K4me3Adult};
		peakSets[1]=new PeakCollection[]{H3K4me324hUnique,H3K4me372hUnique,H3K4me3AdultUnique};
		
		
		String[][] predTable=OutputUtilities.readStringTable("zf/7955.miRNA_promoters.txt", true);
		
		// The header comes from the table read most recently, so this must stay directly after the
		// readStringTable call above. Any header name used with indexOf must exist exactly, or the
		// row lookup gets index -1.
		List<String> heads=Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		int alwaysAsHost=0;
		int differFromHost=0;
		int hostInconsistent=0;
		int conserved=0;
		int mir430=0;
		int noPeakFound=0;
		int withPeak=0;
		Set<String> hosted=new HashSet<String>();
		// Indexed by the number of proper peaks, 0 to 3, one slot per time point plus zero.
		Set<String>[] properPeaks=new Set[]{
				new HashSet<String>(),new HashSet<String>(),
				new HashSet<String>(),new HashSet<String>()};
		int[] consistentPeaks=new int[4];
		Map<String,GenePositionInfo>[] mir2peak=new Map[h3k4s.length];
		for(int i=0; i<mir2peak.length; i++)
			mir2peak[i]=new HashMap<String, GenePositionInfo>();
		for(String[] row : predTable)
		{
			bw.write(""+row[0]+"\t"+row[1]+"\t"+row[3]+"\t"+row[4]);		
			// miR-430 members get only the first four columns and are left out of every count
			// below.
			if(row[1].equals("mir-430"))
			{
				mir430++;
				bw.write("\n");				
				continue;
			}			
			boolean peakFound=false;
			ArrayList<GenePositionInfo> myPeaks=new ArrayList<GenePositionInfo>();
			ArrayList<Boolean> myUnique=new ArrayList<Boolean>();
			Set<String> hostAnnots=new HashSet<String>();
			boolean isOneConserved=false;
			for(int hind=0; hind<h3k4s.length; hind++)
			{				
				String h3k4header=h3k4s[hind];
				
				String peakAnnot=row[heads.indexOf(h3k4header+" peak")];
				if(peakAnnot.equals("No peak found"))
				{
					// Four dashes keep the four columns of this time point aligned with the
					// header.
					bw.write("\t-\t-\t-\t-");
					continue;
				}				
				else
				{
					// peakFound is set before the exclusion check below, so a miRNA whose only
					// peaks are excluded still counts as having a peak, and it lands in
					// properPeaks[0].
					peakFound=true;
				}
				if(peakAnnot.length()>=38 && 
						(peakAnnot.substring(0,38).equals("Gene(s) found between H3K4me and miRNA") ||
								peakAnnot.substring(0,42).equals("3P-Seq tag found between H3K4me3 and miRNA")))
				{
					bw.write("\t-\t-\t-\t-");
					continue;
				}
				
				String hostAnnot=row[heads.indexOf(h3k4header+" Relationship to host")];
				if(!hostAnnot.equals("") && !hostAnnot.equals("-"))
					hostAnnots.add(hostAnnot);
				
				// The strand is always '+' here, whatever the miRNA strand is.
				GenePositionInfo pos=new GenePositionInfo(peakAnnot,'+');
				myPeaks.add(pos);
				mir2peak[hind].put(row[0], pos);
				allPeaks[hind].add(pos.toString());
				boolean isUnique=peakSets[1][hind].containsOverlapping(pos);
				boolean isConserved=consPeaks[hind].containsOverlapping(pos);
				isOneConserved|=isConserved;
				myUnique.add(isUnique);
				bw.write("\t"+peakAnnot+"\t"+isConserved+"\t"+row[heads.indexOf(h3k4header+" Distance")]+"\t"+
						hostAnnot);
				
			}
			if(isOneConserved)
				conserved++;
			properPeaks[myPeaks.size()].add(row[0]);
			bw.write("\t"+myPeaks.size());
			bw.write("\t"+isOneConserved);
			int inconsistentPairs=0;
			// Rows without any peak end after the Total peaks and Conserved columns.
			if(!peakFound)
			{
				noPeakFound++;
				bw.write("\n");
				continue;
			}
			if(myPeaks.isEmpty())	bw.write("\t-\t-");
			else
			{
				if(myPeaks.size()>1)
				{
					boolean inconsistentPeaks=false;
					boolean uniquePeaks=false;
					// a pair of peaks from different time points is inconsistent if they do not overlap
					for(int i=1; i<myPeaks.size(); i++)
					{
						for(int j=0; j<i; j++)						
						{
							if(myPeaks.get(i).getOverlap(myPeaks.get(j))!=0)
								continue;
							inconsistentPeaks=true;
							if (myUnique.get(i) && myUnique.get(j))
								uniquePeaks=true;						
							inconsistentPairs++;
							// Each peak i counts at most one inconsistent pair, against the first
							// earlier peak it does not overlap. Three mutually disjoint peaks
							// therefore give 2, not 3.
							break;
						}
					}
					// Only miRNAs with two or three peaks reach this point, so consistentPeaks[0]
					// and [1] stay 0.
					if(!inconsistentPeaks)
						consistentPeaks[myPeaks.size()]++;
				}
				bw.write("\t"+inconsistentPairs);
			
				if(row[6].equals(""))
					bw.write("\tNo host gene");
				else 
				{
					hosted.add(row[0]);
						
					// A host relationship is consistent only when all proper peaks carry the same
					// single annotation.
					if(hostAnnots.size()==1 && hostAnnots.iterator().next().equals("Same H3K4 as host")) 				
					{
						alwaysAsHost++;
						bw.write("\tConsitently shared promoter with host");
					}
					else if(hostAnnots.size()==1 && hostAnnots.iterator().next().equals("H3K4 differs from host"))
					{
						differFromHost++;
						bw.write("\tConsitently independent promoter");
					}
					else if (hostAnnots.size()>0)
					{
						hostInconsistent++;
						bw.write("\tIncosistent relationship with host promoter");
					}
					else
					{
						bw.write("\tNo identified peak");
					}
				}
			}
			
			bw.write("\t"+(withPAS.contains(row[0]) ? "TRUE" : "FALSE"));
			bw.write("\n");	
		}	
		bw.close();
		
		System.out.println(""+posDBMap.size()+"\tmiRNA with genomic locations in MirBase 16");
		System.out.println(""+predTable.length+"\tmiRNA were attempted");
		
		System.out.println(""+noPeakFound+"\tno peak found");
		System.out.println(""+mir430+"\tmiR-430 members");
		System.out.println(""+properPeaks[0].size()+"\tno proper peak found");
		System.out.println(""+(properPeaks[1].size()+properPeaks[2].size()+properPeaks[3].size())+"\tproper peak found");		
		System.out.println(""+(properPeaks[1].size())+"\t1 time point");
		System.out.println(""+(properPeaks[2].size())+"\t2 time points\t"+consistentPeaks[2]+"\tconsistent");
		System.out.println(""+(properPeaks[3].size())+"\t3 time points\t"+consistentPeaks[3]+"\tconsistent");
		System.out.println(""+conserved+"\t/"+(properPeaks[1].size()+properPeaks[2].size()+properPeaks[3].size())+"\tconserved");
		System.out.println(""+(hosted.size())+"\thave a host RefSeq/Ensembl");
		System.out.println(""+(alwaysAsHost)+"\tpromoter consistent with host");
		System.out.println(""+(differFromHost)+"\tindependent promoter");
		System.out.println(""+(hostInconsistent)+"\tpromoter inconsistent");
	
		Set<String> withProm=CollectionUtil.getUnion(properPeaks[1],properPeaks[2],properPeaks[3]);
		System.out.println("3P-Seq and H3K4me3 "+CollectionUtil.sizeOverlap(withProm,withPAS));
		// per time point, group the non-hosted miRNAs by their promoter peak
		for(int i=0; i<allPeaks.length; i++)
		{
			BufferedWriter bwPri=OutputUtilities.openOutput("zf/"+h3k4s[i]+".primirs.txt");
			Map<String,Set<String>> peak2mirs=new HashMap<String, Set<String>>();
			// Only non-hosted miRNAs are grouped. miRNAs sharing a peak position string form one
			// group.
			for(String mir : mir2peak[i].keySet())
			{
				if (hosted.contains(mir))
					continue;
				CollectionUtil.addToMultiMap(mir2peak[i].get(mir).getPositionString(), mir, peak2mirs);				
			}
			int fullLength=0;
			for(String pos:peak2mirs.keySet())
			{
				bwPri.write(""+pos+"\t"+peak2mirs.get(pos).toString());
				Set<String> mirsWithPAS=new TreeSet<String>();
				for(String mir : peak2mirs.get(pos))					
						if (withPAS.contains(mir))
							mirsWithPAS.add(mir);
				// fullLength counts peak groups in which at least one miRNA has a PAS.
				if(!mirsWithPAS.isEmpty())
					fullLength++;
				bwPri.write("\t"+mirsWithPAS.toString()+"\n");
			}
			
			
			bwPri.close();
			
			// allPeaks counts distinct peaks, including the peaks of hosted miRNAs.
			System.out.println(""+h3k4s[i]+" "+allPeaks[i].size()+" "+fullLength);
		}
		return;
	}

	/**
	 * Row k of the all, intron and exon tables must describe the same gene, because only the all
	 * table's ID is looked up. Column 3 holds the counts.
	 */
	public void analyzeH3K36EnrichmentInExons() throws IOException {
		
		LocatedGeneDb geneDB = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(),
				"W:\\analyst\\zf\\annotations\\dr6.ens59_full.txt");
		Set<LocatedGene> illegalHosts = LincUtils.findIllegalHosts(geneDB);

		String[][] allTable = OutputUtilities.readStringTable("W:\\analyst\\zf\\datasets\\reports\\ensemblCoding.H3K36me3_24h.akk.txt", true);
		String[][] intronTable = OutputUtilities.readStringTable("W:\\analyst\\zf\\datasets\\reports\\ensemblCoding.H3K36me3_24h.introns.txt", true);
		String[][] exonTable = OutputUtilities.readStringTable("W:\\analyst\\zf\\datasets\\reports\\ensemblCoding.H3K36me3_24h.exons.txt", true);
		
		AbstractList<Float> exonAvs = new ArrayList<Float>();
		AbstractList<Float> intronAvs = new ArrayList<Float>();
		
		BufferedWriter bw = OutputUtilities.openOutput("zf/h3k36InExons.txt");
		
		for (int k = 0; k<allTable.length; k++) {
			LocatedGene gene = geneDB.getGeneByID(allTable[k][0]);
			// Keeps genes with at least 3 exons and a coding span, and skips genes found among the
			// illegal hosts.
			if (gene==null || gene.getExons().size()<3 || illegalHosts.contains(gene) || (gene.getCdsEnd()==gene.getCdsStart()))
				continue;
			long[] exts = gene.getIntronLengthExtremes();
			// The shortest intron must be at least 500 and the longest at most 100000.
			if (exts[0]<500 || exts[1]> 100000) {
				continue;
			}
			int count = Integer.parseInt(allTable[k][3]);
			int exonCount = Integer.parseInt(exonTable[k][3]);
			int intronCount = Integer.parseInt(intronTable[k][3]);
			if (exonCount==0 && intronCount==0)
				continue;
			// These are counts per base. For example, 30 exon reads over 1500 exonic bases give
			// 0.02, and 40 intron reads over 20000 intronic bases give 0.002, a ratio of 10. If
			// there are no intron reads but some exon reads, the ratio is Infinity.
			float avExons = ((float)exonCount) / gene.getExonicLength();
			float avIntrons = ((float)intronCount) / (gene.getPosition().getLength()-gene.getExonicLength());
			exonAvs.add(avExons);
			intronAvs.add(avIntrons);
			
			bw.write(gene.getIdentifier() + "\t" + count + "\t" + avExons + "\t" + avIntrons + "\t" + (avExons/avIntrons) + "\n");
		}
		bw.close();

		System.out.println(exonAvs.size() + " multi-exonic genes");
		System.out.println(VecCalc.average(ListCalc.getFloatArr(exonAvs)) + " average in exons");
		System.out.println(VecCalc.average(ListCalc.getFloatArr(intronAvs)) + " average in introns");
	}
	
	
	/**
	 * Adds one intron to the chromosome -> strand -> start -> ends map. Returns 0 if this
	 * start/end pair is already present, -1 if a splice-site check rejects it, and 1 if it is
	 * added. A rejected pair still leaves its start entry in place with a possibly empty end set,
	 * for which writeJunctions writes nothing.
	 */
	protected static int addJunction(Map<String, Map<Character, Map<Long, Set<Long>>>> juncs, 
			String chr, char strand, long start, long end, TwoBitParser tbp) throws IOException {
		Map<Character, Map<Long, Set<Long>>> chrMap = juncs.get(chr);
		if (chrMap==null) {
			chrMap = new HashMap<Character, Map<Long, Set<Long>>>();
			juncs.put(chr, chrMap);
		}
		Map<Long, Set<Long>> pairMap = chrMap.get(strand);
		if (pairMap==null){
			pairMap = new HashMap<Long,Set<Long>>();
			chrMap.put(strand,pairMap);
		}
		Set<Long> mySet = pairMap.get(start);
		if (mySet==null){
			mySet = new HashSet<Long>();
			pairMap.put(start, mySet);
		}
		if (mySet.contains(end)) {
			return 0;
		}
		// With a null parser no check is done, so every new pair is accepted.
		if (tbp!=null) {
			// check if correct splice site
			try {
				// Reads the two bases from start and the two that end just before end. On '+' the
				// intron must read GT...AG. On any other strand it must read CT...AC on the
				// forward strand.
				tbp.setCurrentSequencePosition(start);
				StringBuffer sb = new StringBuffer();
				sb.append ((char) tbp.read());
				sb.append ((char) tbp.read());
				tbp.setCurrentSequencePosition(end-2);
				sb.append ((char) tbp.read());
				sb.append ((char) tbp.read());
				if (strand=='+') {
					if (!sb.toString().equalsIgnoreCase("GTAG"))
						return -1;
				} else {
					if (!sb.toString().equalsIgnoreCase("CTAC"))
						return -1;
				}
			} catch (Exception exp) {
				// A read failure is only reported, and the pair is still added as new.
				System.err.println(chr + "\t" + exp.toString());
			}
			
		}
		mySet.add(end);
		return 1;
	}
	
	
	/**
	 * Exon k-1's end and exon k's start form junction k, so n exons give n-1 junctions. Returns
	 * {added, total, wrong}; duplicates count only toward total.
	 */
	protected static int[] addJunctions(Map<String, Map<Character, Map<Long, Set<Long>>>> juncs, 
			LocatedGene gene, TwoBitParser tbp)
			throws IOException {
		int totalAdded = 0;
		int totalJuncs = 0;
		int totalWrong = 0;
		for (int k = 1; k<gene.sizeExons(); k++) {
			int res = addJunction(juncs, gene.getChrName(), gene.getOrientation(), gene.getExon(k-1)[1], gene.getExon(k)[0], tbp);
			if (res==1)
				totalAdded++;
			else if (res==-1)
				totalWrong++;
			totalJuncs++;
		}
		return new int[]{totalAdded, totalJuncs, totalWrong};
	}
	
	
	/**
	 * The parser must not be null here, because setCurrentSequence is called on it
	 * unconditionally. It is switched to each chromosome before that chromosome's genes and closed
	 * afterwards.
	 */
	public static int[] addJunctions(Map<String, Map<Character, Map<Long, Set<Long>>>> juncs, 
			LocatedGeneDb genes, String name, TwoBitParser tbp) throws IOException {
		int[] totalStats = new int[3];
		int count = 0;
		for (String chr : genes.getChrNames()) {
			if (chr.indexOf("chr")>0)
				System.out.println(chr);
			try {
				tbp.setCurrentSequence(chr);
			} catch (Exception exp) {
				tbp.close();
				System.err.println(exp.toString());
			}
			for (LocatedGene gene : genes.getGenesByChr(chr)) {
				// Post-increment prints progress at 1, 1001, 2001 and so on.
				if (count++ % 1000 ==0)
					System.out.println(count);
				int[] geneStats = addJunctions(juncs,gene, tbp);
				for (int j = 0; j<totalStats.length; j++)
					totalStats[j]+=geneStats[j];
			}
			if (tbp!=null)
				tbp.close();
		}
		// With no junctions the float division is 0/0 and the percentages print as NaN.
		System.out.println(String.format("%,d", totalStats[1]) + " " + name + " junctions; "
				+ String.format("%,d", totalStats[0]) 
				+ " are new (" + String.format("%3.2f", (100.0f * totalStats[0]) / totalStats[1]) + "%) "
				+ totalStats[2] + " are wrong splice site (" + 
				String.format("%3.2f", (100.0f * totalStats[2]) / totalStats[1]) + "%" );
		return totalStats;
	}
	
	
	/**
	 * Reads BED12 junction lines and uses columns 1 (chromStart), 5 (strand), 10 (blockSizes) and
	 * 11 (blockStarts). Lines whose second field is null are skipped.
	 */
	public static int[] addJunctions(Map<String, Map<Character, Map<Long, Set<Long>>>> juncs, 
			String juncBedFile, String name, TwoBitParser tbp) throws IOException {
		System.out.println("Adding " + name + "...");
		int[] totalStats = new int[3];
		BufferedReader br = OutputUtilities.openInput(juncBedFile);
		String line = br.readLine();
		String[] toks = new String[12];
		String prevChr = null;
		while (line!=null) {
			Strings.splitIntoBuffer(line, "\t", toks);
			String chr = toks[0];
			if (toks[1]!=null) {
				// The sequence is only switched when the chromosome changes, so input grouped by
				// chromosome avoids repeated reopening.
				if (prevChr==null || !chr.equals(prevChr)) {
					if (tbp!=null) {
						tbp.close();
						try { tbp.setCurrentSequence(chr); } catch (Exception exp) { throw new IOException(exp); }
						System.out.println(chr);
					}
				}
				// The intron runs from the end of the first block to the start of the second. With
				// chromStart 1000, blockSizes "50,60" and blockStarts "0,300", start is 1050 and
				// end is 1300.
				long start = Long.parseLong(toks[1]) + Integer.parseInt(toks[10].split(",")[0]);
				long end = Long.parseLong(toks[1]) + Integer.parseInt(toks[11].split(",")[1]);
				int res = addJunction(juncs, chr, toks[5].charAt(0), start, end, tbp);
				if (res==1)
					totalStats[0]++;
				else if (res==-1)
					totalStats[2]++;
				totalStats[1]++;
			}
			prevChr = chr;
			line = br.readLine();
		}
		br.close();
		System.out.println(String.format("%,d", totalStats[1]) + " " + name + " junctions; "
				+ String.format("%,d", totalStats[0]) 
				+ " are new (" + String.format("%3.2f", (100.0f * totalStats[0]) / totalStats[1]) + "%) "
				+ totalStats[2] + " are wrong splice site (" + 
				String.format("%3.2f", (100.0f * totalStats[2]) / totalStats[1]) + "%" );
		return totalStats;
	}
	
	
	public void collectJunctionsMM9() throws IOException {
		
		File f = new File("zf/danRer7.2bit");
		TwoBitParser tbp = null;
		try {
			tbp = new TwoBitParser(f);
		} catch (Exception exp) {
			exp.printStackTrace();
			return;
		}
		Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();

		LocatedGeneDb zfGenes = LocatedGeneDb.generateFromEnsembl(zf, "W:\\analyst\\zf\\annotations\\dr7.ens60.txt");
	}
	
	
	public void collectJunctionsDanRer7() throws IOException {
		
		File f = new File("zf/danRer7.2bit");
		TwoBitParser tbp = null;
		try {
			tbp = new TwoBitParser(f);
		} catch (Exception exp) {
			exp.printStackTrace();
			return;
		}
		Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();

		LocatedGeneDb zfGenes = LocatedGeneDb.generateFromEnsembl(zf, "W:\\analyst\\zf\\annotations\\dr7.ens60.txt");
		// Order matters. A junction counts as new only for the first source that adds it, so each
		// later source's "new" figure depends on those before it. The BED sources pass a null
		// parser and skip the splice-site check.
		addJunctions(juncs,zfGenes, "Ensembl", tbp);
		
		LocatedGeneDb refseqGenes = LocatedGeneDb.generateDb(zf, "\\\\fileserver.example\\solexa_lab3\\analyst\\zf\\dr7\\dr7.refseq_genes.txt");		
		addJunctions(juncs,refseqGenes, "RefSeq", tbp);
		
		LocatedGeneDb otherGenes = LocatedGeneDb.generateDbFromOtherRefSeqNew(zf, "\\\\fileserver.example\\solexa_lab3\\analyst\\zf\\dr7\\dr7.refseq_other.txt",
				OutputUtilities.CompressionType.UNCOMPRESSED);
		
		addJunctions(juncs,otherGenes, "Other RefSeq", tbp);
		
		addJunctions(juncs,LocatedGeneDb.readBinary("zf/dr7.mrna.bin"), "mRNA", tbp);
		
		
		addJunctions(juncs,LocatedGeneDb.readBinary("zf/dr7.rnaseq_genes.full.bin"), "Other RefSeq", tbp);
		
		addJunctions(juncs,"\\\\fileserver.example\\solexa_lab4\\analyst\\zf\\partnerlab\\dr7_gtophat76\\junctions.bed",
				"GTopHat76 junctions", null);
		addJunctions(juncs, "\\\\fileserver.example\\solexa_lab4\\analyst\\zf\\partnerlab\\dr7_gtophat54\\junctions.bed",
				"GTopHat54 junctions", null);
		
		addJunctions(juncs,"\\\\fileserver.example\\solexa_lab4\\analyst\\zf\\partnerlab\\dr7_gtophat36\\junctions.bed",
				"GTopHat36 junctions", null);
		
		addJunctions(juncs, "\\\\fileserver.example\\solexa_lab4\\analyst\\zf\\partnerlab\\dr7_gtophat76_wj\\junctions.bed",
				"GTopHat76 junctions", null);
		addJunctions(juncs, "\\\\fileserver.example\\solexa_lab4\\analyst\\zf\\partnerlab\\dr7_gtophat54_wj\\junctions.bed",
				"GTopHat54 junctions", null);
		addJunctions(juncs, "\\\\fileserver.example\\solexa_lab4\\analyst\\zf\\partnerlab\\dr7_gtophat36_wj\\junctions.bed",
				"GTopHat36 junctions", null);
		addJunctions(juncs, "\\\\fileserver.example\\solexa_lab4\\analyst\\zf\\partnerlab\\dr7_gtophat37\\junctions.bed",
				"GTopHat37 junctions", null);
		
		writeJunctions(juncs,"W:\\analyst\\zf\\sequence\\dr7.all3.juncs");
	}
	
	public void collectJunctionsDanRer6() throws IOException {
		
		File f = new File("W:\\analyst\\zf\\sequence\\danRer6.2bit");
		TwoBitParser tbp = null;
		try {
			tbp = new TwoBitParser(f);
		} catch (Exception exp) {
			exp.printStackTrace();
			return;
		}
		Map<String, Map<Character, Map<Long, Set<Long>>>> juncs = new HashMap<String, Map<Character, Map<Long, Set<Long>>>>();

		LocatedGeneDb zfGenes = LocatedGeneDb.generateDb(zf, "W:\\analyst\\zf\\annotations\\dr6.ens59_full.txt");
		addJunctions(juncs,zfGenes, "Ensembl", tbp);
		
		LocatedGeneDb rnaseq = LocatedGeneDb.generateDb(zf, "W:\\analyst\\perl\\src\\dr6.rnaseq_genes.full.txt");
		addJunctions(juncs,rnaseq, "RNA-Seq", tbp);
		
		LocatedGeneDb refseqGenes = LocatedGeneDb.generateDb(zf, "zf/dr6.refseq_genes.txt");		
		addJunctions(juncs,refseqGenes, "RefSeq", tbp);
		
		LocatedGeneDb otherGenes = LocatedGeneDb.readBinary("zf/dr6.other_refseq.bin", true);
		
		addJunctions(juncs,otherGenes, "Other RefSeq", tbp);
		
		LocatedGeneDb humanGenes = LocatedGeneDb.readBinary("zf/dr6.human_genes.bin", true);
		
		addJunctions(juncs,humanGenes, "Human Genes", tbp);
		
		LocatedGeneDb mrna = LocatedGeneDb.readBinary("zf/dr6.mrna.bin", true);
		
		addJunctions(juncs,mrna, "mRNA", tbp);
		
		addJunctions(juncs,"\\\\fileserver.example\\solexa_lab2\\analyst\\zf\\datasets\\partnerlab\\gtophat76\\junctions.bed",
				"GTopHat76 junctions", null);
		addJunctions(juncs, "\\\\fileserver.example\\solexa_lab2\\analyst\\zf\\datasets\\partnerlab\\gtophat54\\junctions.bed",
				"GTopHat54 junctions", null);
		addJunctions(juncs,"\\\\fileserver.example\\solexa_lab2\\analyst\\zf\\datasets\\partnerlab\\gtophat37\\junctions.bed",
				"GTopHat37 junctions", null);
		addJunctions(juncs, "\\\\fileserver.example\\solexa_lab2\\analyst\\zf\\datasets\\partnerlab\\tophat76\\junctions.bed",
				"TopHat76 junctions", null);
		addJunctions(juncs, "\\\\fileserver.example\\solexa_lab2\\analyst\\zf\\datasets\\partnerlab\\tophat54\\junctions.bed",
				"TopHat54 junctions", null);
		addJunctions(juncs, "\\\\fileserver.example\\solexa_lab2\\analyst\\zf\\datasets\\partnerlab\\tophat37\\junctions.bed",
				"TopHat37 junctions", null);

		
		writeJunctions(juncs,"W:\\analyst\\zf\\sequence\\dr6.all2.juncs");
	}
	
	
	/**
	 * Writes one line per junction as chr, start-1, end and strand. Only '+' and '-' strands are
	 * written.
	 */
	public static void writeJunctions(Map<String, Map<Character, Map<Long, Set<Long>>>> juncs, String filename) throws IOException {
		int totalJunctions = 0;
		BufferedWriter bw = OutputUtilities.openOutput(filename);
		for (String chr : juncs.keySet()) {
			for (char strand : juncs.get(chr).keySet()) {
				if (strand!='+' && strand !='-')
					continue;
				Map<Long, Set<Long>> pairMap = juncs.get(chr).get(strand);
				for (long start : pairMap.keySet()) {
					// prevEnd restarts at 0 for every start. Ends within 1 of the previous end in
					// this set's iteration order are echoed to stdout.
					long prevEnd = 0;
					for (long end : pairMap.get(start)) {
						if (Math.abs(end-prevEnd)<2) {
							System.out.println(chr + "\t" + start + "\t" + end + "\t" + prevEnd);
						}
						bw.write(chr + "\t" + (start-1) + "\t" + end + "\t" + strand + "\n");
						prevEnd = end;
						totalJunctions++;
					}
				}
			}
		}
		bw.close();
	}
	
	public void identifyProblematicRegions() throws IOException {
		LocatedGeneDb genes = LocatedGeneDb.readBinary("W:\\analyst\\zf\\domains\\dr7.cufflinksWJ.0.1.bin");
		
		for (String chr : genes.getChrNames()) {
			Map<Long, Integer> bin2genes = new HashMap<Long,Integer>();
			for (LocatedGene gene : genes.getGenesByChr(chr)) {
				// Uses 1 kb bins, counting every bin a gene touches. A gene spanning 1500..3200
				// counts in bins 1, 2 and 3.
				for (long bin=gene.getStart()/1000; bin<=gene.getEnd() / 1000; bin++) {
					CollectionUtil.incCountMap(bin2genes, bin);
				}
			}
			AbstractList<Long> bList = new ArrayList<Long>();
			AbstractList<Integer> cList = new ArrayList<Integer>();
			for (long key : bin2genes.keySet()) {
				bList.add(key);
				cList.add(bin2genes.get(key));
			}
			int[] ranks = VecCalc.sortWithRanks(ListCalc.getLongArr(cList));
			// Takes at most the last 10 ranks and prints only bins holding more than 10 genes.
			for (int k = ranks.length-1; k >= Math.max(0, ranks.length-10); k--) {
				if (cList.get(ranks[k]) > 10)
					System.out.println(chr + "\t" + (bList.get(ranks[k])*1000) + "\t" + cList.get(ranks[k]));
			}
		}
	}
	
	
	/**
	 * Columns from 4 onward are per-condition cells split on '|', with field 1 the ID and field 3
	 * the value. A "-" cell leaves 0. The row length minus 4 must not exceed condNames.length,
	 * since the top condition's index selects a tissue set. Returns {sums, capped max fractions}.
	 */
	public AbstractList<Float>[] computeExpressionStats(LocatedGeneDb db, String[][] expTable, 
			float minExp, float maxMaxAv, String expFile, String[] condNames) throws IOException {
		AbstractList<Float> rpkms = new ArrayList<Float>();
		AbstractList<Float> maxAvs = new ArrayList<Float>();
		
		float pseudo = 0.5f;
		
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		
		expData.setConditionTitles(condNames);
		
		Set[] tissueSpecifics = new Set[condNames.length];
		for (int i = 0; i<tissueSpecifics.length; i++)
			tissueSpecifics[i] = new HashSet();
		
		int allTissueSpecific = 0;
		
		for (String[] row : expTable) {
			float[] prof = new float[row.length-4];
			float maxExp = 0;
			String id = "";
			for (int k = 4; k<row.length; k++) {
				if (!row[k].equals("-")) {
					// The ID is taken from the last non-"-" cell.
					id = row[k].split("\\|")[1];
					float exp = Float.parseFloat(row[k].split("\\|")[3]);
					maxExp = Math.max(exp, maxExp);
					prof[k-4] = exp;
				}
			}
			if (!db.getIdentifiers().contains(id))
				continue;
			if (maxExp <= minExp)
				continue;
			float rpk = VecCalc.sum(prof);
			rpkms.add(rpk);
			// maxAv is the top condition's share of the total. For example, {8,1,1} gives 0.8,
			// which is above 0.75 and counts as tissue-specific. Only the value stored in maxAvs
			// is capped at maxMaxAv.
			float maxAv = VecCalc.getMax(prof) / VecCalc.sum(prof);
			if (maxAv>.75) {
				// Tissue sets are keyed by row[0], while the matrix is keyed by the parsed ID.
				tissueSpecifics[VecCalc.getMaxInd(prof)].add(row[0]);
				allTissueSpecific++;
			}
			maxAvs.add(Math.min(maxMaxAv,maxAv));
			expData.addRow(id, id, prof);
		}
		System.out.println(expData.sizeProbes() + "/" + expTable.length + " with enough expression");
	
		expData.writeTabDelimited(expFile);
		
		System.out.println(allTissueSpecific + "\t" + 
				((float)allTissueSpecific)/expData.sizeProbes() + "\tTissue specific");
		
		for (int i = 0; i<tissueSpecifics.length; i++) {
			System.out.println(condNames[i] + "\t" + tissueSpecifics[i].size() + "\t" +
					((float)tissueSpecifics[i].size()) / allTissueSpecific);
		}
		
		return new AbstractList[]{rpkms, maxAvs};
	}
	
	
	protected void writeDistributionPair(AbstractList<Float> d1, AbstractList<Float> d2,
			String filename) throws IOException {
		AbstractList<AbstractList<? extends Number>> fpkmDistribs =
			new ArrayList<AbstractList<? extends Number>>();
		fpkmDistribs.add(d1);
		fpkmDistribs.add(d2);
		BufferedWriter bwFPKs = OutputUtilities.openOutput(filename);
		// The header labels d1 as lincRNAs and d2 as protein coding, so callers must pass them in
		// that order.
		bwFPKs.write("lincRNAs\t\"Protein coding\"\n");
		OutputUtilities.writeDistribs(fpkmDistribs, bwFPKs);
		bwFPKs.close();
	}

	public void compareExpressionLevels() throws IOException {
		String trackingFile = "\\\\fileserver.example\\solexa_lab4\\user1\\zf\\collab\\linc_exp_data.tracking";
		
		compareExpressionLevels(trackingFile, "lincs/lincExpTable.16.txt", "lincs/ensExpTable.16.txt", "lincs/expLeves.16.txt", "lincs/maxAvs.16.txt", extendedCondNames);
	}
	
	
	/**
	 * Compare the expression levels of lincs and known genes
	 */
	public void compareExpressionLevels(
			String trackingFile,
      String lincExpOut,
      String ensExpOut,
      String expLevelOut,
      String maxAvOut,
      String[] condNames) throws IOException {		
		String[][] expTable = OutputUtilities.readStringTable(trackingFile, true);
		System.out.println("Finished reading linc expression");
		
		// Lower bound and, below, the upper bound of 10000 are passed unchanged for both lincs and
		// known genes, so their distributions stay comparable.
		float minExp = 1.0f;
		
		LocatedGeneDb lincs = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), "W:\\user1\\zf\\domains\\dr7.finalLincs.v3.txt");
		LocatedGeneDb ens = LocatedGeneDb.readBinary("zf/dr7.ens60.bin");
		
		AbstractList<Float>[] lincStats = computeExpressionStats(lincs, expTable, minExp, 10000.0f, lincExpOut, condNames);
		AbstractList<Float>[] ensStats = computeExpressionStats(ens, expTable, minExp, 10000.0f, ensExpOut, condNames);
		
		// Index 0 feeds the expression-level output and index 1 the max-average output.
		AbstractList<Float> lincFPKs = lincStats[0];
		AbstractList<Float> lincMaxAvs = lincStats[1];
		
		AbstractList<Float> ensFPKs = ensStats[0];
		AbstractList<Float> ensMaxAvs = ensStats[1];
		
		writeDistributionPair(lincFPKs, ensFPKs, expLevelOut);
		writeDistributionPair(lincMaxAvs, ensMaxAvs, maxAvOut);
	}

	public void writeCombinedGFF() throws IOException {
		String filename = "W:\\user1\\zf\\annotations\\dr6.ens59_full.txt";
		String base = "W:\\user1\\zf\\domains\\combinedEns";
		String unixBase = "../../zf/domains/combinedEns";
		String name = "ens";

		writeCombinedGFF(filename, base, unixBase, name);
	}
	
	public void writeCombinedGFF(String filename, String base, String unixBase, String name) throws IOException {
		LocatedGeneDb zfGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), filename);
		
		for(String chr : zfGenes.getChrNames()) {		
			// The mitochondrial chromosome gets no GFF file and no command.
			if(chr.equals("MT")) {
				continue;
			}
			
			String chrFile = base + "." + chr + ".gff";
			BufferedWriter bw = OutputUtilities.openOutput(chrFile);
			
			GenePositionInfo prevPos = null;
			
			for (LocatedGene gene : zfGenes.getGenesByChr(chr)) {
				if (prevPos != null) {
					// Overlap is checked only against the last gene written. A gene overlapping an
					// earlier skipped gene, but not that one, is still written.
					if (gene.getPosition().getOverlap(prevPos) > 0) {
						continue;
					}
				}
				prevPos = gene.getPosition();
				
				for (int exonInd = 0; exonInd < gene.sizeExons(); exonInd++) {
					long[] exon = gene.getExon(exonInd);
					String exonName;
					// A single-exon gene is labelled First, because index 0 is tested before the
					// last index.
					if (exonInd == 0) {
						exonName = "First";
					} else if (exonInd == gene.sizeExons() - 1) {
						exonName = "Terminal";
					} else {
						exonName = "Internal";
					}
					
					bw.write(chr + "\t" +"known_gene\t" + exonName + "\t"+ exon[0]+"\t"+exon[1] + "\t.\t" + gene.getOrientation() +"\t0\t"+gene.getIdentifier()+"\n");
				}
			}
			bw.close();	
			
			// Prints one cluster job command per chromosome file. Nothing is run from here.
			System.out.println("bsub -o " + name + "." + chr + ".log \"bin/geneid -3 -Z -R " + unixBase + "." + chr + ".gff -P human.070123.param ../../zf/sequence/bychrom/danRer6.fa." + chr + ".fa > " + name + ".out." + chr + ".txt\"");
		}
	}

	
	public void processBLATAlignments() throws IOException {
		parseBLATOutput("W:\\user1\\zf\\sequence\\refseq.psl", 0.95f, "W:\\user1\\zf\\sequence\\refseq.filtered.psl");
		
		System.out.println("pslToBed refseq.filtered.psl refseq.filtered.bed");
		System.out.println("sort -k1,1 -k2,2n refseq.filtered.bed > refseq.filtered.sorted.bed");
		System.out.println("bedToBigBed refseq.filtered.sorted.bed ~/UCSC/danRer6.chrom.sizes refseq.filtered.bb");
	}
	
	
	public void testAgainstAlignedRefseq() throws IOException {
		Set<String> predIds = new HashSet<String>(OutputUtilities.readIds("W:\\user1\\zf\\annotations\\protein.predicted.txt"));
		predIds.addAll(OutputUtilities.readIds("W:\\user1\\zf\\annotations\\RefSeq44.models.txt"));
		
		LocatedGeneDb lincs = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), "W:\\user1\\zf\\domains\\dr6.finalLincs.v3.txt");
		LocatedGeneDb arefseq = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getZebrafish(), "W:\\user1\\zf\\sequence\\refseq.filtered.sorted.bed");
		
		// Process the manual lincRNA list		
		LocatedGeneDb lincManual = initLincManual();
		
		int tOverlap = 0;
		int tOverlapNotPred = 0;
		
		for (String chr : lincs.getChrNames()) {
			for (LocatedGene linc : lincs.getGenesByChr(chr)) {
				boolean hasOverlap = false;
				
				for (LocatedGene gene : arefseq.getGenesByChr(chr)) {
					// A hit needs the same strand and more than 100 bases of exon overlap.
					if ((gene.getOrientation() == linc.getOrientation()) && (gene.getExonOverlap(linc) > 100)) {
						// The fourth '|' field of the aligned identifier is the id looked up in
						// the predicted set.
						String id = gene.getIdentifier().split("\\|")[3];
						System.out.println(linc.getIdentifier() + "\t" + getManualAnnot(linc.getPosition(), lincManual)
								+ "\t" + gene.getIdentifier() + "\t" + predIds.contains(id));
						if (!predIds.contains(id)) {
							tOverlapNotPred++;
						}
						
						// tOverlap counts each linc once, but tOverlapNotPred counts every
						// matching RefSeq hit. The second can therefore exceed the first.
						hasOverlap = true;
					}
				}
				
				if (hasOverlap) {
					tOverlap++;
				}
			}
		} 
		
		System.out.println(tOverlap + " lincs with overlap to RefSeq; " + tOverlapNotPred + " to non-predicted proteins");
	}

	
	/**
	 * Keeps the lines of a BLAT PSL file whose match count (column 0) divided by its length
	 * (column 10) is at least minIdent. For example, 95 of 100 gives 0.95, which passes at 0.95.
	 */
	public void parseBLATOutput(String filename, float minIdent, String outFile) throws IOException {
		BufferedReader br = OutputUtilities.openInput(filename);
		
		String line;
		
		// Lines one to five are read and dropped; the loop's first pass handles line six.
		line = br.readLine();		
		for(int k = 0; k < 5; k++) {
			line = br.readLine();
		}			
		
		// One buffer is reused for every line, so tokens must be read before the next split.
		String[] toks = new String[21];			
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);

		while (line != null) {
			Strings.splitIntoBuffer(line, "\t", toks);
			int match = Integer.parseInt(toks[0]);
			int length = Integer.parseInt(toks[10]);
			
			// The cast makes this float division; integer division would turn every partial match
			// into 0.
			if((float)match / length >= minIdent) {
				bw.write(line + "\n");
			}

			line = br.readLine();
		}
		
		bw.close();
		br.close();
	}

	
	public void testOverlappingRNASeqVs3PSeq() throws IOException {
		int overlappingPairs = 0;
		int overlapping3UTRS = 0;
		int both3pSeq = 0;
		Set<String> badLincs = new HashSet<String>();
		Map<String, Set<Long>>[] pseq = (Map<String, Set<Long>>[]) new Map[]{new HashMap<String, Set<Long>>(), new HashMap<String, Set<Long>>()};
		
		for(String[] toks : OutputUtilities.readStringTable("zf/3pseq_annot.txt", false)) {
			long pos = Long.parseLong(toks[1]);
			
			// Index 0 holds plus-strand cluster positions per chromosome; every other strand
			// character goes to index 1.
			CollectionUtil.addToMultiMap(toks[0], pos, pseq[(toks[2].charAt(0) == '+') ? 0 : 1]);
		}
		
		int totalConsitent = 0;
		int totalInconsistent = 0;
		int containsInconsistent = 0;
		int consitentOnly = 0;

		LocatedGeneDb rnaseqDB = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish() , "W:\\user1\\perl\\src\\dr6.rnaseq_genes.full.txt");
		
		for(String chr : rnaseqDB.getChrNames()) {
			for(LocatedGene gene1 : rnaseqDB.getGenesByChr(chr)) {
				if(gene1.getOrientation() == '-') {
					continue;
				}
				
				for(LocatedGene gene2 : rnaseqDB.getGenesByChr(chr)) {
					if(gene2.getOrientation() == '+') {
						continue;
					}
					if(gene1.getIdentifier().equals("RNASEQDART00000015740") && gene2.getIdentifier().equals("RNASEQDART00000015741")) {
						int i = 1;
					}
					
					if ((gene1.getExonOverlap(gene2) >= 50) && (gene1.getExonCDSOverlap(gene2.getStart(), gene2.getEnd()) <= 0)) {
						// The region runs from gene2's 3' end to gene1's 3' end; gene1 is always
						// plus strand and gene2 is never plus strand here.
						GenePositionInfo overlap = new GenePositionInfo(chr, gene2.get3End(), gene1.get3End(), '+');

						// Maybe the overlap is actually to exons on the other end?
						long o1 = gene1.getExonOverlap(overlap.getStart(), overlap.getEnd());
						long o2 = gene2.getExonOverlap(overlap.getStart(), overlap.getEnd());
						// Both genes must cover the region between the two 3' ends in exons,
						// allowing up to 10 bases of slack. Otherwise the exon overlap found above
						// lies elsewhere in the genes, and the pair is skipped.
						if ((o1 < overlap.getLength() - 10) || (o2 < overlap.getLength() - 10)) {
							continue;
						}
						
						overlappingPairs++;
						
						if((gene1.getEnd() > gene2.getStart()) && (gene1.getEnd() < gene2.getEnd())) {
							overlapping3UTRS++;
							
							Set<Long> posEnds = new HashSet<Long>();
							Set<Long> negEnds = new HashSet<Long>();
							
							for(long pos : pseq[0].get(chr)) {
								if(pos >= overlap.getStart() && pos <= overlap.getEnd()) {
									posEnds.add(pos);
								} 
							}
							
							for(long pos : pseq[1].get(chr)) {
								if(pos >= overlap.getStart() && pos <= overlap.getEnd()) {
									negEnds.add(pos);
								} 
							}
							
							if(!posEnds.isEmpty() && !negEnds.isEmpty()) {
								both3pSeq++;
								
								int consistent = 0;
								int inconsistent = 0;
								
								for(long posEnd : posEnds) {
									for(long negEnd : negEnds) {
										// A minus-strand end downstream of a plus-strand end
										// counts as consistent. Every pairing of ends is counted,
										// so one gene pair can add to both totals.
										if(negEnd > posEnd) {
											consistent++;									
										} else {
											inconsistent++;
										}
									}
								}
								
								totalConsitent += consistent;
								totalInconsistent += inconsistent;
								
								// A gene pair is printed and counted once, however many of its end
								// pairings are inconsistent.
								if(inconsistent > 0) {
									containsInconsistent++;
									
									System.out.println(gene1.getIdentifier() + "\t" + gene2.getIdentifier() + "\t" + gene1.getPosition() + "\t" + posEnds + "\t" + negEnds);
								}
							}
						}
					}
				}
			}
		}
		
		System.out.println(overlappingPairs + " overlapping pairs");
		System.out.println(overlapping3UTRS + " overlapping 3' UTRs");
		System.out.println(both3pSeq + " both genes have 3P-Seq clusters");
		System.out.println(totalConsitent + " consistent pairs; " + totalInconsistent + " inconsistent; " + containsInconsistent + " contains inconsistent");
	}
	

	public void analyzeMiRNAAndProteinCodingConservation() throws IOException {
		MirFamiliesDB famDB = new MirFamiliesDB(getRoot() + "annotation/miRNA/mb15.miFam.dat", getRoot() + "annotation/miRNA/mb15.miRNA.dat");
		int totalHuman = 0;
		int totalMouse = 0;
		int totalZebrafish = 0;
		
		int mouseWithZebrafish = 0;
		int humanWithZebrafish = 0;
		int zebrafishWithMouse = 0;
		int zebrafishWithHuman = 0;
		
		for(String fam : famDB.getFamilyIds()) {
			Set<String> mmuFam = famDB.getFamilyIds(fam, "mmu");
			Set<String> hsaFam = famDB.getFamilyIds(fam, "hsa");
			Set<String> dreFam = famDB.getFamilyIds(fam, "dre");
			
			// A null family set means the species has no member in this family. The species is
			// then left out of both its total and the shared counts.
			if(mmuFam != null) {
				totalMouse += mmuFam.size();
				
				if(dreFam != null) {
					mouseWithZebrafish += mmuFam.size();
				}
			}
			
			if(dreFam != null) {
				totalZebrafish += dreFam.size();
				
				if(mmuFam != null) {
					zebrafishWithMouse += dreFam.size();
				}
				if(hsaFam != null) {
					zebrafishWithHuman += dreFam.size();
				}
			}
			
			if(hsaFam != null) {
				totalHuman += hsaFam.size();
				
				if(dreFam != null) {
					humanWithZebrafish += hsaFam.size();
				}
			}
		}
		
		System.out.println(zebrafishWithHuman + "/" + totalZebrafish + " zebrafish miRNA have homologous family members in human " + 
				String.format("%3.2f", 100.0f * zebrafishWithHuman / totalZebrafish));
		System.out.println(zebrafishWithMouse + "/" + totalZebrafish + " zebrafish miRNA have homologous family members in mouse " + 
				String.format("%3.2f", 100.0f * zebrafishWithMouse / totalZebrafish));
		
		System.out.println(humanWithZebrafish + "/" + totalHuman + " human miRNA have homologous family members in zebrafish " + 
				String.format("%3.2f", 100.0f * humanWithZebrafish / totalHuman));
		System.out.println(mouseWithZebrafish + "/" + totalMouse + " mouse miRNA have homologous family members in zebrafish " + 
				String.format("%3.2f", 100.0f * mouseWithZebrafish / totalMouse));
		
		// Protein coding
		String[][] mmHomTable = OutputUtilities.readStringTable("zf/dr6.ens59.hom2mouse.txt", true);
		String[][] hgHomTable = OutputUtilities.readStringTable("zf/dr6.ens59.hom2human.txt", true);
		Set<String> zfWithHumanOrth = new HashSet<String>();
		Set<String> zfWithMouseOrth = new HashSet<String>();
		Map<String, Set<String>> zfWithHumanFlanking = new HashMap<String, Set<String>>();
		Map<String, Set<String>> zfWithMouseFlanking = new HashMap<String, Set<String>>();
		LocatedGeneDb zfGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish() , "W:\\user1\\zf\\annotations\\dr6.ens59_full.txt");
		zfGenes.removeNonCoding(0);
		
		loadHomologsForColocation(mmHomTable, zfWithMouseOrth, null, zfWithMouseFlanking, false);
		loadHomologsForColocation(hgHomTable, zfWithHumanOrth, null, zfWithHumanFlanking, false);
		
		Map<String, Set<String>> enst2ensg = TranslationUtilities.loadMultiMapping("W:\\user1\\zf\\annotations\\dr6.ens59_enst2ensg.txt", "\t", 1, 2);
		Collection<String> allENSG = TranslationUtilities.translateWithMulti(enst2ensg, zfGenes.getIdentifiers());
		
		// Only keep homologs that are in the gene set
		zfWithMouseOrth.retainAll(allENSG);
		zfWithHumanOrth.retainAll(allENSG);
		
		// Sizes of mouse-only and human-only ortholog sets, in that order.
		System.out.println(CollectionUtil.getSubtraction(zfWithMouseOrth, zfWithHumanOrth).size());
		System.out.println(CollectionUtil.getSubtraction(zfWithHumanOrth, zfWithMouseOrth).size());
		
		System.out.println(zfWithMouseOrth.size() + " of protein coding have an ortholog in mouse out of " + allENSG.size() + " " + 
				String.format("%3.2f", 100.0f * zfWithMouseOrth.size() / allENSG.size()));

		System.out.println(zfWithHumanOrth.size() + " of protein coding have an ortholog in human out of " + allENSG.size() + " " + 
				String.format("%3.2f", 100.0f * zfWithHumanOrth.size() / allENSG.size()));
	}

	public void extractDR7MiRNAPositions() throws IOException {
		LocatedGeneDb ensGenes = LocatedGeneDb.readBinary("zf/dr7.ens60.bin");		
		
		MirFamiliesDB famDB = new MirFamiliesDB(getRoot() + "annotation/miRNA/mb16.miFam.dat", getRoot() + "annotation/miRNA/mb16.miRNA.dat");		
		BasicSequenceContainer seqs = new BasicSequenceContainer();
		seqs.readSequences(getRoot() + "annotation/miRNA/ensembl60_miRNA.fa.txt", OutputUtilities.CompressionType.UNCOMPRESSED);
		
		Map<String, Set<String>> mir2ens = new HashMap<String, Set<String>>();
		Map<String, Set<String>> seq2ens = new HashMap<String, Set<String>>();
		
		for(String header : seqs.getAllHeaders()) {
			// The header's first word is split on '|'. Field 0 is the Ensembl id and field 1, when
			// present, the miRNA name.
			String ids = header.split(" ")[0];
			String[] toks = ids.split("\\|");
			
			if(toks.length > 1) {
				CollectionUtil.addToMultiMap(toks[1], toks[0], mir2ens);
			}
			// Sequences are indexed as well, so miRNAs whose name is absent from the headers can
			// still be matched by sequence.
			CollectionUtil.addToMultiMap(seqs.getSequence(header).iterator().next().getSeq(), toks[0], seq2ens);
		}
		
		new BasicSequenceContainer();
		seqs.readSequences(getRoot() + "annotation/miRNA/hairpin.fa", OutputUtilities.CompressionType.UNCOMPRESSED);

		
		Map<String, String> mir2seq = new HashMap<String, String>();
		for(String header : seqs.getAllHeaders()) {
			mir2seq.put(header.split(" ")[0], seqs.getSequence(header).iterator().next().getSeq());
		}
		
		Map<GenePositionInfo, Set<String>> pos2ids = new HashMap<GenePositionInfo, Set<String>>();
		
		LocatedGeneDb mirDB = new LocatedGeneDb(TaxonomyUniverse.getZebrafish());
		
		for(String fam : famDB.getFamilyIds()) {
			if(famDB.getFamilyIds(fam, "dre") == null) {
				continue;
			}
			
			for(String mir : famDB.getFamilyIds(fam, "dre")) {
				if(mir.equals("dre-mir-430b-10")) {
					int i = 1;
				}
				
				Set<String> ens = mir2ens.get(mir);
				
				// The name lookup failed. Fall back to the hairpin sequence, with U changed to T
				// so it matches the DNA keys.
				if(ens == null) {
					// Fall back to matching the hairpin sequence
					String seq = mir2seq.get(mir);
					
					String str = seq.replace("U", "T");
					if(!seq2ens.containsKey(str)) {
						System.err.println(mir +" " + str);
						// A miRNA matched neither by name nor by sequence is reported on stderr
						// and dropped.
						continue;
					}
					ens = seq2ens.get(str);
				}
				for(String ensID : ens) {
					LocatedGene ensGene = ensGenes.getGeneByID(ensID);
					
					// Keyed by position, so miRNAs sharing one locus end up in a single entry.
					CollectionUtil.addToMultiMap(ensGene.getPosition(), mir, pos2ids);
				}					
			}
		}
		
		for(GenePositionInfo pos : pos2ids.keySet()) {
			Set<String> ids = pos2ids.get(pos);
			String name = "";
			
			// Names are joined with ';', for example "a;b" for two miRNAs at one locus. The order
			// follows the set's iteration.
			for(String id : ids) {
				if(!name.equals("")) {
					name += ";";
				}
				name += id;
			}
			
			AbstractList<long[]> exons = new ArrayList<long[]>();
			exons.add(new long[] {pos.getStart(), pos.getEnd()});
			// Each locus becomes a single-exon gene spanning the whole position.
			mirDB.addGene(pos.getChromosome(), name, pos.getStart(), pos.getEnd(), pos.getOrientation(), name, name, 0, 0, exons, new HashMap<>());
		}
		
		mirDB.writeTabDelimited("zf/dr7.mb16.txt");
		LincUtils.writeBEDFile(mirDB, "W:\\ucsctracks\\dr7\\dr7.mb16.bed", "");
	}

    /**
     * Convert the output of RNACode to a BED file
     * @param inputFiles RNACode output files
     * @param outBed the BED file to write
     * @param genome the genome prefix of the sequence names
     * @param pvalThres the maximal p-value of a reported segment
     */
    public static void parseRNACodeOutput(String[] inputFiles, String outBed, String genome, double pvalThres) throws IOException {

        BufferedWriter bwBED = OutputUtilities.openOutput(outBed);

        for (String inputFile : inputFiles) {
            BufferedReader br = OutputUtilities.openInput(inputFile);
            String line = "";

            while (line != null) {
                line = br.readLine();
                if (line == null)
                    break;
                // A space is put before every occurrence of the genome prefix, so a sequence name
                // fused to the column before it splits into its own token. With prefix "dr7",
                // "12dr7.chr5" becomes "12" and "dr7.chr5".
                String[] toks = line.replace(genome, " " + genome).split("\\s+");
                if (toks.length < 9 || toks[1].equals("HSS")) {
                    continue;
                }
                if (line.indexOf("sites are made from completely undetermined states") > -1)
                    continue;  // that's just the TOTAL line in the summary

                if (toks.length >= 11 && (toks[6].indexOf(genome) != -1)) {
                    // This keeps the part after "<genome>." in the sequence name. For example,
                    // "dr7.chr5" gives "chr5".
                    String chr = toks[6].split(genome + "\\.")[1];
                    long start = Long.parseLong(toks[7]);
                    long end = Long.parseLong(toks[8]);
                    char strand = toks[2].charAt(0);
                    double p = Double.NaN;
                    // RNAcode reports very small p-values as the bound "<1e-16", which
                    // Double.parseDouble cannot read, so it is mapped to 1e-16.
                    if (toks[10].equals("<1e-16"))
                        p = Math.pow(10, -16);
                    else
                        p = Double.parseDouble(toks[10]);
                    // Only segments with p above the threshold are dropped. A p-value equal to the
                    // threshold is kept.
                    if (p > pvalThres)
                        continue;
                    // The name is written as "HSS_<id>_<p>", and the RNAcode filters split it on
                    // "_" and read field 2 as the p-value. The score column is always 1000.
                    bwBED.write(chr + "\t" + start + "\t" + end + "\tHSS_" + toks[1].trim() + "_" + p +"\t1000\t" + strand + "\n");
                } else {
                    System.err.println(line);
                }
            }
            br.close();
        }
        bwBED.close();
    }

    public void filterWithRNACode(String rnaCodeFileName) throws IOException {
            float thres = 1e-3f;
            Species species = TaxonomyUniverse.getZebrafish();
            LocatedGeneDb lincDB = LocatedGeneDb.generateDb(species, "W:\\labuser\\zf\\domains\\dr7.finalLincs.v3.txt");
            LocatedGeneDb rnacode = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getZebrafish(),  rnaCodeFileName, false);
            LocatedGeneDb lincManual = initLincManual();
            Set<LocatedGene> filteredOut = new HashSet<LocatedGene>();
            for (String chr : lincDB.getChrNames()) {
                if (!rnacode.getChrNames().contains(chr))
                    continue;
                for (LocatedGene linc : lincDB.getGenesByChr(chr)) {
                    for (LocatedGene coding : rnacode.getGenesByChr(chr)) {
                        if (coding.getOrientation() != linc.getOrientation())
                            continue;
                        // The p-value comes from field 2 of the BED name written by
                        // parseRNACodeOutput. Segments with p at or above 1e-3, or shorter than
                        // 15, are ignored.
                        if (Float.parseFloat(coding.getIdentifier().split("_")[2]) >= thres)
                            continue;
                        if (coding.getLength() < 15)
                            continue;
                        // A linc matched by several segments is printed once per segment but
                        // removed and counted once, because filteredOut is a set.
                        if (linc.getExonOverlap(coding) > 0) {
                            System.out.println(linc.getPositionString() + "\t" + coding.getIdentifier() + "\t" + coding.getExonicLength() + "\t" + getManualAnnot(linc.getPosition(), lincManual));
                            filteredOut.add(linc);
                        }
                    }
                }
            }
            // Removal waits until every chromosome has been scanned against the full linc set.
            lincDB.removeAll(filteredOut);
            lincDB.writeTabDelimited("W:\\labuser\\zf\\domains\\dr7.finalLincs.v4.txt");
            LincUtils.writeBEDFile(lincDB, "W:\\ucsctracks\\dr7\\dr7.finalLincs.v4.bed", "");
            System.out.println("RNACode removed " + filteredOut.size() + " additional lincRNAs");
            System.out.println(lincDB.size() + " lincRNAs remain");
    }

    public void generateRNACodeCommands() {
        File dir = new File("W:\\labuser\\sequence\\hg19alllincs\\");
        String[] children = dir.list();
        if (children == null) {
            // Either dir does not exist or is not a directory
        } else {
            for (int i=0; i<children.length; i++) {
                // Get filename of file or directory
                String filename = children[i];
                if (!filename.endsWith(".maf"))
                    continue;
                // This prints one bsub command per .maf file and runs nothing itself.
                System.out.println("bsub -o ../../sequence/hg19alllincs/" + filename + ".log \"RNAcode --eps --cutoff 0.01 -s ../../sequence/hg19alllincs/" + filename + " -d ../sequence/hg19alllincs/" + filename + "_ens/ " +
                        "> ../../sequence/hg19alllincs/" + filename + ".out.txt\"");
            }
        }
    }

    /**
     * Only text after column 50 is uppercased, and lines of 50 characters or fewer are copied
     * unchanged. A 60-character line keeps its first 50 characters and uppercases the last 10.
     * Input and output are both gzip.
     */
    public static void fixMAFUpperCase(String inFile, String outFile) throws IOException {
        BufferedReader br = OutputUtilities.openInput(inFile, OutputUtilities.CompressionType.GZIP);
        BufferedWriter bw = OutputUtilities.openOutput(outFile, OutputUtilities.CompressionType.GZIP);
        String line = br.readLine();
        while (line != null) {
            if (line.length() <= 50) {
                bw.write(line + "\n");
                line = br.readLine();
                continue;
            }
            bw.write(line.substring(0,50) + line.substring(50).toUpperCase() + "\n");
            line = br.readLine();
        }
        br.close();
        bw.close();
    }

    /**
     * Each segment passing the p-value and length filters falls into exactly one class, in
     * priority order: sense CDS, antisense CDS, other CDS, pseudogene, noncoding, 3' UTR, 5' UTR.
     * Segments with no exon hit and no other-CDS hit are intronic or intergenic.
     */
    public void analyzeRNACodePerformance() throws IOException {
        float thres = 1e-3f;
        LocatedGeneDb rnacode = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getZebrafish(), "W:\\ucsctracks\\dr7\\dr7.ens60.rnacode.bed", false);
        LocatedGeneDb zfGenes = LocatedGeneDb.readBinary("zf/dr7.ens60.bin");
        Set<LocatedGene> cdsSegments = new HashSet<LocatedGene>();
        Set<LocatedGene> antiCdsSegments = new HashSet<LocatedGene>();
        Set<LocatedGene> otherCDSSegments = new HashSet<LocatedGene>();
        Set<LocatedGene> utr5Segments = new HashSet<LocatedGene>();
        Set<LocatedGene> utr3Segments = new HashSet<LocatedGene>();
        Set<LocatedGene> ncSegments = new HashSet<LocatedGene>();
        Set<LocatedGene> pseudoSegments = new HashSet<LocatedGene>();
        Set<LocatedGene> intergenicSegments = new HashSet<LocatedGene>();
        Set<LocatedGene> intronicSegments = new HashSet<LocatedGene>();

        LocatedGeneDb otherGenes = LocatedGeneDb.readBinary("zf/dr7.refseq_other.bin", true);

        Map<String, String> transcript2biotype = TranslationUtilities.loadMapping("W:\\labuser\\zf\\annotations\\dr7.ens60.txt", "\t", 2,14);

        Set<LocatedGene> codingGenesOverlappedSense = new HashSet<LocatedGene>();
        Set<LocatedGene> codingGenesOverlappedAntisense = new HashSet<LocatedGene>();

        for (String chr : zfGenes.getChrNames()) {
            if (!rnacode.getChrNames().contains(chr))
                continue;
            for (LocatedGene rSeg : rnacode.getGenesByChr(chr)) {
                if (Float.parseFloat(rSeg.getIdentifier().split("_")[2]) >= thres)
                    continue;
                if (rSeg.getLength() < 15)
                    continue;
                boolean overlapsCDS = false;
                boolean antisenseCDS = false;
                LocatedGene overlapGene = null;
                LocatedGene overlapIntron = null;
                for (LocatedGene gene : zfGenes.getGenesByChr(chr)) {
                    if (gene.getExonOverlap(rSeg) > 0) {
                        // The CDS overlap must exceed 30% of the segment's exonic length. A 100-nt
                        // segment needs more than 30 coding bases.
                        if (gene.getExonCDSOverlap(rSeg.getStart(), rSeg.getEnd()) > 0.3f * rSeg.getExonicLength()) {
                            // A segment overlapping CDS on both strands sets both flags. The sense
                            // class is checked first, and the antisense-only gene count subtracts
                            // the sense set.
                            if (gene.getOrientation() != rSeg.getOrientation())  {
                                antisenseCDS = true;
                                codingGenesOverlappedAntisense.add(gene);
                            } else  {
                                overlapsCDS = true;
                                codingGenesOverlappedSense.add(gene);
                            }
                        }
                        // This holds the last gene in iteration order with any exon overlap,
                        // whether or not its CDS share passed the bar. The biotype and UTR tests
                        // look only at this gene.
                        overlapGene = gene;
                    } else {
                        // A segment counts as intronic when the gene span, but no exon, covers
                        // more than 30% of its exonic length.
                        if (gene.getOverlap(rSeg.getPosition()) > 0.3f * rSeg.getExonicLength()) {
                            overlapIntron = gene;
                        }
                    }
                }
                boolean overlapsOtherCDS = false;
                // otherGenes is consulted only when no zebrafish gene gave a CDS hit on either
                // strand.
                if (overlapGene == null || (!overlapsCDS && !antisenseCDS)) {
                    for (LocatedGene gene : otherGenes.getGenesByChr(chr)) {
                        if (gene.getExonOverlap(rSeg) > 0 && (gene.getExonCDSOverlap(rSeg.getStart(), rSeg.getEnd()) > 0.3f * rSeg.getExonicLength())) {
                            overlapsOtherCDS = true;
                        }
                    }
                }
                // Past this point, either overlapGene is non-null or overlapsOtherCDS is true. The
                // other-CDS branch comes before any branch that dereferences overlapGene, so those
                // branches always have a gene.
                if(overlapGene == null && !overlapsOtherCDS) {
                    if (overlapIntron != null) {
                        String biotype = transcript2biotype.get(overlapIntron.getIdentifier());
                        intronicSegments.add(rSeg);
                    } else {
                        intergenicSegments.add(rSeg);
                    }
                    continue;
                }
                // Classify the segment by the overlapping gene
                String biotype = (overlapGene != null) ? transcript2biotype.get(overlapGene.getIdentifier()) : "";
                // An identifier absent from the mapping gives null. The empty string lets the
                // equals tests run.
                if (biotype == null)
                    biotype = "";
                if (overlapsCDS) {
                    cdsSegments.add(rSeg);
                } else if (antisenseCDS) {
                    antiCdsSegments.add(rSeg);
                } else if (overlapsOtherCDS) {
                    otherCDSSegments.add(rSeg);
                } else if (biotype.equals("pseudogene")) {
                    pseudoSegments.add(rSeg);
                } else if (overlapGene.getCdsStart() == overlapGene.getCdsEnd() && !biotype.equals("pseudogene")) {
                    ncSegments.add(rSeg);
                } else if ((overlapGene.getOrientation() == '+' && rSeg.getStart() > overlapGene.getCdsEnd()) ||
                                (overlapGene.getOrientation() == '-' && rSeg.getEnd() < overlapGene.getCdsStart())) {
                    utr3Segments.add(rSeg);
                } else {
                    utr5Segments.add(rSeg);
                }

            }

        }

        System.out.println(String.format("%,d", codingGenesOverlappedSense.size()) + " genes overlapping RNAcode in sense out of " + String.format("%,d", zfGenes.sizeCoding()) + " coding");
        System.out.println(String.format("%,d", CollectionUtil.getSubtraction(codingGenesOverlappedAntisense, codingGenesOverlappedSense).size()) +
                " genes overlapping RNAcode only in antisense");
        System.out.println(String.format("%,d", CollectionUtil.getUnion(codingGenesOverlappedSense, codingGenesOverlappedAntisense).size()) +
                " detected on either strand");


        System.out.println(String.format("%,d", cdsSegments.size()) + "\tCDS Segments\t" + String.format("%,d", getTotalLength(cdsSegments)));
        System.out.println(String.format("%,d", antiCdsSegments.size()) + "\tanti-sense to CDS\t" + String.format("%,d", getTotalLength(antiCdsSegments)));
        System.out.println(String.format("%,d", otherCDSSegments.size()) + "\tCDS Segments from other Species\t" + String.format("%,d", getTotalLength(otherCDSSegments)));
        System.out.println(String.format("%,d", utr3Segments.size()) + "\t3' UTRs\t" + String.format("%,d", getTotalLength(utr3Segments)));
        System.out.println(String.format("%,d", utr5Segments.size()) + "\t5' UTRs\t" + String.format("%,d", getTotalLength(utr5Segments)));
        System.out.println(String.format("%,d", ncSegments.size()) + "\tncRNAs\t" + String.format("%,d", getTotalLength(ncSegments)));
        System.out.println(String.format("%,d", pseudoSegments.size()) + "\tPseudogenes\t" + String.format("%,d", getTotalLength(pseudoSegments)));
        System.out.println(String.format("%,d", intronicSegments.size()) + "\tintronic\t" + String.format("%,d", getTotalLength(intronicSegments)));
        System.out.println(String.format("%,d", intergenicSegments.size()) + "\tintergenic\t" + String.format("%,d", getTotalLength(intergenicSegments)));
    }

    /**
     * This sums exonic lengths. An empty collection gives 0.
     */
    protected long getTotalLength(Collection<LocatedGene> segs) {
        long total = 0;
        for (LocatedGene gene : segs) {
            total += gene.getExonicLength();
        }
        return total;
    }

    /**
     * Each linc is named after its nearest named coding gene from Ensembl joined with RefSeq. The
     * closest linc becomes "linc-<gene>" and farther ones become "linc-<gene>_<rank>". A linc
     * sharing exons with a closer one takes that one's name.
     */
    public void setLincRNANames() throws IOException {

            LocatedGeneDb refseqGenes = LocatedGeneDb.generateDb(zf, "\\\\fileserver.example\\seqdata3\\labuser\\zf\\dr7\\dr7.refseq_genes.txt");
            LocatedGeneDb ensGenes = LocatedGeneDb.readBinary("zf/dr7.ens60.bin");
            ensGenes.join(refseqGenes);
            LocatedGeneDb lincs = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), "W:\\labuser\\zf\\domains\\dr7.finalLincs.txt");
            LocatedGeneDb nonRedundantLincs = extractNonRedundantLoci(lincs);
            System.out.println(nonRedundantLincs.size() + " candididates");

            for (String chr : lincs.getChrNames()) {
                // The map is rebuilt for each chromosome, so a linc is only ever named after a
                // gene on its own chromosome.
                Map<LocatedGene, Map<LocatedGene, Long>> ens2lincs = new HashMap<LocatedGene, Map<LocatedGene, Long>>();
                for (LocatedGene linc : lincs.getGenesByChr(chr)) {

                    GenePositionInfo domainPos = new GenePositionInfo(linc.getIdentifier().replace("#", ""), '+');
                    // The identifier is read as the source domain's position. A domain of 10,000
                    // nt with a 2,500 nt linc is reported. Nothing is removed here.
                    if (linc.getPosition().getLength() < 0.3 * domainPos.getLength() && domainPos.getLength() - linc.getPosition().getLength() > 1000) {
                        System.out.println("TOO SHORT\t" + domainPos.getPositionString() + "\t" + domainPos.getLength() + "\t" + linc.getLength());
                    }
                    long minDist = Long.MAX_VALUE;
                    LocatedGene closestGene = null;
                    if(linc.getIdentifier().equals("chr14:7177737-7185334")) {
                        int zz = 1;
                    }
                    for (LocatedGene ensGene : ensGenes.getGenesByChr(chr)) {
                        // Genes whose CDS start equals their CDS end have no coding region. Those,
                        // and genes named "" or "0", cannot give a name.
                        if (ensGene.getCdsStart() == ensGene.getCdsEnd()) {
                            continue;
                        }
                        if (ensGene.getName().equals("") || ensGene.getName().equals("0"))
                            continue;
                        // Once minDist is 0, no later non-overlapping gene can replace it. A later
                        // overlapping gene still can, so the last overlapping gene wins.
                        if (ensGene.getOverlap(linc.getPosition()) > 0) { // found overlapping gene
                            closestGene = ensGene;
                            minDist = 0;
                            continue;
                        }
                        // This is the gap between the two intervals. A gene ending at 1,000 and a
                        // linc starting at 1,500 give 500.
                        long dist = Math.max(Math.max(0, ensGene.getStart() - linc.getEnd()), Math.max(0, linc.getStart() - ensGene.getEnd()));
                        if (dist < minDist) {
                            minDist = dist;
                            closestGene = ensGene;
                        }
                    }
                    if (closestGene != null) {
                        if (!ens2lincs.containsKey(closestGene)) {
                            ens2lincs.put(closestGene, new HashMap<LocatedGene, Long>());
                        }
                        ens2lincs.get(closestGene).put(linc, minDist);
                    } else {
                        System.err.println("No close gene for " + linc.getIdentifier());
                    }
                }
                for (LocatedGene ensGene : ens2lincs.keySet()) {
                    AbstractList<LocatedGene> neiList = new ArrayList<LocatedGene>();
                    AbstractList<Long> distList = new ArrayList<Long>();
                    Map<LocatedGene, Long> myMap = ens2lincs.get(ensGene);
                    for (LocatedGene linc : myMap.keySet()) {
                        neiList.add(linc);
                        distList.add(myMap.get(linc));
                    }
                    String myName = ensGene.getName().toLowerCase();
                    if (myName.equals("arid2")) {
                        int zz = 1;
                    }
                    // The loop uses ranks[i] as the list index of the i-th closest linc. Ties keep
                    // whatever order sortWithRanks gives.
                    int[] ranks = VecCalc.sortWithRanks(ListCalc.getComparableArr(distList));
                    for (int i = 0; i < ranks.length; i++) {
                        boolean matched = false;
                    // Each linc is compared with every closer linc, and if several overlap it, the
                    // last one's name wins. The numbering uses the rank even when closer lincs
                    // inherited a name. If the 2nd linc inherits, the 3rd is still named "_3".
                    for (int j = 0; j < i; j++) {
                            if (neiList.get(ranks[j]).getExonOverlap(neiList.get(ranks[i])) > 0) {
                                neiList.get(ranks[i]).setName(neiList.get(ranks[j]).getName());
                                matched = true;
                            }
                        }
                        if (!matched) {
                            if (i > 0) {
                                neiList.get(ranks[i]).setName("linc-" + myName + "_" + (i+1));
                            } else {
                                neiList.get(ranks[i]).setName("linc-" + myName);
                            }
                        }
                    }
                }
        }
            lincs.writeTabDelimited("W:\\labuser\\zf\\domains\\dr7.finalLincs.renamed.txt");

            // This reports manual lincs that overlap no linc in the final set.
            LocatedGeneDb lincManual = initLincManual();
            for (String chr : lincManual.getChrNames()) {
                for (LocatedGene manual : lincManual.getGenesByChr(chr)) {
                    boolean isIn = false;
                    for (LocatedGene linc : lincs.getGenesByChr(chr)) {
                        if (manual.getOverlap(linc.getPosition()) > 0) {
                            isIn = true;
                            break;
                        }
                    }
                    if (!isIn) {
                        System.out.println("MISSING\t" + manual.getIdentifier() + "\t" + manual.getName() + "\t" + manual.getPositionString());
                    }
                }
            }
    }

    /**
     * Every exon becomes a single-exon entry with its CDS set to the exon bounds. The identifier
     * and name get the 1-based exon index, so gene X with three exons gives X_1, X_2 and X_3.
     */
    public void splitBedByExons(String bedFile, String outFile) throws IOException {
        LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getZebrafish(), bedFile);
        LocatedGeneDb exonDB = new LocatedGeneDb(TaxonomyUniverse.getZebrafish());
        for (String chr : db.getChrNames()) {
            for (LocatedGene gene : db.getGenesByChr(chr)) {
                for (int exonInd = 0; exonInd < gene.sizeExons(); exonInd++) {
                    long[] exon = gene.getExon(exonInd);
                    AbstractList<long[]> exons = new ArrayList<long[]>();
                    exons.add(exon);
                    exonDB.addGene(gene.getChrName(), gene.getIdentifier() + "_" + (exonInd+1), exon[0], exon[1], gene.getOrientation(), gene.getName() + "_" + (exonInd+1), gene.getDescription(), exon[0], exon[1],
                            exons, new HashMap());
                }
            }
        }
        LincUtils.writeBEDFile(exonDB, outFile, "");
    }

	public void analyzeConservationOfGeneArchitecture() throws IOException {
		String[][] synthenyTable = OutputUtilities.readStringTable("lincs/colocatedLincs.txt", true);
		
		BufferedWriter bw = OutputUtilities.openOutput("lincs/colocatedArch.txt");
		
		LocatedGeneDb zfLincs = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), "W:\\analyst\\zf\\domains\\dr7.finalLincs.v3.txt");
		LocatedGeneDb mmLincs = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), "W:\\analyst\\annotations\\mm9.allLincs.txt");
		LocatedGeneDb hgLincs = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), "W:\\analyst\\annotations\\hg18.allLincs.txt");
		
		AbstractList[] lengths = new AbstractList[4];
		AbstractList[] nExons = new AbstractList[4];
		for (int i = 0; i < lengths.length; i++) {
			lengths[i] = new ArrayList();
			nExons[i] = new ArrayList();
		}
		Random rand = new Random();

		for (String[] row: synthenyTable) {
			String linc = row[0];
			if (row[2].equals(""))
				continue;
			
			LocatedGene zfLinc = zfLincs.getGeneByID(row[0]);
			if (zfLinc == null)
				continue;
			
			AbstractList<LocatedGene> mouseSyns = new ArrayList();
			AbstractList<LocatedGene> humanSyns = new ArrayList();
			for (String mouseLinc: row[7].split(";")) {
				LocatedGene mouseSyn = mmLincs.getGeneByID(mouseLinc);
				if (mouseSyn != null)
					mouseSyns.add(mouseSyn);
			}
			// The human column is optional; rows without it contribute only mouse matches.
			if (row.length > 8) {
				for (String humanLinc: row[8].split(";")) {
					LocatedGene humanSyn = hgLincs.getGeneByID(humanLinc);
					if (humanSyn != null)
						humanSyns.add(humanSyn);
				}
			}
			
			// Rows with no match found in either database are neither written nor added to the
			// lists.
			if (mouseSyns.isEmpty() && humanSyns.isEmpty())
				continue;
			
			bw.write(zfLinc.getIdentifier());
			bw.write("\t" + zfLinc.getName());
			bw.write("\t" + zfLinc.getExonicLength());
			bw.write("\t" + zfLinc.sizeExons());
			// All four lists get exactly one entry per written row, NaN where a species is
			// missing, so index i refers to the same zebrafish gene in every list and
			// testCorrelation can pair by index.
			lengths[0].add((float) zfLinc.getExonicLength());
			nExons[0].add((float) zfLinc.sizeExons());
			
			float nCount = 0;
			float sumLength = 0;
			float sumExons = 0;
			if (!mouseSyns.isEmpty()) {
				// With several syntenic matches, one is picked at random from an unseeded Random,
				// so values and correlations can differ between runs.
				LocatedGene mouseSyn = mouseSyns.get(rand.nextInt(mouseSyns.size()));
				bw.write("\t" + mouseSyn.getExonicLength());
				bw.write("\t" + mouseSyn.sizeExons());
				lengths[1].add((float) mouseSyn.getExonicLength());
				nExons[1].add((float) mouseSyn.sizeExons());
				nCount++;
				sumLength += mouseSyn.getExonicLength();
				sumExons += mouseSyn.sizeExons();
			} else {
				// Two empty fields stand in for length and exon count so the human columns stay
				// aligned.
				bw.write("\t\t");
				lengths[1].add(Float.NaN);
				nExons[1].add(Float.NaN);
			}
			if (!humanSyns.isEmpty()) {
				LocatedGene humanSyn = humanSyns.get(rand.nextInt(humanSyns.size()));
				bw.write("\t" + humanSyn.getExonicLength());
				bw.write("\t" + humanSyn.sizeExons());
				lengths[2].add((float) humanSyn.getExonicLength());
				nExons[2].add((float) humanSyn.sizeExons());
				nCount++;
				sumLength += humanSyn.getExonicLength();
				sumExons += humanSyn.sizeExons();
			} else {
				bw.write("\t\t");
				lengths[2].add(Float.NaN);
				nExons[2].add(Float.NaN);
			}
			if (nCount > 0) {
				// The combined entry is the mean over the available species, e.g. mouse length
				// 1200 and human 800 give 1000; with only one species it is that species' value.
				lengths[3].add(sumLength / nCount);
				nExons[3].add(sumExons / nCount);				
			} else {
				lengths[3].add(Float.NaN);
				nExons[3].add(Float.NaN);				
			}

			bw.write("\n");
		}
		
		bw.close();
		System.out.println("Zebrafish and mouse; length:");
		testCorrelation(lengths[0], lengths[1]);
		System.out.println("Zebrafish and human; length:");
		testCorrelation(lengths[0], lengths[2]);
		System.out.println("Zebrafish and either; length:");
		testCorrelation(lengths[0], lengths[3]);

		System.out.println("Zebrafish and mouse; # exons:");
		testCorrelation(nExons[0], nExons[1]);
		System.out.println("Zebrafish and human; # exons:");
		testCorrelation(nExons[0], nExons[2]);
		System.out.println("Zebrafish and either; # exons:");
		testCorrelation(nExons[0], nExons[3]);
	}
	
	@SuppressWarnings("unchecked")
	public void testCorrelation(AbstractList<Float> l1, AbstractList<Float> l2) {
		if (l1.size() != l2.size())
			throw new IllegalStateException("Uneven list lengths");
		
		AbstractList<Float> p1 = new ArrayList();
		AbstractList<Float> p2 = new ArrayList();
		for (int i = 0; i < l1.size(); i++) {
			// A pair is dropped if either value is NaN, so each test uses only genes with a value
			// in both lists.
			if (!(Float.isNaN(l1.get(i))) && !(Float.isNaN(l2.get(i)))) {
				p1.add(l1.get(i)); 
				p2.add(l2.get(i));
			}
		}
		
		float[] prof1 = ListCalc.getFloatArr(p1);
		float[] prof2 = ListCalc.getFloatArr(p2);
		
		// Spearman is computed on the ranks, while Pearson uses the raw values.
		float[] ranks1 = VecCalc.calcRanks(prof1);
		float[] ranks2 = VecCalc.calcRanks(prof2);
		double[] res = StatUtils.calculateSpearman(ranks1, ranks2);
		float pearson = VecCalc.calcCorrelationCoefficient(prof1, prof2);
		
		System.out.println("Pearson: " + pearson + "; " + this.calcPPearson(prof1, prof2, pearson, 1000));
		System.out.println("Spearman: " + res[0] + "; " + res[1]);
	}
	
	/**
	 * Permutation test: vec1 stays fixed and a copy of vec2 is shuffled rands times. The observed
	 * coefficient and the shuffled coefficients go to StatUtils.calculateEmpiricPval. The shuffles
	 * are unseeded, so the result can vary between runs.
	 */
	public double calcPPearson(float[] vec1, float[] vec2, float pearson, int rands) {
		List<Float> l2 = new ArrayList();
		for (int i = 0; i < vec2.length; i++)
			l2.add(vec2[i]);
		float[] randVals = new float[rands];
		for (int rand = 0; rand < rands; rand++) {
			Collections.shuffle(l2);
			randVals[rand] = VecCalc.calcCorrelationCoefficient(vec1, ListCalc.getFloatArr(l2));
		}
		
		return StatUtils.calculateEmpiricPval(pearson, randVals, rands, 1);
	}
	
	public void extractBirc6PositionalStats() throws IOException {
		BasicSequenceContainer seqs = new BasicSequenceContainer();
		seqs.readSequences("W:\\analyst\\align4_hmm_used.txt", OutputUtilities.CompressionType.UNCOMPRESSED);
		
		TreeSet<String> species = new TreeSet();
		for (String header: seqs.getAllHeaders()) {
			// The species name is the header text before the first underscore; the TreeSet removes
			// duplicates and prints them sorted.
			species.add(header.split("_")[0]);
		}
		for (String s: species)
			System.out.println(s);
		System.out.println(species.size());
	}
	
	public void prepareH3K4me3SuppTable() throws IOException {
		PeakCollection.readMACS("W:\\analyst\\zf\\datasets\\H3K4me3_24h_4match_peaks.txt", 10.0, null, true);
		PeakCollection.readMACS("W:\\analyst\\zf\\datasets\\H3K4me3_72h_4match_peaks.txt", 10.0, null, true);
		PeakCollection.readMACS("W:\\analyst\\zf\\datasets\\H3K4_Adult_peaks.txt", 10.0, null, true);
	}
	
	public void prepareSupplementaryTables() throws IOException {
		this.prepareH3K4me3SuppTable();
	}
	
	public void filterMultiMapping() throws IOException {
		BufferedReader br = OutputUtilities.openInput("\\\\fileserver.example\\seqdata4\\analyst\\zf\\external\\gtophat4_wj\\gtophat4_wj.sorted.sam");
		BufferedWriter bw = OutputUtilities.openOutput("\\\\fileserver.example\\seqdata4\\analyst\\zf\\external\\gtophat4_wj\\gtophat4_wj.sorted.unique.sam");
		String line = br.readLine();
		String[] toks = new String[2];
		
		String prevID = "";
		int streak = 0;
		int multi = 0;
		int count = 0;
		AbstractList<String> lines = new ArrayList();
		while (line != null) {
			Strings.splitIntoBuffer(line, "\t", toks);
			count++;
			// Progress every 100000 lines: lines read so far and multi-mapping reads so far.
			if (count % 100000 == 0) {
				System.out.println(count + "\t" + multi);
			}
			// Only consecutive lines with the same read ID are grouped, so the input must keep
			// each read's lines together. The first line never matches the empty prevID, so
			// nothing is written before it.
			if (toks[0].equals(prevID))
				streak++;
			else {
				// streak counts repeat lines after a read's first, so a read on one or two lines
				// is kept and a read on three or more is counted in multi and dropped.
				if (streak <= 1) {
					for (String mLine: lines) {
						bw.write(mLine + "\n");
						bw.flush();
					}
				} else
					multi++;
				lines.clear();
				streak = 0;
			}
			prevID = toks[0];
			lines.add(line);
			line = br.readLine();
		}
		// the last read's lines are still pending after the loop
		if (streak <= 1) {
			for (String mLine: lines)
				bw.write(mLine + "\n");
		} else
			multi++;
		System.out.println(multi + " multi-mapping reads");
		
		br.close();
		bw.close();
	}
	
	public void analyzeMZDicerEffect() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tSyntax error on token \")\", Statement expected after this token\n");
	}
	
	public static final void main(String args[]) throws IOException {
		AnalyzeChromatinMarks t = new AnalyzeChromatinMarks();
		t.writeRepeatsBinary();
	}

	public static class RelativePosition {
		int distGenes;
		long dist;
		RelativeOrientation relOrient;
		
		public RelativePosition(RelativeOrientation relOrient, int distGenes, long dist) {
			this.distGenes = 0;
			this.dist = 0;
			this.relOrient = relOrient;
			this.distGenes = distGenes;
			this.dist = dist;
		}
		
		public long getDistance() {
			return dist;
		}
		
		@Override
		public String toString() {
			return relOrient.toString() + " (" + distGenes + ")";
		}
		
		public RelativeOrientationExtended getExtended() {
			// distGenes == 0 maps to the IMMEDIATE variant and any other count to DISTANT. TANDEM
			// has no case and falls through to null, and DIVERGENT_SAME_PROMOTER is never returned
			// here.
			switch(relOrient) {
			case DIVERGENT:
				if (distGenes == 0)
					return RelativeOrientationExtended.DIVERGENT_IMMEDIATE;
				else
					return RelativeOrientationExtended.DIVERGENT_DISTANT;
			case CONVERGENT:
				if (distGenes == 0)
					return RelativeOrientationExtended.CONVERGENT_IMMEDIATE;
				else
					return RelativeOrientationExtended.CONVERGENT_DISTANT;
			case TANDEM_UPSTREAM:
				if (distGenes == 0)
					return RelativeOrientationExtended.TANDEM_UPSTREAM_IMMEDIATE;
				else
					return RelativeOrientationExtended.TANDEM_UPSTREAM_DISTANT;
			case TANDEM_DOWNSTREAM:
				if (distGenes == 0)
					return RelativeOrientationExtended.TANDEM_DOWNSTREAM_IMMEDIATE;
				else
					return RelativeOrientationExtended.TANDEM_DOWNSTREAM_DISTANT;
			}
			return null;
		}
	}
}
