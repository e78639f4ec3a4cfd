/*
 * Counts, per protein chain, how many residues fall into each DSSP secondary-structure class (H,
 * G, I, T, E, B, S) and writes one tab-separated row per chain. The PDB code and chain letter come
 * from each FASTA header in a sequence list. The code then opens that entry's .dssp file, skips to
 * the residue table and counts the structure letter in column 16 of each row whose column 11 holds
 * the chain. Entries whose .dssp file fails to open or read are skipped without writing a row.
 */
package scripts.cg;

import edu.mitetix.compbio.sequence.BasicSequence;
import edu.mitetix.compbio.sequence.FastaParser;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

import scripts.ScriptBase;

public class PrepareDSSP  extends ScriptBase
{

	@Override
	public void operate() throws IOException
	{
		FastaParser par = new FastaParser();
		BasicSequence[] seqs = FastaParser.parseSequences(OutputUtilities.openInput("/home/lab-host01/researcher/DSSP/astral.txt"));
		
		BufferedWriter bw = OutputUtilities.openOutput("/home/lab-host01/researcher/DSSP/dataset.txt"); 
		bw.write("Accession\tChain\tH\tG\tI\tT\tE\tB\tS\n");
		
		int count=0;
		for (int k = 0; k < seqs.length; k++)
		{
			System.out.println(k+"/"+seqs.length);
			BasicSequence seq = seqs[k];
			String header = seq.getHeader();
			// Header characters 1–4 give the PDB code and character 5 the chain, so a header
			// "d1abca_" gives "1abc" and chain "A".
			String pdb = header.substring(1, 5);
			String chain = header.substring(5, 6).toUpperCase();
			count++;
			try{
				BufferedReader br = OutputUtilities.openInput("/home/lab-host01/researcher/DSSP/"+pdb+".dssp");
				
				String line = br.readLine();
				
				int hCount = 0;
				int gCount = 0;
				int iCount = 0;
				int tCount = 0;
				int eCount = 0;
				int bCount = 0;
				int sCount = 0;
				
				// Skip the header up to the residue table line
				for(;(line!=null)&&(line.charAt(2)!='#');line=br.readLine()){};
				// Step past the residue table line itself
				if(line!=null)
					line=br.readLine();
				
				for(;line!=null;line=br.readLine())
				{
					// In DSSP residue lines, column 11 holds the chain ID and column 16 the
					// secondary-structure code; rows for other chains are ignored.
					if(line.charAt(11)!=chain.charAt(0))
						continue;
					switch(line.charAt(16))
					{
					case 'H':
						hCount++;
						break;
					case 'G':
						gCount++;
						break;
					case 'I':
						iCount++;
						break;
					case 'T':
						tCount++;
						break;
					case 'E':
						eCount++;
						break;
					case 'B':
						bCount++;
						break;
					case 'S':
						sCount++;
						break;
					// Blank and any other codes are not counted, so the seven counts need not add
					// up to the chain's length.
					default:
						break;
					}
				}
				br.close();
				bw.write(pdb+"\t"+chain+"\t"+hCount+"\t"+gCount+"\t"+iCount+"\t"+tCount+"\t"+eCount+"\t"+bCount+"\t"+sCount+"\n");
			}
			catch(IOException e){};
		}
		// count grows for every sequence, including skipped ones, so it prints the number of
		// headers processed rather than the number of rows written.
		System.out.println(count);
		bw.close();
	}
	
	public static final void main(String args[]) throws IOException
	{
		PrepareDSSP script = new PrepareDSSP();

		script.operate();
	}

}
