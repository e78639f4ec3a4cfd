/*
 * Starts the MATISSE viewer in advanced or simple mode, then asks the user whether to begin a new
 * session or load a saved one.
 */
package scripts;

import edu.mitetix.compbio.interaction.analyzer.MatisseMode;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.io.IOException;

import javax.swing.JOptionPane;

public class DeNovoMatisse extends ScriptBase {
	
	public void operate(String[] args) throws IOException {
		// Only an exact first argument "advance" selects advanced mode, and the mode is set before
		// the analyzer is built.
		if (args.length>0 && args[0].equals("advance")){
			MatisseMode.setAdvancedMode();
		}
		else{
			MatisseMode.setSimpleMode();
		}
		SubsetAnalyzer sa = new SubsetAnalyzer();
		
		System.out.println("Starting MATISSE...");
		sa.startViewer(true);
		
		try {
			Object[] options = {"Start a new session","Load session"};
			int viewMode =
				JOptionPane.showOptionDialog(sa.getMainWindow(),
					"What would you like to do?",
				"MATISSE start-up",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,
				options,
				options[0]);
			
			// A choice of -1 means the dialog was closed without picking an option, so the method
			// returns without opening either dialog.
			if (viewMode==-1) {
				return;
			}
			if (viewMode==0) {
				 sa.getMainWindow().showStartDialog();
			} else {
				// Load a previous session
				sa.getActionsHandler().getLoadSession().actionPerformed(null);

				// If the load fails, the main window is disposed.
				if (!sa.getActionsHandler().getLoadSession().isLoadingSuccessful()) {
					sa.getMainWindow().dispose();
				}
			}
		} catch (OutOfMemoryError err) {
			JOptionPane.showMessageDialog(null, "The systems has ran out of memory");
		}
	}

	public final static void main(String[] args) throws IOException {
		DeNovoMatisse script = new DeNovoMatisse();
		script.operate(args);
	}
}
