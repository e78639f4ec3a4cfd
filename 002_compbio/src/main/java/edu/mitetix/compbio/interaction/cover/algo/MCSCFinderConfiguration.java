package edu.mitetix.compbio.interaction.cover.algo;

import edu.mitetix.compbio.interaction.finders.degas.DegasFinder;

import java.util.Map;
import java.util.Set;

/** A class that configures the different features and knobs of the Minimum Co-Scored SubNetwork algorithms.
 * <p>The main purpose of this class is to encapsulate all the variables and switch than control the primal-dual algorithms.
 * The options include the choice of algorithm, the tie breaking type, the L parameter, etc.
 * </p>
 * <p>
 * Note that all of the field should have simple getters/setters written for them.
 * </p>
 */
public class MCSCFinderConfiguration implements Cloneable{
	/** When choosing the starting points for the algorithm, we either try all the nodes, or a subset of the best ones (to save time).
	 */
    public enum StartingPoints {
                        /** Run the algorithm one time per node (relevant only for simple greedy) 
                         * <p>
                         * This flag is irrelevant for algorithms other than {@linkplain Algorithm#SIMPLE_GREEDY}.
                         * </p>
                         */
                        ALL_NODES,
                        /** Run the algorithm from the node with the most genes that score above the threshold.
                         * <p>
                         * This is irrelevant for algorithms other than {@linkplain Algorithm#SIMPLE_GREEDY}
                         * </p>
                         */
                        BEST_NODES,
                        /** Run the algorithm from the K nodes with the most genes that score above the threshold.
                         * <p>
                         * This is irrelevant for algorithms other than {@linkplain Algorithm#SIMPLE_GREEDY}
                         * </p>
                         */
                        BEST_K,
                        /** Run the algorithm from the best node, followed by the neighbor with the greatest gain, followed by 2 of its neighbors etc.
                         * <p>
                         * This is irrelevant for algorithms other than {@linkplain Algorithm#SIMPLE_GREEDY}
                         * </p>
                         */
                        MULTIPLE_NODES;
    };
    /** When multiple nodes have high gain, we either choose randomly or run the algorithm for multiple nodes and see what would have happened.
     * <p>
     * This is ignored for algorithms that do not require tie breaking.
     * <p>
     */
    public enum TieBreaking {
                        /** Choose a random node with high gain every time and proceed (Breadth first) 
                         * <p>
                         * This is ignored for algorithms that do not require tie breaking.
                         * <p>
                         */
                        CHOOSE_RANDOM,
                        /** Choose the node with the highest gain a la KKL, run the algorithm for K such trees, then choose the one with the highest final gain (Depth first)
                         * <p>
                         * This is ignored for algorithms that do not require tie breaking.
                         * <p>
                         */
                        CHOOSE_K,
                        /**  Run the algorithm for all possible tie breakings and see which will give the greatest final gain.
                         * <p>
                         * This is ignored for algorithms that do not require tie breaking.
                         * <p>
                         */
                        LOOK_AHEAD};

    /** Configuring the order in which own vertex neighbors are added in case of constructing BFS trees.
     */
    public enum BFSAddingOrder {/** When considering nodes to add: add the neighbors closest to the source first
                                */
                        CLOSEST_FIRST,
                        /** When considering nodes to add: add the neighbors farthest from the source first
                         */
                        FARTHEST_FIRST
    };

    /** What algorithm are we running: greedy followed by Steiner connecting, extend then clean, etc.
     * <p>
     * If the algorithm requires cleanup, then it does RBMDS and RBS at the end. Setting the algorithm to greedy followed by Steiner connecting leads exactly to {@linkplain edu.mitetix.compbio.interaction.finders.degas.DegasFinder.DegasAlgorithm#CONNECTING_GREEDY}
     * </p>
     */
    public enum Algorithm {/** Pure greedy, no cleanup, no Steiner connecting, no tie breaking. To aid observing what's the affect of each of the other added features.
                        */
                        SIMPLE_GREEDY,
                        /** Pure greedy, followed by RBMDS and RBS. To aid observing what's the affect of each of the other added features.
                         */
                        SIMPLE_GREEDY_WITH_CLEANUP,
                        /** Adding X nodes that lead to maximal (safe) diameter increase, then doing inflating rounds until there's no improvement to the (safe) diameter, then removing X (or X-Y) nodes and proceeding with greedy until we reach back the diameter.
                         * <p>
                         * Note this algorithm heavily uses {@linkplain MCSCFinderConfiguration.TieBreaking} mechanisms. 
                         * </p>
                         */
                        INFLATING_GREEDY_WITH_CLEANUP,
                        /** First use greedy, then use the VANILLA_GREEDY (as an exploration procedure to find the best connecting nodes), and then build an exact Steiner tree (Dreyfus-Wagner) to connect the greedy solution. 
                         */
                        GREEDY_THEN_CONNECT,
                        /** Exact same as GREEDY_THEN_CONNECT with the exception that the last step performs a 2-approximation Kou-Markowsky Steiner algorithm (under the zero-path shortcut assumption).
                         */
                        GREEDY_THEN_STEINER,
                        /** The same as {@linkplain Algorithm#GREEDY_THEN_CONNECT} without the addition of a Steiner connecting tree. I.e., This is a pure greedy algorithm.
                         */
                        GREEDY_WITHOUT_CONNECT,
                        /** Perform VANILLA_GREEDY, then connect the solution, then perform VANILLA_GREEDY again if needed
                         */
                        GREEDY_TWICE,
                        /** Construct a BFS tree (and consider all the children/descendants), then do RBMDS
                         */
                        BFS_TREE,
                        /** Construct a BFS tree (and consider all the children/descendants), then do RBMDS and RBS
                         */
                        BFS_TREE_WITH_CLEANUP,
                        /** Construct a BFS tree (and consider all the children/descendants), do DP on that tree, then do RBMDS and RBS
                         */
                        BFS_TREE_WITH_DP,
                        /** Construct a BFS tree (and consider all the children/descendants), do DP on that tree, move to the new center, do RBMDS and RBS and do until convergence. 
                         * This is an iterative DP algorithm. This is the cousin of CuSP, but in a multipoint fashion (while CuSP uses this from multiple sources one at a time)
                         */
                        BFS_TREE_WITH_DP_ITERATIVE;
                        /**
                         * Only SIMPLE_GREEDY and BFS_TREE skip the RBMDS and RBS cleanup. Every
                         * other constant counts as requiring it, including any new constant added
                         * to this enum.
                         */
                        public boolean requiresCleanUp() {
                                return this != Algorithm.SIMPLE_GREEDY && this != Algorithm.BFS_TREE;
                            }
    };
	
    /**
     * These are the defaults left by the no-argument constructor. The other constructor overwrites
     * start points, tie breaking, K, connectivity and L, but sets the algorithm only for the Degas
     * algorithms it lists.
     */
    protected StartingPoints startPoints = StartingPoints.BEST_NODES;
    protected Algorithm algorithm = Algorithm.SIMPLE_GREEDY; 
    protected TieBreaking tieBreaking = TieBreaking.LOOK_AHEAD;
    protected BFSAddingOrder bfsAddingOrder = BFSAddingOrder.FARTHEST_FIRST;
    protected boolean useConnectivity = true;
    /**
     * This one field backs both the allowed mis-covers and the L parameter, so setLParameter,
     * getLParameter and getAllowedMisCovers all touch the same value. Zero keeps it out of
     * toString.
     */
    protected int allowedMisCovers = 0;
    
    /**
     * Holds K for BEST_K starting points and defaults to zero.
     */
    protected int bestKStartingPoints = 0;
    /**
     * Integer.MAX_VALUE is the default and stands for no fixed diameter having been set.
     */
    protected int fixedDiameter = Integer.MAX_VALUE;
    /**
     * Maps each starting set to its allowed mis-covers. Null means no manually fixed starting
     * points, and toString adds "FixedStart;" only when this is non-null.
     */
    protected Map<Set<Integer>, Integer> fixedStartingPoints = null;
    
	protected Map<Integer, Map<Integer, Set<Integer>>> _levels = null; // a level decomposition for vertices
	/**
	 * Size of the group of seed centers, 3 unless setSeedSize changes it.
	 */
	protected int seedSize = 3;

    /**
     * Configuring the algorithm directly. Users should follow this way, and just specify which algorithm they want.
     * @param t How ties should be breaked
     * @param s How starting points are chosen
     * @param points If relevant, how many points to consider
     * @param useConnectivity Should the algorithm seek to connect the solution via a Steiner tree (if possible)
     * @param alg Which Degas algorithm are we mimicking
     * @param lValue  What is the L value for this configuration
     */
    public MCSCFinderConfiguration (MCSCFinderConfiguration.TieBreaking t, MCSCFinderConfiguration.StartingPoints  s, 
                    int points, boolean useConnectivity, DegasFinder.DegasAlgorithm alg, int lValue) {
            // The setters run before the switch, so the Degas mapping decides only the algorithm
            // field.
            setTieBreaking(t);
            setStartPoints(s);
            setBestKStartingPoints(points);
            setUseConnectivity(useConnectivity);
            setLParameter(lValue);
            // Each listed Degas algorithm maps to one Algorithm. A value with no case falls into
            // default and keeps the initial SIMPLE_GREEDY.
            switch (alg){
            case CONNECTING_GREEDY:
                    setAlgorithm(MCSCFinderConfiguration.Algorithm.GREEDY_THEN_STEINER);
                    break;
            case CUSP:
                    setAlgorithm(MCSCFinderConfiguration.Algorithm.BFS_TREE_WITH_CLEANUP);
                    break;
            case CUSP_STAR:
                    setAlgorithm(MCSCFinderConfiguration.Algorithm.BFS_TREE_WITH_DP_ITERATIVE);
                    break;
            case EXTENDING_GREEDY:
                    setAlgorithm(MCSCFinderConfiguration.Algorithm.SIMPLE_GREEDY_WITH_CLEANUP);
                    break;
            case EXTENDING_GREEDY_TWICE:
                    setAlgorithm(MCSCFinderConfiguration.Algorithm.GREEDY_TWICE);
                    break;
            case VANILLA_GREEDY:
                    setAlgorithm(MCSCFinderConfiguration.Algorithm.GREEDY_WITHOUT_CONNECT);
                    break;
            default:
            }

    }
    
    /**
     * Leaves every field at its declared default: SIMPLE_GREEDY, BEST_NODES, LOOK_AHEAD,
     * FARTHEST_FIRST, connectivity on, L of zero and seed size 3.
     */
    public MCSCFinderConfiguration() {
		
	}
    /** Returns the fixed diameter that we expect the algorithm to have if successful. By default it is ignored.
     * 
     * @return The diameter we expect the algorithm to obey
     */
    public int getFixedDiameter() {
        // Integer.MAX_VALUE unless setFixedDiameter has been called.
        return fixedDiameter;
    }
    /** Sets the fixed diameter that we expect the algorithm to have if successful. By default it is ignored.
     * 
     * @param fixedDiameter The diameter we expect the algorithm to obey
     */
    public void setFixedDiameter(int fixedDiameter) {
        this.fixedDiameter = fixedDiameter;
    }
    /** When adding BFS nodes, which order to consider them: closest or farthest first
     * 
     * @return the order 
     */
    public BFSAddingOrder getBfsAddingOrder() {
        return bfsAddingOrder;
    }
    /** When adding BFS nodes, which order to consider them: closest or farthest first
     * 
     * @param bfsAddingOrder the order 
     */
    public void setBfsAddingOrder(BFSAddingOrder bfsAddingOrder) {
        this.bfsAddingOrder = bfsAddingOrder;
    }
    /** How we break ties in the algorithm: randomly or with further look ahead
     * 
     * @return How we break ties in the algorithm: randomly or with further look ahead
     */
    public TieBreaking getTieBreaking() {
        return tieBreaking;
    }
    /**Set how we break ties in the algorithm: randomly or with further look ahead
     * 
     * @param tieBreaking how we break ties in the algorithm: randomly or with further look ahead
     */
    public void setTieBreaking(TieBreaking tieBreaking) {
        this.tieBreaking = tieBreaking;
    }
    /** If configured to run from the K nodes with the highest scoring neighborhoods, what should K be
     * 
     * @return K, if we want solutions starting from the best K nodes only
     */
    public int getBestKStartingPoints() {
        return bestKStartingPoints;
    }
    /** If configured to run from the K nodes with the highest scoring neighborhoods, what should K be
     * 
     * @param bestKStartingPoints K, if we want solutions starting from the best K nodes only
     */
    public void setBestKStartingPoints(int bestKStartingPoints) {
        this.bestKStartingPoints = bestKStartingPoints;
    }
    /** How many negative scoring cases are allowed in the solution (to deal with noisy data)
     * 
     * @return How many negative scoring cases are allowed in the solution (to deal with noisy data)
     */
    public int getAllowedMisCovers() {
        return allowedMisCovers;
    }
    /** How many negative scoring cases are allowed in the solution (to deal with noisy data)
     * 
     * @param allowedMisCovers How many negative scoring cases are allowed in the solution (to deal with noisy data)
     */
    public void setLParameter(int allowedMisCovers) {
        this.allowedMisCovers = allowedMisCovers;
    }
    /** How many negative scoring cases are allowed in the solution (to deal with noisy data)
     * 
     * @return How many negative scoring cases are allowed in the solution (to deal with noisy data)
     */
    public int getLParameter() {
        return allowedMisCovers;
    }
    
	/** What algorithm is running
	 * 
	 * @return  What algorithm is running
	 */
	public Algorithm getAlgorithm() {
		return algorithm;
	}
	/** Set which version of the algorithm would we like to run
	 * 
	 * @param algorithm  What algorithm will be running
	 */
	public void setAlgorithm(Algorithm algorithm) {
		this.algorithm = algorithm;
	}
	/** How are the starting points of the algorithm chosen
	 * 
	 * @return All nodes? Best nodes? 
	 */
	public StartingPoints getStartPoints() {
		return startPoints;
	}
    /** Set how the starting points of the algorithm are chosen
     * 
     * @param startPoints All nodes? Best nodes? 
     */
	public void setStartPoints(StartingPoints startPoints) {
		this.startPoints = startPoints;
	}
    /** Should the solution be connected via a Steiner tree (for algorithms that require it) 
     * 
     * @return true if the solution should be connected via a Steiner tree
     */
	public boolean isUseConnectivity() {
		return useConnectivity;
	}
    /** Set if the solution should be connected via a Steiner tree
     * 
     * @param b true if the solution should be connected via a Steiner tree
     */
	public void setUseConnectivity(boolean b) {
		useConnectivity = b;
	}
	/**
	 * Describes only the algorithm, a non-zero L and whether fixed starting points are set, e.g.
	 * "Degas:BFS_TREE;l=2;FixedStart;". Configurations that differ only in other fields print the
	 * same.
	 */
	public String toString() {
			String out ="Degas:";
			
			out+= algorithm.toString() +";";
			if (allowedMisCovers!=0) {
				out+= "l="+allowedMisCovers+";";
			}
			
			if (fixedStartingPoints!=null){
				out+="FixedStart;";
			}
			
			return out;
	}
	/** Simple cloning
	 * 
	 */
    public MCSCFinderConfiguration clone() {
        try {
            return (MCSCFinderConfiguration)super.clone();
        } catch (CloneNotSupportedException exp) {
            // Unreachable because the class implements Cloneable, so Object.clone does not throw
            // here.
            return null;            // Won't get here
        }
    }
    
    
    /** get the fixed starting points to run the algorithm from them (if they are chosen manually)
     * 
     * @return the starting points
     */
    public Map<Set<Integer>, Integer> getFixedStartingPoints() {
        return fixedStartingPoints;
    }
    /** set the fixed starting points to run the algorithm from them (if they are chosen manually) - the map maps the allowed
     * <br>
     * misscoverings for each point
     * 
     * @param fixedStartingPoints  the starting points
     */
    public void setFixedStartingPoints(Map<Set<Integer>, Integer> fixedStartingPoints) {
        // Keeps the caller's map by reference. Later changes to it are seen by this configuration
        // and by every clone made from it.
        this.fixedStartingPoints = fixedStartingPoints;
    }
	/**  Set a level decomposition of the nodes of the graph to force the start points only from specific levels.
	 *
	 * @param levels  a level decomposition of the nodes of the graph to force the start points only from specific levels
	 */
	public void setLevelsOfNodes(Map<Integer, Map<Integer, Set<Integer>>> levels){
		// Stored by reference, like the fixed starting points, and shared with clones.
		_levels  = levels;
	};


	
	/** The level decomposition used to provide starting points only to levels of above a certain threshold
	 * 
	 * @return The level decomposition used to provide starting points only to levels of above a certain threshold
	 */
	public Map<Integer, Map<Integer, Set<Integer>>> getLevelsOfNodes(){
		return _levels;
	}
	/** When choosing starting points with looks (like CuSP*) we allow to start from a more powerful overlap of seed centers, not just one center at a time.
	 *  <br> Configure how large the group of centers is to starting from (default is 3).
	 * 
	 * @param seed When choosing starting points with looks (like CuSP*) we allow to start from a more powerful overlap of seed centers, not just one center at a time.
	 */
	public void setSeedSize(int seed){
		seedSize = seed;
	}
	
	public int getSeedSize(){
		return seedSize;
	}
	
}
