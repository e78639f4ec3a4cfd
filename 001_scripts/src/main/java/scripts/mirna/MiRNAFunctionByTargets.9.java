package scripts.mirna;

import scripts.ScriptBase;

public class MiRNAFunctionByTargets extends ScriptBase {

    public static enum Mode {
        SINGLE,
        GENOMIC_CLUSTER
    }

    public static enum AnnotationDatabase {
        KEGG, GOBP, GOSLIM, HISTONE, TF, CELL_CYCLE, SCM_CLUSTER, SCD_CLUSTER, TISSUE_CLUSTER, TEL_SETS, EIF2B_SETS, MIRBENCH,
		TISSUES, PPM1A, NF1, FLY_SETS, WORM_SETS, PINK1_CLICK, PINK1_TTEST_001, PINK1_TTEST_005, EAR_SETS
    }

  

    // Orders results by ascending p-value, then by descending z-score.
    class EnrichmentSignificance implements Comparable {
		protected float p;  // p-value
		protected float z;  // z-score
		public EnrichmentSignificance(float p, float z) {
			this.p = p;
			this.z = z;
		}
		/**
		 * A NaN p-value is neither smaller nor larger than any other, so the z-score decides;
		 * equal p and z return 0.
		 */
		public int compareTo(Object object) {
			// Any other object type throws ClassCastException here.
			EnrichmentSignificance other = (EnrichmentSignificance)object;
			if (this.p < other.p)
				return -1;
			else if (this.p > other.p)
				return 1;
			else if (this.z > other.z)
				return -1;
			else if (this.z < other.z)
				return 1;
			else
				return 0;
		}
		public String toString() {
			// Prints as p/z, e.g. 0.01/2.5.
			return "" + this.p + "/" + this.z;
		}
	}
}
