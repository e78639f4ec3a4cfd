/*
 * Modal dialog that wraps the learning configuration panel with execute and cancel buttons. On
 * execute it checks the input, runs the external refinement through LearningExecuter, and lets the
 * user review the learned table before it is attached to the chosen variable. The panel supplies
 * the variable, parents, threshold and path; the executer produces the table; TableLogicEditor
 * confirms it.
 */
package edu.mitetix.compbio.metareg.learning;

import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.conditions.Condition;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.model.logic.TableLogic;
import edu.mitetix.compbio.metareg.view.forms.TableLogicEditor;
import edu.mitetix.compbio.metareg.view.renderers.MetaRegBorderFactory;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;

public class LearningConfigurationDialog extends JDialog {
    private LearningConfigurationPanel _pnlConfig;
    private Model _model;
    private Application _applic;

    public LearningConfigurationDialog(Frame owner, Application applic, Model model) {
        // The third argument makes the dialog modal, so the code that shows it blocks until it is
        // disposed.
        super(owner, "Refinement engine execution", true);

        _applic = applic;
        _model = model;

        initComponents();
        pack();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension mySize = getSize();

        // Centres the dialog on screen: a 400x300 dialog on a 1920x1080 screen lands at (760,
        // 390). This must follow pack() so that getSize() returns the real size.
        setLocation((screenSize.width - mySize.width) / 2, (screenSize.height - mySize.height) / 2);
    }

    private void initComponents() {
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS));

        _pnlConfig = new LearningConfigurationPanel(_applic, _model);
        _pnlConfig.setBorder(MetaRegBorderFactory.createTitledBorder("Configuration"));

        Box boxButtons = new Box(BoxLayout.LINE_AXIS);
        JButton btnApply = new JButton();
        // Icons are loaded from the classpath, so they must be packaged under /images.
        btnApply.setIcon(new ImageIcon(getClass().getResource("/images/Check.png")));
        btnApply.setToolTipText("Execute refinement");
        btnApply.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                LearningConfigurationDialog.this.startLearning();
            }
        });

        JButton btnCancel = new JButton();
        btnCancel.setIcon(new ImageIcon(getClass().getResource("/images/Delete.png")));
        btnCancel.setToolTipText("Cancel refinement");
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                LearningConfigurationDialog.this.dispose();
            }
        });

        boxButtons.add(btnApply);
        boxButtons.add(btnCancel);

        add(_pnlConfig);
        add(boxButtons);
    }

    public void startLearning() {

        // The path must be non-empty because the executer reads its last character.
        if (_pnlConfig.getPath().equals(""))
        {
            _applic.getViewManager().showErrorMessageDialog("Refinement execution", "Please specify a temporary file path!");
            return;
        }

        Variable learnVar = _pnlConfig.getLearnedVariable();
        int countObserved = 0;

        // Counts the conditions whose data variables include the learned variable; refinement
        // needs at least one such observation.
        for (Condition cond : _model.getConditionsManager().getConditions()) {
            if (cond.getDataVariables().contains(learnVar)) {
                countObserved++;
            }
        }

        if (countObserved == 0) {
            _applic.getViewManager().showErrorMessageDialog("Refinement execution", "The refined variable has no observations!");
        } else {

            LearningExecuter executer = new LearningExecuter(_applic, _model);
            try {
                // getThreshold parses the threshold text while the arguments are evaluated, so a
                // malformed number throws before any file is written or any process is launched.
                executer.executeLearning(_pnlConfig.getLearnedVariable(),
                        _pnlConfig.getLearnedParents(), _pnlConfig.getThreshold(), _pnlConfig.getPath());
            } catch (NumberFormatException e) {
                _applic.getViewManager().showErrorMessageDialog("Refinement execution", "Please specify a valid significance threshold!");
                return;
            }

            TableLogic tableLogic = executer.getTableLogic();

            // The executer signals success only through a non-null table; its boolean result is
            // not used here.
            if (tableLogic == null) {
                _applic.getViewManager().showErrorMessageDialog(this, "Refinement", "Refinement failed");
            } else {
                Vector<Boolean> meaningful = executer.getMeaningful();
                Vector<Float> means = executer.getMeans();
                Vector<Float> stds = executer.getStds();

                TableLogicEditor tableEditor = new TableLogicEditor(tableLogic,
                        _applic.getViewManager().getMainWindow(), true, true);
                tableEditor.setExtendedData(meaningful, means, stds);
                tableEditor.setVisible(true);

                // The values are read after setVisible returns, and the table is applied only when
                // they are non-null.
                Vector<Integer> values = tableEditor.getTableValues();
                if (values != null) {
                    // Order matters: the table is filled, set as the variable's logic, registered
                    // with the model, and regulations are rebuilt from it before listeners are
                    // notified.
                    tableLogic.setTable(tableEditor.getTableValues());
                    _pnlConfig.getLearnedVariable().setLogic(tableLogic);

                    _model.addLogic(tableLogic);
                    _model.updateRegulations(_pnlConfig.getLearnedVariable());
                    _model.fireVariableLogicUpdated(this, _pnlConfig.getLearnedVariable());
                }
            }
        }
    }
}
