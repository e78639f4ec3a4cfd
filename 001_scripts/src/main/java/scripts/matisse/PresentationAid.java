/*
 * Cuts the interaction map down to PluriNet genes, keeps only the connected component of node
 * "11157" and draws three connected samples of 10 interactors each. The whole reduced network is
 * written as a SIF file, and a node attribute file marks each sampled interactor with its sample
 * number, 1, 2 or 3. Each later draw is given the interactors already drawn, so the order of the
 * three draws matters.
 */
package scripts.matisse;

import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.eval.InteractionMapSampler;
import edu.mitetix.compbio.interaction.parsers.SIFParser;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

import scripts.ScriptBase;

public class PresentationAid extends ScriptBase
	{
	public PresentationAid()
		{
		super();
		}

	public void operate() throws IOException
		{
		InteractionMap im = readInteractionMap("hsaIM_050608.bin");
		
		/* Read PluriNet */
		AbstractList<String> plurinetIds = OutputUtilities.readIds(getRoot()+"expression/hsa/StemCellMatrix/plurinet.txt");
		// Retention is applied in place, so the component and the sampler below see only PluriNet
		// interactors.
		im.retainInteractors(im.getInteractors(plurinetIds));
		
		/* Extract the connected component around node 11157 */
		im.retainInteractors(GraphUtilities.getConnectedComponent(im, im.getInteractor("11157")));
		
		/* Draw 3 samples */
		InteractionMapSampler sampler = new InteractionMapSampler(im);
		List<Interactor> sample1 = Arrays.asList(sampler.drawConnectedFast(10));
		List<Interactor> sample2 = Arrays.asList(sampler.drawConnectedFast(10,sample1));
		List<Interactor> sample3 = Arrays.asList(sampler.drawConnectedFast(10,CollectionUtil.getUnion(sample1, sample2)));
		
		SIFParser sifParse = new SIFParser();
		// The SIF file holds the whole reduced component, not only the sampled nodes.
		sifParse.writeInteractionFile("sample.sif", im, new ProgressManager(false));
		// Each line of the attribute file is an identifier, a tab and the sample number.
		BufferedWriter bw = OutputUtilities.openOutput("sample.sif.noa");
		for(Interactor n : sample1)
			bw.write(n.getIdentifier()+"\t1\n");
		for(Interactor n : sample2)
			bw.write(n.getIdentifier()+"\t2\n");
		for(Interactor n : sample3)
			bw.write(n.getIdentifier()+"\t3\n");
		bw.close();
		}

	public static final void main(String[] args) throws IOException
		{
		PresentationAid script = new PresentationAid();
		script.operate();
		}
	}
