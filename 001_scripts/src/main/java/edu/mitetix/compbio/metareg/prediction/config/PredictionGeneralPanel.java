/*
 * Shows a graph component selector and a "Use data" check box, and copies the user's choices into
 * the model only when applySettings is called. The selector starts out showing the model's current
 * focus subset.
 */
package edu.mitetix.compbio.metareg.prediction.config;

import edu.mitetix.compbio.gui.graph.ConnectedComponentSelectionPanel;
import edu.mitetix.compbio.med.graph.Node;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;

import java.awt.Dimension;
import java.awt.Frame;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PredictionGeneralPanel extends JPanel
{
    private Model _model;
    private ConnectedComponentSelectionPanel _pnlComps;
    private JPanel _pnlFiles;
    private JTextField _txtBGFile;
    private JTextField _txtDataFile;
    private JCheckBox _chkUseData;
    private Frame _owner;

    public PredictionGeneralPanel(Frame owner, Model model)
    {
        _owner = owner;
        _model = model;
        initComponents();
    }

    private void initComponents()
    {
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        // the component clusters frame
        _pnlComps = new ConnectedComponentSelectionPanel(_model.getGraphModel());
        // select the current focus subset
        _pnlComps.setSelectedData(_model.getFocusSubset());

        // The box starts unchecked, so applySettings writes false unless the user ticks it.
        _chkUseData = new JCheckBox("Use data", false);

        this.setMinimumSize(new Dimension(100, 300));
        add(_pnlComps);
        add(_chkUseData);
    }

    public void applySettings()
    {
        // Only the first node the selected set's iterator yields is used, and its user data must
        // be a Variable, which becomes the new focus subset. A null or empty selection leaves the
        // focus subset as it was, but the write-data flag is updated on every call.
        Set set = _pnlComps.getSelectedComponent();
        if (set != null && !set.isEmpty())
        {
            Node n = (Node) set.iterator().next();
            _model.setFocusSubset((Variable) n.getUserData());
        }
        _model.getPredictionConfig().setWriteData(_chkUseData.isSelected());
    }
}
