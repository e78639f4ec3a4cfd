/*
 * Predicts gene function from yeast E-MAP interaction profiles. operate loads the yeast gene
 * database, a binary similarity matrix and yeast annotation databases, then passes them to
 * analyzeGS. For each gene in the matrix, analyzeGS builds a score map from the gene's non-NaN
 * row. It tests every annotation set that passes size filters for enrichment and writes each hit
 * whose Wilcoxon value is not above 0.001 as a tab-separated row in temp_func.txt.
 */
package scripts.emap;

import edu.mitetix.compbio.annot.OntologyMapping;
import edu.mitetix.compbio.annot.OntologyTerm;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.SGDGeneDB;
import edu.mitetix.compbio.gsea.GSEAnalyzer;
import edu.mitetix.compbio.gsea.GSEAnalyzer.GSEnrichmentResult;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class EMapFunctionPrediction extends ScriptBase {

	public void operate() throws IOException {

		TaxonomyUniverse.getSaccharomycesCerevisiae();
		SGDGeneDB domain = loadSCEDomain();

		SimilarityMatrix<String> emapValues = new SimilarityMatrix<String>();
		emapValues.readBinary(getRoot() + "interactions/sce/EMap/chromBio.bin");

		// The background is every object in the matrix, so the reference pool covers all profiled
		// genes.
		Set<String> bgSet = emapValues.getObjectSet();

		AnnotationDBManager paths = initSCEAnnotations(domain);

		// Only the first annotation database (index 0) is analysed.
		analyzeGS(emapValues,this._bpmapping, bgSet, domain, paths.getDB(0));

	}

	public static void analyzeGS(SimilarityMatrix<String> emapValues, OntologyMapping bpMapping,
			Set<String> bgSet, GeneDB domain, AnnotationDB db) throws IOException {
		System.out.println("Database is: " + db.getDBName());
		GSEAnalyzer analyzer = new GSEAnalyzer();
		BufferedWriter writer = OutputUtilities.openOutput("temp_func.txt");
		int count = 0;
		int testCount = 0;
		for (String id : emapValues.getObjects()) {
			// The row is fetched before the id is rewritten, because the matrix index is keyed by
			// the raw name.
			float[] profile = emapValues.getSimilarities()[emapValues.getIndex(id)];
			// A raw name like "ABC1*" becomes "ABC1" for the gene database, GO and output lookups.
			id = id.replace('*', ' ').trim();
			System.out.println(count + " " + id);
			String name = "-";
			String desc = "-";
			GeneDBEntry entry = domain.getEntry(id);
			if (entry != null) {
				name = entry.getName();
				desc = entry.getDescription();
			}

			Map<String, Float> map = new HashMap<String, Float>();
			// Map keys stay as raw matrix names, and NaN scores are left out, so they shrink both
			// overlaps below.
			for (int i = 0; i < emapValues.size(); i++) {				
				if (!Float.isNaN(profile[i]))
					map.put(emapValues.getObject(i), profile[i]);				
			}

			String goTerms = "";
			if (bpMapping.getTerms(id) != null) {
				for (OntologyTerm term : bpMapping.getTerms(id)) {
					if (!goTerms.equals(""))
						goTerms = goTerms + "///";
					goTerms = goTerms + term.getName();
				}
			}

			for (AnnotationSet annotationSet : db.getAnnotationSets()) {
				// do not test sets with less than 5 or more than 200 elements overlapping with the dataset
				int effTargets = CollectionUtil.sizeOverlap(annotationSet.getGenes(), map.keySet());
				int refTargets = CollectionUtil.sizeOverlap(bgSet, map.keySet());

				if (effTargets < 5 || effTargets > 200) continue;
				if (refTargets < 5) continue;
				// With 50 set members and 400 scored genes, the fraction is 50/450 ≈ 0.11 and the
				// set is tested. With 100 and 250 it is 100/350 ≈ 0.29 and the set is skipped.
				float frac = ((float) effTargets) / (effTargets + refTargets);
				if (frac > 0.25f) continue;
				Map<GSEnrichmentResult, Number> result = analyzer.analyze(map, annotationSet.getGenes(), bgSet, 0.2f);
				// Counts only sets that passed every filter.
				testCount++;
				// The negated comparison also lets a NaN Wilcoxon value through.
				if (!(result.get(GSEnrichmentResult.WILCOXON).floatValue() > 0.001)) {
					String annotated = annotationSet.getGenes().contains(id) ? "Yes" : "No";
					// Equal averages fall to "Aggravating".
					String direction = result.get(GSEAnalyzer.GSEnrichmentResult.TARGET_AVERAGE).floatValue() > result
							.get(GSEnrichmentResult.REF_AVERAGE).floatValue() ? "Alleviating" : "Aggravating";

					writer.write(id + "\t" + name + "\t" + desc + "\t" + goTerms + "\t"
							+ db.getAnnotationsForGene(id) + "\t"
							+ annotationSet.getTitle() + "\t" 
							+ result.get(GSEnrichmentResult.EFFECTIVE_TARGETS) + "\t"
							+ result.get(GSEnrichmentResult.EFFECTIVE_REFS) + "\t"							
							+ result.get(GSEnrichmentResult.TARGET_AVERAGE) + "\t"
							+ result.get(GSEnrichmentResult.REF_AVERAGE) + "\t" + direction + "\t"
							+ result.get(GSEnrichmentResult.WILCOXON) + "\t" + annotated + "\t" + "\n");
				}
			}
			// Flushing per gene keeps finished rows on disk if a later gene fails.
			writer.flush();
			count++;
		}
		writer.close();
		System.out.println("Test count is: " + testCount);
	}

	public static final void main(String[] args) throws IOException {
		EMapFunctionPrediction script = new EMapFunctionPrediction();
		script.operate();

	}

}
