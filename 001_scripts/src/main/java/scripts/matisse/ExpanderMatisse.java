/*
 * Runs MATISSE module finding over a network and an expression matrix, using Pearson correlations
 * computed from the matrix. operate first narrows the front-node ids to those present in the
 * network, then returns the modules MatisseFinder finds. main loads a sample SIF network and an
 * expression file and runs operate on them.
 */
package scripts.matisse;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.AnnotatedInteractorSetList;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.finders.MatisseFinder;
import edu.mitetix.compbio.interaction.parsers.SIFParser;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.AbstractList;
import java.util.Set;

import scripts.ScriptBase;

public class ExpanderMatisse extends ScriptBase {
	/**
	 * Mutates idsOfFrontNodes in place: afterwards the list holds only the ids also found in the
	 * network, in the set's iteration order, e.g. network {a, b, c} and list [b, d, a] leave the
	 * list holding a and b.
	 */
	public AnnotatedInteractorSetList<AnnotatedInteractorSet> operate(MatrixData study, InteractionMap network, 
			AbstractList<String> idsOfFrontNodes, int maxModuleSize, float beta) {
		//Update the IDs of the front nodes to be the overlap of network IDs and expression IDs.
		Set<String> frontNodesNetworkOverlapIds = CollectionUtil.getOverlap(network.getIdentifiers(),
									idsOfFrontNodes);
		idsOfFrontNodes.clear();
		idsOfFrontNodes.addAll(frontNodesNetworkOverlapIds);
		
		MatisseFinder matisse;
		
		
		
		//Create and initialize the MATISSE parameters
		matisse = new MatisseFinder("",
				idsOfFrontNodes, maxModuleSize, beta);
		
		//Link the Matisse object to the correlation buffered network
		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(study, CorrelationType.PEARSON_CORRELATION);
		
		// The correlations come from the same study matrix passed here, so both must share probe
		// ids with the network.
		matisse.findModules(network, sca, study);
		
		//Getting the found modules
		AnnotatedInteractorSetList<AnnotatedInteractorSet> sets = matisse.getModules();
		
		return sets;
		
	}
	
	
	public static final void main(String[] args) throws IOException {
		ExpanderMatisse script = new ExpanderMatisse();
		InteractionMap im = new InteractionMap("=");
		SIFParser sifParse = new SIFParser();
		sifParse.parseInteractionFile("sampleFiles/networks/Spike190207.sif", OutputUtilities.CompressionType.UNCOMPRESSED, im, "");
		
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		loadDataSimple("sampleFiles/expression/serum.human.preprocGeneBased.txt", 
				expData, true, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);

		// Every probe id of the matrix is offered as a front node, with a maximum module size of
		// 100 and beta 0.95.
		script.operate(expData, im, expData.getProbeIds(), 100, (float)0.95);
		
	}

}
