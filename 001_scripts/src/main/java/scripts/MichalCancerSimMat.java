/*
 * Reads a tab-delimited similarity matrix, clusters it hierarchically, writes the tree in Newick
 * form and shows the matrix with the tree in a viewer.
 */
package scripts;

import edu.mitetix.compbio.algorithm.SimilarityHierarchical;
import edu.mitetix.compbio.ds.SimilarityMatrix;
import edu.mitetix.compbio.ds.TreeNode;
import edu.mitetix.compbio.interaction.view.SimilarityMatrixDataViewer;
import edu.mitetix.compbio.util.OutputUtilities;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;

public class MichalCancerSimMat extends ScriptBase {
    
    public void operate(String args[]) throws IOException {
        
        SimilarityMatrix simMat = new SimilarityMatrix<String>(new ArrayList<String>());
        // The matrix is built on an empty list and then filled from simMat.txt.
        simMat.readTabDelimited("simMat.txt");
        
        SimilarityHierarchical simHier = new SimilarityHierarchical(simMat, 2);
        simHier.operate();
        TreeNode treeNode = simHier.getResTree();
        
        this.writeNewick("newick.tree", treeNode);
        
        SimilarityMatrixDataViewer smdv = new SimilarityMatrixDataViewer(null, null);
        smdv.adjustToMatrix("Alex's", simMat);
        smdv.adjustToHierarchicalTree(treeNode);
        
        smdv.setVisible(true);
        
    }
    
    public void writeNewick(String filename, TreeNode tree) throws IOException {
        BufferedWriter bw = OutputUtilities.openOutput(filename);
        writeNewick(bw,tree);    
        // The terminating semicolon is written once here, after the whole tree, not by the
        // recursion.
        bw.write(";");
        bw.close();
    }
    
    public void writeNewick(BufferedWriter bw, TreeNode tree) throws IOException {
        // A null subtree writes nothing, so a node with one null child comes out as "(a,)".
        if (tree == null) {
            return;
        }
        // Leaves write their value's toString with no quoting or branch length; inner nodes write
        // "(left,right)", so leaves a, b, c can give "((a,b),c)".
        if (tree.isLeaf()) {
            bw.write(tree.getValue().toString());
        } else {
            bw.write("(");
            writeNewick(bw,tree.getLeft());
            bw.write(",");
            writeNewick(bw,tree.getRight());
            bw.write(")");
        } 
        
        
        
    }
    
    public static final void main(String[] args) throws IOException {
        MichalCancerSimMat script = new MichalCancerSimMat();
        script.operate(args);
    }
    
}
