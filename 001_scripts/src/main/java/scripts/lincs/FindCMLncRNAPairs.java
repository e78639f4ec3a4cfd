/*
 * Lists genes annotated with chromatin-modification GO terms and describes the lncRNAs and coding
 * genes near their transcription start sites, together with the lncRNAs' conservation. operate
 * loads two ortholog tables and a GTF annotation, splits the annotation into protein-coding and
 * lncRNA copies, and groups transcripts by gene symbol using a GO table. Each symbol then gets one
 * output row of neighbours, strand relations and conservation, while three counters feed the
 * closing summary.
 */
package scripts.lincs;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

	public class FindCMLncRNAPairs {

		public void operate() throws IOException {
			String gencodeOrths= "/home/labs/ulitsky/shared/data/human/GENCODE/GENCODEvGENCODE_orthologs_v2.txt";
			Map<String, String[]> gencodeVsGencode= OutputUtilities.loadTableMap(gencodeOrths, 1, true);
			// Each header is fetched right after its table is loaded, so each header list pairs
			// with its own table. Column positions are later found by name in these lists.
			List<String> gencodeVsGencodeHeaders= Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
			gencodeOrths= "/home/labs/ulitsky/shared/data/human/GENCODE/gencode_orthologs_v2.txt.gz";
			Map<String, String[]> gencodeVsOthers= OutputUtilities.loadTableMap(gencodeOrths, 1, true, "\t", OutputUtilities.CompressionType.GZIP);
			List<String> gencodeVsOthersHeaders= Arrays.asList(OutputUtilities.getLatestTableHeader().split("\t"));
			Map<String, Set<LocatedGene>> gencode2trans= new HashMap<String, Set<LocatedGene>>();
			LocatedGeneDb gencode= LincUtils.parseCuffMergeGTF("/home/labs/ulitsky/shared/data/human/gencode.v26lift37.annotation.chrOnly.gtf", OutputUtilities.CompressionType.UNCOMPRESSED, gencode2trans, false, null);
			Map<String, Set<LocatedGene>> transMap= new HashMap<String, Set<LocatedGene>>();
			// Keys drop everything after the first '.', so an identifier like X.5 is stored under
			// X and can match the unversioned IDs in the GO table.
			for (LocatedGene gene: gencode.getAllGenes()) CollectionUtil.addToMultiMap(gene.getIdentifier().split("\\.")[0], gene, transMap);
			LocatedGeneDb lncRNAs= gencode.getShallowCopy();
			LocatedGeneDb coding= gencode.getShallowCopy();
			coding.retainWithPropertyValue("gene_type", "protein_coding");
			System.out.println(coding.size()+" protein-coding retained");
			Set<String> toRemove= new HashSet<String>();
			for (LocatedGene gene: lncRNAs.getAllGenes()) {
				// Transcripts with no gene_type, or with type lincRNA, antisense or
				// processed_transcript, stay in the lncRNA copy; all others are removed from it.
				if (gene.getProp("gene_type")==null || gene.getProp("gene_type").equals("lincRNA") || gene.getProp("gene_type").equals("antisense") || gene.getProp("gene_type").equals("processed_transcript")) continue;
				toRemove.add(gene.getIdentifier());
			}
			lncRNAs.removeAllIDs(toRemove);
			System.out.println(lncRNAs.size()+" lncRNAs retained after removing "+toRemove.size());
			String[][] goTable= OutputUtilities.readStringTable("/home/labs/ulitsky/shared/data/human/hg19.ens2go.txt", true);
			Map<String, Set<LocatedGene>> potentials= new TreeMap<String, Set<LocatedGene>>();
			for (String[] row: goTable) {
				// A GO row is used only when column 1 matches a known unversioned identifier, the
				// row has a fifth column, and that column names one of the three chromatin terms.
				// Matching transcripts are grouped under the symbol in column 2.
				if (!transMap.containsKey(row[1])) continue;
				if (row.length < 5) continue;
				if (!row[4].equals("chromatin modification") && !row[4].equals("chromatin organization") && !row[4].equals("chromatin remodeling")) continue;
				for (LocatedGene trans: transMap.get(row[1])) CollectionUtil.addToMultiMap(row[2], trans, potentials);
			}
			int nTotal= potentials.size();
			System.out.println(nTotal+" potential modifiers");
			BufferedWriter bw= OutputUtilities.openOutput("cmLncRNA.txt");
			bw.write("Symbol\tIsoforms\tPosition\tTSSes\tCodingNearTSS\tLncRNAsNearTSS.n\tLncRNAsNearTSS.ids\tLncRNAsNearTSS.names"
					+ "\tSameStrand\tDivergent\tOverlapSense\tOverlapAntisense"
					+ "\tConservedMouseGencode\tCoservedSpecies\tIsConserved\n");
			int wCoding= 0, wLncRNA= 0, wConserved= 0;
			for (String potential: potentials.keySet()) {
				String chr= null; 
				Set<String> myGeneIDs= new HashSet<String>();
				Set<Long> tsses= new HashSet<Long>();
				// chr and strand end up as those of the last transcript visited, while the span
				// runs from the smallest start to the largest end over all isoforms.
				long minStart= Long.MAX_VALUE, maxEnd= 0; char strand= '+';
				for (LocatedGene trans: potentials.get(potential)) { 
					chr=trans.getChrName(); 
					strand= trans.getOrientation();
					minStart= Math.min(minStart, trans.getStart()); 
					maxEnd= Math.max(maxEnd, trans.getEnd());
					myGeneIDs.add(trans.getProp("gene_id"));
					tsses.add(trans.get5End());
				}
				bw.write(potential+"\t"+potentials.get(potential).size()+"\t"+chr+":"+minStart+"-"+maxEnd);
				Set<String> codingNear= new HashSet<String>();
				Set<LocatedGene> lncRNANear= new HashSet<LocatedGene>();
				Set<String> lncRNANearIDs= new TreeSet<String>(), lncRNANearNames= new TreeSet<String>();
				// Coding neighbours are searched within 5 kb of each TSS and lncRNAs within 3 kb.
				// For a TSS at 100,000 the windows are 95,000-105,000 and 97,000-103,000. Coding
				// genes that share a gene_id with the candidate are skipped so its own isoforms
				// don't count.
				for (long tss: tsses) {
					for (LocatedGene codingGene: coding.getGenesByChr(chr)) {
						if (myGeneIDs.contains(codingGene.getProp("gene_id"))) continue;
						if (codingGene.getOverlap(tss-5000, tss+5000)<=0) continue;
						codingNear.add(codingGene.getProp("gene_name"));
					}
					for (LocatedGene lncRNA: lncRNAs.getGenesByChr(chr)) {
						if (lncRNA.getOverlap(tss-3000, tss+3000)<=0) continue;
						lncRNANear.add(lncRNA);
						lncRNANearIDs.add(lncRNA.getIdentifier()); lncRNANearNames.add(lncRNA.getProp("gene_name"));
					}
				}
				bw.write("\t"+tsses.size());
				bw.write("\t"+codingNear);
				bw.write("\t"+lncRNANear.size());
				bw.write("\t"+lncRNANearIDs);
				bw.write("\t"+lncRNANearNames);
				boolean sameStrand= false, overlapAntisense= false, overlapSense= false, divergent= false, conserved= false;
				Set<String> consGencodeMouse= new TreeSet<String>();
				Set<String> consSpecies = new TreeSet<String>();
				for (LocatedGene lnc: lncRNANear) {
					// A nearby lncRNA on the candidate's strand sets sameStrand and one on the
					// opposite strand sets divergent, so both flags can be true.
					if (lnc.getOrientation()==strand) sameStrand= true;
					else divergent= true;
					for (long tss: tsses) {
						// Overlap with the one-base interval at a TSS means the lncRNA covers the
						// TSS itself, which is recorded as sense or antisense by strand.
						if (lnc.getOverlap(tss, tss+1)>0 && lnc.getOrientation()==strand) overlapSense= true;
						else if (lnc.getOverlap(tss, tss+1)>0 && lnc.getOrientation()!=strand) overlapAntisense= true;
					}
					if (gencodeVsGencode.containsKey(lnc.getProp("gene_id"))) {
						String[] consRow= gencodeVsGencode.get(lnc.getProp("gene_id"));
						if (!consRow[gencodeVsGencodeHeaders.indexOf("SpeciesWithSequenceAndSynteny")].equals("[]"))
							consGencodeMouse.add(consRow[gencodeVsGencodeHeaders.indexOf("Mouse Sequence+Synteny")]);
					}
					if (gencodeVsOthers.containsKey(lnc.getProp("gene_id"))) {
						String[] consRow= gencodeVsOthers.get(lnc.getProp("gene_id"));
						if (!consRow[gencodeVsOthersHeaders.indexOf("SpeciesWithSequenceAndSynteny")].equals("[]")) 
						{
							String consStr= consRow[gencodeVsOthersHeaders.indexOf("SpeciesWithSequenceAndSynteny")];
							// The species column holds a bracketed, comma-space separated list
							// such as "[Mouse, Rhesus]". The brackets are stripped before
							// splitting, and "[]" means no species.
							for (String spec: consStr.substring(1, consStr.length()-1).split(", ")) consSpecies.add(spec);
						}
					}
					// The candidate counts as conserved once any lncRNA seen so far has a mouse
					// match or a species other than Rhesus and Marmoset. Both sets accumulate
					// across all nearby lncRNAs.
					if (CollectionUtil.getSubtraction(consSpecies, Arrays.asList("Rhesus", "Marmoset")).size()>0 || !consGencodeMouse.isEmpty()) conserved= true;
				}
				if (!codingNear.isEmpty()) wCoding++;
				// wLncRNA and wConserved count only candidates with no coding gene near any TSS,
				// which matches the nTotal - wCoding denominator printed below.
				if (codingNear.isEmpty() && !lncRNANear.isEmpty()) {
					wLncRNA++;
					if (conserved) wConserved++;
				}
				bw.write("\t"+sameStrand+"\t"+divergent+"\t"+overlapSense+"\t"+overlapAntisense);
				bw.write("\t"+consGencodeMouse);
				bw.write("\t"+consSpecies);
				bw.write("\t"+conserved);
				bw.write("\n");
			}
			bw.close();
			System.out.println(wCoding+" have coding gene within 5kb of TSS");
			System.out.println(wLncRNA+"/"+(nTotal-wCoding)+ " remaining have a close lncRNA");
			System.out.println(wConserved+"/"+wLncRNA+" have one conserved outside of primates");
		}

		public static final void main(String[] args) throws IOException {
			FindCMLncRNAPairs script= new FindCMLncRNAPairs();
			script.operate();
		}
	}
