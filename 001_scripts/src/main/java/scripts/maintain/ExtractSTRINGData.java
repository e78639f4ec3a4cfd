/*
 * Filters a space-separated STRING protein-link file, whose identifiers look like "taxon.protein",
 * into tab-separated interaction lists for one species. The human pass keeps lines whose first
 * protein has the prefix "9606.", strips the prefix, and translates both Ensembl protein IDs to
 * genes. It writes the gene pair, the third token and both protein IDs. The yeast pass writes the
 * ORF pair and third token, and stops when the taxon after 4932 begins, relying on the file being
 * grouped by taxon. Both passes skip the first line and print each new taxon prefix as progress.
 */
package scripts.maintain;

import edu.mitetix.compbio.util.Strings;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Map;

import scripts.ScriptBase;

public class ExtractSTRINGData extends ScriptBase {

	public void extractHumanSTRING() throws IOException {
		String line;
		BufferedReader br=OutputUtilities.openGZipInput(getRoot()+"interactions/hsa/STRING/protein.links.v7.1.txt.gz");
		String[] toks=new String[3];
		Map<String,String> ensp2gene=TranslationUtilities.loadMapping(getRoot()+"conversion/hsa/Ensembl_v46/EnsP2Gene.txt");
		
		String prevSpec="";
		String spec;
		
		BufferedWriter bw=OutputUtilities.openOutput(getRoot()+"interactions/hsa/STRING/hsa_STRING2.txt"); 

		br.readLine();

		while (true) {
			/*
			 * Stop reading on a read error.
			 */
			try {
				line=br.readLine();
			} catch (IOException exp) {
				exp.printStackTrace();
				throw exp;
			}
			if (line==null) break;
			
			spec = line.substring(0, line.indexOf('.'));
			if (!spec.equals(prevSpec)) {
				System.out.println(spec);
			}
			prevSpec = spec;
			
			Strings.splitIntoBuffer(line, " ", toks);
			
			/*
			 * Skip all non-human species
			 */
			if ((toks[0].length()<5) || ((!toks[0].substring(0, 5).equals("9606.")))) continue;
			
			// A second protein from another taxon is only printed. The line still goes on to
			// translation, where its stripped ID is looked up like a human one.
			if ((toks[1].length()<5) || (!toks[1].substring(0, 5).equals("9606."))) {
				System.out.println(line);
			}
			
			
			String ensp1=toks[0].substring(5);
			String ensp2=toks[1].substring(5);
			
			String gene1=ensp2gene.get(ensp1);
			String gene2=ensp2gene.get(ensp2);
			
			// Pairs where either protein lacks a gene mapping are dropped.
			if ((gene1!=null) && (gene2!=null)){
				bw.write(gene1+"\t"+gene2+"\t"+toks[2]+"\t"+ensp1+"\t"+ensp2+"\n");
			}
		}
		br.close();
		bw.close();
	}

	/**
	 * Function to extract S.Cerevisiae interactions from the STRING database
	 * @throws IOException 
	 */
	public void extractYeastSTRING() throws IOException {
		String line;
		BufferedReader br=OutputUtilities.openGZipInput(getRoot()+"interactions/hsa/STRING/protein.links.v7.1.txt.gz");
		String[] toks=new String[3];
		
		String prevSpec="";
		String spec;
		
		BufferedWriter bw=OutputUtilities.openOutput(getRoot()+"interactions/sce/Confidence/sce_STRING.txt"); 

		br.readLine();

		while (true) {
			/*
			 * Stop reading on a read error.
			 */
			try {
				line=br.readLine();
			} catch (IOException exp) {
				exp.printStackTrace();
				throw exp;
			}
			if (line==null) break;
			
			spec = line.substring(0, line.indexOf('.'));
			if (!spec.equals(prevSpec)) {
				// Reading stops once the taxon changes away from 4932, so the rest of the file is
				// never read. This holds only if all 4932 lines are contiguous.
				if (prevSpec.equals("4932"))
					break;
				System.out.println(spec);
			}
			prevSpec = spec;
			
			Strings.splitIntoBuffer(line, " ", toks);
			
			/*
			 * Skip all non-yeast species
			 */
			if ((toks[0].length()<5) || ((!toks[0].substring(0, 5).equals("4932.")))) continue;
			if ((toks[1].length()<5) || ((!toks[1].substring(0, 5).equals("4932.")))) continue;
			
			
			String orf1=toks[0].substring(5);
			String orf2=toks[1].substring(5);
			bw.write(orf1+"\t"+orf2+"\t"+toks[2]+"\n");
			bw.flush();
		}
		br.close();
		bw.close();
	}
	
	public static final void main(String[] args) throws IOException {
		ExtractSTRINGData script;
		
		script=new ExtractSTRINGData();
		script.extractHumanSTRING();
	}
}
