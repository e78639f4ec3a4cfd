/*
 * Builds the window that shows promoters and their binding sites in a TFBSPanel, with a position
 * ruler above, gene names on the left and the panel's right-hand view beside them. Each
 * constructor first gets promoters, either read from files or passed in, then calls createFrame to
 * build the toolbar, panel, scroll pane and split pane. After that it sets up the panel's color
 * scale, packs the frame and shows it. The toolbar's zoom buttons call the panel directly. The
 * color button opens a ColorConfigDlg whose OK and Cancel buttons report back to this frame's
 * actionPerformed.
 */
package edu.mitetix.compbio.gui.display;

import edu.mitetix.compbio.ds.Promoter;
import edu.mitetix.compbio.ds.Sequence;
import edu.mitetix.compbio.gui.dialog.ColorSelectionBtn;
import edu.mitetix.compbio.gui.dialog.ControlGroupPanel;
import edu.mitetix.compbio.io.SeqFileReader;
import edu.mitetix.compbio.io.TFBSFileReader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;

public class PromoterViewFrame extends JFrame implements ActionListener 
{
	private TFBSPanel tfbsPanel;
	private RulerPanel ruler;
	private URL codeBaseLoc;
	private ColorConfigDlg colorDlg;

	/**
	 * These strings are the labels shown in the color dialog and also the keys that
	 * ColorConfigDlg.getColor matches exactly, so the trailing spaces are part of each key. Their
	 * order must match the order of the colors array built in showColorConfigDlg.
	 */
	private final String[] COLOR_DLG_TITLES = 
	{
		"Main view background    ", "Rulers background          ", "Color Scale background"
	};
	
	/**
	 * Loads promoters from promsFile. When seqsFile is also given, each promoter gets the part of
	 * its gene's sequence between inViewStart and inViewEnd, along with the start offset. If
	 * loading throws and no panel exists yet, an empty frame is built so the window still opens.
	 * When promsFile is null, createFrame is not called here.
	 */
	public PromoterViewFrame(String title, Vector promsFile, Vector seqsFile, int inViewStart, int inViewEnd, URL inCodeBaseLoc)
		throws HeadlessException 
	{
		super(title);
		
		// read data
		if (promsFile != null)
		{
			try
			{
				TFBSFileReader reader = new TFBSFileReader(promsFile);
				reader.loadData();
				Vector proms = reader.getPromoters(); 
				
				// add sequence, if needed
				if (seqsFile != null)
				{
					SeqFileReader seqsReader = new SeqFileReader(seqsFile);
					seqsReader.loadData();
					// The same start and end are used for every promoter, so all the attached
					// sequences cover one shared window of positions.
					int rangeStart = inViewStart;
					int rangeEnd = inViewEnd;
					
					int numOfProms = proms.size();
					for (int i=0;i<numOfProms;i++)
					{
						Promoter prom_i = (Promoter)proms.get(i);
						String geneId = prom_i.getGeneId();
						String seq = seqsReader.getSeqStr(geneId, rangeStart,
							rangeEnd);
						prom_i.setSeq(new Sequence(seq.toCharArray()), rangeStart);
					}
				}
				// No color table is passed here, so the panel uses its own colors.
				createFrame(proms, null, inCodeBaseLoc);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				System.err.println("Exception in loading data from files " + e);
				if (tfbsPanel == null)
				{
					createFrame(null, null, inCodeBaseLoc);
				}
			}
		}
		// Any exception from building the color scale is printed and not rethrown, so the frame is
		// still packed and shown.
		try
		{
			tfbsPanel.setCScaleTFBSs();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		
		pack();
		setVisible(true);
	}
	
	/**
	 * TFBSsNamesOrder is passed on to the panel's color scale; the other constructors call the
	 * version that takes no order.
	 */
	public PromoterViewFrame(String title, Vector proms, 
			Hashtable inColorsTable, String[] TFBSsNamesOrder, URL inCodeBaseLoc)
	{
		super(title);
		
		createFrame(proms,inColorsTable,inCodeBaseLoc);
		tfbsPanel.setCScaleTFBSs(TFBSsNamesOrder);
		
		pack();
		setVisible(true);
	}

	public PromoterViewFrame(String title, Vector proms, 
			Hashtable inColorsHash, URL inCodeBaseLoc)
	{
		super(title);
		
		createFrame(proms,inColorsHash,inCodeBaseLoc);
		try
		{
			tfbsPanel.setCScaleTFBSs();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		pack();
		setVisible(true);
	}
	
	public void setZeroPosLabel(String label)
	{
		tfbsPanel.setZeroPosLabel(label);
	}
	
	/**
	 * Sets up window behavior and builds every component of the frame. It stores inCodeBaseLoc
	 * before createToolBar runs, because the toolbar builds its image URLs from codeBaseLoc.
	 * Promoters are added one by one; an exception part way through is printed, and the promoters
	 * added before it stay in the panel.
	 */
	private void createFrame(Vector proms, Hashtable inColorsHash, URL inCodeBaseLoc)
	{
		addWindowListener (
			new WindowAdapter()
			{
				public void windowClosing (WindowEvent e)
				{
					// Closing disposes only this window, so other windows of the application stay
					// open.
					e.getWindow().dispose();
				}

				public void windowOpened (WindowEvent e)
				{
					// The frame is maximized when it first opens, which overrides the size set by
					// pack.
					setExtendedState(MAXIMIZED_BOTH);
				}
			}
		);
		codeBaseLoc = inCodeBaseLoc;
		Container c = getContentPane();
		
		JToolBar tb = createToolBar();
	    c.add(tb,BorderLayout.NORTH);
	    
	    
	    tfbsPanel = new TFBSPanel();
	    if (inColorsHash != null)
	    {
	        tfbsPanel.setColorTable(inColorsHash);
	    }
	    if (proms != null)
	    {
	    	try
	    	{
	    		int numOfProms = proms.size();
	    		for (int i=0;i<numOfProms;i++)
	    		{
	    			tfbsPanel.addPromoter((Promoter)proms.get(i));
	    		}
	    	}
	    	catch (Exception e)
	    	{
	    		e.printStackTrace();
	    		System.err.println("Exception in loading data from files " + e);
	    	}
	    }
	    
	    ruler = tfbsPanel.getRulerPanel();
	    JScrollPane scroll = new JScrollPane(tfbsPanel);
		// As header views of the scroll pane, the ruler scrolls horizontally with the panel and
		// the names panel scrolls vertically with it.
		scroll.setColumnHeaderView(ruler);
		scroll.setRowHeaderView(tfbsPanel.getNamesPanel());		
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
				scroll, tfbsPanel.getRightPanel());
		// The scroll pane gets 85% of any extra width when the split pane is resized, and the
		// right panel gets the other 15%.
		split.setResizeWeight(0.85);
		c.add(split);
	
		tfbsPanel.updateDisplay();
	
	}

	/**
	 * The colors array lists the current colors in the same order as COLOR_DLG_TITLES. The dialog
	 * shows itself from its constructor and is not modal, so this frame is added as the OK/Cancel
	 * listener after the dialog is already on screen. Each click creates a new dialog and stores
	 * it in colorDlg, which replaces the earlier reference.
	 */
	private void showColorConfigDlg()
	{
		Color[] colors = { tfbsPanel.getBackground(), tfbsPanel.getMarginalBackground(),
			tfbsPanel.getCScaleBackground() };
		colorDlg = new ColorConfigDlg(this, colors, 
				COLOR_DLG_TITLES);
		
		//set listener
		colorDlg.addListenerToOkCancel(this);
	}
	
	private JToolBar createToolBar()
	{
		JButton zoomInHBtn, zoomOutHBtn, zoomInVBtn, zoomOutVBtn, selectColor;
		try
		{
			// The image paths are joined to codeBaseLoc as plain text, so codeBaseLoc needs a
			// trailing slash. If a URL cannot be formed, the error is printed and the method
			// returns null.
			URL zoomInPic = new URL(codeBaseLoc + "images/zoomInHoriz.gif");
			URL zoomOutPic = new URL(codeBaseLoc + "images/zoomOutHoriz.gif");
			URL bgColorPic = new URL(codeBaseLoc + "images/bgCol.gif");
			URL zoomOutVPic = new URL(codeBaseLoc + "images/zoomOutVert.gif");
			URL zoomInVPic = new URL(codeBaseLoc + "images/zoomInVert.gif");
			JToolBar tb = new JToolBar();
			zoomInHBtn = (JButton)tb.add(new JButton(new ImageIcon(zoomInPic)));
			zoomInHBtn.setToolTipText("Horizontal zoom in");
			zoomOutHBtn = (JButton)tb.add(new JButton(new ImageIcon(zoomOutPic)));
			zoomOutHBtn.setToolTipText("Horizontal zoom out");
			zoomInVBtn = (JButton)tb.add(new JButton(new ImageIcon(zoomInVPic)));
			zoomInVBtn.setToolTipText("Vertical zoom in");
			zoomOutVBtn = (JButton)tb.add(new JButton(new ImageIcon(zoomOutVPic)));
			zoomOutVBtn.setToolTipText("Vertical zoom out");
			selectColor = (JButton)tb.add(new JButton(new ImageIcon(bgColorPic)));
			selectColor.setToolTipText("Configure colors");
			
			//add actions
			zoomInHBtn.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							tfbsPanel.zoomIn();
						}
					});
			zoomOutHBtn.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							tfbsPanel.zoomOut();
						}
					});
			zoomInVBtn.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							tfbsPanel.zoomInVert();
						}
					});
			zoomOutVBtn.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							tfbsPanel.zoomOutVert();
						}
					});
			selectColor.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					showColorConfigDlg();
				}
			});
            return tb;
		}
		catch (Exception e)
		{
			System.err.println("Exception in loading toolbar figures " + e );
			return null;
		}
	}
	
	private JMenuBar createMenuBar()
	{
		JMenuBar menuBar = new JMenuBar();
		JMenu optionsMenu = new JMenu("Options");
		menuBar.add(optionsMenu);
		JMenuItem zoomIn = optionsMenu.add("Zoom In");
		zoomIn.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						tfbsPanel.zoomIn();
					}
				});
		JMenuItem zoomOut = optionsMenu.add("Zoom Out");
		zoomOut.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						tfbsPanel.zoomOut();
					}
				});
		setJMenuBar(menuBar);
		return menuBar;
	}

	
	//----------------------------------------------------------------------------
	//ActionListener interface.
	//----------------------------------------------------------------------------
	
	public void actionPerformed(ActionEvent e)
	{
		// This frame listens only to the color dialog's OK and Cancel buttons, which is why the
		// source can be cast to JButton and identified by its text.
		String actionTxt = ((JButton)e.getSource()).getText();
		if (actionTxt.equals("OK"))
		{
			// saveColors copies the buttons' current colors into the dialog's array first, so the
			// getColor calls below return the newly chosen colors and not the old ones.
			colorDlg.saveColors();
			tfbsPanel.setBackground(colorDlg.getColor(COLOR_DLG_TITLES[0]));
			tfbsPanel.setMarginalBackground(colorDlg.getColor(COLOR_DLG_TITLES[1]));
			tfbsPanel.setCScaleBackground(colorDlg.getColor(COLOR_DLG_TITLES[2]));
		}
		// Both OK and Cancel close the dialog; Cancel leaves the panel's colors as they were.
		colorDlg.dispose();
	}
	
	//----------------------------------------------------------------------------
	//private classes
	//----------------------------------------------------------------------------

	/**
	 * A dialog for configuring colors of the various visualization aspects.
	 */
	private class ColorConfigDlg extends JDialog
	{
		private Color[] selectedColors;
		private String[] labels;
		private ColorSelectionBtn[] btns;
		private JButton okBtn, cancelBtn;
		
		public ColorConfigDlg(JFrame owner, Color[] inColors, String[] inLabels)
		{
			super(owner, "Configure Colors");
			// The array is kept by reference, so saveColors writes into the array that the caller
			// passed in.
			selectedColors = inColors;
			labels = inLabels;
			Container c = getContentPane();
			ControlGroupPanel cGroup =  new ControlGroupPanel(null, false);
			c.add(cGroup);
			btns = new ColorSelectionBtn[labels.length];
			// btns is sized from labels but filled from selectedColors, so there must be at least
			// as many labels as colors.
			for (int i=0;i<selectedColors.length;i++)
			{
				cGroup.addControl(labels[i], null, 4, 0);
				ColorSelectionBtn colSel = new ColorSelectionBtn(selectedColors[i]);
				btns[i] = colSel;
				colSel.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent e)
							{
								ColorSelectionBtn btn = (ColorSelectionBtn)e.getSource();
								// The chooser opens on orange rather than on the button's current
								// color. If the user cancels, it returns null and the button keeps
								// its color.
								Color newColor = JColorChooser.showDialog(btn, 
										"Select Background Color", Color.ORANGE);
								if (newColor != null)
								{
									btn.setSelectedColor(newColor);
								}
							}
						});
				cGroup.addControl(null, colSel, 2, 1);
			}
			cGroup.addControl("       ", null, 4, 0);
			okBtn = new JButton("OK");
			cGroup.addControl(null, okBtn, 2, 1);
			cancelBtn = new JButton("Cancel");
			cGroup.addControl(null, cancelBtn, 2, 1);
			cGroup.placeControls();
			pack();
			show();
		}
		
		public void addListenerToOkCancel(ActionListener inListener)
		{
			okBtn.addActionListener(inListener);
			cancelBtn.addActionListener(inListener);
		}
		
		public void saveColors()
		{
			for (int i=0;i<selectedColors.length;i++)
			{
				selectedColors[i] = btns[i].getSelectedColor();
			}
		}
		
		/**
		 * Linear search that matches the label exactly; it returns null when no label matches.
		 */
		public Color getColor(String inLabel)
		{
			for (int i=0;i<selectedColors.length;i++)
			{
				if (labels[i].equals(inLabel))
				{
					return selectedColors[i];
				}
			}
			return null;
		}
	}
}
