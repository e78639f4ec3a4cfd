package scripts.zf;
import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.MatrixDataValuesFilter;
import edu.mitetix.compbio.expression.PatternDescriptorType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MatrixDataNormalizer;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.mirna.MiRNATargetDB;
import edu.mitetix.compbio.interaction.mirna.TargetScanParser;
import edu.mitetix.compbio.mirna.MirFamiliesDB;
import edu.mitetix.compbio.mirna.MirSequenceDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationDB;
import edu.mitetix.compbio.pathway.SimpleAnnotationSet;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.species.TranslationUtilities;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scripts.ScriptBase;

public class NeurodAnalysis extends ScriptBase {

    /**
     * Loads a table of chromatin marks in different cells produced by Mikkelsen et al and returns them in
     * a contatainer of SimpleAnnotationSets.
     */
    public static SimpleAnnotationDB loadMikkelsen(GeneDB domain) throws  IOException {
        System.out.println("Generating Mikkelsen annotations...");

        String[][] table = OutputUtilities.readStringTable(getRoot() + "annotation/mmu/Mikkelsen.txt", true);
        Set<String> bgSet = new HashSet<>();

        SimpleAnnotationSet esk4 = new SimpleAnnotationSet("ESC H3K4me3 only", "ESC H3K4me3 only");
        SimpleAnnotationSet esk27 = new SimpleAnnotationSet("ESC H3K27me3 only", "ESC H3K27me3 only");
        SimpleAnnotationSet esBivalent = new SimpleAnnotationSet("ESC bivalent", "ESC bivalent");
        SimpleAnnotationSet esNone = new SimpleAnnotationSet("ESC none", "ESC none");
        SimpleAnnotationSet npk4 = new SimpleAnnotationSet("NP H3K4me3 only", "NP H3K4me3 only");
        SimpleAnnotationSet npk27 = new SimpleAnnotationSet("NP H3K27me3 only", "NP H3K27me3 only");
        SimpleAnnotationSet npBivalent = new SimpleAnnotationSet("NP bivalent", "NP bivalent");
        SimpleAnnotationSet npNone = new SimpleAnnotationSet("NP none", "NP none");
        SimpleAnnotationSet mefk4 = new SimpleAnnotationSet("MEF H3K4me3 only", "MEF H3K4me3 only");
        SimpleAnnotationSet mefk27 = new SimpleAnnotationSet("MEF H3K27me3 only", "MEF H3K27me3 only");
        SimpleAnnotationSet mefBivalent = new SimpleAnnotationSet("MEF bivalent", "MEF bivalent");
        SimpleAnnotationSet mefNone = new SimpleAnnotationSet("MEF none", "MEF none");

        SimpleAnnotationSet allK4  = new SimpleAnnotationSet("all H3K4me3", "all H3K4me3");
        SimpleAnnotationSet allSilenced = new SimpleAnnotationSet("all silenced", "all silenced");

        SimpleAnnotationSet npResolvedToK4 = new SimpleAnnotationSet("Resolved to H3K4me3 in NPC", "Resolved to H3K4me3 in NPC");
        SimpleAnnotationSet npResolvedToK27 = new SimpleAnnotationSet("Resolved to H3K27me3 in NPC", "Resolved to H3K27me3 in NPC");
        SimpleAnnotationSet mefResolvedToK4 = new SimpleAnnotationSet("Resolved to H3K4me3 in MEFs", "Resolved to H3K4me3 in MEFs");
        SimpleAnnotationSet mefResolvedToK27 = new SimpleAnnotationSet("Resolved to H3K27me3 in MEFs", "Resolved to H3K27me3 in MEFs");

        SimpleAnnotationSet hcp = new SimpleAnnotationSet("High CpG", "High CpG");
        SimpleAnnotationSet lcp = new SimpleAnnotationSet("Low CpG", "Low CpG");
        SimpleAnnotationSet icp = new SimpleAnnotationSet("Intermediate CpG", "Intermediate CpG");

        for (String[] row : table) {
            String symbol = row[2];
            GeneDBEntry entry = domain.getEntry(symbol);
            // Symbols absent from the domain are skipped outright, so they join no set at all, not
            // even a "none" set.
            if (entry == null)
                continue;
            boolean
                    isESK4 = false, isESK27 = false, isESBivalent = false,
                    isNPCK4 = false, isNPCK27 = false, isNPCBivalent = false,
                    isMEFK4 = false, isMEFK27 = false, isMEFBivalent = false;

            String id = entry.getIdentifier();
            if (row[5].equals("K4")) {
                esk4.addGene(id); isESK4 = true;
            }
            else if (row[5].equals("K27")) {
                esk27.addGene(id); isESK27 = true;
            }
            else if (row[5].equals("K4+K27")) {
                esBivalent.addGene(id); isESBivalent = true;
            }
            else esNone.addGene(id);
            if (row[6].equals("K4")) {
                npk4.addGene(id);  isNPCK4 = true;
            }
            else if (row[6].equals("K27")) {
                npk27.addGene(id); isNPCK27 = true;
            }
            else if (row[6].equals("K4+K27")) {
                npBivalent.addGene(id); isNPCBivalent = true;
            }
            else npNone.addGene(id);
            if (row[7].equals("K4")) {
                mefk4.addGene(id); isMEFK4 = true;
            }
            else if (row[7].equals("K27")) {
                mefk27.addGene(id); isMEFK27 = true;
            }
            else if (row[7].equals("K4+K27")) {
                mefBivalent.addGene(id); isMEFBivalent = true;
            }
            else mefNone.addGene(id);

            // Unlike the mark columns there is no fallback here: a row with any other CpG value
            // joins no CpG set.
            if (row[4].equals("HCP")) {
                hcp.addGene(id);
            }
            else if (row[4].equals("LCP")) {
                lcp.addGene(id);
            }
            else if (row[4].equals("ICP")) {
                icp.addGene(id);
            }
            bgSet.add(id);

            // The flags exist because these sets combine marks from all three cell types, which
            // the single-column branches above cannot see. Resolved sets need ES bivalent with a
            // single mark in the later cell type.
            if (isESK4 && isNPCK4 && isMEFK4) allK4.addGene(id);
            if (isESBivalent && isNPCK4) npResolvedToK4.addGene(id);
            if (isESBivalent && isMEFK4) mefResolvedToK4.addGene(id);
            if (isESBivalent && isNPCK27) npResolvedToK27.addGene(id);
            if (isESBivalent && isMEFK27) mefResolvedToK27.addGene(id);


            // Silenced means K27 or bivalent in each of ES, NPC and MEF; a gene with K4 alone in
            // any one cell type is left out.
            if ((isESK27 || isESBivalent) && (isNPCK27 || isNPCBivalent) && (isMEFK27 || isMEFBivalent))
                allSilenced.addGene(id);
        }

        SimpleAnnotationDB outDB = new SimpleAnnotationDB("Mikkelsen marks");
        outDB.addAnnotationSet(esk4);
        outDB.addAnnotationSet(esk27);
        outDB.addAnnotationSet(esBivalent);
        outDB.addAnnotationSet(esNone);
        outDB.addAnnotationSet(npk4);
        outDB.addAnnotationSet(npk27);
        outDB.addAnnotationSet(npBivalent);
        outDB.addAnnotationSet(npNone);
        outDB.addAnnotationSet(mefk4);
        outDB.addAnnotationSet(mefk27);
        outDB.addAnnotationSet(mefBivalent);
        outDB.addAnnotationSet(mefNone);

        outDB.addAnnotationSet(allK4);
        outDB.addAnnotationSet(allSilenced);
        outDB.addAnnotationSet(npResolvedToK4);
        outDB.addAnnotationSet(npResolvedToK27);
        outDB.addAnnotationSet(mefResolvedToK4);
        outDB.addAnnotationSet(mefResolvedToK27);

        outDB.addAnnotationSet(lcp);
        outDB.addAnnotationSet(icp);
        outDB.addAnnotationSet(hcp);

        System.out.println("Finished generating " + outDB.sizeAnnotations() + " annotation sets");
        return outDB;
    }


    public void buildZFMiRNATargets() throws IOException {
        TargetScanParser tsp = new TargetScanParser();

        //Read in zebrafish targets
        Species species =  TaxonomyUniverse.getZebrafish();
        MiRNATargetDB targetDB = new MiRNATargetDB("ZF conserved");

        // Maps a value in column 3 to the family in column 1 of the context-score table. Both
        // target reads below use this mapping.
        Map<String,String> memberToFamily = TranslationUtilities.loadMapping("W:\\jdoe\\zf\\annotations\\dre_mir_for_contextScores.txt",
                "\t",3, 1);

        MiRNATargetDB noncons = new MiRNATargetDB("ZF non-conserved");

        // The non-conserved set is read into its own database and written before the conserved set
        // is read, so the two binaries never share entries.
        tsp.readTargetScan5StandAlone(noncons, "W:\\jdoe\\zf\\sequence\\dr6.completeUTRs.zfonly.TS.targets.txt",
                "W:\\jdoe\\zf\\sequence\\dr6.completeUTRs.utrs.TS.context.txt.gz", OutputUtilities.CompressionType.UNCOMPRESSED,
                String.valueOf(species.getTaxaID()), true, new HashMap<>(),
                null, new HashMap<>(),
               memberToFamily);

        System.out.println(noncons.sizeMiRNA() + " miRNAs and " + noncons.sizeTargets() + " targets");
        noncons.writeBinary( "zf/zf.targetscan.nonconserved.bin");

        // The conserved set uses the Pct file, with 0.1F passed as the cutoff to the Pct reader.
        // It shares the member-to-family mapping and the context scores file with the
        // non-conserved read.
        tsp.readTargetScan5StandAloneWithPct(targetDB, "W:\\jdoe\\zf\\sequence\\dr6.completeUTRs.utrs.TS.pct.txt",
                "W:\\jdoe\\zf\\sequence\\dr6.completeUTRs.utrs.TS.context.txt.gz", OutputUtilities.CompressionType.UNCOMPRESSED,
                String.valueOf(species.getTaxaID()), true, new HashMap<>(),
                null, new HashMap<>(), 0.1F,
                memberToFamily);



        System.out.println(targetDB.sizeMiRNA() + " miRNAs and " + targetDB.sizeTargets() + " targets");
        targetDB.writeBinary("zf/zf.targetscan.conserved.bin");

    }


    /**
     *prepare the list of miRs for the zebrafish from miRBase 18
     */
    public void prepareZFMiRNAList() throws IOException {
        MirFamiliesDB famDB = new MirFamiliesDB("mirdrosha/mb18.miFam.dat", "mirdrosha/mb18.miRNA.dat");
        MirSequenceDB seqDB = new MirSequenceDB("mirdrosha/mb18.miRNA.dat", MirSequenceDB.FileFormat.MIRBASE);
        Map<String, Set<String>> seed2mirs = new HashMap<>();

        for (String fam : famDB.getFamilyIds()) {
            // Families with no dre members are skipped.
            Set<String> dreMirs = famDB.getFamilyIds(fam, "dre");
            if (dreMirs == null || dreMirs.isEmpty()) continue;
            for (String mir : dreMirs) {
                for (String mature : famDB.getMatures(mir)) {
                    String seq = seqDB.getSequence(mature);
                    System.out.println(mir + "\t" + mature + "\t" + seq + "\t" + seq.substring(1,8));
                    // The seed is the 7 characters at 0-based positions 1 to 7, so matures sharing
                    // those characters fall under one key. Every mature must have a sequence in
                    // seqDB and be at least 8 characters long, or this line throws.
                    CollectionUtil.addToMultiMap(seq.substring(1,8), mature, seed2mirs);
                }
            }
        }

        Map<String,String> seed2canFamily = TranslationUtilities.loadMapping("W:\\jdoe\\TS\\miR_Family_info_all.txt", "\t", 2, 1);
        BufferedWriter bw = OutputUtilities.openOutput("W:\\jdoe\\zf\\annotations\\dre_mir_info_mb18.txt");
        BufferedWriter bwForContext = OutputUtilities.openOutput("W:\\jdoe\\zf\\annotations\\dre_mir_for_contextScores_mb18.txt");
        // Each seed gives one line in the family table and one context line per mature miRNA that
        // shares it.
        for (String seed : seed2mirs.keySet()) {
            String famName = seed2canFamily.get(seed);
            if (famName == null) {
                AbstractList<String> nameList = new ArrayList<>(seed2mirs.get(seed));
                Collections.sort(nameList);
                // With no canonical family for the seed, a name is built from the alphabetically
                // sorted members: the first name drops its first 4 characters and each later one
                // drops its first 8, so dre-miR-1 and dre-miR-206 give dre-miR-1/206.
                famName = "dre-" + nameList.get(0).substring(4);
                for (int i = 1; i < nameList.size(); i++) {
                    famName += "/" + nameList.get(i).substring(8);
                }
            }
            for (String name : seed2mirs.get(seed)) {
                bwForContext.write(famName + "\t7955\t" + name + "\t" + seqDB.getSequence(name) + "\n");
            }
            bw.write(famName + "\t" + seed + "\t7955\n");
        }
        bw.close();
        bwForContext.close();
    }


    public ModuleSet extractMotorNeuronsSets(ExtendedDataMatrix motorData, InteractionMap im) {
        ModuleSet sm = new ModuleSet("Motor neurons");

        Set<String> nscEnriched = new HashSet<>();
        Set<String> granuleEnriched = new HashSet<>();
        for (int k = 0; k < motorData.sizeProbes(); k++) {
            String id = motorData.getProbeId(k);
            float[] prof = motorData.getDataRow(k);

            // A probe counts as enriched only above 60 and more than twice column 0; with
            // prof[0]=25 and prof[3]=80 the ratio is 3.2 and it passes, while prof[3]=45 fails the
            // absolute cutoff. A zero in column 0 makes the ratio infinite, so that probe passes
            // whenever column 3 is above 60.
            if (prof[3] > 60 && prof[3]/prof[0] > 2) {
                nscEnriched.add(id);
            }
            if (prof[1] > 60 && prof[1]/prof[0] > 2) {
                granuleEnriched.add(id);
            }

        }

        // A module is made even when its set is empty, so the ModuleSet always holds these two
        // modules.
        sm.addModule(new Module("NSC enriched", im, im.getOrAddInteractors(nscEnriched)));
        sm.addModule(new Module("Granule enriched", im, im.getOrAddInteractors(granuleEnriched)));

        return sm;
    }


    /**
     * Loads and normalizes the neural differentiation datasets.
     */
    public void processNeuralDatasets(AbstractList<ExtendedDataMatrix> expDatas) throws IOException {
        Map<String,String> conv430 = TranslationUtilities.loadMapping(getRoot()+ "conversion/mmu/MG430_2.0_Probe2EntrezGene.txt");
        Map<String,String> convNIA22 = TranslationUtilities.loadMapping(getRoot()+ "conversion/mmu/nia22k2gene.txt");
        Map<String,String> convNIA44 = TranslationUtilities.loadMapping(getRoot()+ "conversion/mmu/nia44k2gene.txt");

        MatrixCollapsor collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.SELECT_HIGHEST_CONDITION_VALUE);



        ExtendedDataMatrix motorData = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "motor neurons(GSE20899)");
        loadDataSimple(getRoot()+"expression/mmu/Neural/GSE20899.txt", motorData, false, MissingValueEstimator.EstimationMethod.NO_ESTIMATION);
        // Symbols must be attached before collapseBySymbol, which groups rows by symbol.
        motorData.obtainSymbols(conv430);
        MatrixDataNormalizer mdn = new MatrixDataNormalizer(motorData);
        mdn.setFloorCeiling(40, 40000);


        motorData = collapsor.collapseBySymbol(motorData);
        // Datasets are appended in a fixed order, starting with motorData, so callers that index
        // expDatas depend on this sequence.
        expDatas.add(motorData);

        ExtendedDataMatrix brainData1 = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Brain cell types (GSE9566)");
        loadDataSimple(getRoot()+"expression/mmu/Brain/GSE9566-GPL1261_series_matrix.txt", brainData1, false,
                MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.UNCOMPRESSED );
        mdn = new MatrixDataNormalizer(brainData1);
        // The power transform runs before the floor and ceiling, so the 40..40000 bounds apply to
        // the transformed values. In GSE9566 symbols are attached afterwards, which is still
        // before collapsing.
        mdn.normalizePow(2.0);
        mdn.setFloorCeiling(40, 40000);


        brainData1.obtainSymbols(conv430);

        brainData1 = collapsor.collapseBySymbol(brainData1);
        // Only this dataset and esNPCMEF are standardized; the others are added as collapsed.
        standardize(brainData1);
        expDatas.add(brainData1);

        ExtendedDataMatrix esNPCMEF = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "ES/NPC/MEF (GSE8024)");
        loadDataSimple(getRoot()+"expression/mmu/Neural/GSE8024.txt", esNPCMEF, false,
                MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.UNCOMPRESSED );
        esNPCMEF.obtainSymbols(conv430);
        mdn = new MatrixDataNormalizer(esNPCMEF);
        mdn.setFloorCeiling(40, 40000);

        esNPCMEF = collapsor.collapseBySymbol(esNPCMEF);
        standardize(esNPCMEF);
        expDatas.add(esNPCMEF);

        MatrixDataValuesFilter mdvf = new MatrixDataValuesFilter(MatrixDataValuesFilter.FilterMethod.BY_THRESHOLD,
                PatternDescriptorType.MAX_MIN_RATIO, 1.5F);

        ExtendedDataMatrix neuralPath = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Neural differentiation (GSE4082)");
        loadDataSimple(getRoot()+"expression/mmu/Neural/GSE4082.txt", neuralPath, false,
                MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.UNCOMPRESSED );
        neuralPath.obtainSymbols(convNIA22);
        mdn = new MatrixDataNormalizer(neuralPath);
        mdn.normalizePow(10.0);
        neuralPath = collapsor.collapseBySymbol(neuralPath);
        expDatas.add(neuralPath);



        // Replacing the collapsor changes only the last two datasets: duplicate symbols are
        // averaged there, while the earlier ones keep the highest condition value.
        collapsor = new MatrixCollapsor(MatrixCollapsor.CollapsingMethod.PROFILE_AVERAGE);
        ExtendedDataMatrix multiPath = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Multiple differentiation (GSE11523)");
        loadDataSimple(getRoot()+"expression/mmu/Neural/multi.preproc.txt", multiPath, true,
                MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.UNCOMPRESSED );
        multiPath.obtainSymbols(convNIA44);
        mdn = new MatrixDataNormalizer(multiPath);
        mdn.normalizePow(10.0);
        multiPath = collapsor.collapseBySymbol(multiPath);
        expDatas.add(multiPath);

        ExtendedDataMatrix diffNeurons = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION, "Multiple differentiation (GSE11523)");
        loadDataSimple("zf/arrays/GSE27655.txt", diffNeurons, false,
                MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION, false, OutputUtilities.CompressionType.UNCOMPRESSED );
        diffNeurons.obtainSymbols(conv430);
        diffNeurons = collapsor.collapseBySymbol(diffNeurons);
        expDatas.add(diffNeurons);
    }





}
