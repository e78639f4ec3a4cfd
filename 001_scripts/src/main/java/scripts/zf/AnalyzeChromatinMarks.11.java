package scripts.zf;
import edu.mitetix.compbio.geneorder.GenePositionInfo;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.stat.StatUtils;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;
import scripts.lincs.generate.IdentifyRNASeqBasedLincRNAs;

public class AnalyzeChromatinMarks extends ScriptBase {

	public void parsePhyloCSFOutput() throws IOException {
		// Collect the ids of the genes that PhyloCSF was run on
		BufferedReader brCommands = OutputUtilities.openInput("zf/phyloCSFcommand.txt");
		Set<String> usedIds = new HashSet<String>();
		String line = brCommands.readLine();
		while (line != null) {
			String[] toks = line.split(" ");
			// The id is the last path segment of the fifth space-separated token, cut at its first
			// dot, so "dir/gene7.fa" gives "gene7".
			String id = toks[4].split("/")[toks[4].split("/").length-1].split("\\.")[0];
			usedIds.add(id);
			line = brCommands.readLine();
		}
		
		LocatedGeneDb rnaseqGenes = LocatedGeneDb.generateDb(TaxonomyUniverse.getZebrafish(), 
		"zf/dr6.rnaseq_genes.full.txt");
		rnaseqGenes.reorderExons();
		BufferedWriter bw = OutputUtilities.openOutput("zf/rnaSeqPhyloCSF.txt");
		for (String chr: rnaseqGenes.getChrNames()) {
			for (LocatedGene gene: rnaseqGenes.getGenesByChr(chr)) {
				// Genes that PhyloCSF was never run on are reported as noncoding without opening
				// any output file.
				if (!usedIds.contains(gene.getIdentifier())) {
					bw.write(gene.getIdentifier()+"\tnoncoding\tNo alignment\n");
					continue;
				}
								
				String filename = "W:\\researcher\\zf\\sequence\\forPhyloCSF\\"+gene.getIdentifier()+".out";
				
				try {
					BufferedReader br = OutputUtilities.openInput(filename);
					line = br.readLine();
					if (line == null) {
						System.err.println("No content in "+filename);
						bw.write(gene.getIdentifier()+"\tnoncoding\tNo results\n");
						continue;
					}
					String[] toks = line.split("\t");
					if (toks.length < 2) {
						System.err.println("Line too short in "+filename+" : "+line);
						bw.write(gene.getIdentifier()+"\tnoncoding\tNo results\n");
						continue;
					} 
					// Skip lines reporting exceptions
					while(toks[1].equals("exception")) {
						line = br.readLine();
						if (line  == null) {
							System.err.println("Error reading "+filename);
							bw.write(gene.getIdentifier()+"\tnoncoding\tNo results\n");
							break;
						}
						toks = line.split("\t");
						if (toks.length < 2) {
							System.err.println("Line too short in "+filename+" : "+line);
							line = null;
							break;
						} 
					}
					if (line == null) {
						continue;
					}
					if (toks[1].equals("failure") && toks[2].equals("Failure(\"no sufficiently long ORFs found\")")) {
						bw.write(gene.getIdentifier()+"\tnoncoding\tNo long ORFs\n");
						continue;
					}
					if (toks[1].equals("failure") && toks[2].equals("Failure(\"no regions successfully evaluated\")")) {
						bw.write(gene.getIdentifier()+"\tnoncoding\tNo regions\n");
						continue;
					}
					if (toks[1].equals("decibans")) {
						// Only a strictly positive decibans score counts as coding; zero or a
						// negative score is written as noncoding with the score kept.
						if (Float.parseFloat(toks[2]) > 0) {
							bw.write(gene.getIdentifier()+"\tcoding\t"+toks[2]+"\n");
						} else {
							bw.write(gene.getIdentifier()+"\tnoncoding\t"+toks[2]+"\n");
						}
						continue;
					} 
					if (!toks[1].equals("decibans")) {
						System.err.println(line);
						bw.write(gene.getIdentifier()+"\tnoncoding\tNo results\n");
						continue;
					}
				} catch(IOException exp) {
					System.err.println("Error reading "+filename);
				}
			}
		}
		bw.close();
	}

	public void preparePhyloCSFInput() throws IOException {
        throw new Error("Unresolved compilation problem: \n" +
                        "\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n");
    }

	public void analyzeEnsGeneConservation() throws IOException {
        throw new Error("Unresolved compilation problem: \n" +
                        "\tThe method readFromMAF(String, OutputUtilities.CompressionType, String, Set<String>) in the type AlignmentBlocks is not applicable for the arguments (String, OutputUtilities.CompressionType, String)\n");
    }
	
	public boolean checkAnnotation(String annot, String key) {
		// Drops the first and last characters (the list brackets) and compares the text before the
		// first space or '=' of each item. For example, "[RefSeq=NM_1, mRNAs x]" matches the key
		// "mRNAs".
		for (String humanAnnotTok : annot.substring(1, annot.length()-1).split(", ")) {
			if (humanAnnotTok.split(" |=")[0].equals(key)) {
				return true;
			}
		}
		return false;
	}
	
	public void analyzeConservationReport() throws IOException {
		String[] otherGenomes = {"hg19", "mm9"};
		String[] cdsAnnotNames = {"RefSeq", "RefSeq"};
		String[] transcriptAnnotNames = {"mRNAs", "mRNAs"};
		
		// First, the real result
		int[] realStats = analyzeConservationReport("lincs/dr7.lincConsReport.txt", otherGenomes, cdsAnnotNames, transcriptAnnotNames, true);
		
		int[] totalStats = new int[realStats.length];
		
		// Now, the random ones
		int randIters = 200;
		
		float[] randTranscribed = new float[randIters];
		
		for (int randIter = 0; randIter < randIters; ++randIter) {
			int[] iterStats =  analyzeConservationReport("lincs/dr7.randConsReport."+randIter+".txt", otherGenomes, cdsAnnotNames, transcriptAnnotNames, false);
			
			for (int i = 0; i < iterStats.length; ++i) {
				totalStats[i] += iterStats[i];
			}
			
			// The totals are cumulative, so entry k is the ratio over random iterations 0 to k,
			// not over iteration k alone.
			int rAlignable = totalStats[0] - totalStats[1];			
			randTranscribed[randIter] = (float)totalStats[7]/ rAlignable;
		}
		System.out.println("Average transcribed "+VecCalc.average(randTranscribed));
		
		// Calc p-value
		int alignable = realStats[0] - realStats[1];
		// The real fraction is taken as the alignable count minus index 6, over the alignable
		// count. The random fraction uses index 7 instead.
		float lincTranscribed = (float)(alignable - realStats[6])/ alignable;
		System.out.println("Linc transcribed "+lincTranscribed);
		System.out.println("p "+StatUtils.calculateEmpiricPval(lincTranscribed, randTranscribed, randIters, 1));
		
		// Print averages
		System.out.println("Average random lincs "+((float) totalStats[0]/ randIters));
		System.out.println("Average unalignable "+((float) totalStats[1]/ randIters));
		System.out.println("Average lincRNAs "+((float) totalStats[2]/ randIters));
		System.out.println("Average CDS or anti-CDS "+(((float) totalStats[3] + totalStats[4])/ randIters));
		System.out.println("Average intronic "+((float) totalStats[5]/ randIters));
		System.out.println("Average without annotation "+((float) totalStats[6]/ randIters));
	}
	
	public static LocatedGeneDb initLincManual() throws IOException {
		return IdentifyRNASeqBasedLincRNAs.loadZebrafishManual();
	}
	
	public static String getManualAnnot(GenePositionInfo pos, LocatedGeneDb lincManual) {
		// The TreeSet removes duplicate ids and keeps them sorted.
		TreeSet<String> annot = new TreeSet<String>();
		if (lincManual == null) {
			return "-";
		}
		if (lincManual.getChrNames().contains(pos.getChromosome())) {
			for (LocatedGene manual : lincManual.getGenesByChr(pos.getChromosome())) {
				if(manual.getPosition().getOverlap(pos) > 0) {
					annot.add(manual.getIdentifier());
				}
			}
		}
		if (annot.isEmpty()) { return "-";}
		// Strips the brackets from the set's text form, giving for example "a, b". A null database
		// or no overlap returns "-".
		return annot.toString().substring(1, annot.toString().length()-1);
	}
}
