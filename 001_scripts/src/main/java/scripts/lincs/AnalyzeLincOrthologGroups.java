/*
 * Writes one FASTA file per ortholog cluster. The cluster table names each cluster's member IDs
 * for every species, and their sequences come from per-species FASTA files.
 */
package scripts.lincs;

import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class AnalyzeLincOrthologGroups {
	
	/**
	 * Loads seqRoot + species + ".lincs.fa" for each species, then writes outRoot + ClusterID for
	 * each table row. Each record is headed "species_ID". IDs that are not found in that species'
	 * file are skipped silently.
	 */
	public void obtainSequenceBatches(String outRoot, String clusterFile, String seqRoot, String[] specNames) throws IOException {
		BasicSequenceContainer[] seqs = new BasicSequenceContainer[specNames.length];
		for (int k=0; k<seqs.length; k++) {
			String specName=specNames[k];
			seqs[k]=BasicSequenceContainer.fromFASTA(seqRoot+specName+".lincs.fa", OutputUtilities.CompressionType.UNCOMPRESSED);
		}
		
		String[][] table = OutputUtilities.readStringTable(clusterFile, true);
		List<String> headers = Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
		for (String[] row : table) {
			BufferedWriter bw = OutputUtilities.openOutput(outRoot+row[headers.indexOf("ClusterID")]);
			for (int k=0; k<seqs.length; k++) {
				String specName=specNames[k];
				// member IDs of each species are separated by "$|$"
				for (String id : row[headers.indexOf(specName+"_IDs")].split("\\$\\|\\$")) {
					if (seqs[k].getAllHeaders().contains(id)) {
						bw.write(">"+specName+"_"+id+"\n");
						bw.write(seqs[k].getSequence(id).iterator().next().getSeq());
						bw.write("\n");
					}
				}
			}
			bw.close();
		}
	}
	
	public static final void main(String[] args) throws IOException {
		AnalyzeLincOrthologGroups script = new AnalyzeLincOrthologGroups();
		
		if (args[0].equals("obtain_sequences")) {
			String outRoot=args[1];
			String clusterFile=args[2];
			String seqRoot=args[3];
			// Species names are comma-separated and must match the "<species>_IDs" column names in
			// the cluster table.
			String[] specNames=args[4].split("\\,");
			script.obtainSequenceBatches(outRoot, clusterFile, seqRoot, specNames);		
		}
	}


}
