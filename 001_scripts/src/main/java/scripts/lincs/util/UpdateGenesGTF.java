/*
 * Rewrites one GTF with gene assignments taken from another: both files are parsed with
 * LincUtils.parseCuffMergeGTF, the second only for the gene-to-transcript map it fills, and the
 * first file's database is written to the output together with a transcript-to-gene map.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;
import scripts.lincs.LincUtils;

public class UpdateGenesGTF extends ScriptBase {
	public void updateByGTF(String gtfToUpdate,String gtfWithInfo,String outFile) throws IOException{
		Map<String,Set<LocatedGene>> dummyGeneToTrans=new HashMap<String,Set<LocatedGene>>();
		Map<String,Set<LocatedGene>> geneToTrans=new HashMap<String,Set<LocatedGene>>();
		LocatedGeneDb db=LincUtils.parseCuffMergeGTF(gtfToUpdate, CompressionType.UNCOMPRESSED,dummyGeneToTrans);
		LincUtils.parseCuffMergeGTF(gtfWithInfo, CompressionType.UNCOMPRESSED,geneToTrans);
		Map<String,String> transToGene=new HashMap<String,String>();
		// Inverts the gene map by transcript identifier; a transcript listed under several genes
		// keeps whichever gene HashMap iteration reaches last.
		for (String geneid : geneToTrans.keySet())
			for (LocatedGene gene : geneToTrans.get(geneid))
				transToGene.put(gene.getIdentifier(), geneid);
		db.writeGTF(outFile,transToGene);
	}
	
	public static final void main(String[] args) throws IOException{
		UpdateGenesGTF script=new UpdateGenesGTF();
		if (args[0].equals("update_by_gtf"))
		{
			//update_by_gtf <gtf to update> <gtf with info> <output>
			script.updateByGTF(args[1], args[2], args[3]);
		}
	}
}
