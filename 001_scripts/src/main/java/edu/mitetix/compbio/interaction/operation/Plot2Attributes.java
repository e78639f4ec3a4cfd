/*
 * Plots two numeric module attributes of the active module set against each other. actionPerformed
 * asks for exactly two attribute names and stores them in _props. A worker thread then reads that
 * list, keeps one point per module that has a usable number for both attributes, shows the points
 * in a ScatterPlot and writes them to a text file. The progress dialog is opened on the calling
 * thread after the worker starts, and the worker closes it when it finishes.
 */
package edu.mitetix.compbio.interaction.operation;

import edu.mitetix.compbio.gui.display.ScatterPlot;
import edu.mitetix.compbio.interaction.Module;
import edu.mitetix.compbio.interaction.ModuleSet;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.interaction.view.dialog.PropertySelectionDialog;

import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class Plot2Attributes extends AbstractAction {
	SubsetAnalyzer _applic;

	AbstractList _props = null;

	public Plot2Attributes(SubsetAnalyzer sa, ImageIcon icon) {
		super("Plot two module attributes", icon);
		_applic = sa;
		super.putValue("ShortDescription",
				"Plos the joint distribution of two module attributes");
	}

	/**
	 * Shows the attribute properties dialog
	 */
	public void actionPerformed(ActionEvent event) {
		Collection<String> props = _applic.getActiveModuleSet()
				.getExtendedSupportedAttribs();
		if (props.isEmpty()) {
			JOptionPane.showMessageDialog(_applic.getMainWindow(),
					"The module set does not contains module attributes");
			return;
		}
		PropertySelectionDialog psd = new PropertySelectionDialog(_applic
				.getMainWindow(), props);
		psd.setVisible(true);
		if (psd.getSelected() == null)
			return;
		_props = psd.getSelected();
		// Exactly two names are needed because the first and second selected names become the two
		// plotted coordinates; a selection of one or three shows a message and plots nothing.
		if (_props.size() != 2) {
			JOptionPane.showMessageDialog(_applic.getMainWindow(),
					"You need to selected 2 attributes!");
			return;
		}
		Thread thread = new MyOperation();
		thread.start();
		_applic.getMainWindow().showProgressDialog("Preparing plot...");
	}

	private class MyOperation extends Thread {
		public void run() {
			ModuleSet moduleSet = _applic.getActiveModuleSet();
			String firstAttrib = (String) _props.get(0);
			String secondAttrib = (String) _props.get(1);
			// A module becomes a point only if proper[i] is set. The first, second and names
			// arrays are indexed for every module, so a skipped module can leave NaN or a first
			// value behind, and the compaction below discards it.
			boolean[] proper = new boolean[moduleSet.size()];
			float[] first = new float[moduleSet.size()];
			float[] second = new float[moduleSet.size()];
			Arrays.fill(first, Float.NaN);
			Arrays.fill(second, Float.NaN);
			Arrays.fill(proper, false);
			String[] names = new String[moduleSet.size()];
			int goodPoints = 0;
			for (int i = 0; i < moduleSet.size(); i++) {
				Module module = moduleSet.getSubset(i);

				names[i] = module.getTitle();

				if (module.getAttribute(firstAttrib) == null
						|| !(module.getAttribute(firstAttrib) instanceof Number))
					continue;
				first[i] = ((Number) module.getAttribute(firstAttrib))
						.floatValue();
				if (Float.isNaN(first[i]))
					continue;

				// A second name starting with the nine characters "Property:" is not read as an
				// attribute. The rest of the name is a node property, and the value is the count
				// of the module's nodes that have it: "Property:kinase" with 4 matching nodes
				// gives 4. The first name never gets this treatment.
				if (secondAttrib.length() > 9
						&& secondAttrib.substring(0, 9).equals("Property:"))
						second[i] = module.getNodesWithProperty(
							secondAttrib.substring(9)).size();
				else if (module.getAttribute(secondAttrib) != null
						&& module.getAttribute(secondAttrib) instanceof Number)
					second[i] = ((Number) module.getAttribute(secondAttrib))
							.floatValue();
				else
					continue;

				if (Float.isNaN(second[i]))
					continue;
				proper[i] = true;
				goodPoints++;
			}

			// Copies only the accepted points and keeps module order. With 5 modules where modules
			// 1 and 3 were skipped, goodPoints is 3 and indices 0, 2 and 4 land in slots 0, 1 and
			// 2.
			float[] firstProper = new float[goodPoints];
			float[] secondProper = new float[goodPoints];
			String[] namesProper = new String[goodPoints];
			int count = 0;
			for (int i = 0; i < moduleSet.size(); i++) {
				if (proper[i]) {
					firstProper[count] = first[i];
					secondProper[count] = second[i];
					namesProper[count] = names[i];
					count++;
				}
			}
			
			ScatterPlot plot = new ScatterPlot(
			        _applic.getMainWindow(),
			        firstProper,
			        secondProper,
			        namesProper,
			        "Two attributes plot",
			        firstAttrib,
			        secondAttrib);
            
			// The file name is relative, so the file lands in the working directory and is
			// overwritten on each plot.
			writePlot("scatterPlot.txt", firstProper, secondProper, namesProper, firstAttrib, secondAttrib);
            
			plot.setVisible(true);
			_applic.getMainWindow().hideProgressDialog();
		}
		
		// Writes the plotted points as tab-separated text
		public void writePlot(String filename, float[] pvals1, float[] pvals2, String[] funcs, String name1, String name2) {
            
            try {
                BufferedWriter bw;
                bw = new BufferedWriter(new FileWriter(filename));
                
                // A header row comes first, then one tab-separated row per point: the module
                // title, the first value and the second value.
                bw.write("Attribute\t" + name1 + "\t" + name2 +"\n");
                
                for (int k = 0; k < funcs.length; k++) {
                    bw.write(funcs[k] + "\t" + pvals1[k] + "\t" + pvals2[k] + "\n");
                }
                bw.close();                
            }
            
            catch(IOException exp) {
                System.err.println("Error writing plot");
                exp.printStackTrace();
            }
            
        }

	}
}
