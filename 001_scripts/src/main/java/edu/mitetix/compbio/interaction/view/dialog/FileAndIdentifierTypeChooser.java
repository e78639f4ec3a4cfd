/*
 * Modal dialog that asks for a filename and an identifier type. The caller builds it, calls
 * setVisible(true), which blocks until the dialog is disposed, then reads getSelectedFilename and
 * getSelectedIdentifierType. Only the Done button copies the text field and combo into those
 * results; Close or the window's close button leaves them null. The browse button passes the
 * operation type, the analyzer's settings and the current text to SubsetAnalyzer.getFilename and
 * puts the result back into the text field.
 */
package edu.mitetix.compbio.interaction.view.dialog;

import edu.mitetix.compbio.genedb.IdentifierType;
import edu.mitetix.compbio.interaction.analyzer.AnalyzerSettings;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.util.OutputUtilities.OperationType;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * 
 * Allows to select a filename (using a filename chooser), and a identifier
 *  type (using a dropdown box).
 * 
 */

public class FileAndIdentifierTypeChooser extends JDialog {

	protected Frame owner = null;
	protected String filename = null;
	protected IdentifierType[] types = null;
	/**
	 * Passed unchanged to SubsetAnalyzer.getFilename when the browse button is used.
	 */
	protected OperationType op = null;
	
	protected JTextField txtFile = null;
	protected JComboBox lstIdentifier = null;
	
	/**
	 * Set only by updateSelected, so both stay null unless Done was pressed.
	 */
	protected String selFile = null;
	protected IdentifierType selIdentifier = null;
	protected SubsetAnalyzer applic = null;
	
	/**
	 * 
	 * @param applic application - used for the last-folder information for the FileChooser
	 */
	public FileAndIdentifierTypeChooser (Frame owner, 
			OperationType op, 
			String filename, 
			IdentifierType[] types,
			SubsetAnalyzer applic) {
		
		super(owner, "Select filename", true);
		
		this.owner = owner;
		this.filename = filename;
		this.types = types;
		this.op = op;
		this.applic = applic;
		
		initComponents();
		
		setLocation(300,200);
		pack();
	}
	
	public void initComponents() {
		// With 3 rows fixed, GridLayout derives (9 + 2) / 3 = 3 columns for the nine components
		// added below: filename label, text field and browse button; identifier label, combo and a
		// blank; a blank, Done and Close.
		getContentPane().setLayout(new GridLayout(3,2,5,5));
		
		JLabel lblFile = new JLabel("Filename:");
		lblFile.setForeground(Color.BLUE);
		
		getContentPane().add(lblFile);
		
		txtFile = new JTextField(filename);
		
		getContentPane().add(txtFile);
		
		JButton btnFile = new JButton(new ImageIcon(getClass().getResource("/images/Open16.gif")));
		getContentPane().add(btnFile);
		btnFile.addActionListener(new ActionListener (){

			public void actionPerformed(ActionEvent arg0) {
				// The current text is passed to the chooser; whatever it returns replaces the
				// field's text.
				String filename = SubsetAnalyzer.getFilename(op, owner,applic.getSettings(), AnalyzerSettings.OUTPUT_FOLDER, txtFile.getText());
				
				txtFile.setText(filename);	
			}
			
		});
		
		JLabel lblIdentifier = new JLabel("Identifier:");
		lblIdentifier.setForeground(Color.BLUE);
		
		getContentPane().add(lblIdentifier);
		
		lstIdentifier = new JComboBox(types);
		// Preselects the first type; an empty types array makes this throw
		// IllegalArgumentException.
		lstIdentifier.setSelectedIndex(0);
		
		getContentPane().add(lstIdentifier);
		// Blank labels fill the grid cells so that Done and Close land in the last two columns of
		// the bottom row.
		getContentPane().add(new JLabel());
		getContentPane().add(new JLabel());
		
		JButton btnDone = new JButton(new ImageIcon(getClass().getResource("/images/Check.png"))),
				btnClose = new JButton(new ImageIcon(getClass().getResource("/images/Delete.png")));
		
		btnDone.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent e) {
				// The values are copied before dispose, which ends the modal setVisible call so
				// the caller can read them.
				updateSelected();
				dispose();
			}
		});
		
		btnClose.addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		
		getContentPane().add(btnDone);
		getContentPane().add(btnClose);
	}
	
	protected void updateSelected () {
		selFile = txtFile.getText();
		selIdentifier = (IdentifierType)lstIdentifier.getSelectedItem();
	}
	
	public String getSelectedFilename () {
		return selFile;
	}
	
	public IdentifierType getSelectedIdentifierType () {
		return selIdentifier;
	}
		
	public static final void main(String[] args) {
		SubsetAnalyzer applic = new SubsetAnalyzer();
		FileAndIdentifierTypeChooser dialog = new FileAndIdentifierTypeChooser(null, 
				OperationType.LOAD, 
				"subset.txt", 
				new IdentifierType[] {IdentifierType.ENTREZ_GENE, IdentifierType.ENSEMBL_GENE},
				applic);
		
		// Blocks here until Done or Close disposes the dialog; both lines print null if Close was
		// used.
		dialog.setVisible(true);
		
		System.out.println("Selected filename: "+dialog.getSelectedFilename());
		System.out.println("Selected identifier: "+dialog.getSelectedIdentifierType());
	}
}
