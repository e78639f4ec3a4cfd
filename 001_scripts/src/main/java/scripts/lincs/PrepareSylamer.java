/*
 * Builds an input set of one 3' UTR sequence per gene from a probe-level expression matrix. Probes
 * are walked in matrix order and mapped to genes through a probe-to-gene table, and each gene is
 * handled at most once. For a gene with a stored UTR, a FASTA entry and a gene-list line are
 * written, so both outputs list the same genes in the same order.
 */
package scripts.lincs;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.sequence.UTRDatabase;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;

public class PrepareSylamer extends ScriptBase {
	public void operate() throws IOException {
		ExtendedDataMatrix expData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		this.loadDataSimple("C:\\data\\Dana_HGU133 plus 2.0_100708\\rmaResult.txt", expData, false,
				MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
		
		
		AbstractList<String> probes = expData.getProbeIds();
		TreeSet<String> seen = new TreeSet<String>();
		Map<String, String> probe2ens = TranslationUtilities.loadMapping(getRoot()+"expression/multi/human/hgu133plus22ens56.txt");
		UTRDatabase db = new UTRDatabase(getRoot());
		BasicSequenceContainer seqs = db.load3UTRs(TaxonomyUniverse.getHuman(),30,true);
		
		BufferedWriter bwGeneList = OutputUtilities.openOutput("C:\\data\\Dana_HGU133 plus 2.0_100708\\genelist.txt");
		BufferedWriter bwFASTA = OutputUtilities.openOutput("C:\\data\\Dana_HGU133 plus 2.0_100708\\utrsList.txt");
		for (String probe: probes) {
			String gene = probe2ens.get(probe);
			// Unmapped probes are skipped, and so is any later probe that maps to a gene already
			// handled.
			if (gene == null || seen.contains(gene))
				continue;
			// The gene is marked seen before its UTR is checked, so a gene without a UTR is not
			// retried through another probe.
			seen.add(gene);
			Set<BasicSequence> seq = seqs.getSequence(gene);
	
			if (seq==null || seq.isEmpty())
				continue;
			bwFASTA.write(">"+gene+"\n");
			// Only the first sequence returned by the set's iterator is written, so a gene with
			// several UTRs appears once.
			bwFASTA.write(seq.iterator().next().getSeq()+"\n");
			bwGeneList.write(gene+"\n");
		}
		bwGeneList.close();
		bwFASTA.close();
	}
	
	public static final void main(String[] args) throws IOException {
		PrepareSylamer script = new PrepareSylamer();
		script.operate();
	}
	
	
}
