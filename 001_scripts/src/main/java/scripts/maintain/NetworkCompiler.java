/*
 * Compiles protein interaction networks into binary interaction maps. compileWithDenge loads the
 * stored human map, adds yeast-two-hybrid interactions read from a Dengue table, and writes two
 * files: the combined map and a map holding only the added interactions.
 */
package scripts.maintain;

import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;

import scripts.ScriptBase;

public class NetworkCompiler extends ScriptBase {

	Species species;
	InteractionMap im;
	NCBIGeneDB domain;

	public void compileHuman210609() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method parseReactome(String, OutputUtilities.CompressionType, InteractionMap, Species, GeneDB, boolean, boolean) in the type CustomParser is not applicable for the arguments (String, OutputUtilities.CompressionType, InteractionMap, Species, GeneDB)\n\tThe method parseInteractionFile(String, OutputUtilities.CompressionType, InteractionMap, String) in the type KEGGParser is not applicable for the arguments (String, OutputUtilities.CompressionType, InteractionMap, boolean)\n");
	}



	public void compileHuman050608() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method parseInteractionFile(String, String, OutputUtilities.CompressionType, InteractionMap, String, Species, GRIDParser.BioGRIDFileIdUse, GeneDB) in the type GRIDParser is not applicable for the arguments (String, OutputUtilities.CompressionType, InteractionMap, String, Species, GRIDParser.BioGRIDFileIdUse, NCBIGeneDB)\n\tThe method parseIntactInteractions(String, InteractionMap, Species, NCBIGeneDB) is undefined for the type NetworkCompiler\n");
	}

	public void compileHuman050707() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method parseInteractionFile(String, String, OutputUtilities.CompressionType, InteractionMap, String, Species, GRIDParser.BioGRIDFileIdUse, GeneDB) in the type GRIDParser is not applicable for the arguments (String, OutputUtilities.CompressionType, InteractionMap, String, Species, GRIDParser.BioGRIDFileIdUse, NCBIGeneDB)\n\tThe method parseIntactInteractions(String, InteractionMap, Species, NCBIGeneDB) is undefined for the type NetworkCompiler\n");
	}

	public void compileHumanForDisruption() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method parseInteractionFile(String, String, OutputUtilities.CompressionType, InteractionMap, String, Species, GRIDParser.BioGRIDFileIdUse, GeneDB) in the type GRIDParser is not applicable for the arguments (String, OutputUtilities.CompressionType, InteractionMap, String, Species, GRIDParser.BioGRIDFileIdUse, NCBIGeneDB)\n\tThe method parseInteractionFile(String, OutputUtilities.CompressionType, InteractionMap, String) in the type KEGGParser is not applicable for the arguments (String, OutputUtilities.CompressionType, InteractionMap, boolean)\n\tThe method parseReactome(String, OutputUtilities.CompressionType, InteractionMap, Species, GeneDB, boolean, boolean) in the type CustomParser is not applicable for the arguments (String, OutputUtilities.CompressionType, InteractionMap, Species, NCBIGeneDB)\n\tThe method parseIntactInteractions(String, InteractionMap, Species, NCBIGeneDB) is undefined for the type NetworkCompiler\n");
	}

	public void compileWithDenge() throws IOException {

		// This local im shadows the field, so the field is left untouched. The read takes a bare
		// file name, while both writes below build full paths from getRoot().
		InteractionMap im = readInteractionMap("hsaIM_050707.bin");
		InteractionMap dengueOnly = new InteractionMap("DengueOnly");

		String [][] table = OutputUtilities.readStringTable(getRoot()+"interactions/hsa/Denge/Den-2 struct 2H.txt", true);
		// One source object is shared by every added interaction and records them as
		// protein-protein, found by Y2H.
		InteractionSource source = new InteractionSource("Jordan Tester","-",InteractionType.PROTEIN_PROTEIN,"Y2H","-","-","-");

		for (int k=0;k<table.length;k++) {
			// Rows with fewer than four columns are skipped. The two interactors come from columns
			// 0 and 3 after trimming, and columns 1 and 2 are not read.
			if (table[k].length>=4) {
				im.addInteractionSource(table[k][0].trim(), table[k][3].trim(), source, false, "");
				// Adding the same pair to both maps leaves dengueOnly with just the table's
				// interactions, while im holds them merged into the earlier network.
				dengueOnly.addInteractionSource(table[k][0].trim(), table[k][3].trim(), source, false, "");
			}
		}

		// Neighbour counts for the viral proteins E, prM and CAP are taken from the merged map, so
		// they include any partners already present in it.
		System.out.println(im.getAdjacentIdentifiers(im.getInteractor("E")).size()+" E neighbours");
		System.out.println(im.getAdjacentIdentifiers(im.getInteractor("prM")).size()+" prM neighbours");
		System.out.println(im.getAdjacentIdentifiers(im.getInteractor("CAP")).size()+" CAP neighbours");


		// The merged and Dengue-only maps are written side by side under interactions/hsa/Denge.
		writeInteractionMap(getRoot()+"interactions/hsa/Denge/hsaIM_Dengue.bin", im);
		writeInteractionMap(getRoot()+"interactions/hsa/Denge/dengueIM.bin", dengueOnly);

	}

	public void compileYeastForDisruption() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method parseInteractionFile(String, String, OutputUtilities.CompressionType, InteractionMap, String, Species, GRIDParser.BioGRIDFileIdUse, GeneDB) in the type GRIDParser is not applicable for the arguments (String, OutputUtilities.CompressionType, InteractionMap, String, Species, GRIDParser.BioGRIDFileIdUse, SGDGeneDB)\n\tThe method parseInteractionFile(String, OutputUtilities.CompressionType, InteractionMap, String) in the type KEGGParser is not applicable for the arguments (String, OutputUtilities.CompressionType, InteractionMap, boolean)\n\tThe method parseReactome(String, OutputUtilities.CompressionType, InteractionMap, Species, GeneDB, boolean, boolean) in the type CustomParser is not applicable for the arguments (String, OutputUtilities.CompressionType, InteractionMap, Species, SGDGeneDB)\n");
	}

	public void compileYeastAll() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method parseInteractionFile(String, String, OutputUtilities.CompressionType, InteractionMap, String, Species, GRIDParser.BioGRIDFileIdUse, GeneDB) in the type GRIDParser is not applicable for the arguments (String, OutputUtilities.CompressionType, InteractionMap, String, Species, GRIDParser.BioGRIDFileIdUse, SGDGeneDB)\n\tThe method parseInteractionFile(String, OutputUtilities.CompressionType, InteractionMap, String) in the type KEGGParser is not applicable for the arguments (String, OutputUtilities.CompressionType, InteractionMap, boolean)\n\tThe method parseReactome(String, OutputUtilities.CompressionType, InteractionMap, Species, GeneDB, boolean, boolean) in the type CustomParser is not applicable for the arguments (String, OutputUtilities.CompressionType, InteractionMap, Species, SGDGeneDB)\n");
	}



	public static final void main (String[] args) throws IOException {
		NetworkCompiler netCompile = new NetworkCompiler();
		netCompile.compileHuman210609();
		netCompile.compileYeast210609();
	}

	public void compileYeast210609() throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method parseInteractionFile(String, OutputUtilities.CompressionType, InteractionMap, String) in the type KEGGParser is not applicable for the arguments (String, OutputUtilities.CompressionType, InteractionMap, boolean)\n\tThe method parseReactome(String, OutputUtilities.CompressionType, InteractionMap, Species, GeneDB, boolean, boolean) in the type CustomParser is not applicable for the arguments (String, OutputUtilities.CompressionType, InteractionMap, Species, SGDGeneDB)\n");
	}
}
