package edu.mitetix.compbio.interaction.view;

import edu.mitetix.compbio.annot.go.GoNamespace;
import edu.mitetix.compbio.interaction.analyzer.ActionsHandler;
import edu.mitetix.compbio.interaction.analyzer.ActionsHandler.AvailabilityFlag;
import edu.mitetix.compbio.interaction.analyzer.MatisseMode;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.operation.expression.CalculateCorrelationSignificance;
import edu.mitetix.compbio.stat.MultipleTestingCorrection;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JRadioButtonMenuItem;

/**
 * Main window menu bar. The option submenus are emptied and rebuilt from the current
 * SubsetAnalyzer state by the refresh methods.
 */
class MainMenuBar extends JMenuBar {
	
	SubsetAnalyzer _applic;
	
	private JMenu	mFile, mNetwork, mExpress, mModuleSet, mModule,
	mAttributes, mAnnotation, mWeights, mLayout, mExternal,
	mCompareModuleSets, mPositions, mHelp;
	
	private JMenu dataOpts;
	private JMenu netOpts;
	private JMenu dbsOpts;
	private JMenu bgsOpts;
	private JMenu pvalOpts;
	private JMenu weightsOpts;

	private ActionsHandler _ah;
	
	public MainMenuBar(SubsetAnalyzer applic) {
		super();
		if(true) throw new Error("Unresolved compilation problems: \n" +
		"\tThe method getStartAutoLayout() from the type ActionsHandler refers to the missing type StartAutoLayout\n" +
		"\tThe method getStopAutoLayout() from the type ActionsHandler refers to the missing type StopAutoLayout\n" +
		"\tThe method getLayoutAlignTop() from the type ActionsHandler refers to the missing type LayoutAlign\n" +
		"\tThe method getLayoutAlignBottom() from the type ActionsHandler refers to the missing type LayoutAlign\n" +
		"\tThe method getLayoutAlignLeft() from the type ActionsHandler refers to the missing type LayoutAlign\n" +
		"\tThe method getLayoutAlignRight() from the type ActionsHandler refers to the missing type LayoutAlign\n" +
		"\tThe method getLayoutDistributeVertically() from the type ActionsHandler refers to the missing type LayoutDistribute\n" +
		"\tThe method getLayoutDistributeHorizontally() from the type ActionsHandler refers to the missing type LayoutDistribute\n" +
		"");
	}
	
	/**
	 * Re-adds the top-level menus in a fixed order. The advanced menus sit between Annotation and
	 * Layout only when MatisseMode.isAdvanced(). revalidate and repaint are needed because the
	 * bar's children change after it is shown.
	 */
	private void relayMenus() {
		removeAll();
		add(mFile);
		add(mNetwork);
		add(mExpress);
		add(mModuleSet);
		add(mModule);
		add(mAnnotation);
		if (MatisseMode.isAdvanced()) {
			add(mAttributes);
			add(mWeights);
			add(mExternal);
			add(mCompareModuleSets);
			add(mPositions);
		}
		add(mLayout);
		add(mHelp);
		revalidate();
		repaint();
	}
	
	/**
	 * The header action does nothing when performed. It only gives the submenu its label and icon,
	 * and registers it with ActionsHandler under the given availability flags.
	 */
	private JMenu buildArraySubmenu(JMenu parent, Action[] actions, String str, ImageIcon icon, AvailabilityFlag[] flags) {
		
		JMenu newMenu = new JMenu(_ah.addAction(new AbstractAction(str, icon){
			public void actionPerformed(ActionEvent e) {
			}
		}, flags ));
		for(int k=0;k<actions.length;++k) {
			newMenu.add(actions[k]);
		}
		parent.add(newMenu);
		return newMenu;
	}
	
	public void manageInteractionsFrame(InteractionsFrame frame) {
	}
	
	public void unmanageInteractionsFrame(InteractionsFrame frame) {
	}

	/**
	 * Correction choices share one ButtonGroup, so at most one is checked. No item is checked when
	 * the menu is built.
	 */
	private JMenu initCorrectOpts() {
		JMenu correctOpts = new JMenu(_ah.addAction(new AbstractAction("Multiple testing correction", _ah.getResetImage()){
			public void actionPerformed(ActionEvent e) {				
			}
			
		},new AvailabilityFlag[]{
				AvailabilityFlag.ANNOTATIONS_AVAILABLE
		}));
		// GROUP
		ButtonGroup correctGroup = new ButtonGroup();
		MultipleTestingCorrectionItem noItem =  new MultipleTestingCorrectionItem(_applic, MultipleTestingCorrection.NO_CORRECTION);
		MultipleTestingCorrectionItem bonfItem =  new MultipleTestingCorrectionItem(_applic, MultipleTestingCorrection.BONFERRONI_CORRECTION);
		
		correctGroup.add(noItem);
		correctGroup.add(bonfItem);
		
		correctOpts.add(noItem);
		correctOpts.add(bonfItem);
		
		return correctOpts;
	}
	
	private JMenu initGoOpts() {
		JMenu goOpts = new JMenu(_ah.addAction(new AbstractAction("Switch GO ontology", _ah.getResetImage()){
			public void actionPerformed(ActionEvent e) {			
			}
			
		},new AvailabilityFlag[]{
				AvailabilityFlag.ONTOLOGY_AVAILABLE
		}));
		// GROUP
		ButtonGroup goGroup = new ButtonGroup();
		GONamespaceSelectionItem bpItem = new GONamespaceSelectionItem(_applic,GoNamespace.BIOLOGICAL_PROCESS);
		GONamespaceSelectionItem mfItem = new GONamespaceSelectionItem(_applic,GoNamespace.MOLECULAR_FUNCTION);
		GONamespaceSelectionItem ccItem = new GONamespaceSelectionItem(_applic,GoNamespace.CELLULAR_COMPONENT);
		
		goGroup.add(bpItem);
		goGroup.add(mfItem);
		goGroup.add(ccItem);
		
		goOpts.add(bpItem);
		goOpts.add(mfItem);
		goOpts.add(ccItem);
		
		// setSelected only checks the item and does not fire its action, so setGoNamespace is not
		// called here.
		bpItem.setSelected(true);
		
		return goOpts;
	}

	/**
	 * Offers a fixed list of thresholds. An item is checked only when the current threshold equals
	 * it exactly as a float, so any other threshold leaves none checked.
	 */
	public void refreshPValOpts() {
		pvalOpts.removeAll();
		
		ButtonGroup pvalGroup = new ButtonGroup();		
		
		float[] pvals ={0.001f, 0.01f, 0.05f, 0.1f, 0.5f, 1};
		for(int k=0;k<pvals.length;++k) {
			// The anonymous action needs a final copy of the loop value.
			final float pval = pvals[k];
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(new AbstractAction(String.valueOf(pval)) {
				public void actionPerformed(ActionEvent e) {
					// Sets the threshold only when it differs from the current one.
					if (_applic.getAnnotationDBs().getPValueThreshold() != pval) 
					_applic.getAnnotationDBs().setPValueThreshold(pval);
				}
			});
			
			if(_applic.getAnnotationDBs()!=null &&_applic.getAnnotationDBs().getPValueThreshold() == pval)
				item.setSelected(true);
			pvalOpts.add(item);
			pvalGroup.add(item);
		}
	}

	/**
	 * Each label shows the set name and its size, for example "title (250)". Choosing an item
	 * switches the active set only if it is not already active.
	 */
	public void refreshBGSetOpts() {
		bgsOpts.removeAll();

		ButtonGroup bgGroup = new ButtonGroup();
		Iterator i = _applic.getAvailableBGSets().keySet().iterator();
		while(i.hasNext()) {
			final String title = (String)i.next();
			final Collection bgSet = (Collection)_applic.getAvailableBGSets().get(title);
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(new AbstractAction(title+" ("+bgSet.size()+")") {
				public void actionPerformed(ActionEvent e) 
				{
					if (!_applic.getActiveBGSetName().equals(title))
						_applic.setActiveBGSetName(title);
				}
			});
			if (title.equals(_applic.getActiveBGSetName()))
				item.setSelected(true);
			bgsOpts.add(item);
			bgGroup.add(item);
		}
	}
	
	public void refreshDataOpts() {
		dataOpts.removeAll();

		ButtonGroup dataGroup = new ButtonGroup();
		Iterator<String> i = _applic.getMatrixDatas().keySet().iterator();
		while(i.hasNext()) {
			final String title = i.next();
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(new AbstractAction(title) {
				public void actionPerformed(ActionEvent e) 
				{
					// The active data may be null, so it is checked before calling equals.
					if ((_applic.getMainWindow().getActiveData() ==null) ||(! _applic.getMainWindow().getActiveData().equals(title))) {
						_applic.getMainWindow().setActiveMatrixData(title);
					}
				}
			});
			// The checked item follows the main matrix data's name, which may be null.
			if (_applic.getMainMatrixData()!=null && title.equals(_applic.getMainMatrixData().getName()))
				item.setSelected(true);
			dataOpts.add(item);
			dataGroup.add(item);
		}
	}
	

	/**
	 * One radio item per interaction map. The item whose name matches the active map is checked.
	 */
	public void refreshNetworkOpts() {
		netOpts.removeAll();

		ButtonGroup netGroup = new ButtonGroup();
		Iterator<String> i = _applic.getInteractionMaps().keySet().iterator();
		while(i.hasNext()) {
			final String netName = i.next();
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(new AbstractAction(netName) {
				public void actionPerformed(ActionEvent e) 
				{
					if (!_applic.getInteractionMap().getName().equals(netName)) {
						_applic.setActiveInteractionMap(netName);
					}				}
			});
			if (netName.equals(_applic.getInteractionMap().getName()))
				item.setSelected(true);
			netOpts.add(item);
			netGroup.add(item);
		}
	}
	
	public void refreshWeightOpts() {
		weightsOpts.removeAll();

		// With no custom weights the submenu stays empty.
		if(_applic.getActiveCustomWeights() == null)
			return;
		ButtonGroup weightsGroup = new ButtonGroup();
		Iterator i = _applic.getActiveCustomWeights().getWeightsMap().keySet().iterator();
		while(i.hasNext()) {
			final String title = (String)i.next();
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(new AbstractAction(title) {
				public void actionPerformed(ActionEvent e) 
				{
					if (!_applic.getActiveCustomWeights().getActiveName().equals(title))
						_applic.getActiveCustomWeights().setActive(title);
				}
			});
			if (title.equals(_applic.getActiveCustomWeights().getActiveName()))
				item.setSelected(true);
			weightsOpts.add(item);
			weightsGroup.add(item);
		}
	}

	/**
	 * Item k uses the DBs' own selection action for index k, and the item at getActiveID() is
	 * checked. With no DBs the submenu stays empty.
	 */
	public void refreshAnnotationDBs() {
		dbsOpts.removeAll();

		ButtonGroup group = new ButtonGroup();
		if(_applic.getAnnotationDBs()!=null) {
			for(int k=0;k<_applic.getAnnotationDBs().size();++k) {
				JRadioButtonMenuItem item = new JRadioButtonMenuItem(_applic.getAnnotationDBs().getSelectionAction(k));
				if(k == _applic.getAnnotationDBs().getActiveID())
					item.setSelected(true);
				dbsOpts.add(item);
				group.add(item);
			}
		}
	}
	
	private class MultipleTestingCorrectionItem extends JRadioButtonMenuItem {
		public MultipleTestingCorrectionItem(SubsetAnalyzer applic,MultipleTestingCorrection correction) {
			super(new AbstractAction(correction.toString()) {
				public void actionPerformed(ActionEvent e)
				{
					if (_applic.getAnnotationDBs().getMultipleTestingCorrection() != correction)
					_applic.getAnnotationDBs().setMultipleTestingCorrection(correction);				}
			});
		}
	}
	
	private class GONamespaceSelectionItem extends JRadioButtonMenuItem {
		public GONamespaceSelectionItem(SubsetAnalyzer applic,GoNamespace namespace) {
			super(new AbstractAction(namespace.toString()) {
				public void actionPerformed(ActionEvent e)
				{
					applic.setGoNamespace(namespace);
				}
			});
		}
	}
	
	/**
	 * Applies the same iteration count to every CalculateCorrelationSignificance it was given. The
	 * label is the count, and the constructor always replaces the 1000 default.
	 */
	private class IterationCountMenuItem extends AbstractAction {

		private int _count = 1000;
		private CalculateCorrelationSignificance[] _action = null;

		public IterationCountMenuItem(CalculateCorrelationSignificance[] action,
				int count) {
			super(String.valueOf(count));
			_count = count;
			_action = action;
		}

		public void actionPerformed(ActionEvent arg0) {

			for (int k = 0; k < _action.length; ++k)
				_action[k].setIterationCount(_count);
		}
	}
}
