package scripts.lincs;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;

public class AnalyzeLincRNATranslation extends ScriptBase {

	public void analyzeSiteDependentRepression(String expFile, String outFile, String dbFile, String targetFile, String mir1, String mir2) throws IOException {

		LocatedGeneDb genes = LocatedGeneDb.readBinary(dbFile);
		
		String[][] expTable = OutputUtilities.readStringTable(expFile,false);
		Map<String,String> id2manual = new HashMap<String,String>();
		for (String[] line : OutputUtilities.readStringTable("W:/labuser/annotations/hg19.manual.txt",false)) {
			for (String id : line[0].replace("\"", "").split(", "))
				id2manual.put(id, line[1]);
		}
		Map<String,Double> gene2locRatio = new HashMap<String,Double>();
		for (String[] line : OutputUtilities.readStringTable("rnaloc/Helas3.combinedCounts.txt",true)) {
			gene2locRatio.put(line[0], Double.parseDouble(line[9]));
		}
		
		float minFPKM = 0.1F;
		// The pseudocount keeps the log finite at zero levels. For example, mock 0.95 and miRNA
		// 0.45 give log2(0.5/1.0) = -1, and a negative value means lower than mock.
		float pseudo = 0.05F;
		String[][] siteTable = OutputUtilities.readStringTable(targetFile,true);
		BufferedWriter bwMir1 = OutputUtilities.openOutput(outFile+"."+mir1+".txt");
		BufferedWriter bwMir155 = OutputUtilities.openOutput(outFile+"."+mir2+".txt");
		bwMir1.write("Category\tID\tManual\tLocation\tExons\tLength\tUTR3Length\tLocalization\tUTRsites\tAllsites\tMock level\tMir level\tRepression\n");
		bwMir155.write("Category\tID\tManual\tLocation\tExons\tLength\tUTR3Length\tLocalization\tUTRsites\tAllsites\tMock level\tMir level\tRepression\n");
	
		// This must stay right after the site table is read on line 44, since it takes the header
		// of the most recently read table; reading another table in between would shift the column
		// lookups below.
		List<String> siteHeaders = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		Map<String, String[]> id2siteRow = new HashMap<String, String[]>();
		for (String[] row : siteTable)
			id2siteRow.put(row[0].split("/|")[0],row);
		int totalGenes = 0;
		int expressedGenes = 0;
		int expressedAbove1Genes = 0;
		Map<String,Integer> cat2ind = new HashMap<String,Integer>();
		// Linc, EnsSingle, RefSingle and RefMultiple share index 1, so their repression values
		// pool into the same lists, while cat2stats keeps a separate counter array for each key.
		cat2ind.put("[EnsCode]", 0);
		cat2ind.put("[Linc]", 1);
		cat2ind.put("[EnsSingle]", 1);
		cat2ind.put("[RefSingle]", 1);
		cat2ind.put("[RefMultiple]", 1);
		cat2ind.put("[TUCP]", 2);

        // Only slots 0 to 2 are used: rows kept, rows counted as expressed, and rows passing
        // minFPKM.
        Map<String,float[]> cat2stats = new HashMap<String,float[]>();
        for (String cat : cat2ind.keySet())
                cat2stats.put(cat, new float[10]);
        
        List<Float>[] allTargetRepression = new ArrayList[cat2ind.size()];
        List<Float>[] allNonTargetRepression = new ArrayList[cat2ind.size()];
        List<Float>[] mir1TargetRepression = new ArrayList[cat2ind.size()];
        List<Float>[] mir1NonTargetRepression = new ArrayList[cat2ind.size()];
        List<Float>[] mir155TargetRepression = new ArrayList[cat2ind.size()];
        List<Float>[] mir155NonTargetRepression = new ArrayList[cat2ind.size()];
        for (int k=0; k<cat2ind.size(); k++) {
                mir1TargetRepression[k] = new ArrayList<Float>();
                mir1NonTargetRepression[k] = new ArrayList<Float>();
                mir155TargetRepression[k] = new ArrayList<Float>();
                mir155NonTargetRepression[k] = new ArrayList<Float>();
                allTargetRepression[k] = new ArrayList<Float>();
                allNonTargetRepression[k] = new ArrayList<Float>();
        }

		for (String[] row : expTable) {
			String cat = row[0];

			Set<String> ids = new HashSet<String>();
			// The first and last characters of row[1] are dropped and each entry is cut at its
			// first space, so "[A x, B y]" gives A and B.
			for (String name : row[1].substring(1,row[1].length()-1).split(", ")) {
				ids.add(name.split(" ")[0]);
			}
			
			List<String[]> siteRows = new ArrayList<String[]>();
			Set<String> manual = new TreeSet<String>();
			float sumExons = 0, sumLength = 0, sumUTRLength = 0;
			for (String id : ids) {
				if (id.equals("ENST00000397334"))
						id = id;
				LocatedGene gene = genes.getGeneByID(id);
				if (gene == null)
					continue;
				// Only ids found in both the gene db and the site table count toward the averages
				// and site maxima. A row with none is skipped entirely on line 111.
				if (! id2siteRow.containsKey(id))
					continue;
				
				sumExons += gene.sizeExons();
				sumLength += gene.getExonicLength();
				sumUTRLength += gene.get3UTRExonicLength();
				if (id2manual.containsKey(id))
					manual.add(id2manual.get(id));
				siteRows.add(id2siteRow.get(id));
			}
			if (siteRows.isEmpty())
				continue;
			
			float avExons = sumExons/siteRows.size();
			float avLength = sumLength/siteRows.size();
			float avUTRLength = sumUTRLength/siteRows.size();

			totalGenes++;
			// The counters are updated before the category filter on line 140, so totalGenes and
			// expressedGenes also include rows whose category is not in cat2ind.
			if (cat2ind.containsKey(cat))
				cat2stats.get(cat)[0]++;
			// Columns 3, 4 and 5 hold the mock, first-miRNA and second-miRNA levels.
			float[] exp = new float[] {Float.parseFloat(row[3]),Float.parseFloat(row[4]),Float.parseFloat(row[5])};
			// This is incremented for every row that gets here, so it always equals totalGenes.
			expressedGenes++;
			if (cat2ind.containsKey(cat))
				cat2stats.get(cat)[1]++;
			if (exp[0]<minFPKM)
				continue;
			expressedAbove1Genes++;
			if (cat2ind.containsKey(cat))
				cat2stats.get(cat)[2]++;
			// log2 fold change of each miRNA sample over mock, with a pseudocount
			double mir1rep = Math.log((exp[1]+pseudo)/(exp[0]+pseudo))/Math.log(2);
			double mir155rep = Math.log((exp[2]+pseudo)/(exp[0]+pseudo))/Math.log(2);

			int mir13UTRSites = 0;
			int mir1553UTRSites = 0;
			int mir1AllSites = 0;
			int mir155AllSites = 0;
			// The lookup uses the whole row[1] string, not the split ids. A missing entry writes
			// an empty field.
			String locRatioStr = gene2locRatio.containsKey(row[1]) ? String.valueOf(gene2locRatio.get(row[1])) : "";
			
			if (!cat2ind.containsKey(cat))
				continue;
			// coding genes take their UTR sites from the 3'UTR columns, other genes count sites over the whole transcript
			if (cat.equals("[EnsCode]")) {
				for (String[] siteRow : siteRows) {
					// A gene counts as a target if any of its transcripts has a site, since the
					// maximum is taken over all site rows. The site table header must name both
					// the miRNA column and its "3'UTR" column, or indexOf gives -1 and the lookup
					// throws.
					mir1553UTRSites = Math.max(mir1553UTRSites, Integer.parseInt(siteRow[siteHeaders.indexOf(mir2+" 3'UTR")]));
					mir13UTRSites = Math.max(mir13UTRSites, Integer.parseInt(siteRow[siteHeaders.indexOf(mir1+" 3'UTR")]));
					mir155AllSites = Math.max(mir155AllSites, Integer.parseInt(siteRow[siteHeaders.indexOf(mir2)]));
					mir1AllSites = Math.max(mir1AllSites, Integer.parseInt(siteRow[siteHeaders.indexOf(mir1)]));
				}
			}
			else {
				for (String[] siteRow : siteRows) {
					// For non-coding categories the UTR count is the whole-transcript count, so
					// both columns hold the same value.
					mir1553UTRSites = Math.max(mir1553UTRSites, Integer.parseInt(siteRow[siteHeaders.indexOf(mir2)]));
					mir13UTRSites = Math.max(mir13UTRSites, Integer.parseInt(siteRow[siteHeaders.indexOf(mir1)]));
					mir155AllSites = Math.max(mir155AllSites, Integer.parseInt(siteRow[siteHeaders.indexOf(mir2)]));
					mir1AllSites = Math.max(mir1AllSites, Integer.parseInt(siteRow[siteHeaders.indexOf(mir1)]));			
				}
			}

			bwMir1.write(cat+"\t"+row[1]+"\t"+manual.toString()+"\t"+row[2]+"\t"+avExons+"\t"+avLength+"\t"+avUTRLength+"\t"+locRatioStr+"\t"+mir13UTRSites+"\t"+mir1AllSites+"\t"+exp[0]+"\t"+exp[1]+"\t"+mir1rep+"\n");
			// Each gene adds one value for each miRNA to the pooled all-target or all-non-target
			// lists, so it contributes two values there.
			if (mir13UTRSites>0) {
				mir1TargetRepression[cat2ind.get(cat)].add((float) mir1rep);
				allTargetRepression[cat2ind.get(cat)].add((float) mir1rep);
			}
			else {
				mir1NonTargetRepression[cat2ind.get(cat)].add((float) mir1rep);
				allNonTargetRepression[cat2ind.get(cat)].add((float) mir1rep);
			}

			bwMir155.write(cat+"\t"+row[1]+"\t"+manual.toString()+"\t"+row[2]+"\t"+avExons+"\t"+avLength+"\t"+avUTRLength+"\t"+locRatioStr+"\t"+mir1553UTRSites+"\t"+mir155AllSites+"\t"+exp[0]+"\t"+exp[2]+"\t"+mir155rep+"\n");
			if (mir1553UTRSites>0) {
				mir155TargetRepression[cat2ind.get(cat)].add((float) mir155rep);
				allTargetRepression[cat2ind.get(cat)].add((float) mir155rep);
			}
			else {
				mir155NonTargetRepression[cat2ind.get(cat)].add((float) mir155rep);
				allNonTargetRepression[cat2ind.get(cat)].add((float) mir155rep);
			}
			
		}
		System.out.println("Total genes"+"\t"+totalGenes+"\t"+cat2stats.get("[EnsCode]")[0]+"\t"+cat2stats.get("[Linc]")[0]+"\t"+cat2stats.get("[TUCP]")[0]);
		System.out.println("Expressed genes"+"\t"+expressedGenes+"\t"+cat2stats.get("[EnsCode]")[1]+"\t"+cat2stats.get("[Linc]")[1]+"\t"+cat2stats.get("[TUCP]")[1]);
		System.out.println("FPKM>1 genes"+"\t"+expressedAbove1Genes+"\t"+cat2stats.get("[EnsCode]")[2]+"\t"+cat2stats.get("[Linc]")[2]+"\t"+cat2stats.get("[TUCP]")[2]);
		System.out.println("Category\tmir-1 targets\tmir-1 non-targets\tmir-1 target repression\tmir-1 non-target repression\tmir-1 wilcoxon\tmir-155 targets\tmir-155 nontargets\tmir-155 target repression\tmir-155 non-target repression\tmir-155 wilcoxons");
		// Each key sharing index 1 prints the same pooled lists again.
		for (String cat : cat2ind.keySet()) {
			if (mir1TargetRepression[cat2ind.get(cat)].size()==0)
				continue;
			// After the named columns, the last three are the pooled target average, the pooled
			// non-target average and their Wilcoxon result.
			System.out.println(cat+"\t"+mir1TargetRepression[cat2ind.get(cat)].size()+"\t"+mir1NonTargetRepression[cat2ind.get(cat)].size()+"\t"+ListCalc.average(mir1TargetRepression[cat2ind.get(cat)])+"\t"+ListCalc.average(mir1NonTargetRepression[cat2ind.get(cat)])+"\t"+ReannotateLincs.computeWilcoxon(ListCalc.getFloatArr(mir1TargetRepression[cat2ind.get(cat)]), ListCalc.getFloatArr(mir1NonTargetRepression[cat2ind.get(cat)]))+"\t"+mir155TargetRepression[cat2ind.get(cat)].size()+"\t"+mir155NonTargetRepression[cat2ind.get(cat)].size()+"\t"+ListCalc.average(mir155TargetRepression[cat2ind.get(cat)])+"\t"+ListCalc.average(mir155NonTargetRepression[cat2ind.get(cat)])+"\t"+ReannotateLincs.computeWilcoxon(ListCalc.getFloatArr(mir155TargetRepression[cat2ind.get(cat)]), ListCalc.getFloatArr(mir155NonTargetRepression[cat2ind.get(cat)]))+"\t"+ListCalc.average(allTargetRepression[cat2ind.get(cat)])+"\t"+ListCalc.average(allNonTargetRepression[cat2ind.get(cat)])+"\t"+ReannotateLincs.computeWilcoxon(ListCalc.getFloatArr(allTargetRepression[cat2ind.get(cat)]), ListCalc.getFloatArr(allNonTargetRepression[cat2ind.get(cat)])));
		}
		bwMir1.close();
		bwMir155.close();
		
	}
	
	
	public void extractBetelSites() throws IOException {
		
		BasicSequenceContainer seqs = new BasicSequenceContainer();
		seqs.readSequences("W:/labuser/CLIP/clipdata/hESC_CCRs_30_extended.fasta",OutputUtilities.CompressionType.UNCOMPRESSED);
		LocatedGeneDb ccrs = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		for (String header : seqs.getAllHeaders()) {
			String[] toks = header.split("T2C_position=");
			String[] toks2 = toks[1].split("/|");
			String chrPlus = toks2[0].split(":")[0];
			long mutPos = Long.parseLong(toks2[0].split(":")[1]);
			String id = toks[0].split("/|")[3];
			// The last character of the chromosome token is the strand. The region spans mutPos-15
			// to mutPos+15, so position 1000 gives 985 to 1015.
			ccrs.addGene(chrPlus.substring(0, chrPlus.length()-1), id, mutPos-15, mutPos+15, chrPlus.charAt(chrPlus.length()-1) , id, toks2[1], 0, 0);
		}
		LincUtils.writeBEDFile(ccrs, "W:/ucsctracks/hg18.hESCs.CCRs.bed", "");
		
	}
	
	public static void analyzeCuffDiffExpMat(LocatedGeneDb geneDB, LocatedGeneDb lincs, String filename, String[] headers) throws IOException {
				
		BufferedWriter bw = OutputUtilities.openOutput(filename+".expMat.txt");
		bw.write("ID\tSymbol\tDescription\tLength\tPosition");
		for (String header : headers)
			bw.write("\t"+header);
		bw.write("\tSamples with expression");
		bw.write("\n");
		int minMaxExp = 1;
		for (String[] row : OutputUtilities.readStringTable(filename,true)) {
			LocatedGene gene = null;
			Set<String> names = new TreeSet<String>();
			Set<String> ids = new TreeSet<String>();
			for (String id : row[0].split("/|")) {
				Set<LocatedGene> trans = geneDB.getGenesByName(id);
				if (trans == null || trans.isEmpty())
					continue;
				// The id must contain '_', and the part before the last one must be a linc id. For
				// example, "X_2" is looked up as "X".
				String name = id.substring(0,id.lastIndexOf('_'));
				if (lincs.getGeneByID(name)==null)
					continue;
				// When several ids match, the last match supplies the description, length and
				// position.
				gene = trans.iterator().next();
				names.add(gene.getName());
				ids.add(gene.getIdentifier());
			}
			if (gene==null)
				continue;
			// the first 9 columns are annotations, then each sample takes 4 columns with the value first and the status last
			int cols = (row.length-9)/4;
			// For example, 21 columns give (21-9)/4 = 3 samples. Samples whose status is not "OK"
			// stay NaN in the output.
			float[] prof = new float[cols];
			Arrays.fill(prof,Float.NaN);
			int count = 0;
			int usefulVals = 0;
			for (int k=9; k<row.length; k+=4)  {
				if (row[k+3].equals("OK")) {
					prof[count] = Float.parseFloat(row[k]);
					usefulVals++;
				}
				count++;
			}
			float maxExp = VecCalc.getMax(prof);
			// Rows whose highest OK value is below 1 are dropped.
			if (maxExp<minMaxExp)
				continue;
			bw.write(ids.toString().substring(1,ids.toString().length()-1)+"\t"+names.toString()+"\t"+gene.getDescription()+"\t"+gene.getExonicLength()+"\t"+gene.getPositionString());
			for (int k=0; k<cols; k++) 
				bw.write("\t"+prof[k]);
			bw.write("\t"+usefulVals);
			bw.write("\n");
		}

		bw.close();

	}
	
	public ExtendedDataMatrix loadCountFiles(String[] filenames) throws IOException {
		
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		expData.setConditionTitles(filenames);
		for (int k=0; k<filenames.length; k++) {
			System.out.println(filenames[k]);
			for (String[] row : OutputUtilities.readStringTable(filenames[k],false, OutputUtilities.CompressionType.GZIP)) {
				float[] prof = null;
				if (!expData.getProbeIds().contains(row[0])) {
					prof = new float[filenames.length];
					expData.addRow(row[0],row[0], prof);
				}
				else
					prof = expData.getDataRow(expData.getProbeIndex(row[0]));
					
				// A probe first seen in a later file keeps 0 for the earlier files.
				prof[k] = Float.parseFloat(row[1]);
			}		
		}

		return expData;
	}
	
	public void analyzeCuffDiff() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tpauliDB cannot be resolved to a variable\n\tlincs cannot be resolved to a variable\n");
	}
}
