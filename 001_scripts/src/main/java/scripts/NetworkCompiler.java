/*
 * Builds protein interaction maps from tab-separated files for the analysis scripts.
 * compileWithDenge adds the rows of a table both to a stored map and to a new map holding only
 * those rows, then writes both maps. parseIntactInteractions streams a gzipped tab file and keeps
 * rows whose two taxon columns match the species. For each side it maps the first known uniprotkb
 * id to a gene id and adds an edge, using extractIds to pull db-prefixed ids out of '|'-separated
 * columns. The other compile methods throw an Error at once, and main calls one of them, so main
 * always ends in that Error.
 */
package scripts;

import edu.mitetix.compbio.genedb.NCBIGeneDB;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;

public class NetworkCompiler extends ScriptBase
{
    /**
     * Set by the no-argument parseIntactInteractions before it parses, and read from nowhere else
     * in the methods shown.
     */
    Species species;
    InteractionMap im;

    NCBIGeneDB domain;
    
    public NetworkCompiler()
    {
    }
    
    /**
     * Always throws an Error, so it builds nothing.
     */
    public void compileHuman() throws IOException
    {
        throw new Error("Unresolved compilation problem: \n\tThe method parseTab2InteractionFile(String, String, OutputUtilities.CompressionType, InteractionMap, String, Species, GRIDParser.BioGRIDFileIdUse, GeneDB) in the type GRIDParser is not applicable for the arguments (String, OutputUtilities.CompressionType, InteractionMap, String, Species, GRIDParser.BioGRIDFileIdUse, NCBIGeneDB)\n");
    }

    /**
     * Always throws an Error, so it builds nothing.
     */
    public void compileHumanForDisruption() throws IOException
    {
        throw new Error("Unresolved compilation problems: \n\tThe method parseInteractionFile(String, String, OutputUtilities.CompressionType, InteractionMap, String, Species, GRIDParser.BioGRIDFileIdUse, GeneDB) in the type GRIDParser is not applicable for the arguments (String, OutputUtilities.CompressionType, InteractionMap, String, Species, GRIDParser.BioGRIDFileIdUse, NCBIGeneDB)\n\tThe method parseInteractionFile(String, OutputUtilities.CompressionType, InteractionMap, String) in the type KEGGParser is not applicable for the arguments (String, OutputUtilities.CompressionType, InteractionMap, boolean)\n\tThe method parseReactome(String, OutputUtilities.CompressionType, InteractionMap, Species, GeneDB, boolean, boolean) in the type CustomParser is not applicable for the arguments (String, OutputUtilities.CompressionType, InteractionMap, Species, NCBIGeneDB)\n");
    }
    
    public void compileWithDenge() throws IOException
    {
        String[][] table;
        
        // This local map hides the field of the same name, so the field is left untouched.
        InteractionMap im = this.readInteractionMap("hsaIM_050707.bin");
        InteractionMap dengueOnly = new InteractionMap("DengueOnly");
        
        table = OutputUtilities.readStringTable(this.getRoot() + "interactions/hsa/Denge/Den-2 struct 2H.txt", true);
        // One source object is shared by every row added below, in both maps.
        InteractionSource source = new InteractionSource("Dana Miller", "-", InteractionType.PROTEIN_PROTEIN, "Y2H","-","-","-");
        for (int k = 0; k < table.length; k++)
        {
            // Rows with fewer than four columns are skipped. Column 0 and column 3 are taken as
            // the two interactors, and any columns in between are ignored.
            if (table[k].length >= 4)
            {
                im.addInteractionSource(table[k][0].trim(), table[k][3].trim(), source, false, "");
                dengueOnly.addInteractionSource(table[k][0].trim(), table[k][3].trim(), source, false, "");
            }
        }
        // Prints the neighbour counts of three fixed interactor ids as a quick check that the new
        // rows were attached.
        System.out.println(im.getAdjacentIdentifiers(im.getInteractor("E")).size() + " E neighbours");
        System.out.println(im.getAdjacentIdentifiers(im.getInteractor("prM")).size() + " prM neighbours");
        System.out.println(im.getAdjacentIdentifiers(im.getInteractor("CAP")).size() + " CAP neighbours");

        
        // Writes the extended map and the new-rows-only map to two separate files, so the stored
        // input map on disk is left as it was.
        writeInteractionMap(this.getRoot() + "interactions/hsa/Denge/hsaIM_Dengue.bin", im);
        writeInteractionMap(this.getRoot() + "interactions/hsa/Denge/dengueIM.bin", dengueOnly);
    }
    
    /**
     * Gathers, from the first six columns of every line, each id whose prefix equals dbName. Using
     * a TreeSet drops duplicates and writes the ids in sorted order, one per line, to temp.txt.
     * Unlike the parser below, the header line is scanned too. Each line must have at least six
     * tab-separated columns, or the loop throws.
     */
    public void extractIds(String dbName) throws IOException 
    {
        TreeSet<String> out = new TreeSet<String>();
        BufferedReader br = OutputUtilities.openInput(this.getRoot() + "interactions/hsa/IntAct/intact.txt.gz", OutputUtilities.CompressionType.GZIP);
        String line = "";
        while(true)
        {
            line = br.readLine();
            if (line == null) break;
            String[] toks = line.split("\t");
            for (int k = 0; k < 6; k++)
            {
                out.addAll(extractIds(toks[k], dbName));
            }
        }
        br.close();
        BufferedWriter bw = OutputUtilities.openOutput("temp.txt");
        for (String id : out)
        {
            bw.write(id + "\n");
        }
        bw.close();
    }
    
    public void parseIntactInteractions() throws IOException
    {
        // Fixes the species field to human, parses into a throwaway map, and only prints the
        // resulting node and edge counts.
        species = TaxonomyUniverse.getHuman();
        InteractionMap tempMap = new InteractionMap("-");
        parseIntactInteractions(tempMap,species);
        System.out.println("IntAct contained " + tempMap.sizeInteractions() + " interactions between " + tempMap.sizeInteractors() + " nodes");
    }

    /**
     * Adds one edge to im for each data row whose two interactors can both be mapped to gene ids.
     * Rows that fail any check are skipped without notice.
     */
    public void parseIntactInteractions(InteractionMap im, Species species) throws IOException
    {
        String line = "";
        BufferedReader br = OutputUtilities.openInput(this.getRoot() + "interactions/hsa/IntAct/intact.txt.gz", OutputUtilities.CompressionType.GZIP);
        // Translation table from uniprotkb ids to gene ids. An id with no entry here cannot become
        // an interactor.
        Map<String, String> mapping = TranslationUtilities.loadMapping(this.getRoot() + "interactions/hsa/IntAct/intact_Uniprot2Gene.txt");

        // skip the header line
        line = br.readLine();
        while(true)
        {
            line = br.readLine();
            if (line == null) break;
            String[] toks = line.split("\t");
            try
            {
                // Skips the first six characters and reads up to the first '(', so a value such as
                // xxxxxx42(y) gives 42. If a column has no '(', or has non-numeric text, or is
                // absent, the code throws and the catch below skips the row.
                String strTaxa1 = toks[9].substring(6, toks[9].indexOf('('));
                int taxa1 = Integer.valueOf(strTaxa1);
                String strTaxa2 = toks[10].substring(6, toks[10].indexOf('('));
                int taxa2 = Integer.valueOf(strTaxa2);
                // Both taxa must equal the species id, so rows between two species are dropped.
                if (taxa1 != species.getTaxaID() || taxa2 != species.getTaxaID()) continue;
            }
            catch (Exception exp)
            {
                continue;
            }
            
            // The candidate ids for the first interactor come from columns 0, 2 and 4 in that
            // order. The first one found in the mapping wins, so an earlier column takes priority.
            AbstractList<String> ids1 = new ArrayList<String>();
            ids1.addAll(extractIds(toks[0], "uniprotkb"));
            ids1.addAll(extractIds(toks[2], "uniprotkb"));
            ids1.addAll(extractIds(toks[4], "uniprotkb"));
            
            String id1 = null; 
            for (String id : ids1)
            {
                if (mapping.containsKey(id))
                {
                    id1 = mapping.get(id);
                    break;
                }
            }
            
            if (id1 == null) continue;
            
            // The second interactor is resolved the same way from columns 1, 3 and 5.
            AbstractList<String> ids2 = new ArrayList<String>();
            ids2.addAll(extractIds(toks[1], "uniprotkb"));
            ids2.addAll(extractIds(toks[3], "uniprotkb"));
            ids2.addAll(extractIds(toks[5], "uniprotkb"));
            
            String id2 = null; 
            for (String id : ids2)
            {
                if (mapping.containsKey(id))
                {
                    id2 = mapping.get(id);
                    break;
                }
            }
            if (id2 == null) continue;
            
            // These indexes are safe, because reaching this point means toks[10] was read inside
            // the try above.
            String method = toks[6];
            String ref = toks[7];
            String pmid = toks[8];
            // Strips a leading "pubmed:", so "pubmed:123" becomes "123". A value that is exactly
            // "pubmed:" fails the length test and is kept as it is.
            if (pmid.length() > 7 && pmid.substring(0,7).equals("pubmed:"))
            {
                pmid = pmid.substring(7);
            }
            InteractionSource source = new InteractionSource("IntAct", "-", InteractionType.PROTEIN_PROTEIN, method, ref, "-", pmid);
            im.addInteractionSource(id1, id2, source, false,"-");
        }
        br.close();        
    }

    /**
     * Splits the value on '|' and returns the part after the first colon of each entry whose
     * prefix equals dbName. For example "uniprotkb:P1|intact:E2" with dbName "uniprotkb" gives
     * [P1]. A bare "-" yields an empty list. For "a:b:c" only "b" is kept.
     */
    public AbstractList<String> extractIds(String tok, String dbName)
    {
        AbstractList<String> out = new ArrayList<String>();

        if (tok.equals("-")) return out;
        for (String tok2 : tok.split("\\|"))
        {
            String db = tok2.split(":")[0];
            if (db.equals(dbName)) out.add(tok2.split(":")[1]);
        }
        return out;
    }

    /**
     * Always throws an Error, so it builds nothing.
     */
    public void compileYeastForDisruption() throws IOException
    {
        throw new Error("Unresolved compilation problems: \n\tThe method parseInteractionFile(String, String, OutputUtilities.CompressionType, InteractionMap, String, Species, GRIDParser.BioGRIDFileIdUse, GeneDB) in the type GRIDParser is not applicable for the arguments (String, OutputUtilities.CompressionType, InteractionMap, String, Species, GRIDParser.BioGRIDFileIdUse, SGDGeneDB)\n\tThe method parseInteractionFile(String, OutputUtilities.CompressionType, InteractionMap, String) in the type KEGGParser is not applicable for the arguments (String, OutputUtilities.CompressionType, InteractionMap, boolean)\n\tThe method parseReactome(String, OutputUtilities.CompressionType, InteractionMap, Species, GeneDB, boolean, boolean) in the type CustomParser is not applicable for the arguments (String, OutputUtilities.CompressionType, InteractionMap, Species, SGDGeneDB)\n");
    }

    /**
     * Always throws an Error, so it builds nothing.
     */
    public void compileYeastAll() throws IOException
    {
        throw new Error("Unresolved compilation problems: \n\tThe method parseInteractionFile(String, String, OutputUtilities.CompressionType, InteractionMap, String, Species, GRIDParser.BioGRIDFileIdUse, GeneDB) in the type GRIDParser is not applicable for the arguments (String, OutputUtilities.CompressionType, InteractionMap, String, Species, GRIDParser.BioGRIDFileIdUse, SGDGeneDB)\n\tThe method parseInteractionFile(String, OutputUtilities.CompressionType, InteractionMap, String) in the type KEGGParser is not applicable for the arguments (String, OutputUtilities.CompressionType, InteractionMap, boolean)\n\tThe method parseReactome(String, OutputUtilities.CompressionType, InteractionMap, Species, GeneDB, boolean, boolean) in the type CustomParser is not applicable for the arguments (String, OutputUtilities.CompressionType, InteractionMap, Species, SGDGeneDB)\n");
    }

    /**
     * Runs compileYeastAll, which throws, so main always ends in an Error.
     */
    public static final void main(String[] args) throws IOException
    {
        NetworkCompiler netCompile = new NetworkCompiler();
        netCompile.compileYeastAll();
    }
}
