/*
 * Yeast analysis steps that share the SGD gene domain from loadSCEDomain. operate builds a module
 * from a listed set of genes over an interaction map and computes its enrichments against the
 * standard annotations plus an added alkali-sensitive set. It then loads more modules from a file
 * and opens a SubsetAnalyzer viewer on both module sets. prepareAlper turns a four-group
 * expression table into log-normalized ratios against the "WT0" average, and addIntermediates
 * grows a module with outside nodes that bridge its connected components. main runs only operate,
 * and extractORFs always throws an Error.
 */
package scripts.gms;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.SGDGeneDB;
import edu.mitetix.compbio.geneorder.SysbioAnnotatedGenome;
import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.AbstractList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class PhAnalyzeAnnotations extends ScriptBase
{
	public void operate() throws IOException
	{
		Species species = TaxonomyUniverse.getSaccharomycesCerevisiae();
		SGDGeneDB domain = loadSCEDomain();
		SysbioAnnotatedGenome genome = new SysbioAnnotatedGenome(species, domain);
		genome.readSGDFeatures("gagadata/annotation/sce/SGD_features.tab.gz", OutputUtilities.CompressionType.GZIP);
		
		Set<String> bgSet = domain.getProperOrfs();
		
		// Module of the listed genes
		InteractionMap im = readInteractionMap("sceIM_060109_WithGIs.bin");
		AbstractList<String> list = OutputUtilities.readIds("../ulitskyi/Gal/Jan09/list.txt");
		ModuleSet sm = new ModuleSet("Genes");
		Module m = new Module("15", im);
		sm.addModule(m);
		// Each listed name is resolved through the domain to its identifier before it becomes an
		// interactor node of module "15".
		for (String name : list)
			m.addNode(im.getOrAddInteractor(domain.getEntry(name).getIdentifier()));

		// Alkali-sensitive gene set
		AbstractList<String> sensitive = OutputUtilities.readIds(getRoot() + "genesets/sce/SerranoAlkaliSensitive.txt");
		SimpleAnnotationDB sensitiveDB = new SimpleAnnotationDB("Alk. sensitive");
		sensitiveDB.addAnnotationSet(new SimpleAnnotationSet("Sensitive", "Sensitive", domain.getIdentifiers(sensitive)));
		AnnotationDBManager paths = initSCEAnnotations(domain);
		paths.addDB(sensitiveDB, true);

		im.obtainSymbols(domain);
		// Enrichment uses the domain's proper ORFs as its background set.
		sm.computeEnrichments(paths, bgSet);

		ModuleSet congenics = new ModuleSet("-");
		congenics.readClick("../ulitskyi/Gal/Jan09/congenics.txt", im);
		// Adds one more module holding every interactor named by the modules just read, so their
		// union can be viewed next to the individual modules.
		congenics.addModule(new Module("All congenics", im, im.getOrAddInteractors(congenics.getAllIdentifiers())));
		
		SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[] {sm, congenics}, im, null, species, domain, paths, null, null, bgSet);
		applic.setAnnotatedGenome(genome);
		applic.startViewer();
	}

	public Set<String> extractORFs(int axisNo, long start, long width, SysbioAnnotatedGenome sag, float overlapThreshold, Set<String> domain)
	{
		throw new Error("Unresolved compilation problem: \n\tType mismatch: cannot convert from SysbioChromosome to Chromosome\n");
	}

	public void prepareAlper() throws IOException
	{
		Species species = TaxonomyUniverse.getSaccharomycesCerevisiae();
		SGDGeneDB domain = loadSCEDomain();
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple(getRoot() + "expression/sce/AlperScience06.txt", expData, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
		
		// Conversion
		Map<String, String> conv = TranslationUtilities.loadMapping(getRoot() + "expression/sce/AlperScience06.conv.txt");
		expData.obtainSymbols(conv);
		
		MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
		expData = collapsor.collapseBySymbol(expData);
		// After collapsing by symbol, only rows whose ids are among the domain identifiers are
		// kept, so every outData row is a domain gene.
		expData = filterData(expData, domain.getIdentifiers());
		
		// Series
		expData.setConditionSeries(0, 3, "WT0");
		expData.setConditionSeries(3, 6, "spt150");
		expData.setConditionSeries(6, 9, "WT5");
		expData.setConditionSeries(9, 12, "spt155");
		
		// Normalize
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expData);
		// ref[k] is probe k's average over the three "WT0" columns and follows the row order of
		// expData, since the series are set on the already filtered matrix.
		float[] ref = mda.getAverageColumn("WT0");
		
		ExtendedDataMatrix outData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		outData.setConditionTitles(new String[] {"1", "2", "3"});
		// Each output row divides the three "WT5" columns (6 to 8) by the WT0 average; for
		// example, prof[6] = 4.0 and ref[k] = 2.0 give 2.0 before the log, and a zero ref[k] gives
		// an infinite or NaN ratio under float division.
		for (int k = 0; k < expData.sizeProbes(); k++)
		{
			float[] prof = expData.getDataRow(k);
			outData.addRow(expData.getProbeId(k), expData.getProbeId(k), 
					new float[] {prof[6] / ref[k], prof[7] / ref[k], prof[8] / ref[k]});
		}

		MatrixDataNormalizer mdn = new MatrixDataNormalizer(outData);
		mdn.normalizeLog();
		
		System.out.println(outData.sizeProbes());
		writeDataTextFile(getRoot() + "expression/sce/AlperScience06.orfs.txt", outData);
	}

	public void addIntermediates(Module m, InteractionMap im, String prop, int maxDegree)
	{
		// Find the connected components
		Set<Interactor> nodes = m.getNodes();
		
		// Components are computed once, over the module's own nodes, before any node is added.
		AbstractList<Set<Interactor>> ccs = 
			GraphUtilities.getConnectedComponents(im, nodes, null);
		
		Set<Interactor> inters = new HashSet<Interactor>();
		for (Interactor n : im.getNodes())
		{
			// Module members and nodes with more than maxDegree edges are skipped, so such
			// high-degree nodes are never added as intermediates.
			if (nodes.contains(n) || n.getConnectingEdges().size() > maxDegree)
				continue;
			
			Set<Interactor> neis = im.getAdjacentNodes(n);
			
			// Check the degree of overlap with connected components
			int ccCount = 0;
			// A node counts each component it touches at least once; for example, neighbours in
			// components A, A and B give ccCount 2, which qualifies the node.
			for (Set<Interactor> cc : ccs)
			{
				if (CollectionUtil.sizeOverlap(neis, cc) > 0)
					ccCount++;
			}
			
			// More than one cc means that the node is an intermediate.
			if (ccCount > 1)
				inters.add(n);
		}
		// Intermediates are collected in a separate set and added only after the scan, so nodes
		// found earlier do not change the membership test for later ones; each is added with the
		// property prop.
		m.addNodes(inters, prop);
	}

	public static final void main(String args[]) throws IOException
	{
		PhAnalyzeAnnotations script = new PhAnalyzeAnnotations();
		script.operate();
	}
}
