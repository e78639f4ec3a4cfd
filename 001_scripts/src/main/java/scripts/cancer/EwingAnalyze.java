/*
 * Turns a gzipped expression matrix of four cell-line time series into log ratios against each
 * series' reference sample, then writes the full ratio matrix and a value-filtered copy. It also
 * reloads both files to browse externally computed modules. Probe rows are mapped to gene symbols
 * through a mapping file and collapsed per symbol before normalization, so ratio rows are per
 * gene. operate must run before viewModules, which reads the two ratio files operate writes plus a
 * module file from the same folder.
 */
package scripts.cancer;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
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
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class EwingAnalyze extends ScriptBase {

	public EwingAnalyze () {
		super();
	}


	public void operate () throws IOException {
		// Load data
		ExtendedDataMatrix expData = new ExtendedDataMatrix (
				ExperimentalDataType.GENE_EXPRESSION
				);

		loadDataSimple (
				getRoot() + "expression/hsa/EWING/3lines.txt.gz",
				expData,
				false,
				MissingValueEstimator.EstimationMethod.GENE_AVERAGE,
				false,
				OutputUtilities.CompressionType.GZIP
		);
		
		// Convert to Entrez
		Map<String,String> map = TranslationUtilities.loadMapping(
				getRoot() + "conversion/hsa/HG-U133_Plus_2_2Gene.txt"
		);
		
		MatrixCollapsor collapser = new MatrixCollapsor ();
		
		// Existing symbols are cleared first, so every symbol comes only from the mapping;
		// collapsing then merges rows that now share a symbol.
		expData.clearSymbols();
		expData.obtainSymbols(map);
		expData = collapser.collapseBySymbol(expData);
		
		MatrixDataNormalizer normalizer = new MatrixDataNormalizer (
				expData
		);
		normalizer.normalizePow(2.0);

		// Extract series: the first index of each series is its reference condition
		int[][] sers = new int[4][];
		// Each pair is an inclusive column range whose first index is the reference: series 0
		// spans columns 0..12, giving 12 ratio columns (1..12); the four series give 12+12+24+24 =
		// 72 columns.
		sers[0] = new int[] {0, 12};
		sers[1] = new int[] {13, 25};
		sers[2] = new int[] {26, 50};
		sers[3] = new int[] {51, 75};
		String[] serTitles = new String[] {"A673_1", "A673_2", "C22", "E17"};
		
		ExtendedDataMatrix ratioMat = new ExtendedDataMatrix (
			ExperimentalDataType.GENE_EXPRESSION
		);
		
		// Dropping the four reference columns matches the 72 ratio columns only when the matrix
		// has exactly 76 conditions (0..75).
		String[] condNames = new String[expData.sizeConditions()-4];
		String[] serNames = new String[expData.sizeConditions()-4];
		
		// Collect names of conditions only
		int count= 0;
		// Titles are filled in the same series-then-column order as the ratio loop below, so each
		// title lines up with its ratio column.
		for (int k=0; k<sers.length; k++) {
			for (int j=sers[k][0]+1; j<=sers[k][1]; j++) {
				condNames[count] = expData.getConditionTitle(j);
				serNames[count] = serTitles[k];
				count++;
			}
		}
		
		ratioMat.setConditionTitles(condNames);
		
		for (int i=0; i<expData.sizeProbes(); i++) {
			float[] profile = expData.getDataRow(i);
			float[] newProfile = new float[ratioMat.sizeConditions()];
			count = 0;
			for (int k=0; k<sers.length; k++) {
				float reference = profile[sers[k][0]];
				
				for (int j=sers[k][0]+1; j<=sers[k][1]; j++) {
					// Natural log of the ratio: a value of 2.0 against a reference of 1.0 gives
					// about 0.693; a zero reference yields an infinite or NaN entry.
					newProfile[count++] = (float) Math.log(profile[j]/reference);
				}
			}
			
			ratioMat.addRow(expData.getProbeId(i), expData.getSymbol(i), newProfile);
		}
		
		// Written uncompressed because viewModules reads it back as the background matrix.
		writeDataTextFile(getRoot() + "expression/hsa/EWING/3lines_ratios.txt", ratioMat);
		
		// Thresholds on absolute value at 0.3, which in natural-log units is about a 1.35-fold
		// change either way.
		MatrixDataValuesFilter valueFilter = new MatrixDataValuesFilter(
				MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD,
				PatternDescriptorType.ABSOLUTE_VALUE,
				0.3f
		);
		
		ExtendedDataMatrix filtered = valueFilter.filter(ratioMat);
		
		writeDataTextFile(getRoot() + "expression/hsa/EWING/3lines_ratios_filtered.txt", filtered);
	}
	
	public void viewModules () throws IOException {
		// Load data
		Species species = TaxonomyUniverse.getHuman();
		NCBIGeneDB domain = loadHSADomain(species);
		ExtendedDataMatrix allData = new ExtendedDataMatrix (
				ExperimentalDataType.GENE_EXPRESSION
				);

		// The unfiltered ratio matrix supplies only the background probe set used below.
		loadDataSimple (
				getRoot() + "expression/hsa/EWING/3lines_ratios.txt",
				allData,
				true,
				MissingValueEstimator.EstimationMethod.GENE_AVERAGE,
				false,
				OutputUtilities.CompressionType.UNCOMPRESSED
		);
		
		ExtendedDataMatrix expData = new ExtendedDataMatrix (
				ExperimentalDataType.GENE_EXPRESSION
				);

		loadDataSimple (
				getRoot() + "expression/hsa/EWING/3lines_ratios_filtered.txt",
				expData,
				true,
				MissingValueEstimator.EstimationMethod.GENE_AVERAGE,
				false,
				OutputUtilities.CompressionType.UNCOMPRESSED
		);
		
		InteractionMap interactionMap = new InteractionMap ("-");
		ModuleSet clickModules = new ModuleSet ("-");
		
		// Reads the module file written for the filtered matrix, filling both the module set and
		// the interaction map.
		clickModules.readClick(
				getRoot() + "expression/hsa/EWING/3lines_ratios_filtered.click.txt",
				interactionMap
		);
		
		// The background covers all genes of the ratio matrix, not only those passing the filter.
		Set<String> bgSet = allData.getProbeIdsSet();
		AnnotationDBManager paths = initHumanAnnotations(domain);
		
		SubsetAnalyzer analyzer = new SubsetAnalyzer (
				new ModuleSet[] {clickModules},
				interactionMap,
				expData,
				species,
				domain,
				paths,
				null,
				null,
				bgSet
		);
		
		// The analyzer shows the filtered matrix against the modules, with the full gene set as
		// background.
		analyzer.startViewer();
	}
	
	public void analyzeSplicingChanges () throws IOException {
		throw new Error("Unresolved compilation problem: \n\tType mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n");
	}
	
	
	public static final void main (String[] args) throws IOException {
		EwingAnalyze script = new EwingAnalyze ();
		
		script.analyzeSplicingChanges();
	}
}
