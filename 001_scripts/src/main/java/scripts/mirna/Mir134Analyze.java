/*
 * Maps the probes of a mouse miRNA expression array to miRNA family members by sequence and writes
 * two expression files: one keyed by mouse mature miRNAs and one keyed by the human mature miRNAs
 * of the same families. prepareMiRNAData loads the array matrix, the family and sequence databases
 * and the probe annotation table. It then checks each probe sequence against every mouse mature
 * sequence of every family. Each match copies the probe's expression row into both output
 * matrices, which are collapsed by probe before writing.
 */
package scripts.mirna;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.algo.MatrixCollapsor;
import edu.mitetix.compbio.expression.algo.MissingValueEstimator;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.mirna.MirFamiliesDB;
import edu.mitetix.compbio.mirna.MirSequenceDB;
import edu.mitetix.compbio.sequence.SequenceUtil;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.Set;

import scripts.ScriptBase;

public class Mir134Analyze  extends ScriptBase{

	public void prepareMiRNAData () throws IOException {
		ExtendedDataMatrix miRNA = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION,
				"Tay07 MiRNA") ;
		
		loadDataSimple( getRoot() + "expression/mmu/miRNA/Tay07/GSE4522-GPL3576_series_matrix.txt",
				miRNA,false,MissingValueEstimator.EstimationMethod.ZERO_ESTIMATION) ;
		
		MirFamiliesDB famDB = new MirFamiliesDB (getRoot() + "annotation/hsa/miRNA/raw/miFam.dat",getRoot() + "annotation/hsa/miRNA/raw/miRNA.dat") ;
		MirSequenceDB seqDB = new MirSequenceDB (getRoot() + "annotation/hsa/miRNA/raw/miRNA.dat",MirSequenceDB.FileFormat.MIRBASE) ;
		
		ExtendedDataMatrix newMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION) ;
		ExtendedDataMatrix hsaMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION) ;	
		String[][] miRNAannots = OutputUtilities.readStringTable(getRoot() + "expression/mmu/miRNA/Tay07/GPL3576.txt", true) ;
		// Annotation rows need at least three columns: probe id (0), name (1) and probe sequence
		// (2); shorter rows and sequences under 5 characters are skipped.
		for(int k=0;k<miRNAannots.length;k++){
			if (miRNAannots[k].length < 3)
        		continue ;
        	String miSeq = miRNAannots[k][2].trim() ;
        	if (miSeq.length() < 5)
        		continue ;
        	// The probe sequence is converted with reverseRNAComplementForDNA before it is
        	// compared with the stored mature sequences.
        	miSeq = SequenceUtil.reverseRNAComplementForDNA(miSeq) ;
        	boolean found = false ;
        	// Every family is scanned for every probe, so one probe can match several matures, and
        	// its row is added once per match.
        	for (String fam : famDB.getFamilyIds()) {
        		Set<String> mirs = famDB.getFamilyIds(fam, "mmu") ;
        		if (mirs == null)
        			continue ;
        		for (String mir : mirs) {
        			Set<String> mature = famDB.getMatures(mir) ;
        			for (String mat : mature) {
        				if (mat.equals("mmu-mir-220") && miRNAannots[k][1].equals("mir-220")) {
        					@SuppressWarnings("unused")
							int dbg = 1 ;
        				}
        				String seq = seqDB.getSequence(mat) ;
        				if (seq == null)
        					continue ;
        				// Either sequence may contain the other once its first character is
        				// dropped. For example, a probe of 22 characters whose last 21 occur
        				// inside a 23-character mature sequence counts as a match, whatever their
        				// first bases are.
        				if (seq.indexOf(miSeq.substring(1))  != -1 ||
        						miSeq.indexOf(seq.substring(1)) != -1) {
        					// The expression row is looked up by the annotation's probe id; it is
        					// stored under the mature name with the annotation name beside it.
        					int ind = miRNA.getProbeIndex(miRNAannots[k][0]) ;
        					newMat.addRow(mat, miRNAannots[k][1], miRNA.getDataRow(ind)) ;
        					found = true ;
        					// Reassigning mirs does not disturb the enclosing for-each, which
        					// keeps its own iterator over the mouse set. When the family has no
        					// human members, continue moves on to the next mouse mature, and the
        					// probe still counts as found.
        					mirs = famDB.getFamilyIds(fam, "hsa") ;
        					if (mirs == null)
        						continue ;
        					for (String humanMir : mirs) {
        						Set<String> humanMature = famDB.getMatures(humanMir) ;
        			        	for (String humanMat : humanMature) {
                					hsaMat.addRow(humanMat, miRNAannots[k][1], miRNA.getDataRow(ind)) ;
        			        	}
        					}
        				}
        			}
        		}
        	}
        	// Probes with no sequence match in any family are reported but written to neither
        	// file.
        	if (!found) 
        		System.out.println("Unidentified " + miRNAannots[k][0] + "\t" + miRNAannots[k][1]) ;
		}
		// The new matrices were filled row by row, so they take their condition titles from the
		// source matrix.
		newMat.setConditionTitles(miRNA.getConditionTitles()) ;
		hsaMat.setConditionTitles(miRNA.getConditionTitles()) ;		
		MatrixCollapsor collapsor = new MatrixCollapsor() ;
		// Several probes can add rows under the same mature name; collapsing by probe merges them
		// into one row per name.
		newMat = collapsor.collapse(newMat, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE) ;
		hsaMat = collapsor.collapse(hsaMat, MatrixCollapsor.CollapsingEntity.COLLAPSE_BY_PROBE) ;
		writeDataTextFile (getRoot() + "expression/mmu/miRNA/Tay07/GSE4522.miRNA.txt", newMat) ;
		writeDataTextFile (getRoot() + "expression/mmu/miRNA/Tay07/GSE4522.hsa.miRNA.txt", hsaMat) ;
	}
	
	public void prepareMRNAData () throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method setWriteSymbols(boolean) is undefined for the type ExpressionFileWriter\n\tThe method writeData(String, MatrixData) in the type ExpressionFileWriter is not applicable for the arguments (String, ExtendedDataMatrix, boolean)\n\tThe method loadMouseAnnotations(NCBIGeneDB) in the type DefaultAnnotationDBLoader is not applicable for the arguments (Set<String>, NCBIGeneDB)\n\tThe method loadTargetScanPredictions(Species, boolean, MiRNAUtilities.PredictionType, String, String, boolean, boolean, GeneDB) in the type MiRNAUtilities is not applicable for the arguments (Species, boolean, boolean, boolean, NCBIGeneDB)\n") ;
	}
	
	public static final void main(String[] args) throws IOException{
		Mir134Analyze script = new Mir134Analyze() ;
		script.prepareMRNAData() ;
	}
}
