/*
 * A modal color settings dialog that edits one shared ColoringManager: two color buttons for the
 * node foreground and background, and a check box that turns coloring by node type on or off. Each
 * button shows its current color as its own background. The button's action opens a color chooser
 * seeded from the manager and stores any chosen color back into the manager. Every change,
 * including a cancelled chooser, ends in updateModelsUI, which asks each open model frame of the
 * owner window to refresh.
 */
package edu.mitetix.compbio.metareg.view.color;

import edu.mitetix.compbio.metareg.model.ModelID;
import edu.mitetix.compbio.metareg.view.MainWindow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * ***************************************************
 * This class holds the code for color settings in the applicat.
 * This currently starts with two buttons which allow to select the
 * foreground and background colors for Nodes graphs.
 * ****************************************************
 */
public class ColoringMainDialog extends JDialog {

    /**
     * The grid fills row by row in add order, so this label, _btnNodeFG, _lblNodeBG and _btnNodeBG
     * give foreground on the first row and background on the second.
     */
    JLabel      _lblNodeFG      = new JLabel("Node foreground");
    JButton     _btnNodeFG      = new JButton();
    JLabel      _lblNodeBG      = new JLabel("Node background");
    JButton     _btnNodeBG      = new JButton();
    JPanel      _pnlNodeColors  = new JPanel();
    JCheckBox   _chkTypeColoring= new JCheckBox("Enable type coloring");
    
    /**
     * Shared color holder: the dialog reads the starting button colors and check box state from it
     * and writes every change back into it.
     */
    ColoringManager _manager;
    /**
     * Parent of the color choosers, reference point for placing the dialog, and source of the
     * model frames refreshed after each change.
     */
    MainWindow      _owner;


    public ColoringMainDialog(MainWindow owner, ColoringManager manager) {
        super(owner, "Color configuration", true);
        _manager = manager;
        _owner = owner;
        initComponents();
        setSize(250, 180);
        // Must follow setSize because it uses getWidth(): the dialog's right edge lines up with
        // the owner's right edge and its top with the owner's top, e.g. owner at x 100 with width
        // 800 puts the 250-wide dialog at x 650.
        setLocation(owner.getX() + owner.getWidth() - getWidth(), owner.getY());
    }


    private void initComponents() {
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS));

        // Node color options
        _pnlNodeColors.setLayout(new GridLayout(2, 2, 40, 20));
        _pnlNodeColors.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        _pnlNodeColors.add(_lblNodeFG);
        _pnlNodeColors.add(_btnNodeFG);
        // Makes the button paint its background, which is how the button shows the chosen color.
        _btnNodeFG.setOpaque(true);
        _btnNodeFG.setSize(60, 60);
        _btnNodeFG.setBackground(_manager.getNodeForegroundColor());

        // Foregroung button listener.
        _btnNodeFG.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Wait for some decision and get selected color + redraw all models.
                Color newColor = JColorChooser.showDialog(_owner, "Choose Foreground Color", _manager.getNodeForegroundColor());
                // showDialog returns null when the chooser is cancelled, so the manager and the
                // button keep their old color in that case.
                if (newColor != null) {
                    _manager.setNodeForegroundColor(newColor);
                    _btnNodeFG.setBackground(newColor);
                }
                updateModelsUI();
            }
        });


        _pnlNodeColors.add(_lblNodeBG);
        _btnNodeBG.setBackground(_manager.getNodeBackgroundColor());
        _btnNodeBG.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // Background button listener.
        _btnNodeBG.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Wait for some decision and get selected color + redraw all models.
                Color newColor = JColorChooser.showDialog(_owner, "Choose Background Color", _manager.getNodeBackgroundColor());
                if (newColor != null) {
                    _manager.setNodeBackgroundColor(newColor);
                    _btnNodeBG.setBackground(newColor);
                }
                updateModelsUI();
            }
        });



        // Added after the listener setup but still fourth in the grid, which puts it in the
        // bottom-right cell next to _lblNodeBG.
        _pnlNodeColors.add(_btnNodeBG);
        _chkTypeColoring.setSelected(_manager.getNodeTypeColoringState());
        _chkTypeColoring.addItemListener(new ItemListener(){

            public void itemStateChanged(ItemEvent e) {
		// Only SELECTED and DESELECTED change the flag; the models are refreshed after either one.
		if (e.getStateChange() == ItemEvent.SELECTED) {
                    _manager.setNodeTypeColoringState(true);
		} else if (e.getStateChange() == ItemEvent.DESELECTED) {
                    _manager.setNodeTypeColoringState(false);
		}
                updateModelsUI();
            }
        });

        // Add to container.
        getContentPane().add(_pnlNodeColors);

        getContentPane().add(_chkTypeColoring, BorderLayout.WEST);
    }


    /**
     * Refreshes the model frame of every pathway ID the owner reports, so the new colors show in
     * all open models and not only in the selected one.
     */
    private void updateModelsUI() {
        Iterator<ModelID> ids = _owner.getAllPathwayIDs().iterator();
        while(ids.hasNext()) {
            _owner.getModelFrame(ids.next()).updateUI();
        }
    }
}
