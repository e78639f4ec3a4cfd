/*
 * Reports each gene of a custom GTF annotation together with its nearest transcript in a reference
 * set and the distance to it. findGencode uses protein-coding transcripts from a second GTF as the
 * reference. findInList builds the reference from the custom annotation's own transcripts for the
 * genes named in an ID list. Both methods search every custom transcript, keep one best hit per
 * gene_id and write a tab-separated table, and main picks the mode from the first argument.
 */
package scripts.lincs;

import edu.mitetix.compbio.rnaseq.LocatedGene;
import edu.mitetix.compbio.rnaseq.LocatedGeneDb;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.zf.AnalyzeChromatinMarks;

	/*
	 * For each gene of a custom GTF, find the nearest reference gene and the distance from it
	 */
	public class FindFlankingGenes {
		
		public void findGencode(String customGTF, String gencodeGTF, String outName) throws IOException {
			Map<String, Set<LocatedGene>> geneToTrans= new HashMap<String, Set<LocatedGene>>();
			LocatedGeneDb customDB= LincUtils.parseCuffMergeGTF(customGTF, OutputUtilities.CompressionType.UNCOMPRESSED, geneToTrans);
			Map<String, Set<LocatedGene>> gencodeGeneToTrans= new HashMap<String, Set<LocatedGene>>();
			LocatedGeneDb gencodeDB= LincUtils.parseCuffMergeGTF(gencodeGTF, OutputUtilities.CompressionType.UNCOMPRESSED, gencodeGeneToTrans);
			// Filtering is by transcript_type, so only protein-coding transcripts can be reported
			// as neighbours.
			gencodeDB.retainWithPropertyValue("transcript_type", "protein_coding");
			Map<String, Object[]> byGeneMap= new HashMap<String, Object[]>();
			for (LocatedGene gene: customDB.getAllGenes()) {
				String geneId= gene.getProp("gene_id");
				AbstractList<LocatedGene> closestGenes= new ArrayList<LocatedGene>();
				AbstractList<AnalyzeChromatinMarks.RelativePosition> flankRelPos= new ArrayList<AnalyzeChromatinMarks.RelativePosition>();
				// Long.MAX_VALUE places no distance limit. With the CLOSEST criterion, the first
				// entries of the two output lists are taken as the nearest hit and its position.
				AnalyzeChromatinMarks.findClosestGenes(gencodeDB, gene, Long.MAX_VALUE, closestGenes, flankRelPos, AnalyzeChromatinMarks.FlankCriterion.CLOSEST, true, true);
				if (closestGenes.isEmpty()) continue;
				// Results are found per transcript but kept per gene_id. A later transcript
				// replaces the stored hit only when it is strictly closer, so ties keep the first
				// one seen: a stored 1,200 stays against a new 1,200, but a new 800 replaces it.
				if (byGeneMap.containsKey(geneId) && ((AnalyzeChromatinMarks.RelativePosition)byGeneMap.get(geneId)[1]).getDistance() <= flankRelPos.get(0).getDistance()) continue;
				byGeneMap.put(geneId, new Object[]{closestGenes.get(0), flankRelPos.get(0)});
			}
			BufferedWriter bw= OutputUtilities.openOutput(outName);
			// Rows follow HashMap iteration order, so they are not sorted by gene.
			for (String geneId: byGeneMap.keySet()) {
				LocatedGene closestGene= (LocatedGene)byGeneMap.get(geneId)[0];
				AnalyzeChromatinMarks.RelativePosition relPos= (AnalyzeChromatinMarks.RelativePosition)byGeneMap.get(geneId)[1];
				bw.write(geneId+"\t"+closestGene.getIdentifier()+"\t"+closestGene.getProp("gene_id")+"\t"+closestGene.getProp("gene_name")+"\t"+relPos.getDistance()+"\n");
			}
			bw.close();
		}

		public void findInList(String customGTF, Set<String> ids, String outName) throws IOException {
			Map<String, Set<LocatedGene>> geneToTrans= new HashMap<String, Set<LocatedGene>>();
			LocatedGeneDb customDB= LincUtils.parseCuffMergeGTF(customGTF, OutputUtilities.CompressionType.UNCOMPRESSED, geneToTrans);
			LocatedGeneDb gencodeDB= new LocatedGeneDb(TaxonomyUniverse.getHuman());
			// The reference database is filled with the geneToTrans transcripts whose keys match a
			// listed ID. Unknown IDs are reported on standard error and skipped.
			for (String id: ids) {
				if (!geneToTrans.containsKey(id)) {
					System.err.println("Missing "+id);
					continue;
				}
				gencodeDB.addGenes(geneToTrans.get(id));
			}
			Map<String, Object[]> byGeneMap= new HashMap<String, Object[]>();
			for (LocatedGene gene: customDB.getAllGenes()) {
				String geneId= gene.getProp("gene_id");
				AbstractList<LocatedGene> closestGenes= new ArrayList<LocatedGene>();
				AbstractList<AnalyzeChromatinMarks.RelativePosition> flankRelPos= new ArrayList<AnalyzeChromatinMarks.RelativePosition>();
				AnalyzeChromatinMarks.findClosestGenes(gencodeDB, gene, Long.MAX_VALUE, closestGenes, flankRelPos, AnalyzeChromatinMarks.FlankCriterion.CLOSEST, true, true);
				if (closestGenes.isEmpty()) continue;
				if (byGeneMap.containsKey(geneId) && ((AnalyzeChromatinMarks.RelativePosition)byGeneMap.get(geneId)[1]).getDistance() <= flankRelPos.get(0).getDistance()) continue;
				byGeneMap.put(geneId, new Object[]{closestGenes.get(0), flankRelPos.get(0)});
			}
			BufferedWriter bw= OutputUtilities.openOutput(outName);
			for (String geneId: byGeneMap.keySet()) {
				LocatedGene closestGene= (LocatedGene)byGeneMap.get(geneId)[0];
				AnalyzeChromatinMarks.RelativePosition relPos= (AnalyzeChromatinMarks.RelativePosition)byGeneMap.get(geneId)[1];
				// Unlike findGencode, this table has no gene_name column.
				bw.write(geneId+"\t"+closestGene.getIdentifier()+"\t"+closestGene.getProp("gene_id")+"\t"+relPos.getDistance()+"\n");
			}
			bw.close();
		}

		public static final void main(String[] args) throws IOException {
			FindFlankingGenes script= new FindFlankingGenes();
			// Any first argument other than the two mode names does nothing.
			if (args[0].equals("find_gencode")) {
				String customGTF= args[1];
				String gencodeGTF= args[2];
				String outName= args[3];
				script.findGencode(customGTF, gencodeGTF, outName);
			} else if (args[0].equals("find_in_list")) {
				String customGTF= args[1];
				// The ID list is read into a set, so duplicate IDs collapse.
				Set<String> ids= new HashSet<String>(OutputUtilities.readIds(args[2]));
				String outName= args[3];
				script.findInList(customGTF, ids, outName);
			}
		}
		

	}
