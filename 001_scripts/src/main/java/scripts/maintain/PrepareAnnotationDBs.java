/*
 * Builds one annotation database of cell-cycle gene sets from a tab-delimited table and writes it
 * to temp.txt. prepareBarJoseph08 creates eleven named sets and registers them with the database.
 * It then fills them row by row: column 1 is the gene id and column 3 the phase. Columns 4 and 5
 * flag membership in that phase's common and FF sets, and columns 6 to 8 flag HeLa, E2F4/P130/P107
 * binding and NF-Y binding.
 */
package scripts.maintain;

import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;

import scripts.ScriptBase;

public class PrepareAnnotationDBs extends ScriptBase {
	
	/**
	 * Prepare cell-cycle annotation DBs
	 * @throws IOException 
	 */
	public void prepareBarJoseph08() throws IOException {
		String [][] table = OutputUtilities.readStringTable(getRoot()+"genesets/hsa/CellCycleBarJoseph08/Table.txt", true);
		
		SimpleAnnotationDB newDB = new SimpleAnnotationDB("Cell cycle - Bar Joseph 08");
		SimpleAnnotationSet g1sCom = new SimpleAnnotationSet("G1/S common", "G1/S common");
		SimpleAnnotationSet g2Com = new SimpleAnnotationSet("G2 common", "G2 common");
		SimpleAnnotationSet g2mCom = new SimpleAnnotationSet("G2/M common", "G2/M common");
		SimpleAnnotationSet mg1Com = new SimpleAnnotationSet("M/G1 common", "M/G1 common");
		SimpleAnnotationSet g1sFF  = new SimpleAnnotationSet("G1/S FF", "G1/S FF");
		SimpleAnnotationSet g2FF  = new SimpleAnnotationSet("G2 FF", "G2 FF");
		SimpleAnnotationSet g2mFF  = new SimpleAnnotationSet("G2/M FF", "G2/M FF");
		SimpleAnnotationSet mg1FF  = new SimpleAnnotationSet("M/G1 FF", "M/G1 FF");
		SimpleAnnotationSet HeLa = new SimpleAnnotationSet("HeLa", "HeLa");

		SimpleAnnotationSet e2fBound = new SimpleAnnotationSet("bound by E2F4, P130 or P107", "bound by E2F4, P130 or P107");
		SimpleAnnotationSet nfyBound = new SimpleAnnotationSet("bound by NF-Y", "bound by NF-Y");
		
		// The sets are registered while empty. The loop below fills these same objects afterwards.
		newDB.addAnnotationSet(g1sCom);
		newDB.addAnnotationSet(g2Com);
		newDB.addAnnotationSet(g2mCom);
		newDB.addAnnotationSet(mg1Com);
		newDB.addAnnotationSet(g1sFF);
		newDB.addAnnotationSet(g2FF);
		newDB.addAnnotationSet(g2mFF);
		newDB.addAnnotationSet(mg1FF);
		newDB.addAnnotationSet(HeLa);
		newDB.addAnnotationSet(e2fBound);
		newDB.addAnnotationSet(nfyBound);
		
		
		for (int k=0;k<table.length;k++) {
			// Rows shorter than four columns carry no phase and are skipped. Each later column is
			// checked against the row length, so a short row still counts for the flags it has.
			// For example, a six-column row "…, G2, 1, 0" joins G2 common only.
			if (table[k].length<4)
				continue;
			String geneid = table[k][1].trim();
			
			// Phase names must match exactly, and a flag counts only when it is exactly "1". A
			// phase other than the four listed joins no phase set but can still enter the HeLa,
			// E2F or NF-Y sets.
			if (table[k][3].equals("G1/S")) {
				if (table[k].length>=5 && table[k][4].equals("1"))
					g1sCom.addGene(geneid);
				
				if (table[k].length>=6 && table[k][5].equals("1"))
					g1sFF.addGene(geneid);
			}
			
			if (table[k][3].equals("G2")) {
				if (table[k].length>=5 && table[k][4].equals("1"))
					g2Com.addGene(geneid);
				
				if (table[k].length>=6 && table[k][5].equals("1"))
					g2FF.addGene(geneid);
			}
			
			if (table[k][3].equals("G2/M")) {
				if (table[k].length>=5 && table[k][4].equals("1"))
					g2mCom.addGene(geneid);
				
				if (table[k].length>=6 && table[k][5].equals("1"))
					g2mFF.addGene(geneid);
			}
			
			if (table[k][3].equals("M/G1")) {
				if (table[k].length>=5 && table[k][4].equals("1"))
					mg1Com.addGene(geneid);
				
				if (table[k].length>=6 && table[k][5].equals("1"))
					mg1FF.addGene(geneid);
			}
			
			if (table[k].length>=7 && table[k][6].equals("1"))
				HeLa.addGene(geneid);
			
			if (table[k].length>=8 && table[k][7].equals("1"))
				e2fBound.addGene(geneid);

			if (table[k].length>=9 && table[k][8].equals("1"))
				nfyBound.addGene(geneid);

		}
		// The output path is relative, so temp.txt lands in the working directory.
		newDB.writeTabDelimited("temp.txt");
	}
	
	public static final void main (String[] args) throws IOException {
		PrepareAnnotationDBs script = new PrepareAnnotationDBs();
		script.prepareBarJoseph08();
	}
}
