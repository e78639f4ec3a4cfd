/*
 * Lists a graph's connected components in a scrollable JList, ordered by size through
 * VecCalc.sortWithRanks and labelled by up to three node names. The constructor builds the list
 * once. _links keeps each component Set at the same index as its title, so getSelectedComponent
 * and setSelectedData map list rows to components through it.
 */
package edu.mitetix.compbio.gui.graph;

import edu.mitetix.compbio.graph.GraphUtilities;
import edu.mitetix.compbio.math.VecCalc;
import edu.mitetix.compbio.med.graph.Graph;
import edu.mitetix.compbio.med.graph.Node;

import java.awt.Dimension;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EtchedBorder;

/**
 * A GUI for selecting between connected components in a graph.
 *
 */
public class ConnectedComponentSelectionPanel extends JPanel {

	private DefaultListModel _listModel;
	private JList _lstComps;
	private Graph _graph;
	private ArrayList _links;
	
	public ConnectedComponentSelectionPanel(Graph graph) {
		super();
		_graph = graph;
		initComponents();
	}

	public void setSelectedData(Object data) {
		if (data == null)
			return;
		// Scans every node of every component and selects the row of the first component with a
		// node whose user data equals data; with no match the selection stays unchanged.
		for (int k=0;k<_links.size();k++) {
			Set comp = (Set) _links.get(k);
			for (Iterator i = comp.iterator(); i.hasNext();) {
				Node n = (Node) i.next();
				if (n.getUserData().equals(data)) {
					_lstComps.setSelectedIndex(k);
					return;
				}
			}
		}
	}

	private void initComponents() {
		_listModel = new DefaultListModel();
		_links = new ArrayList();
		AbstractList comps = GraphUtilities.getConnectedComponents(_graph);
		comps = orderBySize(comps);
		for (Iterator i = comps.iterator(); i.hasNext();) {
			Set comp = (Set) i.next();
			String title = generateTitle(comp);
			_listModel.addElement(title);
			_links.add(comp);	
		}
		_lstComps = new JList(_listModel);
		_lstComps.setBorder(new EtchedBorder(2));
		_lstComps.setAutoscrolls(true);
		_lstComps.setVisibleRowCount(10);
		// Preselecting row 0 lets getSelectedComponent return a component at once whenever the
		// graph has any.
		if (!_links.isEmpty())
			_lstComps.setSelectedIndex(0);
		this.add(new JScrollPane(_lstComps));
	}


	public Dimension getPreferredSize() {
		if (_lstComps != null) return _lstComps.getPreferredSize();
		return new Dimension(100,100);
	}
	
	private String generateTitle(Set comp) {
		if (comp.size() == 0) return "Empty component";
		StringBuffer out = new StringBuffer();
		Iterator i = comp.iterator();
		int count = 0;
		while (i.hasNext()) {
			Node n = (Node) i.next();
			if (out.length() > 0) out.append(',');
			out.append(n.getName());
			// count is tested before it is incremented, so the loop stops after the third name:
			// five nodes a..e give "a,b,c + 2 nodes".
			if (count++ > 1) break;
		}
		if (comp.size() > 3) {
			out.append(" + ");
			out.append(comp.size()-3);
			out.append(" nodes");
		}
		return out.toString();
	}

	public Set getSelectedComponent() {
		// Null means no row is selected, as when the graph has no components.
		if (_lstComps.getSelectedIndex() == -1) return null;
		return (Set) _links.get(_lstComps.getSelectedIndex());
	}

	private AbstractList orderBySize(AbstractList comps) {
		float[] sizes = new float[comps.size()];
		for (int k=comps.size()-1;k>=0;k--) {
			Set comp = (Set) comps.get(k);
			sizes[k] = (float) comp.size();
		}
		// order[k] indexes into comps; the output list is filled by walking order from its last
		// entry back to its first.
		int[] order = VecCalc.sortWithRanks(sizes);
		ArrayList outList = new ArrayList();
		for (int k=comps.size()-1;k>=0;k--)
			outList.add(comps.get(order[k]));
		return outList;
	}
}
