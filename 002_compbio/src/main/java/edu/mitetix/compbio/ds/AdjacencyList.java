package edu.mitetix.compbio.ds;

import edu.mitetix.compbio.util.OrderedHash;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**An adjacency list of a similarity graph.
 */
public class AdjacencyList {
	/**
	 * One directed edge, stored by node indices from IDs2Ind rather than by ID strings.
	 */
	public class AdjacencyEntry {
		public int _id1;
		public int _id2;
		public float _sim;
		public AdjacencyEntry(int id1, int id2, float sim) {
			_id1 = id1;
			_id2 = id2;
			_sim = sim;
		}
	}
	/**
	 * Node ID to index, assigned in first-seen order starting at 0.
	 */
	private OrderedHash<String, Integer> IDs2Ind = new OrderedHash<String, Integer>();
	/**
	 * For each node ID, the entries whose _id1 is that node.
	 */
	private Hashtable<String, List<AdjacencyEntry>> adjHash 
				= new Hashtable<String, List<AdjacencyEntry>>();
	/**
	 * Every stored entry in insertion order. With symmetry on, each edge appears here twice.
	 */
	private ArrayList<AdjacencyEntry> _adjacencies = new ArrayList<AdjacencyEntry>();	
	// True if every connection is saved twice: (id1-->id2), (id2-->id1)
	private boolean symmetrical = true;
	

	
	/**reads a series of lines, each contains 2 node IDs and a similarity 
	 * measurement between them.
	 * @param filePath - File that contains the tab delimited information in the 
	 * form: <id1>\t<id2>\t<Correlation>
	 * The correlations range from -1.0 (neg. correlations) to 1.0 (posetive correlations).
	 *  <b> In this implementation, the correlations are saved as positive distances.
	 * @return True on success, false on failure
	 */
	public boolean readTabDelimitedCors(String filePath) {
		BufferedReader br = null;
		try {
			br = OutputUtilities.openInput(filePath);
			String line = null;
			int lineNum = 0;
			while ((line = br.readLine()) != null) {
				lineNum++;
				String[] toks = line.split("\t");
				// A line without exactly 3 tab-separated fields aborts the whole read with false.
				// Edges added from earlier lines stay in the graph.
				if (toks.length != 3)
					throw new IllegalStateException("Line " + lineNum + " contains " 
										+ toks.length + " values instead of " + 3);
				float cor = Float.parseFloat(toks[2]);
				// Maps the -1 to 1 correlation scale onto a 0 to 1 distance
                                float dist = (1F - cor)/2F;
				// The stored value is (1 - cor)/2: cor 1 gives 0, cor 0 gives 0.5, cor -1 gives 1.
				addAdj(toks[0], toks[1], dist); 
			}
			br.close();
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		finally {
			OutputUtilities.closeQuietly(br);
		}
	} // readTabDelimitedCors
	
	/**Adds an edge (or 2) to the graph. 
	 * If the nodes don't exist in the graph, they are added in the same order as passed to this method.
	 * @param id1 Id of the first node
	 * @param id2 Id of the second node
	 * @param dist The distance between the nodes represented by this edge
	 */
	public void addAdj(String id1, String id2, float dist) {
              	int debug = 0;
              	if ((id1.equals("(0,0,2)")) && (id2.equals("(0,0,0)"))) debug = 1;
		// New indices equal the current size, so they stay dense from 0 to n-1. When both IDs are
		// new, id1 gets the lower index.
		Integer indOf1 = IDs2Ind.get(id1);
		if (indOf1 == null) {
			indOf1 = IDs2Ind.size();
			IDs2Ind.put(id1, indOf1); // add ID to the ordered hash
		}
		Integer indOf2 = IDs2Ind.get(id2);
		if (indOf2 == null) {
			indOf2 = IDs2Ind.size();
			IDs2Ind.put(id2, indOf2);
		}
		// An existing edge, found in either direction when symmetrical, gets its distance replaced
		// and no new entry is made. With symmetry on, the reverse entry is updated as well.
		if (setSim(id1, id2, dist)) return;
                if (indOf1 == 2 && indOf2 == 0) debug = 1;
		AdjacencyEntry newEntry = new AdjacencyEntry(indOf1, indOf2, dist);
		_adjacencies.add(newEntry);
		List<AdjacencyEntry> id1List = adjHash.get(id1);
		if (id1List == null) {
			id1List = new ArrayList<AdjacencyEntry>();
			adjHash.put(id1, id1List);
		}
		id1List.add(newEntry);
                getSim("(0,0,2)", "(0,0,0)");
		// The reverse edge is a separate object in id2's list.
		if (symmetrical) {
			newEntry = new AdjacencyEntry(indOf2, indOf1, dist);
			List<AdjacencyEntry> id2List = adjHash.get(id2);
			if (id2List == null) {
				id2List = new ArrayList<AdjacencyEntry>();
				adjHash.put(id2, id2List);
			}
			id2List.add(newEntry);
			_adjacencies.add(newEntry);
		}
	} // addAdj(id1, id2, dist)
	
	/* Clears the list of adjacencies. */
	public void clear() {
		_adjacencies.clear();
		adjHash.clear();
	}
	
	
	/**Returns the adjacency entry between two nodes.
	 *@param id1 The id of the first node
	 *@param id2 The id of the second node
	 *@return An AdjacencyEntry containing the id of the second node and the 
	 * respective similarity value if found a connection, null otherwise.
	 */
	private AdjacencyEntry getAEntry(String id1, String id2) {
          int debug = 0;
          if (id1.equals("(0,0,0)") && id2.equals("(0,0,0)")) debug = 1;
		// Searches id1's outgoing list first, matching on the target's index.
		List<AdjacencyEntry> id1List = adjHash.get(id1);
		if (id1List == null) return null;
		Integer id2Ind = IDs2Ind.get(id2);
		if (id2Ind == null) return null;
		Iterator iterator = id1List.iterator();
		while (iterator.hasNext()) {
			AdjacencyEntry adj = (AdjacencyEntry) iterator.next();
			if (adj._id2 == id2Ind.intValue())
				return adj;
		}
		// An entry found here has _id1 and _id2 swapped relative to the query.
		if (symmetrical) {
			// Maybe the pair of {id2, id1} exists instead
			Integer id1Ind = IDs2Ind.get(id1);
			if (id1Ind == null) return null;
			List<AdjacencyEntry> id2List = adjHash.get(id2);
			if (id2List == null) return null;
			iterator = id2List.iterator();
			while (iterator.hasNext()) {
				AdjacencyEntry adj = (AdjacencyEntry) iterator.next();
				if (adj._id2 == id1Ind.intValue())
					return adj;
			}
		}
		return null; // edge was not found as got No adjacency entry
	}
	
	/**Returns the similarity value between 2 nodes.
	* @param id1 The id of the first node
	* @param id2 The id of the second node
	* @return The similarity value between the two nodes if they are connected, 
	* 			Float.NaN if not connected or don't exist.
	*/
	public float getSim(String id1, String id2) {
		// Callers must test the result with Float.isNaN, because NaN never equals NaN.
		AdjacencyEntry adjEntry = getAEntry(id1, id2);
              
		if (adjEntry == null) 
			return Float.NaN;
		else
			return adjEntry._sim;
	}
	/**
	 * Returns false and adds nothing when the nodes are not connected.
	 */
	public boolean setSim(String id1, String id2, float val) {
		AdjacencyEntry adjEntry = getAEntry(id1, id2);
		if (adjEntry == null) 
			return false;
		else
		{
			adjEntry._sim = val;
			if (symmetrical) {
				AdjacencyEntry reverse = getAEntry(id2, id1);
				if (reverse != null) reverse._sim = val;
			}
			return true;
		}
	}	
	/** Decides whether a node has an adjacency list recorded in the graph.
	 * @param id The ID of the tested node
	 * @return True if the node was found in the graph, false if not found.
	 */
	public boolean contains(String id) {
		// True only for nodes with at least one outgoing entry. With symmetry off, a node seen
		// only as id2 is not found.
		if (adjHash.get(id) != null) return true;
		return false;
	}
	
	/** @return the set of all the nodes that appear in the adjacency list.
	 */
	public Set<String> getAllNodeIDs() {
		// The live key set of adjHash, so it holds only nodes with outgoing entries.
		return adjHash.keySet();
	}	
	
	
      /**
       * Writes a square matrix in the order of allIDs. Each row ends with a tab before the
       * newline, and the header row starts with a tab for the ID column.
       */
      public void writeAsSimMatrix(String outFilePath, String[] allIDs, boolean headers) throws IOException {
               
              BufferedWriter bw = new BufferedWriter(new FileWriter(outFilePath));
              String tab = "\t";
              String newLine = "\n";
              // Written for pairs with no edge or with unknown IDs.
              String undefStr = "0";
              DecimalFormat df = new DecimalFormat("#.###");
              
              if (headers) {
                      bw.write(tab);
                      for (int i = 0; i < allIDs.length; i++) {
                              bw.write(allIDs[i]);
                              if (i == allIDs.length - 1)
                                      bw.write(newLine);
                              else
                                      bw.write(tab);
                      }
              }
              for (int i = 0; i < allIDs.length; i++) {
                      // First column is IDs
                      if (headers) bw.write(allIDs[i] + tab);
                      
                      for (int j = 0; j < allIDs.length; j++) {
                              
                              int debug = 0;
                              if (allIDs[i].equals("(0,0,2)") && allIDs[j].equals("(0,0,0)"))
                                      debug = 1;
                              float sim = getSim(allIDs[i], allIDs[j]);
                              float sim2 = getSim(allIDs[j], allIDs[i]);
                              // Keeps at most 3 decimals: 0.12345 gives "0.123", 0.25 gives
                              // "0.25", 1.0 gives "1".
                              String simStr = df.format(sim);
                              if (Float.isNaN(sim)) 
                                      simStr = undefStr;
                              bw.write(simStr + tab);
                      } // for j
                      bw.write(newLine);
              } // for i
              bw.flush();
              bw.close();
              return;
      } // writeAsSimMatrix

	
	/**
	 * The live list, not a copy.
	 */
	public ArrayList<AdjacencyEntry> get_adjacencies() {
		return _adjacencies;
	}
	
	/**
	 * Affects only later additions and lookups. Entries already stored are not changed.
	 */
	public void setSymmetrical(boolean symmetrical) {
		this.symmetrical = symmetrical;
	}
}
