/*
 * Compares two species' genetic-interaction maps (Sce and Spo) across ortholog groups. operate
 * loads both score matrices, reduces Spo identifiers to plain ORFs, loads ortholog groups and Sce
 * module titles, and then buildCombinedMatrix turns each map into per-gene profiles: one mean
 * score for each kept group. These profiles are keyed by group name in mapping1 and mapping2, and
 * they feed testTransferability and analyzeFunctionalConservation, which write per-group and
 * per-gene tables. The fields sceMap, spoMap, domain, orf2module and spoORF2Name are filled by
 * operate and read by the later methods, so operate must run first; loadSceViewer and
 * analyzeAttributeCorrelations read back files that earlier runs wrote.
 */
package scripts.pheno;

import edu.mitetix.compbio.algorithm.SimilarityHierarchical;
import edu.mitetix.compbio.attribs.AttribSet;
import edu.mitetix.compbio.attribs.AttribsManager;
import edu.mitetix.compbio.attribs.DefaultAttribsLoader;
import edu.mitetix.compbio.attribs.SimpleAttribSet;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.ds.TreeNode;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.SGDGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.SimilarityMatrixDataViewer;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.profiles.SynergyOutput;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ClusterSimilarityMatrix;
import scripts.ScriptBase;

public class AnalyzePombe extends ScriptBase {

    /**
     * Selects the pair score that analyzeFunctionalConservation computes between a Sce and a Spo
     * profile; each option yields an array whose first element is the score and whose second
     * element is read as the number of skipped columns.
     */
    public enum GeneticConservation {
        PROFILE_PEARSON, PROFILE_SPEARMAN, PROFILE_EUCLIDEAN, PROFILE_MI,
        SIGNIFICANT_JAACARD
    }

    /**
     * Sce interaction scores indexed by ORF, read from a binary file in operate; lookups elsewhere
     * assume plain ORF identifiers.
     */
    SimilarityMatrix<String> sceMap = new SimilarityMatrix<String>();

    /**
     * Holds "ORF(name)" identifiers when read, but operate replaces them with plain ORFs before
     * any other method uses it.
     */
    SimilarityMatrix<String> spoMap = new SimilarityMatrix<String>();

    Species sce = TaxonomyUniverse.getSaccharomycesCerevisiae();

    /**
     * Turns Sce ORFs into gene symbols; it stays null until operate or loadSceViewer assigns it,
     * and annotateORFs dereferences it.
     */
    SGDGeneDB domain = null;

    AnnotationDBManager paths = null;

    AbstractList<String> commonNames = null;

    /**
     * Sce ORF to module title; if an ORF belongs to several modules, only the last title written
     * is kept.
     */
    Map<String, String> orf2module = null;

    ExtendedDataMatrix profMat = null;

    /**
     * Spo ORF to the name that was cut out of its original "ORF(name)" identifier;
     * analyzeFunctionalConservation reads it for output.
     */
    Map<String, String> spoORF2Name = new HashMap<String, String>();

    public void operate() throws IOException {
	// When true, group listing and matrix building keep only groups with at most one ortholog per
	// species.
	boolean oneToOneOnly = true;
	domain = loadSCEDomain();

	sceMap.readBinary(getRoot()
		+ "interactions/sce/EMap/uber/uber.bin");
	spoMap.readTabDelimited(getRoot()
		+ "interactions/spo/EMAP/Dataset_S1.txt");

	// Replace the "ORF(name)" identifiers of the pombe map by ORFs only
	AbstractList<String> newNames = new ArrayList<String>();
	// Splits each identifier at "(" and ")", so "ABC(xyz)" gives ORF "ABC" and name "xyz"; an
	// identifier without "(" throws ArrayIndexOutOfBoundsException.
	for (int k = 0; k < spoMap.size(); k++) {
	    String str = spoMap.getObject(k).toString();
	    String orf = str.split("\\(")[0];
	    String name = str.split("\\(")[1].split("\\)")[0];
	    newNames.add(orf);
	    spoORF2Name.put(orf, name);
	}
	// Needed so that the overlap and getIndex lookups below match the plain ORFs used by the
	// ortholog groups.
	spoMap.setObjects(newNames);

	AbstractList<Set<String>[]> cogs = new ArrayList<Set<String>[]>();
	AbstractList<String> cogNames = new ArrayList<String>();
	AbstractList<String> synergyNames = new ArrayList<String>();
	Set<String> allSce = new HashSet<String>();
	Set<String> allSpo = new HashSet<String>();
	// Each cogs entry is a two-set array, with index 0 matched against sceMap and index 1 against
	// spoMap everywhere below; synergyNames stays index-aligned with cogs.
	SynergyOutput.loadOrthologs(getRoot()
		+ "homology/Synergy/all-output.txt", cogs, synergyNames,
		"Scer", "Spom", allSce, allSpo);

	// Add GENE SYmbols for the COGS
	for (int k = 0; k < synergyNames.size(); k++) {
	    // Label is the group name followed by the symbol of each Sce member that domain knows,
	    // e.g. name + " ABC1"; unknown ORFs add nothing.
	    String newName = synergyNames.get(k);
	    for (String sceORF : cogs.get(k)[0]) {
		GeneDBEntry vue = domain.getEntry(sceORF);
		if (vue == null)
		    continue;
		newName += (" " + vue.getName());
	    }
	    cogNames.add(newName);
	}

	// Reports how many ortholog-group genes actually occur in each map.
	System.out.println(CollectionUtil.sizeOverlap(allSce, sceMap
		.getObjects())
		+ " annotated SCE genes");
	System.out.println(CollectionUtil.sizeOverlap(allSpo, spoMap
		.getObjects())
		+ " annotated SPO genes");

	// Lists groups with members in both maps; under oneToOneOnly this test uses the overlap with
	// the maps, not the full set sizes that buildCombinedMatrix checks.
	for (int k = 0; k < cogs.size(); k++) {
	    int overlapSCE = CollectionUtil.sizeOverlap(cogs.get(k)[0], sceMap
		    .getObjects());
	    int overlapSPO = CollectionUtil.sizeOverlap(cogs.get(k)[1], spoMap
		    .getObjects());
	    if (overlapSCE != 0 && overlapSPO != 0) {
		if (!oneToOneOnly || (overlapSCE <= 1 && overlapSPO <= 1)) {
		    System.out.println(cogNames.get(k) + "\t" + overlapSCE
			    + "\t" + overlapSPO);
		}
	    }
	}

	// Map each ORF to the title of its module
	InteractionMap im = new InteractionMap("-");
	// Only the first module set in the session is used.
	ModuleSet sm = SubsetAnalyzer.loadModuleSetsFromSession(
		"sessions/uber.zip", im, new ProgressManager(false)).get(0);
	orf2module = new HashMap<String, String>();
	for (int k = 0; k < sm.size(); k++) {
	    for (String orf : sm.getSubset(k).getNodeIdentifiers()) {
		orf2module.put(orf, sm.getSubset(k).getTitle());
	    }
	}

	// Filled by buildCombinedMatrix: group label to one profile per member found in the map, Sce
	// in mapping1 and Spo in mapping2.
	Map<String, float[][]> mapping1 = new HashMap<String, float[][]>();
	Map<String, float[][]> mapping2 = new HashMap<String, float[][]>();
	ExtendedDataMatrix mats[] = buildCombinedMatrix(cogs, cogNames,
		mapping1, mapping2, oneToOneOnly);
	// These files are what loadSceViewer reads back, so their row order must stay the same.
	mats[0].writeTabDelimited("sce_mat.txt");
	mats[1].writeTabDelimited("spo_mat.txt");

	testTransferability(mapping1, mapping2);
	analyzeFunctionalConservation(mapping1, mapping2, cogs, cogNames,
		GeneticConservation.PROFILE_PEARSON);

    }

    public void testConservationOfGIsWithOtherModules() {
	for (String name : commonNames) {
	    profMat.getDataRow(profMat.getProbeIndex(name + "-SC"));
	    profMat.getDataRow(profMat.getProbeIndex(name + "-SP"));
	}
    }

    /**
     * Builds the Sce and Spo profile matrices over the used ortholog groups
     */
    public ExtendedDataMatrix[] buildCombinedMatrix(
	    AbstractList<Set<String>[]> sets, AbstractList<String> setNames,
	    Map<String, float[][]> mapping1, Map<String, float[][]> mapping2,
	    boolean oneToOneOnly) {

	// Create the list of sets that will be tested:
	AbstractList<Set<String>[]> usedSets = new ArrayList<Set<String>[]>();
	AbstractList<String> usedNames = new ArrayList<String>();
	// Keeps a group only if both sides have at least one gene in their map and, under
	// oneToOneOnly, each full set has at most one ORF; a group with two Sce orthologs is dropped
	// even if only one is in the map.
	for (int k = 0; k < sets.size(); k++) {
	    if (oneToOneOnly && sets.get(k)[0].size() > 1) {
		continue;
	    }
	    if (oneToOneOnly && sets.get(k)[1].size() > 1) {
		continue;
	    }
	    int sceOverlap = CollectionUtil.sizeOverlap(sceMap.getObjects(),
		    sets.get(k)[0]);
	    int spoOverlap = CollectionUtil.sizeOverlap(spoMap.getObjects(),
		    sets.get(k)[1]);
	    if (sceOverlap == 0 || spoOverlap == 0) {
		continue;
	    }
	    usedSets.add(sets.get(k));
	    usedNames.add(setNames.get(k));
	}
	AbstractList<int[]> sceInds = new ArrayList<int[]>();
	AbstractList<int[]> spoInds = new ArrayList<int[]>();
	// Column j of every profile corresponds to kept group j, so both matrices share these titles.
	String[] condNames = new String[usedNames.size()];
	usedNames.toArray(condNames);
	ExtendedDataMatrix sceData = new ExtendedDataMatrix(
		ExperimentalDataType.GENE_EXPRESSION);
	ExtendedDataMatrix spoData = new ExtendedDataMatrix(
		ExperimentalDataType.GENE_EXPRESSION);
	sceData.setConditionTitles(condNames);
	spoData.setConditionTitles(condNames);

	// Index arrays are sized by sizeOverlap and filled from getOverlap, so the two calls must
	// return the same number of genes.
	for (int k = 0; k < usedSets.size(); k++) {
	    int sceOverlap = CollectionUtil.sizeOverlap(sceMap.getObjects(),
		    usedSets.get(k)[0]);
	    int spoOverlap = CollectionUtil.sizeOverlap(spoMap.getObjects(),
		    usedSets.get(k)[1]);
	    int[] thisSceInds = new int[sceOverlap];
	    int count = 0;
	    for (String sce : CollectionUtil.getOverlap(sceMap.getObjects(),
		    usedSets.get(k)[0])) {
		thisSceInds[count++] = sceMap.getIndex(sce);
	    }
	    count = 0;
	    int[] thisSpoInds = new int[spoOverlap];
	    for (String spo : CollectionUtil.getOverlap(spoMap.getObjects(),
		    usedSets.get(k)[1])) {
		thisSpoInds[count++] = spoMap.getIndex(spo);
	    }
	    sceInds.add(thisSceInds);
	    spoInds.add(thisSpoInds);
	    // Preallocated here; buildRows fills slot i with the profile of the i-th index in the same
	    // array.
	    mapping1.put(usedNames.get(k), new float[thisSceInds.length][]);
	    mapping2.put(usedNames.get(k), new float[thisSpoInds.length][]);
	}
	// Empty prefix makes each row description "|" plus the group label.
	buildRows("", sceData, sceInds, usedNames, sceMap, mapping1);
	buildRows("", spoData, spoInds, usedNames, spoMap, mapping2);
	return new ExtendedDataMatrix[] { sceData, spoData };
    }

    /**
     * For each member gene of group k, entry j of its profile is the mean of its non-NaN scores
     * against the members of group j, or NaN if all are NaN. Example: scores 1.0, NaN, -3.0 give
     * (1.0 - 3.0) / 2 = -1.0. Column k is included, so a gene's own group averages its scores with
     * its co-members.
     */
    protected void buildRows(String pref, ExtendedDataMatrix outData,
	    AbstractList<int[]> inds, AbstractList<String> names,
	    SimilarityMatrix<String> map, Map<String, float[][]> mapping) {
	for (int k = 0; k < inds.size(); k++) {
	    int thisInds[] = inds.get(k);
	    int indCount = 0;
	    for (int ind1 : thisInds) {
		String sceOrf = map.getObject(ind1);
		// Length equals the number of kept groups, matching the condition titles set by the
		// caller.
		float[] prof = new float[inds.size()];
		Arrays.fill(prof, Float.NaN);

		for (int j = 0; j < inds.size(); j++) {
		    int[] sceOtherInds = inds.get(j);
		    float sum = 0;
		    int count = 0;
		    for (int ind2 : sceOtherInds) {
			float val = map.getSimilarity(ind1, ind2);
			if (Float.isNaN(val))
			    continue;
			sum += val;
			count++;
		    }
		    if (count > 0) {
			prof[j] = sum / count;
		    }
		}
		outData.addRow(sceOrf, pref + "|" + names.get(k), prof);
		// indCount follows the order of thisInds, which keeps each stored profile aligned with the
		// array preallocated in buildCombinedMatrix.
		mapping.get(names.get(k))[indCount] = prof;
		indCount++;
	    }
	}

    }

    /**
     * For each group label present in mapping1, scores every Sce profile against every Spo profile
     * and averages the pairs with enough compared columns, writing one row per group to
     * func_conserv.txt. The group average then becomes a per-gene attribute that is correlated
     * with other attribute sets and written to scespo_stats.txt. sets and setNames are the full,
     * index-aligned lists, so k must index both.
     */
    public void analyzeFunctionalConservation(Map<String, float[][]> mapping1,
	    Map<String, float[][]> mapping2, AbstractList<Set<String>[]> sets,
	    AbstractList<String> setNames, GeneticConservation genCons)
	    throws IOException {
	BufferedWriter bw = OutputUtilities.openOutput("func_conserv.txt");
	bw
		.write("OrthoGroup\tSce ORFs\tSce Names\tSce Modules\tSpo ORFs\tSpo Names\tAverage conservation\tBins\n");
	float modularSum = 0, nonModularSum = 0;
	int modularCount = 0, nonModuleCount = 0;
	SimpleAttribSet consSet = new SimpleAttribSet("Functional conservation");
	SimpleAttribSet actualAttrib = new SimpleAttribSet("Actual entries");
	for (int k = 0; k < setNames.size(); k++) {
	    String setName = setNames.get(k);
	    if (!mapping1.containsKey(setName))
		continue;
	    float sum = 0;
	    int sumActuals = 0;
	    int count = 0;
	    Set<String> comb = new HashSet<String>();
	    StringBuffer sepStr = new StringBuffer();
	    for (int i = 0; i < mapping1.get(setName).length; i++) {
		float prof1[] = mapping1.get(setName)[i];
		for (int j = 0; j < mapping2.get(setName).length; j++) {
		    float prof2[] = mapping2.get(setName)[j];

		    // The code treats corr[1] as the number of skipped columns, so prof1.length - corr[1]
		    // is the number of columns compared.
		    float[] corr = null;
		    switch (genCons) {
		    case PROFILE_PEARSON:
			corr = ClusterSimilarityMatrix
				.computeSimilarityIgnoringNaNs(prof1,
					prof2,
					CorrelationType.PEARSON_CORRELATION);
			break;
		    case PROFILE_SPEARMAN:
			corr = ClusterSimilarityMatrix
				.computeSimilarityIgnoringNaNs(prof1,
					prof2, CorrelationType.SPEARMAN_CORR);
			break;
		    case PROFILE_EUCLIDEAN:
			float[] dist = ClusterSimilarityMatrix
				.computeSimilarityIgnoringNaNs(prof1, prof2,
					CorrelationType.EUCLIDEAN_DISTANCE);
			// Distance is negated so that, as with correlations, a higher value means more similar
			// profiles.
			corr = new float[] { -dist[0], dist[1] };
			break;
		    case PROFILE_MI:
			corr = computeMutualInformation(prof1, prof2, -2.5f,
				2.0f, 0.1);
			break;
		    case SIGNIFICANT_JAACARD:
			corr = computeSignificantJaacard(prof1, prof2, -2.5f,
				2.0f);
		    default:
			break;
		    }
		    // Every pair is logged with its score and compared-column count, including pairs left
		    // out of the average.
		    sepStr.append(" " + corr[0] + "(" + (prof1.length - corr[1])
			    + ")");
		    // A pair counts only with more than 50 compared columns; with 300 columns and 260
		    // skipped, 40 remain and the pair is excluded.
		    if (corr[1] < prof1.length - 50) {
			sum += corr[0];
			sumActuals += (prof1.length - corr[1]);
			count++;
		    }
		}
	    }
	    // Groups with no qualifying pair get no output row and do not enter the averages.
	    if (count == 0)
		continue;
	    bw.write(setName + "\t");
	    String[] annots = annotateORFs(sets.get(k)[0]);
	    for (String id : sets.get(k)[0]) {
		bw.write(id + ";");
	    }
	    boolean modular = true;
	    // A group none of whose Sce ORFs has a module title counts as non-modular and shows "-" in
	    // the module column.
	    if (annots[1].length() == 0) {
		modular = false;
		annots[1] += "-";
	    }
	    bw.write("\t" + annots[0] + "\t" + annots[1] + "\t");
	    StringBuffer spoNames = new StringBuffer();
	    for (String spoORF : sets.get(k)[1]) {
		bw.write(spoORF + ";");
		if (spoNames.length() > 0)
		    spoNames.append(",");
		spoNames.append(spoORF2Name.get(spoORF));
	    }
	    bw.write("\t" + spoNames);
	    // A NaN score in any counted pair makes avCons NaN; the row is still written, but the
	    // value enters neither the modular averages nor the attributes.
	    float avCons = sum / count;
	    float avActuals = (float) sumActuals / count;
	    if (!Float.isNaN(avCons)) {
		if (modular) {
		    modularSum += avCons;
		    modularCount++;
		} else {
		    nonModularSum += avCons;
		    nonModuleCount++;
		}
		// Each Sce member present in sceMap gets the same group average and compared-column mean.
		for (String sceORF : sets.get(k)[0]) {
		    if (!sceMap.contains(sceORF))
			continue;
		    consSet.setAttrib(sceORF, avCons);
		    actualAttrib.setAttrib(sceORF, avActuals);
		}
	    }

	    // Count the distribution of the bins:
	    int bothNeg = 0;
	    int bothPos = 0;
	    int scePos = 0;
	    int spoPos = 0;
	    int sceNeg = 0;
	    int spoNeg = 0;
	    int scePosSpoNeg = 0;
	    int sceNegSpoPos = 0;
	    int other = 0;
	    // Bins use only the first Sce and first Spo profile, which under oneToOneOnly is the only
	    // member; the counts are written in the order built into strCounts below.
	    float prof1[] = mapping1.get(setName)[0];
	    float prof2[] = mapping2.get(setName)[0];
	    for (int i = 0; i < prof1.length; i++) {
		float val1 = prof1[i], val2 = prof2[i];
		if (Float.isNaN(val1) || Float.isNaN(val2))
		    continue;
		// Below -2.5 counts as negative and above 2.0 as positive, the same cut-offs used in
		// loadSLFractionAttribSet.
		if (val1 < -2.5) {
		    if (val2 < -2.5)
			bothNeg++;
		    else if (val2 > 2.0)
			sceNegSpoPos++;
		    else
			sceNeg++;
		} else if (val1 > 2.0) {
		    if (val2 > 2.0)
			bothPos++;
		    else if (val2 < -2.5)
			scePosSpoNeg++;
		    else
			scePos++;
		} else {
		    if (val2 > 2.0)
			spoPos++;
		    else if (val2 < -2.5)
			spoNeg++;
		    else
			other++;
		}
	    }
	    String strCounts = bothNeg + " " + bothPos + " " + scePos + " "
		    + sceNeg + " " + spoPos + " " + spoNeg + " " + scePosSpoNeg
		    + " " + sceNegSpoPos + " " + other;
	    bw.write("\t" + avCons + "\t" + strCounts + "\t" + sepStr);
	    bw.write("\n");
	}
	bw.close();
	System
		.out.println("Modular average: "
			+ (modularSum / (float) modularCount));
	System.out.println("Non-Modular average: "
		+ (nonModularSum / (float) nonModuleCount));

	// Collects the comparison attributes: defaults for Sce, compared-column means, interaction
	// degree, fractions of positive and negative scores, and values read from scespo_aligns.txt.
	AttribsManager attribMan = new DefaultAttribsLoader(getRoot())
		.loadSCEDefaults(domain);
	attribMan.addAttribSet(actualAttrib);
	attribMan.addAttribSet(loadInteractionDegreeAttribSet());
	loadSLFractionAttribSet(attribMan, "Sce", sceMap);
	attribMan.addAttribSet(new SimpleAttribSet("Sequence conservation",
		OutputUtilities.readSimpleAttributeSet("scespo_aligns.txt", 2,
			8, false)));
	System.out.println("Results on " + consSet.size() + " genes:");
	// Spearman correlation of the conservation values with each other attribute set, printing the
	// three values returned.
	for (String otherSetName : attribMan.getAllSetNames()) {
	    AttribSet otherSet = attribMan.getAttribSet(otherSetName);
	    float[] corr = consSet.calculateCorrelationAndSignificance(
		    otherSet, CorrelationType.SPEARMAN_CORR, 1000);
	    System.out.println("Corr. with " + otherSetName + " is " + corr[0]
		    + "(" + corr[1] + "," + corr[2] + ")");
	}
	// Added only after the correlation loop, so conservation is not correlated with itself but
	// still becomes a column in the stats file.
	attribMan.addAttribSet(consSet);
	BufferedWriter bwStat = OutputUtilities.openOutput("scespo_stats.txt");
	bwStat.write("Id\tName\tModule");
	for (String attSet : attribMan.getAllSetNames()) {
	    bwStat.write("\t" + attSet);
	}
	bwStat.write("\n");
	// One row per gene that has a conservation value; NaN attributes become empty cells, which
	// analyzeAttributeCorrelations skips.
	for (String id : consSet.getAllIds()) {
	    bwStat.write(id);
	    String[] annots = annotateORFs(Collections.singleton(id));
	    bwStat.write("\t" + annots[0] + "\t" + annots[1]);
	    for (String attSet : attribMan.getAllSetNames()) {
		float val = attribMan.getAttribSet(attSet).getAttrib(id);
		if (Float.isNaN(val)) {
		    bwStat.write("\t");
		} else {
		    bwStat.write("\t" + val + "");
		}
	    }
	    bwStat.write("\n");
	}
	bwStat.close();
    }

    /**
     * Returns comma-joined symbols and comma-joined module titles for the ORFs. A comma is added
     * even for an ORF unknown to domain, e.g. {A, B} with only B known gives ",symB", but modules
     * are appended only when found. Needs domain and orf2module to be filled.
     */
    protected String[] annotateORFs(Set<String> ids) {
	StringBuffer sceNames = new StringBuffer();
	StringBuffer sceModules = new StringBuffer();
	for (String sceORF : ids) {
	    if (sceNames.length() > 0) {
		sceNames.append(",");
	    }
	    GeneDBEntry vue = domain.getEntry(sceORF);
	    if (vue != null) {
		sceNames.append(vue.getName());
	    }
	    if (orf2module.get(sceORF) != null) {
		if (sceModules.length() > 0) {
		    sceModules.append(",");
		}
		sceModules.append(orf2module.get(sceORF));
	    }
	}
	return new String[] { sceNames.toString(), sceModules.toString() };
    }

    public AttribSet loadInteractionDegreeAttribSet() throws IOException {
	InteractionMap im = readInteractionMap("sceIM_191207.bin");

	// The degree counts the edges left after removing both genetic interaction types.
	im.removeInteractionsByType(InteractionType.GENETIC_LETHAL);
	im.removeInteractionsByType(InteractionType.GENETIC_SICK);
	SimpleAttribSet outSet = new SimpleAttribSet("Interaction degree");
	for (Interactor n : im.getNodes()) {
	    outSet.setAttrib(n.getIdentifier(), n.getConnectingEdges().size());
	}
	return outSet;
    }

    /**
     * For each row, stores the fraction of non-NaN scores above 2.0 and below -2.5; a row with 2
     * positive, 1 negative and 7 neutral values gives 0.2 and 0.1, and an all-NaN row gives 0/0 =
     * NaN.
     */
    public void loadSLFractionAttribSet(AttribsManager attribMan, String name,
	    SimilarityMatrix<String> mat) throws IOException {
	SimpleAttribSet negSet = new SimpleAttribSet("% negative GIs in "
		+ name), posSet = new SimpleAttribSet("% positive GIs in "
		+ name);
	for (int i = 0; i < mat.size(); i++) {
	    String orf = mat.getObject(i);
	    if (orf.equals("YFL037W")) {
		int debugIndex = 1;
	    }
	    float[] prof = mat.getSimilarities()[i];
	    int pos = 0, neg = 0, neut = 0;
	    for (float val : prof) {
		if (Float.isNaN(val))
		    continue;
		if (val > 2.0) {
		    pos++;
		} else if (val < -2.5) {
		    neg++;
		} else {
		    neut++;
		}
	    }
	    posSet.setAttrib(orf, (float) pos / (float) (pos + neg + neut));
	    negSet.setAttrib(orf, (float) neg / (float) (pos + neg + neut));
	}
	attribMan.addAttribSet(negSet);
	attribMan.addAttribSet(posSet);
    }

    /**
     * Parses a gzipped group list. Each group starts with a title line, followed by member lines
     * with a species code in characters 2 to 5 and genes from character 8 on. A blank code
     * continues the previous species, and "_______" ends the group. Groups lacking either species
     * are dropped.
     */
    public void loadCOGOrthologs(AbstractList<Set<String>[]> cogs,
	    AbstractList<String> cogNames) throws IOException {
	BufferedReader br = OutputUtilities.openGZipInput(getRoot()
		+ "homology/COG/whog66.gz");
	String line = br.readLine();
	HashSet<String> allSce = new HashSet<String>();
	HashSet<String> allSpo = new HashSet<String>();
	while (line != null) {
	    String category = line;
	    line = br.readLine();
	    HashSet<String> sceGenes = new HashSet<String>();
	    HashSet<String> spoGenes = new HashSet<String>();
	    String prevSpe = null;
	    while (line != null && !line.equals("_______")) {
		String spe = line.substring(2, 5).trim();
		// A blank code on the first member line leaves prevSpe null here, which throws
		// NullPointerException.
		if (spe.equals("Sce")
			|| (spe.equals("") && prevSpe.equals("Sce"))) {
		    sceGenes.addAll(Arrays.asList(line.substring(8).trim().split(
			    " ")));
		}
		if (spe.equals("Spo")
			|| (spe.equals("") && prevSpe.equals("Spo"))) {
		    spoGenes.addAll(Arrays.asList(line.substring(8).trim().split(
			    " ")));
		}
		if (!spe.equals("")) {
		    prevSpe = spe;
		}
		line = br.readLine();
	    }
	    // Both branches read two lines after the separator, so the next title is read in step
	    // whether or not the group is kept.
	    if (sceGenes.isEmpty() || spoGenes.isEmpty()) {
		line = br.readLine();
		line = br.readLine();
		continue;
	    }
	    HashSet<String> sceSet = new HashSet<String>();
	    for (String sceGene : sceGenes) {
		// Upper-cases each gene and keeps the text before the first "_" so it matches map
		// identifiers.
		sceSet.add(sceGene.toUpperCase().split("_")[0]);
	    }

	    HashSet<String> spoSet = new HashSet<String>();
	    for (String sceGene : spoGenes) {
		spoSet.add(sceGene.toUpperCase().split("_")[0]);
	    }

	    allSce.addAll(sceSet);
	    allSpo.addAll(spoSet);
	    cogs.add(new Set[] { sceSet, spoSet });
	    cogNames.add(category);
	    // skip the line after the separator, then read the title or finish line
	    line = br.readLine();
	    line = br.readLine();
	}
	// These reports read domain, sceMap and spoMap, so those must already be loaded.
	System.out.println(CollectionUtil.sizeOverlap(domain.getIdentifiers(),
		allSce)
		+ " legal sce ORFs");
	System.out.println(CollectionUtil.sizeOverlap(sceMap.getObjects(),
		allSce)
		+ " sce ORFs in chromBio E-MAP");
	System.out.println(CollectionUtil.sizeOverlap(spoMap.getObjects(),
		allSpo)
		+ "/" + spoMap.size() + " spo ORFs in chromBio E-MAP");
	System
		.out.println(cogs.size() + " COGs with " + allSce.size()
			+ " sce and " + allSpo.size() + " spo genes");
	br.close();
    }

    /**
     * Over columns non-NaN in both profiles, "both" counts columns where both values are beyond
     * the same threshold, and "only" counts columns where at least one value is extreme otherwise,
     * including opposite signs. Columns (-3,-3), (3,0) and (0,0) give 1 / (1 + 1) = 0.5; with no
     * extreme column the score is NaN.
     */
    public float[] computeSignificantJaacard(float[] prof1, float[] prof2,
	    float negThres, float posThres) {
	int count = 0;
	int nans = 0;
	for (int k = 0; k < prof1.length; k++) {
	    if (Float.isNaN(prof1[k]) || Float.isNaN(prof2[k])) {
		nans++;
	    } else {
		count++;
	    }
	}
	int both = 0;
	int only = 0;
	// Now you have the count of available number of values
	for (int k = 0; k < prof1.length; k++) {
	    if (Float.isNaN(prof1[k]) || Float.isNaN(prof2[k]))
		continue;
	    if (prof1[k] < negThres && prof2[k] < negThres) {
		both++;
	    } else if ((prof1[k] > posThres && prof2[k] > posThres)) {
		both++;
	    } else if (prof1[k] > posThres || prof2[k] > posThres) {
		only++;
	    } else if (prof1[k] < negThres || prof2[k] < negThres) {
		only++;
	    }
	}
	if (both + only > 0) {
	    return new float[] { (float) both / (float) (both + only), nans };
	}
	return new float[] { Float.NaN, nans };
    }

    /**
     * Bins each column that is non-NaN in both profiles into 0 (below negThres), 1 or 2 (above
     * posThres). Mutual information is computed as H1 + H2 - Hjoint, with the joint bin bins1*3 +
     * bins2 in the range 0..8 and entropies taken with the pseudocount.
     */
    public float[] computeMutualInformation(float prof1[], float[] prof2,
	    float negThres, float posThres, double pseudoCount) {
	int count = 0;
	int nans = 0;
	for (int k = 0; k < prof1.length; k++) {
	    if (Float.isNaN(prof1[k]) || Float.isNaN(prof2[k])) {
		nans++;
	    } else {
		count++;
	    }
	}
	int[] bins1 = new int[count];
	int[] bins2 = new int[count];
	count = 0;
	for (int k = 0; k < prof1.length; k++) {
	    if (Float.isNaN(prof1[k]) || Float.isNaN(prof2[k]))
		continue;
	    if (prof1[k] < negThres) {
		bins1[count] = 0;
	    } else if (prof1[k] > posThres) {
		bins1[count] = 2;
	    } else {
		bins1[count] = 1;
	    }
	    if (prof2[k] < negThres) {
		bins2[count] = 0;
	    } else if (prof2[k] > posThres) {
		bins2[count] = 2;
	    } else {
		bins2[count] = 1;
	    }
	    count++;
	}
	int[] counts1 = new int[3];
	int[] counts2 = new int[3];
	int[] crossCounts = new int[9];
	for (int i = 0; i < bins1.length; i++) {
	    counts1[bins1[i]]++;
	    counts2[bins2[i]]++;
	    // Example: Sce bin 2 with Spo bin 0 falls in joint cell 2*3 + 0 = 6.
	    crossCounts[bins1[i] * 3 + bins2[i]]++;
	}
	double entropy1 = SimpleCorrelationAnalysis.computeEntropy(counts1, count,
		pseudoCount);
	double entropy2 = SimpleCorrelationAnalysis.computeEntropy(counts2, count,
		pseudoCount);
	double joint = SimpleCorrelationAnalysis.computeEntropy(crossCounts,
		count, pseudoCount);
	return new float[] { (float) (entropy1 + entropy2 - joint), nans };
    }

    public void testMI() {
	// With thresholds -1 and 1, both profiles bin to 0, 1, 2 identically, giving perfectly
	// dependent bins.
	float[] prof1 = new float[] { -2.0f, 0, 2.0f };
	float[] prof2 = new float[] { -2.0f, 0, 2.0f };
	float[] corr = computeMutualInformation(prof1, prof2, -1.0f, 1.0f, 1.0);
	System.out.println(corr[0]);
    }

    /**
     * Uses the first profile of each group on each side. It counts columns scored only in Sce,
     * only in Spo, and in both. Columns scored in both are coded 0 neutral, 1 above 2.0, or 2
     * below -3.0, with rows indexed by Sce and columns by Spo. The expected counts assume
     * independence.
     */
    public void testTransferability(Map<String, float[][]> mapping1,
	    Map<String, float[][]> mapping2) {
	int sceToSpo = 0, spoToSce = 0;
	int presentBoth = 0;
	System.out.println("Testing " + mapping1.size() + " genes for transferab");
	int counts[][] = new int[3][3];
	for (String pair : mapping1.keySet()) {
	    float profSCE[] = mapping1.get(pair)[0], profSPO[] = mapping2
		    .get(pair)[0];
	    for (int k = 0; k < profSCE.length; k++) {
		if (!Float.isNaN(profSCE[k]) && Float.isNaN(profSPO[k])) {
		    sceToSpo++;
		} else if (Float.isNaN(profSCE[k]) && !Float.isNaN(profSPO[k])) {
		    spoToSce++;
		} else if (!Float.isNaN(profSCE[k]) && !Float.isNaN(profSPO[k])) {
		    presentBoth++;
		    int code1 = 0;
		    if (profSCE[k] < -3.0f) {
			code1 = 2;
		    } else if (profSCE[k] > 2.0f) {
			code1 = 1;
		    }
		    int code2 = 0;
		    if (profSPO[k] < -3.0f) {
			code2 = 2;
		    } else if (profSPO[k] > 2.0f) {
			code2 = 1;
		    }
		    counts[code1][code2]++;
		}
	    }
	}
	float[] marg1 = new float[3];
	float[] marg2 = new float[3];
	for (int i = 0; i < 3; i++) {
	    // marg1 sums a column, giving the Spo distribution; marg2 sums a row, giving the Sce
	    // distribution; with presentBoth 0 all of them are NaN.
	    marg1[i] = (float) (counts[0][i] + counts[1][i] + counts[2][i])
		    / presentBoth;
	    marg2[i] = (float) (counts[i][0] + counts[i][1] + counts[i][2])
		    / presentBoth;
	}
	float[][] exp = new float[3][3];
	for (int i = 0; i < 3; i++) {
	    for (int j = 0; j < 3; j++) {
		// exp[i][j] = n * P(Sce=i) * P(Spo=j); for n=100, 20% Sce negative and 10% Spo negative,
		// exp[2][2] = 2.
		exp[i][j] = presentBoth * marg2[i] * marg1[j];
	    }
	}
	System.out.println("GIs transferable sce->spo:" + sceToSpo);
	System.out.println("GIs transferable spo->sce:" + spoToSce);
	System.out.println("Present in both:" + presentBoth);
	System.out.println("*\tNeutral\tPositive\tNegative\n");
	System.out.print("Neutral");
	for (int i = 0; i < 3; i++) {
	    System.out.print("\t" + counts[0][i] + "(" + exp[0][i] + ")");
	}
	System.out.print("\nPositive");
	for (int i = 0; i < 3; i++) {
	    System.out.print("\t" + counts[1][i] + "(" + exp[1][i] + ")");
	}
	System.out.print("\nNegative");
	for (int i = 0; i < 3; i++) {
	    System.out.print("\t" + counts[2][i] + "(" + exp[2][i] + ")");
	}
	System.out.println();
    }

    public void prepareAlignmentInfo(AbstractList<Set<String>[]> cogs,
	    AbstractList<String> cogNames, Set<String> allSpoGenes)
	    throws IOException {
	throw new Error(
		"Unresolved compilation problems: \n"
			+ "\tThe constructor PairwiseAlignment() is undefined\n"
			+ "\tThe method computeIdentity(BasicSequence, BasicSequence) in the type PairwiseAlignment is not applicable for the arguments (BasicSequence, BasicSequence, PairwiseAlignment.SequenceType, PairwiseAlignment.AlignmentType)\n");
    }

    /**
     * Opens an interactive viewer on sce_mat.txt and spo_mat.txt as written by operate, together
     * with a combined matrix.
     */
    public void loadSceViewer() throws IOException {
	domain = loadSCEDomain();
	// Now load the matrices
	ExtendedDataMatrix sce_mat = new ExtendedDataMatrix(
		ExperimentalDataType.GENE_EXPRESSION, "Cerevisiae E-MAP");
	loadDataSimple("sce_mat.txt", sce_mat, true,
		MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
	ExtendedDataMatrix spo_mat = new ExtendedDataMatrix(
		ExperimentalDataType.GENE_EXPRESSION, "Pombe E-MAP");
	loadDataSimple("spo_mat.txt", spo_mat, true,
		MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
	// Relies on both files having rows in the same order, so each Spo row is renamed to the Sce
	// ORF at the same position.
	for (int k = 0; k < spo_mat.sizeProbes(); k++) {
	    spo_mat.setProbeId(k, sce_mat.getProbeId(k));
	}

	ExtendedDataMatrix comb_mat = new ExtendedDataMatrix(
		ExperimentalDataType.GENE_EXPRESSION, "Combined mat");
	comb_mat.setConditionTitles(sce_mat.getConditionTitles());
	// Interleaves ORF-SC and ORF-SP rows; every Sce probe must be in domain, or getEntry returns
	// null and getName throws.
	for (int k = 0; k < sce_mat.sizeProbes(); k++) {
	    String symb = domain.getEntry(sce_mat.getProbeId(k)).getName();
	    comb_mat.addRow(sce_mat.getProbeId(k) + "-SC", symb + "-SC",
		    sce_mat.getDataRow(k));
	    comb_mat.addRow(sce_mat.getProbeId(k) + "-SP", symb + "-SP",
		    spo_mat.getDataRow(k));
	}

	InteractionMap im = readInteractionMap("sceIM_191207.bin");
	ModuleSet sm = SubsetAnalyzer.loadModuleSetsFromSession(
		"sessions/uber.zip", im, new ProgressManager(false)).get(0);
	// Add the -SC and -SP variants of each member to the modules
	for (Module module : sm.getModules()) {
	    for (String id : module.getNodeIdentifiers()) {
		module.addNode(im.getOrAddInteractor(id + "-SC"));
		module.addNode(im.getOrAddInteractor(id + "-SP"));
	    }
	}
	im.obtainSymbols(domain);
	sm.addModule(new Module("All genes", im, im.getOrAddInteractors(sce_mat
		.getProbeIdsSet())));

	// The background and the "All genes" module are both the Sce probe set.
	Set<String> bgSet = sce_mat.getProbeIdsSet();
	SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[] { sm }, im,
		sce_mat, sce, domain, null, null, null, bgSet);
	applic.addMatrixData(spo_mat);
	applic.addMatrixData(comb_mat);
	applic.startViewer();
    }

    /**
     * Reads scespo_stats.txt and makes one attribute set per column after Id, Name and Module,
     * skipping empty cells. It fills pairwise correlations for i <= j, clusters them
     * hierarchically, and shows the matrix in leaf order with its tree.
     */
    public void analyzeAttributeCorrelations() throws IOException {
	AbstractList<SimpleAttribSet> attribSets = new ArrayList<SimpleAttribSet>();
	AbstractList<String> attribNames = new ArrayList<String>();
	String[][] table = OutputUtilities.readStringTable(
		"scespo_stats.txt", true);
	String[] header = OutputUtilities.getLatestTableHeader().split("\t");
	for (int k = 3; k < header.length; k++) {
	    attribSets.add(new SimpleAttribSet(header[k]));
	    attribNames.add(header[k]);
	}
	for (int i = 0; i < table.length; i++) {
	    for (int k = 3; k < table[i].length; k++) {
		if (table[i][k].equals("")) {
		    continue;
		}
		attribSets.get(k - 3).setAttrib(table[i][0],
			Float.parseFloat(table[i][k]));
	    }
	}
	SimilarityMatrix<String> simMat = new SimilarityMatrix<String>(
		attribNames);
	for (int i = 0; i < simMat.size(); i++) {
	    for (int j = i; j < simMat.size(); j++) {
		simMat.setSimilarity(i, j, attribSets.get(i).calculateCorrelation(
			attribSets.get(j)));
	    }
	}
	SimilarityHierarchical simHier = new SimilarityHierarchical(simMat, 2);
	simHier.operate();
	TreeNode tree = simHier.getResTree();
	tree.updateSizeInfo();
	SimilarityMatrixDataViewer<String> smdv = new SimilarityMatrixDataViewer<String>(
		null, null);
	smdv.adjustToMatrix("-", simMat, simHier.getLeafsOrder(), null, null);
	smdv.adjustToHierarchicalTree(tree);
	smdv.setVisible(true);
    }

    /**
     * Runs only operate; the viewer and correlation methods have to be called separately.
     */
    public static final void main(String[] args) throws IOException {
	AnalyzePombe script = new AnalyzePombe();
	script.operate();
    }
}
