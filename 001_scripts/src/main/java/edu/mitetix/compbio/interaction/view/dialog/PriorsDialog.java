/*
 * Shows a sortable table pairing each module node that appears in the matrix data with the value
 * at its probe index in the given array, plus a close button. The loop resolves every node to a
 * probe index first, so the array passed in must be ordered like the data's probes and be long
 * enough for every index found.
 */
package edu.mitetix.compbio.interaction.view.dialog;

import edu.mitetix.compbio.ds.MatrixData;
import edu.mitetix.compbio.gui.display.SortableTablePanel;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * Displays the priors of the nodes of a module (according to one experiment)
 */
public class PriorsDialog extends JDialog
{
	/**
	 * Hold the underlying module
	 */
	private Module _is = null;
	
	/**
	 * Hold the underlying weights array
	 */
	private double[] _weights = null;
	
	/**
	 * Used to display results
	 */
	private SortableTablePanel _pnlTable = null;
	
	/**
	 * Holds additional data on genes
	 */
	private MatrixData _data = null;
	
	public PriorsDialog(Frame owner, Module is, double[] weights, MatrixData data)
	{
		super(owner, "Interactor Weights", false);
		_is = is;
		_weights = weights;
		_data = data;
		initComponents();
		setSize(200, 200);
		setLocation(400, 350);
	}
	
	private void initComponents()
	{
		String[] headers = new String[] { "Interactor", "Weight" };
		// The row count comes from the module's effective size over the data's probe ids. It must
		// cover every node that resolves to a probe; rows left unfilled stay null.
		Object[][] data = new Object[_is.getEffectiveSize(_data.getProbeIds())][2];
		Iterator i = _is.getNodes().iterator();
		int count = 0;
		while (i.hasNext())
		{
			Interactor n = (Interactor)i.next();
			int ind = _data.getProbeIndex(n.getIdentifier());
			// Nodes without a probe in the data are skipped, and count does not move.
			if (ind == -1) continue;
			double w = _weights[ind];
			data[count][0] = n;
			data[count][1] = new Double(w);
			++count;
		}
		
		_pnlTable = new SortableTablePanel(headers, data, null, 0, true);
		getContentPane().add(_pnlTable);
		JButton btnClose = new JButton(new CloseAction(new ImageIcon(getClass().getResource("/images/Delete16.png"))));
		getContentPane().add(btnClose);
		btnClose.setMaximumSize(new Dimension(100, 30));
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS));
	}
	
	/**
	 * Action for closing the dialog
	 */
	private class CloseAction extends AbstractAction
	{
		public CloseAction(ImageIcon icon)
		{
			super("Close", icon);
		}
		
		public void actionPerformed(ActionEvent e)
		{
			// Disposes the enclosing dialog when the button is pressed.
			PriorsDialog.this.dispose();
		}
	}
}
