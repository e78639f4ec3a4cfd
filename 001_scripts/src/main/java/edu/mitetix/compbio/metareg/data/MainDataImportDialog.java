/*
 * Runs a modal dialog that imports a tab-separated expression table and turns it into model
 * conditions. Choosing a file with Browse enables Load and parses a preview into the shared reader
 * and matrix. Each spinner change re-parses that preview with the new row and column settings.
 * Load runs a full parse on a background thread, and on success it rebuilds the relativities,
 * matching, preprocessing and perturbation panels from the matrix and enables their tabs. The
 * import button reads those panels into a ConditionGenerator and an import configuration, so it
 * and getConfiguration need a successful load first.
 */
package edu.mitetix.compbio.metareg.data;

import edu.mitetix.compbio.ds.ExperimentalDataType;
import edu.mitetix.compbio.expression.ds.ExtendedDataMatrix;
import edu.mitetix.compbio.expression.util.ExpressionFileReader;
import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.view.renderers.MetaRegBorderFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MainDataImportDialog extends JDialog {
    
    //Main objects
    private Frame _owner;
    private Model _model;

    //Application object    
    private Application _applic;
    
    //Relativities objects
    private ExpRelativity[] _relativities = null;
    
    //Components
    private JTabbedPane _tabs;
    
    private JPanel _pnlFile;
    
    private JPanel _pnlFileTop;
    private JLabel _lblFile;
    private JTextField _txtFileName;
    private JButton _btnBrowseFile;
    private JButton _btnLoadFile;
    
    private ExpressionPreviewPanel _pnlPreview;
    
    private JPanel _pnlFileAttrib;
    private JLabel _lblHeaderRow;
    private JSpinner _spnHeaderRow;
    private JLabel _lblFirstDataCol;
    private JSpinner _spnFirstDataCol;
    private JLabel _lblOrfCol;
    private JSpinner _spnOrfCol;
    private JLabel _lblFirstDataRow;
    private JSpinner _spnFirstDataRow;
    private JLabel _lblAttributeColumn;
    private JSpinner _spnAttributeColumn;
    
    private Box _pnlRelativities;
    private RelativitiesPanel _relatives = null;

    private JPanel _pnlMatch;
    private VariableMatchPanel _matches = null;
   
    private Box _pnlPreprocess;
    private DataPreprocessPanel _preproc = null; 
    
    private JPanel _pnlAttrib;
    private AttributesPanel _attribs = null;
    
    /**
     * The loaded file; it is set only at the end of a successful load, and the import button reads
     * its name from it.
     */
    private File _f = null;
    /**
     * The thread of the latest full parse; each Load starts a new one and replaces this reference.
     */
    private Thread _importThread = null;
    
    private JPanel _pnlButtons;
    private JButton _btnCreateConds;
    private JButton _btnCloseDialog;
    
    /**
     * Shared by the preview parse, the full parse and every panel built after loading, so each
     * parse overwrites what the panels were built from.
     */
    private ExtendedDataMatrix _dataMat;
    /**
     * Keeps the current row and column settings and the name of the file it last parsed;
     * updatePreview and the background import both reparse that stored name rather than the text
     * field.
     */
    private ExpressionFileReader _expReader;
    
    /**
     * The dialog is modal (third super argument), so the owner frame is blocked until dispose is
     * called.
     */
    public MainDataImportDialog(Frame owner, Application applic, Model model) {
        super(owner, "Import Data", true);
        _tabs = new JTabbedPane();
        this._pnlFile = new JPanel(new BorderLayout());
        this._pnlFileTop = new JPanel();
        this._lblFile = new JLabel("File:");
        this._txtFileName = new JTextField();
        this._btnBrowseFile = new JButton("Browse...");
        this._btnLoadFile = new JButton("Load");
        this._pnlPreview = new ExpressionPreviewPanel();
        this._pnlFileAttrib = new JPanel();
        this._lblHeaderRow = new JLabel("Header row");
        this._spnHeaderRow = new JSpinner();
        this._lblFirstDataCol = new JLabel("First data column");
        this._spnFirstDataCol = new JSpinner();
        this._lblOrfCol = new JLabel("Entry Id column");
        this._spnOrfCol = new JSpinner();
        this._lblFirstDataRow = new JLabel("First data row");
        this._spnFirstDataRow = new JSpinner();
        this._lblAttributeColumn = new JLabel("Attribute Column");
        this._spnAttributeColumn = new JSpinner();
        this._pnlRelativities = new Box(BoxLayout.Y_AXIS);
        this._pnlMatch = new JPanel();
        this._pnlPreprocess = new Box(BoxLayout.Y_AXIS);
        this._pnlAttrib = new JPanel();
        // ImageIcon with a plain filename resolves these relative paths against the working
        // directory, so the icons appear only when the program is started from the folder that
        // holds images/.
        this._btnCreateConds = new JButton(new ImageIcon("images/Check.png"));
        this._btnCloseDialog = new JButton(new ImageIcon("images/Delete.png"));
        this._dataMat = new ExtendedDataMatrix(ExperimentalDataType.GENE_EXPRESSION);
        this._expReader = new ExpressionFileReader();

        _owner = owner;
        _applic = applic;
        _model = model;
        // Non-numeric data cells are read as missing values rather than making the parse fail.
        _expReader.setTreatNonNumbersAsMissing(true);
        
        // Must run last, because it wires listeners and layouts onto the components created above.
        initComponents();
    }
    
    /**
     * Builds the configuration from the file name, four spinner values and the four post-load
     * panels; the attribute-column spinner is not recorded. The panels are null until a successful
     * load, so this is only usable after one, which the import button guarantees by being enabled
     * only then.
     */
    public DataImportConfiguration getConfiguration() {
        DataImportConfiguration config = new DataImportConfiguration();
        
        config.setFilename(this._txtFileName.getText());
        
        //Get the data boundaries
        Number n = (Number)this._spnFirstDataCol.getValue();
        config.setDataCol(n.intValue());
        
        n = (Number)this._spnFirstDataRow.getValue();
        config.setDataRow(n.intValue());

        n = (Number)this._spnHeaderRow.getValue();
        config.setHeaderRow(n.intValue());

        n = (Number)this._spnOrfCol.getValue();        
        config.setOrfCol(n.intValue());
        
        //Get the gene ids/variable names matches
        config.setMatches(_matches.getMatches());
        
        //Get the perturbations specified
        config.setCondsMap(_attribs.getConditions());
        
        //Get the preprocessing mechanism
        config.setPreprocess(_preproc.getPreprocess());
        
        //Get the relative conditions
        config.setRelativities(_relatives.getConditionRelativities());
        // The base condition is read from the same relativities panel as the per-condition
        // relativities.
        config.setBase(_relatives.getBaseCondition());
        
        return config;
    }
    
    /**
     * Tab indices 0 to 4 follow the order of addTab below; setToolTipTextAt, setEnabledAt here and
     * in doLoad all rely on that order. Until a load succeeds only the File tab is usable and the
     * import button stays disabled.
     */
    private void initComponents() {
        initFilePanel();
        initMatchesPanel();
        initButtonsPanel();
        
        _tabs.addTab("File", _pnlFile);
        _tabs.setToolTipTextAt(0, "The experimental data file");

        _tabs.addTab("Relativities", _pnlRelativities);
        _tabs.setToolTipTextAt(1, "The relativities between the experimental conditions");

        _tabs.addTab("Variable Matching", _pnlMatch);
        _tabs.setToolTipTextAt(2, "Matching between the ids in the file and model variables");
        
        _tabs.addTab("Preprocessing", _pnlPreprocess);
        _tabs.setToolTipTextAt(3, "Data preprocessing selection");
        
        _tabs.addTab("Perturbations", _pnlAttrib);
        _tabs.setToolTipTextAt(4, "The perturbation performed in every condition");

        _tabs.setEnabledAt(1, false);
        _tabs.setEnabledAt(2, false);
        _tabs.setEnabledAt(3, false);
        _tabs.setEnabledAt(4, false);
        
        _btnCreateConds.setEnabled(false);
        
        // A horizontal box puts the tabs on the left and the narrow button column on the right.
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.X_AXIS));
        getContentPane().add(_tabs);
        _tabs.setMinimumSize(new Dimension(500, 400));

        _pnlButtons.setMaximumSize(new Dimension(80, 320));
        getContentPane().add(_pnlButtons);
        
        // Escape closes the dialog like Cancel, with no import.
        addKeyListener(new EscapeKeyListener());
        setSize(600, 450);
        setLocation(100, 100);
        
    }

    /**
     * Lays out the file label, path field, Browse and Load buttons in one row.
     */
    private void initFileTopPanel() {
        _pnlFileTop.setLayout(new BoxLayout(_pnlFileTop, BoxLayout.X_AXIS));
        _pnlFileTop.add(Box.createHorizontalStrut(8));
        _pnlFileTop.add(_lblFile);  
        _lblFile.setForeground(Color.BLUE);
        _txtFileName.setColumns(50);
        // The path field is not editable, so the file name changes only through the chooser in
        // Browse.
        _txtFileName.setEnabled(false);
        _pnlFileTop.add(Box.createHorizontalStrut(5));
        _pnlFileTop.add(_txtFileName);
        _btnBrowseFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                _btnBrowseFileActionPerformed(ae);
            }
        });
        _pnlFileTop.add(Box.createHorizontalStrut(5));
        _pnlFileTop.add(_btnBrowseFile);
        // Load stays disabled until Browse has accepted a file.
        _btnLoadFile.setEnabled(false);
        _btnLoadFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                doLoad();                
            }
        });
        _pnlFileTop.add(Box.createHorizontalStrut(5));
        _pnlFileTop.add(_btnLoadFile);
        _pnlFileTop.setBorder(BorderFactory.createEtchedBorder());
    }

    /**
     * Defaults are header row 1, id column 1, first data column 2 and first data row 2, each
     * limited to 1..100000. The attribute spinner offers "None" or 1 to 5, and updateExpReader
     * turns "None" into 0.
     */
    private void initFileAttribPanel() {
        this._spnHeaderRow.setModel(new SpinnerNumberModel(1, 1, 100000, 1));
        this._spnFirstDataCol.setModel(new SpinnerNumberModel(2, 1, 100000, 1));
        this._spnOrfCol.setModel(new SpinnerNumberModel(1, 1, 100000, 1));
        this._spnFirstDataRow.setModel(new SpinnerNumberModel(2, 1, 100000, 1));
        this._spnAttributeColumn.setModel(new SpinnerListModel(new Object[] { "None", Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3), Integer.valueOf(4), Integer.valueOf(5) }));

        // Five label and spinner pairs fill ten of the twelve cells of this 3 by 4 grid.
        _pnlFileAttrib.setLayout(new GridLayout(3, 4));
        this._lblHeaderRow.setForeground(Color.BLUE);
        _pnlFileAttrib.add(this._lblHeaderRow);
        // Every spinner change re-parses the preview at once.
        this._spnHeaderRow.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                MainDataImportDialog.this.updatePreview();
            }
        });
        _pnlFileAttrib.add(this._spnHeaderRow);
        this._lblFirstDataCol.setForeground(Color.BLUE);
        _pnlFileAttrib.add(this._lblFirstDataCol);
        this._spnFirstDataCol.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                MainDataImportDialog.this.updatePreview();
            }
        });
        _pnlFileAttrib.add(this._spnFirstDataCol);
        this._lblOrfCol.setForeground(Color.BLUE);
        _pnlFileAttrib.add(this._lblOrfCol);
        this._spnOrfCol.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                MainDataImportDialog.this.updatePreview();
            }
        });
        _pnlFileAttrib.add(this._spnOrfCol);
        this._lblFirstDataRow.setForeground(Color.BLUE);
        _pnlFileAttrib.add(this._lblFirstDataRow);
        this._spnFirstDataRow.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                MainDataImportDialog.this.updatePreview();
            }
        });
        _pnlFileAttrib.add(this._spnFirstDataRow);
        this._lblAttributeColumn.setForeground(Color.BLUE);
        _pnlFileAttrib.add(this._lblAttributeColumn);
        this._spnAttributeColumn.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                MainDataImportDialog.this.updatePreview();
            }
        });
        _pnlFileAttrib.add(this._spnAttributeColumn);
        
        JLabel _lblBlank = new JLabel();
        _pnlFileAttrib.add(_lblBlank);
        _pnlFileAttrib.add(_lblBlank);
        
        _pnlFileAttrib.setBorder(MetaRegBorderFactory.createTitledBorder("Attributes"));
    }
    
    /**
     * Stacks the file row, the attribute grid and the scrolled preview vertically, each fixed at
     * 450 pixels wide and centred by an alignment of 0.5.
     */
    private void initFilePanel() {
        //Components
        initFileTopPanel();
        initFileAttribPanel();
        JScrollPane _jspExpList = new JScrollPane(_pnlPreview);
        
        //Layout
        _pnlFile.setLayout(new BoxLayout(_pnlFile, BoxLayout.Y_AXIS));
        _pnlFileTop.setAlignmentX(0.5F);
        _pnlFileTop.setPreferredSize(new Dimension(450, 30));
        _pnlFileTop.setMinimumSize(new Dimension(450, 30));
        _pnlFileTop.setMaximumSize(new Dimension(450, 30));
        _pnlFileAttrib.setAlignmentX(0.5F);
        _pnlFileAttrib.setPreferredSize(new Dimension(450, 120));
        _pnlFileAttrib.setMinimumSize(new Dimension(450, 120));
        _pnlFileAttrib.setMaximumSize(new Dimension(450, 120));
        _jspExpList.setAlignmentX(0.5F);
        _jspExpList.setPreferredSize(new Dimension(450, 250));
        _jspExpList.setMinimumSize(new Dimension(450, 250));
        _jspExpList.setMaximumSize(new Dimension(450, 250));

        //Borders
        _jspExpList.setBorder(MetaRegBorderFactory.createTitledBorder("File Preview"));
        
        //Add components        
        _pnlFile.add(_pnlFileTop);
        _pnlFile.add(_pnlFileAttrib);
        _pnlFile.add(_jspExpList);        
    }

    private void initMatchesPanel() {
    }
    
    /**
     * Builds the vertical column with the import and cancel buttons.
     */
    private void initButtonsPanel() {
        _pnlButtons = new JPanel();
        // Both buttons are capped at the cancel button's preferred size so the column has a single
        // width.
        _btnCreateConds.setMaximumSize(this._btnCloseDialog.getPreferredSize());
        _btnCreateConds.setToolTipText("Import the data");
        _btnCloseDialog.setMaximumSize(this._btnCloseDialog.getPreferredSize());
        _btnCloseDialog.setToolTipText("Cancel");
        _pnlButtons.setLayout(new BoxLayout(_pnlButtons, BoxLayout.Y_AXIS));
        _btnCreateConds.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                _btnCreateCondsActionPerformed(ae);
            }
        });
        _pnlButtons.add(_btnCreateConds);
        _pnlButtons.add(Box.createVerticalStrut(5));        
        _pnlButtons.add(_btnCloseDialog);        
        _btnCloseDialog.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                _btnCloseActionPerformed(ae);
            }
        });
        _pnlButtons.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    /**
     * Maps each condition index whose relativity type is RELATIVE_TO_EXPERIMENT to the index of
     * its reference condition. For three conditions where only index 2 has that type with condId 0
     * the result is {2=0}. The array is filled only by a successful load, so this must not be
     * called before one.
     */
    public Map getRelativitiesMapping() {
        Map out = new HashMap();
        for (int k = 0; k < this._relativities.length; k++) {
            if (_relativities[k].getType() == ExpConstants.RELATIVE_TO_EXPERIMENT) {
                Integer thisCondId = new Integer(k);
                Integer refCondId = new Integer(_relativities[k].getCondId());
                out.put(thisCondId, refCondId);
            }
        }
        return out;
    }
    
    /**
     * Maps each condition index whose type is RELATIVE_TO_CONSTANT to its floor, narrowed from
     * double to Float; a floor left at its default gives 1.0.
     */
    public Map getConstMapping() {
        Map out = new HashMap();
        for (int k = 0; k < this._relativities.length; k++) {
            if (_relativities[k].getType() == ExpConstants.RELATIVE_TO_CONSTANT) {
                Integer thisCondId = new Integer(k);
                Float refConst = new Float(_relativities[k].getFloor());
                out.put(thisCondId, refConst);
            }
        }
        return out;        
    }
    
    /**
     * Forwards a new condition name to the perturbations panel, which exists only after a
     * successful load.
     */
    public void conditionAdded(String condName) {
        _attribs.addCondition(condName);
    }
    
    /**
     * The chooser starts from the path already in the field, or from the stored
     * MetaReg.ExpressionPath property when the field is empty.
     */
    private void _btnBrowseFileActionPerformed(ActionEvent ae) {
        String current = _txtFileName.getText();
        JFileChooser jfc;
        if ((current != null) && (!current.equals(""))) {
            jfc = new JFileChooser(_txtFileName.getText());
        } else {
            String path = _applic.getProperty("MetaReg.ExpressionPath");
            jfc = new JFileChooser(path);
        }
        // 0 is JFileChooser.APPROVE_OPTION, so a cancelled chooser changes nothing.
        if (jfc.showOpenDialog(this) == 0) {
            _txtFileName.setText(jfc.getSelectedFile().getPath());
            // The chosen path is stored back in the property, so the next Browse with an empty
            // field starts from it.
            _applic.setProperty("MetaReg.ExpressionPath", jfc.getSelectedFile().getPath());
            _btnLoadFile.setEnabled(true);
            doPreview();
        }
    }
    
    /**
     * Copies the five spinner values into the reader's parser settings; only these vary, the
     * separator is always a tab. A "None" attribute column is passed as 0.
     */
    private void updateExpReader() {
        int iHeaderRow = ((Number)this._spnHeaderRow.getValue()).intValue();
        int iFirstDataCol = ((Number)this._spnFirstDataCol.getValue()).intValue();
        int iOrfCol = ((Number)this._spnOrfCol.getValue()).intValue();
        int iFirstDataRow = ((Number)this._spnFirstDataRow.getValue()).intValue();
        int iSymbolCol = 0;
        if ((this._spnAttributeColumn.getValue() instanceof Number)) {
            iSymbolCol = ((Number)this._spnAttributeColumn.getValue()).intValue();
        }
        
        _expReader.updateParser("\t", iHeaderRow, iFirstDataRow, iFirstDataCol, iOrfCol, iSymbolCol,
                                new String[0], 0, false);        
    }

    /**
     * Preview-parses the file named in the text field; later spinner changes reparse the same file
     * through the name the reader keeps.
     */
    private void doPreview() {
        updateExpReader();
        
        _expReader.parseData(_txtFileName.getText(), _dataMat, true);
        
        _pnlPreview.adjustForData(_expReader.getPreviewRows(),
                                  _expReader.getGeneIdColumn(),
                                  _expReader.getFirstDataColNum(),
                                  _expReader.getFirstDataRowNum(),
                                  "\t", 1,
                                  new String[0], _expReader.getSuccess());
    }
    
    /**
     * Same as doPreview except that it reparses the file name the reader already holds instead of
     * the text field.
     */
    private void updatePreview() {
        updateExpReader();
            
        _expReader.parseData(_expReader.getFileName(), _dataMat, true);
        
        _pnlPreview.adjustForData(_expReader.getPreviewRows(),
                                  _expReader.getGeneIdColumn(),
                                  _expReader.getFirstDataColNum(),
                                  _expReader.getFirstDataRowNum(),
                                  "\t", 1,
                                  new String[0], _expReader.getSuccess());        
    }
    
    /**
     * Pushes the spinner settings into the reader, starts the full parse on a new thread, and
     * shows an indeterminate progress dialog that the thread hides when its parse returns. If the
     * reader reports failure, only the preview is refreshed and tabs 1 to 4 and the import button
     * stay as they were.
     */
    private void doLoad() {
        updateExpReader();

        Runnable dataOp = new DataImportOperation();
                
        _importThread = new Thread(dataOp);
        _importThread.start();
        
        _applic.getViewManager().startProgressIndeterminate();
        _applic.getViewManager().showProgressDialog("Loading data...");
        
        _pnlPreview.adjustForData(this._expReader.getPreviewRows(),
                                  _expReader.getGeneIdColumn(),
                                  _expReader.getFirstDataColNum(),
                                  _expReader.getFirstDataRowNum(),
                                  "\t", 1, new String[0], _expReader.getSuccess());
        if (!_expReader.getSuccess()) {
            return;
        }
        // One default relativity is created per condition title, so the mapping methods have one
        // entry per column of the matrix.
        addExperimentTitles(_dataMat.getConditionTitles());
        setDefaultRelativities(_dataMat.getConditionTitles());
        
        _pnlMatch.setEnabled(true);
        _pnlRelativities.setEnabled(true);

        _tabs.setEnabledAt(1, true);
        _tabs.setEnabledAt(2, true);
        _tabs.setEnabledAt(3, true);
        _tabs.setEnabledAt(4, true);
        
        _btnCreateConds.setEnabled(true);

        // Each load swaps in new panel instances built from the current matrix, so choices made on
        // the earlier panels are discarded.
        _pnlAttrib.removeAll();
        _attribs = new AttributesPanel(_owner, _dataMat, _model);
        _pnlAttrib.add(_attribs);
       
        _pnlRelativities.removeAll();
        // The relativities panel gets this dialog as its owner object.
        _relatives = new RelativitiesPanel(_owner, _dataMat, this);
        _relatives.setDefaults();
        _pnlRelativities.add(_relatives);
        
        _pnlMatch.removeAll();
        _matches = new VariableMatchPanel(_owner, _dataMat.getProbeIds(), _model);
        _matches.setDefaults();
        _pnlMatch.add(_matches);

        _pnlPreprocess.removeAll();
        _preproc = new DataPreprocessPanel(_owner, _dataMat);
        _pnlPreprocess.add(_preproc);

        // Refreshes the file tab after the panel replacements.
        _pnlFile.updateUI();
        
        // The counts come straight from the matrix, for example 12 condition titles and 6000 probe
        // ids give "12 conditions and 6000 genes".
        _applic.getViewManager().showInformationMessageDialog(
            "Gene Expression Import",
            new StringBuilder().append("Successfully loaded table ").append("file with ").append(String.valueOf(_dataMat.getConditionTitles().length)).append(" conditions and ").append(String.valueOf(_dataMat.getProbeIds().size())).append(" genes").toString());
 
        // Set only when the load succeeded; the import handler takes the file name from here.
        _f = new File(_txtFileName.getText());
    }
    
    /**
     * Hands the loaded matrix and every panel selection to a ConditionGenerator, then stores the
     * same selections as the import configuration and the file path in the model before closing.
     */
    private void _btnCreateCondsActionPerformed(ActionEvent ae) {
        boolean useAttribColumn = this._spnAttributeColumn.getValue() instanceof Number;
        
        ConditionGenerator cg = new ConditionGenerator(
            _applic,
            _model,
            _dataMat,
            _matches.getMatches(),
            _attribs.getConditions(),
            _preproc.getPreprocess(),
            _relatives.getConditionRelativities(),
            _relatives.getBaseCondition(),
            true,
            this._f.getName());
            
        // getConfiguration reads the same panels again, so the stored configuration matches what
        // the generator received.
        _model.getConditionsManager().setImportConfig(getConfiguration());
        _model.setCurDataFile(_txtFileName.getText());
        dispose();
    }
    
    private void _btnCloseActionPerformed(ActionEvent ae) {
        dispose();
    }
    
    private void addExperimentTitles(String[] titles) {
        DefaultListModel dlmList = new DefaultListModel();
        
        for (int k = 0; k < titles.length; k++) {
            dlmList.addElement(titles[k]);
        }
    }

    /**
     * Replaces any earlier array with one default relativity per title: type 0, floor 1.0 and
     * reference condition 0.
     */
    private void setDefaultRelativities(String[] titles) {
        this._relativities = new ExpRelativity[titles.length];
        for (int k = 0; k < titles.length; k++) {
            this._relativities[k] = new ExpRelativity();
        }
    }
    
    /**
     * Relativity of one condition: the type picks which mapping method reports it, condId names
     * the reference condition and the floor holds the constant.
     */
    private class ExpRelativity {
        int _type = 0;
        double _floor;
        int _condId;

        public ExpRelativity() {
            this._floor = 1.0D;
        }

        public int getCondId() {
            return this._condId;
        }

        public double getFloor() {
            return this._floor;
        }

        public int getType() {
            return this._type;
        }

        public void setCondId(int i) {
            this._condId = i;
        }

        public void setFloor(double d) {
            this._floor = d;
        }

        public void setType(int i) {
            this._type = i;
        }
    }

    /**
     * Closes the dialog without importing when Escape is pressed.
     */
    private class EscapeKeyListener implements KeyListener {
        public EscapeKeyListener() {
        }

        public void keyPressed(KeyEvent e) {
            // The listener is attached to the dialog itself, so it fires only while the dialog
            // holds keyboard focus.
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                MainDataImportDialog.this.dispose();
            }
        }

        public void keyReleased(KeyEvent e) {
        }

        public void keyTyped(KeyEvent e) {
        }
    }

    /**
     * Background task that runs the full, non-preview parse of the reader's stored file into the
     * shared matrix. That name comes from the last preview parse, so Load reads the file last
     * previewed.
     */
    class DataImportOperation implements Runnable {
        DataImportOperation(){}

        public void run() {
            _expReader.parseData(_expReader.getFileName(), _dataMat, false);

            // Hides the progress dialog that doLoad showed once the parse returns.
            _applic.getViewManager().hideProgressDialog();
            _applic.getViewManager().stopProgressIndeterminate();
        }

        /**
         * Does the same progress cleanup as run, without parsing.
         */
        private void terminateOnError() {
            _applic.getViewManager().hideProgressDialog();
            _applic.getViewManager().stopProgressIndeterminate();
        }
    }
}
