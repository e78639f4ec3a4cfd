/*
 * Loads interaction data from published datasets and merges it into an InteractionMap through
 * addInteractionSource. Each method builds fixed InteractionSource descriptors for the dataset's
 * type, method and reference, then adds one edge per record. Tab-separated files are read line by
 * line, and identifiers are mapped through GeneDB where a GeneDB is passed in. ChIP-chip p-value
 * matrices are parsed by ExpressionFileReader and then handed to updateFromMatrix. That method
 * turns every significant cell into a directed regulator-to-target edge. The class keeps no state,
 * so its methods can be called in any order on the same map.
 */
package edu.mitetix.compbio.interaction.parsers;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.expression.util.ExpressionFileReader;
import edu.mitetix.compbio.util.Strings;
import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.species.Species;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.OutputUtilities.CompressionType;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Custom interaction file parsers
 * 
 */
public class CustomParser {

    public void parseGavin2006(final String filename, CompressionType comp, InteractionMap im, GeneDB domain) throws IOException {
        System.out.println("Reading Gavin2006 file " + filename);
        BufferedReader br = OutputUtilities.openInput(filename, comp);
        String line = "";
        String ref = "Gavin et al. Proteome survey reveals modularity of the yeast cell machinery. Nature "
                        + "doi:10.1028/nature04532(2006)";
        InteractionSource inter = new InteractionSource("Literature", "Gavin2006", InteractionType.PROTEIN_PROTEIN,
                        "Affinity Percipitation", ref, "-", "16429126");
        while (line != null) {
            line = br.readLine();
            if (line == null)
                break;
            String[] toks = line.split("\t");
            // Column 0 is the bait and is looked up upper-cased. If it cannot be resolved, the
            // whole line is logged and skipped.
            GeneDBEntry vue1 = domain.getEntry(toks[0].toUpperCase());
            if (vue1 == null) {
                System.err.println("Gavin2006:Error finding " + toks[0].toUpperCase());
                continue;
            }
            // Column 1 lists preys separated by spaces. For example, "a\tb c" produces the two
            // undirected edges A-B and A-C. Each unresolved prey is logged and skipped on its own,
            // without affecting the other preys.
            String[] toks2 = toks[1].split(" ");
            for (int i = 0; i < toks2.length; i++) {
                GeneDBEntry vue2 = domain.getEntry(toks2[i].toUpperCase());
                if (vue2 == null) {
                    System.err.println("Gavin2006:Error finding " + toks2[i].toUpperCase());
                } else {
                    im.addInteractionSource(vue1.getIdentifier(), vue2.getIdentifier(), inter, false, "-");
                }
            }
        }
        br.close();
    }

    public void parsePan2006(final String filename, CompressionType comp, InteractionMap im) throws IOException {
        System.out.println("Reading Pan2006 file " + filename);
        BufferedReader br = OutputUtilities.openInput(filename, comp);
        String line = "";
        String ref = "Pan et al. A DNA integrity network in the yeast Saccharomyces cerevisiae. Cell. 2006 Mar 10;124(5):1069-81 ";
        InteractionSource lethalSource = new InteractionSource("Literature", "Pan2006", InteractionType.GENETIC_LETHAL, "dSLAM", ref, "-",
                        "16487579");
        InteractionSource sickSource = new InteractionSource("Literature", "Pan2006", InteractionType.GENETIC_SICK, "dSLAM", ref, "-",
                        "16487579");
        InteractionSource source;
        while (line != null) {
            line = br.readLine();
            if (line == null)
                break;
            String[] toks = line.split("\t");
            // The default is lethal; this also covers lines with no third column. Only a third
            // column containing "SF" and no "SL" marks the pair as sick. For example, "SF" gives
            // sick, while "SF,SL" gives lethal.
            source = lethalSource;
            if (toks.length > 2 && toks[2].indexOf("SF") != -1 && toks[2].indexOf("SL") == -1)
                source = sickSource;
            // Identifiers are passed to the map as written in the file, without any GeneDB lookup.
            im.addInteractionSource(toks[0], toks[1], source, false, "-");
        }
        br.close();
    }

    public void parsePtacek(final String filename, CompressionType comp, InteractionMap im, GeneDB domain) throws IOException {
        System.out.println("Reading Ptacek file " + filename);
        BufferedReader br = OutputUtilities.openInput(filename, comp);
        String line = "";
        String prevK = "";
        String ref = "Ptacek et al. Global analysis of protein phosphorylation in yeast. Nature 438, 679 - 684 (01 December 2005)";
        InteractionSource kinter = new InteractionSource("Literature", "PtacekComplex", InteractionType.PROTEIN_PROTEIN,
                        "Known Complex", ref, "", "16319894");
        InteractionSource inter = new InteractionSource("Literature", "PtacekPhospho", InteractionType.PROTEIN_PROTEIN,
                        "Phosphorylation Array", ref, "-", "16319894");
        try {
            while (line != null) {
                line = br.readLine();
                if (line == null)
                    break;
                String[] toks = line.split("\t");
                // Column 0 is either one kinase or a pair written with one wrapping character at
                // each end. For "(A,B)", the first character of "(A" and the last character of
                // "B)" are stripped, leaving A and B.
                String[] ks = toks[0].split(",");
                String[] kinases = new String[ks.length];
                if (ks.length == 2) {
                    kinases[0] = domain.getEntry(ks[0].substring(1)).getIdentifier();
                    kinases[1] = domain.getEntry(ks[1].substring(0, ks[1].length() - 1)).getIdentifier();
                    // The two kinases are also linked to each other as a known complex. This only
                    // happens when column 0 differs from the previous line's column 0, so
                    // consecutive rows for the same pair add that complex edge once.
                    if (!toks[0].equals(prevK))
                        im.addInteractionSource(kinases[0], kinases[1], kinter, false, "-");
                } else
                    kinases[0] = domain.getEntry(toks[0]).getIdentifier();
                // Each kinase gets a directed edge to the substrate in column 1, which is used as
                // written without a GeneDB lookup.
                for (int k = 0; k < kinases.length; k++)
                    im.addInteractionSource(kinases[k], toks[1], inter, true, "-");
                prevK = toks[0];
            }
        } finally {
            br.close();
        }
    }

    public int parseEwingMSB07(final String filename, CompressionType comp, InteractionMap im, GeneDB domain, float thres) throws IOException {
        System.out.println("Reading Ewing file " + filename);
        BufferedReader br = OutputUtilities.openInput(filename, comp);
        String line = "";
        String ref = "Ewing et al. Large-scale mapping of human protein–protein interactions by mass spectrometry. "
                        + "Molecular Systems Biology doi:10.1038/msb4100134";
        InteractionSource source = new InteractionSource("Literature", "EwingTAP", InteractionType.PROTEIN_PROTEIN, "Tandem Affinity Purification",
                        ref, "", "17353931");
        String[] toks = new String[3];
        float score;
        int intCount = 0;
        while (line != null) {
            line = br.readLine();
            if (line == null)
                break;
            // Tokens are read from the same three-slot buffer on every line, so each line is
            // expected to have the columns id1, id2 and score.
            Strings.splitIntoBuffer(line, "\t", toks);
            GeneDBEntry vue1 = domain.getEntry(toks[0]);
            GeneDBEntry vue2 = domain.getEntry(toks[1]);
            // Lines are skipped when either protein is unknown to GeneDB or the score is not a
            // number. For example, with thres 0.5 a score of 0.49 is also skipped.
            if (vue1 == null || vue2 == null)
                continue;
            score = 0;
            try {
                score = Float.parseFloat(toks[2]);
            } catch (NumberFormatException exp) {
                continue;
            }
            if (score < thres)
                continue;
            im.addInteractionSource(vue1.getIdentifier(), vue2.getIdentifier(), source, false, "-");
            // The count is of accepted lines, so repeated pairs are counted once per line they
            // appear on.
            intCount++;
        }
        br.close();
        return intCount;
    }

    public int parseProlexisHD(final String y2hFilename, final String pdFilename, CompressionType comp, InteractionMap im) throws IOException {
        AbstractList<String> y2hIds = OutputUtilities.readIds(y2hFilename, comp);
        AbstractList<String> pdIds = OutputUtilities.readIds(pdFilename, comp);
        InteractionSource y2hSource = new InteractionSource("Literature", "ProlexisHD", InteractionType.PROTEIN_PROTEIN, "Yeast Two-Hybrid",
                        "Kaltenbach et al. Huntingtin interacting proteins are genetic modifiers of neurodegeneration. Plos Genetics 3(5)", "",
                        "17500595");
        InteractionSource pdSource = new InteractionSource("Literature", "ProlexisHD", InteractionType.PROTEIN_PROTEIN, "Tandem Affinity Purification",
                        "Kaltenbach et al. Huntingtin interacting proteins are genetic modifiers of neurodegeneration. Plos Genetics 3(5)", "",
                        "17500595");
        int intCount = 0;
        // Every identifier in either list is linked undirected to the fixed identifier "3064"
        // without a GeneDB lookup. An identifier present in both lists gets one edge source per
        // list.
        for (String id : y2hIds) {
            im.addInteractionSource(id, "3064", y2hSource, false, "-");
            intCount++;
        }
        for (String id : pdIds) {
            im.addInteractionSource(id, "3064", pdSource, false, "-");
            intCount++;
        }
        // The return value is the sum of both list sizes, with duplicates included.
        return intCount;
    }

    public void parseWorkman2006(String filename, CompressionType comp, InteractionMap im, GeneDB domain, String medium) throws IOException {
        System.out.println("Reading Workman2006 file " + filename);
        String ref = "Workman et al. A systems approach to mapping DNA damage response pathways. Science. 2006 312(5776):1054-9 ";
        InteractionSource source = new InteractionSource("Literature", "Workman2006", InteractionType.PROTEIN_DNA, "Chip on-chip", ref, "-",
                        "16709784");
        ExtendedDataMatrix mat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        ExpressionFileReader reader = new ExpressionFileReader();
        // The parser settings differ from the ones the other ChIP-chip readers use only in the
        // fifth numeric argument, which is 2 here instead of 1.
        reader.updateParser("\t", 1, 2, 3, 1, 2, new String[0], 0, false);
        reader.parseData(filename, mat, false);
        updateFromMatrix(mat, im, domain, source, medium);
    }

    public void parseLee2002(String filename, CompressionType comp, InteractionMap im, GeneDB domain) throws IOException {
        System.out.println("Reading Lee2002 file " + filename);
        String ref = "Lee et al. Transcriptional Regulatory Networks in Saccharomyces cerevisiae. Science. 2002 298:799-804";
        InteractionSource source = new InteractionSource("Literature", "Lee2002", InteractionType.PROTEIN_DNA, "Chip on-chip", ref, "-",
                        "12399584");
        ExtendedDataMatrix mat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        ExpressionFileReader reader = new ExpressionFileReader();
        reader.updateParser("\t", 1, 2, 3, 1, 1, new String[0], 0, false);
        reader.parseData(filename, mat, false);
        // This dataset is always annotated with the medium "YPD", so callers cannot choose the
        // medium.
        updateFromMatrix(mat, im, domain, source, "YPD");
    }

    public void parseHarbison2004(String filename, CompressionType comp, InteractionMap im, GeneDB domain, String medium) throws IOException {
        System.out.println("Reading Harbison2004 file " + filename);
        String ref = "Harbison et al. Transcriptional Regulatory Code of a Eukaryotic Genome. Nature. 2004 431(7004):99-104";
        InteractionSource source = new InteractionSource("Literature", "Harbison2004", InteractionType.PROTEIN_DNA, "Chip on-chip", ref, "-",
                        "15343339");
        ExtendedDataMatrix mat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        ExpressionFileReader reader = new ExpressionFileReader();
        reader.updateParser("\t", 1, 2, 3, 1, 1, new String[0], 0, false);
        reader.parseData(filename, mat, false);
        // cut condition titles at the first underscore
        String[] condTitles = mat.getConditionTitles();
        // Titles must become GeneDB names, because updateFromMatrix resolves each one. For
        // example, "gcn4_YPD" becomes "GCN4". A title without an underscore is kept unchanged,
        // without upper-casing or trimming.
        for (int k = 0; k < mat.sizeConditions(); k++)
            if (condTitles[k].indexOf('_') != -1)
                condTitles[k] = condTitles[k].substring(0, condTitles[k].indexOf('_')).toUpperCase().trim();
        mat.setConditionTitles(condTitles);
        updateFromMatrix(mat, im, domain, source, medium);
    }

    public void parseSimon2001(String filename, CompressionType comp, InteractionMap im, GeneDB domain) throws IOException {
        System.out.println("Reading Simon2001 file " + filename);
        String ref = "Simon et al. Serial Regulation of Transcriptional Regulators in the Yeast Cell Cycle.  Cell. 2001 106(6):697-708";
        InteractionSource source = new InteractionSource("Literature", "Simon2001", InteractionType.PROTEIN_DNA, "Chip on-chip", ref, "-",
                        "11572776");
        ExtendedDataMatrix mat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        ExpressionFileReader reader = new ExpressionFileReader();
        reader.updateParser("\t", 1, 2, 3, 1, 1, new String[0], 0, false);
        reader.parseData(filename, mat, false);
        // cut condition titles at the first underscore
        String[] condTitles = mat.getConditionTitles();
        // Unlike the Harbison reader, every title is upper-cased and trimmed, not only titles
        // containing an underscore. For example, "swi4 " becomes "SWI4".
        for (int k = 0; k < mat.sizeConditions(); k++)
            if (condTitles[k].indexOf('_') != -1)
                condTitles[k] = condTitles[k].substring(0, condTitles[k].indexOf('_')).toUpperCase().trim();
            else
                condTitles[k] = condTitles[k].toUpperCase().trim();
        mat.setConditionTitles(condTitles);
        updateFromMatrix(mat, im, domain, source, "YPD");
    }

    /**
     * Treats each condition column as a regulator and each probe row as a possible target. A
     * p-value of at most 1E-3 becomes a directed edge from the regulator to the probe id.
     */
    private void updateFromMatrix(MatrixData mat, InteractionMap im, GeneDB domain, InteractionSource source, String medium) {
        Interactor[] sources = new Interactor[mat.sizeConditions()];
        Set[] neis = new HashSet[sources.length];
        for (int k = 0; k < mat.sizeConditions(); k++) {
            String condTitle = mat.getConditionTitle(k);
            // Every condition title must resolve in GeneDB, because the entry is dereferenced
            // directly. The regulator's symbol is set from that entry's name.
            sources[k] = im.getOrAddInteractor(domain.getEntry(condTitle).getIdentifier());
            sources[k].setSymbol(domain.getEntry(condTitle).getName());
            neis[k] = new HashSet();
        }
        for (int k = 0; k < mat.sizeProbes(); k++) {
            // Column j of a row is paired with regulator j, so each row is expected to have one
            // value per condition.
            float[] prof = mat.getDataRow(k);
            String id = mat.getProbeId(k);
            for (int j = 0; j < prof.length; j++) {
                // The cut-off includes 1E-3 itself. A cell of 5.0E-4 under medium "YPD" is stored
                // with the annotation "YPD;p:5.0E-4". The probe id is used as the target without a
                // GeneDB lookup.
                if (prof[j] <= 1E-3) {
                    im.addInteractionSource(sources[j].getIdentifier(), id, source, true, medium + ";p:" + String.valueOf(prof[j]));
                    neis[j].add(id);
                }
            }
        }
        // The total counts distinct targets per regulator and sums them, so a gene bound by two
        // regulators adds 2 to the total but 1 to allGenes.
        int total = 0;
        Set<String> allGenes = new HashSet<String>();
        for (int k = 0; k < neis.length; k++) {
            total += neis[k].size();
            allGenes.addAll(neis[k]);
        }
        System.out.println("Loaded " + total + " edges for medium " + medium + "; total targets:" + allGenes.size());
    }

    public void parseSingleChIPSet(final String filename, CompressionType comp, String query, InteractionMap im, GeneDB domain, String ref,
                    String pmid) throws IOException {
        System.out.println("Reading " + filename);
        AbstractList<String> ids = OutputUtilities.readIds(filename, comp);
        GeneDBEntry vue = domain.getEntry(query);
        // The query must resolve in GeneDB, because its entry is dereferenced without a null
        // check.
        String queryId = vue.getIdentifier();
        InteractionSource source = new InteractionSource("Literature", "-", InteractionType.PROTEIN_DNA, "ChIP", ref, "-", pmid);
        for (String id : ids) {
            vue = domain.getEntry(id);
            if (vue == null) {
                System.err.println("Error finding " + id);
                continue;
            }
            // Each listed id that resolves gets a directed edge from the query. Unresolved ids are
            // logged and skipped.
            im.addInteractionSource(queryId, vue.getIdentifier(), source, true, "-");
        }
    }

    public void parseMiRNATargetFile(final String filename, CompressionType comp, final InteractionMap im, GeneDB domain,
                    InteractionSource source) throws IOException {
        BufferedReader br = OutputUtilities.openInput(filename, comp);
        String line = br.readLine();
        int k = 0;
        String[] toks = new String[10];
        while (line != null) {
            Strings.splitIntoBuffer(line, "\t", toks);
            // Column 0 is the miRNA. Its GeneDB identifier is used when it resolves, and otherwise
            // the lower-cased raw name is kept. The target in column 1 must resolve, or the line
            // adds nothing.
            String miRNAid = toks[0].toLowerCase();
            GeneDBEntry vue = domain.getEntry(toks[0]);
            if (vue != null)
                miRNAid = vue.getIdentifier();
            vue = domain.getEntry(toks[1]);
            if (vue != null)
                im.addInteractionSource(miRNAid, vue.getIdentifier(), source, false, String.valueOf(k));
            line = br.readLine();
            k++;
        }
        // This prints the size of the whole map, which includes edges loaded before this call.
        System.out.println(im.sizeInteractions() + " interactions loaded");
        br.close();
    }

    public int parseReactome(String filename, CompressionType comp, InteractionMap im, Species species, GeneDB domain,
                    boolean includeIndirectComplex, boolean includeNeiReaction) throws IOException {
        BufferedReader br = OutputUtilities.openInput(filename, comp);
        String line;
        InteractionSource nrSource = new InteractionSource("Reactome", "1", InteractionType.ADJACENT_REACTION, "neighbouring_reaction",
                        "-", "-", "-");
        InteractionSource rSource = new InteractionSource("Reactome", "2", InteractionType.PROTEIN_PROTEIN, "reaction", "-", "-", "-");
        InteractionSource dcSource = new InteractionSource("Reactome", "3", InteractionType.PROTEIN_PROTEIN, "direct_complex", "-", "-", "-");
        InteractionSource idcSource = new InteractionSource("Reactome", "4", InteractionType.PROTEIN_PROTEIN, "indirect_complex", "-", "-", "-");
        int count = 0;
        int nrCount = 0;
        int rCount = 0;
        int dcCount = 0;
        int idcCount = 0;
        line = br.readLine();
        // Blank and '#' lines are skipped only before the first data line; later lines are all
        // parsed as data.
        while (line != null && (line.length() == 0 || line.charAt(0) == '#'))
            line = br.readLine();
        while (line != null) {
            String[] toks = line.split("\t");
            AbstractList<String> ids1 = new ArrayList<String>();
            AbstractList<String> ids2 = new ArrayList<String>();
            // For yeast, only columns 0 and 3 are read, as "DB:ID". A side is kept only when its
            // DB prefix is exactly "SGD", and both sides must qualify. For example, "SGD:S1" with
            // "UniProt:P2" yields no pair.
            if (species.equals(TaxonomyUniverse.getSaccharomycesCerevisiae())) {
                String id1 = null;
                String id2 = null;
                String db1 = toks[0].split(":")[0];
                if (db1.equals("SGD"))
                    id1 = toks[0].split(":")[1];
                else
                    id1 = null;
                String db2 = toks[3].split(":")[0];
                if (db2.equals("SGD"))
                    id2 = toks[3].split(":")[1];
                else
                    id2 = null;
                if (id1 != null && id2 != null) {
                    ids1.add(id1);
                    ids2.add(id2);
                }
            } else if (!toks[2].equals("") && !toks[5].equals("")) {
                for (String tok : toks[2].split("\\|"))
                    ids1.add(tok.split(":")[1]);
                for (String tok : toks[5].split("\\|"))
                    ids2.add(tok.split(":")[1]);
            }
            // Every id on one side is paired with every id on the other. For example, "a:X|a:Y"
            // against "b:Z" gives X-Z and Y-Z.
            if (!ids1.isEmpty() && !ids2.isEmpty()) {
                for (String id1 : ids1) {
                    for (String id2 : ids2) {
                        GeneDBEntry vue1 = domain.getEntry(id1);
                        GeneDBEntry vue2 = domain.getEntry(id2);
                        if (vue1 == null || vue2 == null)
                            continue;
                        id1 = vue1.getIdentifier();
                        id2 = vue2.getIdentifier();
                        // Pairs that map to the same GeneDB identifier are skipped as self-edges.
                        if (id1.equals(id2))
                            continue;
                        // Column 6 selects the edge kind and column 7 becomes the annotation.
                        // Neighbouring reactions and indirect complexes are only added when their
                        // flag is set. Any other value in column 6 stops the whole parse with an
                        // exception.
                        if (toks[6].equals("neighbouring_reaction")) {
                            if (includeNeiReaction) {
                                im.addInteractionSource(id1, id2, nrSource, false, toks[7]);
                                nrCount++;
                            }
                        } else if (toks[6].equals("reaction")) {
                            im.addInteractionSource(id1, id2, rSource, false, toks[7]);
                            rCount++;
                        } else if (toks[6].equals("direct_complex")) {
                            im.addInteractionSource(id1, id2, dcSource, false, toks[7]);
                            dcCount++;
                        } else if (toks[6].equals("indirect_complex")) {
                            if (includeIndirectComplex) {
                                im.addInteractionSource(id1, id2, idcSource, false, toks[7]);
                                idcCount++;
                            }
                        } else {
                            throw new IllegalStateException("Unknown interaction type " + toks[6]);
                        }
                    }
                }
                // count goes up for each row that has ids on both sides, even if all of its pairs
                // were then skipped or filtered out. It therefore counts rows, not edges.
                count++;
            }
            line = br.readLine();
        }
        System.out.println(nrCount + " Reactome neighbouring_reactions");
        System.out.println(rCount + " Reactome reactions");
        System.out.println(dcCount + " Reactome direct_complexs");
        System.out.println(idcCount + " Reactome indirect_complex");
        br.close();
        return count;
    }

}
