/*
 * Builds and views a correlation matrix over the columns of a large tab-separated data file. With
 * the argument new, operate loads each column as a float array and labels it from the header. It
 * then stores pairwise correlation coefficients and writes them to temp.bin. Otherwise viewMatrix
 * reads temp.bin, orders it by hierarchical clustering and shows it, so a new run must have
 * written temp.bin first.
 */
package scripts;

import edu.mitetix.compbio.algorithm.SimilarityHierarchical;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.util.Strings;
import edu.mitetix.compbio.interaction.view.SimilarityMatrixDataViewer;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;

public class ViewSimilarityOfLargeData extends ScriptBase{


	public float[] readColumn(int col) throws IOException{
		BufferedReader br = OutputUtilities.openInput("../oferlav1/yeast_tiling/CELMatrix.txt", OutputUtilities.CompressionType.UNCOMPRESSED);
		String line = br.readLine();
		int count = 0;
		String[] toks = new String[20];
		AbstractList<Float> outList = new ArrayList<Float>();
		while (line != null){
			line = br.readLine();
			// The header line is skipped, and the break fires once count before incrementing
			// exceeds 10,000,000, so at most 10,000,001 values are read.
			if (line == null || count++ > 10000000) break;
			Strings.splitIntoBuffer(line, "\t", toks);
			// Values for column col sit at token 2+col while its header label is at 1+col; the
			// 20-slot buffer holds indexes up to 19, covering col up to 17.
			outList.add(Float.parseFloat(toks[2+col]));
		}
		br.close();
		float[] arr = new float[outList.size()];
		for (int k=0; k<arr.length; k++)
			arr[k] = outList.get(k);
		return arr;
	}



	public void operate(int colNumber) throws IOException{
		float[][] vals = new float[colNumber][];
		// The whole file is re-read once per column, 18 full passes for the call from main.
		for (int i=0; i<colNumber; i++){
			System.out.println(i);
			vals[i] = readColumn(i);
		}
			
		
		BufferedReader br = OutputUtilities.openInput("../oferlav1/yeast_tiling/CELMatrix.txt", OutputUtilities.CompressionType.UNCOMPRESSED);
		String line = br.readLine();
		br.close();
		String[] toks = line.split("\t");
		ArrayList<String> objs = new ArrayList<String>();
		for (int i=0; i<colNumber; i++){
			objs.add(toks[1+i]);	
		}
		SimilarityMatrix<String> simMat = new SimilarityMatrix<String>(objs);
		
		for (int i=0; i<colNumber; i++){
			System.out.println(i);
			// Only pairs with j > i are computed, so each pair is correlated once and the diagonal
			// is left as the matrix sets it.
			for (int j=i+1; j<colNumber; j++){
				float corr = VecCalc.calcCorrelationCoefficient(vals[i], vals[j]);
				simMat.setSimilarity(i, j, corr);
			}
		}
		simMat.writeBinary("temp.bin");
		
	}
	
	public void viewMatrix() throws IOException{
		SimilarityMatrix<String> simMat = new SimilarityMatrix();
		simMat.readBinary("temp.bin");
		SimilarityHierarchical hier = new SimilarityHierarchical(simMat,2);
		hier.operate();
		
		SimilarityMatrixDataViewer smdv = new SimilarityMatrixDataViewer(null, null);
		smdv.adjustToMatrix("Ofer", simMat, hier.getLeafsOrder(), null, null);
		smdv.setVisible(true);
		smdv.adjustToHierarchicalTree(hier.getResTree());
	}
	
	public static final void main(String[] args) throws IOException{
		ViewSimilarityOfLargeData script = new ViewSimilarityOfLargeData();
		
		
		if (args.length>0 && args[0].equals("new"))
			script.operate(18);
		else
			script.viewMatrix();
	}
}
