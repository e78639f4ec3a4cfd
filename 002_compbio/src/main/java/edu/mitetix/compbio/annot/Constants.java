/*
 * Holds the integer codes shared across the program: data types, tool and menu positions, program
 * states, coloring, similarity, normalization and linkage choices, annotation and reference ID
 * sources, plus sizes, defaults and numeric limits. There is no behavior here, only constants.
 * Many groups reuse the same small numbers, so a value has meaning only together with the group it
 * belongs to.
 */
package edu.mitetix.compbio.annot;

public class Constants
{
    // data types
    public static final int FINGERPRINTS_DATA    = 0;
    /**
     * Data types are numbered 0 to 3 in the order listed.
     */
    public static final int SIMILARITY_DATA      = 1;
    public static final int CDNA_MICROARRAY_DATA = 2;
    public static final int OLIGONUC_ARRAY_DATA  = 3;
    
    // tools
    public static final int TOOL_RAW_DATA_MATRIX             = 0x0000;
    /**
     * Tool codes are written in hex but are the consecutive integers 0 through 11; 0x000A is 10
     * and 0x000B is 11.
     */
    public static final int TOOL_CLUSTERED_DATA_MATRIX       = 0x0001;
    public static final int TOOL_RAW_DATA_SIMILARITY         = 0x0002;
    public static final int TOOL_CLUSTERED_DATA_SIMILARITY   = 0x0003;
    public static final int TOOL_CLUSTER_GENE_PATTERNS       = 0x0004;
    public static final int TOOL_CLUSTER_CONTOUR             = 0x0005;
    public static final int TOOL_ALL_CLUSTERS_MEAN_PATERNS   = 0x0006;
    public static final int TOOL_DATA_DENDOGRAM              = 0x0007;
    public static final int TOOL_FUNCTIONAL_ANALYSIS         = 0x0008;
    public static final int TOOL_PROMOTER_ANALYSIS           = 0x0009;
    public static final int TOOL_PCA_TRANSFORM               = 0x000A;
    public static final int TOOL_BIC_VIZ                     = 0x000B;
    
    // menu coordinates
    public static final int FILE_MENU    = 0;
    public static final int DATA_MENU    = 1;
    public static final int CLUST_MENU   = 2;
    public static final int BICLUST_MENU = 3;
    public static final int VIZ_MENU     = 4;
    public static final int OPTIONS_MENU = 5;
    public static final int HELP_MENU    = 6;

    // display options menu members
    public static final int DISP_OPTIONS_INFO     = 0;
    public static final int DISP_OPTIONS_FIT_FRAME = 1;
    public static final int DISP_OPTIONS_RESET      = 2;
    
   // program states / modes
    public static final int BEFORE_INITIATION       = 0;
    /**
     * Program states are numbered 0 to 4 in the order listed.
     */
    public static final int BEFORE_CLUSTERING       = 1;
    public static final int AFTER_CLUSTERING        = 2;
    public static final int BEFORE_BICLUSTERING     = 3;
    public static final int AFTER_BICLUSTERING      = 4;


    // options menu members I.D.s
    public static final int OPTIONS_TRANSPOSE_DATA       = 0;
    public static final int OPTIONS_SELECT_CONDS         = 1;
    public static final int OPTIONS_SELECT_VIS_CONDS     = 2;
    public static final int OPTIONS_SETTINGS             = 3;
    
    // display options menu members position
    public static final int DISP_FILE_MENU = 0;
    public static final int DISP_OPTIONS_MENU = 1;
    

    // file menu items positions
    public static final int FILE_NEW_SESSION         = 0;
    /**
     * File menu positions skip 3 and 7, so no constant here names those indices.
     */
    public static final int FILE_OPEN                = 1;
    public static final int FILE_CLOSE_ALL           = 2;
    public static final int FILE_SAVE_PREP_DATA      = 4;
    public static final int FILE_SAVE_CLUSTERING     = 5;
    public static final int FILE_SAVE_BICLUSTERING   = 6;
    public static final int FILE_EXIT                = 8;

    // data menu items position
    public static final int DATA_ITEM_FILTER          = 0;
    public static final int DATA_ITEM_NORM            = 1;
    public static final int DATA_ITEM_STANDARTISE     = 2;
    public static final int DATA_ITEM_SCATTER         = 3;
    public static final int DATA_ITEM_SCATTER_MA      = 1;


    // clustering menu items positions
    // clustering methods positions
    public static final int CLUST_ITEM_KMEANS    = 0;
    /**
     * These are menu positions, distinct from the tool values below: CLUST_ITEM_KMEANS is 0 while
     * KMEANS is 3.
     */
    public static final int CLUST_ITEM_CLICK     = 1;
    public static final int CLUST_ITEM_FROM_FILE = 2;
    public static final int CLUST_ITEM_SOM       = 3;
    
    // value constants to be passed to clustering tools
    public static final int NONE                = -1;
    /**
     * Clustering tool values start at 1; NONE is -1 and no constant in this group uses 0.
     */
    public static final int CLUSTERING_FILE     = 1;
    public static final int SOM                 = 2;
    public static final int KMEANS              = 3;
    public static final int CLICK               = 4;
    public static final int HIERARCHICAL        = 5;
    public static final int PCA                 = 6;
    public static final int BICLUSTERING        = 7;

    
    // colorings
    public static final int GREY_LEVELS_COLORING  = 0;
    public static final int RGB_COLORING          = 1;
    public static final int YELLOW_BLUE_COLORING  = 2;
    public static final int GREEN_RED_COLORING    = 3;
    
    // similarity measures
    public static final int DOT_PRODUCT            = 0;
    public static final int CORRELATION_COEFFICIENT = 1;
    public static final int NORMALIZED_DOT_PRODUCT = 2;
    public static final int UNKNOWN_SIM            = 3;
    
    
    // standartisation
    public static final int NO_STAND           = 2;
    /**
     * Here the no-standardisation option is 2, after the two choices 0 and 1, rather than -1 as
     * with NONE.
     */
    public static final int STAND1             = 0;
    public static final int STAND2             = 1;
   
    
    /**
     * Same layout as standardisation: 2 means none, 0 and 1 are the two methods.
     */
    public static final int NO_NORMALIZATION = 2;
    public static final int QUANTILE = 0;
    public static final int NON_LINEAR_BASELINE = 1;
    
    
    // linkages
    public static final int COMPLETE_LINKAGE      = 0;
    /**
     * Linkage codes 0, 1 and 2 equal COMPLETE_LINKAGE, SINGLE_LINKAGE and AVERAGE_LINKAGE in
     * SimilarityHierarchical, so they can go straight into its constructor.
     */
    public static final int SINGLE_LINKAGE        = 1;
    public static final int AVERAGE_LINKEGE       = 2;
    
    // normalizations
    public static final int ALL_CONDS = 0;
    public static final int SOME_CONDS = 1;
    public static final int MIN_VAL_COND = -1;
    public static final int REFERENCE = -2;
    
    // components indices in conditions for some dialogs
    public static final int USED_CONDS_SEL_DLG    = 0;
    public static final int VIS_CONDS_SEL_DLG     = 1;
    
    // cluster groups orientation
    public static final int VERTICAL    = 0;
    /**
     * Same values as VERTICAL and HORIZONTAL in SimilarityHierarchical.
     */
    public static final int HORIZONTAL  = 1;
    
    // annotation types
    public static final int    GO_ANNOTS    = 0;
    /**
     * Annotation type codes 0 to 2 are separate from the feature-selection codes PROCESS, FUNCTION
     * and LOCATION, which reuse 0 to 2.
     */
    public static final int    MIPS_ANNOTS  = 1;
    public static final int    OTHER_ANNOTS = 2;
    
    // table viewer
    public static final int    NO_SUCH_ELEMENT = -1;
    
    // colors
    public static final int NUM_OF_USED_COLORS = 512;
    /**
     * The color count is twice the grey count.
     */
    public static final int NUM_OF_USED_GREYS  = 256;
    
    // text fields
    public static final int STATUS_LINE_SIZE  = 48;
    public static final int NAME_FIELD_SIZE   = 25;
    public static final int NUM_FIELD_SIZE    = 5;
    
    // frame
    public static final int DEFAULT_FRAME_HEIGHT = 600;
    /**
     * The default frame is square, 600 by 600.
     */
    public static final int DEFAULT_FRAME_WIDTH =  600;
    
    // infinities
    public static final double INFINITY = 9999999;
    /**
     * Finite large sentinels rather than the Java infinities; the float one is 999999, ten times
     * smaller than the double INFINITY of 9999999, so the two are not interchangeable.
     */
    public static final float FLOAT_INFINITY = 999999F;
    /**
     * Separate from SimilarityHierarchical.EPSILON, which is 0.0001.
     */
    public static final float EPSILON = 1e-5f;
            
    // Som constants
    public static final int DEFAULT_NUM_OF_SOM_ITERATIONS = 20000;
    
   
    // kmeans constants
    public static final int DEFAULT_MIN_CLUSTER_SIZE = 10;
    
    // cluster analysis (displayer) constants
    public static final int MAX_ROWS_FOR_SIMILARITY = 15000;
    
    // matrix orientation    
    public static final int COND = 0;
    public static final int GENE = 1;
    
    // program modes
    public static final int DEBUG_MODE = 0;
    public static final int RELEASE_MODE = 1;
    
    // feature selection
    public static final int    USED_CRITERIA            = 0;
    public static final int    VIZ_CRITERIA             = 1;
    
    // feature selection annot types    
    public static final int    PROCESS                  = 0;
    public static final int    FUNCTION                 = 1;
    public static final int    LOCATION                 = 2;
    
    // feature selection input data
    public static final int    ORIGINAL                 = 0;
    public static final int    FILTERED                 = 1;
    public static final int    FROM_FILE                = 2;
    
    // what data is used in functional annotations prompt 
    public static final int     ORIGINAL_DATA = 0;
    public static final int     USED_DATA     = 1;
    
    // methods for uncorrected p-values corrections
    public final static int     NO_CORRECTION    = 0;
    public final static int     BONFERONI        = 1;
    
    // genomic references
    public static final int     NUM_OF_REF_IDS = 4;
    /**
     * These ID codes run 0 to 3, one below NUM_OF_REF_IDS, so they index an array of that length.
     */
    public static final int     LL_IDS         = 0;
    public static final int     YEAST_ORF_IDS  = 1;
    public static final int     FLYBASE_IDS    = 2;
    public static final int     WORMBASE_IDS   = 3;
    
}
