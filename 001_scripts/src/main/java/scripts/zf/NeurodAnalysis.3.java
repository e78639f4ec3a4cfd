package scripts.zf;
import edu.mitetix.compbio.chipseq.Peak;
import edu.mitetix.compbio.chipseq.PeakCollection;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class NeurodAnalysis extends ScriptBase {

	
	
	
	/**
	 * Prepare a files with neural/precursor markers and other relevant things
	 * @throws IOException 
	 */
	public void prepareNeuralAverages(ExtendedDataMatrix expData, ModuleSet sm, String filename) throws IOException {
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expData);
		
		// Condition titles are copied so each added row lines up column by column with expData.
		ExtendedDataMatrix avData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		avData.setConditionTitles(expData.getConditionTitles());
		
		Collection<String> mNeuroD1E2f1 = ((Module) sm.getSubset("NeuroD1+E2f1 core promoter")).getGeneIds();
		Collection<String> mNeuroD1NotE2f1 = ((Module) sm.getSubset("NeuroD1-E2f1 core promoter")).getGeneIds();
		Collection<String> E2f1NotNeuroD1 = ((Module) sm.getSubset("E2f1-mNeuroD1 core promoter")).getGeneIds();
		((Module) sm.getSubset("Pdx1 islets core promoter")).getGeneIds();
		((Module) sm.getSubset("Hnf4\u0251 liver core promoter")).getGeneIds();
		
		// Each module row is the per-condition median over the module's genes. Rows are written in
		// the order they are added.
		avData.addRow("NeuroD1+E2f1", "NeuroD1+E2f1", mda.getMedianProfile(mNeuroD1E2f1));
		prepareNeuralAverages(expData, "NeuroD1+E2f1", mNeuroD1E2f1, filename + ".PlusE2f1.txt");
		avData.addRow("NeuroD1-E2f1", "NeuroD1-E2f1", mda.getMedianProfile(mNeuroD1NotE2f1));
		prepareNeuralAverages(expData, "NeuroD1+E2f1", mNeuroD1NotE2f1, filename + ".MinusE2f1.txt");
		avData.addRow("E2f1-NeuroD1", "E2f1-NeuroD1", mda.getMedianProfile(E2f1NotNeuroD1));
		prepareNeuralAverages(expData, "NeuroD1+E2f1", E2f1NotNeuroD1, filename + ".E2f1MinusNeuroD.txt");
  
		// Single-probe rows are looked up by probe id. The first argument is the label written in
		// the output file.
		avData.addRow("NeuroD1", "NeuroD1", expData.getDataRow(expData.getProbeIndex("18012")));
		avData.addRow("Nanog", "Nanog", expData.getDataRow(expData.getProbeIndex("71950")));
		avData.addRow("Nestin", "Nestin", expData.getDataRow(expData.getProbeIndex("18008")));
		
		avData.addRow("NeuroD2", "NeuroD2", expData.getDataRow(expData.getProbeIndex("18013")));
		avData.addRow("NeuroD6", "NeuroD6", expData.getDataRow(expData.getProbeIndex("11922"))); 
		avData.addRow("E2f1", "E2f1", expData.getDataRow(expData.getProbeIndex("13555")));

		avData.writeTabDelimited(filename);
		
	}
	
	
	
	

	public void writePeakIntensities(PeakCollection[] cols) throws IOException {
		// This writes to a fixed path, so each call replaces the previous file.
		BufferedWriter bw = OutputUtilities.openOutput("zf/peakIntensities.txt");
		
		
		AbstractList[] peakLists = new ArrayList[cols.length];
		for (int k = 0; k < cols.length; k++) {
			peakLists[k] = new ArrayList(cols[k].getAllPeaks());
		}
		int count = 0;
		
		// Writes one row per rank and one tab-separated column per collection; shorter collections
		// leave an empty cell. The loop stops only after writing a row in which no column had a
		// value, so the file always ends with one line of bare tabs. For sizes 3 and 1 there are
		// three filled rows and then that line.
		while (true) {
			boolean some = false;
			for (int k = 0; k < cols.length; k++) {
				if (k > 0) bw.write("\t");
				if (count < peakLists[k].size()) {
					bw.write(((Peak)peakLists[k].get(count)).getScore() + "");
					some = true;
				}
			}
			bw.write("\n");
			if (!some) break;
			count++;
		}
		
		
		bw.close();
		
		
	}
	
	public void writeBoxPlot(PeakCollection[] cols) throws IOException {
		BufferedWriter bw = OutputUtilities.openOutput("zf/peakIntensities.txt");
		
		
		AbstractList[] peakLists = new ArrayList[cols.length];
		for (int k = 0; k < cols.length; k++) {
			peakLists[k] = new ArrayList(cols[k].getAllPeaks());
		}
		int count = 0;
		
		while (true) {
			boolean some = false;
			for (int k = 0; k < cols.length; k++) {
				if (k > 0) bw.write("\t");
				if (count < peakLists[k].size()) {
					bw.write(((Peak)peakLists[k].get(count)).getScore() + "");
					some = true;
				}
			}
			bw.write("\n");
			if (!some) break;
			count++;
		}
		
		
		bw.close();
		
		
	}
	
	
	
	
	
	public void comparePeakIntensities(Peak.PeakValue value) throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method evaluateAgainstGeneDB(LocatedGeneDb, GeneDivisions, boolean, boolean, boolean) in the type PeakCollection is not applicable for the arguments (LocatedGeneDb, null, boolean, boolean)\n\tThe method evaluateAgainstGeneDB(LocatedGeneDb, GeneDivisions, boolean, boolean, boolean) in the type PeakCollection is not applicable for the arguments (LocatedGeneDb, null, boolean, boolean)\n\tThe method evaluateAgainstGeneDB(LocatedGeneDb, GeneDivisions, boolean, boolean, boolean) in the type PeakCollection is not applicable for the arguments (LocatedGeneDb, null, boolean, boolean)\n");
		
	}
	
	
	/**
	 * The quantile lookups read scoreArr by index, so they rely on it being in ascending order
	 * after sortWithRanks. For 10 scores, q5 is index 0, q1 is index 2, the median is index 5, q3
	 * is index 7 and q95 is index 9. An empty collection fails at the median lookup.
	 */
	public double[] evaluatePeakIntensities(int count, String name, PeakCollection peaks, BufferedWriter bwBox, Peak.PeakValue type) throws IOException {
		
		AbstractList<Double> scores = new ArrayList();
		for (Peak peak : peaks.getAllPeaks()) {
			scores.add(peak.getValue(type));
		}
		float[] scoreArr = ListCalc.getFloatArr(scores);
		VecCalc.sortWithRanks(scoreArr);
		
		double avScore = VecCalc.average(scoreArr);
		// The average is unaffected by the sort and is computed over all scores.
		double medScore = scoreArr[scoreArr.length/2];
		
		double q3Score = scoreArr[scoreArr.length*3/4];
		double q1Score = scoreArr[scoreArr.length*1/4];
		
		double q95Score = scoreArr[scoreArr.length*95/100];
		double q5Score = scoreArr[scoreArr.length*5/100];
		
		// The box line order is count, q5, q1, median, q3, q95, then the quoted name. The returned
		// array uses a different order.
		bwBox.write(count + "\t" + q5Score + "\t" + q1Score + "\t" + medScore + "\t" + q3Score + "\t" + q95Score + "\t" + "\"" + name +"\"\n");
		
		return new double[] { avScore, medScore, q1Score, q5Score, q3Score, q95Score };
	}
	
	
	
	
	
	
	
	
	
	public ModuleSet generatePancreaticSubsets(ExtendedDataMatrix expData, InteractionMap im) {
		
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(expData);
		
		float[] betaAv = mda.getAverageColumn("Facs purified Beta cells");
		float[] achinarAv = mda.getAverageColumn("Pancreatic acinar");
		float[] isletAv = mda.getAverageColumn("Pancreatic islet");
		
		float[] cerebellumAv = mda.getAverageColumn("Cerebellum");
		float[] cortexAv = mda.getAverageColumn("Cortex");
		float[] muscleAv = mda.getAverageColumn("Muscle");
		float[] liverAv = mda.getAverageColumn("Liver");
		
		float[] escAv = mda.getAverageColumn("ESC");
		
		Set<String> betaEnriched = new HashSet();
		Set<String> betaDepleted = new HashSet();
		Set<String> achinarEnriched = new HashSet();
		Set<String> isletEnriched = new HashSet();
		Set<String> pancreasEnriched = new HashSet();
		Set<String> pancreasDepleted = new HashSet();
		
		Set<String> cerebellumEnriched = new HashSet();
		Set<String> cerebellumDepleted = new HashSet();
		Set<String> cortexEnriched = new HashSet();
		Set<String> cortexDepleted = new HashSet();
		Set<String> muscleEnriched = new HashSet();
		Set<String> liverEnriched = new HashSet();
		
		
		Set<String> escEnriched = new HashSet();
		Set<String> escDepleted = new HashSet();
		
		// Each average column is indexed by k, so it must hold exactly one value per probe, in
		// probe order. If av is 0, the ratios become infinite or NaN, and a NaN comparison is
		// always false.
		for (int k = 0; k < expData.sizeProbes(); k++) {
			String id = expData.getProbeId(k);
			float[] prof = expData.getDataRow(k);
			float av = VecCalc.average(prof);
			
			// Enriched means above 6 and more than twice the probe's average over all conditions.
			// Depleted means the probe's average is above 6 and the tissue is below half of it.
			// The else makes beta enriched and depleted exclusive; the ESC pair below works the
			// same way.
			if ((betaAv[k] > 6)&&(betaAv[k]/av > 2)&&(betaAv[k]/isletAv[k] > 1.5f)) {
				betaEnriched.add(id);
			}
			else if ((av > 6)&&(betaAv[k]/av < .5f)&&(betaAv[k]/isletAv[k] < .5f)) {
				betaDepleted.add(id);
			}
			
			
			if ((isletAv[k] > 6)&&(isletAv[k]/av > 2)&&(isletAv[k]/achinarAv[k] > 2)) {
				isletEnriched.add(id);
			}
			if ((achinarAv[k] > 6)&&(achinarAv[k]/av > 2)&&(achinarAv[k]/isletAv[k] > 2)) {
				achinarEnriched.add(id);
			}
			// The level test and the fold test may be met by different pancreatic tissues. For
			// example, beta above 6 combined with islet at more than twice av is enough.
			if ((betaAv[k] > 6)||(isletAv[k] > 6)||(achinarAv[k] > 6)) {
				if ((achinarAv[k]/av > 2)||(isletAv[k]/av > 2)||(betaAv[k]/av > 2)) {
					pancreasEnriched.add(id);
				}
			}
			
			if ((av > 6)&&(achinarAv[k]/av < .5f)&&(isletAv[k]/av < .5f)) {
				pancreasDepleted.add(id);
			}
			
			if ((cerebellumAv[k] > 6)&&(cerebellumAv[k]/av > 2)) {
				cerebellumEnriched.add(id);
				
			}
			if ((av > 6)&&(cerebellumAv[k]/av < .5)) {
				cerebellumDepleted.add(id);
			}
			
			if ((cortexAv[k] > 6)&&(cortexAv[k]/av > 2)) {
				cortexEnriched.add(id);
				
			}
			if ((av > 6)&&(cortexAv[k]/av < .5)) {
				cortexDepleted.add(id);
			}
			if ((muscleAv[k] > 6)&&(muscleAv[k]/av > 2)) {
				muscleEnriched.add(id);
				
			}
			
			if ((liverAv[k] > 6)&&(liverAv[k]/av > 2)) {
				liverEnriched.add(id);
				
			}
			
			
			if ((escAv[k] > 6)&&(escAv[k]/av > 2)) {
				escEnriched.add(id);
			}
			else if ((av > 6)&&(escAv[k]/av < .5)) {
				escDepleted.add(id);
			}
			
			
		}
		
		
		// Modules are added in this order, and all of them share im. The ESC and tissue modules
		// are included even though the set is named for the pancreas.
		ModuleSet sm = new ModuleSet("Pancreas expression");
		
		sm.addModule(new Module("ESC enriched", im, im.getOrAddInteractors(escEnriched))); 
		sm.addModule(new Module("ESC depleted", im, im.getOrAddInteractors(escDepleted))); 
		sm.addModule(new Module("Beta cell enriched", im, im.getOrAddInteractors(betaEnriched))); 
		sm.addModule(new Module("Beta cell depleted", im, im.getOrAddInteractors(betaDepleted)));
		sm.addModule(new Module("Islet enriched", im, im.getOrAddInteractors(isletEnriched))); 
		sm.addModule(new Module("Achinar enriched", im, im.getOrAddInteractors(achinarEnriched)));
		sm.addModule(new Module("Pancreas enriched", im, im.getOrAddInteractors(pancreasEnriched)));
		sm.addModule(new Module("Pancreas depleted", im, im.getOrAddInteractors(pancreasDepleted)));
		
		sm.addModule(new Module("Cerebellum enriched", im, im.getOrAddInteractors(cerebellumEnriched)));
		sm.addModule(new Module("Cerebellum depleted", im, im.getOrAddInteractors(cerebellumDepleted)));
		sm.addModule(new Module("Cortex enriched", im, im.getOrAddInteractors(cortexEnriched)));
		sm.addModule(new Module("Cortex depleted", im, im.getOrAddInteractors(cortexDepleted)));
		
		sm.addModule(new Module("Muscle enriched", im, im.getOrAddInteractors(muscleEnriched)));
		sm.addModule(new Module("Liver enriched", im, im.getOrAddInteractors(liverEnriched)));
		
		
		
		return sm;
		
	}
	
	
	
	
	
	
	
	
	public Set<String>[] loadZFSetsInMouse(
			String[] genefilenames, String[] enstfilenames, Set<String> bgSet, boolean onlyOneToOne, boolean convertToGene) throws IOException {
		// Results for genefilenames come first. Results for enstfilenames follow at offset
		// genefilenames.length.
		Set<String>[] outSets = new Set[genefilenames.length + enstfilenames.length];
		Map<String, Set<String>> zf2mouse = new HashMap();
		Map<String, String> enst2ensg = TranslationUtilities.loadMapping(getRoot() + "annotation/dre/ens60.enst2ensg.txt", "\t", 1,2);
		Map<String, String> zf2ens = TranslationUtilities.loadMapping("zf/annotations/dr.ensebml2gene.txt", "\t", 3,1);
		Map<String, String> mouseEns2gene = TranslationUtilities.loadMapping("zf/annotations/ensebml2gene.txt", "\t", 1,3);
		
		// Column 0 holds the target id. Columns 2 and 4 hold source ids, and columns 3 and 5 hold
		// the orthology type of each pair. One source id can gather several targets, and every
		// target that passes the filter is added to the caller's bgSet.
		for (String[] row : OutputUtilities.readStringTable("zf/annotations/mouse_zf_ensembl.txt", true)) {
			if (!(row.length >= 3)) continue;
			if ((!onlyOneToOne)||(row[3].equals("ortholog_one2one"))) {
				if (!(row[2].equals(""))) {
					if (!(zf2mouse.containsKey(row[2]))) {
						zf2mouse.put(row[2], new HashSet());
					}
					zf2mouse.get(row[2]).add(row[0]);
					// With convertToGene set, a target with no gene mapping is left out of the
					// background rather than added under its raw id.
					if ((convertToGene)&&(mouseEns2gene.containsKey(row[0]))) {
						bgSet.add(mouseEns2gene.get(row[0]));
					}
					else if (!convertToGene) {
						bgSet.add(row[0]);
					}
				}
			}
			
			// The second id pair is read only when it is present. It is kept when its type column
			// is non-empty; the id in column 4 is not checked for being empty.
			if (!(row.length > 5)) continue;
			if (!(row[5].equals("")) && ((!onlyOneToOne)||(row[5].equals("ortholog_one2one")))) {
				if (!(zf2mouse.containsKey(row[4]))) {
					zf2mouse.put(row[4], new HashSet());
				}
				zf2mouse.get(row[4]).add(row[0]);
				if ((convertToGene)&&(mouseEns2gene.containsKey(row[0]))) {
					bgSet.add(mouseEns2gene.get(row[0]));
				}
				else if (!convertToGene) {
					bgSet.add(row[0]);
				}
			}
		}
		
		for (int i = 0; i < genefilenames.length; i++) {
			AbstractList<String> zfGenes = OutputUtilities.readIds(genefilenames[i]);
			Set<String> zfEns = TranslationUtilities.translate(zfGenes, zf2ens);
			
			Set<String> mouseEns = new HashSet();
			// Ids with no ortholog entry are dropped. Several source ids sharing a target add it
			// only once, because the result is a set.
			for (String id : zfEns) {
				if (zf2mouse.containsKey(id)) {
					mouseEns.addAll(zf2mouse.get(id));
				}
			}
			
			if (convertToGene) {
				outSets[i] = TranslationUtilities.translate(mouseEns, mouseEns2gene);
			}
			else {
				outSets[i] = mouseEns;
			}
		}
		
		
		for (int i = 0; i < enstfilenames.length; i++) {
			Collection<String> mEnst = TranslationUtilities.translate(OutputUtilities.readIds(enstfilenames[i]), enst2ensg);
			
			Set<String> mouseEns = new HashSet();
			for (String id : mEnst) {
				if (zf2mouse.containsKey(id)) {
					mouseEns.addAll(zf2mouse.get(id));
				}
			}
			if (convertToGene) {
				outSets[genefilenames.length+i] = TranslationUtilities.translate(mouseEns, mouseEns2gene);
			}
			else {
				outSets[genefilenames.length+i] = mouseEns;
			}
		}
		
		
		return outSets;
	}
	
	public Set<String>[] loadMouseSetsInZF(
			String[] genefilenames, String[] refseqfilenames, Set<String> bgSet, boolean onlyOneToOne, boolean convertToGene) throws IOException {
		Set<String>[] outSets = new Set[genefilenames.length + refseqfilenames.length];
		Map<String, Set<String>> mouse2zf = new HashMap();
		Map<String, String> zfEnsToGene = TranslationUtilities.loadMapping("zf/annotations/dr.ensebml2gene.txt", "\t", 1,3);
		Map<String, String> mousegene2Ens = TranslationUtilities.loadMapping("zf/annotations/ensebml2gene.txt", "\t", 3,1);
		Map<String, String> mmEnst2Ensg = TranslationUtilities.loadMapping(getRoot() + "conversion/mmu/mm9.ens60.enst2ensg.txt", "\t", 1,2);
		
		
		// This mirrors loadZFSetsInMouse with a different table and mappings: column 0 is the
		// target id and columns 2 and 4 are the source ids.
		for (String[] row : OutputUtilities.readStringTable("zf/annotations/zf_mouse_ensembl.txt", true)) {
			if (!(row.length >= 3)) continue;
			if ((!onlyOneToOne)||(row[3].equals("ortholog_one2one"))) {
				if (!(row[2].equals(""))) {
					if (!(mouse2zf.containsKey(row[2]))) {
						mouse2zf.put(row[2], new HashSet());
					}
					mouse2zf.get(row[2]).add(row[0]);
					if ((convertToGene)&&(zfEnsToGene.containsKey(row[0]))) {
						bgSet.add(zfEnsToGene.get(row[0]));
					}
					else if (!convertToGene) {
						bgSet.add(row[0]);
					}
				}
			}
			
			if (!(row.length > 5)) continue;
			if (!(row[5].equals("")) && ((!onlyOneToOne)||(row[5].equals("ortholog_one2one")))) {
				if (!(mouse2zf.containsKey(row[4]))) {
					mouse2zf.put(row[4], new HashSet());
				}
				mouse2zf.get(row[4]).add(row[0]);
				if ((convertToGene)&&(zfEnsToGene.containsKey(row[0]))) {
					bgSet.add(zfEnsToGene.get(row[0]));
				}
				else if (!convertToGene) {
					bgSet.add(row[0]);
				}
			}
		}
		
		for (int i = 0; i < genefilenames.length; i++) {
			AbstractList<String> mouseGenes = OutputUtilities.readIds(genefilenames[i]);
			Set<String> mouseEns = TranslationUtilities.translate(mouseGenes, mousegene2Ens);
			
			Set<String> zfEns = new HashSet();
			for (String id : mouseEns) {
				if (mouse2zf.containsKey(id)) {
					zfEns.addAll(mouse2zf.get(id));
				}
			}
			
			if (convertToGene) {
				outSets[i] =  TranslationUtilities.translate(zfEns, zfEnsToGene);
			}
			else {
				outSets[i] =  zfEns;
			}
		}
		
		
		
		// These ids are translated through the transcript-to-gene mapping before the ortholog
		// lookup, and the results are stored after the gene-file results.
		for (int i = 0; i < refseqfilenames.length; i++) {
			AbstractList<String> mouseRefSeq = OutputUtilities.readIds(refseqfilenames[i]);
			Collection<String> mouseEns = TranslationUtilities.translate(mouseRefSeq, mmEnst2Ensg);
			
			Set<String> zfEns = new HashSet();
			for (String id : mouseEns) {
				if (mouse2zf.containsKey(id)) {
					zfEns.addAll(mouse2zf.get(id));
				}
			}
			
			if (convertToGene) {
				outSets[genefilenames.length+i] = TranslationUtilities.translate(zfEns, zfEnsToGene);
			}
			else {
				outSets[genefilenames.length+i] = zfEns;
			}
		}
		
		
		
		return outSets;
	}
	
	
	
	
	
	
}
