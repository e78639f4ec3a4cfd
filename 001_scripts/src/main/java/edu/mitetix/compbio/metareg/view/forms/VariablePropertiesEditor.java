/*
 * Swing panel that edits one Variable of a Model: it lays out name and identifier, description,
 * type, cardinality, uncertainty and alias fields, fills them from the variable, and writes them
 * back on Apply or Insert. The owner must call adjustForModel before adjustForVariable, because
 * initFields, reached from adjustForVariable, queries _model to choose between insert and apply
 * mode. applySettings checks for a name clash, copies every field into the variable, adds it to
 * the model with a pathway component when it is not there yet, and notifies the model. The Library
 * button looks up a gene database entry for the model's species and copies it into the form only,
 * leaving the variable untouched until Apply.
 */
package edu.mitetix.compbio.metareg.view.forms;

import edu.mitetix.compbio.genedb.GeneDB;
import edu.mitetix.compbio.genedb.GeneDBEntry;
import edu.mitetix.compbio.genedb.GeneSelectDialog;
import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.view.dialog.EditVariableDialog;
import edu.mitetix.compbio.metareg.view.renderers.MetaRegBorderFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.util.AbstractList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/* Panel for editing the properties of a single variable.
 */
public class VariablePropertiesEditor extends JPanel {

    /**
     * Supplies the view manager, database manager and main window used by applySettings and
     * doBrowse.
     */
    private Application _applic;
    /**
     * controlled variable
     */
    private Variable _var = null;
    /**
     * Model the variable belongs to or will be inserted into; null until adjustForModel, and
     * needed by initFields, applySettings and doBrowse.
     */
    private Model _model = null;
    /**
     * Dialog hosting this panel; the Add New button delegates to its addNewVariable.
     */
    private EditVariableDialog _owner = null;
    /**
     * Default point for new inserted object
     */
    private Point _insertionPoint = new Point(5, 5);

    /**
     * All component fields are created by their initializers before this body runs, so
     * initComponents can configure them; no variable is shown until adjustForVariable.
     */
    public VariablePropertiesEditor(EditVariableDialog owner, Application i_applic) {
        super();
        _applic = i_applic;
        _owner = owner;
        initComponents();
    }

    /**
     * Initialize all the components on the layout
     *
     */
    private void initComponents() {

        // Sections stack top to bottom in the order they are added below, separated by 7-pixel
        // struts.
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

        initNamePanel();
        add(Box.createVerticalStrut(7));
        initDescriptionPanel();
        add(Box.createVerticalStrut(7));
        initDescCardPanel();
        add(Box.createVerticalStrut(7));
        initConfidenceAliasPanel();
        add(Box.createVerticalStrut(7));
        initButtonsPanel();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();


        setSize(new Dimension(400, 300));
        this.setLocation(
                (screenSize.width - 376) / 2, (screenSize.height - 390) / 2);

        addKeyListener(new KeyListener() {

            public void keyPressed(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    System.out.println("Closed");
                }
            }

            public void keyReleased(KeyEvent event) {
            }

            public void keyTyped(KeyEvent event) {
            }
        });
    }

    private JButton _btnApply = new JButton("Apply");
    private JButton _btnAddNew = new JButton("Add New");

    /**
     * Init _btnApply,_btnAddNew panel
     */
    private void initButtonsPanel() {

        _pnlButtons.setLayout(new BoxLayout(_pnlButtons, BoxLayout.LINE_AXIS));

        _btnApply.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                applySettings();
            }
        });
        _pnlButtons.add(_btnApply);
        _btnAddNew.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                _owner.addNewVariable();
            }
        });

        // Add New stays hidden until initFields or applySettings finds the variable inside the
        // model.
        _btnAddNew.setVisible(false);
        _pnlButtons.add(Box.createHorizontalStrut(10));
        _pnlButtons.add(_btnAddNew);
        add(_pnlButtons);

    }
    private JPanel _pnlButtons = new JPanel();
    private JTextField _txtName = new JTextField();
    private JTextField _txtIdentifier = new JTextField();
    private JButton _btnBrowse = new JButton("Library");

    private void initNamePanel() {
        Box _pnlName = new Box(BoxLayout.LINE_AXIS);

        _pnlName.setBorder(MetaRegBorderFactory.createTitledBorder("Name"));
        _txtName.setColumns(8);
        _txtName.setToolTipText("The name of the variable. This name can be used for matching imported data.");
        _txtIdentifier.setColumns(10);
        _txtIdentifier.setToolTipText("The external id of the variable. Can be used for matching imported data.");

        _txtName.setBorder(BorderFactory.createEtchedBorder());

        _pnlName.add(Box.createHorizontalStrut(3));
        _pnlName.add(_txtName);
        _pnlName.add(Box.createHorizontalStrut(8));
        JLabel _lblIdentifier = new JLabel("Id:");
        _lblIdentifier.setForeground(Color.BLUE);
        _pnlName.add(_lblIdentifier);
        _pnlName.add(Box.createHorizontalStrut(3));
        _pnlName.add(_txtIdentifier);
        _pnlName.add(Box.createHorizontalStrut(3));
        _pnlName.add(_btnBrowse);

        Dimension name_dim = _pnlName.getSize();
        name_dim.height = _btnBrowse.getSize().height;
        _pnlName.setSize(name_dim);

        _btnBrowse.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                doBrowse();
            }
        });
        add(_pnlName);

    }
    private JTextArea _txtDescription = new JTextArea(5, 20);

    /**
     * Description panel (jta)
     */
    private void initDescriptionPanel() {
        Box _pnlDescription = new Box(BoxLayout.PAGE_AXIS);

        _pnlDescription.setBorder(MetaRegBorderFactory.createTitledBorder("Description"));

        _txtDescription.setAutoscrolls(true);
        _txtDescription.setToolTipText("A short description of the variable");
        _txtDescription.setWrapStyleWord(true);
        _txtDescription.setLineWrap(true);
        _txtDescription.setBorder(BorderFactory.createEtchedBorder());
        _txtDescription.setColumns(45);
        JScrollPane _jspDescription = new JScrollPane(_txtDescription);

        _pnlDescription.add(_jspDescription);
        _pnlDescription.setPreferredSize(new Dimension(350, 130));
        add(_pnlDescription);
    }
    private JLabel _lblCardinality = new JLabel("Cardinality:");
    private JSpinner _txtCardinality = new JSpinner(new SpinnerNumberModel(3, 1, 1000, 1));
    private JLabel _lblUncertainty = new JLabel("Uncertainty:");
    /**
     * Uncertainty spinner: default 0.01, range 0 to 100, step 0.001; its value is stored as the
     * variable's confidence.
     */
    private JSpinner _txtUncertainty = 
    		new JSpinner(new SpinnerNumberModel(.01, 0, 100, .001));

    /**
     * cardinality/type panel
     */
    private void initDescCardPanel() {
        Box _pnlDescCard = new Box(BoxLayout.LINE_AXIS);
        
        // Replaces the model set at construction: default 3, range 1 to 100000, step 1.
        _txtCardinality.setModel(new SpinnerNumberModel(3, 1, 100000, 1));
        _txtCardinality.setBorder(BorderFactory.createEtchedBorder());

        // initFields selects by the string from TypeToDescription and applySettings passes the
        // selected string to setTypeByDescription, so these entries are the values exchanged with
        // Variable.
        String[] types = {"mRNA", "Active Protein", "Non-Active Protein", "Internal Metabolite", "External Metabolite", "Phenotype", "Other"};
        _cmbType = new JComboBox<String>(types);
        _cmbType.setBorder(BorderFactory.createEtchedBorder());

        _lblType.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 5));
        _lblType.setForeground(Color.BLUE);
        
        _pnlDescCard.add(_lblType);
        _pnlDescCard.add(_cmbType);
        _lblCardinality.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        _lblCardinality.setForeground(Color.BLUE);
        _pnlDescCard.add(_lblCardinality);
        _pnlDescCard.add(_txtCardinality);

        // The uncertainty label and spinner are added here and again in initConfidenceAliasPanel;
        // a Swing component has one parent, so the later add moves them to that row.
        _pnlDescCard.add(_lblUncertainty);
        _pnlDescCard.add(_txtUncertainty);
        add(_pnlDescCard);
    }
    private JLabel _lblAliases = new JLabel("Aliases:");
    private JTextField _txtAliases = new JTextField();
    private JLabel _lblType = new JLabel("Type:");
    /**
     * Created in initDescCardPanel, so it is null until initComponents has run.
     */
    private JComboBox _cmbType;

    private void initConfidenceAliasPanel() {
        Box _pnlConfAlias = new Box(BoxLayout.LINE_AXIS);
        

        _txtAliases.setBorder(BorderFactory.createEtchedBorder());
        _txtUncertainty.setBorder(BorderFactory.createEtchedBorder());

        _lblAliases.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 5));
        _lblAliases.setForeground(Color.BLUE);
        _lblUncertainty.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 5));
        _lblUncertainty.setForeground(Color.BLUE);

        _pnlConfAlias.add(_lblAliases);
        _pnlConfAlias.add(_txtAliases);
        _pnlConfAlias.add(_lblUncertainty);
        _pnlConfAlias.add(_txtUncertainty);
        add(_pnlConfAlias);
    }

    /**
     * Fill fields values according to the actual object.
     */
    private void initFields() {
        // The Name field is filled from the variable's comment, and applySettings writes it back
        // with setComment.
        _txtName.setText(_var.getComment());
        _txtIdentifier.setText(_var.getIdentifier());
        _txtDescription.setText(_var.getDescription());
        _txtCardinality.setValue(new Integer(_var.getCardinality()));
        _txtUncertainty.setValue(new Double(_var.getConfidence()));
        _cmbType.setSelectedItem(_var.TypeToDescription());
        _txtAliases.setText(_var.aliasesToString());
        // A variable not yet in the model puts the panel in insert mode: the button reads Insert
        // and Add New is hidden; otherwise the reverse.
        if (!_model.IsVariableFound(_var)) {

            _btnApply.setText("Insert");
            _btnAddNew.setVisible(false);
        } else {
            _btnApply.setText("Apply");
            _btnAddNew.setVisible(true);
        }

    }

    /**
     * Apply settings to the current object.
     * returns true if successful, false otherwise
     */
    private boolean applySettings() {
        // check if the name is not taken.
        if (_model.IsVariableFound(_var)) {

            // Only for a variable already in the model: the typed name is rejected when the lookup
            // finds a different variable, while finding _var itself is allowed; returning false
            // here leaves every field uncopied.
            if (_model.getVariableIgnoreCase(_txtName.getText()) != null && _model.getVariableIgnoreCase(_txtName.getText()) != _var) {


                JOptionPane.showMessageDialog(this, "Variable with the new name already exists in the model!");


                return false;
            }
        }
        // copy the fields.
        _var.setComment(_txtName.getText());
        _var.setIdentifier(_txtIdentifier.getText());
        _var.setDescription(_txtDescription.getText());

        // Spinner values come back as Number subclasses, so they are cast through Number;
        // confidence is narrowed from double to float.
        _var.setCardinality(((Number)(_txtCardinality.getValue())).intValue());
        _var.setConfidence(((Number)(_txtUncertainty.getValue())).floatValue());
        _var.setTypeByDescription((String) _cmbType.getSelectedItem());
        _var.setAliasesFromString(_txtAliases.getText());

        // Repaints the frame for this model's ID with the values just copied.
        _applic.getViewManager().getModelFrame(_model.getID()).updateUI();
        if (!_model.IsVariableFound(_var)) {
            // if this is new variable and the name is not taken
            // add it to the model.


            if (_model.getVariableIgnoreCase(_var.getSymbol()) != null) {

                // For a new variable the clash check uses getSymbol and runs after the fields were
                // copied, so on rejection _var already holds the edited values but stays outside
                // the model.
                JOptionPane.showMessageDialog(this, "Variable with this name already exists in the model!");
                return false;
            }

            // Adds the variable, then its pathway component at _insertionPoint (5,5 unless
            // setInsertionPoint changed it); afterwards the variable counts as found, so the
            // button switches to Apply and VARIABLE_ADDED carries the variable as new value.
            _model.addVariable(_var);
             _model.addPathwayComponent(_var, _insertionPoint);
            _btnApply.setText("Apply");
            firePropertyChange("VARIABLE_ADDED", null, _var);
        }
        _btnAddNew.setVisible(true);

        // Reached on every successful apply, new or existing, so model listeners see the update
        // with this panel as source.
        _model.fireVariablePropertiesUpdated(this, _var);
        return true;

    }

    /**
     * Hook for the genedb
     *
     */
    private void doBrowse() {

        // The database is chosen by the model's species, so adjustForModel must have been called.
        GeneDB varDB = _applic.getDatabaseManager().getVarUniverse(_model.getSpecies());

        // Searches by identifier when one is typed, else by name; with an empty identifier and
        // name "abc" the search text is "abc".
        String curName = _txtIdentifier.getText().equals("") ? _txtName.getText() : _txtIdentifier.getText();


        GeneSelectDialog vsd =
                new GeneSelectDialog(
                _applic.getViewManager().getMainWindow(), true, curName, varDB);
        vsd.setVisible(true);

        // The selection is read after setVisible returns; with no entry the form is unchanged, and
        // a chosen entry only fills fields, leaving _var alone until applySettings.
        if (vsd.getSelectedEntry() != null) {
            GeneDBEntry vue = vsd.getSelectedEntry();
            _txtName.setText(vue.getName());
            _txtIdentifier.setText(vue.getIdentifier());
            _txtDescription.setText(vue.getDescription());

            // update aliases
            AbstractList _aliases = vue.getAliases();
            Iterator i = _aliases.iterator();
            // Joins aliases with commas and no trailing separator: [a, b, c] gives "a,b,c", and an
            // empty list gives an empty string.
            String aliases = "";
            while (i.hasNext()) {
                aliases = aliases + (String) i.next() + (i.hasNext() ? "," : "");
            }

            _txtAliases.setText(aliases);
        }
    }

    /**
     * Closes the dialog
     */
    private void closeDialog(WindowEvent evt) {
        setVisible(false);
    }

    /**
     * Returns the stored Point itself, so a caller changing it moves where the next insertion
     * lands.
     */
    public Point getInsertionPoint() {
        return _insertionPoint;
    }

    public void setInsertionPoint(Point p) {
        _insertionPoint = p;
    }

    /**
     * Only stores the model; call before adjustForVariable.
     */
    public void adjustForModel(Model model) {
        _model = model;
    }

    /**
     * Shows var's values at once and sets insert or apply mode, which needs _model already set.
     */
    public void adjustForVariable(Variable var) {
        _var = var;
        initFields();

    }

}
