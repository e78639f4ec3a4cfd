/*
 * Groups of int codes that name data types, tools, menus and menu items, menu states, clustering
 * and normalisation choices, colouring and similarity measures, annotation and ID sources, plus a
 * few sizes and numeric limits. Most groups start at 0, so values from different groups overlap: a
 * code is unique only within its own group, and codes from two groups must not be mixed in one
 * switch or comparison.
 */
package edu.mitetix.compbio.util;

/**
 * Handy constants used in many places in the system.
 * 
 */
public class Constants {
	
	// data types
	public static final int FINGERPRINTS_DATA = 0;
	public static final int SIMILARITY_DATA = 1;	
	public static final int CDNA_MICROARRAY_DATA = 2;
	public static final int OLIGONUC_ARRAY_DATA = 3;
	
	
	// tools
	public static final int TOOL_RAW_DATA_MATRIX =           0;
	public static final int TOOL_CLUSTERED_DATA_MATRIX =     1;
	public static final int TOOL_RAW_DATA_SIMILARITY =       2;
	public static final int TOOL_CLUSTERED_DATA_SIMILARITY = 3;
	public static final int TOOL_CLUSTER_GENE_PATTERNS =     4;
	public static final int TOOL_CLUSTER_CONTOUR =           5;
	public static final int TOOL_ALL_CLUSTERS_MEAN_PATERNS = 6;
	public static final int TOOL_DATA_DENDOGRAM =            7;
	public static final int TOOL_FUNCTIONAL_ANALYSIS =       8;
	public static final int TOOL_PROMOTER_ANALYSIS = 9;
	
	/**
	 * Together with the tool codes above, these make the unbroken range 0 to 11.
	 */
	public static final int TOOL_PCA_TRANSFORM =	10;
	public static final int TOOL_BIC_VIZ =	11;
	
	
	// menus
	public static final int FILE_MENU =             0;
	public static final int DATA_MENU =             1;
	public static final int CLUST_MENU =            2;
	public static final int BICLUST_MENU =			3;
	public static final int VIZ_MENU =              4;
	public static final int OPTIONS_MENU =          5;
	public static final int HELP_MENU =             6;	
	
	// display options menu
	public final static int DISP_OPTIONS_INFO = 0;
	public final static int DISP_OPTIONS_FIT_FRAME = 1;
	public final static int DISP_OPTIONS_RESET = 2;
	
	// menu states
	public static final int BEFORE_INITIATION = 0;
	public static final int BEFORE_CLUSTERING = 1;	
	public static final int AFTER_CLUSTERING =  2;
	public static final int BEFORE_BICLUSTERING = 3;
	public static final int AFTER_BICLUSTERING =  4;
	
	// options menu
	public final static int OPTIONS_TRANSPOSE_DATA = 0;
	public final static int OPTIONS_SELECT_CONDS = 1;
	public final static int OPTIONS_SELECT_VIS_CONDS = 2;
	public final static int OPTIONS_SETTINGS = 3;
	
	public final static int DISP_FILE_MENU = 0;
	public final static int DISP_OPTIONS_MENU =  1;	
	
	
	// menu items
	// file menu items
	public final static int FILE_NEW_SESSION =     0; 
    /**
     * File menu item codes skip 3 and 7, so they are not a dense range and a new item needs a free
     * value rather than the next count.
     */
    public final static int FILE_OPEN =            1;
    public final static int FILE_CLOSE_ALL =       2;
    public final static int FILE_SAVE_PREP_DATA =  4;
    public final static int FILE_SAVE_CLUSTERING = 5;
    public final static int FILE_SAVE_BICLUSTERING = 6;
    public final static int FILE_EXIT =            8;
	// data menu items	
	public final static int DATA_ITEM_FILTER =     0;
	public final static int DATA_ITEM_NORM =       1;
	public final static int DATA_ITEM_STANDARTISE =2;
	public final static int DATA_ITEM_SCATTER =    3;
	public final static int DATA_ITEM_SCATTER_MA = 1;
	
	// clust menu items
	public final static int CLUST_ITEM_KMEANS =    0;
	public final static int CLUST_ITEM_CLICK =     1;
	public final static int CLUST_ITEM_FROM_FILE = 2;
	public final static int CLUST_ITEM_SOM =       3;
	
	
	/**
	 * NONE is -1, the same value as MIN_VAL_COND and NO_SUCH_ELEMENT, and it lies outside the
	 * model mode codes, which start at 1.
	 */
	public final static int NONE = -1;
	// model modes
	public final static int CLUSTERING_FILE = 1;
	public final static int SOM = 2;
	public final static int KMEANS = 3;
	public final static int CLICK = 4;
	public final static int HIERARCHICAL = 5;	
	public final static int PCA = 6;
	public final static int BICLUSTERING = 7;
	
	// colors
	public final static int GREY_LEVELS_COLORING = 0;
	public final static int RGB_COLORING = 1;
	public final static int YELLOW_BLUE_COLORING = 2;
	public final static int GREEN_RED_COLORING = 3;
	/**
	 * The similarity measure codes reuse the values 0 to 3 of the colouring codes above, so only
	 * the context tells them apart.
	 */
	public final static int DOT_PRODUCT = 0;
	public final static int CORRELATION_COEFFICIENT = 1;	
	public final static int NORMALIZED_DOT_PRODUCT = 2;
	public final static int UNKNOWN_SIM = 3;
	
	/**
	 * The "no standardisation" value is 2, after the two method codes 0 and 1, not 0; the
	 * normalisation group below follows the same layout.
	 */
	public final static int NO_STAND = 2;
	public final static int STAND1 = 0;
	public final static int STAND2 = 1;
	
	public final static int NO_NORMALIZATION = 2;
	public final static int QUANTILE = 0;
	public final static int NON_LINEAR_BASELINE = 1;
	
	/**
	 * Linkage codes are 0 to 2, again overlapping the standardisation and normalisation codes.
	 */
	public final static int COMPLETE_LINKAGE = 0; 
    public final static int SINGLE_LINKAGE =   1;  
    public final static int AVERAGE_LINKEGE =  2;
    
    // cond selection
    public final static int ALL_CONDS = 0;
    public final static int SOME_CONDS = 1;
    public final static int MIN_VAL_COND = -1; // a value for a cond. which is less than any other value
    /**
     * REFERENCE is -2, below MIN_VAL_COND, so it differs from it and from every non-negative code.
     */
    public final static int REFERENCE = -2;
	
    public final static int USED_CONDS_SEL_DLG = 0;
    public final static int VIS_CONDS_SEL_DLG = 1;    
    
   // locations and orientations
	public final static int VERTICAL = 0;
	public final static int HORIZONTAL = 1;
	
    // enrichment stuff
    // annotations resources
    public final static int GO_ANNOTS = 0;
    public final static int MIPS_ANNOTS = 1;
    public final static int OTHER_ANNOTS = 2;
    
	// returned when an object is not found
	public final static int NO_SUCH_ELEMENT = -1;	
	
	// text sizes
	public final static int STATUS_LINE_SIZE = 48;
	public final static int NAME_FIELD_SIZE = 25;
	public final static int NUM_FIELD_SIZE = 5;
	public final static int DEFAULT_FRAME_HEIGHT = 600;
	public final static int DEFAULT_FRAME_WIDTH =  600;
	
	// number constants
	public final static double INFINITY = 9999999;
	public final static float FLOAT_INFINITY = 999999;
	/**
	 * EPSILON is 0.00001, cast from a double literal to float.
	 */
	public final static float EPSILON = (float) 0.00001;
	
	public final static int DEFAULT_NUM_OF_SOM_ITERATIONS = 20000;
	public final static int DEFAULT_MIN_CLUSTER_SIZE = 10;
	
	/**
	 * The colour count, 512, is twice the 256 grey levels.
	 */
	public final static int NUM_OF_USED_COLORS = 512;
	public final static int NUM_OF_USED_GREYS = 256;
	
	public final static int MAX_ROWS_FOR_SIMILARITY = 15000;
	
	
	public final static int COND = 0;
	public final static int GENE = 1;
	
	// work modes
	public final static int DEBUG_MODE = 0;
	public final static int RELEASE_MODE = 1;
	
	public final static int USED_CRITERIA = 0;
	public final static int VIZ_CRITERIA = 1;
	
	// GO process, function and location
	public final static int PROCESS = 0;
	public final static int FUNCTION = 1;
	public final static int LOCATION = 2;
	
	// used data types
	public final static int ORIGINAL = 0;
	public final static int FILTERED = 1;
	public final static int FROM_FILE = 2;
	
	public final static int ORIGINAL_DATA = 0;
	public final static int USED_DATA = 1;
	
	// p-val corrections
	public final static int NO_CORRECTION = 0;
	public final static int BONFERONI = 1;
	
	
	/**
	 * NUM_OF_REF_IDS equals the count of the four ID source codes below, 0 to 3, so adding a
	 * source means raising it.
	 */
	public final static int NUM_OF_REF_IDS = 4;
	public final static int LL_IDS = 0;
	public final static int YEAST_ORF_IDS = 1;
	public final static int FLYBASE_IDS = 2;
	public final static int WORMBASE_IDS = 3;
	
}
