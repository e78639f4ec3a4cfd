/*
 * Lets the user pick the prediction method and start a prediction run. Four radio buttons share a
 * ButtonGroup so that at most one is selected, and each writes its method name into the model's
 * prediction config when clicked. Gibbs starts selected, but no action event fires at
 * construction, so this panel sets no method until a button is clicked. The Execute button builds
 * a new PredictionExecuter for the application and model on every click and runs it.
 */
package edu.mitetix.compbio.metareg.prediction.config;

import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.prediction.execution.PredictionExecuter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.border.EtchedBorder;

public class PredictionOptionsPanel extends JPanel {
    private Model _model;
    private Application _applic;

    private JScrollPane _spListView;
    private JPanel _pnlButtons;
    private JPanel _pnlMode;

    private JRadioButton _radioGibbs;
    private JRadioButton _radioModes;
    private JRadioButton _radioLBP;
    private JRadioButton _radioExact;
    private ButtonGroup _btnRadioGroup;

    private JButton _btnExecute;
    private JButton _btnSave;
    private JButton _btnLoad;

    /**
     * Constructor
     */
    public PredictionOptionsPanel(Application applic, Model model) {
        _model = model;
        _applic = applic;
        initComponents();
    }

    public boolean isDisplayable() {
        return true;
    }

    private void initComponents()
    {
        _pnlButtons = new JPanel();
        _pnlMode = new JPanel();

        this.setLayout(new BorderLayout());
        this.setBorder(new EtchedBorder());

        _radioGibbs = new JRadioButton("Gibbs", true);
        _radioGibbs.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _model.getPredictionConfig().setMethod("GIBBS");
            }

        });

        _radioModes = new JRadioButton("Modes(MI)");
        _radioModes.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _model.getPredictionConfig().setMethod("MI");
            }

        });

        _radioLBP = new JRadioButton("LBP");
        _radioLBP.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // When the model's maximum logic in-degree is above 3, an information dialog shows
                // the actual value, for example "The in-degree of the model is 5". LBP is set as
                // the method either way.
                int in = _model.getMaxLogicInDegree();
                if (in > 3) _applic.getViewManager().showInformationMessageDialog("LBP method", "The in-degree of the model is " + String.valueOf(in));
                _model.getPredictionConfig().setMethod("LBP");
            }

        });

        _radioExact = new JRadioButton("Exact");
        _radioExact.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                _model.getPredictionConfig().setMethod("EXACT");
            }

        });

        _btnRadioGroup = new ButtonGroup();
        _btnRadioGroup.add(_radioGibbs);
        _btnRadioGroup.add(_radioModes);
        _btnRadioGroup.add(_radioLBP);
        _btnRadioGroup.add(_radioExact);

        _pnlMode.add(_radioGibbs);
        _pnlMode.add(_radioModes);
        _pnlMode.add(_radioLBP);
        _pnlMode.add(_radioExact);
        // The method buttons fill the center, and the Execute button sits on the west side.
        this.add(_pnlMode, BorderLayout.CENTER);

        _btnExecute = new JButton("Execute");
        _btnExecute.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                PredictionExecuter ie = new PredictionExecuter(_applic, _model);
                ie.executePrediction();
            }

        });
        _pnlButtons.add(_btnExecute);

        this.add(_pnlButtons, BorderLayout.WEST);
    }
}
