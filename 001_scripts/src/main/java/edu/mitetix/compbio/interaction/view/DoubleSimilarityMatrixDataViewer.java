/*
 * Wraps a DoubleSimilarityMatrixViewer in a non-modal dialog owned by a frame, with the viewer's
 * toolbar above and the viewer inside a scroll pane below. Callers give it two non-symmetric
 * matrices, with or without row and column orders, or a pair of hierarchical trees; each such call
 * hands the data to the viewer and then validates and repaints the dialog. Highlight calls go
 * straight to the viewer.
 */
package edu.mitetix.compbio.interaction.view;

import edu.mitetix.compbio.ds.NonSymmetricSimilarityMatrix;
import edu.mitetix.compbio.ds.TreeNode;
import edu.mitetix.compbio.gui.display.DoubleSimilarityMatrixViewer;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JDialog;
import javax.swing.JScrollPane;

/**
 * Dialog that displays a DoubleSimilarityMatrixViewer
 */
public class DoubleSimilarityMatrixDataViewer<T1, T2> extends JDialog
{
	//////////////
	//Data members
	private DoubleSimilarityMatrixViewer<T1, T2> _smv = null;

	/**
	 * Constructor
	 */
	public DoubleSimilarityMatrixDataViewer(Frame owner)
	{
		super(owner, "Non Symmetric Similarity Viewer", false);

		_smv = new DoubleSimilarityMatrixViewer<T1, T2>();
		// The scroll pane wraps the viewer, so a matrix larger than the dialog's 700 by 400 size
		// can be scrolled.
		JScrollPane _jsp = new JScrollPane(_smv);

		this.getContentPane().add(_smv.createToolBar(), BorderLayout.NORTH);
		this.getContentPane().add(_jsp, BorderLayout.CENTER);
		// Every handler of this listener is empty, so resizing, moving, showing or hiding the
		// dialog triggers no extra work.
		this.addComponentListener(new MyComponentListener());

		setSize(700, 400);
	}

	public void adjustToMatrix(String title, NonSymmetricSimilarityMatrix<T1, T2> initialMatrix1, NonSymmetricSimilarityMatrix<T1, T2> initialMatrix2)
	{
		setTitle(title);
		_smv.setMatrices(initialMatrix1, initialMatrix2);
		validate();
		repaint();
	}

	public void adjustToMatrix(String title, NonSymmetricSimilarityMatrix<T1, T2> initialMatrix1, NonSymmetricSimilarityMatrix<T1, T2> initialMatrix2, int[] rowOrder, int[] colOrder)
	{
		setTitle(title);
		_smv.setMatrices(initialMatrix1, initialMatrix2, rowOrder, colOrder);
		validate();
		repaint();
	}

	private class MyComponentListener implements ComponentListener
	{
		public void componentHidden(ComponentEvent e)
		{
		}

		public void componentMoved(ComponentEvent e)
		{
		}

		public void componentResized(ComponentEvent e)
		{
		}

		public void componentShown(ComponentEvent e)
		{
		}
	}

	public void clearHighlighted()
	{
		_smv.clearHighlighted();
	}

	public void setHighlighted(Object obj)
	{
		((DoubleSimilarityMatrixViewer) _smv).setHighlighted(obj);
	}

	public void adjustToHierarchicalTrees(TreeNode rowsTree, TreeNode colsTree)
	{
		_smv.setHierarchicalTrees(rowsTree, colsTree);
		validate();
		repaint();
	}
}
