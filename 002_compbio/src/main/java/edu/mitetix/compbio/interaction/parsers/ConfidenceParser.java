/*
 * Writes every interaction's confidence to a tab-separated file and reads such files back into an
 * InteractionMap. writeConfidences emits one "source\ttarget\tconfidence" line per edge, which is
 * the same three-column layout that readConfidences parses. When reading, rows below the threshold
 * are dropped, and only pairs whose interactors already exist in the map are applied.
 */
package edu.mitetix.compbio.interaction.parsers;

import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;

/**
 * Parse confidence files
 * 
 */
public class ConfidenceParser {

    public void writeConfidences(String filename, InteractionMap im) throws IOException {
        BufferedWriter writer = new BufferedWriter(new FileWriter(filename));
        // Each edge returned by the iterator is cast to Interaction, so the map's edge iterator
        // must yield Interaction objects.
        Iterator edges = im.edgesIterator();
        while (edges.hasNext()) {
            Interaction inter = (Interaction) edges.next();
            String id1 = inter.getSource().getIdentifier();
            String id2 = inter.getTarget().getIdentifier();
            writer.write(id1);
            writer.write("\t");
            writer.write(id2);
            writer.write("\t");
            writer.write(String.valueOf(inter.getConfidence()));
            writer.newLine();
        }
        writer.close();
    }

    public void readConfidences(String filename, InteractionMap im, float threshold) throws IOException {
        System.out.println("Reading confidense values...");
        BufferedReader br = OutputUtilities.openInput(filename);
        try {
            String line = "";
            while (line != null) {
                line = br.readLine();
                if (line == null)
                    break;
                String[] toks = line.split("\t");
                // Column 2 holds the confidence, so every line needs at least three tab-separated
                // fields. For example, with a threshold of 0.5 a row "A\tB\t0.3" is skipped.
                float confidence = Float.parseFloat(toks[2]);
                if (confidence < threshold)
                    continue;
                Interactor n1 = im.getInteractor(toks[0]);
                Interactor n2 = im.getInteractor(toks[1]);
                // Rows naming an identifier unknown to the map are ignored; no interactor is
                // created for them.
                if (n1 != null && n2 != null) {
                    Interaction inter = im.getInteraction(n1, n2);
                    // A pair with no existing edge gets a new edge that carries only this
                    // confidence. It is wired into both endpoints' edge lists before being
                    // registered in the map.
                    if (inter == null) {
                        inter = new Interaction("Confidence Only", n1, n2, false);
                        n1.addOutgoingEdge(inter);
                        n2.addIncomingEdge(inter);
                        im.addInteraction(inter);
                    }
                    // When a pair occurs more than once in the file, each row overwrites the
                    // previous value, so the last qualifying row wins.
                    inter.setConfidence(confidence);
                }
            }
        } finally {
            br.close();
        }
    }

}
