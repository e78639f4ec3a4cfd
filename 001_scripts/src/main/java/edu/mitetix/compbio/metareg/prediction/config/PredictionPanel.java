/*
 * Assembles the prediction view from four panels in a BorderLayout: conditions on the west,
 * observed variables in the center, predicted variables on the east and method options on the
 * north. The conditions and options panels share the model and application, while the variable
 * panels are only handed empty lists.
 */
package edu.mitetix.compbio.metareg.prediction.config;

import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.conditions.ConditionsCheckList;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.VariableList;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class PredictionPanel extends JPanel {
    private Application _applic;
    private Model _model;
    private VariableList _condList = null;

    private PredictionConditionsPanel _pnlConditions;
    private PredictionObservedPanel _pnlObserved;
    private PredictionPredictedPanel _pnlPredicted;
    private JPanel _pnlOptions;

    /**
     * Constructor
     */
    public PredictionPanel(Model model, Application applic) {
        _applic = applic;
        _model = model;
        this.initComponents();
    }

    public boolean isDisplayable() {
        return true;
    }

    private void initComponents()
    {
        this.setSize(800, 340);
        this.setLayout(new BorderLayout());

        // The conditions check list is built from the prediction config's conditions and
        // registered with the conditions manager, so it is notified of condition changes from then
        // on.
        ConditionsCheckList condsCL = new ConditionsCheckList(this._model.getPredictionConfig().getConditions());
        _model.getConditionsManager().addConditionsListener(condsCL);

        // Conditions panel
        _pnlConditions = new PredictionConditionsPanel(condsCL, _applic, this._model.getID());
        _pnlConditions.setSize(300, 300);
        this.add(_pnlConditions, BorderLayout.WEST);

        // Observed panel
        _pnlObserved = new PredictionObservedPanel(new VariableCheckList());
        _pnlObserved.setSize(200, 300);
        this.add(_pnlObserved, BorderLayout.CENTER);

        // Predicted panel
        _pnlPredicted = new PredictionPredictedPanel(new VariableCheckList(), _applic, this._model.getID());
        _pnlPredicted.setSize(200, 300);
        this.add(_pnlPredicted, BorderLayout.EAST);

        // Options panel
        _pnlOptions = new PredictionOptionsPanel(_applic, _model);
        this.add(_pnlOptions,BorderLayout.NORTH);
    }
}
