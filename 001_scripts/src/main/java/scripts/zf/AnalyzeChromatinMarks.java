package scripts.zf;

import edu.mitetix.compbio.chipseq.Peak;
import edu.mitetix.compbio.chipseq.PeakCollection;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.Strings;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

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
	 * The first ten names match stempleCondNames in the same order.
	 */
	public static String[] extendedCondNames = new String[] {"1dpf","2dpf","3dpf","5dpf","14dpf","adult_male","adult_female","male_head","female_head","ovary","2cells","6hpf","Brain","Heart","SwimBladder","Kidney"};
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
	
	
}
