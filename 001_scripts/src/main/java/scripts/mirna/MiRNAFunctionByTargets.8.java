package scripts.mirna;
import edu.mitetix.compbio.annot.OboParser;
import edu.mitetix.compbio.annot.OntologyDAG;
import edu.mitetix.compbio.annot.OntologyTerm;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataAnalyzer;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.math.ListCalc;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationSet;
import edu.mitetix.compbio.pathway.DefaultAnnotationDBLoader;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import scripts.ScriptBase;

public class MiRNAFunctionByTargets extends ScriptBase {

    public enum AnnotationDatabase {
        KEGG,
        GOBP,
        GOSLIM,
        HISTONE,
        TF,        
        CELL_CYCLE,
        SCM_CLUSTER,
        SCD_CLUSTER,        
        TISSUE_CLUSTER,
        TEL_SETS,
        EIF2B_SETS, 
        MIRBENCH,
        TISSUES,
        PPM1A,
        NF1,
        FLY_SETS,
        WORM_SETS,
        PINK1_CLICK,
        PINK1_TTEST_001,
        PINK1_TTEST_005,
        EAR_SETS
    }
    
    /**
     * Loads miRNA expression and its clusters, collapses probes to one averaged profile per
     * symbol, standardizes, and defines miRNA family groups. The groups are then tested against
     * extra standardized datasets in a viewer. Only SCD_CLUSTER and TISSUE_CLUSTER load any data.
     */
    public void prepareMiRNAExpressionMatrix(AnnotationDatabase annot) throws IOException{
        Species species=TaxonomyUniverse.getHuman();
        GeneDB domain = getDomain(species);
        ModuleSet clusters = new ModuleSet("Clusters");
        ExtendedDataMatrix[] datas = null;
        ExtendedDataMatrix miRNA;
        InteractionMap im = new InteractionMap("-");
        
        switch(annot){
            case SCD_CLUSTER:
                datas = loadExpressionData();
                clusters.readClick("mirfunc/scd.click.txt", im);
                break;
            case TISSUE_CLUSTER:
                datas = loadTissueExpression();
                clusters.readClick("mirfunc/tissues.click.txt", im);
                break;
            default:
                break;
        }     
        miRNA = datas[0];
        MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
        // Collapsing comes before standardizing, so each symbol is scaled as one averaged profile.
        miRNA=collapsor.collapseBySymbol(miRNA);
        standardize(miRNA);
        new MatrixDataAnalyzer(miRNA);            
        ModuleSet groups = new ModuleSet("Avs");
        String[] mir200 = {"hsa-miR-200a","hsa-miR-200b","hsa-miR-200c","hsa-miR-200a","hsa-miR-141","hsa-miR-429"};
        groups.addModule(new Module("mir-200", im, im.getOrAddInteractors(Arrays.asList(mir200))));
        String[] mir9 = {"hsa-miR-9"};
        groups.addModule(new Module("mir-9", im, im.getOrAddInteractors(Arrays.asList(mir9))));
        String[] mir124 = {"hsa-miR-124a"};
        groups.addModule(new Module("mir-124", im, im.getOrAddInteractors(Arrays.asList(mir124))));
        String[] mir148 = {"hsa-miR-148a", "hsa-miR-148b","hsa-miR-152"};
        groups.addModule(new Module("mir-148", im, im.getOrAddInteractors(Arrays.asList(mir148))));
        String[] mir29 = {"hsa-miR-29a", "hsa-miR-29b","hsa-miR-29c"};
        groups.addModule(new Module("mir-29", im, im.getOrAddInteractors(Arrays.asList(mir29))));
        String[] let7 = {"hsa-let-7a","hsa-let-7b","hsa-let-7c","hsa-let-7d","hsa-let-7e","hsa-let-7f","hsa-let-7g","hsa-let-7i"};
        groups.addModule(new Module("let-7", im, im.getOrAddInteractors(Arrays.asList(let7))));
        String[] mir17 = {"hsa-miR-17-5p", "hsa-miR-106a", "hsa-miR-106b", "hsa-miR-20a","hsa-miR-20b","hsa-miR-519d","hsa-miR-93"};
        groups.addModule(new Module("mir-17", im, im.getOrAddInteractors(Arrays.asList(mir17))));
        String[] mir125 = {"hsa-miR-125a", "hsa-miR-125b"};
        groups.addModule(new Module("mir-125", im, im.getOrAddInteractors(Arrays.asList(mir125))));
        String[] mir106 = {"hsa-miR-302", "hsa-miR-372", "hsa-miR-373", "hsa-miR-520astar","hsa-miR-518cstar","hsa-miR-520dstar","hsa-miR-520e"};
        groups.addModule(new Module("mir-106", im, im.getOrAddInteractors(Arrays.asList(mir106))));
        String[] mir145 = {"hsa-miR-143", "hsa-miR-145"};
        groups.addModule(new Module("mir-145", im, im.getOrAddInteractors(Arrays.asList(mir145))));
        String[] mir135 = {"hsa-miR-135a","hsa-miR-135b"};
        groups.addModule(new Module("mir-135", im, im.getOrAddInteractors(Arrays.asList(mir135))));
        String[] mir181 = {"hsa-miR-181c","hsa-miR-181d","hsa-miR-23a","hsa-miR-24","hsa-miR-27a"};
        groups.addModule(new Module("mir-181", im, im.getOrAddInteractors(Arrays.asList(mir181))));
        // This family is given as one comma-separated list and split into names.
        String s134 = "hsa-mir-134,hsa-mir-154,hsa-mir-299,hsa-mir-300,hsa-mir-323,hsa-mir-329,hsa-mir-329,hsa-mir-369,hsa-mir-376a,hsa-mir-376a,hsa-mir-376b,hsa-mir-376c,hsa-mir-377,hsa-mir-379,hsa-mir-380,hsa-mir-381,hsa-mir-382,hsa-mir-409,hsa-mir-410,hsa-mir-411,hsa-mir-412,hsa-mir-453,hsa-mir-485,hsa-mir-487a,hsa-mir-487b,hsa-mir-494,hsa-mir-495,hsa-mir-496,hsa-mir-539,hsa-mir-541,hsa-mir-543,hsa-mir-544,hsa-mir-654,hsa-mir-655,hsa-mir-656,hsa-mir-668,hsa-mir-758,hsa-mir-889";
        String[] mir134 = s134.split(",");
        groups.addModule(new Module("mir-134", im, im.getOrAddInteractors(Arrays.asList(mir134))));
        String[] mir544 = {"hsa-miR-544","hsa-miR-499"};
        groups.addModule(new Module("mir-544", im, im.getOrAddInteractors(Arrays.asList(mir544))));
        // The background is taken from the collapsed matrix, so it holds symbols rather than raw
        // probe ids.
        Set<String> bgSet = miRNA.getProbeIdsSet();
        SubsetAnalyzer applic = new SubsetAnalyzer(new ModuleSet[]{groups}, im, miRNA, species, domain, null, null, null, bgSet);
        
        ExtendedDataMatrix landgrapg;
        landgrapg = MiRNAUtilities.loadmiRNAExpFile(getRoot()+"expression/hsa/miRNA/Landgraf07/hsa_counts_filtered.txt", 0, 0f, false, true);
        landgrapg.setName("Landgraph07 - standardized");
        standardize(landgrapg);        
        applic.addMatrixData(landgrapg);    
        
        
        ExtendedDataMatrix tissueData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Tissue ABI data");
        loadDataSimple(getRoot()+"expression/hsa/miRNA/ABI/copy_numbers_filtered.txt", tissueData, 
            true, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
        standardize(tissueData);
        
        ExtendedDataMatrix tzurData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Tzur 08'");  
        loadDataSimple(getRoot()+"expression/hsa/miRNA/Tzur08/Tzur08.txt", tzurData,
            false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
        // Added without standardizing, unlike the other datasets.
        applic.addMatrixData(tzurData);    
        
     
        ExtendedDataMatrix wu = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Wu07");        
        loadDataSimple(getRoot()+"expression/hsa/miRNA/Wu07/Wu.txt", wu, false, 
            MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION);
        standardize(wu);
        applic.addMatrixData(wu);    
        
        applic.startViewer();        
        
        
    }    
    
    /**
     * Maps each annotation set's title to the name of a GO slim biological-process term reached by
     * climbing from its GO term. The slim terms are printed to standard output first.
     */
    public Map<String, String> mapToGOSlim(AnnotationDB gobp) throws IOException{
        DefaultAnnotationDBLoader loader = new DefaultAnnotationDBLoader(getRoot());
        OntologyDAG goslim = loader.loadGOSlim("biological_process");
        for (OntologyTerm term : goslim.getTerms()) {
            System.out.println(term.getID()+"\t"+term.getName());
        }    
         
        Map<String, String> outMap = new HashMap<String, String>();
        
        for(AnnotationSet as : gobp.getAnnotationSets()){
            // Looks up the full GO term for the set's accession in _bpont.
            OntologyTerm curTerm = _bpont.getTerm(as.getAccession());
            // climb to the first ancestor that belongs to GO slim
            while(!goslim.containsTerm(curTerm.getID()))
                curTerm = curTerm.getParents().iterator().next();

            // Only the first parent is followed at each step, so the slim term reached depends on
            // the order getParents returns. Sets sharing a title overwrite each other.
            outMap.put(as.getTitle(), curTerm.getName());
        }
        
        return outMap;
    }

    /**
     * Builds the static site: mirs.txt maps an index to each miRNA, index.html offers a selection
     * form, and one <index>.html page per miRNA lists its GO and KEGG rows with p-value at most
     * 0.05.
     */
    public void prepareWebsite() throws IOException{

        OboParser oboParser = new OboParser();
        OntologyDAG bpont = oboParser.parseOntology(getRoot() + "annotation/GO/gene_ontology.obo.txt.gz", OutputUtilities.CompressionType.GZIP);
        // Restricting to the biological_process root before reindexing means getTermByName below
        // resolves names within that branch only.
        bpont.restrictRoots(bpont.getRoot("biological_process"));
        bpont.reindexTerms();        
        NCBIGeneDB domain = loadHSADomain(TaxonomyUniverse.getHuman());
        String[][] goTable;
        String[][] keggTable;
        goTable = OutputUtilities.readStringTable("mirfunc/sorted.GOBP.SINGLE.Over represented.9606.5_3.0.txt",
            true);
        keggTable = OutputUtilities.readStringTable("mirfunc/sorted.KEGG.SINGLE.Over represented.9606.5_3.0.txt",
            true);
        // Union of miRNAs from the GO and KEGG tables, kept sorted.
        Set<String> allMiRNAs = new TreeSet<String>();
        Map<String, AbstractList<String[]>> mir2gorows = new HashMap<String, AbstractList<String[]>>();
        Map<String, AbstractList<Float>> mir2gops = new HashMap<String, AbstractList<Float>>();
        
        for(String[] row : goTable){
            // Column 8 holds the p-value used for ranking and the 0.05 cut-off. Column 0 is the
            // miRNA, 2 the term name, 4 comma-separated target symbols, 13 the FDR flag.
            float p = Float.parseFloat(row[8]);
            allMiRNAs.add(row[0]);
            // Both lists are created together on a miRNA's first row and appended in step. Index k
            // in mir2gops then refers to the same row as index k in mir2gorows, which goranks
            // relies on.
            if(!mir2gops.containsKey(row[0])){
                mir2gorows.put(row[0], new ArrayList<String[]>());
                mir2gops.put(row[0], new ArrayList<Float>());
            }                
            mir2gorows.get(row[0]).add(row);
            mir2gops.get(row[0]).add(p);
        }
        
        
        Map<String, AbstractList<String[]>> mir2keggrows = new HashMap<String, AbstractList<String[]>>();
        Map<String, AbstractList<Float>> mir2keggps = new HashMap<String, AbstractList<Float>>();
        // Maps a KEGG pathway title, as found in row[2], to the map number used in the pathway
        // link.
        Map<String,String> kegg2number = TranslationUtilities.loadMapping(getRoot()+"annotation/KEGG/map_title.tab", "\t", 2, 1);
        
        for(String[] row : keggTable){
            float p = Float.parseFloat(row[8]);
            allMiRNAs.add(row[0]);
            // Same pairing as for GO: p-values and rows share indices so keggranks can index
            // mir2keggrows.
            if(!mir2keggps.containsKey(row[0])){
                mir2keggrows.put(row[0], new ArrayList<String[]>());
                mir2keggps.put(row[0], new ArrayList<Float>());
            }                
            mir2keggrows.get(row[0]).add(row);
            mir2keggps.get(row[0]).add(p);
        }
        BufferedWriter bwMIRs = OutputUtilities.openOutput("mirfunc/website/mirs.txt");        
        int count = 0;
        Map<String,Integer> mir2ind = new HashMap<String, Integer>();
        // allMiRNAs is a TreeSet, so indices follow sorted name order. The same index is used in
        // mirs.txt, the OPTION value and the page file name.
        for(String mir : allMiRNAs){
            bwMIRs.write(count+"\t"+mir+"\n");
            mir2ind.put(mir, count);
            count++;
        }
        bwMIRs.close();
        
        BufferedWriter bwMAIN = OutputUtilities.openOutput("mirfunc/website/index.html");
        bwMAIN.write("<html><head><title>Towards computational prediction of miRNA targets</title></head>\n");
        bwMAIN.write("<body bgcolor=#DDEEEE>\n");
        for(String headerLine : OutputUtilities.readIds("mirfunc/website/header.html"))
            bwMAIN.write(headerLine+"\n");        
        
        bwMAIN.write("<h4>To view predicted functions, select a miRNA family: <form name='form1' action=\"http://www.lab.example/cgi-bin/cgiwrap/labuser/fame/show_mir.pl\" method=\"POST\"><select name=\"mirInd\">\n");
        for(String mir : allMiRNAs){
            // The option value is the same index used to name this miRNA's page.
            int ind = mir2ind.get(mir);            
            bwMAIN.write("<OPTION VALUE="+mir2ind.get(mir)+">"+mir+"</option>\n");
           
            BufferedWriter bwMIR = OutputUtilities.openOutput("mirfunc/website/"+ind+".html");
            bwMIR.write("<html><head><title>Predicted function for "+mir+"</title></head>\n");
            bwMIR.write("<body><H2><FONT COLOR=#880000>Predicted function for "+mir+"</H2>\n");            
            bwMIR.write("<H3><FONT COLOR=#008800>GO biological process</FONT></H4>\n");
            String goTableHeader = "<TABLE cellpadding=5 cellspacing=2 BORDER=1><TH>GO term</TH><TH>FAME<BR>p-value</TH><TH>FAME<BR>q-value</TH><TH>FAME<BR>z-score</TD><TH>FAME<BR>enrichment<BR>factor</TH><TH>Targets<BR>with<BR>function</TH><TH>HG<BR>p-value</TH><TH>Genes<BR>with<BR>function</TH>\n";
            String keggTableHeader = "<TABLE cellpadding=5 cellspacing=2 BORDER=1><TH>KEGG pathway</TH><TH>FAME<BR>p-value</TH><TH>FAME<BR>q-value</TH><TH>FAME<BR>z-score</TD><TH>FAME<BR>enrichment<BR>factor</TH><TH>Targets<BR>with<BR>function</TH><TH>HG<BR>p-value</TH><TH>q-value</TH><TH>Genes<BR>with<BR>function</TH>\n";
            int[] goranks=VecCalc.sortWithRanks(ListCalc.getFloatArr(mir2gops.get(mir)));
            
            boolean lessConf=false;
            for(int i=0; i<goranks.length; i++){
                
                String[] row = mir2gorows.get(mir).get(goranks[i]);
                float p = Float.parseFloat(row[8]);
                // Rows above 0.05 are left off the page but stay in the rank count used for q.
                if(p>0.05f)
                    continue;
                
                // The first row not flagged "FDR<0.1" ends the confident table (when one was
                // opened, i>0) and opens a single less-confident table. lessConf keeps this from
                // happening twice, so flagged rows are expected to come first in rank order.
                if(!lessConf && row[13].equals("FDR<0.1")==false){
                    if(i>0)
                        bwMIR.write("</TABLE>\n");
                    bwMIR.write("<P><FONT COLOR=#000088><B>Less confident functions (FDR>0.1, p-value<0.05):</B></FONT>");
                    bwMIR.write(goTableHeader);
                    lessConf = true;
                }
                else if(i==0){
                    bwMIR.write("<P><FONT COLOR=#000088><B>Confidently predicted functions (FDR<0.1):</B></FONT>");
                    bwMIR.write(goTableHeader);
                }                                   
                
                // row[2] must be an exact term name in the restricted ontology.
                OntologyTerm term = bpont.getTermByName(row[2]);
                String acc = term.getID();                
                
                
                String linkStr = "";
                String[] geneSymbols = row[4].split(",");
                Arrays.sort(geneSymbols);
                int icount=0;
                for(String symbol : geneSymbols){
                    
                    // A comma goes before every link except the first.
                    linkStr = linkStr + (linkStr.length()>0 ? "," : "");
                    icount++;
                    // icount already includes the current symbol, so a <BR> goes after the comma
                    // before every 8th symbol. With 17 symbols, breaks fall before the 8th and the
                    // 16th.
                    linkStr = linkStr + (icount % 8 == 0 ? "<BR>" : "");
                    linkStr = linkStr + "<A HREF=\"http://www.ncbi.nlm.nih.gov/gene/"+domain.getEntry(symbol).getIdentifier()+"\">" + symbol + "</A>";
                }
                // Rank-based q-value: p times the number of rows for this miRNA, divided by the
                // 1-based position in goranks order. For example, p=0.01 at i=2 with 20 rows gives
                // 0.01*20/3 ≈ 0.0667. Rows skipped for p>0.05 still count in goranks.length.
                float q = p*goranks.length/(i+1);
                bwMIR.write("<TR><TD><A HREF=http://amigo.geneontology.org/cgi-bin/amigo/term-details.cgi?term="+acc+">"+row[2]+"</A></TD><TD>"+
                    String.format("%1.4f",p)+"</TD><TD>"+
                    String.format("%1.4f",q)+"</TD><TD>"+
                    String.format("%1.2f",Float.parseFloat(row[9]))+"</TD><TD>"+
                    String.format("%1.2f",Float.parseFloat(row[10]))+"</TD><TD>"+
                    String.format("%d",Integer.parseInt(row[5]))+"</TD><TD>"+
                    Float.valueOf(row[11]).toString()+"</TD><TD>"+
                    linkStr+
                    "</TR>\n");                
            }
            // Closes whichever GO table was opened last.
            bwMIR.write("</TABLE>");
            if(mir2keggps.containsKey(mir)){
                // Reset so the KEGG section opens its own confident and less-confident tables.
                lessConf=false;
                int[] keggranks=VecCalc.sortWithRanks(ListCalc.getFloatArr(mir2keggps.get(mir)));                
                
                bwMIR.write("<HR><H3><FONT COLOR=#008800>KEGG pathways</FONT></H4>\n");                
                bwMIR.write("Click on the name of the KEGG pathway to view a map of the pathway with the miRNA targets highlighted");
                for(int i=0; i<keggranks.length; i++){
                    
                    // Row order comes from keggranks, ranked on the p-values in mir2keggps.
                    String[] row = mir2keggrows.get(mir).get(keggranks[i]);
                    float p = Float.parseFloat(row[8]);
                    if(p>0.05f)
                        continue;
                    
                    if(!lessConf && row[13].equals("FDR<0.1")==false){
                        if(i>0)
                            bwMIR.write("</TABLE>\n");
                        bwMIR.write("<P><FONT COLOR=#000088><B>Less confident functions (FDR>0.1, p-value<0.05):</FONT>");
                        bwMIR.write(keggTableHeader);
                        lessConf = true;
                    }
                    else if(i==0){
                        bwMIR.write("<P><FONT COLOR=#000088><B>Confidently predicted functions (FDR<0.1):</B>");
                        bwMIR.write(keggTableHeader);
                    }
                    
                    
                    String[] geneSymbols = row[4].split(",");
                    Arrays.sort(geneSymbols);
                   
                    String idStr = "";
                    String linkStr = "";
                    int icount=0;
                    for(String symbol : geneSymbols){
                        // Collects "+<gene id>" for each target. Appended to the pathway link
                        // after the map number, it names the targets to highlight.
                        idStr = idStr+"+"+domain.getEntry(symbol).getIdentifier();
                        linkStr = linkStr + (linkStr.length()>0 ? "," : "");
                        icount++;
                        linkStr = linkStr + (icount % 8 == 0 ? "<BR>" : "");
                        linkStr = linkStr + "<A HREF=\"http://www.ncbi.nlm.nih.gov/gene/"+domain.getEntry(symbol).getIdentifier()+"\">" + symbol + "</A>";
    
                    }
                    // Same rank-based q-value as the GO section, over this miRNA's KEGG rows.
                    float q = p*keggranks.length/(i+1);                    
                    bwMIR.write("<TR><TD><A HREF=\"http://www.genome.jp/dbget-bin/show_pathway?hsa"+kegg2number.get(row[2])+idStr+"\">"+row[2]+"</A></TD><TD>"+
                        String.format("%1.4f",p)+"</TD><TD>"+
                        String.format("%1.4f",q)+"</TD><TD>"+
                        String.format("%1.2f",Float.parseFloat(row[9]))+"</TD><TD>"+
                        String.format("%1.2f",Float.parseFloat(row[10]))+"</TD><TD>"+
                        String.format("%d",Integer.parseInt(row[5]))+"</TD><TD>"+
                        String.format(Float.valueOf(row[11]).toString())+"</TD><TD>"+                        
                        linkStr+
                        "</TR>\n");                                    
                }
                bwMIR.write("</TABLE>");
            }
            // Each page links back to index.html in the same directory.
            bwMIR.write("<P><A HREF='index.html'>Back to the main page</A></body></html>");
            bwMIR.write("</body></html>");            
            bwMIR.close();  
            
        }      
        bwMAIN.write("</select><input type=submit value='View functions'></form>\n");
        bwMAIN.write("</h4></center>\n");
        bwMAIN.write("<small>For questions, contact <A HREF=mailto:contact@lab.example>Site Maintainer</A></small>");
        bwMAIN.write("</body></html>\n");
        bwMAIN.close();        
        
    }

}
