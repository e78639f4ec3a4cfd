/*
 * Reads a transcript GTF (args[0], uncompressed) through LincUtils.parseCuffMergeGTF. For each
 * protein-coding transcript that has a coding region, it writes the identifier and the 3' UTR
 * exonic length, separated by a tab, to args[1].
 */
package scripts.lincs.util;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import scripts.lincs.LincUtils;

public class ExtractUTRLengthFromGTF {
	public static final void main(String[] args) throws IOException{
		Map<String,Set<LocatedGene>> geneToTrans=new HashMap<String,Set<LocatedGene>>();
		LocatedGeneDb db = LincUtils.parseCuffMergeGTF(args[0], OutputUtilities.CompressionType.UNCOMPRESSED, geneToTrans);
		BufferedWriter bw = OutputUtilities.openOutput(args[1]);
		for(LocatedGene gene:db.getAllGenes()){
			// Transcripts with zero CDS exonic length, or whose transcript_type property is not
			// protein_coding, are left out of the output.
			if(gene.getCDSExonicLength()==0||!gene.getProp("transcript_type").equals("protein_coding"))
				continue;
			bw.write(gene.getIdentifier()+"\t"+gene.get3UTRExonicLength()+"\n");
		}
		bw.close();
	}
}
