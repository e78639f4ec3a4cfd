package scripts.matisse;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.gui.display.SimpleMatrixDataViewer;
import edu.mitetix.compbio.gui.display.expTable.ColorRange;
import edu.mitetix.compbio.gui.display.expTable.GeneData;
import edu.mitetix.compbio.gui.display.expTable.GradientColorMethod;
import edu.mitetix.compbio.gui.display.expTable.MDVColorLookUpTable;
import edu.mitetix.compbio.gui.display.expTable.MDVInterface;
import edu.mitetix.compbio.gui.display.expTable.MatVecData;
import edu.mitetix.compbio.gui.display.expTable.MatrixDataViewer;
import edu.mitetix.compbio.gui.display.expTable.PropertyData;
import edu.mitetix.compbio.gui.display.expTable.SeriesData;
import edu.mitetix.compbio.gui.display.expTable.SimpleMDVInterface;
import edu.mitetix.compbio.interaction.EnrichmentData;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.util.FormattedDouble;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Vector;

import scripts.ScriptBase;

public class ConfidenceMatisse extends ScriptBase {
	GeneDB domain = null;
	Map<String, String> gene2ensp = null;
	ExtendedDataMatrix expData = null;


	public void saveExpressionImage(ExtendedDataMatrix expData,
			Module module, String filename) throws IOException {
		ExtendedDataMatrix expFiltered = filterData(expData, module.getNodeIdentifiersWithProperty("Nodes with data"));
		SeriesData serData = new SeriesData(0,0,expFiltered.sizeConditions());
		AbstractList<SeriesData> sers = new ArrayList<SeriesData>(); sers.add(serData);
		AbstractList<PropertyData> props = new ArrayList<PropertyData>();
		for (int k=0; k<expFiltered.sizeConditions(); k++)
			props.add(new PropertyData(expFiltered.getConditionTitle(k),k,k,expFiltered.getConditionTitle(k),null,serData));
		AbstractList<GeneData> genes = new ArrayList<GeneData>();
		for (int k=0; k<expFiltered.sizeProbes(); k++)
			genes.add(new GeneData(expFiltered.getProbeId(k),k,k,expFiltered.getSymbol(k),null));
		MDVColorLookUpTable col = new MDVColorLookUpTable();
		col.addGradientColor("Expression",SimpleMatrixDataViewer.DefaultColorType.EXPRESSION.getIndex(),-3.2f,3.2f,GradientColorMethod.YELLOW_BLUE);
		Vector<MatVecData> mat_data = new Vector<MatVecData>();	
		int rows = genes.size();
		int cols = props.size();
		for(int k=0; k<rows; k++){
			float[] prof = expFiltered.getDataRow(k);
			MatVecData vec_data = new MatVecData(k,props.size());
			for(int p=0; p<cols; p++){
				PropertyData prop = props.get(p);	
				// Property k was built with order index k, so column p reads condition p of the
				// filtered row.
				int condColumn = prop.getOrderInd();
				ColorRange colRange = col.getColorByType(SimpleMatrixDataViewer.DefaultColorType.EXPRESSION.getIndex());
				Color cell_color = Color.GRAY;
				float f = Float.NaN;				
				// Infinite or NaN values stay gray and are stored as NaN, so they never reach the
				// gradient.
				if(!Float.isInfinite(prof[condColumn]) && !Float.isNaN(prof[condColumn])){				
					f = prof[condColumn];
					cell_color = colRange.getColor(f);				
				}
				vec_data.setValue(p,f);
				vec_data.set(p,cell_color);
			}
			mat_data.add(vec_data);
		}
		MDVInterface mdvi = new SimpleMDVInterface(genes,props,sers,mat_data,new HashSet());
		MatrixDataViewer mdv = new MatrixDataViewer(mdvi,col,null);
		mdv.savePNGExternal(filename,1,1,1,1000,1000);
	}
	
	
	
	public void writeWebsite() throws IOException {
		String prefix = null;
		String osName = System.getProperty("os.name");
		// Any OS name other than exactly "Linux" or "Unix" gets the Windows-style prefix.
		if (osName.equals("Linux") || osName.equals("Unix"))
			prefix = "/home/user/html/cgi-bin/cezanne/";
		else prefix = "C:/user/cezanne/html/cezanne/";
		String prefix_images =  "../cezanne/html/modules/";
		initSTRINGNet();
		SubsetAnalyzer applic = new SubsetAnalyzer(true);
		applic.loadSession("sessions/blood2.zip",new ProgressManager(false),false);
		// domain must hold an NCBIGeneDB here, or the cast throws ClassCastException.
		AnnotationDBManager paths = initHumanAnnotations((NCBIGeneDB)domain);
		ModuleSet sm = applic.getSubsetManager("Joined");
		ModuleSet smMETA = applic.getSubsetManager("Meta modules");
		// Titles are set before the join, so meta modules enter the joined set as META-1, META-2
		// and so on, in their order in "Meta modules".
		for (int k=0; k<smMETA.size(); k++) ((Module)smMETA.getSubset(k)).setTitle("META-"+(k+1));
		sm.join(smMETA,"");
		// Enrichment runs after the join so the meta modules get annotation data as well.
		sm.computeEnrichments(paths,applic.getBGSet("Network ids"));
		BufferedWriter bwModules = OutputUtilities.openOutput(prefix+"modules.html");
		BufferedWriter  bw = OutputUtilities.openOutput(prefix+"modules.txt");
		BufferedWriter  bwGOBP = OutputUtilities.openOutput(prefix+"gobp.txt");
		BufferedWriter  bwGOCC = OutputUtilities.openOutput(prefix+"gocc.txt");
		BufferedWriter  bwMSigDB = OutputUtilities.openOutput(prefix+"msigdb.txt");
		BufferedWriter  bwEDGES = OutputUtilities.openOutput(prefix+"edges.txt");
		BufferedWriter bwASSOC = OutputUtilities.openOutput(prefix+"assoc.txt");
		BufferedWriter bwLookup = OutputUtilities.openOutput(prefix+"lookup.txt");
		BufferedWriter bwAnnotation = OutputUtilities.openOutput(prefix+"annotation.txt");

		for (String id : sm.getAllIdentifiers()) {
			GeneDBEntry gdbe = domain.getEntry(id);
			// Genes that domain does not know are left out of both the lookup and annotation
			// files.
			if (gdbe!=null) {
				bwLookup.write(gdbe.getIdentifier()+"\t");
				bwLookup.write(gdbe.getName());
				for (String alias : gdbe.getAliases()) {
					alias = alias.trim();
					// Aliases that are blank after trimming are skipped, so the line never gets an
					// empty ",".
					if (!alias.equals("")) bwLookup.write(","+alias);
				}
				bwLookup.write("\n");
				// When gene2ensp has no entry for id, string concatenation writes "null" in the
				// last column.
				bwAnnotation.write(gdbe.getIdentifier()+"\t"+gdbe.getName()+"\t"+gdbe.getDescription()+"\t"+
						gene2ensp.get(id)+"\n");
			}
		}
		bwLookup.close();
		bwAnnotation.close();

		Map<String,Integer> nameMap = new HashMap<String,Integer>();
		int count = 1;
		for (Module module : sm.getModules()) nameMap.put(module.getTitle(),count++);

		for (Module module : sm.getModules()) {
			String moduleName = module.getTitle();
			// The rename happens before the prefix checks below, so former BOROVECKI modules match
			// "HD" and get the "Boroveki05" matrix. Every output file also carries the renamed
			// title.
			moduleName = moduleName.replace("BOROVECKI", "HD");
			System.out.println(moduleName);
			bw.write(moduleName+"\t");
			bwModules.write("<TR><TD><A HREF=\"http://cezanne.example/cgi-bin/show_module.pl?" +
					"MODULE="+moduleName+"\">"+moduleName+"</TD></TR>");
			boolean first = true;
			for (String id : module.getNodeIdentifiers()) {
				if (!first) bw.write(',');
				bw.write(id);
				first = false;
			}
			bw.write("\n");
			// GO biological process uses the fixed index 0, while the other two sources are looked
			// up by name.
			EnrichmentData gobp = module.getAnnotationData(0);
			EnrichmentData gocc = module.getAnnotationData(paths.getDBIndex("GO cellular compartment"));
			EnrichmentData msigdb = module.getAnnotationData(paths.getDBIndex("GSEA curated"));
			// The last argument picks the link style in writeAnnotations: 1 for a GO BP term, 2
			// for a GO CC term, 3 for an MSigDB card.
			writeAnnotations(gobp,bwGOBP,module,domain,1);
			writeAnnotations(gocc,bwGOCC,module,domain,2);
			writeAnnotations(msigdb,bwMSigDB,module,domain,3);
			for (String attrib : module.getAttributeKeys()) {
				if (attrib.startsWith("Association with")) {
					float pval = Float.parseFloat(module.getAttribute(attrib).toString());
					// The threshold is inclusive, so a p-value of exactly 0.05 is written.
					if (pval<=0.05f) {
						// skip the "Association with " prefix
						String param = attrib.substring(17);
						bwASSOC.write(moduleName+"\t"+param+"$"+FormattedDouble.toHTML(pval)+"\n");
					}
				}
			}
			// Modules of 750 or more nodes get no heatmap.
			if (module.size()<750) {
				// This local hides the expData field. If several prefixes matched, the last match
				// would win. With no match, no image is written.
				ExtendedDataMatrix expData = null;
				if (moduleName.startsWith("PD")) expData=applic.getMatrixData("Parkinson blood");
				if (moduleName.startsWith("IMMUNE")) expData=applic.getMatrixData("ImmuneSubtypes");
				if (moduleName.startsWith("SOJIA")) expData=applic.getMatrixData("SoJIA");
				if (moduleName.startsWith("HIES")) expData=applic.getMatrixData("HIES");
				if (moduleName.startsWith("MALARIA")) expData=applic.getMatrixData("Malaria");
				if (moduleName.startsWith("ACUTE")) expData=applic.getMatrixData("AcuteInfection");
				if (moduleName.startsWith("HD")) expData=applic.getMatrixData("Boroveki05");
				if (moduleName.startsWith("PLASMALIPID")) expData=applic.getMatrixData("PlasmaLipids");
				if (moduleName.startsWith("CROHN")) expData=applic.getMatrixData("Crohn");
				if (moduleName.startsWith("DIABETES")) expData=applic.getMatrixData("Diabetes");
				if (moduleName.startsWith("HCV")) expData=applic.getMatrixData("HCV");
				if (expData!=null) {
					expData.sortBySymbol();
					saveExpressionImage(expData,module,prefix_images+moduleName+"_heatmap.png");
				}
				count++;
			}
		}
		bw.close();
		bwModules.close();
		bwGOBP.close();
		bwGOCC.close();
		bwMSigDB.close();
		bwEDGES.close();
		bwASSOC.close();
	}

	/**
	 * Writes one line per category: the module title, a tab, the category (linked for dbIndex 1 to
	 * 3), then |p-value| and the member genes by name. A gene falls back to its id when domain has
	 * no entry for it. An empty category list writes nothing.
	 */
	protected void writeAnnotations(EnrichmentData enrich, BufferedWriter bw,
			Module module, GeneDB domain, int dbIndex) throws IOException {
		float[] pvals = new float[enrich.getCategories().size()];
		String[] strs = new String[enrich.getCategories().size()];
		for (int k=0; k<enrich.getCategories().size(); k++) {
			strs[k] = module.getTitle()+"\t";
			String cat = (String)enrich.getCategory(k);
			switch(dbIndex) {
			case 1: {
				String id = _bpont.getTermByName(cat).getID();
				strs[k] += "<A HREF=\"http://amigo.geneontology.org/cgi-bin/amigo/term-details.cgi?term="+id+"\">" +
						cat + "</A>";
				break;
			}
			case 2: {
				String id = _ccont.getTermByName(cat).getID();
				strs[k] += "<A HREF=\"http://amigo.geneontology.org/cgi-bin/amigo/term-details.cgi?term="+id+"\">" +
						cat + "</A>";
				break;
			}
			case 3: {
				strs[k] += "<A HREF=\"http://www.broad.mit.edu/gsea/msigdb/cards/" +
						cat + "\">" + cat + "</A>";
				break;
			}
			default:
				strs[k] += cat;
			}
			strs[k] += "|"+FormattedDouble.toHTML(enrich.getPValue(k))+"|";
			boolean f = true;
			for (String id : enrich.getGeneIds(enrich.getCategory(k))) {
				if (!f) strs[k] += ",";
				GeneDBEntry vue = domain.getEntry(id);
				if (vue!=null) strs[k] += vue.getName();
				else strs[k] += id;
				f = false;
			}
			strs[k] += "\n";
			pvals[k] = (float)enrich.getPValue(k);
		}
		if (strs.length>0) {
			// Lines are written in the order of the ranks computed from the p-values, not in
			// category order.
			int[] ranks = VecCalc.sortWithRanks(pvals);
			for (int k=0; k<ranks.length; k++) bw.write(strs[ranks[k]]);
		}
	}
	
	/**
	 * Collects per-module rows from gobp.txt, gocc.txt, msigdb.txt and blood.txt, each read with a
	 * header, into joined_annots.txt. Each module gets one block, in joined order, with two
	 * columns per source.
	 */
	public void buildMergedEnrichmentTable(ModuleSet joined) throws IOException {
		Map<String,AbstractList<String[]>> gobp = new HashMap<String,AbstractList<String[]>>();
		Map<String,AbstractList<String[]>> gocc = new HashMap<String,AbstractList<String[]>>();
		Map<String,AbstractList<String[]>> msigdb = new HashMap<String,AbstractList<String[]>>();
		Map<String,AbstractList<String[]>> blood = new HashMap<String,AbstractList<String[]>>();
		for (Module module : joined.getModules()) {
			gobp.put(module.getTitle(),new ArrayList<String[]>());
			gocc.put(module.getTitle(),new ArrayList<String[]>());
			msigdb.put(module.getTitle(),new ArrayList<String[]>());
			blood.put(module.getTitle(),new ArrayList<String[]>());
		}
		Map<String,Integer> counts = new HashMap<String,Integer>();
		// Only columns 3 and 5 of each row are kept. The first column of every row must be the
		// title of a module in joined; otherwise get returns null and add throws.
		for (String[] row : OutputUtilities.readStringTable("gobp.txt",true)) gobp.get(row[0]).add(new String[]{row[3],row[5]});
		for (String[] row : OutputUtilities.readStringTable("gocc.txt",true)) gocc.get(row[0]).add(new String[]{row[3],row[5]});
		for (String[] row : OutputUtilities.readStringTable("msigdb.txt",true)) msigdb.get(row[0]).add(new String[]{row[3],row[5]});
		for (String[] row : OutputUtilities.readStringTable("blood.txt",true)) blood.get(row[0]).add(new String[]{row[3],row[5]});
		BufferedWriter bw = OutputUtilities.openOutput("joined_annots.txt");
		for (Module module : joined.getModules()) {
			bw.write(module.getTitle()+"\t"+module.size()+"\t"+module.sizeWithProperty("Nodes with data"));
			AbstractList<String[]> gobpList = gobp.get(module.getTitle());
			AbstractList<String[]> goccList = gocc.get(module.getTitle());
			AbstractList<String[]> msigdbList = msigdb.get(module.getTitle());
			AbstractList<String[]> bloodList = blood.get(module.getTitle());
			int maxAnnots = VecCalc.getMax(new int[]{gobpList.size(),goccList.size(),msigdbList.size(),bloodList.size()});
			bw.write(gobpList.isEmpty() ? "\t\t" : "\t"+gobpList.get(0)[0]+"\t"+gobpList.get(0)[1]);
			bw.write(goccList.isEmpty() ? "\t\t" : "\t"+goccList.get(0)[0]+"\t"+goccList.get(0)[1]);
			bw.write(msigdbList.isEmpty() ? "\t\t" : "\t"+msigdbList.get(0)[0]+"\t"+msigdbList.get(0)[1]);
			bw.write(bloodList.isEmpty() ? "\t\t" : "\t"+bloodList.get(0)[0]+"\t"+bloodList.get(0)[1]); bw.write("\n");
			// Continuation rows start with two tabs. Together with each entry's own leading tab,
			// this leaves the title, size and data-size columns empty, so entries line up under
			// the first row. For example, four GO BP terms and one entry in each other source give
			// one full row plus three rows with empty pairs for the shorter sources.
			for (int k=1; k<maxAnnots; k++) {
				bw.write("\t\t");
				bw.write(gobpList.size()<=k ? "\t\t" : "\t"+gobpList.get(k)[0]+"\t"+gobpList.get(k)[1]);
				bw.write(goccList.size()<=k ? "\t\t" : "\t"+goccList.get(k)[0]+"\t"+goccList.get(k)[1]);
				bw.write(msigdbList.size()<=k ? "\t\t" : "\t"+msigdbList.get(k)[0]+"\t"+msigdbList.get(k)[1]);
				bw.write(bloodList.size()<=k ? "\t\t" : "\t"+bloodList.get(k)[0]+"\t"+bloodList.get(k)[1]); bw.write("\n");
			}
		}
		bw.close();
	}
	
	/**
	 * Writes joined_assocs.txt with each module's associations at p <= 0.05, one per row.
	 * Continuation rows leave the title and size columns empty.
	 */
	public void buildMergedAssociationTable(ModuleSet joined) throws IOException {
		Map<String,AbstractList<String[]>> assocs = new HashMap<String,AbstractList<String[]>>();
		for (Module module : joined.getModules()) {
			assocs.put(module.getTitle(),new ArrayList<String[]>());
			for (String attrib : module.getAttributeKeys()) {
				if (attrib.startsWith("Association with")) {
					float pval = Float.parseFloat(module.getAttribute(attrib).toString());
					if (pval<=0.05f) {
						// skip the "Association with " prefix
						String param = attrib.substring(17);
						// The p-value is written raw via String.valueOf, unlike the HTML
						// formatting used in writeWebsite.
						assocs.get(module.getTitle()).add(new String[]{param,String.valueOf(pval)});
					}
				}
			}
		}
		BufferedWriter bw = OutputUtilities.openOutput("joined_assocs.txt");
		for (Module module : joined.getModules()) {
			AbstractList<String[]> assocList = assocs.get(module.getTitle());
			// Modules with no association at p <= 0.05 get no line at all.
			if (assocList.isEmpty()) continue;
			bw.write(module.getTitle()+"\t"+module.size()+"\t"+module.sizeWithProperty("Nodes with data"));
			bw.write(assocList.isEmpty() ? "\t\t" : "\t"+assocList.get(0)[0]+"\t"+assocList.get(0)[1]);
			bw.write("\n");
			for (int k=1; k<assocList.size(); k++) {
				bw.write("\t\t"); bw.write("\t"+assocList.get(k)[0]+"\t"+assocList.get(k)[1]); bw.write("\n");
			}
		}
		bw.close();
	}
}
