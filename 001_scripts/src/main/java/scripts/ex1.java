/*
 * Network helpers around InteractionMap. readNetwork builds a map from a tab-separated edge list,
 * and two store methods write arrays as text. computeClusteringCoefficient averages local
 * clustering over a FastMaskedGraph. generateGeometricGraph places random points in the unit cube
 * and links the closest pairs up to a requested edge count.
 */
package scripts;

import edu.mitetix.compbio.graph.FastMaskedGraph;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

public class ex1 {

    public InteractionMap readNetwork(String filename, boolean directed) throws IOException {
        InteractionMap im = new InteractionMap("net");
        BufferedReader br = new BufferedReader(new FileReader(filename));
        // The first line is discarded as a header; each later line needs at least two
        // tab-separated node names, and getOrAddInteractor reuses a node already seen under the
        // same name.
        String line = br.readLine();
        while (line != null) {
            line = br.readLine();
            if (line == null)
                break;
            String[] toks = line.split("\t");
            Interactor int1 = im.getOrAddInteractor(toks[0]);
            Interactor int2 = im.getOrAddInteractor(toks[1]);
            Interaction e = new Interaction("-", int1, int2, directed);
            im.addInteraction(e);
        }
        br.close();
        im.reindexInteractors();
        return im;
    }

    public void storeDistribution(int[] dist, String filename) throws IOException {
        BufferedWriter bw = new BufferedWriter(new FileWriter(filename));
        for (int k = 0; k < dist.length; k++)
            bw.write(k + "\t" + dist[k] + "\n");
        bw.close();
    }

    public void storeScores(double[] scores, double val, String filename)
            throws IOException {
        BufferedWriter bw = new BufferedWriter(new FileWriter(filename));
        // val goes on a leading Value: line, followed by one score per line in array order.
        bw.write("Value:\t" + val + "\n");
        for (int k = 0; k < scores.length; k++)
            bw.write(scores[k] + "\n");
        bw.close();
    }

    public double computeClusteringCoefficient(FastMaskedGraph graph) {
        double sum = 0;
        for (int i = 0; i < graph.sizeNodes(); i++) {
            int[] neis = graph.getNeis(i);
            int neiCount = neis.length;
            // Nodes with fewer than two neighbours add nothing to sum but still count in the final
            // division by sizeNodes.
            if (neiCount < 2) {
                continue;
            }

            float count = 0;
            for (int k = 0; k < neiCount; k++)
                for (int j = k + 1; j < neiCount; j++) {
                    if (graph.areConnected(neis[k], neis[j])) {
                        count++;
                    }
                }
            // Connected neighbour pairs over all possible pairs: 3 neighbours with 1 linked pair
            // give 2*1/(3*2) = 0.333.
            sum += 2 * count / (neiCount * (neiCount - 1));
        }

        // With zero nodes this is 0.0/0, which yields NaN.
        return sum / graph.sizeNodes();
    }

    private double getDistance(double[] pos1, double[] pos2) {
        double sum = 0;
        for (int k = 0; k < pos1.length; k++) {
            // Each squared difference is added twice, so the result is sqrt(2) times the Euclidean
            // distance; generateGeometricGraph sorts and thresholds with this same function, so
            // which pairs become edges is unchanged.
            sum += (pos1[k] - pos2[k]) * (pos1[k] - pos2[k]) + (pos1[k] - pos2[k])
                    * (pos1[k] - pos2[k]);
        }

        return Math.sqrt(sum);
    }

    public InteractionMap generateGeometricGraph(int num_of_nodes, int num_of_edges) {
        int dim = 3;
        double[][] pos = new double[num_of_nodes][dim];
        Interactor[] nodes = new Interactor[num_of_nodes];
        InteractionMap graph = new InteractionMap("");

        // Generate the nodes
        System.out.println("Generating nodes...");
        for (int k = 0; k < num_of_nodes; k++) {
            for (int d = 0; d < dim; d++) {
                pos[k][d] = Math.random();
            }
            nodes[k] = new Interactor(String.valueOf(k));
            nodes[k].setIndex(k);
            graph.addNode(nodes[k]);
        }

        // Compute the distance between each pair of nodes
        System.out.println("Calculating dists...");
        // One slot per unordered pair: 100 nodes give 100*99/2 = 4950 distances.
        int total_edges = num_of_nodes * (num_of_nodes - 1) / 2;
        double[] dists = new double[total_edges];
        int count = 0;
        for (int i = 0; i < num_of_nodes; i++) {
            for (int j = i + 1; j < num_of_nodes; j++) {
                dists[count++] = getDistance(pos[i], pos[j]);
            }
        }

        // Sort the distances
        System.out.println("Sorting...");
        // After sorting, dists[num_of_edges] is the (num_of_edges+1)-th smallest distance, so
        // num_of_edges must be below total_edges or the lookup throws
        // ArrayIndexOutOfBoundsException.
        Arrays.sort(dists);

        // Use the radius that would lead to the same edge number
        double radius = dists[num_of_edges];

        // Create the edges with distance below radius
        count = 0;
        System.out.println("Generating edges...");
        for (int i = 0; i < num_of_nodes; i++) {
            for (int j = i + 1; j < num_of_nodes; j++) {
                // Strict less-than keeps only pairs below the radius: with 4 nodes and
                // num_of_edges = 2, the radius is the third smallest of 6 distances and the two
                // shorter pairs become edges; ties at the radius give fewer.
                if (getDistance(pos[i], pos[j]) < radius) {
                    Interaction e = new Interaction("", nodes[i], nodes[j], false);
                    graph.addInteraction(e);
                }
                count++;
            }
        }

        System.out.println("The geometric graph has " + graph.getEdges().size() + " edges "
                + num_of_edges);

        return graph;
    }

    public void operate() throws IOException {
        throw new Error("Unresolved compilation problems: \n\tGENERAL_DEGREE cannot be resolved or is not a field\n\tIN_DEGREE cannot be resolved or is not a field\n\tOUT_DEGREE cannot be resolved or is not a field\n\tThe constructor RandomRewirer(FastMaskedGraph) is undefined\n");
    }

    public static void main(String[] args) throws IOException {
        ex1 script = new ex1();
        script.operate();
    }
}
