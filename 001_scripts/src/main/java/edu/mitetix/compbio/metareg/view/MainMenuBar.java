package edu.mitetix.compbio.metareg.view;

import edu.mitetix.compbio.med.util.event.AbstractToggleAction;
import edu.mitetix.compbio.metareg.Application;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * <code>MainMenuBar</code> is a customized version of the main menu bar
 * object. It is intended to be "smarter" than the plain menu bar by having
 * some logic behind it, for example keeping a window menu, populated with
 * information knowledge.
 *
 */
class MainMenuBar extends JMenuBar {

	// Fields //
	private Application _applic;
	private ActionsHandler _actionsHandler;

	/**
	 * Maps each managed ModelFrame to its select action; the values fill the Window menu.
	 */
	private Map _pathways = new HashMap();
	private boolean _isAdminMode = false;

	// Menus
	private JMenu mFile = new JMenu("File");
	private JMenu mEdit = new JMenu("Edit");
	private JMenu mVariables = new JMenu("Model");
	private JMenu mLayout = new JMenu("Layout");
	private JMenu mWindow = new JMenu("Window");
	private JMenu mHelp = new JMenu("Help");


	// Ctor //
	MainMenuBar(Application applic, ActionsHandler actionsHandler) {
		_applic = applic;
		_actionsHandler = actionsHandler;

		// Build menu bar structure
		mFile.add(_actionsHandler.getActionFileNew());
		mFile.addSeparator();
		mFile.add(_actionsHandler.getActionFileImport());
		mFile.add(_actionsHandler.getActionFileExport());
		mFile.addSeparator();
		mFile.add(_actionsHandler.getActionSessionSave());
		mFile.add(_actionsHandler.getActionSessionLoad());
		mFile.addSeparator();
		mFile.add(_actionsHandler.getActionFileProps());
		mFile.addSeparator();
		mFile.add(_actionsHandler.getActionExit());

		mVariables.add(_actionsHandler.getActionAddVariable());

		mVariables.add(_actionsHandler.getActionFeedbackSet());

		mLayout.add(_actionsHandler.getActionAlignTop());
		mLayout.add(_actionsHandler.getActionAlignBottom());
		mLayout.add(_actionsHandler.getActionAlignLeft());
		mLayout.add(_actionsHandler.getActionAlignRight());
		mLayout.add(_actionsHandler.getActionDistributeHorizontally());
		mLayout.add(_actionsHandler.getActionDistributeVertically());

		mHelp.add(_actionsHandler.getActionHelpAbout());

		relayMenus();
	}


	// [Private] Methods //
	private void relayMenus() {
		// The bar is rebuilt from scratch each time, giving the order File, Layout, Model,
		// [Window], Help. mEdit is never added.
		removeAll();

		add(mFile);

		add(mLayout);
 		add(mVariables);

		// The Window menu is shown only while at least one model frame is managed.
		if(_pathways!=null && _pathways.size()>0) // Show only if some model is open
			add(mWindow);

		add(mHelp);

		// Needed because menus are added and removed after the bar may already be on screen.
		revalidate();
		repaint();
	}

	// [Public] Methods //
	public void setAdminModeEnabled(boolean enabled) {
		_isAdminMode = enabled;
		relayMenus();
	}

	public void manageModelFrame(ModelFrame frame) {
		// Putting the same frame again replaces its action, so the Window menu holds no duplicate
		// entry.
		_pathways.put(frame, _actionsHandler.getActionModelFrameSelect(frame));

		refreshWindowMenu();
		relayMenus();
	}

	public void unmanageModelFrame(ModelFrame frame) {
		_pathways.remove(frame);

		refreshWindowMenu();
		relayMenus();
	}


	private void refreshWindowMenu() {
		// Window entries follow HashMap iteration order, not the order in which frames were added.
		mWindow.removeAll();

		for (Iterator i = _pathways.values().iterator(); i.hasNext();) {
			mWindow.add( (Action) i.next() );
		}
	}


	// [Private] Inner-Class //
	private class ToggleMenuItem extends JCheckBoxMenuItem implements PropertyChangeListener {
		AbstractToggleAction _action; // Shortcut to the saved action that this menu-item is based on.

		private ToggleMenuItem(AbstractToggleAction action) {
			super(action);
			_action = action;
			// The item listens to its action so that toggle changes made elsewhere update the
			// check mark.
			_action.addPropertyChangeListener(this);
		}

		public void propertyChange(PropertyChangeEvent evt) {
			boolean toggleState = _action.getToggleState();

			// On any property change of the action, the check mark is synced with the action's
			// toggle state.
			if (toggleState != isSelected()) {
				setSelected(toggleState);
			}
		}
	}
}
