/*
 * Swing action that reads per-edge confidence values from a tab-delimited file into the active
 * network on a background thread, while the main window shows a progress dialog. Every edge is
 * first reset to 0. Each line then names two interactors and a value, and lines whose nodes or
 * edge are not in the network are skipped. On success the map is flagged as having confidences and
 * the number of assigned edges is reported.
 */
package edu.mitetix.compbio.interaction.operation.network;

import edu.mitetix.compbio.interaction.Interaction;
import edu.mitetix.compbio.interaction.InteractionMap;
import edu.mitetix.compbio.interaction.Interactor;
import edu.mitetix.compbio.interaction.analyzer.AnalyzerSettings;
import edu.mitetix.compbio.interaction.analyzer.SubsetAnalyzer;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.ProgressManager;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class LoadInteractionConfidences extends AbstractAction
	{
	private SubsetAnalyzer _applic;
	private ProgressManager _progMan = new ProgressManager(false);
	
	public LoadInteractionConfidences(SubsetAnalyzer sa,ImageIcon icon) {
		super("Load interaction confidences", icon);
		_applic = sa;
		super.putValue("ShortDescription","Loads a tab-delimited file containing confidence values for interactions");
	}
	
	public void actionPerformed(ActionEvent arg0)
	{
	// The thread starts before the progress dialog is shown. The cancel, read-error and success
	// paths in run each hide the dialog again.
	Thread thread = new MyOperation();
	thread.start();
	
	_applic.getMainWindow().showProgressDialog("Loading confidences...",_progMan);
	}

	
	private class MyOperation extends Thread
		{
		public void run()
			{
			final String filename = SubsetAnalyzer.getFilename(OutputUtilities.OperationType.LOAD,
					_applic.getMainWindow(),
					_applic.getSettings(), AnalyzerSettings.OUTPUT_FOLDER,
					"confidence.txt","Tab-delimited file",
					new String[]{"txt"});
			if (filename == null)
				{
				_applic.getMainWindow().hideProgressDialog();
				return;
				}
			
			InteractionMap im = _applic.getInteractionMap();
			
			// Resetting first means edges absent from the file end with confidence 0 rather than
			// keeping older values.
			for (Interaction e:im.getEdges())
				e.setConfidence(0.0f);
			
			// read the file
			int assigned = 0;
			BufferedReader br = null;
			try
				{
				br = OutputUtilities.openInput(filename);
				String line = br.readLine();
				while (line!=null)
					{
					// Expects at least three tab-separated columns: first interactor, second
					// interactor, confidence. A shorter line throws inside the try and aborts the
					// whole load.
					String[] toks = line.split("\t");
					
					Interactor n1 = im.getInteractor(toks[0]);
					Interactor n2 = im.getInteractor(toks[1]);
					if (n1 == null || n2 == null)
						{
						line = br.readLine();
						continue;
						}
					
					Interaction e = im.getInteraction(n1, n2);
					if (e == null)
						{
						line = br.readLine();
						continue;
						}
					
					// A non-numeric value throws NumberFormatException, caught below. Edges
					// already set keep their new values, but the map is not flagged as having
					// confidences.
					float conf = Float.parseFloat(toks[2]);
					
					e.setConfidence(conf);
					
					// Counts applied lines, not distinct edges: a pair listed twice adds 2 to the
					// count, and its last value wins.
					assigned++;
					
					line = br.readLine();
					}
				br.close();
				}
			catch (Exception exp)
				{
				// Closes the reader on failure; on success it is closed inside the try.
				OutputUtilities.closeQuietly(br);
				_applic.getMainWindow().hideProgressDialog();
				JOptionPane.showMessageDialog(_applic.getMainWindow(),
						"Error loading file: "+exp.getMessage());
				exp.printStackTrace();
				return;
				}
			
			im.setConfidenceAvailable(true);
			
			_applic.getMainWindow().hideProgressDialog();
			JOptionPane.showMessageDialog(_applic.getMainWindow(),
					"Assigned confidence to "+assigned+" out of "+im.sizeInteractions()+" interactions");
			}
		}
	}
