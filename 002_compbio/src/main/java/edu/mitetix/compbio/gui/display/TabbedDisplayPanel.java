/*
 * Holds content panels in a JTabbedPane and treats each tab as a separate unit for export. Image
 * saving and printing walk the tabs, unwrapping a tab's scroll pane to reach the DisplayPanel
 * inside it. The remove calls go to the tab control, so callers take tabs away rather than the tab
 * pane itself.
 */
package edu.mitetix.compbio.gui.display;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
A panel that holds its elements in tabs, each of which may be
obtained by switching between these elements.
*/

public class TabbedDisplayPanel extends DisplayPanel
{

   private JTabbedPane tabCtrl;

    public TabbedDisplayPanel()
    {
       tabCtrl = new JTabbedPane();
       setLayout(new BorderLayout());
       add(tabCtrl, BorderLayout.CENTER);
    }

    public JTabbedPane getTabCtrl() {
      return tabCtrl;
    }


    /**
     * Saves each DisplayPanel tab except table panels, appending the tab index to the file name,
     * so "out.png" gives "out.png0", "out.png1". Stops at the first failure, and skipped tabs
     * still use up their index.
     */
    public boolean saveImageToFile(String inFileName, int jpgQuality,
                                   int format)
    {
       int tabCount = tabCtrl.getTabCount();
       for (int i = 0; i < tabCount; i++)
       {
          Component tab_i = tabCtrl.getComponentAt(i);
          if (tab_i instanceof JScrollPane)
          {
             tab_i = ((JScrollPane)tab_i).getViewport().getView();
          }
          if (! (tab_i instanceof DisplayPanel))
          {
             continue;
          }
          if (tab_i instanceof SortableTablePanel)
          {
             continue;
          }
          boolean res = ((DisplayPanel)tab_i).saveImageToFile(inFileName + i, jpgQuality,
                                                              format);
          if (!res)
          {
             return false;
          }
       }
       return true;
    }

    public void setSelectedTab(int inTabID)
    {
       // Indexes past the last tab are ignored.
       if (inTabID >= tabCtrl.getTabCount())
       {
          return;
       }
       tabCtrl.setSelectedIndex(inTabID);
    }

    public int getSelectedTab() {
      return tabCtrl.getSelectedIndex();
    }

    public void addTab(String inTitle, Component inTab)
    {
       tabCtrl.addTab(inTitle, inTab);
    }

    /**
     * Page n prints tab n as that panel's page 0. A tab that is not a DisplayPanel reports the
     * page as existing without drawing anything.
     */
    public int print(Graphics g, PageFormat pageFormat, int pageIndex)
      throws PrinterException
   {
      int tabCount = tabCtrl.getTabCount();
      if (pageIndex >= tabCount)
      {
         return Printable.NO_SUCH_PAGE;
      }
      Component tab = tabCtrl.getComponentAt(pageIndex);
      if (tab instanceof JScrollPane)
      {
         tab = ((JScrollPane)tab).getViewport().getView();
      }
      if (! (tab instanceof DisplayPanel))
      {
         return Printable.PAGE_EXISTS; //ERROR
      }
      return ((DisplayPanel)tab).print(g, pageFormat, 0);
   }

   public int getNumberOfPages()
   {
      return tabCtrl.getTabCount();
   }

   public void remove(Component c) {
     tabCtrl.remove(c);
   }

   public void remove(int i) {
     tabCtrl.remove(i);
   }

}
