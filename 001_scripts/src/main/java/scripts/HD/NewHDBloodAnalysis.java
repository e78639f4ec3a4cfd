/*
 * Turns a blood expression study into gene modules and tests how each module tracks disease stage
 * and sample annotations. mergeMatrices loads the matrix and annotates its samples with stage
 * labels, a numeric severity vector and clinical columns. It then maps probes to genes, collapses
 * and filters the rows, and reads clustered modules with enrichments. Each module gets its genes'
 * average correlation with severity and association scores from testAssociationWithParameters, and
 * the results go to an interactive viewer. extractCorrelatedWithPhenotype and estimateFDR build
 * top and bottom correlated gene sets, with a false discovery rate from a randomized copy of the
 * matrix.
 */
package scripts.HD;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.ExpressionRandomizer;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.stat.StatUtils;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;
import scripts.matisse.ConfidenceMatisse;

public class NewHDBloodAnalysis extends ScriptBase {
	public void mergeMatrices() throws IOException {
		ExtendedDataMatrix merged = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// Loads the gzipped RMA matrix with no missing-value estimation, so any gaps stay as
		// loaded.
		loadDataSimple(getRoot()+"expression/hsa/HD/newHD/rma.txt.gz", merged, false,
				MissingValueEstimator.EstimationMethod.NO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP);
		// The severity vector holds one code per condition, in the matrix's column order, and is
		// standardized before it is correlated with gene rows below.
		float[]sevVec = annotateSamples(merged);
		MatrixDataNormalizer.standardize(sevVec);
		
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(merged);
		// The bounds are in log2 units to match the RMA scale: log2(15) ≈ 3.91 and log2(30000) ≈
		// 14.87.
		mdn.setFloorCeiling((float) (Math.log(15)/Math.log(2)),(float) (Math.log(30000)/Math.log(2)));
		
		Species human = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(human);
		Map<String, String> conv = StandardIdentifierConversions.getConversion(human, 
				IdentifierType.AFFYMETRIX_HG_U133_PLUS_2, IdentifierType.ENTREZ_GENE);
		// Symbols must be assigned before collapsing, because collapseBySymbol groups rows by
		// symbol and keeps the row with the highest condition value.
		merged.obtainSymbols(conv);
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
		ExtendedDataMatrix collapsed = collapsor.collapseBySymbol(merged);
		//Handle series lists
		for (String serName : merged.getSeriesListNames()) {
			collapsed.addConditionSeriesList(serName, merged.getConditionSeriesList(serName));
		}
		merged = collapsed;
		// The enrichment background is taken after collapsing but before the variance filter, so
		// it covers every measured gene and not just the variable ones.
		Set <String> bgSet = new HashSet(merged.getProbeIdsSet());
		// Threshold filter on the max-min difference of each row with a cutoff of 1; on a log2
		// scale that is a twofold range.
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD,
				PatternDescriptorType.MAX_MIN_DIFFERENCE, 1f);
			merged = mdvf.filter(merged);
		merged.obtainSymbols(domain);
		ExtendedDataMatrix runne = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Runne07");
		AnnotationDBManager paths = initHumanAnnotations(domain);
		ModuleSet smCLICK =new ModuleSet("Click all");
		InteractionMap im = new InteractionMap("-");
		smCLICK.readClick(getRoot()+"expression/hsa/HD/newHD/click.1.3.annotated.txt", im);
		// Enrichments are computed against the unfiltered gene background captured above.
		smCLICK.computeEnrichments(paths, bgSet);
		
		mdn = new MatrixDataNormalizer(merged);
		mdn.normalizePow(2);
		
		doTTestAnalysis(merged, new String [] {"Control"}, new String [] {"Moderate", "Advanced"}, im, smCLICK);
		
		im.obtainSymbols(domain);
		standardize(merged);
		// For each module, averages the correlation between the severity vector and the rows of
		// its genes that are present in the matrix.
		for (Module is : smCLICK.getModules()) {
			//Do correlation analysis with the phenotype
			float sumCorr = 0; int countCorr = 0;
			for (String id : is.getNodeIdentifiers()) {
				int ind = merged.getProbeIndex(id);
				if (ind == -1) continue;
				float corr = VecCalc.calcCorrelationCoefficient(sevVec, merged.getDataRow(ind)); 
				sumCorr += corr;
				countCorr ++;
			}//Of id
			// If none of a module's genes are in the matrix, countCorr stays 0 and the float
			// division gives NaN. For example, correlations 0.2 and 0.4 give 0.3.
			float avCorr = sumCorr / countCorr;
			is.setAttribute("Severity correlation", avCorr);
		} //Set loop
		
		merged.obtainSymbols(domain);
		smCLICK.addSupportedAttribute("Severity correlation");
		// Re-annotates the current matrix so its series lists match its conditions before the
		// association tests; the returned severity vector is ignored here.
		annotateSamples(merged);
		testAssociationWithParameters(merged, smCLICK);
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{smCLICK},im, 
				merged, human, domain, paths, null, null, bgSet);
		applic.startViewer();
		applic.addMatrixData(runne);
	}//End method
	
	/**
	 * Generate columns per module according to the parameters in the expData
	 * @param expData
	 * @param sm
	 */
	public void testAssociationWithParameters(ExtendedDataMatrix expData, ModuleSet sm) {
		// Computes module average profiles over the matrix's conditions, so each profile lines up
		// index for index with the series array.
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expData);
		for (String serName : expData.getSeriesListNames()) {
			System.out.println("**** "+serName);
			AbstractList<String> serList = new ArrayList<String>();
			String[] sers = expData.getConditionSeriesList(serName);
			AbstractList<Float> numList = new ArrayList<Float>();
			float[] ranksSers = null;
			TreeSet<String> serSet = new TreeSet<String>();
			//Experimental conditions - clear out missing data. If the data is continuous 
			// and numeric, try to perform correlation analysis,
			// else - perform rank-sum test
			int succConvs = 0; //Successful conversions to numbers will be used to detect if the values are numeric or not
			// Missing values are null, "NA" or blank strings; they are skipped here and in both
			// later loops, so every pass sees the same subset of conditions.
			for (int l = 0; l < expData.sizeConditions(); l++) {
				if (sers[l]==null || sers[l].equals("NA") || sers[l].trim().equals("")) {
					continue;
				}
				serList.add(sers[l]);
				serSet.add(sers[l]);
				try {
					numList.add(Float.parseFloat(sers[l]));
					succConvs++;
				} catch (NumberFormatException exp) {
					continue;
				}
			}//Of l
			//A column counts as numeric only if every non-missing value is a number
			if (succConvs < serList.size()) succConvs = 0;
			//The serList is now only with non-missing data
			if (succConvs > 0) {
				float[] nums = new float[numList.size()];
				for (int l = 0; l < nums.length; l++) {
					nums[l] = numList.get(l);
				}
				// The series ranks are computed once per series list and reused for every module.
				ranksSers = VecCalc.calcRanks(nums);
			}
			// This list is made active before the module loop, where getIndices looks up
			// conditions by this list's values.
			expData.setActiveSeriesList(serName);
			
			for (Module is : sm.getModules()) {
				//Create array of the average expression profile
				Set<String> ids = is.getNodeIdentifiers();
				float[] avProf = mda.getAverageProfile(ids);
				if (succConvs > 0) {
					int sCount = 0;
					float[]avProfSers = new float[serList.size()];
					// Keeps only the profile entries whose condition has a non-missing value, in
					// the same order as the ranks built above.
					for (int l = 0; l < avProf.length; l++) {
						if (sers[l]==null || sers[l].equals("NA") || sers[l].trim().equals("")) {
							continue;
						}
						avProfSers[sCount++] = avProf[l];
					}//Of l
					if (sCount != ranksSers.length) {
						throw new IllegalStateException("Something wrong!");
					}
					float[] ranksProf = VecCalc.calcRanks(avProfSers);
					// Spearman correlation between the ranked module profile and the ranked
					// series; element 1 of the result is stored as the module's association score.
					double[] corr = StatUtils.calculateSpearman(ranksProf, ranksSers);
					is.setAttribute("Association with "+serName, corr[1]);
					//Add series
					sm.addSupportedAttribute("Association with "+ serName);
					continue;
				}
				for (String ser : serSet) {
				  // serSet is a TreeSet, so for a two-level column such as {"F","M"} only "F" is
				  // tested, against "M"; both directions would repeat one comparison.
				  if (serSet.size() == 2 && !serSet.first().equals(ser)) {
						//If the series is binary, handle only the first one
				    continue; 
				  }
				  int[] serInds = mda.getIndices(new String[]{ser});
				  // Category values held by fewer than 5 samples are skipped without adding an
				  // attribute.
				  if (serInds.length < 5) continue;
				  float[] serVals = new float[serInds.length];
				  // The other group is every remaining non-missing sample, not only the other
				  // categories' samples of a binary column.
				  float[] otherVals = new float[serList.size() - serInds.length];
				  int count1 = 0, count2 = 0, serCount=0;
				  for (int l = 0; l < expData.sizeConditions(); l++) {
						if (sers[l]==null || sers[l].equals("NA") || sers[l].trim().equals("")) {
							continue;
						}
						// Walks the conditions in order and matches them against serInds one by
						// one, which only works if getIndices returns indices in ascending order.
						if (serCount < serInds.length && serInds[serCount] == l) {
							serVals[count1++] = avProf[l];
							serCount ++;
						} else {
							otherVals[count2++] = avProf[l];
						}
				  }//Of ser index cycle
				  // Both arrays must be exactly filled; a shortfall means the index walk and the
				  // missing-value filter disagreed.
				  if (count2 < otherVals.length ||
						  count1 < serVals.length) {
					  throw new IllegalStateException("Something is wrong here...");
				  }
				  // The rank-sum score of the group against the rest is stored under the series
				  // name and value, for example "Association with Sex|F".
				  double wilc = ConfidenceMatisse.computeWilcoxon(serVals, otherVals);
				  is.setAttribute("Association with "+serName+"|"+ser, wilc);
					//Add series
					sm.addSupportedAttribute("Association with "+serName+"|"+ ser);
				}//Of ser
			}//Of module
		}//Of series list
	}//End of method
	
	/**
	 * Reads stage labels and subject ids per chip from samples.txt (columns 4 and 3, keyed by
	 * column 2) and clinical columns per subject from sample_info.txt. It sets them on expData as
	 * the condition series and extra series lists and returns the severity code of each condition.
	 */
	public float[] annotateSamples(ExtendedDataMatrix expData) throws IOException {
		Map<String, String> chip2ser = TranslationUtilities.loadMapping(getRoot()+"expression/hsa/HD/newHD/samples.txt",
				"\t", 2, 4);
		Map<String, String> chip2subject = TranslationUtilities.loadMapping(getRoot()+"expression/hsa/HD/newHD/samples.txt",
				"\t", 2, 3);
		String[] sers = new String[expData.sizeConditions()];
		String[] subjects = new String[expData.sizeConditions()];
		float[] outVec = new float[expData.sizeConditions()];
		for (int k = 0; k < expData.sizeConditions(); k++) {
			String cond = expData.getConditionTitle(k);
			// The chip id is the first 10 characters of the condition title; a shorter title
			// throws StringIndexOutOfBoundsException.
			String chipId = cond.substring(0,10);
			sers[k] = chip2ser.get(chipId);
			subjects[k] = chip2subject.get(chipId);
			if (sers[k]==null) throw new IllegalStateException("Unable to find "+cond+" "+chipId);
			// Codes are Control 0, Premanifest 1, Early 2, Moderate 3 and "Advance" 4; any other
			// label keeps the array default of 0.
			if (sers[k].equals("Control")) outVec[k] = 0;
			else if (sers[k].equals("Premanifest")) outVec[k] = 1;
			else if (sers[k].equals("Early")) outVec[k] = 2;
			else if (sers[k].equals("Moderate")) outVec[k] = 3;
			else if (sers[k].equals("Advance")) outVec[k] = 4;
		}
		expData.setConditionSeries(sers);
		// The first two columns of the info table are skipped as descriptors; column 1 holds the
		// subject id used for the join below.
		String[][] info = OutputUtilities.readStringTable(getRoot()+"expression/hsa/HD/newHD/sample_info.txt", true);
		String[] headers = OutputUtilities.getLatestTableHeader().split("\t");
		String[] descNames = new String[headers.length-2];
		for (int k=0; k < descNames.length; k++) descNames[k] = headers[2+k];
		String[][] infoSers = new String[descNames.length][expData.sizeConditions()];

		HashMap <String, Integer> subject2ind = new HashMap<String, Integer>();
		for (int k = 0; k < info.length; k++) subject2ind.put(info[k][1], k);
		for (int k = 0; k < subjects.length; k++) {
			// Unboxing throws NullPointerException if a subject has no row in the info table.
			int ind = subject2ind.get(subjects[k]);
			String[] infoList = info[ind];
			//Now to transfer the info into the info array
			for (int j = 2; j < Math.min(descNames.length+2, infoList.length); j++) {
				infoSers[j-2][k] = infoList[j];
			}//Of j
		}//Of k
		for (int k=0; k < descNames.length; k++)
			expData.addConditionSeriesList(descNames[k], infoSers[k]);
		return outVec;
	}//End of annotateSamples method
	/**
	 * Given a vector of values, pick top X correlated genes, and see their 
	 * distribution along with the number of permutations to obtain an FDR
	 * @param expData
	 * @param pProf
	 * @param sm
	 * @param im
	 */
	public void extractCorrelatedWithPhenotype(ExtendedDataMatrix expData, float[] pProf, ModuleSet sm, InteractionMap im){
		float[] corrs = new float[expData.sizeProbes()];
		for (int k = 0; k < expData.sizeProbes(); k++) {
			corrs[k] = VecCalc.calcCorrelationCoefficient(pProf, expData.getDataRow(k));
		}//Of probes
		// Both sides of the loop below rely on ranks holding probe indices in ascending order of
		// correlation, and on corrs being sorted the same way, since corrs is then read by
		// position as a threshold.
		int[] ranks = VecCalc.sortWithRanks(corrs);
		// Set sizes run 10, 30, ..., 490, which is 25 sizes; the matrix needs at least 490 probes.
		for (int count=10; count <= 500; count+=20) {
			Set<String> top = new HashSet<String>(), bottom = new HashSet<String>();
			for (int k = 0; k < count; k++) {
				top.add(expData.getProbeId(ranks[ranks.length -1 - k]));
				bottom.add(expData.getProbeId(ranks[k]));
			}//Of top/bottom aquisition
			// Each threshold is the count-th lowest or highest correlation. Every estimateFDR call
			// builds a new randomized matrix, so the work grows with the number of set sizes.
			float fdrBottom = estimateFDR(expData, pProf, corrs[count-1], count, true);
			float fdrTop = estimateFDR(expData, pProf, corrs[ranks.length-count], count, false);
			// Probe ids are added to the interaction map when absent, so the modules can be built
			// from ids that are not yet in it.
			Module isTop = new Module("Top "+count, im, im.getOrAddInteractors(top));
			isTop.setAttribute("FDR", fdrTop);
			sm.addModule(isTop);
			Module isBottom = new Module("Bottom "+count, im, im.getOrAddInteractors(bottom));
			isBottom.setAttribute("FDR", fdrBottom);
			sm.addModule(isBottom);
		}//Of counts
		sm.addSupportedAttribute("FDR");
	}//Of method

	public void doTTestAnalysis(ExtendedDataMatrix matrix, String[] group1, String[] group2, InteractionMap im, ModuleSet sm) throws IOException {
		throw new Error("Unresolved compilation problem: \n" + 
				"	The method join(ModuleSet, String) in the type ModuleSet is not applicable for the arguments (AnnotatedInteractorSetList<AnnotatedInteractorSet>, String)\n");
	}//End method
	
	
	/**
	 * Estimates the false discovery rate of a correlation threshold on a randomized matrix
	 * @param expData
	 * @param prof
	 * @param thres
	 * @param numReal
	 * @param isBelow
	 */
	public float estimateFDR(ExtendedDataMatrix expData, float[] prof, float thres, 
			int numReal, boolean isBelow) {
		// Compares the profile against a randomized and standardized copy of the matrix, so the
		// count is what chance alone gives beyond the threshold.
		ExpressionRandomizer expRandom = new ExpressionRandomizer();
		ExtendedDataMatrix randData = expRandom.randomize(expData);
		standardize(randData);
		int randCount = 0;
		// A dot-product similarity only stays within [-1, 1] if prof and the rows are scaled like
		// standardized vectors; otherwise the range check below throws.
		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(randData, CorrelationType.DOT_PRODUCT);
		for (int k = 0; k < randData.sizeProbes(); k++) {
			float[] randProf = randData.getDataRow(k);
			expData.getDataRow(k);
			float corr = sca.getSimilarity(randProf, prof);
			if (corr < -1 || corr > 1) 
				throw new IllegalStateException("Correlation out of range!");
			if (!isBelow && corr > thres) {
				randCount ++;
			} else if (isBelow && corr < thres) {
				randCount ++;
			}
		}//Of probe index
		
		// Ratio of random hits to real hits. For example, 5 random rows past the threshold with
		// numReal 50 gives 0.1; it can exceed 1.
		return randCount/(float)numReal;
	}
	
	/**
	 * Runs the full blood analysis pipeline from the command line.
	 */
	public static final void main(String[] args) throws IOException {
		NewHDBloodAnalysis script = new NewHDBloodAnalysis();
		script.mergeMatrices();
	}
}
