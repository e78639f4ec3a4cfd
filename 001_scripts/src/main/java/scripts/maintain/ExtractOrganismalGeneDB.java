/*
 * Scans the gzipped gene_info table, treating its tab-separated first column as a taxonomy ID.
 * operate copies each line whose first column equals the species' taxon ID into a gzipped output
 * file. extractStatistics counts lines per taxon and writes each taxon with more than 1000 lines
 * to species.txt, along with the species looked up for it. main runs both in turn, and each one
 * reads the input on its own.
 */
package scripts.maintain;

import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import scripts.ScriptBase;

/**
 * Extracts organism-specific gene tables.
 */
public class ExtractOrganismalGeneDB extends ScriptBase {

	public void operate(Species spec,String filename) throws IOException{
		String specStr=String.valueOf(spec.getTaxaID());
		@SuppressWarnings("deprecation")
		BufferedReader br=OutputUtilities.openInput(getRoot()+"conversion/gene_info.gz", OutputUtilities.CompressionType.GZIP);
		BufferedWriter bw=OutputUtilities.openOutput(filename, OutputUtilities.CompressionType.GZIP);
		String line;
		int count=0;
		line=br.readLine();
		while (line!=null){
			count++;
			// Prints progress every millionth line.
			if ((count%1000000)==0) System.out.println(count);
			// The whole first column must match exactly, so a taxon such as 96060 does not match
			// 9606.
			if (line.split("\t")[0].equals(specStr)){
				bw.write(line);
				bw.write('\n');
			}
			line=br.readLine();
		}
		br.close();
		bw.close();
	}

	/**
	 * Write the size of organisms having more than 1K genes to species.txt
	 * @throws IOException 
	 */
	public void extractStatistics() throws IOException {
		String line;
		Map<String,Integer> counts=new HashMap<String,Integer>();
		@SuppressWarnings("deprecation")
		BufferedReader br=OutputUtilities.openInput(getRoot()+"conversion/gene_info.gz", OutputUtilities.CompressionType.GZIP);
		int count=0;
		line=br.readLine();
		while (line!=null){
			count++;
			if ((count%10000)==0) System.out.println(count);
			String taxId=line.split("\t")[0];
			if (!counts.containsKey(taxId))
				counts.put(taxId, 1);
			else
				counts.put(taxId, counts.get(taxId)+1);
			line=br.readLine();
		}
		br.close();
		
		BufferedWriter bw=OutputUtilities.openOutput("species.txt");
		TaxonomyUniverse tu=new TaxonomyUniverse();
		for (String tax : counts.keySet()) {
			// The test is strictly more than 1000, so a taxon with exactly 1000 lines is left out.
			// Rows come out in HashMap order, not sorted.
			if (counts.get(tax)>1000)
				bw.write(tax+"\t"+tu.getSpecies(Integer.parseInt(tax))+"\t"+counts.get(tax)+"\n");
		}
		bw.close();
	}
	
	public static final void main(String[] args) throws IOException{
		ExtractOrganismalGeneDB script;
		script=new ExtractOrganismalGeneDB();
		
		script.operate(TaxonomyUniverse.getMedaka(), getRoot()+"annotation/Medaka.gene_info.gz");
		
		script.extractStatistics();
	}

}
