package edu.mitetix.compbio.interaction.view;

import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.gui.display.DoubleSimilarityMatrixViewer;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JScrollPane;

/**
 * Dialog that displays one non-symmetric similarity matrix, in a DoubleSimilarityMatrixViewer
 * given no second matrix.
 */
public class NonSymmetricSimilarityMatrixDataViewer<T1, T2> extends JDialog
{
	//////////////
	//Data members
	private DoubleSimilarityMatrixViewer<T1, T2> _smv = null;

	/**
	 * Constructor
	 */
	public NonSymmetricSimilarityMatrixDataViewer(Frame owner)
	{
		// Non-modal, so the owner frame stays usable while the matrix is shown.
		super(owner, "Non Symmetric Similarity Viewer", false);

		_smv = new DoubleSimilarityMatrixViewer<T1, T2>();
		JScrollPane _jsp = new JScrollPane(_smv);

		this.getContentPane().add(_smv.createToolBar(), BorderLayout.NORTH);
		this.getContentPane().add(_jsp, BorderLayout.CENTER);

		setSize(700, 400);
	}

	public void adjustToMatrix(String title, NonSymmetricSimilarityMatrix<T1, T2> initialMatrix)
	{
		adjustToMatrix(title, initialMatrix, null, null);
	}

	/**
	 * A null rowOrder or colOrder shows the rows or columns in the matrix order.
	 */
	public void adjustToMatrix(String title, NonSymmetricSimilarityMatrix<T1, T2> initialMatrix, int[] rowOrder, int[] colOrder)
	{
		setTitle(title);
		_smv.setMatrices(initialMatrix, null, rowOrder, colOrder);
		validate();
		repaint();
	}
}
