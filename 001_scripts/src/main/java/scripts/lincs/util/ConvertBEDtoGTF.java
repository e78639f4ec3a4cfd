/*
 * Converts a BED file into GTF in three ways that differ only in how each transcript identifier
 * maps to a gene id: through LincUtils, through a field of the identifier, or through an Ensembl
 * table. main picks the method by its first argument.
 */
package scripts.lincs.util;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import scripts.lincs.LincUtils;

public class ConvertBEDtoGTF {
	public void convertSimple(String bedFile, String gtfFile, String prefix) throws IOException{
		// A prefix of NONE, in any letter case, stands for an empty prefix.
		if (prefix.equalsIgnoreCase("NONE")) prefix = "";
		LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), bedFile, true, OutputUtilities.CompressionType.UNCOMPRESSED, "\t", false);
		Map<String, String> id2gene = LincUtils.buildID2Gene(db, prefix);
		db.writeGTF(gtfFile, id2gene);
	}
	
	public void convertPLAR(String bedFile, String gtfFile) throws IOException{
		LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), bedFile, true, OutputUtilities.CompressionType.UNCOMPRESSED, "\t", false);
		Map<String, String> id2gene = new HashMap<String, String>();
		for (LocatedGene gene: db.getAllGenes()){
			String id = gene.getIdentifier();
			// The gene id is the third |-separated field, so an identifier with fewer than three
			// fields throws.
			String gid = id.split("\\|")[2];
			id2gene.put(id, gid);
		}
		db.writeGTF(gtfFile, id2gene);
	}
	
	public void convertEnsembl(String bedFile, String ensFile, String gtfFile) throws IOException{
		// Column 2 of ensFile is the key for both maps: column 1 gives the gene id and column 9
		// the display name.
		Map<String, String> id2gene = TranslationUtilities.loadMapping(ensFile, "\t", 2, 1);
		Map<String, String> id2name = TranslationUtilities.loadMapping(ensFile, "\t", 2, 9);
		LocatedGeneDb db = LocatedGeneDb.generateDbFromBEDFile(TaxonomyUniverse.getHuman(), bedFile, true, OutputUtilities.CompressionType.UNCOMPRESSED, "\t", false);
		for (String chr: db.getChrNames()){
			for (LocatedGene gene: db.getGenesByChr(chr)){
				if ( id2name.containsKey(gene.getIdentifier()))
					gene.setName(id2name.get(gene.getIdentifier()));
			}
		}
		// Genes without a name entry keep their BED name; the renamed set is saved beside the
		// input as .names.bed before the GTF is written.
		LincUtils.writeBEDFile(db, bedFile + ".names.bed", "");
		db.writeGTF(gtfFile, id2gene);
	}
	
	public static final void main(String[] args) throws IOException {
		String command = args[0];
		String bedFile = args[1];
		String gtfFile = args[2];
		ConvertBEDtoGTF script = new ConvertBEDtoGTF();
		// args[3] is read only for convert_simple, as the prefix, and for convert_ensembl, as the
		// Ensembl table; any other command does nothing.
		if (command.equals("convert_simple")){
			String prefix = args[3];
			script.convertSimple(bedFile, gtfFile, prefix);
		} else if (command.equals("convert_plar")){
			script.convertPLAR(bedFile, gtfFile);
		} else if (command.equals("convert_ensembl")){
			String ensFile = args[3];
			script.convertEnsembl(bedFile, ensFile, gtfFile);

		}
		
	}

}
