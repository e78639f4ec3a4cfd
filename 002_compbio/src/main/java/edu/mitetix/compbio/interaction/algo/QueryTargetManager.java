/*
 * Keeps, for each study key, gene-identifier sets grouped by GeneType, read from tab-delimited
 * interaction files and identifier lists. Each category is merged across studies into annotation
 * sets, and a study's query genes are used to orient the edges it reports. All state lives in
 * _map, which initSCEGIData and readInteractionData fill. getAll, buildAnnotationDB and
 * directEdges only read _map, so before loading they yield empty sets.
 */
package edu.mitetix.compbio.interaction.algo;

import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class QueryTargetManager
{
    public enum GeneType {QUERY_GENE, PARTICIPATING_TARGET_GENE, TARGET_GENE};

    /**
     * Maps study key to category to identifiers; a study may lack categories, since list-only
     * studies hold just QUERY_GENE.
     */
    private Map<String,Map<GeneType,Set<String>>> _map = new HashMap<String,Map<GeneType,Set<String>>>();

    public Set<String> getAll(GeneType cat)
    {
        // A new set is built on each call, so changes by the caller do not touch _map.
        HashSet<String> outSet = new HashSet<String>();

        for (Map<GeneType,Set<String>> studyMap : _map.values())
        {
            Set<String> matches = studyMap.get(cat);
            // Studies without this category contribute nothing rather than failing.
            if (matches == null)
                continue;
            outSet.addAll(matches);
        }

        return outSet;
    }

    public Set<String> getAllQueries()
    {
        return getAll(GeneType.QUERY_GENE);
    }

    public Set<String> getParticipatingTargets()
    {
        return getAll(GeneType.PARTICIPATING_TARGET_GENE);
    }

    public Set<String> getAllTargets()
    {
        return getAll(GeneType.TARGET_GENE);
    }

    public AnnotationDB buildAnnotationDB(Collection bgSet)
    {
        SimpleAnnotationDB outDB = new SimpleAnnotationDB("High-throughput GI studies");
        Set<String> allQueries = getAllQueries();
        Set<String> allTargets = getAllTargets();
        Set<String> partTargets = getParticipatingTargets();

        // create the three annotation categories
        outDB.addAnnotationSet(new SimpleAnnotationSet(GeneType.QUERY_GENE.toString(),GeneType.QUERY_GENE.toString(),allQueries));
        outDB.addAnnotationSet(new SimpleAnnotationSet(GeneType.TARGET_GENE.toString(),GeneType.TARGET_GENE.toString(),allTargets));
        outDB.addAnnotationSet(new SimpleAnnotationSet(GeneType.PARTICIPATING_TARGET_GENE.toString(),GeneType.PARTICIPATING_TARGET_GENE.toString(),partTargets));

        // create the studied vs. non-studied annotations
        Set<String> studied = CollectionUtil.getUnion(allQueries,allTargets);
        outDB.addAnnotationSet(new SimpleAnnotationSet("Studied genes","Studied genes",studied));
        outDB.addAnnotationSet(new SimpleAnnotationSet("Not Studied genes","Not Studied genes",CollectionUtil.getSubtraction(bgSet,studied)));
        outDB.restrictToGenes(bgSet);

        return outDB;
    }

    public void initSCEGIData(String root, GeneDB domain)
    {
        try
        {
            // Paths are appended directly to root, so root must end with a separator. Column 1
            // holds queries and column 2 targets.
            Map<GeneType,Set<String>> tongMap = readInteractionData(root+"interactions/sce/GI/tong_supp.txt",1,2,"14764870",domain);
            // The returned map is the object already stored in _map, so adding TARGET_GENE here
            // also updates that study's entry; these ids are used as read, not mapped through
            // domain.
            tongMap.put(GeneType.TARGET_GENE,new HashSet<String>(OutputUtilities.readIds(root+"interactions/sce/GI/sga_targets.txt")));
            Map<GeneType,Set<String>> panMap = readInteractionData(root+"interactions/sce/GI/pan2006.txt",1,2,"16487579",domain);
            panMap.put(GeneType.TARGET_GENE,new HashSet<String>(OutputUtilities.readIds(root+"interactions/sce/GI/sga_targets.txt")));

            for (String sgaId : new String[] {"11743205","14690608","15166135","15525520","15715908","15766533","16155567","16157669"})
            {
                Map<GeneType,Set<String>> map = new HashMap<GeneType,Set<String>>();
                // These studies get only a QUERY_GENE set, read from the file named after their
                // key and mapped through domain.
                map.put(GeneType.QUERY_GENE,domain.getIdentifiers(OutputUtilities.readIds(root+"interactions/sce/GI/"+sgaId+"_sga.txt")));
                _map.put(sgaId,map);
            }
        }
        catch (IOException exp)
        {
            // On a read failure the error is printed, and studies loaded before it stay in _map.
            System.err.println("Error intialializing query-taret data");
            exp.printStackTrace();
        }
    }

    private Map<GeneType,Set<String>> readInteractionData(String filename, int queryColumn, int targetColumn, String pmid, GeneDB domain) throws IOException
    {
        HashMap<GeneType,Set<String>> studyMap = new HashMap<GeneType,Set<String>>();
        HashSet<String> querySet = new HashSet<String>();
        HashSet<String> targetSet = new HashSet<String>();
        studyMap.put(GeneType.QUERY_GENE,querySet);
        studyMap.put(GeneType.PARTICIPATING_TARGET_GENE,targetSet);

        BufferedReader br = OutputUtilities.openInput(filename);
        try
        {
            String line = "";
            while (line != null)
            {
                line = br.readLine();
                if (line == null)
                    break;
                String [] toks = line.split("\t");
                // Columns are 1-based. Rows whose query or target is unknown to domain are
                // skipped, and kept genes are stored under the domain entry's identifier.
                GeneDBEntry vueQuery = domain.getEntry(toks[queryColumn-1]);
                GeneDBEntry vueTarget = domain.getEntry(toks[targetColumn-1]);
                if (vueQuery == null || vueTarget == null)
                    continue;
                String query = vueQuery.getIdentifier();
                String target = vueTarget.getIdentifier();

                querySet.add(query);
                targetSet.add(target);
            }
        }
        finally
        {
            // Runs even when reading throws, and that study then stays out of _map, since
            // registration follows the loop.
            br.close();
        }

        _map.put(pmid,studyMap);
        return studyMap;
    }

    /** Direct all the edges in the input graph baesd on the query-target data
     *  return the list of directed interactions */
    public Set<Interaction> directEdges(InteractionMap im)
    {
        Set<Interaction> outSet = new HashSet<Interaction>();
        
        for (Interaction e : im.getEdges())
        {
            for (InteractionSource source : e.getSources())
            {
                // Only sources whose PMID is a loaded study key can direct an edge; every stored
                // study has a QUERY_GENE set, so the lookups below find one.
                if (!_map.containsKey(source.getPMID()))
                    continue;
                Map<GeneType,Set<String>> map = _map.get(source.getPMID());
                if (map.get(GeneType.QUERY_GENE).contains(e.getSource().getIdentifier()))
                {
                    // Edges are changed in place in the input map; one whose source is a query
                    // keeps its orientation.
                    e.setDirected(true);
                    outSet.add(e);
                }
                else if (map.get(GeneType.QUERY_GENE).contains(e.getTarget().getIdentifier()))
                {
                    // If only the target is a query, the edge is reversed first; later sources of
                    // the same edge then see the reversed orientation.
                    e.revert();
                    e.setDirected(true);
                    outSet.add(e);
                }
            }
        }

        return outSet;
    }
}
