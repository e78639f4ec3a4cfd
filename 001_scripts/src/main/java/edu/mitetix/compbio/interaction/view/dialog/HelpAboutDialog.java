/*
 * About box that shows the program title, a tagline, version text and credit lines in labels on a
 * dark blue background, with an OK button at the bottom. Both the OK button and the window's close
 * button go through closeDialog, which hides and disposes the dialog. initComponents builds and
 * packs everything, so the constructor can center the dialog on its parent afterwards.
 */
package edu.mitetix.compbio.interaction.view.dialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * 
 * A help About dialog showing the MATISSE version and the authors
 * 
 */

public class HelpAboutDialog extends JDialog {

	private JPanel pnlAbout;
	private JLabel lblImage;
	private JPanel pnlInfo;
	private JLabel lblSharp;
	private JLabel lblProtein;
	private JLabel lblVersion;
	private JLabel lblSupport;
	private JLabel lblCreator;
	private JLabel lblDev;
	private JLabel lblEng;
	private JLabel lblConsultants;
	private JLabel lblSupervisors;
	private JLabel lblTau; // Tel Aviv university	
	private JPanel pnlButtons;
	private JButton btnOK;

	public HelpAboutDialog(Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		// Comes after initComponents because centering uses the size that pack has already set.
		setLocationRelativeTo(parent);
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		pnlAbout = new JPanel();
		lblImage = new JLabel();
		pnlInfo = new JPanel();
		lblSharp = new JLabel();
		lblProtein = new JLabel();
		lblVersion = new JLabel();
		lblCreator = new JLabel();
		lblSupervisors = new JLabel();
		lblTau = new JLabel();
		pnlButtons = new JPanel();
		btnOK = new JButton();

		// With DO_NOTHING_ON_CLOSE the window's close button does nothing by itself; the window
		// listener below routes it to closeDialog like the OK button.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		setTitle("About MATISSE");
		setResizable(false);
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				closeDialog();
			}
		});

		pnlAbout.setLayout(new BorderLayout());

		// The same RGB (0, 51, 102) is used for pnlAbout, pnlInfo and pnlButtons, so the three
		// panels show as one background.
		pnlAbout.setBackground(new Color(0, 51, 102));
		pnlAbout
				.setBorder(new javax.swing.border.EmptyBorder(new Insets(5, 5,
						5, 5)));
		// Y_AXIS stacks the text labels vertically in the order they are added.
		pnlInfo.setLayout(new BoxLayout(pnlInfo,
				BoxLayout.Y_AXIS));
		pnlInfo.setBackground(new Color(0, 51, 102));
		pnlInfo.setBorder(new javax.swing.border.EmptyBorder(
				new java.awt.Insets(0, 10, 0, 10)));
		// Font style 0 is Font.PLAIN; only the size differs among the labels: 36 for the title, 18
		// for the tagline and 14 for the rest.
		lblSharp.setFont(new java.awt.Font("Dialog", 0, 36));
		lblSharp.setForeground(Color.orange);
		lblSharp.setText("MATISSE Enviroment");
		pnlInfo.add(lblSharp);

		lblProtein.setFont(new java.awt.Font("Dialog", 0, 18));
		lblProtein.setForeground(Color.yellow);
		lblProtein
				.setText("Identification of functional modules using network topology and high-throughput data");
		// The 5-pixel bottom inset separates the tagline from the version line; the version label
		// uses the same gap.
		lblProtein.setBorder(new javax.swing.border.EmptyBorder(
				new java.awt.Insets(0, 0, 5, 0)));
		pnlInfo.add(lblProtein);

		lblVersion.setFont(new java.awt.Font("Dialog", 0, 14));
		lblVersion.setForeground(Color.yellow);
		lblVersion.setText("Version 1.0");
		lblVersion.setBorder(new EmptyBorder(
				new java.awt.Insets(0, 0, 5, 0)));
		pnlInfo.add(lblVersion);

		lblCreator.setFont(new java.awt.Font("Dialog", 0, 14));
		lblCreator.setForeground(Color.white);
		lblCreator.setText("Developed by Alex Sample");
		pnlInfo.add(lblCreator);

		lblSupervisors.setFont(new java.awt.Font("Dialog", 0, 14));
		lblSupervisors.setForeground(Color.white);
		lblSupervisors.setText("Supervision: Prof. Dana Example");
		pnlInfo.add(lblSupervisors);

		lblTau.setFont(new java.awt.Font("Dialog", 0, 14));
		lblTau.setForeground(Color.white);
		lblTau.setText("Tel Aviv University, Israel");
		pnlInfo.add(lblTau);

		pnlAbout.add(pnlInfo, BorderLayout.CENTER);

		// The content pane of a JDialog uses BorderLayout by default, so the info panel fills the
		// center and the buttons go to SOUTH.
		getContentPane().add(pnlAbout, BorderLayout.CENTER);

		pnlButtons.setBackground(new Color(0, 51, 102));
		pnlButtons.setBorder(new javax.swing.border.EmptyBorder(
				new java.awt.Insets(0, 0, 5, 0)));
		btnOK.setText("OK");
		btnOK.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				closeDialog();
			}
		});

		pnlButtons.add(btnOK);

		getContentPane().add(pnlButtons, BorderLayout.SOUTH);

		// Packing here, at the end of initialization, fixes the size before the constructor
		// positions the dialog.
		pack();
	}

	/** Closes the dialog */
	private void closeDialog() {
		// Hides the dialog, then dispose releases its native window resources.
		setVisible(false);
		dispose();
	}
}
