/*
 * Finds modules that span two networks. The first SIF file is read as the within network, and its
 * identifiers become the mates. The second is read as the between network; its identifiers become
 * the single foe list, and it is also handed to the finder as its auxiliary map. The finder gets
 * fixed strategy choices, the command-line thresholds and an overlap filter, then runs over the
 * within network, and each module is written as one tab-separated line.
 */
package scripts;

import edu.mitetix.compbio.interaction.AnnotatedInteractorSet;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.algo.GreedyType;
import edu.mitetix.compbio.interaction.algo.OverlapAnalysis;
import edu.mitetix.compbio.interaction.finders.BasicMatisseFinder;
import edu.mitetix.compbio.interaction.finders.FoesMatisseFinder;
import edu.mitetix.compbio.interaction.finders.filter.OverlapFilter;
import edu.mitetix.compbio.interaction.parsers.SIFParser;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;

public class SimpleBPMAnalysis {

	/**
	 * Expects six arguments in order: within-network file, between-network file, connectivity
	 * flag, minimum side size, within scale and output path. Fewer arguments throw
	 * ArrayIndexOutOfBoundsException, and a non-numeric size or scale throws
	 * NumberFormatException.
	 */
	public static final void main(String[] args) throws IOException {
		final String netFile1 = args[0];
		final String netFile2 = args[1];
		// Boolean.parseBoolean gives true only for "true" in any letter case, so any other text
		// turns the connectivity requirement off.
		final boolean requireConnectivity = Boolean.parseBoolean(args[2]);
		final int minSide = Integer.parseInt(args[3]);
		final float withinScale = Float.parseFloat(args[4]);		
		final String outFile = args[5];		
		
		SIFParser sifParser = new SIFParser();
		InteractionMap im1 = new InteractionMap("withinnetwork");
		InteractionMap im2 = new InteractionMap("betweennetwork");
	    sifParser.parseInteractionFile(netFile1,OutputUtilities.CompressionType.UNCOMPRESSED,im1,"-");
	    sifParser.parseInteractionFile(netFile2,OutputUtilities.CompressionType.UNCOMPRESSED,im2,"-");
	    im1.reindexInteractors();
	    im2.reindexInteractors();
	    
	    AbstractList<String> mateIds = new ArrayList<String>(im1.getIdentifiers());
	    AbstractList<String> foeIds = new ArrayList<String>(im2.getIdentifiers());
	    FoesMatisseFinder fmf = new FoesMatisseFinder("job", mateIds,
					new AbstractList[] { foeIds }, GreedyType.SUM_GREEDY,
					BasicMatisseFinder.RegulationPriorStrategy.DEGENERATE_PRIORS,
					BasicMatisseFinder.SeedType.ALL_NEIS_SEEDS,
					BasicMatisseFinder.WeightingSchemeType.DENSE_INTERACTION_WEIGHTS,
					BasicMatisseFinder.WeightingSchemeType.DENSE_INTERACTION_WEIGHTS,
					requireConnectivity);
	    fmf.getPairSeedBuilder().setMethodSingleStrongEdge(0.0f);
	    // The same minimum applies to both output sides and to seeds, with Integer.MAX_VALUE as
	    // the upper bound.
	    fmf.setOutputSizeConstraints(minSide, minSide, Integer.MAX_VALUE);
	    fmf.setSeedSizeConstrains(minSide, Integer.MAX_VALUE);
	    fmf.setAuxillaryMap(im2);
	    // The finder receives the square root of the scale, so a within scale of 4 gives a factor
	    // of 2, and a negative value yields NaN.
	    fmf.setMatesScalingFactor((float)Math.sqrt(withinScale));
	    fmf.setReadEMData(false);
	    fmf.setReadWeights(false);

	    // The filter compares modules by the Dice coefficient over their nodes marked Optimized0
	    // and Optimized1, with 0.5 as its cutoff and "Module score" as the attribute it is given.
	    OverlapFilter overlapFilter = new OverlapFilter(0.5f,"Module score",
				new String[]{"Optimized0","Optimized1"},
				OverlapAnalysis.OverlapCoefficient.DICE);
	    fmf.addFilter(overlapFilter);
		
		// The search runs on the within network only; the between network reaches the finder
		// through the foe list and the auxiliary map set above.
		fmf.findModules(im1,null,null);
		BufferedWriter bw = OutputUtilities.openOutput(outFile);
		for(AnnotatedInteractorSet m: fmf.getModules().getModules()){
			bw.write(m.getName()+"\t"+
						m.getNodesWithProperty("Optimized0").toString()+"\t"+
						m.getNodesWithProperty("Optimized1").toString()+"\t"+
						m.getAttribute("Module score")+"\t"+
						m.getAttribute("Innter score 0")+"\t"+
						m.getAttribute("Innter score 1")+"\t"+
						m.getAttribute("Between score 0 and 1")+"\n");			
		}
		bw.close();
	
	}
}
