/*
 * Loads the Stem Cell Matrix V1.5 expression data, converts Illumina probes to Entrez Gene and
 * keeps only genes in the interaction map. Conditions listed in a tNSC sample file are labelled
 * "tNSC" and all others "Other". An interactive viewer then opens with no modules, using the
 * network identifiers as background. Symbols must be set before collapsing and collapsing must
 * come before network filtering, because each step works on the gene ids set by the one before.
 */
package scripts.matisse;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class SCMV15Analysis extends ScriptBase
	{
	public SCMV15Analysis()
		{
		super();
		}
	
	public void findTNSC() throws IOException
		{
		Species human = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(human);
		
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		// The matrix is read from a gzip file, with zero estimation for missing values.
		loadDataSimple(getRoot()+"expression/hsa/StemCellMatrix/V1.5/StemCellMatrixV1.5norm.txt.gz", expData, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION,false,OutputUtilities.CompressionType.GZIP);
		
		Map<String, String> map = TranslationUtilities.loadMapping(getRoot()+"expression/hsa/StemCellMatrix/V1.5/Illumina2EntrezGene.txt");
		// Prints how many mapping keys are probe ids of the matrix, which shows how much of the
		// matrix can be converted.
		System.out.println(CollectionUtil.sizeOverlap(map.keySet(), expData.getProbeIds()));
		
		/* Map to EntrezGene */
		expData.clearSymbols();
		expData.obtainSymbols(map);
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
		expData = collapsor.collapseBySymbol(expData);
		
		InteractionMap im = readInteractionMap("hsaIM_050608.bin");

		System.out.println(expData.sizeProbes()+" distinc EntrezGene entries");
		
		/* Filter to the network */
		expData = filterData(expData, im.getIdentifiers());
		
		System.out.println(expData.sizeProbes()+" nodes have expression data");

		/* Get a list of tNSC samples */
		AbstractList<String> samples = OutputUtilities.readIds(getRoot()+"expression/hsa/StemCellMatrix/V1.5/tNSCsamplesCluster16.txt");
		System.out.println(expData.sizeProbes()+" nodes have expression data");
		
		System.out.println(CollectionUtil.sizeOverlap(samples, Arrays.asList(expData.getConditionTitles()))+" tNSC samples");
		
		// Series labels are two-valued: a condition is "tNSC" exactly when its title is in the
		// sample list, otherwise "Other".
		String[] series = new String[expData.sizeConditions()];
		for(int k = 0; k < series.length; k++)
			{
			if(samples.contains(expData.getConditionTitle(k)))
				series[k] = "tNSC";
			else series[k] = "Other";
			}
		expData.setConditionSeries(series);
		
		AnnotationDBManager paths = initHumanAnnotations(domain);
		
		// The background is every network identifier, not only the genes with expression data.
		Set<String> bgSet = im.getIdentifiers();

		
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{}, im, expData, human, domain, paths, null, null,bgSet);
		applic.startViewer();
		}
	
	public static final void main(String[] args) throws IOException
		{
		SCMV15Analysis script = new SCMV15Analysis();
		script.findTNSC();
		}
	}
