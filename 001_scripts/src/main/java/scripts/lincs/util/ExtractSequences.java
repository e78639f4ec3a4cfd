/*
 * Command-line tool with two modes, chosen by the first argument that is not a flag. In
 * "extract_seqs" mode it loads BED intervals and passes them, with the next two arguments and the
 * -insertIntrons choice, to LincUtils.fetchSequences. In "fetch_seqs" mode it reads a FASTA file
 * and a table of ids, and copies the matching records to a new FASTA file. Flags may appear
 * anywhere on the command line.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.sequence.BasicSequenceContainer;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;

import scripts.lincs.LincUtils;

public class ExtractSequences {
	public static final void main(String[] args) throws IOException{
		boolean bed4 = false;
		boolean bed6 = false;
		boolean useNames = false;
		AbstractList<String> argList = new ArrayList<String>();
		boolean insertIntrons = false;
		// Flags must match exactly and are taken out of the list, so the positional indices used
		// below count only the remaining arguments, in their original order.
		for(int argInd = 0;argInd < args.length;argInd++){
			if(args[argInd].equals("-bed4"))
				bed4 = true;
			else if(args[argInd].equals("-bed6"))
				bed6 = true;
			else if(args[argInd].equals("-useNames"))
				useNames = true;
			else if(args[argInd].equals("-insertIntrons"))
				insertIntrons = true;
			else
				argList.add(args[argInd]);
		}
		if(argList.get(0).equals("extract_seqs")){
			// Each of the three boolean arguments is true only when neither -bed4 nor -bed6 was
			// given.
			LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), 
					argList.get(1),!bed4&!bed6,argList.get(1).endsWith(".gz")?OutputUtilities.CompressionType.GZIP:OutputUtilities.CompressionType.UNCOMPRESSED, "\t",!bed4&!bed6,!bed4&!bed6);
			LincUtils.fetchSequences(db, argList.get(2), argList.get(3),insertIntrons);
		}
		if(argList.get(0).equals("fetch_seqs")){
			BasicSequenceContainer seqs = BasicSequenceContainer.fromFASTA(argList.get(1),
					argList.get(1).endsWith(".gz")?OutputUtilities.CompressionType.GZIP:OutputUtilities.CompressionType.UNCOMPRESSED );
			BufferedWriter bw = OutputUtilities.openOutput(argList.get(3));
			// Column 0 of each row is the header to look up. With -useNames, column 1 gives the
			// header to write instead, so each row then needs at least two columns.
			for(String[] row:OutputUtilities.readStringTable(argList.get(2),false)){
				String id = row[0];
				String name = useNames?row[1]:row[0];
				if(seqs.getAllHeaders().contains(id)){
					// If several sequences share a header, only the first one returned is written.
					String str = seqs.getSequence(id).iterator().next().getSeq();
					bw.write(">" + name + "\n" + str + "\n");
				}else System.err.println("Can't find " + id + " " + name);
			}
			bw.close();
		}

	}
}
