/*
 * Builds two outputs around a set of selected genes read from a list file. generateNetworkForTop
 * takes the first k rows of each segment in a congenics table and links each row's gene to its
 * listed selected genes through paths of one, two or three edges of a stored interaction map. It
 * writes the collected edges as a SIF network, with node attributes marking both kinds of gene.
 * generateRandomDistribution tabulates, for every node of the same map, the shortest distance to
 * the selection and how many selected nodes lie at that distance. Both call loadILEs first, which
 * also adds any missing selected genes to the map.
 */
package scripts;

import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.SGDGeneDB;
import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.InteractionSource;
import edu.mitetix.compbio.interaction.InteractionType;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.parsers.SIFParser;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.species.TaxonomyUniverse;
import edu.mitetix.compbio.util.CollectionUtil;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class PhCongenicsDeconvolute  extends ScriptBase {

	public void operate() throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe method getFeatures() from the type SysbioChromosome refers to the missing type Feature\n");
	}

	/**
	 * Turns each listed name into an interactor of im, using the SGD identifier when the database
	 * knows the name and the raw name otherwise; getOrAddInteractor creates absent nodes, so im
	 * grows, and repeated names collapse in the returned set.
	 */
	Set<Interactor> loadILEs(InteractionMap im, SGDGeneDB domain) throws IOException {
        Set<Interactor> selNodes = new HashSet<Interactor>();
        for(String name : OutputUtilities.readIds("../labuser/Gal/Jan09/list.C.txt")) {
        	GeneDBEntry gene = domain.getEntry(name);
        	String id = name;
        	// An unknown name is only reported on stderr, not dropped, so it still becomes a node
        	// under its raw spelling.
        	if (gene!=null) {
        		id = gene.getIdentifier();
        	} else {
        		System.err.println("Can't find an SGD entry for "+name);
        	}
        	Interactor n = im.getOrAddInteractor(id);
        	selNodes.add(n);
        }
        return selNodes;
	}

	/**
	 * Rows must be sorted by ascending segment number in column 0, because the per-segment counter
	 * resets only when the segment rises.
	 */
	public void generateNetworkForTop(int k) throws IOException {
        TaxonomyUniverse.getSaccharomycesCerevisiae();
        SGDGeneDB domain = loadSCEDomain();
        BufferedWriter bwNOA = OutputUtilities.openOutput("../labuser/Gal/0409.noa");
        InteractionMap im = readInteractionMap("sceIM_060109.bin");
        // Every edge copied into outIM gets one of these two shared placeholder sources, so the
        // SIF output records only the edge kind, directed protein-DNA or undirected
        // protein-protein.
        InteractionMap outIM = new InteractionMap("-");
        InteractionSource tempSourcePP = new InteractionSource("-", "-", InteractionType.PROTEIN_PROTEIN, "-", "-","-","-");
        InteractionSource tempSourcePD = new InteractionSource("-", "-", InteractionType.PROTEIN_DNA, "-", "-","-","-");
	    String[][] table = OutputUtilities.readStringTable("../labuser/Gal/0409.Congenics.sorted.txt", true);
        
        Set<Interactor> selNodes = loadILEs(im, domain);

        int curSeg = -1;
        int curSegPicked = 0;
        for(String[] row : table) {
        	int seg = Integer.parseInt(row[0]);
        	// With k=2 and segments 1,1,1,2, the first two rows of segment 1 are picked, the third
        	// is skipped and the row of segment 2 is picked again after the reset.
        	if (seg>curSeg) {
        		curSeg = seg;
        		curSegPicked=0;
        	}
        	if (curSegPicked<k) {
        		String orf1 = row[1];
        		Interactor n = im.getOrAddInteractor(orf1);
        		// The gene is written as CONGENICS before its distance is checked, so it appears
        		// in the attributes even if its row is later skipped.
        		bwNOA.write(n.toString()+"\tCONGENICS\n");
        		int dist=-1;
        		// A non-numeric distance in column 10 skips the rest of the row, and since
        		// curSegPicked is not raised such rows do not use up the k slots of their segment.
        		try {
        			dist = Integer.parseInt(row[10]);
        		} catch(NumberFormatException exp) {
        			continue;
        		}
        		// column 7 holds a bracketed, comma separated list of selected genes
        		Set<Interactor> selThis = new HashSet<Interactor>();
    			// The first and last characters are cut off and the rest split on commas, e.g.
    			// "[A, B]" gives "A" and "B" after trimming.
    			for (String name : row[7].substring(1,row[7].length()-1).split(",")) {
    				name = name.trim();
    				Interactor nei = im.getInteractor(name);
    				// getInteractor does not add nodes, so names absent from the map are ignored;
    				// any name that is found must belong to the selection from loadILEs, or the
    				// run stops with an exception.
    				if (nei!=null) {
    					if (!selNodes.contains(nei)) {
    						throw new IllegalStateException("Something wrong!");
    					}
    					selThis.add(nei);
    				}
    			}
    			
        		
    			if (dist==1) {
    				for(Interactor nei : selThis) {
    					Interaction e = im.getInteraction(n, nei);
    					// Directed edges keep their own orientation, while undirected ones are
    					// written from the row's gene to the selected gene.
    					if (e.isDirected()) {
    						outIM.addInteractionSource(e.getSource().toString(), e.getTarget().toString(),tempSourcePD,true,"");
    					} else {
    						outIM.addInteractionSource(n.toString(), nei.toString(),tempSourcePP,false,"");
    					}
    				}
    			} else if (dist==2) {
    				for(Interactor nei : selThis) {
    					// Distance 2 adds both edges through every neighbour the two genes share.
    					for(Interactor inter : CollectionUtil.getOverlap(im.getAdjacentNodes(n), im.getAdjacentNodes(nei))) {
    						Interaction e1 = im.getInteraction(n, inter);
    						Interaction e2 = im.getInteraction(inter, nei);
        					if (e1.isDirected()) {
        						outIM.addInteractionSource(e1.getSource().toString(), e1.getTarget().toString(),tempSourcePD,true,"");
        					} else {
        						outIM.addInteractionSource(e1.getSource().toString(), e1.getTarget().toString(),tempSourcePP,false,"");
        					}
        					if (e2.isDirected()) {
        						outIM.addInteractionSource(e2.getSource().toString(), e2.getTarget().toString(),tempSourcePD,true,"");
        					} else {
        						outIM.addInteractionSource(e2.getSource().toString(), e2.getTarget().toString(),tempSourcePP,false,"");
        					}
    					}
    				}
    			} else if (dist==3) {
    				// Distance 3 looks for an edge between any neighbour of the selected gene and
    				// any neighbour of the row's gene and adds the three edges of each such path.
    				for(Interactor selNode: selThis) {
    					for(Interactor nei1 : im.getAdjacentNodes(selNode)) {
	    					for(Interactor nei2 : im.getAdjacentNodes(n)) {
	    						Interaction e = im.getInteraction(nei1, nei2);
	    						if (e==null) {
	    							continue;
	    						}
	    						if (e.isDirected()) {
	    							outIM.addInteractionSource(e.getSource().toString(), e.getTarget().toString(),tempSourcePD,true,"");
	    						} else {
	    							outIM.addInteractionSource(e.getSource().toString(), e.getTarget().toString(),tempSourcePP,false,"");
	    						}
	    						Interaction e1 = im.getInteraction(selNode, nei1);
	    						if (e1.isDirected()) {
	    							outIM.addInteractionSource(e1.getSource().toString(), e1.getTarget().toString(),tempSourcePD,true,"");
	    						} else {
	    							outIM.addInteractionSource(e1.getSource().toString(), e1.getTarget().toString(),tempSourcePP,false,"");
	    						}
	    						Interaction e2 = im.getInteraction(n, nei2);
    							if (e2.isDirected()) {
    								outIM.addInteractionSource(e2.getSource().toString(), e2.getTarget().toString(),tempSourcePD,true,"");
    							} else {
    								outIM.addInteractionSource(e2.getSource().toString(), e2.getTarget().toString(),tempSourcePP,false,"");
    							}
	    					}
    					}
    				}
    			}
        		// Counts the row against its segment's limit k and echoes segment and gene to
        		// stdout.
        		curSegPicked++;
        		System.out.println(row[0]+"\t"+row[1]);
        	}
        }
        
        SIFParser sifParse = new SIFParser();
        sifParse.writeInteractionFile("../labuser/Gal/0409.sif", outIM, new ProgressManager(false));

        // Selected genes are written by symbol, whereas CONGENICS lines use the interactor's
        // toString.
        for(Interactor selN : selNodes) {
        	bwNOA.write(selN.getSymbol()+"\tSELECTION\n");
        }
	        
        bwNOA.close();
	        
	}
	
	/**
	 * Writes tab-separated lines of minimal distance, number of selected nodes at that distance
	 * and node count, sorted by both keys through the TreeMaps.
	 */
	public void generateRandomDistribution() throws IOException {
        TaxonomyUniverse.getSaccharomycesCerevisiae();
        SGDGeneDB domain = loadSCEDomain();
        InteractionMap im = readInteractionMap("sceIM_060109.bin");
        
        Set<Interactor> selNodes = loadILEs(im, domain);
        
        Map adj2 = GraphUtilities.getGraphAdjacencies(im,false,false,null);
        
        // minimal distance to a selected node -> number of selected nodes at that distance -> node count
        Map<Integer,Map<Integer,Integer>> counts = new TreeMap<Integer,Map<Integer,Integer>>();
        int count = 0;
        for(Interactor n : im.getNodes()) {
        	System.out.println(""+(count++)+"/"+im.sizeInteractors());
        	// A node that reaches no selected node keeps MAX_VALUE and 0, so it is counted under
        	// that pair.
        	int minDist = Integer.MAX_VALUE;
        	int minDistNodes = 0;
        	Map<Node,Integer> dists = GraphUtilities.computeDistancesFromNode(adj2, n, selNodes);
        	// A selected node is given distance 0 to itself, so it lands in the distance-0 group.
        	if (selNodes.contains(n)) {
        		dists.put(n, 0);
        	}
        	// Distances {A:2, B:2, C:3} give minDist 2 and minDistNodes 2.
        	for(Interactor selN : selNodes) {
        		Integer dist = dists.get(selN);
        		if (dist==null) {
        			continue;
        		} else if (dist<minDist) {
					minDistNodes=1;
					minDist = dist;
				} else if (minDist==dist) {
					minDistNodes++;
				}
        	}
        	if (!counts.containsKey(minDist)) {
        		counts.put(minDist, new TreeMap<Integer,Integer>());
        	}
        	if (!counts.get(minDist).containsKey(minDistNodes)) {
        		counts.get(minDist).put(minDistNodes, 1);
        	} else {
        		counts.get(minDist).put(minDistNodes, counts.get(minDist).get(minDistNodes)+1);
        	}
        }
        BufferedWriter bw  = OutputUtilities.openOutput("../labuser/Gal/rand.dist.txt");
        for(Integer minDist : counts.keySet()) {
        	for (Integer minDistNodes : counts.get(minDist).keySet()) {
        		bw.write(minDist+"\t"+minDistNodes+"\t"+counts.get(minDist).get(minDistNodes)+"\n");
        	}
        }
        bw.close();
	}
	
	public static final void main(String[] args) throws IOException {
        PhCongenicsDeconvolute script = new PhCongenicsDeconvolute();
        script.operate();
	}

}
