package edu.mitetix.compbio.interaction.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assume.assumeFalse;

import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;

import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The main window's progress dialog (it needs a display).
 */
public class MainWindowTest {

	private Thread _shower = null;

	/**
	 * The operation's thread hides the dialog after show has taken it but before the dialog opens,
	 * and the hide runs on the event thread in that gap: show must still return.
	 */
	@Test
	public void hideBeforeTheDialogOpensEndsTheShow() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		final MainWindow mw = new MainWindow(new SubsetAnalyzer()) {
			// show places the dialog relative to this window, which asks whether it is showing.
			public boolean isShowing() {
				if (Thread.currentThread() == _shower) {
					_shower = null;
					hideProgressDialog();
					try {
						SwingUtilities.invokeAndWait(() -> {});
					} catch (Exception exp) {
						throw new RuntimeException(exp);
					}
				}
				return super.isShowing();
			}
		};
		_shower = new Thread(() -> mw.showProgressDialog("Loading network..."));
		Thread show = _shower;
		show.start();
		show.join(5000);
		boolean hung = show.isAlive();
		SwingUtilities.invokeAndWait(mw::dispose);
		assertFalse(hung);
	}
}
