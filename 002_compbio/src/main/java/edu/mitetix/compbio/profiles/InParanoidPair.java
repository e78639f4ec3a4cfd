/*
 * Stores orthology clusters between two species and answers which genes on one side are
 * orthologous to a gene on the other. Each added cluster goes into a set and into one gene index
 * per side, which maps a gene to every cluster listing it on that side; translateOneToMany
 * rewrites cluster contents and indexes together. Clusters come from a two-column tab-delimited
 * file or from a per-gene table grouped by cluster number.
 */
package edu.mitetix.compbio.profiles;

import edu.mitetix.compbio.species.Species;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InParanoidPair {

    private Set<InParanoidCluster> _clusters = new HashSet<InParanoidCluster>();
    /**
     * Index 0 maps first-species genes and index 1 second-species genes; a gene in several
     * clusters maps to all of them.
     */
    private Map<String, AbstractList<InParanoidCluster>>[] _gene2cluster = new HashMap[2];
    private Species[] _species = new Species[2];

    public InParanoidPair(Species species1, Species species2) {
        _species[0] = species1;
        _species[1] = species2;
        _gene2cluster[0] = new HashMap<String, AbstractList<InParanoidCluster>>();
        _gene2cluster[1] = new HashMap<String, AbstractList<InParanoidCluster>>();
    }

    public Species getSpecies1() {
        return _species[0];
    }

    public void setSpecies1(Species species) {
        _species[0] = species;
    }

    public Species getSpecies2() {
        return _species[1];
    }

    public void setSpecies2(Species species) {
        _species[1] = species;
    }

    public Set<InParanoidCluster> getClusters() {
        return _clusters;
    }

    public void addCluster(InParanoidCluster clust) {
        _clusters.add(clust);

        // Side i of the cluster is indexed in _gene2cluster[i]; a gene listed twice on one side
        // adds the cluster twice to its list.
        for (int i = 0; i < 2; i++) {
            for (String gene : clust.getGenes(i)) {
                AbstractList<InParanoidCluster> geneclusts =
                        _gene2cluster[i].get(gene);

                if (geneclusts == null) {
                    geneclusts = new ArrayList<InParanoidCluster>();
                    _gene2cluster[i].put(gene, geneclusts);
                }
                geneclusts.add(clust);
            }
        }
    }

    public int sizeClusters() {
        return _clusters.size();
    }

    public Set<String> getAllGenes1() {
        Set<String> outSet = new HashSet<String>();
        for (InParanoidCluster cluster : _clusters)
            outSet.addAll(cluster.getGenes1());
        return outSet;
    }

    public Set<String> getAllGenes2() {
        Set<String> outSet = new HashSet<String>();
        for (InParanoidCluster cluster : _clusters)
            outSet.addAll(cluster.getGenes2());
        return outSet;
    }

    /**
     * Replaces each key gene on the given side by its mapped genes, both inside every cluster
     * listing it and in the side's index, where each new gene gains those clusters; keys with no
     * cluster are skipped. Mapping A to {A1, A2} turns a side [A, B] into B followed by A1 and A2.
     */
    public void translateOneToMany(int side, Map<String, Set<String>> map) {
        for (String one : map.keySet()) {
            Set<String> many = map.get(one);
            AbstractList<InParanoidCluster> clusts = _gene2cluster[side].get(one);
            if (clusts == null)
                continue;

            for (InParanoidCluster clust : clusts) {
                AbstractList<String> genes = clust.getGenes(side);
                // Removing from a list drops only the first matching element.
                genes.remove(one);
                genes.addAll(many);
            }
            _gene2cluster[side].remove(one);
            for (String oneofmany : many) {
                AbstractList<InParanoidCluster> set =
                        _gene2cluster[(side)].get(oneofmany);
                if (set == null) {
                    set = new ArrayList<InParanoidCluster>();
                    _gene2cluster[(side)].put(oneofmany, set);
                }
                set.addAll(clusts);
            }
        }
    }

    public Set<String> getOrthologs(int side, String id) {
        Set<String> outSet = new HashSet<String>();
        if (_gene2cluster[side].get(id) == null)
            return outSet;
        AbstractList<InParanoidCluster> clusters = _gene2cluster[side].get(id);
        // Genes come from the opposite side, so a first-species gene looked up on side 0 yields
        // second-species genes from all its clusters, merged without duplicates.
        for (InParanoidCluster cluster : clusters)
            outSet.addAll(cluster.getGenes((side == 0 ? 1 : 0)));
        return outSet;
    }

    public static InParanoidPair readTabDelimited(String filename, Species species1, Species species2) throws IOException {
        InParanoidPair outPair = new InParanoidPair(species1, species2);
        BufferedReader br = edu.mitetix.compbio.util.OutputUtilities.openInput(filename);
        String line = br.readLine();
        String[] toks = new String[2];
        while (line != null) {
            edu.mitetix.compbio.util.Strings.splitIntoBuffer(line, "\t", toks);
            // The first field holds first-species genes and the second field second-species genes,
            // both comma-separated; copying into ArrayLists makes them resizable for
            // translateOneToMany.
            String[] genes1 = toks[0].split(",");
            String[] genes2 = toks[1].split(",");
            InParanoidCluster clust = new InParanoidCluster(new ArrayList<String>(Arrays.asList(genes1)),
                    new ArrayList<String>(Arrays.asList(genes2)));
            outPair.addCluster(clust);
            line = br.readLine();
        }
        br.close();
        System.out.println("Finished reading " + outPair.sizeClusters() + " clusters");
        return outPair;
    }

    public static InParanoidPair readConvertedXML(String filename, Species species1,
                                                  Species species2, String specName1, String specName2,
                                                  boolean useProteinId1, boolean useProteinId2) throws IOException {
        InParanoidPair outPair = new InParanoidPair(species1, species2);
        BufferedReader br = edu.mitetix.compbio.util.OutputUtilities.openInput(filename);
        String line = br.readLine();
        String[] toks = new String[4];
        ArrayList<String> names1 = new ArrayList<String>(), names2 = new ArrayList<String>();
        String prevClustNum = "0";
        while (line != null) {
            edu.mitetix.compbio.util.Strings.splitIntoBuffer(line, "\t", toks);
            // Rows of one cluster must be consecutive: a new value in the first field closes the
            // cluster gathered so far, and the lists are cloned because they are cleared and
            // reused.
            if (!toks[0].equals(prevClustNum) && (!names1.isEmpty() || !names2.isEmpty())) {
                InParanoidCluster clust = new InParanoidCluster((ArrayList) names1.clone(),
                        (ArrayList) names2.clone());
                outPair.addCluster(clust);
                names1.clear();
                names2.clear();
            }
            prevClustNum = toks[0];

            // Any row whose species field differs from specName1 goes to the second side; each
            // flag picks the fourth field over the third as the gene name.
            if (toks[1].equals(specName1))
                names1.add((useProteinId1 ? toks[3] : toks[2]));
            else
                names2.add((useProteinId2 ? toks[3] : toks[2]));
            line = br.readLine();
        }
        // The final cluster, which no change of cluster number closed, is added after this from
        // the lists themselves, since they are no longer reused.
        br.close();
        // Add the last cluster of the file
        if (!names1.isEmpty() || !names2.isEmpty())
            outPair.addCluster(new InParanoidCluster(names1, names2));
        System.out.println("Finished reading " + outPair.sizeClusters() + " clusters");
        return outPair;
    }
}
