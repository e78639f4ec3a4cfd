package scripts.mirna;

import edu.mitetix.compbio.algorithm.SimilarityHierarchical;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.MatrixDataFilter;
import edu.mitetix.compbio.expression.algo.CorrelationType;
import edu.mitetix.compbio.expression.algo.SimpleCorrelationAnalysis;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.InteractionPerspectiveView;
import edu.mitetix.compbio.interaction.view.LayoutManager;
import edu.mitetix.compbio.interaction.view.graph.InteractionEdgePainter;
import edu.mitetix.compbio.interaction.view.graph.InteractorNameNodePainter;
import edu.mitetix.compbio.interaction.view.richgraph.ExtendedInteractionColorHandler;
import edu.mitetix.compbio.interaction.view.richgraph.ExtendedInteractorColorHandler;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.med.graph.Edge;
import edu.mitetix.compbio.med.graph.GraphCanvas;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.med.layout.SpringsAndGravityWithClasses;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.pathway.EnrichmentResult;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.FormattedDouble;
import edu.mitetix.compbio.util.OutputUtilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;

/**
 * Builds the PRM website files from a ModuleSet. The fields domain, miRNA, targetIM, applic and
 * paths are used directly by these methods, so they must be set before they are called. miRNA may
 * be null only in writeWebsite.
 */
public class MiRNAMatisse extends ScriptBase
{
    NCBIGeneDB domain = null;
    ExtendedDataMatrix miRNA = null;
    ExtendedDataMatrix mRNA = null;
    InteractionMap targetIM = null;
    SubsetAnalyzer applic = null;
    AnnotationDBManager paths = null;
    
    /**
     * Writes table.html with seven "Group" columns and one "Other" column, each made of a module
     * link, its miRNA count (Optimized0) and its target count (Optimized1).
     */
    public void prepareWebsiteMainTable(ModuleSet sm, MiRNAUtilities.PredictionType pred, ExtendedDataMatrix combinedExp) throws IOException
    {
    	String prefix = "../html/prms/";

        mRNA = applic.getMainMatrixData();
    	// The grouping below reads the "Expression cluster" attribute of every module, so that
    	// attribute must be present after this call.
    	annotateExpressionCategories(sm, pred, combinedExp);
    	BufferedWriter bw = OutputUtilities.openOutput(prefix + "table.html");
    	bw.write("<TABLE BORDER=1>");
    	
    	AbstractList<Module>[] gModules = new AbstractList[8];
    	AbstractList<Module> otherModules = new ArrayList<Module>();
    	for (int g = 1; g < 8; g++)
    	{
    		bw.write("<TH ALIGN=LEFT BGCOLOR=\"#b4ae70\" WIDTH=60>Group " + g + "</TH>");
    		bw.write("<TH ALIGN=LEFT BGCOLOR=\"#b4ae70\" WIDTH=30>miRNA</TH>");
    		bw.write("<TH ALIGN=LEFT BGCOLOR=\"#b4ae70\" WIDTH=30>Tars</TH>");
    		gModules[g] = new ArrayList<Module>();
    	}
		bw.write("<TH ALIGN=LEFT BGCOLOR=\"#b4ae70\" WIDTH=60>Other</TH>");
		bw.write("<TH ALIGN=LEFT BGCOLOR=\"#b4ae70\" WIDTH=30>miRNA</TH>");
		bw.write("<TH ALIGN=LEFT BGCOLOR=\"#b4ae70\" WIDTH=30>Tars</TH>");

		int count = 0;
    	
    	for (Module is : sm.getModules())
    	{
    		// "-" marks a module that belongs to no expression group and goes to the Other column.
    		String cat = is.getAttribute("Expression cluster").toString();
    		if (cat.equals("-"))
    		{
    			otherModules.add(is);
    			continue;
    		}
    		int ind = Integer.parseInt(cat);
    		// The attribute must parse to 1..7. Slot 0 of gModules is never filled and indexes
    		// above 7 are outside the array, so any other number throws.
    		gModules[ind].add(is);
    	}
    	
    	// One table row per rank, until no column has a module left
    	while (true)
    	{
    		boolean found = false;
    		bw.write("<TR>");
    		for (int g = 1; g < 8; g++)
    		{
    			// Row count shows each group's count-th module, or three empty cells once that
    			// group has run out. The loop closes the first row in which no column had a module
    			// and then stops, so that row is still written.
    			if (gModules[g].size() <= count)
    			{
    				bw.write("<TD></TD><TD></TD><TD></TD>");
    			}
    			else
    			{
    				Module is = gModules[g].get(count);
    				bw.write("<TD ALIGN=LEFT BGCOLOR=\"#fdf382\"><FONT SIZE=-2><A HREF=\"http://prms.example/cgi-bin/cgiwrap/webuser/prms/show_module.pl?MODULE=" + is + "\">" +
    						"PRM " + is + "</A></TD><TD ALIGN=LEFT BGCOLOR=\"#fdf382\"><FONT SIZE=-2>" + is.getNodesWithProperty("Optimized0").size() + "</A></TD>" +
    						"<TD ALIGN=LEFT BGCOLOR=\"#fdf382\"><FONT SIZE=-2>" + is.getNodesWithProperty("Optimized1").size() + "</A></TD>");
    				found = true;
    			}
    		}

    		if (otherModules.size() <= count)
    		{
    			bw.write("<TD></TD><TD></TD><TD></TD>");
    		}
    		else
    		{
    			Module is = otherModules.get(count);
				bw.write("<TD ALIGN=LEFT BGCOLOR=\"#fdf382\"><FONT SIZE=-2><A HREF=\"http://prms.example/cgi-bin/cgiwrap/webuser/prms/show_module.pl?MODULE=" + is + "\">" +
						"PRM " + is + "</A></TD><TD ALIGN=LEFT BGCOLOR=\"#fdf382\"><FONT SIZE=-2>" + is.getNodesWithProperty("Optimized0").size() + "</A></TD>" +
						"<TD ALIGN=LEFT BGCOLOR=\"#fdf382\"><FONT SIZE=-2>" + is.getNodesWithProperty("Optimized1").size() + "</A></TD>");
    			found = true;
    		}

    		bw.write("</TR>\n");
    		if (!found) break;
    		count++;
    	}
    	
    	bw.write("</TABLE>");
    	bw.close();
    }
        
    public void writeWebsite(ModuleSet sm) throws IOException
    {
    	String prefix = null;
    	String osName = System.getProperty("os.name");
    	// The output directory depends on the operating system. Only "Linux" and "Unix" select the
    	// Unix path, and every other name uses the W: drive.
    	if ((osName.equals("Linux")) || (osName.equals("Unix")))
    	{
    		prefix = "/home/webuser/html/cgi-bin/prms/";
    	}
    	else
    	{
    		prefix = "W:/html/cgi-bin/prms/";
    	}

    	String prefix_images = "../html/prms/modules/";
    	
    	BufferedWriter bwModules = OutputUtilities.openOutput(prefix + "modules.html");
    	BufferedWriter bw = OutputUtilities.openOutput(prefix + "modules.txt");
    	BufferedWriter bwMiRNA = OutputUtilities.openOutput(prefix + "miRNA.txt");
    	BufferedWriter bwTargets = OutputUtilities.openOutput(prefix + "targets.txt");    	
    	BufferedWriter bwGOBP = OutputUtilities.openOutput(prefix + "gobp.txt");    	
    	BufferedWriter bwKEGG = OutputUtilities.openOutput(prefix + "kegg.txt");    	
    	BufferedWriter bwMIREDGES = OutputUtilities.openOutput(prefix + "mirEdges.txt");    	
    	BufferedWriter bwTARGETEDGES = OutputUtilities.openOutput(prefix + "targetEdges.txt");    	
    	BufferedWriter bwLookup = OutputUtilities.openOutput(prefix + "lookup.txt");
		BufferedWriter bwAnnotation = OutputUtilities.openOutput(prefix + "annotation.txt");
    	
    	for (String id : sm.getAllIdentifiers())
    	{
    		GeneDBEntry gdbe = domain.getEntry(id);
    		
    		if (gdbe != null)
    		{
    			bwLookup.write(gdbe.getIdentifier() + "\t");
    			bwLookup.write(gdbe.getName());
    			for (String alias : gdbe.getAliases())
    			{
    				alias = alias.trim();
    				// Blank aliases are skipped so no empty entries follow a comma.
    				if (alias.equals("")) continue;
    				bwLookup.write("," + alias);
    			}
    			bwLookup.write("\n");
    				
    			bwAnnotation.write(gdbe.getIdentifier() + "\t" + gdbe.getName() + "\t" + gdbe.getDescription() + "\n");
    		}
    		else
    		{
    			// An identifier missing from the gene DB is written as its own name, so every
    			// lookup line still has two tab-separated columns.
    			bwLookup.write(id + "\t" + id + "\n");
    		}
    	}
    	bwLookup.close();
    	bwAnnotation.close();
    	
    	Map<String, String> kegg2number = TranslationUtilities.loadMapping(getRoot() + "annotation/KEGG/map_title.tab", "\t", 2, 1);
    	
    	for (Module is : sm.getModules())
    	{
    		String moduleName = is.getTitle();
    		
    		System.out.println(moduleName);
    				
    		bw.write(moduleName + "\t");
    		bwMiRNA.write(moduleName + "\t");
        	bwTargets.write(moduleName + "\t");
        	bwModules.write("<TR><TD><A HREF=\"http://prms.example/cgi-bin/cgiwrap/webuser/prms/show_module.pl?MODULE=" + moduleName + "\">" +
        			moduleName + "</TD></TR>");
    		
    		boolean first = true;
    		Set<String> mirs = is.getNodeIdentifiersWithProperty("Optimized0");
    		// The TreeSet gives a sorted, repeatable order in every output file.
    		for (String id : new TreeSet<String>(mirs))
    		{
    			if (!first)
    			{
    				bwMiRNA.write(',');
    				bw.write(",");
    			}
    			// The miRNA page links each ';'-separated name separately, but modules.txt keeps
    			// the joined identifier.
    			for (String mir : id.split(";"))
    			{
    				bwMiRNA.write("<A HREF=\"http://microrna.sanger.ac.uk/cgi-bin/sequences/mirna_entry.pl?acc=" + mir + "\">" + mir + "</A> ");
    			}
    			bw.write(id);
    			
    			first = false;
    		}
    		
    		bwMiRNA.write("\n");
    		
       		first = false;
       		Set<String> targets = is.getNodeIdentifiersWithProperty("Optimized1");
       		for (String id : new TreeSet<String>(targets))
       		{
       			if (!first)
       				bwTargets.write(',');
       			// A comma is written before every target in modules.txt, so the targets continue
       			// the miRNA list on the same line.
       			bw.write(",");
       			bwTargets.write(id);
       			bw.write(id);
       			
                first = false;
       		}
    		
       		bwTargets.write("\n");
       		bw.write("\n");

			EnrichmentResult gobp, kegg;

			// Annotation index 0 is written as GO terms, and KEGG is found by its database name.
			gobp = is.getAnnotationData(0);
			kegg = is.getAnnotationData(paths.getDBIndex("KEGG Pathways"));
			
			writeAnnotations(gobp, bwGOBP, is, domain, 1, null);
			writeAnnotations(kegg, bwKEGG, is, domain, 2, kegg2number);

    	    if (miRNA != null)
    	    {
    	    	// Sorting by symbol before each image fixes the row order of every module's miRNA
    	    	// picture.
    	    	miRNA.sortBySymbol();
    	    	saveExpressionImage(miRNA, is, prefix_images + moduleName + "_mirna.png");
    	    }

    	    InteractionPerspectiveView ipv = new InteractionPerspectiveView(moduleName, targetIM, is);
    	    SpringsAndGravityWithClasses sag = new SpringsAndGravityWithClasses(null);
			sag.setGraphModel(ipv);
			LayoutManager.spreadGraph(ipv);
			sag.executeOffline(0.5f, 1000);

			is.getGraphics();
			// Scratch image, only used to measure label widths
			Graphics2D g = (Graphics2D) 
			(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB)).getGraphics();
			Font f = new Font("Arial", Font.PLAIN, 10);
			FontMetrics myFontMetrics = g.getFontMetrics(f);
	      
			int maxX = 0;
			int maxY = 0;
			int minX = Integer.MAX_VALUE;
			int minY = Integer.MAX_VALUE;
			
			for (Node n : ipv.getNodes())
			{
				// The horizontal bounds reach past each node by its label width plus 5 px on both
				// sides, so names are not clipped. Vertical bounds use only the node centres.
				int width = 5 + myFontMetrics.stringWidth(n.getName());
				minX = Math.min(minX, n.getLocation().x - width);
	            minY = Math.min(minY, n.getLocation().y);	            
	            maxX = Math.max(maxX, n.getLocation().x + width);
	            maxY = Math.max(maxY, n.getLocation().y);	            
			}
          
			for (Node n : ipv.getNodes())
			{
	            // Shift every node so the leftmost label edge and the topmost node sit 20 px from
	            // the origin. Example: minX = -30 and maxX = 170 move nodes right by 50, and the
	            // PNG is (170 - -30) + 40 = 240 px wide, which leaves a 20 px margin on both
	            // sides.
	            n.setLocation(new Point(n.getLocation().x - minX + 20, n.getLocation().y - minY + 20));
			}

			maxX -= minX;
			maxY -= minY;

    	    GraphCanvas gc = new GraphCanvas(ipv);
			ExtendedInteractorColorHandler eich = new ExtendedInteractorColorHandler(is, ipv);
			eich.setHighlightedProperty("Optimized0", new Color(255, 255, 220));
			gc.setNodePainter(new InteractorNameNodePainter(eich, domain));
			gc.setEdgePainter(new InteractionEdgePainter(new ExtendedInteractionColorHandler(is)));
			gc.savePNGExternal(prefix_images + moduleName + "_graph.png", 1, 0, 0, maxX + 40, maxY + 40);
			
            for (Edge edge : ipv.getEdges())
            {
                Interaction e1 = (Interaction) edge.getUserData();
                String id1 = e1.getSource().getIdentifier();
                String id2 = e1.getTarget().getIdentifier();
                // The drawn edge's endpoints are looked up again in targetIM, because the source
                // and PMID lists are read from that interaction.
                Interaction e2 = targetIM.getInteraction(id1, id2);
                
                String name1 = e1.getSource().getSymbol();
                String name2 = e1.getTarget().getSymbol();
                
                // A miRNA node identifier can join several names with ';', and each name gets its
                // own TargetScan link.
                if (mirs.contains(id1))
                {
                	StringBuffer sb = new StringBuffer();
                	for (String mir : id1.split(";"))
                	{
                		sb.append("<A HREF=" + "http://www.targetscan.org/cgi-bin/targetscan/vert_42/targetscan.cgi?species=Human&gid=&mir_c=&mir_sc=&mir_nc=&mirg=" + mir + ">" + mir + "</A>;");
                	}
                	name1 = sb.toString();
                }
                
                if (mirs.contains(id2))
                {
                	StringBuffer sb = new StringBuffer();
                	for (String mir : id2.split(";"))
                	{
                		sb.append("<A HREF=" + "http://www.targetscan.org/cgi-bin/targetscan/vert_42/targetscan.cgi?species=Human&gid=&mir_c=&mir_sc=&mir_nc=&mirg=" + mir + ">" + mir + "</A>;");
                	}
                	name2 = sb.toString();
                }
                
                StringBuffer sbDBs = new StringBuffer();
                StringBuffer sbPMIDs = new StringBuffer();
                for (InteractionSource source : e2.getSources())
                {
                	if (sbDBs.length() > 0)
                		sbDBs.append(",");
                	sbDBs.append(source.getSource());
                	
                	// PMIDs that are empty or "-" are left out, so the PMID field can be empty
                	// even when sources exist.
                	if ((!source.getPMID().equals("")) && (!source.getPMID().equals("-")))
                	{
                    	if (sbPMIDs.length() > 0)
                    		sbPMIDs.append(",");
                    	sbPMIDs.append("<A HREF=http://www.ncbi.nlm.nih.gov/pubmed/" + source.getPMID() + ">" + source.getPMID() + "</A>");	
                	}
                }
                
                String line = name1 + "^" + name2 + "^" + sbDBs.toString() + "^" + sbPMIDs.toString();
                
                // Edges with a miRNA at either end go to mirEdges.txt and all others to
                // targetEdges.txt. Fields are separated by '^'.
                if (mirs.contains(id1) || mirs.contains(id2))
                	bwMIREDGES.write(moduleName + "\t" + line + "\n");
                else
                	bwTARGETEDGES.write(moduleName + "\t" + line + "\n");
            }
    	}
    	bw.close();
    	bwMiRNA.close();
    	bwTargets.close();
    	bwModules.close();
    	bwGOBP.close();
    	bwKEGG.close();
    	bwMIREDGES.close();
    	bwTARGETEDGES.close();
    }
    
	/**
	 * Writes one line per enriched category: module title, tab, link, |p-value|, then
	 * comma-separated gene names. ind selects the link type: 1 is a GO term, 2 is a KEGG pathway,
	 * and any other value writes plain text.
	 */
	protected void writeAnnotations(EnrichmentResult enrich, BufferedWriter bw, Module is, GeneDB domain, int ind, Map<String, String> keggMap) throws IOException 
	{
		float[] pvals = new float[enrich.getCategories().size()];
		String[] strs = new String[enrich.getCategories().size()];

		for (int k = 0; k < enrich.getCategories().size(); k++) 
		{
			strs[k] = is.getTitle() + "\t"; 
			String cat = enrich.getCategory(k);
			
			switch (ind)
			{
			case 1:
				String id = _bpont.getTermByName(cat).getID();
				strs[k] += "<A HREF=\"http://amigo.geneontology.org/cgi-bin/amigo/term-details.cgi?term="
						+ id + "\">" + cat + "</A>";
				break;
				
			case 2:
				// For ind 2 keggMap must be non-null, and an unmapped category puts "null" into
				// the link.
				strs[k] += "<A HREF=\"http://www.genome.jp/dbget-bin/show_pathway?hsa"
						+ keggMap.get(cat) + "\">" + cat + "</A>";
				break;
				
			default:
				strs[k] += cat;
			}
			
			strs[k] += "|" + FormattedDouble.toHTML(enrich.getPValue(k)) + "|";

			boolean f = true;
			for (String id : enrich.getGeneIds(enrich.getCategory(k))) 
			{
				if (!f) 
				{
					strs[k] += ",";
				}
				// Genes unknown to the DB are written by their raw identifier.
				GeneDBEntry vue = domain.getEntry(id);
				if (vue != null) 
				{
					strs[k] += vue.getName();
				} 
				else 
				{
					strs[k] += id;
				}
				f = false;
			}
			strs[k] += "\n";
			pvals[k] = (float) enrich.getPValue(k);
		}

		if (strs.length > 0) 
		{
			// Categories are written in the order sortWithRanks gives for their p-values, not in
			// enrichment order. An empty result writes nothing.
			int[] ranks = VecCalc.sortWithRanks(pvals);
			for (int k = 0; k < ranks.length; k++) 
			{
				bw.write(strs[ranks[k]]);
			}
		}
	}
	
	/**
	 * Averages each module's miRNA profiles, orders the PRMs by hierarchical clustering of
	 * dot-product similarity, and writes the heat map together with matching image-map areas.
	 */
	public void generateAveragePRMExpressionMatrix(ModuleSet sm, MiRNAUtilities.PredictionType predType) throws IOException
	{
		ExtendedDataMatrix prmMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		MatrixDataAnalyzer mda = new MatrixDataAnalyzer(miRNA);
		
		prmMat.setConditionTitles(miRNA.getConditionTitles());
		prmMat.setConditionSeries(miRNA.getConditionSeries());
		
		InteractionMap dummyIM = new InteractionMap("-");
		Module dummyM = new Module(dummyIM);
		
		for (Module m : sm.getModules())
		{
			Set<String> mirs = m.getNodeIdentifiersWithProperty("Optimized0");		
			// Each row is the average profile of the module's miRNA (Optimized0) nodes. Row names
			// are "PRM " plus the title, which matches the dummy nodes below.
			prmMat.addRow("PRM " + m.getTitle(), "", mda.getAverageProfile(mirs));	
			// The dummy module lists every PRM row as "Nodes with data", so saveExpressionImage
			// draws the whole averaged matrix.
			dummyM.addNode(dummyIM.getOrAddInteractor("PRM " + m.getTitle()), "Nodes with data");
		}
		
		SimpleCorrelationAnalysis sca = new SimpleCorrelationAnalysis(prmMat, CorrelationType.DOT_PRODUCT);
		SimilarityMatrix<String> corrMat = sca.getSimilarityMatrix(prmMat.getProbeIds());
		SimilarityHierarchical simHier = new SimilarityHierarchical(corrMat, 2);
		simHier.operate();
		int[] order = simHier.getLeafsOrder();
		
		ExtendedDataMatrix outMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
		MatrixDataFilter mdf = new MatrixDataFilter();
		mdf.reorderProbes(prmMat, outMat, order);
		
		BufferedWriter bw = OutputUtilities.openOutput("../html/prms/areas.txt");
		
		for (int i = 0; i < order.length; i++)
		{
			// This assumes getSubset(i) is the module whose row was added i-th in the loop above,
			// so the clustered leaf order maps back to the right module.
			Module m = (Module) sm.getSubset(order[i]);
			String module = m.getTitle();
			// Row i of PRMexp.png is assumed to span y = 150 + 11i to 160 + 11i across x 0..400.
			// For example, i = 2 maps to 172..182, so the image layout and these numbers must
			// change together.
			bw.write("<AREA HREF=\"http://prms.example/cgi-bin/cgiwrap/webuser/prms/show_module.pl?MODULE=" + module + "\" SHAPE=RECT COORDS=\"0," +
					(150 + i * 11)	+	"," + (400) + "," + (160 + i * 11) + "\">\n");
		}
		
		bw.close();
		
		saveExpressionImage(outMat, dummyM, "../html/prms/PRMexp.png");
	}

}
