/*
 * Lets the user assign items from a list to named groups, and passes the OK and Cancel clicks to a
 * listener supplied by the caller. The left list shows a working copy of the items, in which each
 * grouped item carries a " (group)" suffix, while the original list stays unchanged for lookups. A
 * boolean array indexed the same way records which items are taken. Defining a group stores the
 * selected items under the typed name in groups and appends the name to groupNames, which backs
 * the right list; removing a group reverses both steps. Callers may preload groups with
 * setGrouping after construction and read the result through the getters.
 */
package edu.mitetix.compbio.gui.dialog;

import edu.mitetix.compbio.util.OrderedHash;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class GroupingDlg extends JDialog implements ActionListener,
                                                    ListSelectionListener,
                                                    CaretListener{
  private static final int NAME_FIELD_SIZE = 25;
  public static final String OK_CMD = "  OK  ";
  public static final String CANCEL_CMD = "  Cancel  ";
  /**
   * Display copy of origElements; index i in elements, origElements and grouped refers to the same
   * item.
   */
  private List elements;
  private List origElements;
  /**
   * Backs the right-hand list and mirrors the keys of groups.
   */
  private Vector groupNames = new Vector();
  private OrderedHash<String, Object[]> groups = new OrderedHash<String, Object[]>();
  private JList elemList;
  private JList groupList;
  private JScrollPane listScroll;
  private JScrollPane groupListScroll;
  /**
   * When false, a group must be a run of adjacent list items.
   */
  private boolean allowSkip;
  private boolean[] grouped;
  private JButton moveRightBtn;
  private JButton moveLeftBtn;
  private JButton okBtn;
  private JButton cancelBtn;
  private JTextField nameField;
  private JLabel groupNameLabel;
  private static final Dimension LIST_BOX_SIZE = new Dimension(100, 200);


  public GroupingDlg(Frame inOwner, String inTitle, boolean modal, List inElements,
                     ActionListener inListener, boolean inAllowSkipping) throws HeadlessException {
    super(inOwner, inTitle, modal);
    init(inElements, inListener, inAllowSkipping);
  }

    /**
     * Loads existing groups, marking and labelling their members. An OrderedHash argument is used
     * as is, so later edits in the dialog change the caller's object; any other table is copied.
     * Members are found in origElements because the display copy may already carry suffixes.
     */
    public void setGrouping(Hashtable inGroupsHash) {
        if(inGroupsHash instanceof OrderedHash) {
            groups = (OrderedHash) inGroupsHash;
        } else
            groups = new OrderedHash<String, Object[]> (inGroupsHash);
        Object[] groupNamesArr = groups.keySet().toArray();
        for(int i = 0; i < groupNamesArr.length; i++) {
            String group_iName = groupNamesArr[i].toString();
            if(!groupNames.contains(group_iName))
                groupNames.add(group_iName);
            Object[] content = groups.get(groupNamesArr[i]);
            for(int j = 0; j < content.length; j++) {
                int ind = origElements.indexOf(content[j]);
                grouped[ind] = true;
                elements.set(ind, content[j] + " (" + group_iName + ")");
            }
        }
        groupList.setListData(groupNames);
        groupListScroll.setPreferredSize(LIST_BOX_SIZE);
        elemList.setListData(elements.toArray());
        listScroll.setPreferredSize(LIST_BOX_SIZE);
    }


    private void init(List inElements, ActionListener inListener, boolean inAllowSkipping) {
    allowSkip = inAllowSkipping;
    origElements = inElements;
    // A separate copy, so adding suffixes leaves the caller's list unchanged.
    elements = new ArrayList(origElements) ;
    grouped = new boolean[elements.size()];
    for(int i = 0; i < grouped.length; i++)
      grouped[i] = false;
    elemList = new JList(elements.toArray());
    elemList.addListSelectionListener(this);
    listScroll = new JScrollPane(elemList);
    listScroll.setPreferredSize(LIST_BOX_SIZE);
    groupList = new JList();
    groupListScroll = new JScrollPane(groupList);
    groupListScroll.setPreferredSize(listScroll.getPreferredSize());
    groupList.addListSelectionListener(this);

    nameField = new JTextField(NAME_FIELD_SIZE);
    // The name field, its label and both arrow buttons start disabled; the selection and caret
    // listeners enable them.
    nameField.setEnabled(false);
    nameField.addCaretListener(this);
    JPanel moveBtnsPanel = new JPanel();
    moveBtnsPanel.setLayout(new BoxLayout(moveBtnsPanel, BoxLayout.Y_AXIS));
    moveRightBtn = (JButton)moveBtnsPanel.add(new JButton("  >>  "));
    moveRightBtn.setToolTipText("Define group");
    moveLeftBtn = (JButton)moveBtnsPanel.add(new JButton("  <<  "));
    moveLeftBtn.setToolTipText("Remove group");
    moveRightBtn.setEnabled(false);
    moveRightBtn.addActionListener(this);
    moveLeftBtn.setEnabled(false);
    moveLeftBtn.addActionListener(this);

    Container c = getContentPane();
    c.setLayout(new BoxLayout(c, BoxLayout.Y_AXIS));
    JPanel panel1 = (JPanel)c.add(new JPanel());
    panel1.add(listScroll);
    panel1.add(moveBtnsPanel);
    panel1.add(groupListScroll);
    JPanel panel2 = (JPanel)c.add(new JPanel());
    groupNameLabel = new JLabel("Group name:");
     groupNameLabel.setEnabled(false);
    panel2.add(groupNameLabel);
    panel2.add(nameField);
    JPanel panel3 = (JPanel)c.add(new JPanel());
    okBtn = (JButton)panel3.add(new JButton(OK_CMD));
    // OK and Cancel go to the caller's listener rather than this dialog, so the caller decides
    // when to close and when to read the groups.
    okBtn.addActionListener(inListener);
    cancelBtn = (JButton)panel3.add(new JButton(CANCEL_CMD));
    cancelBtn.addActionListener(inListener);
  }

  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if(source.equals(moveRightBtn)) {
      // Defining a group. Validation rejects grouped items, so the selected values still equal the
      // original strings, and indexOf on the display list finds them before their labels change.
      if(!validateCurGroupSelection())
        return;
      String name = nameField.getText();
      nameField.setText("");
      Object[] selected = elemList.getSelectedValues();
      groups.put(name, selected);
      groupNames.add(name);
      for(int i = 0; i < selected.length; i++) {
        String newStr = selected[i].toString() + " (" + name + ")";
        int ind =elements.indexOf(selected[i]);
        grouped[ind] = true;
        elements.set(ind, newStr);
      }
      elemList.setListData(elements.toArray());
      listScroll.setPreferredSize(elemList.getPreferredSize());
      groupList.setListData(groupNames);
      groupListScroll.setPreferredSize(groupList.getPreferredSize());      
    }
    // Removal runs on every action this dialog receives and acts on whatever is selected in the
    // group list. Each removed group's members get their original labels back and become free for
    // regrouping.
    Object[] selection = groupList.getSelectedValues();
    for(int i = 0; i < selection.length; i++) {
      groupNames.remove(selection[i]);
      Object[] content_i = groups.remove(selection[i]);
      for(int j = 0; j < content_i.length; j++) {
        int ind = origElements.indexOf(content_i[j]);
        grouped[ind] = false;
        elements.set(ind, content_i[j]);
      }
      groupList.setListData(groupNames);
      elemList.setListData(elements.toArray());
    }
  }

  /**
   * Rejects three kinds of selection: one that contains an already grouped item, a non-consecutive
   * one when skipping is off, and one with a name already in use. JList returns indices in
   * ascending order, so 2,3,4 pass while 2,4 fail.
   */
  private boolean validateCurGroupSelection() {
    int[] selIndices = elemList.getSelectedIndices();
    for(int i = 0; i < selIndices.length; i++)
      if(grouped[selIndices[i]]) {
        JOptionPane.showMessageDialog(this, 
          "Illegal selection, some of the elements have already been grouped.");
        return false;
      }
    if(!allowSkip && selIndices.length > 1)
      for(int i = 1; i < selIndices.length; i++)
        if(selIndices[i] != selIndices[i-1] + 1) {
          JOptionPane.showMessageDialog(this,
            "Illegal selection, group elements must be consecutive.");
          return false;
        }
    String name = nameField.getText();
    if(groupNames.contains(name)) {
      JOptionPane.showMessageDialog(this, "The name \"" + name +
        "\" has already been used, please select a different name.");
      return false;
    }
    return true;
  }

  /**
   * Selecting items enables the name field; selecting a group enables the remove button.
   */
  public void valueChanged(ListSelectionEvent e) {
    Object source = e.getSource();
    if(source.equals(elemList)) {
      boolean enable = !elemList.isSelectionEmpty();
      nameField.setEnabled(enable);
      groupNameLabel.setEnabled(enable);
    }
    else {
      boolean enable = !groupList.isSelectionEmpty();
      moveLeftBtn.setEnabled(enable);
    }
  }

  public Object[] getGroupNames() {
    return groups.keySet().toArray();
  }

  public int getGroupCount() {
    return groups.keySet().size();
  }

  public Object[] getElemsInGroup(String inGroupName) {
    return (groups.get(inGroupName));
  }

  /**
   * Returns the live map, not a copy.
   */
  public OrderedHash<String, Object[]> getGroups() {
    return groups;
} 

  /**
   * The define button is enabled whenever the name field is non-empty, regardless of the item
   * selection.
   */
  public void caretUpdate(CaretEvent e) {
    Object source = e.getSource();
    if(source.equals(nameField)) {
      String text = nameField.getText();
      if(text == null || text.equals(""))
        moveRightBtn.setEnabled(false);
      else
        moveRightBtn.setEnabled(true);
    }
  }
}
