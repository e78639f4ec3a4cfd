/*
 * Swing action that passes a fixed URL string to Browser.displayURL when triggered. A null URL
 * leaves the action disabled. Any failure is printed and shown in an error dialog.
 */
package il.ac.mitetix.med.util.browser;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class
		ActionUrlOpen extends AbstractAction
{
	private String _urlString;

	public
		ActionUrlOpen(String name, String urlString)
	{
		super(name);
		_urlString = urlString;
		if (_urlString == null) {
			setEnabled(false);
		}
	}
	public void
			actionPerformed(ActionEvent ae)
	{
		try {
			Browser.displayURL(_urlString);
		}
		catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null,e.toString(),"Could not open url"
				,JOptionPane.ERROR_MESSAGE);
		}
	}
}
