/*
 * Shows a modal dialog with a sortable table whose headers and rows come from a subclass, plus
 * optional Save, Apply and Close buttons. A subclass implements initHeaders and initData and must
 * call initComponents itself, since neither constructor calls it; the button flags must hold their
 * final values before that call. After the modal dialog returns, callers read getSelectedRows and
 * getSortedData: Apply fills both from the table, Close resets both to null, and both stay null if
 * the window is shut without using either button.
 */
package edu.mitetix.compbio.interaction.view.dialog;

import edu.mitetix.compbio.gui.display.SortableTablePanel;
import edu.mitetix.compbio.util.OutputUtilities;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;

public abstract class TableDisplayDialog extends JDialog{

    /**
     * Built by initComponents and null until then; every button listener reads it.
     */
    protected SortableTablePanel _pnlTable = null;
    protected Frame _owner = null;
    protected String[] _headers = null;
    
    /**
     * These three flags are read only while initComponents builds the buttons, so changing them
     * afterwards has no effect.
     */
    protected boolean displaySaveButton = true;
    protected boolean displayApplyButton = false;
    protected boolean displayCloseButton = true;

    /**
     * Results of the last Apply; null after Close or when Apply never ran.
     */
    protected int selectedRows[] = null;
    protected Object[][] sortedData = null;

    public TableDisplayDialog(Frame owner, String title) {
        super(owner, title, true);
        _owner = owner;

        setMaximumSize(new Dimension(600, 450));
    }

    public TableDisplayDialog(Frame owner, String title, boolean displaySaveButton, boolean displayApplyButton, boolean displayCloseButton) {
        // The flags are assigned after the delegating constructor, which works only because
        // neither constructor builds the buttons.
        this(owner, title);
        this.displayApplyButton = displayApplyButton;
        this.displaySaveButton = displaySaveButton;
        this.displayCloseButton = displayCloseButton;
    }
    
    /**
     * Default of no URL for the table panel; a subclass overriding this would pair it with
     * getUrlColumn, since both values go to the same panel constructor.
     */
    protected String getTableURL()
    {
        return null;
    }
    
    protected int getUrlColumn()
    {
        return 0;
    }

    public int[] getSelectedRows() {
        return this.selectedRows;
    }

    public Object[][] getSortedData() {
        return this.sortedData;
    }

    protected void initComponents() {
        _headers = this.initHeaders();
        Object [][] values = this.initData();

        // construct panel
        _pnlTable = new SortableTablePanel(_headers, values, getTableURL(), getUrlColumn(), true);

        // set layout manager
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        getContentPane().add(_pnlTable);
        Box buttonsBox = new Box(BoxLayout.X_AXIS);

        if (displaySaveButton) {
            // create buttons
            JButton btnSave = new JButton("Save", new ImageIcon(getClass().getResource("/images/Save24.gif")));
            btnSave.setMaximumSize(new Dimension(100, 35));
            btnSave.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {

                    // A null name means the user cancelled the file prompt, so nothing is written.
                    String filename = OutputUtilities.getFilename(_owner);
                    if (filename == null) {
                        return;
                    }
                    // Writes the panel's current rows with _headers as the column names.
                    OutputUtilities.writeStatTable(filename, _pnlTable.getData() , null, Arrays.asList(_headers));
                }
            });
            buttonsBox.add(btnSave);
        }

        if (displayApplyButton) {
            JButton btnApply = new JButton("Apply", new ImageIcon(getClass().getResource("/images/Check.png")));
            btnApply.setMaximumSize(new Dimension(100, 35));
            btnApply.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // Selection and data are captured before dispose so the caller can still read
                    // them once the modal call returns.
                    selectedRows = _pnlTable.getTable().getSelectedRows();
                    sortedData = _pnlTable.getData();
                    dispose();
                }
            });
            buttonsBox.add(btnApply);
        }
        
        if (displayCloseButton) {
            JButton btnClose = new JButton("Close", new ImageIcon(getClass().getResource("/images/Delete.png")));
            btnClose.setMaximumSize(new Dimension(100, 35));
            btnClose.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    selectedRows = null;
                    sortedData = null;
                    dispose();
                }
            });
            buttonsBox.add(btnClose);
        }
        
        getContentPane().add(Box.createVerticalStrut(5));
        getContentPane().add(buttonsBox);

        // Fixing the column order keeps the displayed columns in the same order as _headers, which
        // the Save listener writes as column names.
        _pnlTable.getTable().getTableHeader().setReorderingAllowed(false);

        pack();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension mySize = getSize();

        // Centers the packed dialog: a 1920x1080 screen and a 600x450 dialog give the location
        // (660, 315).
        setLocation((screenSize.width - mySize.width) / 2, (screenSize.height - mySize.height) / 2);
    }

    protected abstract String[] initHeaders();

    protected abstract Object[][] initData();
}
