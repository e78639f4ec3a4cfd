/*
 * Builds the right-click menu for the interaction graph canvas. Its items add an interactor,
 * remove expanded interactions, pick a highlight color, highlight nodes by a stored property,
 * switch edge coloring, and save enriched or selected nodes as a node property. Callers must call
 * adjustForPoint before showing it, so that the property submenu and the enabled states match the
 * module's current contents. The highlight color and its palette index are shared between the
 * color radio items and the node-highlight actions, which move on to the next color after each
 * use.
 */
package edu.mitetix.compbio.interaction.view.richgraph;

import edu.mitetix.compbio.gui.graph.CanvasPopupMenu;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.analyzer.MatisseMode;
import edu.mitetix.compbio.interaction.view.dialog.InputStringDialog;
import edu.mitetix.compbio.interaction.view.dialog.InteractorAdditionDialog;
import edu.mitetix.compbio.interaction.view.graph.InteractionsPanel;
import edu.mitetix.compbio.med.graph.Node;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

public class InteractionCanvasPopupMenu extends CanvasPopupMenu {

	/**
	 * Chooses which nodes SetAsNodePropertyAction labels. The first three modes use the module's
	 * active function, TF or annotation; HIGHLIGHTED uses the current canvas selection under a
	 * name the user types.
	 */
	private enum ActiveMode {
		ACTIVE_FUNCTION, ACTIVE_TF, ACTIVE_ANNOTATION, HIGHLIGHTED
	};


	/**
	 * Selects what the edge-highlight actions do: SELECTED_SOURCE_HIGHLIGHT turns pair-weight
	 * coloring off on the interaction color handler, and WEIGHT_SIGN_HIGHLIGHT turns it on.
	 */
	private enum EdgeHighlightMode {
		SELECTED_SOURCE_HIGHLIGHT, WEIGHT_SIGN_HIGHLIGHT
	};

	private Frame _frame;
	private InteractionsPanel _panel;
	private Point _p = null;
	private Module _is = null;
	private CanvasPopupMenuListener pml = new CanvasPopupMenuListener();
	private JMenuItem mAdd;
	private JMenuItem mRemoveExpanded;
	private JMenuItem mSelectHighlighted;
	private JMenuItem mClearEdgeHighlight;

	private JMenu mHightlightColors;
	private JMenu mHightlightNodes;
	private JMenu mHightlightEdges;

	private JMenu mSetAsNodeProperty;
	private Action mHighlightEdgeWeights;

	/**
	 * Current highlight color handed to the interactor color handler; it starts equal to _cols[0],
	 * matching the radio item preselected in updateNodeColors.
	 */
	Color _hightlightColor = new Color(255, 255, 150);
	String _lastHighlighted = null;

	/**
	 * Palette that the highlight color cycles through; _colActions is a parallel array, and
	 * _curCol is the index of the active entry.
	 */
	public static Color[] _cols = { new Color(255, 255, 150),
			new Color(255, 200, 255), new Color(200, 255, 255),
			new Color(255, 255, 220) };
	HighlightColorAction[] _colActions = new HighlightColorAction[_cols.length];
	int _curCol = 0;

	public InteractionCanvasPopupMenu(Frame frame, Module is,
			InteractionsPanel panel) {
		_frame = frame;
		_panel = panel;
		_is = is;
		initComponents();
	}

	/**
	 * The ButtonGroup keeps exactly one color radio item selected; item 0 is preselected so the
	 * menu agrees with the initial _curCol of 0.
	 */
	private void updateNodeColors() {
		ButtonGroup highlightColorGroups = new ButtonGroup();
		mHightlightColors = new JMenu("Select highlight color:");
		for (int k = 0; k < _cols.length; k++) {
			JRadioButtonMenuItem highlightItem = new JRadioButtonMenuItem();
			_colActions[k] = new HighlightColorAction("Color" + k, _cols[k],
					highlightItem, k);
			highlightItem.setAction(_colActions[k]);
			if (k == 0)
				highlightItem.setSelected(true);
			mHightlightColors.add(highlightItem);
			highlightColorGroups.add(highlightItem);
		}
	}

	/**
	 * Called on every adjustForPoint because properties can be added between menu openings;
	 * removeAll first keeps old entries from piling up. Each label shows the property's node
	 * count, e.g. a property on 12 nodes reads "name (12)".
	 */
	private void updateNodeProperties() {
		// add all node property options
		mHightlightNodes.removeAll();
		mHightlightNodes.add(new JMenuItem(new HighlightNodesAction("Clear", null)));
		mHightlightNodes.addSeparator();
		Iterator i = _is.getNodePropertyNames().iterator();
		while (i.hasNext()) {
			String name = (String) i.next();
			JMenuItem highlightItem = new JMenuItem(new HighlightNodesAction(
					name + " (" + _is.getNodesWithProperty(name).size() + ")",
					name));
			mHightlightNodes.add(highlightItem);
		}
	}

	/**
	 * Items appear in the order they are added. The advanced-mode items and their fields stay null
	 * in other modes, and adjustForPoint checks for null before touching them.
	 */
	private void initComponents() {
		mAdd = new JMenuItem("Add Interactor...");
		mAdd.addActionListener(pml);
		add(mAdd);

		// Expanded interactions
		if (MatisseMode.isAdvanced()) {
			mRemoveExpanded = new JMenuItem("Remove Expanded Interactions");
			mRemoveExpanded.addActionListener(pml);
			add(mRemoveExpanded);
		}

		// Select highlighted nodes
		mSelectHighlighted = new JMenuItem(new SelectHighlightedAction());
		add(mSelectHighlighted);

		// Clear highlighting option
		mClearEdgeHighlight = new JMenuItem(new ClearEdgeHighlight());
		add(mClearEdgeHighlight);

		// Select colors submenu
		updateNodeColors();
		add(mHightlightColors);

		// Select nodes-highlight submenu
		mHightlightNodes = new JMenu("Highlight nodes:");
		add(mHightlightNodes);
		// Placeholder entries only; updateNodeProperties rebuilds this submenu each time the menu
		// is adjusted.
		JMenuItem highlightClear = new JMenuItem(
				new HighlightNodesAction("Clear", null));
		mHightlightNodes.add(highlightClear);
		mHightlightNodes.addSeparator();

		// Edges highlight options
		if (MatisseMode.isAdvanced()) {
			mHightlightEdges = new JMenu("Highlight edges:");
			add(mHightlightEdges);
			mHightlightEdges.add(new JMenuItem(new HighlightEdgesAction(
					"Selected source", EdgeHighlightMode.SELECTED_SOURCE_HIGHLIGHT)));
			// Kept in a field so adjustForPoint can enable weight-sign coloring only when the
			// handler has pair weights.
			mHighlightEdgeWeights = new HighlightEdgesAction("Weight sign",
					EdgeHighlightMode.WEIGHT_SIGN_HIGHLIGHT);
			mHightlightEdges.add(new JMenuItem(mHighlightEdgeWeights));
		}

		// Set as node property submenu
		mSetAsNodeProperty = new JMenu("Set as node attribute:");
		add(mSetAsNodeProperty);
		mSetAsNodeProperty
				.add(new JMenuItem(new SetAsNodePropertyAction(
						"Active function", ActiveMode.ACTIVE_FUNCTION)));
		if (MatisseMode.isAdvanced()) {
			mSetAsNodeProperty.add(new JMenuItem(new SetAsNodePropertyAction(
					"Active TF", ActiveMode.ACTIVE_TF)));
		}
		mSetAsNodeProperty.add(new JMenuItem(new SetAsNodePropertyAction(
				"Active annotation", ActiveMode.ACTIVE_ANNOTATION)));
		mSetAsNodeProperty.add(new JMenuItem(new SetAsNodePropertyAction(
				"Highlighted nodes", ActiveMode.HIGHLIGHTED)));
		add(mSetAsNodeProperty);
	}

	/**
	 * Stores the click point, refreshes the property list, and enables "Remove Expanded
	 * Interactions" only when the module has expanded interactors.
	 */
	public void adjustForPoint(Point p) {
		_p = p;
		updateNodeProperties();
		if (mRemoveExpanded != null)
			mRemoveExpanded.setEnabled(_is.sizeExpandedInteractors() != 0);

		if (mHighlightEdgeWeights != null) {
			mHighlightEdgeWeights
					.setEnabled(((ExtendedInteractionColorHandler) _panel
							.getInteractionColorHandler()).hasWeights());
		}
		if (mHightlightEdges != null)
			mHightlightEdges.repaint();
	}

	private class CanvasPopupMenuListener implements ItemListener,
			ActionListener {
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			// Items are matched by identity. mRemoveExpanded is null outside advanced mode, so
			// that branch is then never taken.
			if (source == mAdd) {
				InteractorAdditionDialog iad = new InteractorAdditionDialog(
						_frame, _is.getInteractionMap());
				iad.showDialog(_is.getNodes());
				Interactor selected = iad.getSelectedInteractor();
				// Returning on a null selection leaves the module untouched when no interactor was
				// picked in the dialog.
				if (selected == null)
					return;
				_is.addNode(selected);
			} else if (source == mRemoveExpanded) {
				_is.removeExpandedInteractions();
			}
		}

		public void itemStateChanged(ItemEvent arg0) {
		}
	}

	private class SelectHighlightedAction extends AbstractAction {
		public SelectHighlightedAction() {
			super("Select highlighted nodes");
		}

		public void actionPerformed(ActionEvent e) {
			// Nothing happens until a highlight action has run. After "Clear", _lastHighlighted is
			// "-", so this selects the nodes carrying the property "-".
			if (_lastHighlighted != null)
				_panel.setSelectedNodes(_is
						.getNodesWithProperty(_lastHighlighted));
		}
	}

	private class ClearEdgeHighlight extends AbstractAction {
		public ClearEdgeHighlight() {
			super("Clear highlighting");
		}

		public void actionPerformed(ActionEvent e) {
			// Clears both the active interaction sources, which ExtendedInteractionColorHandler
			// paints red, and the node highlight colors.
			_is.clearActiveInteractionSources();
			_is.clearHighlightColors();
		}
	}

	private class HighlightColorAction extends AbstractAction {
		private Color _color = null;
		private JRadioButtonMenuItem item = null;
		private int _ind = 0;

		public HighlightColorAction(String name, Color color,
				JRadioButtonMenuItem item, int ind) {
			super(name);
			_color = color;
			_ind = ind;
			this.item = item;
		}

		public void actionPerformed(ActionEvent e) {
			setColorActive();
		}

		/**
		 * Used both when the user clicks a color and when HighlightNodesAction rotates, so the
		 * radio selection, _hightlightColor and _curCol always move together.
		 */
		public void setColorActive() {
			item.setSelected(true);
			_hightlightColor = _color;
			_curCol = _ind;
		}
	}

	private class HighlightNodesAction extends AbstractAction {
		/**
		 * A null or "None" property leaves "-", so the "Clear" entries highlight the property "-".
		 */
		private String _property = "-";

		public HighlightNodesAction(String header, String property) {
			super(header);
			if (property != null && !property.equals("None"))
				_property = property;
		}

		public void actionPerformed(ActionEvent e) {
			// The highlight is applied only for that handler type, but _lastHighlighted and the
			// color rotation are updated either way.
			if (_panel.getInteractorColorHandler() instanceof ExtendedInteractorColorHandler)
				((ExtendedInteractorColorHandler) _panel
						.getInteractorColorHandler()).setHighlightedProperty(
						_property, _hightlightColor);

			_lastHighlighted = _property;
			// rotate color
			if (_curCol == _cols.length - 1)
				_curCol = 0;
			else
				_curCol++;

			_colActions[_curCol].setColorActive();

			_panel.repaint();
		}
	}

	private class HighlightEdgesAction extends AbstractAction {
		private EdgeHighlightMode _mode = EdgeHighlightMode.SELECTED_SOURCE_HIGHLIGHT;

		public HighlightEdgesAction(String header, EdgeHighlightMode mode) {
			super(header);
			_mode = mode;
		}

		@Override
		public boolean isEnabled() {
			return super.isEnabled();
		}

		public void actionPerformed(ActionEvent e) {
			// With pair-weight coloring off, getColor falls back to user-data colors and active
			// sources. With it on, positive weights draw blue, negative red, and zero weights fall
			// through.
			if (_mode == EdgeHighlightMode.SELECTED_SOURCE_HIGHLIGHT) {
				((ExtendedInteractionColorHandler) _panel
						.getInteractionColorHandler())
						.setPairWeightColoring(false);
			} else if (_mode == EdgeHighlightMode.WEIGHT_SIGN_HIGHLIGHT) {
				((ExtendedInteractionColorHandler) _panel
						.getInteractionColorHandler())
						.setPairWeightColoring(true);
			}

			_panel.repaint();
		}
	}

	private class SetAsNodePropertyAction extends AbstractAction {
		private ActiveMode _mode = ActiveMode.ACTIVE_FUNCTION;

		public SetAsNodePropertyAction(String header, ActiveMode mode) {
			super(header);
			_mode = mode;
		}

		/**
		 * Always true, so these items stay clickable whatever setEnabled was called with.
		 */
		@Override
		public boolean isEnabled() {
			return true;
		}

		public void actionPerformed(ActionEvent e) {
			// Each enrichment mode does nothing when the module has no active item of that kind;
			// otherwise the matching enrichment type's nodes receive it as a property.
			switch (_mode) {
			case ACTIVE_FUNCTION:
				String func = _is.getActiveFunction();
				if (func == null)
					return;
				_is.setNodeProperty(_is
						.getActivelyEnrichedNodes(Module.EnrichmentType.TANGO), func);
				break;
			case ACTIVE_TF:
				String tf = _is.getActiveTF();
				if (tf == null)
					return;
				_is.setNodeProperty(_is
						.getActivelyEnrichedNodes(Module.EnrichmentType.PRIMA), tf);
				break;
			case ACTIVE_ANNOTATION:
				String annot = _is.getActiveAnnotation();
				if (annot == null)
					return;
				_is.setNodeProperty(_is
						.getActivelyEnrichedNodes(Module.EnrichmentType.ANNOTATION),
						annot);
				break;
			case HIGHLIGHTED:
				// "Highlighted" is offered as the default name, and a null answer cancels.
				InputStringDialog isd = new InputStringDialog(_frame,
						"Property name", "Select property name", "Highlighted");
				isd.setVisible(true);
				String selected = isd.getSelected();
				if (selected == null)
					return;

				Set<Interactor> toset = new HashSet<Interactor>();
				Collection<Object> hlNodes = (Collection<Object>) _panel
						.getInteractionPerspectiveView().getSelectedNodes();
				// Only Node entries of the selection are used; the HashSet drops any interactor
				// that appears twice.
				for (Object obj : hlNodes) {
					if (obj instanceof Node)
						toset.add((Interactor) ((Node) obj).getUserData());
				}
				System.out.println("Setting property for " + toset.size()
						+ " nodes");
				_is.setNodeProperty(toset, selected);

				break;
			default:
				break;
			}
		}
	}
}
