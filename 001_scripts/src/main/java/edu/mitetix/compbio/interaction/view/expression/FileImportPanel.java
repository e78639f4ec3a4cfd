/*
 * Provides a panel where the user picks a tab-separated expression text file, sets the header row,
 * the identifier column and where the numeric data starts, and sees a live preview. Browsing or
 * changing any spinner calls updatePreview, which pushes the spinner values into the shared
 * ExpressionFileReader, parses the file into the panel's single matrix and redraws the preview.
 * doLoad repeats the reader setup and parses again with the other flag value into that same
 * matrix, which getMatrixData then returns. The reader and the matrix are shared by all these
 * calls, so the matrix holds whatever the most recent parse produced.
 */
package edu.mitetix.compbio.interaction.view.expression;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.expression.util.ExpressionFileReader;
import edu.mitetix.compbio.gui.dialog.ExpressionPreviewPanel;
import edu.mitetix.compbio.io.ExampleFileFilter;
import edu.mitetix.compbio.metareg.view.renderers.MetaRegBorderFactory;
import edu.mitetix.compbio.util.ConfigurableApplication;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FileImportPanel extends JPanel {

   private JPanel _pnlFileTop = new JPanel();
   private JLabel _lblFile = new JLabel("File:");
   private JTextField _txtFileName = new JTextField();
   private JButton _btnBrowseFile = new JButton("Browse...");
   private ExpressionPreviewPanel _pnlPreview = new ExpressionPreviewPanel();
   private JPanel _pnlFileAttrib = new JPanel();
   private JLabel _lblHeaderRow = new JLabel("Header row");
   private JSpinner _spnHeaderRow = new JSpinner();
   private JLabel _lblFirstDataCol = new JLabel("First data column");
   private JSpinner _spnFirstDataCol = new JSpinner();
   private JLabel _lblOrfCol = new JLabel("Identifier column");
   private JSpinner _spnOrfCol = new JSpinner();
   private JLabel _lblFirstDataRow = new JLabel("First data row");
   private JSpinner _spnFirstDataRow = new JSpinner();
   private Thread _importThread = null;
   /**
    * The one matrix that every parseData call here receives; getMatrixData returns this same
    * object rather than a new one per load.
    */
   private ExtendedDataMatrix _dataMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
   /**
    * Keeps its parser settings between calls, so updateExpReader has to run before each parse to
    * match the current spinners.
    */
   private ExpressionFileReader _expReader = new ExpressionFileReader();
   private ConfigurableApplication _applic = null;

    public FileImportPanel(ConfigurableApplication applic) {
        _applic = applic;
        _expReader.setTreatNonNumbersAsMissing(true);
        initComponents();
    }

    private void initFileTopPanel() {
        _pnlFileTop.setLayout(new BoxLayout(_pnlFileTop, BoxLayout.X_AXIS));
        _pnlFileTop.add(Box.createHorizontalStrut(8));
        _pnlFileTop.add(_lblFile);
        _lblFile.setForeground(Color.BLUE);

        _txtFileName.setColumns(50);
        // Disabled so the path can be set only through Browse, which is also where the folder
        // property and the preview get updated.
        _txtFileName.setEnabled(false);
        _pnlFileTop.add(Box.createHorizontalStrut(5));
        _pnlFileTop.add(_txtFileName);
        
        _btnBrowseFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                browseFile(ae);
            }
        });
        _pnlFileTop.add(Box.createHorizontalStrut(5));        
        _pnlFileTop.add(_btnBrowseFile);
        _pnlFileTop.add(Box.createHorizontalStrut(5));        
        
        _pnlFileTop.setBorder(BorderFactory.createEtchedBorder());
    }

    private void initFileAttribPanel() {
        // Spinner counts start at 1, and the defaults describe a file with headers on row 1,
        // identifiers in column 1 and values from row 2, column 2 onward.
        _spnHeaderRow.setModel(new SpinnerNumberModel(1, 1, 100000, 1));
        _spnFirstDataCol.setModel(new SpinnerNumberModel(2, 1, 100000, 1));
        _spnOrfCol.setModel(new SpinnerNumberModel(1, 1, 100000, 1));        
        _spnFirstDataRow.setModel(new SpinnerNumberModel(2, 1, 100000, 1));

        _pnlFileAttrib.setLayout(new GridLayout(2, 4));

        _lblHeaderRow.setForeground(Color.BLUE);
        _pnlFileAttrib.add(_lblHeaderRow);
        // Each spinner re-parses the file on every change, so stepping a spinner through five
        // values parses the file five times.
        _spnHeaderRow.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                    updatePreview();
            }
        });
        _pnlFileAttrib.add(_spnHeaderRow);


        _lblFirstDataCol.setForeground(Color.BLUE);
        _pnlFileAttrib.add(_lblFirstDataCol);
        _spnFirstDataCol.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                updatePreview();
            }
        });
        _pnlFileAttrib.add(_spnFirstDataCol);

        _lblOrfCol.setForeground(Color.BLUE);
        _pnlFileAttrib.add(_lblOrfCol);
        _spnOrfCol.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                updatePreview();
            }
        });
        _pnlFileAttrib.add(_spnOrfCol);

        _lblFirstDataRow.setForeground(Color.BLUE);
        _pnlFileAttrib.add(_lblFirstDataRow);
        _spnFirstDataRow.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                updatePreview();
            }
        });
        _pnlFileAttrib.add(_spnFirstDataRow);
        
        _pnlFileAttrib.setBorder(MetaRegBorderFactory.createTitledBorder("Attributes"));
    }

    private void initComponents() {
        initFileTopPanel();
        initFileAttribPanel();

        JScrollPane _jspExpList = new JScrollPane(_pnlPreview);

        // Select layout manager
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // Set all components to align to center
        _pnlFileTop.setAlignmentX((float) 0.5);
        _pnlFileAttrib.setAlignmentX((float) 0.5);
        _jspExpList.setAlignmentX((float) 0.5);

        _jspExpList.setBorder(MetaRegBorderFactory.createTitledBorder("File Preview"));

        // Add all panels to our main panel
        this.add(_pnlFileTop);
        this.add(_pnlFileAttrib);
        this.add(_jspExpList);
    }

    void browseFile(ActionEvent ae) {
        // Create a filter for matrix files (txt)
        ExampleFileFilter eff = new ExampleFileFilter(new String[]{"txt"}, "Expression text file");

        // Start from the current file, or else from the stored expression folder
        JFileChooser jfc;

        String current = _txtFileName.getText();
        if (current == null || current.equals("")) {
            // With no file chosen yet, the chooser opens in the folder saved under
            // EXPRESSION_FOLDER with a "*.txt" name preselected.
            File def = new File(_applic.getProperty("EXPRESSION_FOLDER") + "/*.txt");
            jfc = new JFileChooser(def);
            jfc.setSelectedFile(def);
        } else {
            // Otherwise it starts from the path already shown in the text field.
            jfc = new JFileChooser(_txtFileName.getText());
        }
        jfc.setFileFilter(eff);

        if (jfc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {

            // Set the filename box to contain the selected file
            _txtFileName.setText(jfc.getSelectedFile().getPath());
            // Saves the chosen file's folder so the next browse with an empty field starts there.
            _applic.setProperty("EXPRESSION_FOLDER", jfc.getSelectedFile().getParent());
            updatePreview();
        }
    }

    private void updateExpReader() {
        int iHeaderRow = ((Number) _spnHeaderRow.getValue()).intValue();
        int iFirstDataCol = ((Number) _spnFirstDataCol.getValue()).intValue();
        int iOrfCol = ((Number) _spnOrfCol.getValue()).intValue();
        int iFirstDataRow = ((Number) _spnFirstDataRow.getValue()).intValue();
        // The tab delimiter, the symbol column value of 0 and the remaining fixed arguments are
        // the same on every call; only the four spinner values change.
        int iSymbolCol = 0;
        _expReader.updateParser("\t", iHeaderRow, iFirstDataRow, iFirstDataCol, iOrfCol, iSymbolCol, new String[0], 0, false);
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Method - Name:			updatePreview()
    // Purpose:
    //
    //    Updates the expression preview window to contain current file
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    void updatePreview() {
        // Read in a preview of the expression matrix
        updateExpReader();
        // The only call here that passes the text field's path; doLoad reads the name back from
        // the reader instead. This call passes true and doLoad passes false, and both fill
        // _dataMat.
        _expReader.parseData(_txtFileName.getText(), _dataMat, true);

        // This sets the expression file and tells whether it was successfully parsed
        _pnlPreview.adjustForData(_expReader.getPreviewRows(), new ArrayList(0),
                _expReader.getGeneIdColumn(), _expReader.getGeneSymbolColumn(), _expReader.getFirstDataColNum(), _expReader.getFirstDataRowNum(),
                "\t", 1, new String[0], false, new int[0],
                _expReader.getSuccess(), 0, false, 0);
    }

    class DataImportOperation extends Thread {

        public DataImportOperation() {
        }

        public void run() {
            _expReader.parseData(_expReader.getFileName(), _dataMat, false);
        }
    }

    /**
     * Re-applies the spinner values and then re-reads the file named by the reader, not by the
     * text field, so it relies on an earlier updatePreview having handed the reader that path.
     * ExpressionImportDialog treats a matrix with no probes after this call as a failed read.
     */
    public void doLoad() {
        
        updateExpReader();

        _expReader.parseData(_expReader.getFileName(), _dataMat, false);

        // Redraws the preview after the full read, using the same arguments as updatePreview.
        _pnlPreview.adjustForData(_expReader.getPreviewRows(), new ArrayList(0),
                _expReader.getGeneIdColumn(), _expReader.getGeneSymbolColumn(), _expReader.getFirstDataColNum(), _expReader.getFirstDataRowNum(),
                "\t", 1, new String[0], false, new int[0],
                _expReader.getSuccess(), 0, false, 0);

        
        // Names the matrix after the file path the reader just used.
        _dataMat.setName(_expReader.getFileName());
        this.updateUI();
    }

    public ExtendedDataMatrix getMatrixData() {
        return _dataMat;
    }    
}
