/*
 * Measures CAGE promoter signal for lincRNA and protein-coding gene clusters, with main
 * dispatching one of three commands. compareCAGETags looks in several BED files for same-strand
 * CAGE tags within 500 bases of each member's 5' end, gathered per cluster. It reports tag counts,
 * summed scores and a log2 ratio between the first two files. processCAGEFile recolors tags by
 * strand and filters them by a score carried in the identifier. annotateExpression streams a
 * gzipped CAGE expression matrix, assigns each promoter row to the clusters whose genes it
 * touches, and writes per-cluster expression summed by sample type; index 0 of every paired array
 * means lincRNAs and index 1 coding genes.
 */
package scripts.lincs.global;

import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.ScriptBase;
import scripts.lincs.AnalyzeDevelopmentalTFs;
import scripts.lincs.LincUtils;

public class LincRNACAGEAnalysis extends ScriptBase{
	
	public void compareCAGETags(String[] bedFiles, String[] id2clusterFiles, String outFile, String name) throws IOException{
		// Minimum number of tags, summed over the first two BED files, before a cluster gets a
		// log2 ratio.
		double an = 3;
		
		
		Map<String, Set<String>>[] clusters = new HashMap[]{new HashMap<String, Set<String>>(), new HashMap<String, Set<String>>()};
		for (int i=0; i<2; i++){
			// Each file maps a cluster ID to its member IDs; file 0 must hold lincRNA clusters and
			// file 1 coding-gene clusters, because they are paired with dbs by index.
			clusters[i] = TranslationUtilities.loadMultiMapping(id2clusterFiles[i], "\t", 2, 1);
		} 
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadLincs("hg19");
		LocatedGeneDb genes = AnalyzeDevelopmentalTFs.loadReconstructedCoding("hg19");
		LocatedGeneDb[] cageTags = new LocatedGeneDb[bedFiles.length];
		for (int k=0; k<bedFiles.length; k++) {
			// Tags are read as gzipped tab-separated BED; the per-tag score summed later comes
			// from the "Col6" property of these records.
			cageTags[k] = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), bedFiles[k], false, OutputUtilities.CompressionType.GZIP, "\t");
		}
		
		LocatedGeneDb[] dbs = new LocatedGeneDb[]{lincs, genes};
		
		String[] names = new String[]{"Lincs", "Genes"};
		
		// Gets one line per member ID of every cluster that passes the tag threshold, across both
		// gene sets.
		BufferedWriter bwRatios = OutputUtilities.openOutput(outFile+".ratios.txt");
		bwRatios.write("ID\t"+name+"\n");
		
		for (int i=0; i<2; i++){
			BufferedWriter bw = OutputUtilities.openOutput(outFile+"."+names[i]+".txt");
			bw.write("ClusterID\tPosition\tGeneIDs");
			for (String bedFile: bedFiles)
				bw.write("\t$"+bedFile+" counts");
			for (String bedFile: bedFiles)
				bw.write("\t$"+bedFile+" sums");
			bw.write("\t"+name);
			bw.write("\tX");
			bw.write("\n");
			for (String cluster: clusters[i].keySet()){
				// Sets, so a tag near the 5' ends of two members of the same cluster counts once.
				Set<LocatedGene>[] myCAGE = new Set[bedFiles.length];
				for (int k=0; k<bedFiles.length; k++) 
					myCAGE[k] = new HashSet<LocatedGene>();
				// chr ends as the chromosome of the last member found in the database; the span
				// starts inverted so the first found gene sets both bounds.
				String chr = null;
				long minStart = Long.MAX_VALUE;
				long maxEnd = 0;
				for (String id: clusters[i].get(cluster)){
					LocatedGene gene = dbs[i].getGeneByID(id);
					// IDs absent from the database are skipped here but still listed in the
					// GeneIDs column.
					if (gene==null)
						continue;
					chr = gene.getChrName();
					maxEnd = Math.max(maxEnd, gene.getEnd());
					minStart = Math.min(minStart, gene.getStart());
					// A 1001-base window centered on the strand-aware 5' end; a tag counts if it
					// is on the same strand and overlaps it.
					GenePositionInfo pos5 = new GenePositionInfo(gene.getChrName(), gene.get5End()-500, gene.get5End()+500, gene.getOrientation());
					for (int k=0; k<bedFiles.length; k++) {
						if (cageTags[k].getChrNames().contains(gene.getChrName())){
							for (LocatedGene cageTag: cageTags[k].getGenesByChr(gene.getChrName())){
								if (cageTag.getOrientation()==gene.getOrientation() && cageTag.getOverlap(pos5)>0){
									myCAGE[k].add(cageTag);
								}
							}
						}
					}
				}
				// No member resolved, so there is no position to report and the cluster is left
				// out of both outputs.
				if (chr == null)
					continue;
				
				int counts[] = new int[bedFiles.length];
				double sums[] = new double[bedFiles.length];
				for (int k=0; k<myCAGE.length; k++){
					counts[k] = myCAGE[k].size();
					for (LocatedGene cageTag: myCAGE[k])
						sums[k]+=Double.valueOf(cageTag.getProp("Col6"));
				}
				bw.write(cluster+"\t"+chr+":"+minStart+"-"+maxEnd);
				String idStr = "";
				for (String id: clusters[i].get(cluster)){
					if (!idStr.isEmpty())
						idStr+="|";
					idStr += id;
				}
				bw.write("\t"+idStr);
				for (int k=0; k<counts.length; k++)
					bw.write("\t"+counts[k]);
				for (int k=0; k<counts.length;  k++)
					bw.write("\t"+sums[k]);
				
				// Needs at least two BED files. Example: counts 2 and 1 pass; sums 1 and 7 give
				// log2((7+1)/(1+1)) = 2, the +1 keeping zero sums finite. Below the threshold an
				// empty cell keeps the column count fixed.
				if (counts[1]+counts[0]>=an){
					double ratio = Math.log((sums[1]+1)/(sums[0]+1))/Math.log(2);
					bw.write("\t"+ratio);
					for (String id: clusters[i].get(cluster))
						bwRatios.write(id+"\t"+ratio+"\n");
				}
				else
					bw.write("\t");
				
				
				// Constant trailing column matching the "X" header.
				bw.write("\tX");
				bw.write("\n");
				
			}
			bw.close();
		}
		bwRatios.close();
	}
	
	public void processCAGEFile(String inFile, String outFile) throws IOException{
		LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), inFile, false);
		
		LocatedGeneDb outDB = new LocatedGeneDb(TaxonomyUniverse.getHuman());
		for(String chr: db.getChrNames()){
			for (LocatedGene gene: db.getGenesByChr(chr)){
				// Each of two input colors is replaced by a strand-specific pair of colors; tags
				// with any other color pass through unchanged.
				if (gene.getProp("Color").equals("30,144,255")){
					if (gene.getOrientation()=='+'){
						gene.setProp("Color", "255,0,0");
					}
					else{
						gene.setProp("Color", "0,0,255");
					}
				}
				else if (gene.getProp("Color").equals("60,179,113")){
					if (gene.getOrientation()=='+'){
						gene.setProp("Color", "160,20,20");
					}
					else{
						gene.setProp("Color", "20,20,160");
					}
				}
				// The score is the last comma-separated token of the identifier, so identifiers
				// must end in a parseable number or Float.parseFloat throws.
				String[] idToks = gene.getIdentifier().split(","); 
				float score = Float.parseFloat(idToks[idToks.length-1]);
				// Only tags scoring at least 0.14 are written, although the recoloring above
				// touched every tag.
				if (score>=0.14)
					outDB.addGene(gene);
			}
		}
		
		LincUtils.writeBEDFile(outDB, outFile, "");
	}
	
	public void annotateExpression(LocatedGeneDb[] dbs, String[] id2clusterFiles, String cageFile, String outFile) throws IOException {
		
		// Sample annotation table; the first value of each entry is the sample type that columns
		// are grouped by.
		Map<String, String[]> sampleKey = OutputUtilities.loadTableMap("CAGE_samples.txt", 7);
		
		int flank = 200;
		BufferedReader br = OutputUtilities.openGZipInput(cageFile);
		String line = br.readLine();
		// Skips '#' lines; the first other line is the header, with seven descriptive columns
		// before the sample columns.
		while (line.charAt(0)=='#') {
			line = br.readLine();
		}
		List<String> headers = Arrays.asList(line.split("\t"));
		String[] samples = new String[headers.size()-7];
		int actualSamples = 0;
		Set<String> sampleNames = new TreeSet<String>();
		
		for (int k=7; k<headers.size(); k++) {
			String header = headers.get(k);
			if (header.split("\\.").length<3) {
				System.out.println("ERROR:"+Arrays.asList(header.split("\\.")).toString());
				continue;
			}
			
			// The sample ID is the third dot-separated part of the column name; columns with fewer
			// parts, no table entry or a blank type keep a null slot in samples and are ignored
			// below.
			String sampleID = header.split("\\.")[2];
			if (!sampleKey.containsKey(sampleID)) {
				System.out.println(sampleID);
				continue;
			}
			if (sampleKey.get(sampleID)[0].trim().length()>0){
				samples[k-7] = sampleKey.get(sampleID)[0].trim();
				sampleNames.add(sampleKey.get(sampleID)[0].trim());
				actualSamples++;
			}
		}
		System.out.println(actualSamples+" samples will be used for "+sampleNames.size()+" types "+sampleNames.toString());
		
		// Per gene set: cluster to the list of matched-row profiles, gene ID to cluster, and
		// cluster to the genes that matched.
		Map<String, List<Map<String, AbstractList<Float>>>>[] cluster2Profs = new Map[id2clusterFiles.length];
		Map<String, String>[] id2cluster = new Map[id2clusterFiles.length];
		Map<String, Set<LocatedGene>>[] cluster2observedIDs = new Map[id2clusterFiles.length];
		for (int ind=0; ind<id2cluster.length; ind++){
			cluster2observedIDs[ind] = new HashMap<String, Set<LocatedGene>>();
			cluster2Profs[ind] = new HashMap<String, List<Map<String, AbstractList<Float>>>>();
			id2cluster[ind] = TranslationUtilities.loadMapping(id2clusterFiles[ind]);
		}
		
		BufferedWriter bwPromoter = OutputUtilities.openOutput(outFile+".promoters.txt");
		String[] row = new String[headers.size()];
		int k=0;
		// Reads and discards the line after the header before the loop starts reading data rows.
		line = br.readLine();
		while (true){
			line = br.readLine();
			if (line == null)
				break;
			k++;
			if (k%10000==0)
				System.out.println(k);
			// Fills the reused row buffer, sized to the header's column count.
			Strings.splitIntoBuffer(line, "\t", row);
			
			// row[0] has the form chr:start..end,strand; e.g. "chr17:37081853..37081878,+" yields
			// chr17 and '+', and with flank 200 a window of 37081653..37082078.
			String chr = row[0].split(":")[0];
			char strand = row[0].split(",")[1].charAt(0);
			Map<String, AbstractList<Float>> prof = null;
			
			GenePositionInfo pos5 = new GenePositionInfo(chr, -flank+Long.parseLong(row[0].split(":")[1].split("\\.\\.")[0]),
					flank+Long.parseLong(row[0].split(",")[0].split("\\.\\.")[1]), strand);
			GenePositionInfo posPrecise = new GenePositionInfo(chr, Long.parseLong(row[0].split(":")[1].split("\\.\\.")[0]),
					Long.parseLong(row[0].split(",")[0].split("\\.\\.")[1]), strand);
			Set<String> myClusters = new TreeSet<String>();
			for (int ind=0; ind<dbs.length; ind++){
				if (dbs[ind].getChrNames().contains(chr)){
					for (LocatedGene gene: dbs[ind].getGenesByChr(chr)){
						if (gene.getOrientation()!=strand)
							continue;
						if (row[0].equals("chr17:37081853..37081878,+") && gene.getIdentifier().equals("linc|3P|HCLUST_14492|TCONS_00025119:3.49528|166AA|84AA|")){
							System.out.println("HERE");
							System.out.println(posPrecise);
							System.out.println(gene.getPositionString());
							System.out.println(gene.getExonOverlap(posPrecise));
						}
						// A gene matches if its 5' end base falls in the widened window or any of
						// its exons overlaps the exact tag interval.
						if (pos5.getOverlap(gene.get5End(), gene.get5End()+1)>0 || gene.getExonOverlap(posPrecise)>0){
							if (id2cluster[ind].containsKey(gene.getIdentifier())){
								if (row[0].equals("chr17:37081853..37081878,+") && gene.getIdentifier().equals("linc|3P|HCLUST_14492|TCONS_00025119:3.49528|166AA|84AA|"))
									System.out.println("HERE2");
								String clusterID = id2cluster[ind].get(gene.getIdentifier());
								if (ind==0 && clusterID.equals("5320"))
									System.out.println("5320 FOUND");
								if (!cluster2Profs[ind].containsKey(clusterID))
									cluster2Profs[ind].put(clusterID, new ArrayList<Map<String,AbstractList<Float>>>());
								// The profile is built once per row, on the first match, and the
								// same map is shared by every cluster the row hits.
								if (prof ==null){
									prof = new TreeMap<String,  AbstractList<Float>>();
									// Groups the row's values by sample type, so several replicate
									// columns of one type become one list.
									for (int j=7; j<row.length; j++){
										if (samples[j-7]!=null){
											if (!prof.containsKey(samples[j-7]))
												prof.put(samples[j-7], new ArrayList<Float>());
											prof.get(samples[j-7]).add(Float.parseFloat(row[j]));
										}
									}
								}
								
								// Appended once per matching gene, so a row that hits two members
								// of one cluster is counted twice for it.
								cluster2Profs[ind].get(clusterID).add(prof);
								CollectionUtil.addToMultiMap(clusterID, gene, cluster2observedIDs[ind]);
								myClusters.add(ind+":"+clusterID);
							}
						}
					}
				}
			}
			// Echoes the seven descriptive columns plus the set of "index:clusterID" labels, e.g.
			// "[0:12, 1:7]", or "[]" when nothing matched.
			bwPromoter.write(row[0]);
			for (int l=1; l<7; l++)
				bwPromoter.write("\t"+row[l]);
			bwPromoter.write("\t"+myClusters);
			bwPromoter.write("\n");
		}
		br.close();
		bwPromoter.close();
		
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("ID");
		for (String sample: sampleNames)
			bw.write("\t"+sample);
		bw.write("\n");
		
		// Header and values both follow the sorted sampleNames order, so the columns line up.
		for (int ind=0; ind<cluster2Profs.length; ind++){
			for (String clusterID: cluster2Profs[ind].keySet()){
				float[] sumProf = new float[sampleNames.size()];
				int sampleCount = 0;
				for (String sample: sampleNames){
					float sum = 0.0f;
					int count = 0;
					for (Map<String, AbstractList<Float>> map: cluster2Profs[ind].get(clusterID)){
						if (map.containsKey(sample)){
							if (!map.get(sample).isEmpty()){
								// Each row contributes the mean of its replicate values; e.g. rows
								// with [2,4] and [5] for one type give 3+5 = 8.
								sum += ListCalc.average(map.get(sample));
								count++;
							}
						}
					}
					sumProf[sampleCount] = sum;
					sampleCount++;
				}
				// Every gene observed in the cluster gets the same cluster-level profile line;
				// genes never matched by a row are not listed.
				for (LocatedGene observed: cluster2observedIDs[ind].get(clusterID)) {
					bw.write(observed.getIdentifier());
					for (int j=0; j<sumProf.length; j++)
						bw.write("\t"+sumProf[j]);
					bw.write("\n");
				}
			}
		}
		
		bw.close();
	}
			
	public static final void main(String[] args) throws IOException{
		LincRNACAGEAnalysis script = new LincRNACAGEAnalysis();
		// args[0] picks the command; the remaining arguments are positional and unchecked.
		String command = args[0];
		
		if (command.equals("compare")){
			// compare takes comma-separated BED files, comma-separated lincRNA then gene cluster
			// files, an output prefix, and the ratio column name.
			String[] bedFiles = args[1].split(",");
			String[] id2clusterFile = args[2].split(",");
			String outFile = args[3];
			String name = args[4];
			script.compareCAGETags(bedFiles, id2clusterFile, outFile, name);
		}
		else if (command.equals("process")){
			script.processCAGEFile(args[1], args[2]);
		}
		else if (command.equals("count_expression")){
			// count_expression takes a species name for loading both gene sets, lincRNA and gene
			// cluster files, a gzipped CAGE matrix and an output path.
			String specName = args[1];
			LocatedGeneDb genes = AnalyzeDevelopmentalTFs.loadReconstructedCoding(specName);
			LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadLincs(specName);
			String lincID2Cluster = args[2];
			String geneID2Cluster = args[3];
			String cageFile = args[4];
			String outFile = args[5];
			script.annotateExpression(new LocatedGeneDb[]{lincs, genes}, new String[]{lincID2Cluster, geneID2Cluster}, cageFile, outFile);
		}
	}
}
