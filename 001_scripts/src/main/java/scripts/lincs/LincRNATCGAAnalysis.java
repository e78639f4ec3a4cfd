/*
 * Builds and analyses expression tables for samples named by dash-separated barcodes, separating
 * lincRNA from coding genes. main runs one step, chosen by its first argument. compileSamples
 * reads per-sample quantification files into one matrix whose series are 'tissue$sampleType'.
 * annotateTCGALincs writes the locus-link tables that compileSamples uses to label gene rows
 * 'Coding' or 'lincRNA', and metaAnalyze merges compiled matrices and writes per-series statistics
 * and tumour-versus-normal rank-sum p-values for each label. combineByPatient averages columns per
 * patient key, and combineWithAnnotationData joins chosen genes with per-patient annotation rows.
 */
package scripts.lincs;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataMerger;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.expression.util.ExpressionFileWriter;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import scripts.ScriptBase;

/**
 * Each public method is one step selected by main's first argument; the class declares no fields
 * of its own, so steps share data only through files.
 */
public class LincRNATCGAAnalysis extends ScriptBase {

	/**
	 * Selects which quantification files compileSamples keeps, which column holds the value and
	 * how each new row gets its symbol.
	 */
	enum DataType{TRANSCRIPTS, GENES, MIRNA};

	/**
	 * Keeps the sample files of the requested kind, optionally drops unpaired participants, then
	 * fills one row per probe ID and one column per sample. Samples are ordered by name because
	 * filenames is a TreeMap, and a sample listed twice keeps its last file. Barcode fields 1, 2
	 * and 3 (split on '-') give the tissue-site key, the participant and the sample code, whose
	 * first two characters look up the sample type.
	 */
	public void compileSamples(String sampleFile, String dir, 
			String outFile, String lincAnnotFile, String geneAnnotFile, 
			Map<String, String> transcript2gene,
			String tssFile, String sampleTypeFile, boolean paired, DataType type) throws IOException{

		// tssToTissue is keyed by barcode field 1 and sampleToType by the two-character sample
		// code; both feed the series labels built below, so every code must be present in
		// sampleTypeFile.
		Map<String, String> tssToTissue = TranslationUtilities.loadMapping(tssFile, "\t", 1, 3);
		Map<String, String> sampleToType = TranslationUtilities.loadMapping(sampleTypeFile, "\t", 1, 2);

		Map<String, String[]> lincTableMap = null;
		Map<String, String[]> geneTableMap = null;
		// 'NONE' turns off Coding/lincRNA labelling: geneTableMap stays null and GENES rows keep
		// an empty symbol. Both tables are keyed by the locus link.
		if (!lincAnnotFile.equals("NONE")){
			lincTableMap = OutputUtilities.loadTableMap(lincAnnotFile, 1);
			geneTableMap = OutputUtilities.loadTableMap(geneAnnotFile, 1);
		}


		Map<String, String> filenames = new TreeMap<String, String>();
		// Column 0 holds the file name and column 1 the sample name; the substring test keeps
		// isoform, gene or protein, or miRNA files according to type.
		for (String[] row : OutputUtilities.readStringTable(sampleFile, true)){
			if (type.equals(DataType.TRANSCRIPTS)){
				if (row[0].indexOf("rsem.isoforms.normalized_results") == -1) continue;
			}else if (type.equals(DataType.GENES)){
				if (row[0].indexOf("rsem.genes.normalized_results") == -1 && row[0].indexOf("protein_expression") == -1)continue;
			}else if (type.equals(DataType.MIRNA)){
				if (row[0].indexOf("mirna.quantification") == -1)continue;
			}
			filenames.put(row[1], row[0]);
		}

		System.out.println(filenames.size() + " files to go through");

		// filter paired samples
		Map<String, Set<String>> participantToTypes = new HashMap<String,Set<String>>();
		// A participant is kept only if its samples include both a Tumor and a Normal type; its
		// set holds at most these two labels, so size 2 means both. Example: a participant with
		// 'Primary solid Tumor' and 'Solid Tissue Normal' samples stays, and one with only tumours
		// is dropped.
		if (paired){
			int preReduceSize = filenames.size();
			// identify patients with matching samples
			for (String sampleName : filenames.keySet()){
				String participant = sampleName.split("-")[2];
				if (sampleToType.get(sampleName.split("-")[3].substring(0,2)).indexOf("Tumor") > -1){
					CollectionUtil.addToMultiMap(participant, "Tumor", participantToTypes);
				}
				if (sampleToType.get(sampleName.split("-")[3].substring(0,2)).indexOf("Normal") > -1){
					CollectionUtil.addToMultiMap(participant, "Normal", participantToTypes);
				}
			}

			// Filter non-matching samples 
			Iterator<String> iter = filenames.keySet().iterator();
			while (iter.hasNext()){
				String sampleName = iter.next();
				String participant = sampleName.split("-")[2];
				if (participantToTypes.containsKey(participant) && participantToTypes.get(participant).size() >= 2) continue;
				iter.remove();
			}

			int postReduceSize = filenames.size();
			System.out.println("Paired data - will process only " + postReduceSize + "/" + preReduceSize + " samples");
		}


		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);

		// sampleArr takes on the sorted key order, so column ind always refers to the ind-th
		// sample name.
		ArrayList<String> sampleNames = new ArrayList<String>(filenames.keySet());
		String[] sampleArr = new String[sampleNames.size()];
		sampleNames.toArray(sampleArr);
		String[] seriesArr = new String[sampleNames.size()];
		for (int ind = 0; ind < seriesArr.length; ++ind){
			// Series label is 'tissue$sampleType', e.g. 'Kidney$Primary solid Tumor'; metaAnalyze
			// builds its comparison keys in this same form.
			seriesArr[ind] = tssToTissue.get(sampleArr[ind].split("-")[1]) + "$" + sampleToType.get(sampleArr[ind].split("-")[3].substring(0,2));
		}

		expData.setConditionTitles(sampleArr);
		expData.setConditionSeries(seriesArr);
		for (int ind = 0; ind < sampleArr.length; ++ind){
			System.out.println((ind + 1) + "/" + sampleArr.length + " " + sampleArr[ind] + " " + seriesArr[ind]);
			String[][] table = null;
			// If the file is missing under dir, the same relative path is retried with 'HiSeq'
			// replaced by 'GA' in the directory; a second IOException propagates.
			try{
				table = OutputUtilities.readStringTable(dir + filenames.get(sampleArr[ind]) + ".gz", true, OutputUtilities.CompressionType.GZIP);
			}catch (IOException exp){
				table = OutputUtilities.readStringTable(dir.replace("HiSeq", "GA") + filenames.get(sampleArr[ind]) + ".gz", true, OutputUtilities.CompressionType.GZIP);
			}

			// Transcript and gene files hold the value in column 1 and miRNA files in column 2.
			// Rows whose value is not a float, such as headers, are skipped before any row is
			// created.
			for (String[] row : table){
				float val = Float.NaN;
				try{
					switch(type){
					case TRANSCRIPTS:
						val = Float.parseFloat(row[1]);
						break;
					case GENES:
						val = Float.parseFloat(row[1]);
						break;
					case MIRNA:
						val = Float.parseFloat(row[2]);
						break;
					}
				}catch (NumberFormatException exp){
					// skip rows without a numeric value
					continue;
				}

				float[] prof = null;
				// A probe seen for the first time gets a profile filled with NaN, so samples that
				// lack the probe stay NaN in the output.
				if (!(expData.getProbeIdsSet().contains(row[0]))){
					prof = new float[sampleArr.length];
					Arrays.fill(prof, Float.NaN);
					String symbol = "";

					// TRANSCRIPTS falls through to MIRNA: both map the ID through transcript2gene
					// or keep the raw ID as the symbol. For GENES the locus link is the second '|'
					// field, e.g. 'ABC|1234' gives '1234'. The gene table is checked first, so an
					// ID found in both tables is labelled Coding, and an ID found in neither keeps
					// an empty symbol.
					switch(type){
					case TRANSCRIPTS:
					case MIRNA:
						if (transcript2gene.containsKey(row[0])){
							symbol = transcript2gene.get(row[0]);
						}else{
							symbol = row[0];
						}
						break;
					case GENES:
						if (geneTableMap != null){
							String locusLink = row[0].split("\\|")[1];
							if (geneTableMap.containsKey(locusLink)){
								symbol = "Coding";
							}else if(lincTableMap.containsKey(locusLink)){
								symbol = "lincRNA";
							}
						}
					}

					expData.addRow(row[0], symbol, prof);
				}else{
					prof = expData.getDataRow(expData.getProbeIndex(row[0]));
				}


				// If one file lists the same ID twice, the later row overwrites this column.
				prof[ind] = val;
			}
		}



		// Transcript rows are summed per symbol, so all isoforms mapped to the same
		// transcript2gene value become one row; gene and miRNA matrices are written as read.
		if (type.equals(DataType.TRANSCRIPTS)){
			MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_SUM);
			expData = collapsor.collapseBySymbol(expData);
		}

		// Series and symbol columns are written because metaAnalyze groups samples by series and
		// splits rows into lincRNA, Coding and other by symbol.
		ExpressionFileWriter efw = new ExpressionFileWriter();
		efw.setWriteSeries(true);
		efw.setWriteSymbolCol(true);
		efw.writeData(outFile, expData);
	}

	/**
	 * Returns the sorted IDs of reference genes that share a chromosome and strand with some
	 * cluster member, overlap its span and have an exon overlap of at least 200 as getExonOverlap
	 * measures it. Members on chromosomes that are absent from the reference contribute nothing,
	 * so the result may be empty.
	 */
	public static Set<String> fetchKnownGeneIDs(Set<LocatedGene> cluster, LocatedGeneDb knownGeneRef){
		SortedSet<String> ids = new TreeSet<String>();
		SortedSet<String> names = new TreeSet<String>();
		for (LocatedGene gene : cluster){
			if (!(knownGeneRef.getChrNames().contains(gene.getChrName()))) continue;
			for (LocatedGene refGene : knownGeneRef.getGenesByChr(gene.getChrName())){
				if (ids.contains(refGene.getIdentifier())) continue;
				if (refGene.getOrientation() != gene.getOrientation()) continue;
				// The span test drops genes whose extents don't touch before the exon comparison
				// runs; the earlier ID check stops a gene that has already matched from being
				// tested again.
				if (refGene.getPosition().getOverlap(gene.getPosition()) == 0) continue;
				if (refGene.getExonOverlap(gene) >= 200){
					ids.add(refGene.getIdentifier());
					names.add(refGene.getName());
				}
			}
		}
		return ids;
	}

	/**
	 * For every input matrix, averages the columns that share a patient key and stacks all rows
	 * under one set of patient columns. The keys are barcode fields 1-3 joined by '-' across every
	 * condition title of every file, so the output columns are the sorted union over all inputs.
	 */
	public void combineByPatient(String[] filenames, String outFile) throws IOException{
		// first, obtain patient information from the samples 

		ExtendedDataMatrix[] expData = new ExtendedDataMatrix[filenames.length];
		Set<String> patients = new TreeSet<String>();
		for (int i = 0; i < filenames.length; ++i){
			expData[i] = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			// Each file is loaded once here, and the loaded matrix is reused in the second pass.
			loadDataSimple(filenames[i], expData[i], true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			String[] conditionTitles = expData[i].getConditionTitles();
			for (int c = 0; c < conditionTitles.length; ++c){
				String sample = conditionTitles[c];
				patients.add(sample.split("-")[1] + "-" + sample.split("-")[2] + "-" + sample.split("-")[3]);
			}
		}

		String[] patientArr = new String[patients.size()];
		patients.toArray(patientArr);
		ExtendedDataMatrix outData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		outData.setConditionTitles(patientArr);

		// now process each matrix
		for (int i = 0; i < filenames.length; ++i){
			MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expData[i]);
			// One list of column indices per patient, indexed in the same order as patientArr.
			AbstractList<Integer>[] patientCols = new ArrayList[patientArr.length];
			for (int j = 0; j < patientCols.length; ++j){
				patientCols[j] = new ArrayList<Integer>();
			}

			for (int j = 0; j < expData[i].sizeConditions(); ++j) {
				// A column joins a patient only when title characters 5 to 15 equal a key built
				// above. With a four-character first field, e.g. 'ABCD-EF-GHIJ-01A-xx', the slice
				// is 'EF-GHIJ-01A', which matches fields 1-3. Titles whose slice matches no key
				// are left out.
				String patientID = expData[i].getConditionTitles()[j].substring(5,16);
				if (patients.contains(patientID)){
					// binarySearch is valid because patientArr comes from a TreeSet and is
					// therefore sorted.
					int pind = Arrays.binarySearch(patientArr, patientID);
					patientCols[pind].add(j);
				}
			}
			float[][] data = new float[patientArr.length][];
			for (int j = 0; j < patientCols.length; ++j){
				if (!(patientCols[j].isEmpty())){
					int[] colIDs = new int[patientCols[j].size()];
					for (int l = 0; l < colIDs.length; ++l){
						colIDs[l] = patientCols[j].get(l);
					}
					// data[j] holds the per-probe mean over this patient's columns; data[j] stays
					// null for patients with no column in this file.
					data[j] = mda.getAverageColumn(colIDs);
				}
			}
			for (int j = 0; j < expData[i].sizeProbes(); ++j){
				float[] prof = new float[patientArr.length];
				Arrays.fill(prof, Float.NaN);
				for (int l = 0; l < prof.length; ++l){
					// Patients absent from this file stay NaN in every row it contributes.
					if (data[l] != null) prof[l] = data[l][j];
				}
				// The rows of each file are added after those of the previous files, each keeping
				// its own probe ID and symbol.
				outData.addRow(expData[i].getProbeId(j), expData[i].getSymbol(j), prof);
			}
		}
		outData.writeTabDelimited(outFile);
	}
	/**
	 * First for lincRNAs and then for coding genes, groups overlapping entries on each chromosome
	 * into clusters and finds the knownGene IDs of each cluster. Writes one line per locus link
	 * and cluster member to locusLink2lincs.txt or locusLink2genes.txt in the working directory. A
	 * line holds the locus link, the cluster span 'chr:min-max', the manual annotation of that
	 * span and the member's ID.
	 */
	public void annotateTCGALincs(String knownGeneFile, String known2LocusLink) throws IOException{
		LocatedGeneDb lincs = AnalyzeDevelopmentalTFs.loadHumanLincs();
		LocatedGeneDb genes = AnalyzeDevelopmentalTFs.loadHumanGenes();
		LocatedGeneDb lincManual = AnalyzeDevelopmentalTFs.loadManual(lincs.getSpecies());
		LocatedGeneDb knownGenes = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), knownGeneFile);
		int withKnowns = 0;
		int singleLocusLink = 0;
		int[] allByType = new int[3];
		int[] withKnownsByType = new int[3];
		Map<String, String> known2gene = TranslationUtilities.loadMapping(known2LocusLink);

		BufferedWriter bwLocusLinkLincs = OutputUtilities.openOutput("locusLink2lincs.txt");
		BufferedWriter bwLocusLinkGenes = OutputUtilities.openOutput("locusLink2genes.txt");

		LocatedGeneDb[] dbs = new LocatedGeneDb[]{lincs, genes};
		BufferedWriter[] bws = new BufferedWriter[]{bwLocusLinkLincs, bwLocusLinkGenes};
		// dbs and bws are parallel arrays; the counters are reset for each database so that each
		// summary covers only that database.
		for (int ind = 0; ind < dbs.length; ++ind){
			BufferedWriter bw = bws[ind];
			LocatedGeneDb db = dbs[ind];
			withKnowns = 0;
			singleLocusLink = 0;
			Arrays.fill(allByType, 0);
			Arrays.fill(withKnownsByType, 0);
			for (String chr : db.getChrNames()){
				AbstractList<SortedSet<LocatedGene>> clusters = LincUtils.clusterByOverlaps(db, chr, false);
				for (SortedSet<LocatedGene> cluster : clusters){
					// A cluster is type 0 unless a member ID contains 'EnsAS', which makes it type
					// 2; the three-slot arrays match the three summary lines printed after the
					// loop.
					int clusterType = 0;
					long minStart = Long.MAX_VALUE;
					long maxEnd = 0;
					boolean meInterest = false;
					for (LocatedGene gene : cluster){
						// This ID check and the knownGene ID check below only print diagnostics;
						// they change no counts or output.
						if (gene.getIdentifier().equals("ENST00000304874")){
							meInterest = true;
							System.out.println(gene.getIdentifier());
						}
						if (gene.getIdentifier().indexOf("EnsAS") > -1){
							clusterType = 2;
						}
						// minStart and maxEnd track the span that covers every member; for
						// example, members at 100-500 and 300-900 give 100-900.
						minStart = Math.min(gene.getStart(), minStart);
						maxEnd = Math.max(gene.getEnd(), maxEnd);
					}
					allByType[clusterType]++;

					Set<String> knownGeneIDs = fetchKnownGeneIDs(cluster, knownGenes); 
					if (!knownGeneIDs.isEmpty()){
						if (knownGeneIDs.contains("uc003tuq.2")){
							System.out.println("!!! " + knownGeneIDs);
						}
						++withKnowns;
						withKnownsByType[clusterType]++;

						// Only type 0 clusters are written; clusters of other types are counted
						// and then skipped.
						if (clusterType > 0) continue;
						// collect the LocusLink ids of the known genes
						Set<String> locusLinks = new HashSet<String>();
						for (String known : knownGeneIDs){
							if (known2gene.containsKey(known)){
								locusLinks.add(known2gene.get(known));
							}
						}
						// Clusters whose known IDs have no locus link in the mapping are counted
						// as having knowns but are written nowhere.
						if (locusLinks.isEmpty()) continue;

						// Counts clusters with at least one mapped locus link, however many they
						// have.
						++singleLocusLink;
						for (String locusLink : locusLinks){
							for (LocatedGene gene : cluster){
								bw.write(locusLink + "\t" + 
										chr + ":" + minStart + "-" + maxEnd + "\t" +
										LincUtils.getManualAnnot(new GenePositionInfo(chr, minStart, maxEnd, '+'), lincManual) + "\t" +
										gene.getIdentifier() + "\n");
							}
						}				
					}

				}
			}
			bw.close();
			System.out.println(withKnowns + "/" + db.size() + " of the genes have a knownGene ID");
			System.out.println(withKnownsByType[0] + "/" + allByType[0] + " lincRNAs");
			System.out.println(withKnownsByType[1] + "/" + allByType[1] + " short RNA precursors");
			System.out.println(withKnownsByType[2] + "/" + allByType[2] + " antisenses");
			System.out.println(singleLocusLink + "/" + withKnowns + " have a single LocusLink");
		}
	}

	/**
	 * Loads each compiled matrix, merges it into a running combined matrix, and collects per gene
	 * and series both summary sums and raw values. Then, for each of three symbol classes, writes
	 * five tables side by side: fraction above thres, mean, standard deviation, n, and rank-sum
	 * p-values for each comparison tissue.
	 */
	public void metaAnalyze(String[] names, String lincAnnotFile, String outFile, String[] comparisons) throws IOException{

		// Both maps are keyed by locus link and supply the manual annotation and the position
		// printed after each gene ID.
		Map<String, String> geneID2Manual = TranslationUtilities.loadMapping(lincAnnotFile, "\t", 1, 3);
		Map<String, String> geneID2Position = TranslationUtilities.loadMapping(lincAnnotFile, "\t", 1, 2);
		// A value counts as present when it is strictly above 3.
		float thres = 3;
		//	comparisons: defines which pair of sample types to run a Wilcox ranksum test for

		SortedMap<String, Integer> allTypes = new TreeMap<String, Integer>();
		Map<String, Map<String,float[]>> countMap = new HashMap<String, Map<String,float[]>>();
		Map<String, Map<String,AbstractList<Float>>> valueMap = new HashMap<String, Map<String, AbstractList<Float>>>();

		Set<String> lincIDs = new TreeSet<String>();
		Set<String> codingIDs = new TreeSet<String>();
		Set<String> otherIDs = new TreeSet<String>();

		ExtendedDataMatrix mergedData = null;
		MatrixDataMerger mdm = new MatrixDataMerger();
		for (int ind = 0; ind < names.length; ++ind){
			// merge each data matrix into the combined one
			ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(names[ind], expData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);

			ExtendedDataMatrix nextMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			if (mergedData != null){
				// Each new matrix is merged into the previous result, with 0 passed as the
				// merger's fill value; the first matrix is used as it is.
				mdm.merge(mergedData, expData, nextMat, 0f);
			}else{
				nextMat = expData;
			}
			mergedData = nextMat;

			// allTypes counts samples per series across all files; series with fewer than 5
			// samples are left out of every table below except the p-value table.
			for (int j = 0; j < expData.sizeConditions(); ++j){
				String sampleType = expData.getConditionSeries(j);
				CollectionUtil.incCountMap(allTypes, sampleType);	
			}

			for (int k = 0; k < expData.sizeProbes(); ++k){
				String geneID = expData.getProbeId(k);
				// Labels come from the symbol column that compileSamples writes; an ID labelled
				// differently in two files lands in more than one class.
				if (expData.getSymbol(k).equals("lincRNA")){
					lincIDs.add(geneID);
				}else if (expData.getSymbol(k).equals("Coding")){
					codingIDs.add(geneID);
				}else{
					otherIDs.add(geneID);
				}
				float[] prof = expData.getDataRow(k);
				if (!countMap.containsKey(geneID)){
					countMap.put(geneID, new TreeMap<String, float[]>());
					valueMap.put(geneID, new TreeMap<String, AbstractList<Float>>());
				}
				for (int j = 0; j < expData.sizeConditions(); ++j){
					String sampleType = expData.getConditionSeries(j);

					if (!countMap.get(geneID).containsKey(sampleType)){
						// For each gene and series, slot 0 holds n, slot 1 the count above thres,
						// slot 2 the sum and slot 3 the sum of squares. They are taken from each
						// file's own matrix, not from the merged one.
						countMap.get(geneID).put(sampleType, new float[4]);
						valueMap.get(geneID).put(sampleType, new ArrayList<Float>());
					}
					countMap.get(geneID).get(sampleType)[0]++;
					if (prof[j] > thres){
						countMap.get(geneID).get(sampleType)[1]++;
					}
					valueMap.get(geneID).get(sampleType).add(prof[j]);
					countMap.get(geneID).get(sampleType)[2]+=prof[j]; 
					countMap.get(geneID).get(sampleType)[3]+=prof[j]*prof[j];
				}
			}
		}


		System.out.println(lincIDs.size() + " lincRNA IDs");
		System.out.println(codingIDs.size() + " coding IDs");
		System.out.println(otherIDs.size() + " other IDs");
		// 'linc', 'Coding' and 'Other' select lincIDs, codingIDs and otherIDs in the filter below,
		// and they also name the output files.
		String[] types = new String[]{"linc", "Coding", "Other"};
		for (int ind = 0; ind < types.length; ++ind){
			String type = types[ind];
			BufferedWriter bwPresent = OutputUtilities.openOutput(outFile + "." + type + ".present.txt");
			BufferedWriter bwAverages = OutputUtilities.openOutput(outFile + "." + type + ".averages.txt");
			BufferedWriter bwSTDs = OutputUtilities.openOutput(outFile + "." + type + ".std.txt");
			BufferedWriter bwNs = OutputUtilities.openOutput(outFile + "." + type + ".n.txt");
			BufferedWriter bwPValues = OutputUtilities.openOutput(outFile + "." + type + ".pvalues.txt");
			bwPresent.write("GeneID\tPosition\tManual");
			bwAverages.write("GeneID\tPosition\tManual");
			bwSTDs.write("GeneID\tPosition\tManual");
			bwNs.write("GeneID\tPosition\tManual");
			bwPValues.write("GeneID\tPosition\tManual");
			for (String sampleType : allTypes.keySet()){
				if (allTypes.get(sampleType).intValue() < 5){
					continue;
				}
				bwPresent.write("\t" + sampleType + "$" + allTypes.get(sampleType));
				bwAverages.write("\t" + sampleType + "$" + allTypes.get(sampleType));
				bwSTDs.write("\t" + sampleType + "$" + allTypes.get(sampleType));
				bwNs.write("\t" + sampleType + "$" + allTypes.get(sampleType));
			}
			// P-value columns are headed by comparison tissue and skip 'NONE'; unlike the other
			// tables, they are not filtered by sample count.
			for (int i = 0; i < comparisons.length; ++i){
				String comparison = comparisons[i];
				if (comparison.equals("NONE")) continue;
				bwPValues.write("\t" + comparison);
			}
			bwPresent.write("\n");
			bwPValues.write("\n");
			bwAverages.write("\n");
			bwSTDs.write("\n");
			bwNs.write("\n");
			// countMap is a HashMap, so the order of gene rows is unspecified, but it is the same
			// in all five files because they are written together.
			for (String geneID : countMap.keySet()){
				if (type.equals("linc") && !lincIDs.contains(geneID)) continue;
				if (type.equals("Coding") && !codingIDs.contains(geneID)) continue;
				if (type.equals("Other") && !otherIDs.contains(geneID)) continue;

				bwPresent.write(geneID);
				bwAverages.write(geneID);
				bwSTDs.write(geneID);
				bwNs.write(geneID);
				bwPValues.write(geneID);

				String locusLink = "Unknown";
				// The locus link is the second '|' field of the ID; IDs without one look up
				// 'Unknown', which prints empty cells unless the maps hold that key.
				if (geneID.split("\\|").length > 1){
					locusLink = geneID.split("\\|")[1];
				}

				bwPresent.write("\t" + (geneID2Position.containsKey(locusLink) ? geneID2Position.get(locusLink) : ""));
				bwAverages.write("\t" + (geneID2Position.containsKey(locusLink) ? geneID2Position.get(locusLink) : ""));
				bwSTDs.write("\t" + (geneID2Position.containsKey(locusLink) ? geneID2Position.get(locusLink) : ""));
				bwNs.write("\t" + (geneID2Position.containsKey(locusLink) ? geneID2Position.get(locusLink) : ""));
				bwPValues.write("\t" + (geneID2Position.containsKey(locusLink) ? geneID2Position.get(locusLink) : ""));

				bwPresent.write("\t" + (geneID2Manual.containsKey(locusLink) ? geneID2Manual.get(locusLink) : ""));
				bwAverages.write("\t" + (geneID2Manual.containsKey(locusLink) ? geneID2Manual.get(locusLink) : ""));
				bwSTDs.write("\t" + (geneID2Manual.containsKey(locusLink) ? geneID2Manual.get(locusLink) : ""));
				bwNs.write("\t" + (geneID2Manual.containsKey(locusLink) ? geneID2Manual.get(locusLink) : ""));
				bwPValues.write("\t" + (geneID2Manual.containsKey(locusLink) ? geneID2Manual.get(locusLink) : ""));
				for (String sample : allTypes.keySet()){
					if (allTypes.get(sample).intValue() < 5) continue;
					if (countMap.get(geneID).containsKey(sample)){
						float[] myCounts = countMap.get(geneID).get(sample);
						bwPresent.write("\t" + (myCounts[1] / myCounts[0]));
						// Example: values 2, 4 and 6 give n=3, sum 12 and sum of squares 56, so
						// present = 2/3 (4 and 6 exceed 3), mean 4, mean of squares 18.67 and std
						// sqrt(2.67) ≈ 1.63, the population standard deviation.
						float av = myCounts[2] / myCounts[0];
						float av2 = myCounts[3] / myCounts[0];
						double stdev = Math.sqrt(av2 - av*av);
						bwAverages.write("\t" + av);
						bwSTDs.write("\t" + stdev);
						bwNs.write("\t" + myCounts[0]);
					}else{
						// Series with no samples for this gene get empty cells so the columns stay
						// aligned with the header.
						bwPresent.write("\t");
						bwAverages.write("\t");
						bwSTDs.write("\t");
						bwNs.write("\t");
					}
				}
				bwPresent.write("\n");
				bwAverages.write("\n");
				bwSTDs.write("\n");
				bwNs.write("\n");
				for (int i = 0; i < comparisons.length; ++i){
					String comparison = comparisons[i];
					if (comparison.equals("NONE")) continue;
					// A comparison names a tissue; its p-value compares that tissue's 'Solid
					// Tissue Normal' values with its 'Primary solid Tumor' values and is left
					// blank unless the gene has both.
					if (!valueMap.get(geneID).containsKey(comparison + "$Solid Tissue Normal")
							|| !valueMap.get(geneID).containsKey(comparison + "$Primary solid Tumor")){
						bwPValues.write("\t");
						continue;
					}
					bwPValues.write("\t" + ReannotateLincs.computeWilcoxon(
							ListCalc.getFloatArr(valueMap.get(geneID).get(comparison + "$Solid Tissue Normal")), 
							ListCalc.getFloatArr(valueMap.get(geneID).get(comparison + "$Primary solid Tumor"))));
				}
				bwPValues.write("\n");
			}
			bwPresent.close();
			bwAverages.close();
			bwSTDs.close();
			bwPValues.close();
			bwNs.close();
		}

		// The merged matrix is written without symbols to mergedTCGA.expData.txt in the working
		// directory, whatever outFile is.
		ExpressionFileWriter efw = new ExpressionFileWriter();
		efw.setWriteSeries(true);
		efw.setWriteSymbolCol(false);
		efw.writeData("mergedTCGA.expData.txt", mergedData);
	}

	/**
	 * Writes one line per sample: its series, the value of each requested gene and its patient's
	 * annotation row. Each gene must exist as a probe ID in expFile.
	 */
	public void combineWithAnnotationData(String expFile, String annotFile, String[] genes, String outFile) throws IOException{
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		bw.write("SAMPLE\tTYPE");
		Map<String, String[]> tableMap = OutputUtilities.loadTableMap(annotFile, 1);
		// The header is read right after annotFile is loaded so that it belongs to that table; it
		// is echoed after the gene columns and sets how many blank cells an unannotated sample
		// gets.
		String annotHeader = OutputUtilities.getLatestTableHeader();
		for (int i = 0; i < genes.length; ++i){
			String gene = genes[i];
			bw.write("\t" + gene);
		}
		bw.write("\t" + annotHeader);
		bw.write("\n");
		String[] annotToks = annotHeader.split("\t");
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(expFile, expData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		for (int i = 0; i < expData.sizeConditions(); ++i){
			bw.write(expData.getConditionTitle(i));
			bw.write("\t" + expData.getConditionSeries(i));
			for (int g = 0; g < genes.length; ++g){
				String gene = genes[g];
				int ind = expData.getProbeIndex(gene);
				bw.write("\t" + expData.getDataRow(ind)[i]);
			}
			// The first 12 characters of the sample title form the annotation key.
			String patientHeader = expData.getConditionTitle(i).substring(0, 12);
			if (tableMap.containsKey(patientHeader)){
				String[] toks = tableMap.get(patientHeader);
				for (int t = 0; t < toks.length; ++t){
					String tok = toks[t];
					// These three bracketed placeholders are written as empty cells.
					if (tok.equals("[Not Available]") || tok.equals("[Not Applicable]") || tok.equals("[Completed]")){
						bw.write("\t");
					}else{
						bw.write("\t" + tok);
					}
				}
			}else{
				for (int t = 0; t < annotToks.length; ++t){
					String annot = annotToks[t];
					bw.write("\t");
				}
			}
			bw.write("\n");
		}
		bw.close();
	}

	/**
	 * args[0] selects the step. The compile variants need at least nine arguments: args[1] to
	 * args[8] are sampleFile, dir, outFile, lincAnnotFile, geneAnnotFile, tssFile, sampleTypeFile
	 * and the paired flag.
	 */
	public static final void main(String[] args) throws IOException {
		LincRNATCGAAnalysis script = new LincRNATCGAAnalysis();
		if (args[0].equals("compile")){
			if (args.length < 9){
				System.err.println("compile sampleFile dir outFile lincAnnotFile geneAnnotFile tssFile sampleTypeFile");
				return;
			}
			// Gene-level compile passes an empty transcript map because GENES rows take their
			// labels from the annotation tables.
			script.compileSamples(args[1], args[2], args[3], args[4], args[5], new HashMap<String, String>(), args[6], args[7], Boolean.parseBoolean(args[8]), DataType.GENES);
		}else if (args[0].equals("compile_transcripts")){
			if (args.length < 9){
				System.err.println("compile sampleFile dir outFile lincAnnotFile geneAnnotFile tssFile sampleTypeFile");
				return;
			}
			System.out.print("Loading transcript to gene mapping...");
			Map<String, String> transcript2gene = new HashMap<String, String>();
			// In the GAF table, rows with at least 16 columns whose column 3 is 'UCSCgene' map the
			// ID in column 1 to the non-empty value in column 15.
			for (String[] row : OutputUtilities.readStringTable("../TCGA.hg19.June2011.gaf", false)){
				if (row.length >= 16){
					if (row[3].equals("UCSCgene")){
						if (!row[15].equals("")){
							transcript2gene.put(row[1], row[15]);
						}
					}
				}
			}

			// add known gene to LocusLink mappings for all versions of each transcript
			for (String[] row : OutputUtilities.readStringTable("knownToLocusLink.102015.txt.gz", false, OutputUtilities.CompressionType.GZIP)){
				// Only the exact versioned ID is checked, so lower versions already mapped from
				// the GAF are overwritten here. Example: the row 'id.3', '1234', 'ABC' maps id.1,
				// id.2 and id.3 to 'ABC|1234'; when the third column is '.' or missing, the value
				// is '?|1234'. Each ID must contain '.' followed by an integer.
				if (transcript2gene.containsKey(row[0])) continue; // already have this entry
				int k = Integer.parseInt(row[0].split("\\.")[1]);
				for (int i = 1; i <= k; ++i){
					if (row.length < 3 || row[2].equals(".")){
						transcript2gene.put(row[0].split("\\.")[0] + "." + i, "?" + "|" + row[1]);
					}else{
						transcript2gene.put(row[0].split("\\.")[0] + "." +  i, row[2] + "|" + row[1]);
					}
				}
			}

			System.out.println("Done.");
			script.compileSamples(args[1], args[2], args[3], args[4], args[5], transcript2gene, args[6], args[7], Boolean.parseBoolean(args[8]), DataType.TRANSCRIPTS);
		}else if (args[0].equals("compile_mirna")){
			if (args.length < 9){
				System.err.println("compile sampleFile dir outFile lincAnnotFile geneAnnotFile tssFile sampleTypeFile");
				return;
			}
			script.compileSamples(args[1], args[2], args[3], args[4], args[5], new HashMap<String, String>(), args[6], args[7], Boolean.parseBoolean(args[8]), DataType.MIRNA);
		}else if (args[0].equals("combineByPatient")){
			script.combineByPatient(args[1].split(","), args[2]);
		}else if (args[0].equals("annotate_lincs")){
			script.annotateTCGALincs(args[1], args[2]);
		}else if (args[0].equals("annotate_samples")){
			script.combineWithAnnotationData(args[1], args[2], args[3].split(","),args[4]);
		}else if (args[0].equals("meta_analysis")){
			script.metaAnalyze(args[1].split(","), args[2], args[3], args[4].split(","));
		}else if (args[0].equals("print_commands")){
			// tumors.txt is keyed by its first column; column 1 is the paired flag, and a
			// non-empty column 2, if present, replaces the default RNA-seq directory.
			Map<String, String[]> tableMap = OutputUtilities.loadTableMap("tumors.txt", 1);
			for (String sample : new TreeSet<String>(tableMap.keySet())){
				if (tableMap.get(sample).length < 2) continue;
				String paired = tableMap.get(sample)[1];
				String rnaseqDir = "RNASeqV2/UNC__IlluminaHiSeq_RNASeqV2/Level_3";
				if (tableMap.get(sample).length > 2){
					if (!tableMap.get(sample)[2].equals("")){
						rnaseqDir = tableMap.get(sample)[2];
					}
				}
				
				// Each printed command runs the compile step on that tumour's sample map and
				// directory, passing the locusLink2lincs.txt and locusLink2genes.txt files from
				// annotate_lincs as the annotation tables.
				System.out.println("bsub -o " + sample + ".log java -Xmx20000m -cp /home/labs/examplelab/shared/lib/compbioLib.jar:/home/labs/examplelab/shared/lib/compbio.jar" + 
						" scripts.lincs.LincRNATCGAAnalysis compile " + sample + "/FILE_SAMPLE_MAP.txt " + sample + "/" + rnaseqDir + "/ " + 
						sample + "/expData.txt locusLink2lincs.txt locusLink2genes.txt tissueSourceSite.txt barcodeSampleType.txt " + paired);
			}
		}else{
			// Any other first argument is rejected.
			throw new IllegalStateException("Unknown command " + args[0]);
		}
	}

}
