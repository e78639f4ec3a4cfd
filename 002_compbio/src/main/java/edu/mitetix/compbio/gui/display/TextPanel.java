/*
 * Shows an editable list of text rows, each with one of three styles, in a read-only JTextPane.
 * Rows live in a list of Row objects. Every add or remove changes that list and then calls
 * updateDisplay, which clears the document and re-inserts all rows in order, each followed by a
 * newline. Bad indexes or null input make a method return false instead of throwing.
 */
package edu.mitetix.compbio.gui.display;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class TextPanel extends DisplayPanel
{
    protected SimpleAttributeSet defaultStyle;
    protected SimpleAttributeSet boldStyle;
    protected SimpleAttributeSet underBoldStyle;
    private JTextPane textPane;
    /**
     * Row objects in display order; the document is rebuilt from this list after every change.
     */
    private ArrayList rows = new ArrayList();
    
    public final static int UNDER_BOLD_STYLE = 0;
    public final static int DEFAULT_STYLE = 1;
    public final static int BOLD_STYLE = 2;
    
    public TextPanel()
    {
        setBackground(Color.WHITE);
        setLayout(new BorderLayout(10, 10));
        // Each style copies the one before it: bold adds bolding to the 14-point left-aligned
        // default, and under-bold adds underlining to bold.
        defaultStyle = new SimpleAttributeSet();
        StyleConstants.setAlignment(defaultStyle,StyleConstants.ALIGN_LEFT);
        StyleConstants.setFontSize(defaultStyle, 14);
        boldStyle = new SimpleAttributeSet(defaultStyle);
        StyleConstants.setBold(boldStyle, true);
        underBoldStyle = new SimpleAttributeSet(boldStyle);
        StyleConstants.setUnderline(underBoldStyle, true);
        textPane = new JTextPane();
        add(textPane, BorderLayout.CENTER);
        // An empty transparent panel in WEST, together with the 10-pixel layout gaps, keeps the
        // text away from the left edge.
        JPanel p = new JPanel();
        p.setOpaque(false);
        add(p, BorderLayout.WEST);
        textPane.setEditable(false);
    }
    
    public boolean removeRow(int inRowNum)
    {
        if ((inRowNum < 0)||(inRowNum >= rows.size()))
        {
            return false;
        }
        rows.remove(inRowNum);
        updateDisplay();
        return true;
    }
    
    /**
     * The range is inclusive. Each pass removes at inFromRow because later rows shift down, so a
     * range of 2 to 4 removes three rows, all taken from index 2.
     */
    public boolean removeRows(int inFromRow, int inToRow)
    {
        if ((inFromRow < 0)||(inToRow >= rows.size())||(inFromRow > inToRow))
        {
            return false;
        }
        int i;
        for (i = inFromRow; i <= inToRow; i++)
        {
            rows.remove(inFromRow);
        }
        updateDisplay();
        return true;
    }
    
    /**
     * inRowPos may equal the row count, which appends the row.
     */
    public boolean addRow(String inText, int inStyle, int inRowPos)
    {
        if (inText == null)
        {
            return false;
        }
        if ((inRowPos < 0)||(inRowPos > rows.size()))
        {
            return false;
        }
        Row newRow = new Row(inText, inStyle);
        rows.add(inRowPos, newRow);
        updateDisplay();
        return true;
    }

    public boolean addRow(String inText, int inStyle)
    {
        return addRow(inText, inStyle, rows.size());
    }

    
    /**
     * Inserts consecutively from inStartPos using each object's toString; the text and style
     * arrays must have the same length.
     */
    public boolean addRows(Object[] inText, int[] inStyles, int inStartPos)
    {
        if (inText == null)
        {
            return false;
        }
        if ((inStartPos < 0)||(inStartPos > rows.size()))
        {
            return false;
        }
        if (inText.length != inStyles.length)
        {
            return false;
        }
        int i;
        for (i = 0; i < inText.length; i++)
        {
            Row newRow = new Row(inText[i].toString(), inStyles[i]);
            rows.add(inStartPos + i, newRow);
        }
        updateDisplay();
        return true;
    }
    
    
    public int countRows()
    {
        return rows.size();
    }
      
    /**
     * Unknown style numbers fall back to the default style.
     */
    private SimpleAttributeSet getAttributes(int inStyle)
    {
        switch (inStyle)
        {
        case BOLD_STYLE:
            return boldStyle;
        case UNDER_BOLD_STYLE:
            return underBoldStyle;
        default:
            return defaultStyle;
        }
    }
    
    /**
     * Document exceptions are printed, which can leave the document only partly rebuilt.
     */
    private void updateDisplay()
    {
        try
        {
            Document doc = textPane.getDocument();
            int length = doc.getLength();
            doc.remove(0, length);
            int rowNum = rows.size();
            int i;
            for (i = 0; i < rowNum; i++)
            {
                Row row_i = (Row)rows.get(i);
                length = doc.getLength();
                int style = row_i.getStyle();
                doc.insertString(length, row_i.getText() + '\n',
                                 getAttributes(style));
            }
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
    }
    
    /**
     * textPane is null if this runs during the superclass constructor, so the superclass size is
     * used then.
     */
    public Dimension getPreferredSize()
    {
       if (textPane != null)
       {
          return textPane.getPreferredSize();
       }
       return super.getPreferredSize();
    }

    protected void updateTooltipSettings(MouseEvent me)
    {
    }

    protected void drawDisplay(Graphics g)
    {
    }
    
    /**
     * Pairs a row's text with its style constant; both are fixed at construction.
     */
    private class Row
    {
        private String text;
        private int style;
    
        Row(String inText, int inStyle)
        {
            text = inText;
            style = inStyle;
        }
 
        public int getStyle()
        {
            return style;
        }
        
        public String getText()
        {
            return text;
        }
    }
}
