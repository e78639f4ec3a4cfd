package scripts.mirna;

import edu.mitetix.compbio.algorithm.SimilaityClustering;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataMerger;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetEnrichment;
import edu.mitetix.compbio.interaction.view.NonSymmetricSimilarityMatrixDataViewer;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.LowerCaseManipulator;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

/**
 * Interactive views of miRNA target-set enrichment tables, read from files under mirfunc/,
 * together with the matching miRNA and mRNA expression data.
 */
public class MiRNAFunctionByTargets extends ScriptBase{
	
    public static enum Mode {SINGLE, GENOMIC_CLUSTER}
    public static enum AnnotationDatabase {KEGG, GOBP, GOSLIM, HISTONE, TF, CELL_CYCLE, SCM_CLUSTER,
    SCD_CLUSTER, TISSUE_CLUSTER, TEL_SETS, EIF2B_SETS, MIRBENCH, TISSUES, PPM1A, NF1, FLY_SETS,
    WORM_SETS, PINK1_CLICK, PINK1_TTEST_001, PINK1_TTEST_005, EAR_SETS
    };
    
    /**
     * Expects SCD_CLUSTER or TISSUE_CLUSTER, the only values that load expression data and read a
     * cluster file. Index 0 of the loaded data is miRNA and index 1 is mRNA.
     */
    public void viewPairs(AnnotationDatabase annot) throws IOException {
        Species species = TaxonomyUniverse.getHuman();
        GeneDB domain = getDomain(species);   
        ExtendedDataMatrix[] datas = null;
        ModuleSet clusters = new ModuleSet("Clusters");
        InteractionMap im = new InteractionMap("-");
        switch(annot) {
        case SCD_CLUSTER: {
            datas = loadExpressionData();
            clusters.readClick("mirfunc/scd.click.txt", im);            
            break;
        }
        case TISSUE_CLUSTER: {
            datas = loadTissueExpression();
            clusters.readClick("mirfunc/tissues.click.txt", im);            
            break;
        }
        default:
            break;
        }
        loadExpressionData();
        ExtendedDataMatrix miRNA = datas[0];
        MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
        miRNA = collapsor.collapseBySymbol(miRNA);
        ExtendedDataMatrix mRNA = datas[1];
        ExtendedDataMatrix combinedExp = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Combined mRNA miRNA");
        MatrixDataMerger mdm = new MatrixDataMerger();
        // The miRNA rows are collapsed by symbol before this join, so each miRNA has one row next
        // to the mRNA rows under the shared conditions.
        mdm.joinMatricesWithIdenticalConditions(miRNA, mRNA, combinedExp);
        MatrixDataAnalyzer mMDA = new MatrixDataAnalyzer(mRNA);
        // Each cluster's average mRNA profile is added as a row named after the cluster.
        // buildModuleSetForViewing points cluster nodes at these rows.
        for(int k=0; k < clusters.size(); k++) {
        	float[] avProf = mMDA.getAverageProfile(clusters.getSubset(k).getNodeIdentifiers());
        	combinedExp.addRow(clusters.getSubset(k).getName(), clusters.getSubset(k).getName(), avProf);
        }
        // Maps column 1 to column 3 of the family file. Both sides are lower-cased so that they
        // match the lower-cased miRNA identifiers.
        Map<String, Set<String>> mir2family = TranslationUtilities.loadMultiMapping(getRoot()+"interactions/hsa/miRNA/TargetScan5/miR_Family_Info.txt", 
        		OutputUtilities.CompressionType.UNCOMPRESSED, "\t", 1, 3, new LowerCaseManipulator(), 
        		new LowerCaseManipulator());
        // These file names are fixed to SINGLE mode and taxon 9606, which matches the human
        // species used above.
        String[][] overTable = OutputUtilities.readStringTable("mirfunc/sorted."+annot+".SINGLE."+
        		MiRNATargetEnrichment.EnrichmentDirection.OVER_REPRESENTED.toString()+".9606.annotated.txt", true);
        ModuleSet smOver = buildModuleSetForViewing("Over-represented", overTable, combinedExp, im, mir2family, clusters);
        String[][] underTable = OutputUtilities.readStringTable("mirfunc/sorted."+annot+".SINGLE."+
        		MiRNATargetEnrichment.EnrichmentDirection.UNDER_REPRESENTED.toString()+".9606.annotated.txt", true);
        ModuleSet smUnder = buildModuleSetForViewing("Under-represented", underTable, combinedExp, im, mir2family, clusters);
        AnnotationDBManager paths = initHumanAnnotations(domain);
        Set<String> bgSet = mRNA.getProbeIdsSet();
        smOver.computeEnrichments(paths, bgSet, new String[]{"Targets"});
        smUnder.computeEnrichments(paths, bgSet, new String[]{"Targets"});
        SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{smOver, smUnder}, im, combinedExp, species, domain,
                paths, null, null, bgSet);
        applic.startViewer();
    }
    
    public ModuleSet buildModuleSetForViewing(String name, String[][] table, ExtendedDataMatrix combinedExp,
    		InteractionMap im, Map<String, Set<String>> mir2family, ModuleSet clusters) throws IOException {
    	ModuleSet sm = new ModuleSet(name);
    	for(int k=0; k < table.length; k++) {
    		String[] row = table[k];
    		// Skips rows with "-" in column 13 and rows whose family was not measured. Column 17
    		// names the selected miRNA.
    		if(row[13].equals("-") || row[17].equals("Family not measured")) {
    			continue;
    		}
    		String mirFam = row[0];
    		String selectedMir = row[17].toLowerCase();
    		String cluster = row[2];
        	Module m = new Module(mirFam+": "+cluster, im);
        	// Only family members that have a row in the combined matrix are added. The selected
        	// miRNA below is added even if it has no row.
        	for(String mir : mir2family.get(mirFam)) {
        		if(!combinedExp.getProbeIdsSet().contains(mir)) {
        			continue;
        		}
        		m.addNode(im.getOrAddInteractor(mir), "miRNA");
        	}
        	m.addNode(im.getOrAddInteractor(selectedMir), "Selected miRNA");
        	m.setNodeProperty(im.getOrAddInteractor(selectedMir), "Final");
        	for(String target: clusters.getSubset(cluster).getGeneIds()) {
        		m.addNode(im.getOrAddInteractor(target), "Targets");
        	}
        	// The cluster name matches the average-profile row added by viewPairs.
        	m.addNode(im.getOrAddInteractor(cluster), "Cluster average");
        	m.setNodeProperty(im.getOrAddInteractor(cluster), "Final");
        	// Float.parseFloat throws if any of these columns holds a non-numeric cell.
        	m.setAttribute("Hyper p-value", Float.parseFloat(row[11]));
        	m.setAttribute("Binned p-value", Float.parseFloat(row[12]));
        	m.setAttribute("FAME p-value", Float.parseFloat(row[8]));
        	m.setAttribute("FAME z-score", Float.parseFloat(row[9]));
        	m.setAttribute("Correlation", Float.parseFloat(row[15]));
            sm.addModule(m);
        }
        sm.addSupportedAttribute("Hyper p-value");
        sm.addSupportedAttribute("Binned p-value");
        sm.addSupportedAttribute("FAME p-value");
        sm.addSupportedAttribute("FAME z-score");
        sm.addSupportedAttribute("Correlation");
    	return sm;
    }
    
    public void viewMatrix(Species species, AnnotationDatabase annot) throws IOException {
    	// Both modes feed one matrix, so its rows mix single miRNA names with short
    	// genomic-cluster names.
    	Mode[] modes = new Mode[]{Mode.SINGLE, Mode.GENOMIC_CLUSTER};
        Map<String, String> cl2short = TranslationUtilities.loadMapping("mirfunc/genomicClusters.txt", "\t", 1, 4);
        // This is stricter than the 0.05 cutoff used when filling cells. A pair needs p below
        // 0.003 with FDR<0.1 to create a row or column, but any p up to 0.05 fills a cell.
        float thres = 0.003F;
        Set<String> miRNAs = new HashSet<String>();
        Set<String> targetSets = new HashSet<String>();
        Set<String> allTargetSets = new HashSet<String>();
       	// The first pass only chooses the matrix rows and columns. The tables are read again below
       	// to fill in the values.
       	for(Mode mode : modes) {
            String[][] overTable = OutputUtilities.readStringTable("mirfunc/sorted."+annot+"."+mode+"."+
            		MiRNATargetEnrichment.EnrichmentDirection.OVER_REPRESENTED.toString()+"."+species.getTaxaID()+".5_3.0.txt", true);
            String[][] underTable = OutputUtilities.readStringTable("mirfunc/sorted."+annot+"."+mode+"."+
            		MiRNATargetEnrichment.EnrichmentDirection.UNDER_REPRESENTED.toString()+"."+species.getTaxaID()+".5_3.0.txt", true);        
       		for(String[] row : overTable) {
       			// In GENOMIC_CLUSTER mode, column 1 of genomicClusters.txt is mapped to the short
       			// name in column 4. An unmapped name aborts the whole view.
       			String miRNA = (mode.equals(Mode.GENOMIC_CLUSTER) ? cl2short.get(row[0]) : row[0]);
       			if(miRNA == null) {
       				throw new IllegalStateException("Unable to translate cluster name!");
       			}
       			int clusterSize = Integer.parseInt(row[3]);
       			// Target sets with fewer than 30 members (column 3) are ignored. They are also
       			// left out of allTargetSets.
       			if(clusterSize < 30) {
       				continue;
       			}
       			float p = Float.parseFloat(row[8]);
       			allTargetSets.add(row[2]);
       			if((row[13].equals("FDR<0.1")) & p < thres) {
       				miRNAs.add(miRNA);
       				targetSets.add(row[2]);
       			}
       		}
       		for(String[] row : underTable) {
       			String miRNA = (mode.equals(Mode.GENOMIC_CLUSTER) ? cl2short.get(row[0]) : row[0]);
       			if(miRNA == null) {
       				throw new IllegalStateException("Unable to translate cluster name!");
       			}
       			int clusterSize = Integer.parseInt(row[3]);
       			if(clusterSize < 30) {
       				continue;
       			}
       			allTargetSets.add(row[2]);
      			float p = Float.parseFloat(row[8]);
      			float exp = Float.parseFloat(row[6]);
       			// The same column-6 cutoff of 5 is applied in the filling pass, so
       			// under-represented rows are filtered the same way in both passes.
       			if(exp < 5) {
       				continue;
       			}
       			if((row[13].equals("FDR<0.1")) & p < thres) {
       				miRNAs.add(miRNA);
       				targetSets.add(row[2]);
       			}       			
       		}
       	}
       	// Only miRNAs and target sets selected in the first pass get a position. Cells with no
       	// value set keep the matrix default.
       	NonSymmetricSimilarityMatrix<String, String> simMat = new NonSymmetricSimilarityMatrix<String, String>(miRNAs, targetSets);
       	for(Mode mode : modes) {
            String[][] overTable = OutputUtilities.readStringTable("mirfunc/sorted."+annot+"."+mode+"."+
            		MiRNATargetEnrichment.EnrichmentDirection.OVER_REPRESENTED.toString()+"."+species.getTaxaID()+".5_3.0.txt", true);
            String[][] underTable = OutputUtilities.readStringTable("mirfunc/sorted."+annot+"."+mode+"."+
            		MiRNATargetEnrichment.EnrichmentDirection.UNDER_REPRESENTED.toString()+"."+species.getTaxaID()+".5_3.0.txt", true);        
       		for(String[] row : overTable) {
          		float p = Float.parseFloat(row[8]);
     			if(p > 0.05) {
    				continue;
    			}
     			String miRNA = (mode.equals(Mode.GENOMIC_CLUSTER) ? cl2short.get(row[0]) : row[0]);
     			String targetSet = row[2];
     			if(miRNAs.contains(miRNA) && targetSets.contains(targetSet)) {
        			// Over-representation is stored as a positive score, -log10(p). For example, p
        			// = 0.001 gives 3. The score is written without comparison, so a later row for
        			// the same pair replaces an earlier one.
        			float val = (float) (- Math.log(p)/Math.log(10));
        			simMat.setSimilarity(miRNA, targetSet, val);
     			}
        	}
       		for(String[] row : underTable) {
          		float p = Float.parseFloat(row[8]);
     			if(p > 0.05) {
    				continue;
    			}
     			float exp = Float.parseFloat(row[6]);
     			if(exp < 5) {
     				continue;
     			}
      			String miRNA = (mode.equals(Mode.GENOMIC_CLUSTER) ? cl2short.get(row[0]) : row[0]);
     			String targetSet = row[2];
     			if(miRNAs.contains(miRNA) && targetSets.contains(targetSet)) {
        			// Under-representation is stored as a negative score, log10(p). For example, p
        			// = 0.001 gives -3.
        			float val = (float) (Math.log(p)/Math.log(10));
        			// Keeps whichever direction has the larger magnitude. An under-represented p
        			// of 0.0001 (-4) replaces an over-represented p of 0.001 (3), but not the
        			// other way round.
        			if(Math.abs(val) > Math.abs(simMat.getSimilarity(miRNA, targetSet))) {
        				simMat.setSimilarity(miRNA, targetSet, val);
        			}
     			}
      		}
       	}
       	new SimilaityClustering(2);
       	// Display positions follow the order files. Names missing from the matrix are printed and
       	// skipped without using up a position.
       	int[] rowOrder = new int[simMat.sizeRows()];
       	int count = 0;
       	Map<String,Integer> mir2pos = new HashMap<String,Integer>();
       	Map<String,Integer> cluster2pos = new HashMap<String,Integer>();
       	for(String mir : OutputUtilities.readIds("mirfunc/mir.scd.order.txt")) {
       		if(!simMat.containsRow(mir)) {
       			System.out.println("Missing mir "+mir);
       			continue;
      		}
      		mir2pos.put(mir, count);
       		rowOrder[count++] = simMat.getRowIndex(mir);
       	}
       	count = 0;
       	int[] colOrder = new int[simMat.sizeColumns()];
       	// Column slots not filled from the order file stay at -1.
       	Arrays.fill(colOrder, -1);       	
       	for(String cluster : OutputUtilities.readIds("mirfunc/cluster.scd.order.txt")) {
       		if(!simMat.containsColumn(cluster)) {
       			System.out.println("Missing cluster "+cluster);
       			continue;
      		}
       		cluster2pos.put(cluster, count);
       		colOrder[count++] = simMat.getColumnIndex(cluster);
       	}
       	// Reports matrix rows and columns that the order files give no position.
       	for(String mir : simMat.getRowObjects()) {
       		if(mir2pos.get(mir) == null) {
       			System.out.println("No location for mir "+mir);
       		}
       	}
       	for(String cluster : simMat.getColumnObjects()) {
       		if(cluster2pos.get(cluster) == null) {
       			System.out.println("No location for cluster "+cluster);
       		}
       	}
       	NonSymmetricSimilarityMatrixDataViewer nssmdv = new NonSymmetricSimilarityMatrixDataViewer(null);
        nssmdv.adjustToMatrix("-", simMat, rowOrder, colOrder);
        nssmdv.setVisible(true);
    }
    
    public ExtendedDataMatrix[] loadTissueExpression() throws IOException {
   		ExtendedDataMatrix miRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
   		loadDataSimple(getRoot()+"expression/hsa/miRNA/Liang07/Liang07.txt", miRNA, false, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, 
   				false, OutputUtilities.CompressionType.UNCOMPRESSED);
        ExtendedDataMatrix mRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
    	loadDataSimple(getRoot()+"expression/hsa/GNF1H_mas5.txt.gz", mRNA, true, MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.GZIP);
        MatrixDataNormalizer mdn = new MatrixDataNormalizer(mRNA);
        // Sets a floor of 30 and a ceiling of 30000 on the mRNA intensities.
        mdn.setFloorCeiling(30, 30000);
        String[] sers = new String[mRNA.sizeConditions()];
        // The series is the part of the title before the first ':'. For example, "Liver:2" gives
        // "Liver", and a title with no ':' is kept whole.
        for(int k=0; k < mRNA.sizeConditions(); k++) {
        	sers[k] = mRNA.getConditionTitle(k).split(":")[0];
        }
        mRNA.setConditionSeries(sers);
        // Replicates are averaged per series, keeping only tissues that also appear among the
        // miRNA condition titles.
        mRNA = AnalyzeMiRNATissueConservation.averageSeries(mRNA, new HashSet<String>(Arrays.asList(miRNA.getConditionTitles())));
        System.out.println(mRNA.sizeConditions()+" tissues: "+Arrays.asList(mRNA.getConditionTitles()));
        ExtendedDataMatrix newMiRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        newMiRNA.setConditionTitles(mRNA.getConditionTitles());
        // Reorders each miRNA profile into the mRNA tissue order so that column j means the same
        // tissue in both matrices. Every mRNA title must exist as a miRNA condition.
        for(int k=0; k < miRNA.sizeProbes(); k++) {
        	float[] prof = miRNA.getDataRow(k);
        	float[] newProf = new float[mRNA.sizeConditions()];
        	for(int j=0; j < newProf.length; j++) {
        		newProf[j] = prof[miRNA.getConditionIndex(mRNA.getConditionTitle(j))];
        	}
        	newMiRNA.addRow(miRNA.getProbeId(k).toLowerCase(), miRNA.getProbeId(k), newProf);
        }
        miRNA = newMiRNA;
        MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
        // Lower-casing can make probe ids identical, and collapsing by probe averages such rows
        // into one.
        miRNA = collapsor.collapse(miRNA, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);
        Map<String, String> conv133 = StandardIdentifierConversions.getConversion(TaxonomyUniverse.getHuman(), IdentifierType.AFFYMETRIX_HG_U133_V2, 
        		IdentifierType.ENTREZ_GENE); 
        // Symbols come from the U133 to Entrez Gene conversion, so the collapse that follows
        // averages probes per gene.
        mRNA.obtainSymbols(conv133);
        mRNA = collapsor.collapseBySymbol(mRNA);
        // Prints the tissue pairs side by side so the column alignment can be checked.
        for(int k=0; k < mRNA.sizeConditions(); k++) {
        	System.out.println(mRNA.getConditionTitle(k)+"\t"+miRNA.getConditionTitle(k));
        }
        writeDataTextFile("mirfunc/tissues.mRNA.txt", mRNA);
        // The filter uses the max/min ratio with a threshold of 3. The unfiltered matrix has
        // already been written above.
        MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, 
        		PatternDescriptorType.MAX_MIN_RATIO, 3);
        mRNA = mdvf.filter(mRNA);
        System.out.println(mRNA.sizeProbes()+" genes remain");
        writeDataTextFile("mirfunc/tissues.mRNA.Fold2.txt", mRNA);
        // Callers rely on this order: miRNA first, mRNA second.
        return new ExtendedDataMatrix[]{miRNA, mRNA};
    }
    
    public void viewClusterHeatmap(AnnotationDatabase annot) throws IOException {
        Species species = TaxonomyUniverse.getHuman();
        GeneDB domain = getDomain(species);   
        ModuleSet clusters = new ModuleSet("Clusters");
        ExtendedDataMatrix[] datas = null;
        InteractionMap im = new InteractionMap("-");
        switch(annot) {
        case SCD_CLUSTER: {
            datas = loadExpressionData();
            clusters.readClick("mirfunc/scd.click.txt", im);            
            break;
        }
        case TISSUE_CLUSTER: {
            datas = loadTissueExpression();
            clusters.readClick("mirfunc/tissues.click.txt", im);            
            break;
        }
        default:
            break;
        }
        ExtendedDataMatrix mRNA = datas[1];
        MatrixDataAnalyzer mda = new MatrixDataAnalyzer(mRNA);
        ModuleSet averages = new ModuleSet("Avs");
        Module mav = new Module("Averages", im);
        averages.addModule(mav);
    	// These are fixed subset positions in display order. Index 16 needs at least 17 clusters,
    	// and unlisted positions such as 8, 11 and 13 are left out of the averages module.
    	int[] order = new int[]{10, 2, 16, 15, 9, 3, 5, 7, 14, 6, 4, 1, 0, 12};
    	for(int c : order) {
    		Module m = clusters.getSubset(c);
    		mav.addNode(im.getOrAddInteractor(m.getName()));
    		// The average rows are added to mRNA itself, so the background set read below includes
    		// these cluster titles.
    		mRNA.addRow(m.getTitle(), m.getTitle(), mda.getAverageProfile(m.getNodeIdentifiers()));
    	}
        Set<String> bgSet = mRNA.getProbeIdsSet();
        SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{averages, clusters}, im, mRNA, species, domain,
                null, null, null, bgSet);
        applic.startViewer();    	
    }
}
