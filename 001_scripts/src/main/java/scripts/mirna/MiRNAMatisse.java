package scripts.mirna;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataMerger;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.genedb.StandardIdentifierConversions;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.algo.IdentifierBasedWeightsProvider;
import edu.mitetix.compbio.interaction.algo.NonSymmetricSimilarityMatrixWeightProvider;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import scripts.ScriptBase;

/**
 * Loads matched miRNA and mRNA expression for one DataSet, restricts prepared target and physical
 * interaction maps to shared nodes, and writes website tables for a saved module session.
 */
public class MiRNAMatisse extends ScriptBase {
	public enum DataSet {SCD, BRAIN, LANDGRAF, ABI_TISSUE, LU, HUMAN_BRAIN, NCI60, MYELOMA};
	
	Species species=TaxonomyUniverse.getHuman();
	NCBIGeneDB domain=null;
	ExtendedDataMatrix miRNA=null; //data on miRNAs
	ExtendedDataMatrix mRNA=null; //data on targets
	InteractionMap targetIM=null; //collapsed interaction map coming from collapsed mRNA and miRNA data
	InteractionMap physicalIM=null; //filtered physical interactions
	SubsetAnalyzer applic=null;
	Set<String> bgSet=null;
	AnnotationDBManager paths=null;

	/**
	 * The first line is a header whose columns from index 2 on become condition titles; each later
	 * row holds a miRNA name in column 1 and one float per condition.
	 */
	public static ExtendedDataMatrix loadSCD(float minSig, boolean toLower) throws IOException {		
		final BufferedReader br=OutputUtilities.openInput(getRoot() + "expression/hsa/miRNA/novel_avbio.txt");		
		int miRNANameInd=1;
		int firstDataCol=2;
		String line=br.readLine();		
		String[] toks=line.split("\t");	
		int condCount=toks.length;
		ExtendedDataMatrix expData=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		String[] titles=new String[condCount-firstDataCol];
		for (int k=0; k < titles.length; k++)
			titles[k]=toks[k+firstDataCol];		
		expData.setConditionTitles(titles);

		while (true) {
			line=br.readLine();			
			if (line==null) break;
			toks=line.split("\t");
			// The symbol keeps the original case while the id may be lowercased, so several names
			// can end up with one id; the collapse below merges them.
			String miRNAid=toks[miRNANameInd].replace("star", "*");
			String symbol=miRNAid;
			if (toLower)
				miRNAid=miRNAid.toLowerCase();

			float[] prof = new float[condCount-firstDataCol];
			boolean pass = false;			
			for (int k=0; k < condCount-firstDataCol; k++) {
				prof[k]=Float.parseFloat(toks[k+firstDataCol]);
				// A row is kept only if some value is strictly above minSig. With minSig 100, a
				// row whose highest value is exactly 100 is dropped.
				if (prof[k] > minSig) pass = true;				
			}
			if (pass) expData.addRow(miRNAid, symbol, prof);						
		}
		br.close();
		MatrixCollapsor collapse = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
		return collapse.collapse(expData, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);			
	}

	public ExtendedDataMatrix loadmiRNAExpFile(DataSet dataset, float minSig) throws IOException {
		switch (dataset) {
		case SCD:
			return loadSCD(minSig, false);		

		// This reads the same file as the BRAIN case of loadmRNAExpFile.
		case BRAIN: 
		{
			ExtendedDataMatrix brain=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(
					getRoot()+"expression/mmu/miRNA/Brain/miRNA.txt", brain, true, 
					MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			return brain;		
		}
		
		case LANDGRAF: 
		{			
			ExtendedDataMatrix landgraph=MiRNAUtilities.loadmiRNAExpFile(
					getRoot()+ "expression/hsa/miRNA/Landgraf07/hsa_counts_filtered.txt",
					0, 0f, false, true);
			return landgraph;
		}	
		
		case ABI_TISSUE: {
			ExtendedDataMatrix tissueData=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(getRoot()+ "expression/hsa/miRNA/ABI/copy_numbers_filtered.txt", tissueData, true, 
					MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
			return tissueData;
		}

		case LU: {		
			ExtendedDataMatrix lu = loadLu();
			return lu;
		}
		
		case NCI60: {
			ExtendedDataMatrix nci60=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(getRoot()+ "expression/hsa/miRNA/NCI60/NCI60_collapsed.txt", nci60, true, 
					MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);			
			MatrixDataNormalizer mdnNCI60 = new MatrixDataNormalizer(nci60);
			// Values are clipped to the range 15 to 30000 before the max/min ratio filter, so the
			// ratio is taken on clipped values.
			mdnNCI60.setFloorCeiling(15f, 30000f);
			MatrixDataValuesFilter mdvfNCI60 = new MatrixDataValuesFilter(
				MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD, PatternDescriptorType.MAX_MIN_RATIO, 1.5f);			
			nci60=mdvfNCI60.filter(nci60);	
			standardize(nci60);
			return nci60;
		}

		case MYELOMA: { 			
			ExtendedDataMatrix rawData=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(getRoot()+ "expression/hsa/miRNA/matched/Myeloma/GSE17306-miRNA.txt", rawData, false, 
					MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
			ExtendedDataMatrix outData=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			outData.setConditionTitles(rawData.getConditionTitles());
			for (int i=0; i < rawData.sizeProbes(); i++) {
				String id=rawData.getProbeId(i);
				// Ids under 4 characters are skipped, so substring(0,3) below always has enough
				// characters.
				if (id.length()<4) continue;
				if (id.substring(0,3).equals("hsa")) {
					float[] prof=rawData.getDataRow(i);
					int nonZero=0;
					for (float v: prof)
						if (v!=0)
							nonZero++;
					// With 10 conditions a row needs at least 3 non-zero values; 2 gives 2 < 3.0
					// and the row is skipped.
					if (nonZero < 0.3f*prof.length) continue; //filter out rows with less than 30% non-zero values
					outData.addRow(id.toLowerCase(), id, prof);
				}
			}						
			return outData;
		}
		
		default: throw new IllegalStateException("Unknown dataset " + dataset);
		}
	}


	protected ExtendedDataMatrix combineData(ExtendedDataMatrix expMRNA, ExtendedDataMatrix expMIRNA) throws IOException {
		ExtendedDataMatrix combinedExp=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,"Combined mRNA miRNA");
		MatrixDataMerger mdm=new MatrixDataMerger();
		mdm.joinMatricesWithIdenticalConditions(expMIRNA,expMRNA, combinedExp);
		return combinedExp;
	}

	/**
	 * Joins the prediction types with ';', for example "A;B". The result is part of the prms file
	 * names, so the array order must match the order used when those files were written.
	 */
	public String generateString(MiRNAUtilities.PredictionType[] preds) {
		StringBuffer sb=new StringBuffer();
		for (int k=0; k < preds.length; k++) {
			if (k!=0)
				sb.append(';');
			sb.append(preds[k].toString());
		}
		return sb.toString();
	}

	//writes the physical interaction map edges as tab-delimited text
	public void writeInteractionMap() throws IOException {
		BufferedWriter bw=OutputUtilities.openOutput("prms/temp.txt");
		for (Interaction e: physicalIM.getEdges()) {
			Interactor n1=e.getSource();
			Interactor n2=e.getTarget();
			bw.write(n1.getIdentifier()+"\t"+n1.getSymbol()+"\t"+n2.getIdentifier()+"\t"+n2.getSymbol()+"\t"+e.getSources().toString()+"\n");
		}
		bw.close();
	}

	//project-dependent
	public ExtendedDataMatrix loadmRNAExpFile(DataSet dataset, float threshold) throws IOException {
		switch (dataset) {
		case SCD:
			return MiRNAUtilities.loadmRNAExpFile(threshold);
		case BRAIN: 
		{				
			ExtendedDataMatrix brain=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(getRoot()+"expression/mmu/miRNA/Brain/miRNA.txt", brain, true, 
					MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			return brain;					
		}	
		// These datasets return an empty matrix that only carries the miRNA condition titles. The
		// miRNA field must already be loaded, or this throws a NullPointerException.
		case LANDGRAF: case ABI_TISSUE: case NCI60: {
			ExtendedDataMatrix result=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			result.setConditionTitles(miRNA.getConditionTitles());
			return result; //no mRNA data is available
		}
		case LU: {
			ExtendedDataMatrix lu=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			ExtendedDataMatrix preMRNA=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(getRoot()+"expression/hsa/miRNA/LuRamaswamy/mRNA.txt", preMRNA, true,
					MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			Map<String,String> mRNAmap=TranslationUtilities.loadMapping(
					getRoot()+"conversion/hsa/Hu35KsubA68002Gene.txt"); //Affy IDs
			// This local shadows the mRNA field.
			ExtendedDataMatrix mRNA=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			mRNA.setConditionTitles(preMRNA.getConditionTitles());
			for (int k=0; k < preMRNA.sizeProbes(); k++) {
				// Each probe id must contain '/', and only the part after the first '/' is looked
				// up. An id without '/' throws ArrayIndexOutOfBoundsException, and probes missing
				// from the mapping are dropped.
				String probe=preMRNA.getProbeId(k).split("/")[1];
				String geneid=mRNAmap.get(probe);
				if (geneid!=null) {
					mRNA.addRow(geneid, probe, preMRNA.getDataRow(k));
				
				}
			}
			MatrixCollapsor collapsor=new MatrixCollapsor();
			// Rows are keyed by gene id, so several probes of one gene are merged here. The count
			// printed below is taken before this merge.
			lu=collapsor.collapse(mRNA, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE);
			System.out.println("mRNA data has "+mRNA.sizeProbes()+" genes");
			return lu;
		}

		case MYELOMA: {
			ExtendedDataMatrix preMRNA=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
			loadDataSimple(getRoot()+"expression/hsa/miRNA/matched/Myeloma/GSE17306-mRNA.txt", preMRNA, false, 
					MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
			preMRNA.obtainSymbols(StandardIdentifierConversions.getConversion(
					species, IdentifierType.AFFYMETRIX_HG_U133_PLUS_2, IdentifierType.ENTREZ_GENE));
			MatrixDataNormalizer mdn=new MatrixDataNormalizer(preMRNA);
			mdn.normalizePow(2.0);
			MatrixCollapsor collapse = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);
			return collapse.collapseBySymbol(preMRNA);
		}

		default: throw new IllegalStateException("Unknown dataset " + dataset);
		}
	}

	public void operate(DataSet dataset, MiRNAUtilities.PredictionType[] preds, boolean newCollapsed,
		String command, boolean withExtension, boolean loadRandom, int firstRandom, int lastRandom,
		float betaFoes, float lambda) throws IOException {	
		species=TaxonomyUniverse.getHuman();
		domain=loadHSADomain(species);	
		
		if (newCollapsed)
			prepareCollapsed(dataset, preds, 0.3f, 0.75f);

		// These binary files are read by dataset name and prediction string; prepareCollapsed
		// writes them when newCollapsed is true.
		targetIM=InteractionMap.readBinary("prms/"+dataset+"."+generateString(preds)+"_collapsedIM.bin");
		
		miRNA=new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);		
		readData("prms/"+dataset+"."+generateString(preds)+"_collapsedMIRNA.bin", miRNA);

		NonSymmetricSimilarityMatrix<String,String> randFoeMat = new NonSymmetricSimilarityMatrix<String,String>(
			new ArrayList<String>(), new ArrayList<String>());			
		
		randFoeMat.readBinary("prms/"+dataset+"."+generateString(preds)+"_collapsedRAND.bin");		
		NonSymmetricSimilarityMatrixWeightProvider provider=
			new NonSymmetricSimilarityMatrixWeightProvider(randFoeMat);
		
		physicalIM=readInteractionMap("hsaIM_050608.bin");
		physicalIM.obtainSymbols(domain);

		// miRNAs are first limited to nodes of targetIM, and targetIM is then limited to physical
		// or miRNA ids.
		miRNA=filterData(miRNA, targetIM.getIdentifiers());
		
		System.out.println(miRNA.sizeProbes()+" miRNA will be analyzed");
		System.out.println(physicalIM.sizeInteractors()+" targets will be analyzed");
		targetIM.retainInteractorsByIds(CollectionUtil.getUnion(physicalIM.getIdentifiers(), miRNA.getProbeIdsSet()), true);
		System.out.println("TargetIM contains " + targetIM.sizeInteractors());
		System.out.println("PhysicalIM contains " + physicalIM.sizeInteractors());

		// After this restriction every targetIM node is added to physicalIM, so both maps share
		// one node set. Reindexing has to follow the additions.
		physicalIM.retainInteractorsByIds(targetIM.getIdentifiers(), true);
		for (Interactor n: targetIM.getNodes())
			physicalIM.getOrAddInteractor(n.getIdentifier());
		physicalIM.reindexInteractors();

		// Only "new" and "load" are accepted; any other command throws.
		if (command.equals("new"))
			findModules(dataset, preds, (IdentifierBasedWeightsProvider)provider, withExtension, betaFoes, lambda);
		else if (command.equals("load"))
			load(dataset, preds, withExtension, loadRandom, firstRandom, lastRandom, betaFoes, lambda);
		else throw new IllegalStateException("Unknown command " + command);		
	}

	

	public void writeWebsite(MiRNAUtilities.PredictionType predType) throws IOException {
		applic=new SubsetAnalyzer(true);
		applic.loadSession("sessions/PRMs.MSB1.zip", new ProgressManager(false), true);
		species=applic.getSpecies();
		domain=(NCBIGeneDB)applic.getGeneDB();
		applic.getMainMatrixData();
		miRNA=applic.getMatrixData("miRNA correlations");
		// The series ranges meet at shared bounds up to 26, so the session's miRNA matrix has to
		// follow this condition layout.
		miRNA.setConditionSeries(0, 5, "ESC");
		miRNA.setConditionSeries(5, 10, "fNSC");
		miRNA.setConditionSeries(10, 14, "aNSC");
		miRNA.setConditionSeries(14, 16, "Glia");
		miRNA.setConditionSeries(16, 22, "Fib./MSC");
		miRNA.setConditionSeries(22, 24, "UVC");
		miRNA.setConditionSeries(24, 26, "Cancer");		
		
		paths=applic.getAnnotationDBs();
		initHumanAnnotations(domain);
		ModuleSet sm=applic.getSubsetManager(0);
		targetIM=applic.getInteractionMap();
		
		standardize(miRNA);			
		writeWebsiteKeggTable(sm);		
		System.out.println("Done preparing website!");		
	}

	public void writeWebsiteKeggTable(ModuleSet sm) throws IOException {
		// A TreeMap writes the pathways in sorted order. A module is listed under every KEGG
		// category it carries.
		Map<String, Set<Module>> a2m = new TreeMap<String, Set<Module>>();
		for (Module m : sm.getModules()) {			
			for (String a : m.getAnnotationData(
				paths.getDBIndex("KEGG Pathways")).getCategories())
				CollectionUtil.addToMultiMap(a, m, a2m);
		}
		BufferedWriter bw=OutputUtilities.openOutput("../html/prms/kegg.html");		
		bw.write("<TABLE BORDER=1>\n");
		for (String a : a2m.keySet()) {
			bw.write("<TR><TD>"+a+"</TD><TD>");
			for (Module m: a2m.get(a)) {
				String moduleName = m.getTitle();
				bw.write("<A HREF=\"http://prms.example/cgi-bin/prms/show_module.pl?MODULE="+
						moduleName+"\">"+
						"PRM "+moduleName+"</A> ");
			}		
			bw.write("</TD></TR>\n");
		}
		bw.write("</TABLE>");
		bw.close();
	}

	public void writeAllImagesFiles(ModuleSet sm) throws IOException {
		BufferedWriter bwNets=OutputUtilities.openOutput("../html/prms/all_nets.htm");
		BufferedWriter bwExpression=OutputUtilities.openOutput("../html/prms/all_exp.htm");
		bwNets.write("<HTML><BODY>\n");
		bwExpression.write("<HTML><BODY>\n");
		for (Module m: sm.getModules()) {
			bwNets.write("<H4>PRM "+m.getTitle()+"</H4>\n");
			// Image files are expected under modules/ and named by module title plus a fixed
			// suffix.
			bwNets.write("<IMG SRC=modules/"+m.getTitle()+"_graph.png BORDER=1>\n");
			bwExpression.write("<H4>PRM "+m.getTitle()+"</H4>\n");
			bwExpression.write("<IMG SRC=modules/"+m.getTitle()+"_mirna.png BORDER=1>\n");
		}
		bwNets.write("</BODY></HTML>");
		bwNets.close();
		bwExpression.write("</BODY></HTML>");
		bwExpression.close();

	}
}
