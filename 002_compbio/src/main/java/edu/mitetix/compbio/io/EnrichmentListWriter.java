/*
 * Writes enrichment results to a tab-separated file. It writes a header row, then one row per
 * category of each result. Each row holds the result's 1-based position, the category, its
 * p-value, raw p-value, enrichment factor and gene IDs. Any exception prints a stack trace and
 * returns false.
 */
package edu.mitetix.compbio.io;

import edu.mitetix.compbio.pathway.EnrichmentResult;

import java.io.FileWriter;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class EnrichmentListWriter {

	public static boolean writeEnrichments(String filePath , List<EnrichmentResult> enrichments) {
		
		try (FileWriter writer = new FileWriter(filePath)) {
			
			String tab = "\t";
			int clusterNum = 0;
			
			writer.write("Cluster Number" + tab + "Category" + tab + "p-value" + tab + "Raw Pvalue" + tab + "Enrichment factor" + tab + "Gene IDs" + "\n");
			
			Iterator<EnrichmentResult> resIter = enrichments.iterator();
			EnrichmentResult enr = null;
			String cat = null;
			AbstractList<String> categories;
			
			while (resIter.hasNext()) {
				enr = resIter.next();
				categories = enr.getCategories();
				// The counter goes up before any rows are written, so the first result is cluster
				// 1. A result with no categories still uses up a number.
				clusterNum++;
				
				Iterator<String> catIter = categories.iterator();
				while (catIter.hasNext()) {
					cat = catIter.next();
					double factor = enr.getEnrichmentFactor(cat);
					double pval = enr.getPValue(cat);
					double rawPval = enr.getRawPValue(cat);
					Set<String> ids = enr.getGeneIds(cat);
					
					// Gene IDs are printed as a bracketed, comma-separated list such as [g1, g2],
					// in the set's iteration order.
					writer.write(clusterNum + tab+ cat + tab + pval +  tab + rawPval + tab + factor + tab + Arrays.toString(ids.toArray()) + "\n");
				}
			}

			writer.flush();
			writer.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
}
