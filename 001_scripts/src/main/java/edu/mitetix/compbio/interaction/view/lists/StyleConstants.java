/*
 * Shared colors and helpers giving tabs and tables one look; ModuleList uses styleTable and
 * bgColor for its table and tree.
 */
package edu.mitetix.compbio.interaction.view.lists;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * Determines the general style of the application.
 *
 */
public class StyleConstants
{
	public static final Color bgColor=new Color(230,230,255);
	public static final Color tabColor=new Color(0,0,155);
	public static final Color headerColor=new Color(120,0,0);
	
	public static void styleTabs(JTabbedPane tabs)
	{
		tabs.setForeground(tabColor);
		tabs.setFont(tabs.getFont().deriveFont(Font.BOLD));
	}
	
	public static void styleTable(JTable tbl)
	{		
		// Single selection means listeners reading getSelectedRow always see a single row.
		tbl.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tbl.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		tbl.setAutoscrolls(true);
		tbl.setBackground(bgColor);
		tbl.getTableHeader().setForeground(headerColor);
	}
}
