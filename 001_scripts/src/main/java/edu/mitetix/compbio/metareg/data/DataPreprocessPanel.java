/*
 * Shows a Swing panel where the user picks one of four preprocessing choices for the expression
 * values, under a status line saying whether the data matrix contains negative values.
 * initLogsPanel puts the four radio buttons in one group first, so they are already grouped when
 * initStatusPanel preselects one of them based on getNegativesFound. getPreprocess later converts
 * whichever button is selected into an ExpConstants code.
 */
package edu.mitetix.compbio.metareg.data;

import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.metareg.view.renderers.MetaRegBorderFactory;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class DataPreprocessPanel
	extends JPanel {

	private Frame _owner;
	private ExtendedDataMatrix _gedb;

	private JPanel _pnlStatus = new JPanel();
	private JLabel _lblStatus = new JLabel("");

	private JPanel _pnlLogs = new JPanel();
	private ButtonGroup _btgLogs = new ButtonGroup();
	private JRadioButton _rbNoLog = new JRadioButton("No preprocessing");
	private JRadioButton _rbLog2 = new JRadioButton("log2 of the values");
	private JRadioButton _rbLog10toLog2 = new JRadioButton("transform from log10 to log2");
	private JRadioButton _rbLntoLog2 = new JRadioButton("transform from ln to log2");

	DataPreprocessPanel(Frame owner, ExtendedDataMatrix gedb) {
		_owner = owner;
		_gedb = gedb;
		initComponents();
		setSize(500, 400);
	}

	private void initComponents() {
		setLayout(new FlowLayout(FlowLayout.CENTER));

		initLogsPanel();
		initStatusPanel();

		// Both panels have the same fixed width of 450, with minimum, preferred and maximum sizes
		// set equal, so the centred FlowLayout keeps them the same size.
		_pnlStatus.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		_pnlStatus.setPreferredSize(new Dimension(450, 50));
		_pnlStatus.setMinimumSize(new Dimension(450, 50));
		_pnlStatus.setMaximumSize(new Dimension(450, 50));

		_pnlLogs.setAlignmentX(JPanel.CENTER_ALIGNMENT);
		_pnlLogs.setPreferredSize(new Dimension(450, 200));
		_pnlLogs.setMinimumSize(new Dimension(450, 200));
		_pnlLogs.setMaximumSize(new Dimension(450, 200));
		add(_pnlStatus);
		add(_pnlLogs);
	}

	private void initStatusPanel(
		) {
		_pnlStatus.setLayout(new BoxLayout(_pnlStatus, BoxLayout.LINE_AXIS));
		// A logarithm is undefined for negative numbers, so "No preprocessing" is preselected in
		// that case and log2 is preselected otherwise.
		if (_gedb.getNegativesFound()) {
			_lblStatus.setText("The table contains negative values");
			_rbNoLog.setSelected(true);
		}
		else {
			_lblStatus.setText("The table contains no negative values");
			_rbLog2.setSelected(true);
		}
		_pnlStatus.add(_lblStatus);
		_pnlStatus.setBorder(MetaRegBorderFactory.createTitledBorder("File status"));
	}

	private void initLogsPanel(
		) {
		_pnlLogs.setLayout(new BoxLayout(_pnlLogs, BoxLayout.PAGE_AXIS));
		_btgLogs.add(_rbNoLog);
		_btgLogs.add(_rbLog2);
		_btgLogs.add(_rbLog10toLog2);
		_btgLogs.add(_rbLntoLog2);

		_pnlLogs.add(_rbNoLog);
		_pnlLogs.add(_rbLog2);
		_pnlLogs.add(_rbLog10toLog2);
		_pnlLogs.add(_rbLntoLog2);

		_pnlLogs.setBorder(MetaRegBorderFactory.createTitledBorder("Preprocessing"));
	}

	/**
	 * Buttons are checked in a fixed order; when "No preprocessing" or no button is selected, the
	 * result is NO_PREPROCESSING.
	 */
	int getPreprocess() {
		if (_rbLog2.isSelected()) {
			return ExpConstants.LOG2_PREPROCESSING;
		}
		if (_rbLog10toLog2.isSelected()) {
			return ExpConstants.LOG10_TO_LOG2_PREPROCESSING;
		}
		if (_rbLntoLog2.isSelected()) {
			return ExpConstants.LN_TO_LOG2_PREPROCESSING;
		}
		return ExpConstants.NO_PREPROCESSING;
	}

}
