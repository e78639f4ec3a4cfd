/*
 * Shows a two-dimensional array as a Swing table inside a DisplayPanel, with clickable headers
 * handed to a TableSorter, an optional link column, item highlighting and a right-click menu of
 * URL prefixes. The constructor builds an inner SortableTable that wraps a BasicTableModel in a
 * TableSorter. New data and titles are pushed into that inner model, while reading, saving and
 * highlighting go through the table or its sorter model. The highlightedElems list and
 * itemMarkingColor are read by the column-0 renderer on each paint and are also passed to the
 * link-column renderer, so highlight, resetMarks and setMarkingColor update both. Popup items join
 * a chosen URL prefix with the text of the right-clicked link cell.
 */
package edu.mitetix.compbio.gui.display;

import edu.mitetix.compbio.gui.events.TableRowSelectionListener;
import edu.mitetix.compbio.util.OrderedHash;
import edu.mitetix.compbio.util.OutputUtilities;
import edu.mitetix.compbio.util.URLHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class SortableTablePanel extends DisplayPanel
                                     implements ItemMarker
   /**
   A table that may sort its columns by clicking on them.
   Can be enabled or disabled.
   */
{
   private SortableTable table;
   /**
    * Width and height the panel reports as preferred; -1, or any value of 0 or less, means no
    * override. The constructor seeds them from the column and row counts, and setPreferredSize
    * replaces them.
    */
   private int prefWidth = -1;
   private int prefHeight = -1;
   private JScrollPane tableScroll;
   /**
    * Text of the column-0 cells matched by highlight. The marking renderer compares each cell's
    * text against this list exactly, so entries keep the cell's own spelling.
    */
   private ArrayList<String> highlightedElems = new ArrayList<String>();
   private Color itemMarkingColor = Color.RED;
   private LinkRenderer urlColRenderer;
   private PopupMenu popMen;
   /**
    * Text of the link-column cell last right-clicked, appended to whichever URL prefix a popup
    * item supplies.
    */
   private String popupLabel = null;
   private Cursor handCurs = new Cursor(Cursor.HAND_CURSOR);
   /**
    * Maps each popup item label to its URL prefix. Menu actions look the prefix up by the item's
    * action command, which for an AWT MenuItem defaults to its label.
    */
   private OrderedHash<String,String> popUpElemsHash;

   /**
    * inURLIDCol selects the link column only when inURL is non-null and the index lies inside the
    * column range; otherwise urlIdCol keeps its default of 0.
    */
   public SortableTablePanel(String[] inColumnNames ,
         Object[][] inData, String inURL, int inURLIDCol, boolean inWithScroll)
   {
      super();
      popUpElemsHash = new OrderedHash<String,String>();
      setLayout(new BorderLayout());
	  table = new SortableTable(inColumnNames, inData, inURL, inURLIDCol);
      table.addMouseListener(new MouseAdapter()
      {
         public void mouseReleased(MouseEvent Me)
         {
            // On a popup trigger, records the clicked cell's text and opens the menu at the click,
            // but only over the link column. Because urlIdCol defaults to 0, column 0 reacts this
            // way even when no link column was configured.
            if (Me.isPopupTrigger())
            {
               Point pos = Me.getPoint();
               int col = table.columnAtPoint(pos);
               if (col != table.urlIdCol)
               {
                  return;
               }
               int row = table.rowAtPoint(pos);
               popupLabel = (String)table.getValueAt(row, col);
               System.out.println(popupLabel);
               popMen.show((Component)Me.getSource(), Me.getX(), Me.getY());
            }
         }
      });
      table.setOpaque(false);
      // Built here from the map created just above, which is still empty; setPopUpUrls or
      // addPopUpUrl fill it later.
      popMen = createPopMenu();
      if (popMen != null)
      {
         table.add(popMen);
      }
      // A JTable placed directly in a panel shows no header of its own, so the header is added in
      // NORTH.
      add(table.getTableHeader(), BorderLayout.NORTH);
      if (inWithScroll)
      {
         tableScroll = new JScrollPane(table);
         tableScroll.setOpaque(false);
         add(tableScroll, BorderLayout.CENTER);
      }
      else
      {
         add(table, BorderLayout.CENTER);
      }
      // Default size estimate: 80 pixels per column, and 17 per data row plus one more row. For 3
      // columns and 10 data rows that gives 240 by 187. With null data the height stays -1 and is
      // not capped.
      prefWidth = inColumnNames.length * 80;
      if (inData != null)
      {
         prefHeight = (inData.length + 1) * 17;
      }
  }

  /**
   * Adds one label-to-prefix entry and a matching item to the current menu, creating an empty menu
   * first if none exists yet.
   */
  public void addPopUpUrl (String inUrlName, String inUrl) {
    popUpElemsHash.put(inUrlName,inUrl);
    if (popMen == null) {
      popMen = new PopupMenu();
    }
    MenuItem item = new MenuItem(inUrlName);
    popMen.add(item);
    item.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
         {
            String url = popUpElemsHash.get(e.getActionCommand());
            if (url == null)
			{
			   return;
            }
            URLHandler.displayURL( url + popupLabel);
         }
	  } );

  }

  /**
   * Replaces the whole map and rebuilds the menu from it, so the item order follows the map's
   * ordered keys.
   */
  public void setPopUpUrls(OrderedHash<String,String> inPopupURLs) {
    popUpElemsHash = inPopupURLs;
    popMen = createPopMenu();
    if (popMen != null)
    {
      table.add(popMen);
    }

  }

   /**
    * Besides enabling the table, greys the header text, cells and background when disabled, and
    * restores black on white when enabled.
    */
   public void setEnabled(boolean inEnabled)
   {
      table.setEnabled(inEnabled);
      if (!inEnabled)
   	   {
         table.getTableHeader().setForeground(Color.gray);
         table.setForeground(Color.gray);
         table.setBackground(Color.lightGray);
      }
      else
      {
         table.getTableHeader().setForeground(Color.black);
         table.setForeground(Color.black);
         table.setBackground(Color.white);
     }
   }

   /**
    * Width is replaced outright by prefWidth, but height is only lowered to prefHeight, never
    * raised. With prefHeight 187, a layout height of 300 becomes 187, while 120 stays 120.
    */
   public Dimension getPreferredSize()
   {
      Dimension res = super.getPreferredSize();
      if (prefWidth > 0)
      {
         res.width = prefWidth;
      }
      if (prefHeight > 0)
      {
         if (res.height > prefHeight)
         {
            res.height = prefHeight;
         }
      }
      return res;
   }

   /**
    * Only stores the size for getPreferredSize; the superclass setting is left unchanged, and
    * parts of zero or less leave the layout's own value in place.
    */
   public void setPreferredSize(Dimension inSize)
   {
      prefWidth = inSize.width;
      prefHeight = inSize.height;
   }

   public void addRowSelectionListener(TableRowSelectionListener
                                          inListener)
   {
      table.addRowSelectionListener(inListener);
   }

   public JTable getTable()
   {
      return table;
   }

   /**
    * Copies cell values through the table, so rows follow the order of the sorter model installed
    * on it and columns follow the current view order.
    */
   public Object[][] getData()
   {
      int rows = table.getRowCount();
      int cols = table.getColumnCount();
      Object[][] res = new Object[rows][cols];
      for (int i = 0; i < rows; i++)
      {
         for (int j = 0; j < cols; j++)
         {
            res[i][j] = table.getValueAt(i,j);
         }
      }
      return res;
   }

   /**
    * Returns false for null input, or when the first row's width differs from the column count.
    * After delegating the check and row replacement to the inner table, it fires a data-changed
    * event on the inner model.
    */
   public boolean setData(Object[][] inData)
   {
      boolean res;
      res = table.setData(inData);
      table.internalTableModel.fireTableDataChanged();
      return res;
   }

   public void setTitles(String[] inTitle)
   // Sets the table titles
   {
      (table.internalTableModel).setColumns(inTitle);
   }

   /**
    * Inner JTable whose model is a TableSorter around its own BasicTableModel. It reads outer
    * fields such as handCurs and highlightedElems; these are already set because outer field
    * initializers run before the outer constructor body creates this table.
    */
   protected class SortableTable extends JTable
   {
      ArrayList selectionListeners;
      String url;
      int urlIdCol;
      BasicTableModel internalTableModel;
      public SortableTable(String[] inColumnNames, Object[][] inData,
                           String inURL, int inURLIDCol)
      {
         // This field is still null while JTable's own constructor runs, which is why valueChanged
         // checks it for null.
         selectionListeners = new ArrayList();
         url = inURL;
         internalTableModel = new BasicTableModel();
         internalTableModel.setColumns(inColumnNames);
         internalTableModel.setRows(inData);
         // The sorter becomes the table's model and is given the table to attach to header clicks.
         // The inner model stays reachable through internalTableModel for data and title updates.
         TableSorter sorter = new TableSorter(internalTableModel);
         setModel(sorter);
         sorter.addMouseListenerToHeaderInTable(this);
         TableColumnModel tcm = getColumnModel();
         TableColumn tc = tcm.getColumn(0);
         // Column 0 gets the marking renderer; if the link column is also 0, the link renderer set
         // below replaces it.
         tc.setCellRenderer(new ItemMarkingCellRenderer());
         if (inURL != null && inURLIDCol >= 0 && inURLIDCol < inColumnNames.length)
         {
            urlIdCol = inURLIDCol;
            // JTable only starts a cell editor on editable cells, so the link column is marked
            // editable for its ButtonEditor, which receives the base URL.
            internalTableModel.setEditableColumn(urlIdCol);
            tc = tcm.getColumn(urlIdCol);
            urlColRenderer = new LinkRenderer(this);
            urlColRenderer.setToolTipText("Open web page");
            urlColRenderer.setCursor(handCurs);
            urlColRenderer.setMarkingColor(itemMarkingColor);
            urlColRenderer.setMarked(highlightedElems);
            tc.setCellRenderer(urlColRenderer);
            ButtonEditor be = new ButtonEditor(new JCheckBox());
            be.setUrl(inURL);
            tc.setCellEditor(be);         
         }
      }

      /**
       * Only the first row's width is checked against the column count; an empty array is
       * accepted.
       */
      public boolean setData(Object[][] inData)
      {
         if (inData == null)
         {
            return false;
         }
         if ((inData.length > 0) && (inData[0].length != internalTableModel.getColumnCount()))
         {
            return false;
         }
         internalTableModel.setRows(inData);
         return true;
      }

      /**
       * Reaches the inner model by unwrapping the TableSorter that is this table's model.
       */
      public void setEditableColumn(int inCol)
      {
         ((BasicTableModel)((TableSorter)getModel()).getModel())
                      .setEditableColumn(inCol);
      }

      /**
       * Writes go straight to the sorter model with the column index as given, skipping the
       * view-to-model column conversion that JTable's own setValueAt applies.
       */
      public void setValueAt(Object value, int row, int column)
      {
    	    ((TableSorter) getModel()).setValueAt(value, row, column);
      }

      /**
       * Runs on each selection change and hands every listener the values of all selected rows, in
       * ascending row order. An empty selection returns before any listener is called, so
       * listeners are not told when rows are deselected.
       */
      public void valueChanged(ListSelectionEvent inEvent)
      {
         super.valueChanged(inEvent);
         if (selectionListeners == null)
         {
            return;
         }
         int numOfListeners = selectionListeners.size();
         int selRows[] = getSelectedRows();
         if (selRows.length == 0)
         {
            return;
         }
         int colCount = getColumnCount();
         Object selectedSegment[][] = new Object[selRows.length][colCount];
         for (int i = 0; i < selRows.length; i++)
         {
            for (int j = 0; j < colCount ; j++)
            {
               getValueAt(selRows[i], j);
               selectedSegment[i][j] = getValueAt(selRows[i], j);
            }
         }
         for (int i = 0; i < numOfListeners; i++)
         {
            TableRowSelectionListener listener_i = (TableRowSelectionListener)
                                              selectionListeners.get(i);
            listener_i.SelectionChanged(selectedSegment, this);
         }
      }

      public void addRowSelectionListener(TableRowSelectionListener inListener)
      {
         selectionListeners.add(inListener);
      }

      public String getUrl()
      {
         return url;
      }

      /**
       * After the default handling, the layout is redone so size changes caused by new data reach
       * the panel.
       */
      public void tableChanged(TableModelEvent inEvent)
      {
         super.tableChanged(inEvent);
         validate();
         invalidate();
         revalidate();
      }
   }

   /**
    * Renders column 0: the marking colour when the cell text is in highlightedElems, otherwise the
    * selection background or white. Because one component is reused for every cell, the background
    * is set on each call.
    */
   private class ItemMarkingCellRenderer extends DefaultTableCellRenderer
   {
      public Component getTableCellRendererComponent(
                                                     JTable table,
                                                     Object value,
                                                     boolean isSelected,
                                                     boolean hasFocus,
                                                     int row,
                                                     int column)
      {
         Component res = super.getTableCellRendererComponent(table,
                             value,
                             isSelected,
                             hasFocus,
                             row,
                             column);
         if (table == null)
         {
            return res;
         }
         if (highlightedElems.contains(value.toString()))
         {
            setBackground(itemMarkingColor);
         }
         else
         {
            if (isSelected)
            {
               setBackground(table.getSelectionBackground());
            }
            else
            {
               setBackground(Color.white);
            }
         }
   		return this;
      }

   }

   /**
    * Applies only to the link column and only when its renderer exists; any other column,
    * including a negative one, returns false with nothing changed.
    */
   public boolean setSpecialBg(Collection<Object> vals, Color inCol, int inColNum)
	{	  
	  if (inColNum < 0 ||  inColNum != table.urlIdCol)
	  {
		  return false;
	  }
	  if (urlColRenderer == null)
	  {
		  return false;
	  }
	  urlColRenderer.colorBackground(vals, inCol);
      return true;
	}

   /**
    * Compares the column-0 text of every row against every id, ignoring case, and stores the
    * cell's own text so the exact-match renderer finds it. Each matching id counts separately: ids
    * "abc" and "ABC" against cell "Abc" give 2 hits and two list entries. Marks accumulate until
    * resetMarks is called.
    */
   public int highlight(Set inIDStrs)
   {
      int hits = 0;
      TableModel model = table.getModel();
      int rows = model.getRowCount();
      for (int i = 0; i < rows; i++)
      {
         Object nextObj = model.getValueAt(i, 0);
         Iterator iter = inIDStrs.iterator();
         while (iter.hasNext())
         {
            String idStr = iter.next().toString();
            if (nextObj.toString().equalsIgnoreCase(idStr))
            {
               highlightedElems.add(nextObj.toString());
               hits++;
            }
         }
      }
	  if (urlColRenderer != null)
	  {
		  urlColRenderer.setMarked(highlightedElems);
	  }
      repaint();
      return hits;
   }

   /**
    * Clears both marking sources and repaints.
    */
   public void resetMarks()
   {
      highlightedElems.clear();
	  if (urlColRenderer != null)
	  {
		  urlColRenderer.resetMarks();
	  }
      repaint();
   }

   /**
    * No repaint here, so the new colour shows at the next paint.
    */
   public void setMarkingColor(Color inColor)
   {
      itemMarkingColor = inColor;
	  if (urlColRenderer != null)
	  {
		  urlColRenderer.setMarkingColor(itemMarkingColor);
	  }
   }

   /**
    * Builds one item per key, in the map's order. Returns null when the map gives no key list, and
    * callers then add no menu to the table.
    */
   private PopupMenu createPopMenu()
   {
     List<String> urlNames = popUpElemsHash.getOrderedKeys();

      if (urlNames == null)
      {
         return null;
      }
      PopupMenu res = new PopupMenu();
      for (int i = 0; i < urlNames.size(); i++)
      {
         MenuItem item = new MenuItem(urlNames.get(i));
         res.add(item);
         item.addActionListener(new ActionListener()
         {
            public void actionPerformed(ActionEvent e)
            {
               String url = popUpElemsHash.get(e.getActionCommand());
               if (url == null)
    		{
    		   return;
               }
               URLHandler.displayURL( url + popupLabel);
            }
	  	});
      }
      return res;
   }

   public void setEditableColumn(int inCol)
   {
      table.setEditableColumn(inCol);
   }

   public void setUrlToolTipText(String text) {
     if (urlColRenderer != null) {
       urlColRenderer.setToolTipText(text);
     }
   }

   /**
    * Writes the column names and then each row as tab-separated lines, in the table's current view
    * order. Any failure, including a null cell, prints the trace and returns false; the finally
    * step closes the writer on that path.
    */
   public boolean saveContentToFile(String inFileName)
   {
      FileWriter out = null;
      try
      {
         out = new FileWriter(inFileName);
         int cols = table.getColumnCount();
         for (int i = 0; i < cols; i++)
         {
            out.write(table.getColumnName(i));
            if (i < cols - 1)
            {
               out.write('\t');
            }
         }
         out.write('\n');
         int rows = table.getRowCount();
         for (int row = 0; row < rows; row++)
         {
            for (int col = 0; col < cols; col++)
            {
               out.write(table.getValueAt(row, col).toString());
               if (col < cols - 1)
               {
                  out.write('\t');
               }
            }
            out.write('\n');
         }
         out.flush();
         out.close();
         return true;
      }
      catch (Exception e)
      {
         e.printStackTrace();
         return false;
      }
      finally
      {
         OutputUtilities.closeQuietly(out);
      }
   }

   /**
    * Temporarily grows the panel and the table to at least the preferred size so the whole table
    * is drawn, then restores both sizes. For example, a 300x150 table with a preferred size of
    * 240x187 is captured at 300x187.
    */
   public boolean saveImageToFile(String inFileName, int jpgQuality, int format)
   // Saves the panel's image to the file in the given format
   {
      Dimension size = table.getSize();
      Dimension panelSize = getSize();
      Dimension prefSize = getPreferredSize();
      prefSize.height = Math.max(size.height, prefSize.height);
      prefSize.width = Math.max(size.width, prefSize.width);
      setSize(prefSize);
      table.setSize(prefSize);
      revalidate();
      boolean res = super.saveImageToFile(inFileName, jpgQuality, format);
      table.setSize(size);
      setSize(panelSize);
      return res;
   }

}
