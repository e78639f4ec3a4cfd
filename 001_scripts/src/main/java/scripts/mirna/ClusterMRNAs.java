/*
 * Loads an mRNA expression matrix and records its full probe set as background. It then narrows
 * the matrix to probes that vary across the conditions other than BEWO and JEG3. prepareData fills
 * the bgSet field as a side effect, so bgSet is null until it runs. operate calls it and registers
 * the remaining probes in an interaction map. main calls load, which throws java.lang.Error, so
 * the script ends with that Error.
 */
package scripts.mirna;

import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.util.CollectionUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import scripts.ScriptBase;

public class ClusterMRNAs extends ScriptBase {

	Set<String> bgSet = null;
	
	public ExtendedDataMatrix prepareData() throws IOException
	{
		ExtendedDataMatrix mRNA = MiRNAUtilities.loadmRNAExpFile(300);
		
		System.out.println("Original matrix contains " + mRNA.sizeProbes() + " probes");
		
		// The copy is taken before any filtering, so the background keeps every loaded probe even
		// after rows are dropped below.
		bgSet = new HashSet<String>(mRNA.getProbeIdsSet());
		
		MatrixDataFilter mdf = new MatrixDataFilter();
		// The condition filter keeps every condition title except "BEWO" and "JEG3", removing
		// those two columns before the variability filters.
		mdf.setConditionFilter(CollectionUtil.getSubtraction(Arrays.asList(mRNA.getConditionTitles()), Arrays.asList("BEWO", "JEG3")));
		mRNA = mdf.filter(mRNA);
		
		// The max/min ratio of 2 is applied to raw values before the log transform, which is what
		// the "2-fold" message reports.
		MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, PatternDescriptorType.MAX_MIN_RATIO, 2);
		mRNA = mdvf.filter(mRNA);
		
		System.out.println("After 2-fold criteria: " + mRNA.sizeProbes() + " probes");
		
		logTransform(mRNA);
		
		standardize(mRNA);
		
		// This variance threshold of 0.1 is applied after logTransform and standardize, so it acts
		// on the transformed values, not the raw ones.
		mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, PatternDescriptorType.VARIANCE, 0.1f);
		mRNA = mdvf.filter(mRNA);
		
		return mRNA;
	}
	
	
	public void operate() throws IOException
	{
		ExtendedDataMatrix mRNA = prepareData();
		
		InteractionMap im = new InteractionMap("-");
			
		im.getOrAddInteractors(mRNA.getProbeIds());
	}
	
	public void load() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe method analyzeRandomizedEnrichments(String, AnnotationDB[], ModuleSet, int, HashMap<String,String>, Set<String>) is undefined for the type hESCSeedClustersMRNAAnalysis\n");
	}

	public static final void main(String[] args) throws IOException
	{
		ClusterMRNAs script = new ClusterMRNAs();
		script.load();
	}
}
