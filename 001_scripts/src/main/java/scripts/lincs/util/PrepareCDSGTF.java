/*
 * Trims each transcript of a GTF to its coding region and writes the result as GTF, BED and a
 * transcript-to-gene table, all named from the base given in args[1].
 */
package scripts.lincs.util;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import scripts.lincs.LincUtils;

public class PrepareCDSGTF {

	public static final void main(String[] args) throws IOException {
		String gencodeGTF = args[0];

		Map<String,Set<LocatedGene>> geneToTrans = new HashMap<String, Set<LocatedGene>>();
		LocatedGeneDb db = LincUtils.parseCuffMergeGTF(gencodeGTF, gencodeGTF.endsWith(".gz") ? CompressionType.GZIP : CompressionType.UNCOMPRESSED, geneToTrans, true);
		LocatedGeneDb outDB = new LocatedGeneDb(db.getSpecies());
		
		for(String chr:db.getChrNames()) {
			for(LocatedGene gene: db.getGenesByChr(chr)) {
				// Equal CDS start and end marks a transcript with no coding region, and it is left
				// out.
				if (gene.getCdsStart()==gene.getCdsEnd()) continue;
				// The copy keeps identifier, strand, name and properties, but its span and exons
				// are cut to the CDS bounds, so transcript and CDS coordinates coincide.
				outDB.addGene(gene.getChrName(), gene.getIdentifier(), gene.getCdsStart(), gene.getCdsEnd(), gene.getOrientation(), gene.getName(), gene.getDescription(), gene.getCdsStart(), gene.getCdsEnd(), gene.getExons(gene.getCdsStart(), gene.getCdsEnd()), gene.getProps());
			}	
		}
		outDB.writeGTF(args[1]+".gtf");
		BufferedWriter bwTrans2Gene = OutputUtilities.openOutput(args[1]+".trans2gene.txt");
		
		for(LocatedGene trans: outDB.getAllGenes()) {
			// Only transcripts carrying a gene_id property get a line in the .trans2gene.txt
			// table.
			if (trans.getProps().containsKey("gene_id")) {
				bwTrans2Gene.write(trans.getIdentifier()+"\t"+trans.getProp("gene_id")+"\n");
			}
		}
		bwTrans2Gene.close();
		LincUtils.writeBEDFile(outDB,args[1]+".bed","",true);
		
	}
	
}
