/*
 * Searches each annotation set for genes around which the set's members crowd along the genome,
 * and saves the strongest non-overlapping hits as modules. analyze orders genome genes by distance
 * from each candidate centre gene and marks which ones are set members. It scores that 0/1 vector
 * with a minimum-hypergeometric test and writes hits with bound and p-value at most 1e-6 to
 * chrom_bias_out.txt. It then walks the hits in the order given by sortWithRanks on their
 * p-values, keeping up to 100 with disjoint gene sets, and saves them as a SubsetAnalyzer session
 * that load reopens in a viewer. The prepare methods separately map mouse RefSeq tables to human
 * gene IDs and write gene-to-label files.
 */
package scripts.tf;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.geneorder.DefaultAnnotatedGenomeLoader;
import edu.mitetix.compbio.geneorder.SysbioAnnotatedGenome;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.pathway.AnnotationDB;
import edu.mitetix.compbio.pathway.AnnotationDBManager;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;
import edu.mitetix.compbio.util.mhg.Calculate_mHG;
import edu.mitetix.compbio.util.mhg.HGScore;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class AnalyzeBindingSiteChromosomalBias extends ScriptBase {

    /**
     * analyze passes species, paths and bgSet into the SubsetAnalyzer it builds; operateYeast sets
     * species and paths before calling it.
     */
    Species species = null;
    /**
     * analyze and operateYeast each use their own domain parameter or local, which hides this
     * field.
     */
    GeneDB domain = null;
    AnnotationDBManager paths = null;
    Set<String> bgSet = null;

    /**
     * Results are kept in five parallel lists (ps, scores, genes, sets, inChrom), where index i in
     * each describes the same hit, so one rank array from sorting ps indexes all of them.
     */
    public void analyze(AnnotationDB db, SysbioAnnotatedGenome genome, GeneDB domain) throws IOException {
        AbstractList<String> testedIds = new ArrayList<String>(genome.getAllIds());

        AbstractList<Float> ps = new ArrayList<Float>();
        AbstractList<Double> scores = new ArrayList<Double>();
        AbstractList<String> genes = new ArrayList<String>();
        AbstractList<Set<String>> inChrom = new ArrayList<Set<String>>();
        AbstractList<String> sets = new ArrayList<String>();
        // IDs in known_clusters.txt are never used as centre genes, and the same set is handed to
        // the distance ordering.
        HashSet<String> knownClusters = new HashSet<String>(OutputUtilities.readIds("known_clusters.txt"));
        BufferedWriter bw = OutputUtilities.openOutput("chrom_bias_out.txt");
        for (String annotName : db.getAnnotationNames()) {
            System.out.println(annotName);
            Set<String> tarSet = db.getAnnotationSet(annotName).getGenes();
            int count = 0;
            for (String gene : testedIds) {
                if (knownClusters.contains(gene)) {
                    continue;
                }
                // A null ordering means no distance order exists for this gene, so it is skipped.
                AbstractList<String> sorted = genome.getGenesOrderedByDistanceFrom(gene, knownClusters);
                if (sorted == null) {
                    continue;
                }
                // vec[k] is 1 when the k-th nearest gene is in the annotation set, e.g. sorted
                // [A,B,C] with only B in the set gives [0,1,0] and targetCount 1.
                int[] vec = new int[sorted.size()];
                int targetCount = 0;
                for (int k = 0; k < vec.length; k++) {
                    boolean inTarget = tarSet.contains(sorted.get(k));
                    vec[k] = inTarget ? 1 : 0;
                    if (inTarget) {
                        targetCount++;
                    }
                }
                // Centres seeing fewer than three set members are not tested at all.
                if (targetCount < 3) {
                    continue;
                }
                HGScore hg = Calculate_mHG.calculate_mHGT(vec, targetCount, 100);
                // bound is the mHG score times targetCount, e.g. score 1e-8 with 50 targets gives
                // 5e-7, which passes the 1e-6 cut; failing hits are dropped before calcPvalue is
                // run.
                float bound = (float) hg.score * targetCount;
                if (bound > 0.000001) {
                    continue;
                }
                float p = (float) hg.calcPvalue(100);
                if (p > 0.000001) {
                    continue;
                }
                // All four lists are appended together here, and inChrom a few lines below, so
                // their indices stay aligned.
                scores.add(hg.score);
                ps.add(p);
                genes.add(gene);
                sets.add(annotName);
                HashSet<String> thisSet = new HashSet<String>();
                // Collects set members in order of distance from the centre, stopping once the
                // collected set has grown past hg.b.
                for (String id : sorted) {
                    if (thisSet.size() > hg.b) {
                        break;
                    }
                    if (tarSet.contains(id)) {
                        thisSet.add(id);
                    }
                }
                // The display name falls back to the raw ID when the gene DB has no entry.
                String name = gene;
                GeneDBEntry entry = domain.getEntry(gene);
                if (entry != null) {
                    name = entry.getName();
                }
                // Columns are annotation, gene ID, name, p-value, mHG score, chromosome and the
                // size of the collected set.
                bw.write(annotName + "\t" + gene + "\t" + name + "\t" + p + "\t" + hg.score + "\t"
                        + genome.getChromosomeForGene(gene).getName() + "\t" + thisSet.size() + "\n");
                inChrom.add(thisSet);
                count++;
            }
        }
        bw.close();

        // The p-values are copied into a primitive array because VecCalc.sortWithRanks takes
        // float[].
        float[] psArr = new float[ps.size()];
        for (int k = 0; k < ps.size(); k++) {
            psArr[k] = ps.get(k);
        }

        InteractionMap im = new InteractionMap("-");
        ModuleSet sm = new ModuleSet("-");
        Set<String> covered = new HashSet<String>();

        // ranks[k] gives the original hit index at position k of the sorted order, so it indexes
        // genes, inChrom, sets and scores.
        int[] ranks = VecCalc.sortWithRanks(psArr);
        int k = 0, reported = 0;
        // k advances over skipped hits as well as reported ones, while reported alone caps the
        // output at 100 modules.
        while (k < ranks.length && reported < 100) {
            String id = genes.get(ranks[k]);
            String name = id;
            GeneDBEntry entry = domain.getEntry(id);
            Set<String> thisSet = inChrom.get(ranks[k]);
            // skip sets overlapping genes already reported
            if (CollectionUtil.sizeOverlap(thisSet, covered) > 0) {
                // Because covered grows with each reported set, any later hit sharing even one
                // gene with an earlier one is dropped, so the saved modules are disjoint.
                k++;
                continue;
            }
            if (entry != null) {
                name = entry.getName();
            }
            System.out.println(sets.get(ranks[k]) + "\t" + id + "\t" + name + "\t" + psArr[k] + "\t" + scores.get(ranks[k])
                    + "\t" + genome.getChromosomeForGene(id).getName());
            // Each module is named by its position k in the sorted order, and its genes are
            // registered in the shared InteractionMap im.
            sm.addModule(new Module("" + k, im, im.getOrAddInteractors(thisSet)));
            covered.addAll(thisSet);
            k++;
            reported++;
        }

        // The session gets an empty matrix with no condition titles, so the saved modules carry
        // gene sets only.
        ExtendedDataMatrix dummyMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        dummyMat.setConditionTitles(new String[0]);
        SubsetAnalyzer applic = new SubsetAnalyzer(true, new ModuleSet[] { sm }, im, dummyMat, species, domain, paths, null,
                null, bgSet);
        // load reads back this same session path.
        applic.saveSession("sessions/mhg.bin", new ProgressManager(false));
    }

    /**
     * Sets the species and paths fields before analyze runs, and tests the chip-on-chip annotation
     * sets against the yeast genome.
     */
    public void operateYeast() throws IOException {
        species = TaxonomyUniverse.getSaccharomycesCerevisiae();
        GeneDB domain = loadSCEDomain();
        SysbioAnnotatedGenome genome = new DefaultAnnotatedGenomeLoader().load(species, domain);
        genome.getAllIds();
        paths = initSCEAnnotations(domain);
        AnnotationDB db = paths.getDB("Chip-on-chip");
        analyze(db, genome, domain);
    }

    public void operateHuman() throws IOException {
        throw new Error("Unresolved compilation problem: \n\tThe method initTargetSets(Map<String,Set<String>>, Map<String,String>, GeneDB, null) is undefined for the type AnalyzeSecondaryTargets\n");
    }

    /**
     * Restores the session written by analyze, fills in symbols from its gene DB, and rebuilds the
     * annotated genome from the session's species and gene DB before opening the viewer.
     */
    public void load() throws IOException {
        SubsetAnalyzer applic = new SubsetAnalyzer();
        applic.loadSession("sessions/mhg.bin", new ProgressManager(false), true);
        applic.getInteractionMap().obtainSymbols(applic.getGeneDB());
        SysbioAnnotatedGenome genome = new DefaultAnnotatedGenomeLoader().load(applic.getSpecies(), applic.getGeneDB());
        applic.setAnnotatedGenome(genome);
        applic.startViewer();

    }

    /**
     * Column 0 of each row holds a mouse RefSeq ID, mapped to mouse Ensembl, then human Ensembl,
     * then a human gene ID; any missing link drops the row.
     */
    public void prepareKimNineFactors() throws IOException {
        String[][] table = OutputUtilities.readStringTable(getRoot() + "chip-chip/mmu/KimNineFactors/Kim.txt", true);
        // The header comes from the table just read, so this call must follow readStringTable;
        // factors[j] names the column of row[j].
        String[] factors = OutputUtilities.getLatestTableHeader().split("\t");
        Map<String, String> refseq2ens = TranslationUtilities.loadMapping(getRoot()
                + "chip-chip/mmu/KimNineFactors/Kim.Refseq2Ens.txt");
        Map<String, String> mouse2human = TranslationUtilities.loadMapping(getRoot() + "expression/hsa/StemCellRelated/mouse/"
                + "Ens47_mouse_2_human.txt", "\t", 3, 2);
        Map<String, String> human2gene = TranslationUtilities.loadMapping(getRoot() + "expression/hsa/StemCellRelated/mouse/"
                + "Ens47_2_EntrezGene.txt", "\t", 1, 2);
        BufferedWriter bw = OutputUtilities.openOutput(getRoot() + "chip-chip/mmu/KimNineFactors/Kim.human.txt");
        for (String[] row : table) {
            String mRefSeq = row[0];
            String ens = refseq2ens.get(mRefSeq);
            if (ens == null) {
                continue;
            }
            String humanEns = mouse2human.get(ens);
            if (humanEns == null) {
                continue;
            }
            String geneid = human2gene.get(humanEns);
            if (geneid == null) {
                continue;
            }
            // Each later column whose cell is exactly "target" yields one gene-to-factor line.
            for (int j = 1; j < row.length; j++) {
                if (row[j].equals("target")) {
                    bw.write(geneid + "\t" + factors[j] + " mouse (Kim '08)\n");
                }
            }
        }
        bw.close();
    }

    /**
     * Column 1 of each row is a comma-separated list of mouse RefSeq IDs, and each one that maps
     * through the same three translations to a human gene gets that row's labels.
     */
    public void prepareFouseMethylation() throws IOException {
        String[][] table = OutputUtilities.readStringTable(getRoot() + "chip-chip/mmu/FouseMethylation/mmc5.txt", true);
        Map<String, String> refseq2ens = TranslationUtilities.loadMapping(getRoot()
                + "chip-chip/mmu/KimNineFactors/Kim.Refseq2Ens.txt");
        Map<String, String> mouse2human = TranslationUtilities.loadMapping(getRoot() + "expression/hsa/StemCellRelated/mouse/"
                + "Ens47_mouse_2_human.txt", "\t", 3, 2);
        Map<String, String> human2gene = TranslationUtilities.loadMapping(getRoot() + "expression/hsa/StemCellRelated/mouse/"
                + "Ens47_2_EntrezGene.txt", "\t", 1, 2);
        BufferedWriter bw = OutputUtilities.openOutput(getRoot() + "chip-chip/mmu/FouseMethylation/Fouse.human.txt");
        for (String[] row : table) {
            String[] genes = row[1].split(",");
            for (String mRefSeq : genes) {
                String ens = refseq2ens.get(mRefSeq);
                if (ens == null) {
                    continue;
                }
                String humanEns = mouse2human.get(ens);
                if (humanEns == null) {
                    continue;
                }
                String geneid = human2gene.get(humanEns);
                if (geneid == null) {
                    continue;
                }
                // Columns 2 and 3 are always written, so every row needs at least four columns.
                bw.write(geneid + "\t" + row[2] + " CpG class mouse (Fouse '08)\n");
                bw.write(geneid + "\t" + row[3] + " histone (K4 or K27) mouse (Fouse '08)\n");
                // Later columns are read only when the row is long enough to hold them: 4 and 5
                // are joined into one label, and each of 6 to 11 is written only when present and
                // non-empty.
                if (row.length >= 6) {
                    bw.write(geneid + "\t" + row[4] + row[5] + " mouse (Fouse '08)\n");
                    if (row.length >= 7) {
                        if (!row[6].equals("")) {
                            bw.write(geneid + "\t" + row[6] + " island methylated mouse (Fouse '08)\n");
                        }
                        if (row.length >= 8) {
                            if (!row[7].equals("")) {
                                bw.write(geneid + "\t" + row[7] + " mouse (Fouse '08)\n");
                            }
                            if (row.length >= 9) {
                                if (!row[8].equals("")) {
                                    bw.write(geneid + "\t" + row[8] + " mouse (Fouse '08)\n");
                                }
                                if (row.length >= 10) {
                                    if (!row[9].equals("")) {
                                        bw.write(geneid + "\t" + row[9] + " mouse (Fouse '08)\n");
                                    }
                                    if (row.length >= 11) {
                                        if (!row[10].equals("")) {
                                            bw.write(geneid + "\t" + row[10] + " mouse (Fouse '08)\n");
                                        }
                                        if (row.length >= 12) {
                                            if (!row[11].equals("")) {
                                                bw.write(geneid + "\t" + row[11] + " mouse (Fouse '08)\n");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        bw.close();
    }

    public final static void main(String[] args) throws IOException {
        AnalyzeBindingSiteChromosomalBias script = new AnalyzeBindingSiteChromosomalBias();
        script.operateHuman();
    }

}
