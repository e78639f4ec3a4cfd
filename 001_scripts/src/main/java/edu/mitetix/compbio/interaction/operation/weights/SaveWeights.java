/*
 * Writes the active custom weights matrix to a tab-delimited file that the user chooses. The
 * action shows a message and stops when no matrix is active. Otherwise it asks for a file name
 * using the output-folder setting and the default name "weights.txt", and it does nothing if no
 * name comes back.
 */
package edu.mitetix.compbio.interaction.operation.weights;

import edu.mitetix.compbio.interaction.analyzer.AnalyzerSettings;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.util.OutputUtilities;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class SaveWeights extends AbstractAction {

    private SubsetAnalyzer _applic;

    public SaveWeights(SubsetAnalyzer sa, ImageIcon icon) {
        super("Save weights to a tab-delimited file", icon);
        _applic = sa;
        // The shorter text is the tooltip, while the constructor's text is the menu label.
        super.putValue(SHORT_DESCRIPTION, "Save weights to a simple tab-delimited file");
    }

    public void actionPerformed(ActionEvent e) {
        if (_applic.getActiveCustomWeightsMatrix() == null) {
            JOptionPane.showMessageDialog(_applic.getMainWindow(), "No weights are available for saving");
            return;
        }

        String filename = SubsetAnalyzer.getFilename(OutputUtilities.OperationType.SAVE, _applic.getMainWindow(), _applic.getSettings(), AnalyzerSettings.OUTPUT_FOLDER, "weights.txt");
        if (filename != null) {
            try {
                // The matrix is fetched again here rather than kept from the check above. A failed
                // write shows a message and prints the stack trace without rethrowing.
                _applic.getActiveCustomWeightsMatrix().writeTabDelimited(filename);
            } catch (IOException exp) {
                JOptionPane.showMessageDialog(_applic.getMainWindow(), "Can't save weights");
                exp.printStackTrace();
            }
        }

    }
}
