/*
 * A panel that renders a properties list as styled, read-only text: a header line, then one "name:
 * value" line per property in the list's order. A fixed title label sits above a scrolling text
 * pane built on one styled document. Every refresh clears and rebuilds that document, then scrolls
 * back to the top.
 */
package edu.mitetix.compbio.med.util.property;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class TextualPropertiesDescriptionPanel extends PropertiesDescriptionPanel
{
  protected DefaultStyledDocument _doc;
  protected SimpleAttributeSet _headerAttr;
  protected SimpleAttributeSet _propNameAttr;
  protected SimpleAttributeSet _propDescAttr;

  protected JLabel _lblHeader;
  protected JScrollPane _propertiesScrollPane;
  protected JTextPane _propertiesTextPane;

  public TextualPropertiesDescriptionPanel()
  {
    super();

    // Must run before initComponents, which builds the text pane on _doc.
    initTextComponents();
    initComponents();
  }

  private void initTextComponents()
  {
    _doc = new DefaultStyledDocument();

    _headerAttr = new SimpleAttributeSet();
    StyleConstants.setFontSize(_headerAttr, 16);
    StyleConstants.setBold(_headerAttr, true);
    StyleConstants.setUnderline(_headerAttr, true);
    StyleConstants.setAlignment(_headerAttr, StyleConstants.ALIGN_LEFT);
    StyleConstants.setSpaceBelow(_headerAttr, 4.0f);
    StyleConstants.setForeground(_headerAttr, new Color(17, 113, 15));

    _propNameAttr = new SimpleAttributeSet();
    StyleConstants.setFontSize(_propNameAttr, 13);
    StyleConstants.setBold(_propNameAttr, true);
    StyleConstants.setAlignment(_propNameAttr, StyleConstants.ALIGN_LEFT);
    StyleConstants.setForeground(_propNameAttr, new Color(210, 32, 38));

    _propDescAttr = new SimpleAttributeSet();
    StyleConstants.setFontSize(_propDescAttr, 13);
    StyleConstants.setBold(_propDescAttr, false);
    StyleConstants.setAlignment(_propDescAttr, StyleConstants.ALIGN_LEFT);
    StyleConstants.setSpaceBelow(_propDescAttr, 3.0f);
  }

  /**
   * Shows or hides only the fixed title label; the header line inside the document comes from the
   * list and is not affected.
   */
  public void setHeaderVisibility(boolean b)
  {
    _lblHeader.setVisible(b);
  }

  /**
   * Its size settings replace the 150 by 100 minimum and preferred sizes set by the superclass
   * constructor.
   */
  protected void initComponents()
  {
    _lblHeader = new JLabel();
    _propertiesScrollPane = new JScrollPane();
    _propertiesTextPane = new JTextPane(_doc);

    setLayout(new BorderLayout());
    setBorder(new EtchedBorder());
    setMinimumSize(new Dimension(0, 0));
    setPreferredSize(new Dimension(200, 100));

    // Style 3 is Font.BOLD | Font.ITALIC; the label text is fixed and independent of the list
    // header.
    _lblHeader.setFont(new java.awt.Font("Dialog", 3, 18));
    _lblHeader.setForeground(new Color(2, 133, 208));
    _lblHeader.setText("Properties");
    add(_lblHeader, java.awt.BorderLayout.NORTH);

    _propertiesTextPane.setBackground(new Color(255, 255, 200));
    _propertiesTextPane.setOpaque(true);
    _propertiesTextPane.setEditable(false);
    _propertiesTextPane.setFont(new Font("Dialog", 1, 14));
    _propertiesScrollPane.setViewportView(_propertiesTextPane);
    add(_propertiesScrollPane, java.awt.BorderLayout.CENTER);
  }



  public void refreshPropertiesView()
  {
    try
    {
      // Clearing first means that a null list leaves the pane empty.
      _doc.remove(0, _doc.getLength());

      PropertiesList propList = getPropertiesList();
      if( propList != null )
      {
        String header = propList.getHeader();
        if( header != null )
        {
          // The document is empty at this point, so offset 0 is also its end.
          _doc.insertString(0, header + "\n", _headerAttr);
        }
        Iterator i = propList.iterator();
        while( i.hasNext() )
        {
          Property temp = (Property)i.next();
          _doc.insertString(_doc.getLength(), temp.getName() + ": ", _propNameAttr);
          // String.valueOf renders a null value as the text null instead of failing.
          _doc.insertString(_doc.getLength(), String.valueOf(temp.getValue()) + "\n", _propDescAttr);
        }
      }
    }
    catch (Exception e)
    {
    }
    this.repaint();
    // Posted to the event queue, so the scroll reset runs after events already queued by the
    // rebuild rather than during it.
    SwingUtilities.invokeLater(new Runnable() {


      public void run()
      {
        _propertiesScrollPane.getVerticalScrollBar().setValue(0);
      }


    });
  }
}
