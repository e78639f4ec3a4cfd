/*
 * Shows a modal dialog whose content is a ColorThresholdsPanel built from the given threshold
 * values and their colors. The dialog is packed to its contents at a fixed screen position.
 */
package edu.mitetix.compbio.interaction.forms;

import edu.mitetix.compbio.gui.display.ColorThresholdsPanel;

import java.awt.Color;
import java.awt.Frame;
import java.util.AbstractList;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
dialog used to set the color thresholds
 */
public class ColorThresholdsDialog extends JDialog {
    
    private JButton                     _btnDone = null;
    private AbstractList<Float>         _values= null;
    private AbstractList<Color>         _colors = null;
    private AbstractList<JTextField>    _txts = null;
    private AbstractList<JButton>       _buttons = null;
    private AbstractList<Float>         _output = null;
    
    /** Creates a new instance of ColorThresholdsDialog */
    public ColorThresholdsDialog(Frame owner,AbstractList<Float> values,AbstractList<Color> colors) {
        super(owner,"Color threshold selection", true);
        _colors=colors;
        _values = values;
        initComponents();
        setLocation(300,200);
        pack();               
    }
    
    private void initComponents() {
        getContentPane().setLayout(new BoxLayout(getContentPane(),BoxLayout.PAGE_AXIS));
        
        getContentPane().add(new ColorThresholdsPanel(_values,_colors));
    }
    
    /**
     * Parses the text fields in order into a new output list. The first entry that is not a float
     * shows a message and returns false, leaving the list holding only the values parsed before
     * it.
     */
    private boolean updateSelected() {
        _output = new ArrayList<Float>();
        for (int k=0;k<_txts.size();k++) {
            try {
                _output.add(Float.parseFloat(_txts.get(k).getText()));
            }
            catch (NumberFormatException exp) {
                JOptionPane.showMessageDialog(this,"Illegal range value "+_txts.get(k).getText());
                return false;
            }
        }
        
        return true;
        
    }
    
    /**
     * Returns the list built by the last updateSelected, or null if none has run.
     */
    public AbstractList<Float> getNewValues() {
        return _output;
    }
}
