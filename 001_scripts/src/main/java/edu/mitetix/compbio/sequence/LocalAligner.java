package edu.mitetix.compbio.sequence;

import edu.mitetix.compbio.util.OutputUtilities;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import scripts.mirna.AnalyzeTargetingSynergy;

/**
 * Local aligner implementing Smith-Waterman like algorithm.<BR>
 * Supports global borders, banding and score-only computation.<BR>
 *
 */
public class LocalAligner implements Runnable{
	/**
	 * Maps each character to an index into pairScores; -1 marks a character that run rejects with
	 * IllegalStateException.
	 */
	protected int[] c2ind = AnalyzeTargetingSynergy.initC2IND(); 
	protected int[][] pairScores = new int[255][255];
	protected int gapOpen = -1;
	protected int gapExtend = -1;
	/**
	 * Must be 2x2: [0][0] is row 0 (start of seq2), [1][0] is column 0 (start of seq1), [0][1]
	 * makes the alignment end on the last row, [1][1] on the last column.
	 */
	protected boolean[][] global = null; 

	// Matrices for the DP computation
	// Rows (i) index seq1, columns (j) index seq2, sized seq1.length()+1 x seq2.length()+1
	// If only the alignment score is needed, pointMat is not computed
	int[][] pointMat = null; 
	int[][] scoreMat = null;
	int[][] eMat = null;
	int[][] fMat = null;
	/**
	 * When the best cell scores below this, run leaves the score, lengths and alignment as reset
	 * at its start.
	 */
	protected int scoreThres = Integer.MIN_VALUE+1;

	protected MultipleAlignment align = null;
	protected BasicSequence seq1=null;
	protected BasicSequence seq2=null;

	public enum ComputeType { SCORE_ONLY, SCORE_LENGTH_ONLY, FULL };
	protected ComputeType scoreOnly = ComputeType.FULL;

	protected int score=Integer.MIN_VALUE+1;
	protected int length1=-1;
	protected int length2=-1;
	
	/**
	 * The default turns banding off.
	 */
	protected int bandWidth = Integer.MAX_VALUE;
	
	/**
	 * These counters add up over every run of this instance and are never reset.
	 */
	int totalRuns=0;
	long totalCells=0;

	public int getTotalRuns() {
		return totalRuns;
	}
	public long getTotalCellsComputed() {
		return totalCells;
	}
	public int getScore() {
		return score;
	}
	public int getLength1() {
		return length1;
	}
	public int getLength2() {
		return length2;
	}

	public void setScoreThreshold(int thres) {
		scoreThres = thres;
	}
	
	/**
	 * Create a local aligner for sequences of particular size
	 * @param size1
	 * @param size2
	 * @param matchScore
	 * @param mismatchScore
	 * @param gapOpen
	 * @param gapExtend
	 * @param global whether each of the four sides should be dealt with globally
	 * @param scoreOnly how much of the alignment to compute
	 * @param bandWidth
	 */
	public LocalAligner(int size1,int size2,int matchScore,int mismatchScore,int gapOpen,int gapExtend,boolean[][] global,ComputeType scoreOnly,int bandWidth) {
		//1 extra row and col for the zero vertical and horiz borders
		if (!scoreOnly.equals(ComputeType.SCORE_ONLY))
			pointMat = new int[size1+1][size2+1]; 
		
		// Matrices are allocated once, so each run needs sequences no longer than size1 and size2.
		scoreMat = new int[size1+1][size2+1];
		eMat = new int[size1+1][size2+1];
		fMat = new int[size1+1][size2+1];

		//Identity scoring over all character indices
		for (int i=0;i<255;i++)
			for (int j=0;j<255;j++)
				if (i==j)
					pairScores[i][j] = matchScore;
				else 
					pairScores[i][j] = mismatchScore;
		this.gapOpen = gapOpen;
		this.gapExtend = gapExtend;
		this.global = global;
		
		this.scoreOnly = scoreOnly;
		this.bandWidth = bandWidth;
	}

	public void setSequences(BasicSequence seq1,BasicSequence seq2) {
		this.seq1 = seq1;
		this.seq2 = seq2;
	}
	
	@Override
	public void run() {
		totalRuns++;
		boolean traceBack = !scoreOnly.equals(ComputeType.SCORE_ONLY);

		align = null;
		score = Integer.MIN_VALUE+1;
		length1=-1;
		length2=-1;

		//"Initialize". 
		//Borders (level 0) are initialized to 0. Interpretation: The alignment can begin there.
		//Inner cells get a large negative value
		
		for (int i=0;i<=seq1.sizeSeq();i++) 
			for (int j=0;j<=seq2.sizeSeq();j++) {
				// Only the first sizeSeq()+1 rows and columns are reset, which lets the matrices
				// be reused for shorter pairs.
				if (traceBack) 
					pointMat[i][j] = -1;
				
				if (i>0 && j>0) {
					scoreMat[i][j]=-1000;
					eMat[i][j]=-1000;
					fMat[i][j]=-1000;
				}
				else {
					scoreMat[i][j]=0;
					eMat[i][j]=0;
					fMat[i][j]=0;
				}
		}
		int maxScore = Integer.MIN_VALUE+1; int maxI = 0; int maxJ=0;
		
		//If a border is global, initialize it to increasing gap penalties
		eMat[0][0] = gapOpen; fMat[0][0] = gapOpen;
		// A global left border charges gaps down column 0, so the alignment must consume the start
		// of seq1; e.g. gapOpen -5, gapExtend -1 gives -5, -6, -7. Pointer 2 walks the trace back
		// up to the corner.
		if (global[1][0]) 
			for (int i=1;i<=seq1.sizeSeq();i++) {
				//We calc the fancy "e" and "f" here
				eMat[i][0] = eMat[i-1][0] + gapExtend;
				fMat[i][0] = fMat[i-1][0] + gapExtend;
				//But for the main score, we just do a standard assignment
				if (i==1) 
					scoreMat[i][0] = scoreMat[i-1][0]+gapOpen;
				else scoreMat[i][0] = scoreMat[i-1][0]+gapExtend;
				if (traceBack) 
					pointMat[i][0] = 2;
			}
		// Same for row 0 and the start of seq2, with pointer 3 walking left.
		if (global[0][0]) 
			for (int j=1;j<=seq2.sizeSeq();j++) {
				eMat[0][j] = eMat[0][j-1] + gapExtend;
				fMat[0][j] = fMat[0][j-1] + gapExtend;
				if (j==1) 
					scoreMat[0][j] = scoreMat[0][j-1]+gapOpen;
				else scoreMat[0][j] = scoreMat[0][j-1]+gapExtend;
				if (traceBack) 
					pointMat[0][j] = 3;
			}
	
		//At this point, the matrices have been initialized
		//Proceed with the normal DP algorithm
		//Note - 1-indexed matrices. For example, i=1,j=2 corresponds
		//to the first character in seq1, and second character in seq2.
		//For this reason, we indexing by i-1, j-1 to get the sequence
		for (int i=1;i<seq1.sizeSeq()+1;i++) {
			// j runs from i-bandWidth to i+bandWidth-1, clipped to the matrix; e.g. i=5,
			// bandWidth=2 covers j=3..6. The inner min keeps i+bandWidth from overflowing when
			// bandWidth is Integer.MAX_VALUE. Cells outside the band keep -1000.
			for (int j=Math.max(1,i-bandWidth);j<Math.min(seq2.sizeSeq()+1, i + Math.min(seq2.sizeSeq(), bandWidth));j++) {
				totalCells++;
				//We compute (e)xtension of a gap [which goes "up", i.e. i+1)]
				//This becomes used when we move up. If we open a gap from scoreMat,
				//it will be in scoreMat of the next i. If we extend one, then eMat is
				//the value up
				//So get either the scoreMat of move up, plus the opening penalty, 
				//or the extension in the same dimension
				eMat[i][j] = Math.max(eMat[i-1][j]+gapExtend,scoreMat[i-1][j]+gapOpen);
				//This becomes used when we move left. If we open a gap from scoreMat,
				//it will be scoreMat of the next j. If we extend one, then fMat is
				//the value left
				fMat[i][j] = Math.max(fMat[i][j-1]+gapExtend,scoreMat[i][j-1]+gapOpen);

				//What is the best thing? Move diagonally, or make a gap?
				int n1 = c2ind[seq1.getSeq().charAt(i-1)];
				int n2 = c2ind[seq2.getSeq().charAt(j-1)];
				if (n1 == -1)
					throw new IllegalStateException("Unknown character "+seq1.getSeq().charAt(i-1));
				if (n2 == -1)
					throw new IllegalStateException("Unknown character "+seq2.getSeq().charAt(j-1));
					
				int v1 = scoreMat[i-1][j-1] + pairScores[n1][n2];
				
				//OK, where do we come from? diag, e, or f
				if (v1 > Math.max(eMat[i][j], fMat[i][j])) {
					scoreMat[i][j] = v1;
					if (traceBack)
						pointMat[i][j] = 1;
				}
				//Come from e, i.e. come from up
				else if (eMat[i][j] > fMat[i][j]) {
					scoreMat[i][j] = eMat[i][j];
					if (traceBack)
						pointMat[i][j] = 2;
				}
				// Default - come from f, i.e. come from left
				else {
					scoreMat[i][j] = fMat[i][j];
					if (traceBack)
						pointMat[i][j] = 3;
				}

				//Unless the left or upper border is global, negative scores are reset to 0,
				//i.e. the alignment may start here
				if (!global[1][0] && !global[0][0] && scoreMat[i][j] < 0) {
					scoreMat[i][j]=0;
					if (traceBack)
						pointMat[i][j] = -1;
				}

				//Can now check if this is a maximum, respecting global lower/right borders
				if (scoreMat[i][j] > maxScore && 
						(!global[0][1] || i == seq1.sizeSeq()) && 
						(!global[1][1] || j == seq2.sizeSeq()) ) {
					// The strict comparison keeps the first cell of equal score in row order;
					// global lower or right borders allow only cells in the last row or column.
					maxScore = scoreMat[i][j];
					maxI = i; maxJ = j;
				}
			}
		}

		if (maxScore < scoreThres)
			return;
		length1 = 0;
		length2 = 0;
		score = maxScore;
		if (scoreOnly.equals(ComputeType.SCORE_ONLY))
			return;

		//Do the trace back
		StringBuffer sb1 = null;
		StringBuffer sb2 = null;

		// SCORE_LENGTH_ONLY still traces back to count lengths but builds no strings; the buffers
		// stay null and are touched only under FULL.
		if (scoreOnly.equals(ComputeType.FULL)) {
			sb1 = new StringBuffer();
			sb2 = new StringBuffer();
		}

		int myPoint,i,j;
		i =maxI;j=maxJ;
		// A best cell on a border gives an empty alignment with both lengths 0.
		if (i>0 && j>0) {
			boolean stop = false;

			while (!stop) {
				myPoint = pointMat[i][j];
				// Pointer codes: -1 start of alignment, 1 diagonal, 2 up (gap in seq2), 3 left
				// (gap in seq1).
				switch (myPoint) {
				case -1:
					stop = true;
					break;
				case 1: //diagonal
					if (scoreOnly.equals(ComputeType.FULL)) {
						sb1.insert(0, seq1.getSeq().charAt(i-1));
						sb2.insert(0, seq2.getSeq().charAt(j-1));
					}
					length1++;
					length2++;
					i = i-1; j = j-1;
					break;
				case 2: //up
					if (scoreOnly.equals(ComputeType.FULL)) {
						sb2.insert(0, '-');
						sb1.insert(0, seq1.getSeq().charAt(i-1));
					}
					length1++;
					
					i = i-1;
					break;
				case 3: //left
					if (scoreOnly.equals(ComputeType.FULL)) {
						sb2.insert(0, seq2.getSeq().charAt(j-1));
						sb1.insert(0, '-');
					}
					length2++;
					
					j = j-1;
					break;
				default:
					throw new IllegalStateException("Unknown pointer at i="+i+" j="+j);
				}
			}
		}

		// Output the aligned seq and inform.
		if (scoreOnly.equals(ComputeType.FULL)) {
			String outSeq1 = sb1.toString();
			String outSeq2 = sb2.toString();

			Map<String,String> outInfo = new HashMap<String,String>();
			// seq2 becomes the only informant, keyed by its header; seq1 is the reference row.
			outInfo.put(seq2.getHeader(),outSeq2);
			align = new MultipleAlignment(seq1.getHeader(),outSeq1,outInfo);
			align.setScore(maxScore);
		}
	}

	/**
	 * @throws IOException 
	 */
	public static void findSegmentation() throws IOException {
		BasicSequenceContainer seqs = new BasicSequenceContainer();
		seqs.readSequences("lincs/cohorts/Xist.fas",OutputUtilities.CompressionType.UNCOMPRESSED);
		String sequence = seqs.getSequence("mmRepA").iterator().next().getSeq().toUpperCase().replace("N", "");
		findSegmentation(sequence, 0, 10f, 1);
	}

	public MultipleAlignment getAlignment() {
		return align;
	}
	
	/**
	 * @throws IOException
	 */
	public static boolean findSegmentation(String sequence, int offset, float cutOff, int segm) throws IOException {
		throw new Error("Unresolved compilation problem: \n\tThe constructor LocalAligner(int, int, int, int, int, int, boolean[][]) is undefined\n");
	}

	public static final void main(String[] args) throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe constructor LocalAligner(int, int, int, int, boolean[][]) is undefined\n\tThe method align(BasicSequence, BasicSequence) is undefined for the type LocalAligner\n");
	}
}
