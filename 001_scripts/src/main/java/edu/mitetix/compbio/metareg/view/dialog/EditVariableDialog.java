/*
 * An internal frame for editing one variable of a model in four tabs: General, Logic, References
 * and Expression Table, at indices 0 to 3 by add order. adjustForModel must run before
 * adjustForVariable, which reads _model. A variable that the model does not hold leaves only
 * General enabled until the properties panel fires VARIABLE_ADDED. A change listener remembers the
 * last tab and offers to apply dirty logic whenever the user leaves the Logic tab. Esc disposes
 * the frame, and the frame's close event hides it.
 */
package edu.mitetix.compbio.metareg.view.dialog;

import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.view.forms.LogicEditor;
import edu.mitetix.compbio.metareg.view.forms.ReferencesPanel;
import edu.mitetix.compbio.metareg.view.forms.VariableExpressionViewer;
import edu.mitetix.compbio.metareg.view.forms.VariablePropertiesEditor;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * ***************************************************
 * This class represents the dialog that holds the edit variables properties
 * GUI. When we double click on a variable node, we get this dialog with some of
 * its elements kind of meaningful.
 *
 * *****************************************************
 */
public class EditVariableDialog extends JInternalFrame {
    private       Application         _applic     = null;
    private       Variable            _var        = null;
    private       Model               _model      = null;
    private       JTabbedPane         _tabs;
    private       VariablePropertiesEditor _pnlProperties;
    private       LogicEditor         _pnlLogic;
    private		  VariableExpressionViewer _pnlExpression;
    private       ReferencesPanel     _pnlReferences;
    private       Frame               _owner;
    /**
     * Index of the tab selected before the current change; -1 until the first change event, so the
     * first switch can never count as leaving Logic.
     */
    private       int                 _lastTab = -1;

    public EditVariableDialog(Application i_applic) {
        super("Edit variable", true, true, false, false);
        // ImageIcon with a plain file name loads from that path relative to the working directory.
        super.setFrameIcon(new ImageIcon("images/Var.png"));

        _applic = i_applic;
        initComponents();
        initFields();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension mySize = getSize();
        // setSize already ran in initComponents, so mySize is 450x350 and the frame hugs the right
        // edge, e.g. x 1470 on a 1920-wide screen, y 50.
        setLocation(screenSize.width - mySize.width, 50);
    }


    private void initComponents() {
        _tabs = new JTabbedPane();

        _pnlProperties = new VariablePropertiesEditor(this, _applic);
        _tabs.addTab("General", _pnlProperties);
        // The tooltip indices and every later setEnabledAt call depend on this add order: 0
        // General, 1 Logic, 2 References, 3 Expression Table.
        _tabs.setToolTipTextAt(0, "General variable properties");

        _pnlLogic = new LogicEditor(_applic);
        _tabs.addTab("Logic", _pnlLogic);
        _tabs.setToolTipTextAt(1, "Variable logic");

        _pnlReferences = new ReferencesPanel(_owner, _var);
        _tabs.addTab("References", _pnlReferences);
        _tabs.setToolTipTextAt(2, "References for the variable");
        
        _pnlExpression = new VariableExpressionViewer();
        _tabs.addTab("Expression Table", _pnlExpression);
        _tabs.setToolTipTextAt(3, "Loaded expression Data");
        
        // tracks when on focus move from logic tab :(
        _tabs.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Fires only when Logic was the previous tab, the new tab is another one and the
                // logic panel has unapplied edits; Yes applies them and No leaves them unapplied.
                // adjustForVariable's setSelectedIndex(0) also triggers this check when it moves
                // away from Logic.
                if (_lastTab == 1 && _tabs.getSelectedIndex() != 1 &&
                        _pnlLogic.isDirty()) {
                     int res = JOptionPane.showConfirmDialog(_applic.getViewManager().
                             getMainWindow(), "Apply the logic ?", "Logic", JOptionPane.YES_NO_OPTION);
                     if (res == JOptionPane.YES_OPTION) {
                         _pnlLogic.applySettings();
                     }
                }
                // Updated after the check, so the next change compares against the tab just left,
                // e.g. moving from Logic (1) to General sets _lastTab to 0.
                _lastTab = _tabs.getSelectedIndex();
            }
        });

        // Catch the variable added event from the properties panel and allow all
        // tabs.
        _pnlProperties.addPropertyChangeListener("VARIABLE_ADDED", new PropertyChangeListener() {
            // Enables the three tabs that adjustForVariable disables for a variable the model does
            // not hold.
            public void propertyChange(PropertyChangeEvent evt) {
                _tabs.setEnabledAt(1, true);
                _tabs.setEnabledAt(2, true);
                _tabs.setEnabledAt(3, true);
            }
        });

        getContentPane().add(_tabs);


        /// ////////////////////////////////////////////////////
        // Add UI key listeners.
        /// ////////////////////////////////////////////////////
        // Catch keys.
        addKeyListener(new KeyListener() {

            /**
             * Listen for esc key.
             */
            public void keyPressed(KeyEvent e) {
                // A plain key listener only hears keys while the frame itself has focus.
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    closeDialog();
                }
            }

            public void keyReleased(KeyEvent e) {
            }

            public void keyTyped(KeyEvent e) {
            }
        });
        // Esc also closes the dialog while any component inside it holds focus.
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeDialog");
        // Named action that the Esc binding on the root pane looks up.
        getRootPane().getActionMap().put("closeDialog", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                closeDialog();
            }
        });
        // Set here so that the constructor's getSize already returns this size when it places the
        // frame.
        setSize(450, 350);
        addInternalFrameListener(new MyFrameListener());
    }

    /**
     * Properties of the properties dialog relate to the edited variable.
     * This will set all corresponding fields to be set as the edited variable.
     */
    public void adjustForVariable(Variable var) {
        _var = var;
        // var must be non-null, since its symbol is read for the title.
        setTitle("Edit Variable - "+var.getSymbol());
        _pnlProperties.adjustForVariable(var);
        _pnlLogic.adjustForVariable(var);
        _pnlReferences.setVariable(var);
        _pnlExpression.adjustForVariable(var);
        
        // Throws if adjustForModel has not run, because _model is still null then.
        if(!_model.IsVariableFound(_var)) {
            _tabs.setEnabledAt(1, false);
            _tabs.setEnabledAt(2, false);
             _tabs.setEnabledAt(3, false);
		}
		else {
        	_tabs.setEnabledAt(1, true);
    		_tabs.setEnabledAt(2, true);
    		_tabs.setEnabledAt(3, true);
		}
        
        // Each new variable opens on the General tab.
        _tabs.setSelectedIndex(0);
    }

    /**
     * Passes the model to the properties, logic and expression panels; call it before
     * adjustForVariable.
     */
    public void adjustForModel(Model model) {
        _model = model;
        _pnlProperties.adjustForModel(model);
        _pnlLogic.adjustForModel(model);
        _pnlExpression.adjustForModel(model);
    }

    private void initFields() {
    }

    // Getter, for use by the other (VariablePropertiesEditor) pane.
    public VariablePropertiesEditor getVariablePropertiesEditor() {
        return _pnlProperties;
    }
    
    /**
     * Closes the dialog
     */
    private void closeDialog() {
        // Esc goes through here and disposes the frame, whereas the frame's close event only hides
        // it.
        dispose();
    }

    /**
     * Swaps in an empty variable created by the model and resets every tab to it through
     * adjustForVariable. The properties panel's insertion point then moves 10 px right and down,
     * e.g. (100, 200) becomes (110, 210), and stays unset when it is null.
     */
    public void addNewVariable() {
        Variable oldVar = _var;

        // Make for an empty variable.
        _var = _model.createEmptyVariable();

        // The tabs have to be reset as well to the new empty variable.
        adjustForVariable(_var);
        // End by moving a bit.
        Point ins = _pnlProperties.getInsertionPoint();
        if (ins != null) {
            _pnlProperties.setInsertionPoint(new Point(ins.x + 10, ins.y + 10));
        }
    }
    

    /**
     * Hides the frame when the user closes it.
     */
    class MyFrameListener extends  InternalFrameAdapter {
        public void internalFrameClosing(InternalFrameEvent e) {
            EditVariableDialog.this.setVisible(false);
        }
        
    }
    
}
