/*
 * Puts breast-cancer expression studies into a common gene-level, log-scale form and prepares the
 * merged files and id mappings they rely on. loadMatrix works from one row of a study
 * characteristics table, using headerCols for column positions. It reads the study, maps probes to
 * symbols and collapses them unless the platform is EntrezGene, clamps values on a log2 scale and
 * labels each condition with its prognosis value. writeUnited reads the mats, studies, studyCount
 * and bgSet fields, so these must be filled before it is called.
 */
package scripts.cancer;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataMerger;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.expression.util.ExpressionFileReader;
import edu.mitetix.compbio.expression.util.ExpressionFileWriter;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.species.PreloadIDTranslator;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class BreastCancerMeta extends ScriptBase {

	String[][] characteristics = null;
	Map<String, Integer> headerCols = new HashMap<String, Integer>();
	/**
	 * Per-study matrices; writeUnited pairs mats[k] with studies[k] and pvals[k] for each k below
	 * studyCount.
	 */
	ExtendedDataMatrix[] mats = null;
	String[] studies = null;
	int studyCount = -1;
	
	Set<String>[] ups = null;
	Set<String>[] downs = null;
	Set<String>[] diffs = null;

	float[][] upPValues = null;
	float[][] downPValues = null;
	float[][] diffPValues = null;
	
	Set<String> bgSet = null;
	
	/**
	 * headerCols must name the columns Platform, Name, First data column, Id column, ValueType and
	 * Prognosis column; the two column numbers are parsed as ints, so a non-numeric cell throws
	 * NumberFormatException.
	 */
	public static ExtendedDataMatrix loadMatrix(String[] charLine,Map<String,Integer> headerCols) throws IOException{
		
		String platform = charLine[headerCols.get("Platform")];
		String studyName = charLine[headerCols.get("Name")];
		
		int firstDataCol = Integer.parseInt(charLine[headerCols.get("First data column")]);
		int idCol = Integer.parseInt(charLine[headerCols.get("Id column")]);
		
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		ExpressionFileReader expReader = new ExpressionFileReader();
		expReader.updateParser("\t", 1, 2, firstDataCol, idCol, 0, new String[0], 2, false);
		expReader.parseData(getRoot()+"expression/hsa/Cancer/Breast/"+studyName+".txt.gz", expData, false);
		
		MissingValueEstimator mve = new MissingValueEstimator(expData);
		mve.estimateWithConstant(0f);
		
		if(!platform.equals("EntrezGene")){
			String file = null;
			// A Specific platform uses a conversion file stored with the study; any other platform
			// name is looked up in the GPL platform table to get a file name under conversion/hsa.
			if(platform.equals("Specific")){
				file = getRoot()+"expression/hsa/Cancer/Breast/"+studyName+"_probe2gene.txt";
			} else{
				PreloadIDTranslator fileMap = new PreloadIDTranslator(getRoot()+"expression/GEO/GPL_platforms.txt", 2, 3, false);
				file = getRoot()+"conversion/hsa/"+(fileMap.translate(platform));
			}
			
			expData.obtainSymbols(file, 1, 2, false);
			
			MatrixCollapsor collapsor = new MatrixCollapsor();
			expData = collapsor.collapse(expData, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_SYMBOL);


		}
		
		MatrixDataNormalizer mdn = new MatrixDataNormalizer(expData);
		// AFFY values get a log step and, not being LOG, are then clamped too; other non-LOG types
		// are clamped without a log step, and LOG studies are left as loaded.
		if(charLine[headerCols.get("ValueType")].equals("AFFY")){
			System.out.println("Taking log...");
			mdn.normalizeLog();
		}
		if(!charLine[headerCols.get("ValueType")].equals("LOG")){
			// Bounds are log2(20) ≈ 4.32 and log2(40000) ≈ 15.29; the change count is reported as
			// a percentage, e.g. 500 changed cells in a 1000 × 10 matrix gives 5%.
			int changed = mdn.setFloorCeiling((float)(Math.log(20)/Math.log(2)), (float)(Math.log(40000)/Math.log(2)));
			float fracChanged = (float)changed/(float)(expData.sizeProbes()*expData.sizeConditions())*100f;
			System.out.println("Floor/Ceiling changed " + fracChanged + "%");
		}
		
		String erHeader = charLine[headerCols.get("Prognosis column")];
		String[][] studyChars = OutputUtilities.readStringTable(getRoot()+"expression/hsa/Cancer/Breast/"+studyName+"_characteristics.txt", true);
		String[] headerToks = OutputUtilities.getLatestTableHeader().split("\t");
		int relevantCol = -1;
		for(int j=0;j<headerToks.length;j++){
			if(headerToks[j].equals(erHeader)){
				relevantCol = j;
				break;
			}
		}
		
		// Condition j is matched to the characteristics row whose first cell equals its title; the
		// loop expects at least as many characteristics rows as conditions, and rows too short to
		// reach the prognosis column are left out, so their conditions get '-'.
		String[] series = new String[expData.sizeConditions()];
		Map<String,Integer> cond2row = new HashMap<String, Integer>();
		for(int j=0;j<series.length;j++){
			if(studyChars[j].length-1 < relevantCol) continue;
			cond2row.put(studyChars[j][0], j);
		}
		
		for(int j=0;j<series.length;j++){
			Integer row = cond2row.get(expData.getConditionTitle(j));
			if(row == null){ // can happen b/c of missing data.
				series[j] = "-";
				continue;
			}
			series[j] = studyChars[row][relevantCol];
		}

		expData.setConditionSeries(series);
		
		return expData;
	}
	
	public void operate() throws IOException{
		throw new Error("Unresolved compilation problem: \n\tThe method readUCSCFeatures(String, String, String, OutputUtilities.CompressionType, boolean) in the type SysbioAnnotatedGenome is not applicable for the arguments (String, String, String, OutputUtilities.CompressionType)\n");
	}
	
	
	
	/**
	 * Writes one row per id in bgSet with one column per study; pvals[k] must be indexed like the
	 * probes of mats[k], and an id absent from a study (index -1) is written as NaN.
	 */
	public void writeUnited(String filename,float[][] pvals) throws IOException{
		BufferedWriter bw = OutputUtilities.openOutput(filename);
		bw.write("ID");
		for(int k=0;k<studyCount;k++){
			bw.write("\t"+studies[k]);
		}
		bw.write("\n");
		for(String id : bgSet){
			bw.write(id);
			for(int k=0;k<studyCount;k++){
				int ind = mats[k].getProbeIndex(id);
				float p = Float.NaN;
				if(ind != -1) p = pvals[k][ind];
				bw.write("\t"+p);
			}
			bw.write("\n");
		}
		bw.close();
	}

	public Set<String> thresholdLoggedRatio(ExtendedDataMatrix mat,double thres,boolean bothSides){
		Set<String> out = new HashSet<String>();
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(mat);
		// Averages are requested for the labels Poor and Good and treated as log2 values, so the
		// ratio below equals 2^(av1-av0).
		float[] av1 = mda.getAverageColumn("Poor");
		float[] av0 = mda.getAverageColumn("Good");
		for(int k=0;k<mat.sizeProbes();k++){
			double rat = Math.pow(2,av1[k])/Math.pow(2, av0[k]);
			// With bothSides a ratio below 1 is inverted: av1=5 and av0=7 give 0.25, then 4, which
			// passes thres=2 just like an equal up-ratio.
			if(bothSides && rat < 1){
				rat = 1/rat;
			}
			// A thres above 1 keeps ratios over it, one below 1 keeps ratios under it; thres of
			// exactly 1 meets both tests and keeps every ratio except 1.
			if(thres >= 1d && rat > thres || thres <= 1d && rat < thres) out.add(mat.getProbeId(k));
		}
		return out;
	}
	
	public void uniteWang() throws IOException{
		ExtendedDataMatrix wang1 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot()+"expression/hsa/Cancer/Breast/Wang05_1.txt", wang1, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);

		ExtendedDataMatrix wang2 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot()+"expression/hsa/Cancer/Breast/Wang05_2.txt", wang2, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		
		ExtendedDataMatrix wangUni = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		MatrixDataMerger merger = new MatrixDataMerger();
		merger.merge(wang1, wang2, wangUni, Float.NaN);
		
		int[] pids = new int[wangUni.sizeConditions()];
		// Condition titles must parse as integers, else NumberFormatException ends the run; the
		// ranks of these numeric ids set the column order written to Wang05.txt.
		for(int k=0;k<pids.length;k++){
			pids[k] = Integer.parseInt(wangUni.getConditionTitle(k));
		}
		int[] ranks = VecCalc.sortWithRanks(pids);
		
		MatrixDataFilter mdf = new MatrixDataFilter();
		ExtendedDataMatrix wangUniReordered = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		mdf.reorderConditions(wangUni, wangUniReordered, ranks);
		ExpressionFileWriter efw = new ExpressionFileWriter();
		efw.setWriteSymbolCol(false);
		efw.writeData(getRoot()+"expression/hsa/Cancer/Breast/Wang05.txt", wangUniReordered);

	}
	
	public void uniteVanDeVijver() throws IOException{
		MatrixDataMerger merger = new MatrixDataMerger();
		ExtendedDataMatrix vv_combined = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		
		for(int k=1;k<=6;k++){
			ExtendedDataMatrix vv = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(getRoot()+"expression/hsa/Cancer/Breast/Table_NKI_295_"+k+".txt", vv, true, MissingValueEstimator.EstimationMethod.NO_ESTIMATION,true,OutputUtilities.CompressionType.UNCOMPRESSED );
			
			// each sample spans five columns: the value first, a flag in the fifth
			String[] conds = new String[vv.sizeConditions()/5];
			for(int j=0;j<conds.length;j++){
				conds[j] = vv.getConditionTitle(5*j);
			}
			
			ExtendedDataMatrix vv_proc = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			vv_proc.setConditionTitles(conds);
			
			for(int j=0;j<vv.sizeProbes();j++){
				float[] prof = vv.getDataRow(j);
				float[] vec = new float[vv.sizeConditions()/5];
				for(int l=0;l<vec.length;l++){
					// For sample l the value sits at column 5*l and its flag at 5*l+4, e.g. l=2
					// reads columns 10 and 14; only a flag of exactly 1 keeps the value, any other
					// becomes NaN.
					float bit = prof[4+5*l];
					if(bit == 1f){
						vec[l] = prof[5*l];
					} else{
						vec[l] = Float.NaN;
					}
				}
				
				vv_proc.addRow(vv.getProbeId(j), vv.getSymbol(j), vec);

			}
			
			// The first file's matrix replaces the empty one created above; each later file is
			// merged into the running result with NaN as the fill value.
			if(k == 1){
				vv_combined = vv_proc;
			} else{
				ExtendedDataMatrix merged = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
				merger.merge(vv_combined, vv_proc, merged, Float.NaN);
				
				vv_combined = merged;
			}
		}
		
		ExpressionFileWriter efw = new ExpressionFileWriter();
		efw.setWriteSymbolCol(false);
		efw.writeData(getRoot()+"expression/hsa/Cancer/Breast/VanDeVijver02.txt", vv_combined);

		
	}
	
	public void prepareVantVeerConversionFile() throws IOException{
		Map<String,String> con1 = TranslationUtilities.loadMapping(getRoot()+"expression/hsa/Cancer/Breast/VantVeer02_probe2gene.txt");
		Map<String,String> con2 = TranslationUtilities.loadMapping(getRoot()+"expression/hsa/Cancer/Breast/VantVeer02_contig2GenBank.txt");
		// The piped mapping is written over con1, so on a shared key the piped value replaces the
		// direct probe-to-gene entry before the union is stored.
		Map<String,String> piped = TranslationUtilities.buildPipe(con2, con1);
		con1.putAll(piped);
		TranslationUtilities.storeTranslation(getRoot()+"expression/hsa/Cancer/Breast/VantVeer02_probe2gene_new.txt", con1);

	}
	
	public static final void main(String[] args) throws IOException {
		BreastCancerMeta script = new BreastCancerMeta();
		script.operate();
	}

}
