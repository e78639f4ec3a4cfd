/*
 * Provides the panel for editing one variable's logic as a text script, with coloring driven by
 * the LogicParser's markup. Buttons insert operator templates and variable names at the caret, or
 * open the wizard, If and table editors, whose results are written back into the script text.
 * Apply validates the text, parses it into a Logic, stores it on the variable, updates the model's
 * regulations and fires a logic-updated event. adjustForModel must run before adjustForVariable,
 * which rebuilds the shared parser for the chosen variable. doEditTable and updateTable share the
 * stored selection start.
 */
package edu.mitetix.compbio.metareg.view.forms;

import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.model.logic.Logic;
import edu.mitetix.compbio.metareg.model.logic.LogicParser;
import edu.mitetix.compbio.metareg.model.logic.TableLogic;
import edu.mitetix.compbio.metareg.view.renderers.MetaRegBorderFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.EtchedBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

/**
 * LogicEditor: Gives an ad-hoc textual editing of a logic 
 * A logic script may be typed manually by user or by 
 * selecting opearors from listed buttons. In addition, special
 * editors, such as the table editor, may be called.
 *
 */
public class LogicEditor extends JPanel
{
  
  //Data members
  // The current logic or null for view logic
  private Logic _log = null;
  // The current variable of null for view logic
  private Variable _var = null;
  
  /**
   * Set by adjustForModel; supplies variable names and the parser, and receives regulation updates
   * and the logic-updated event on apply.
   */
  private Model _model = null;
  private Application _applic;
  
  /**
   * Parser bound to the current model and variable. It is rebuilt by both adjust methods and used
   * for validation, parsing, markup and double-click operation bounds.
   */
  private LogicParser _lp = null;
  /**
   * Selection start saved by doEditTable before the table dialog opens; updateTable uses it to
   * find the value list to rewrite. It stays -1 until the first table edit.
   */
  private int iStoredSelectionStart = -1;
  private int iStoredSelectionEnd = -1;
  private int iStoredBracket = -1;

  // Variables declaration
  private JButton _btnApply;
  private JButton _btnCancel;
  private JButton _btnMin;
  private JButton _btnMax;
  private JButton _btnSum;
  private JButton _btnEditTable;
  private JButton _btnIf;
  private JButton _btnInsert;
  private JButton _btnWizard;
  private JComboBox _cmbVars;
  private JLabel _lblLogic;
  private JTextPane _txtLogic;
  private JLabel _lblComment;
  private JTextField _txtComment;
  private JLabel _lblId;
  /**
   * Styled document behind _txtLogic; its coloring is rebuilt from parser markup after every
   * insertion and removal.
   */
  private ScriptDocument _logicDoc;
  // End of variables declaration
  
  public LogicEditor(Application i_applic)
  {
    // GridBagLayout is required because initComponents places every sub-box with
    // GridBagConstraints.
    super(new GridBagLayout());
    _applic = i_applic;
    initComponents();
    setBorder(new EtchedBorder());
  }
  
  /**
   * adjustForModel: Initialize to a model. Should be called before 
   * adjustForVariable. 
   * @param model
   *          the source model
   */
  public void adjustForModel(Model model)
  {
    _model = model;
    // _var may still be null here when this runs first, as the javadoc asks; adjustForVariable
    // later replaces this parser with one bound to the variable.
    _lp = new LogicParser(_model,_var);
    
    // The TreeSet sorts the names and drops duplicates, so the combo lists each name once in
    // alphabetical order.
    Set<String> varNames = new TreeSet<String>(_model.getVarNames());
    Iterator<String> i = varNames.iterator();
    ((DefaultComboBoxModel)_cmbVars.getModel()).removeAllElements();
    
    while (i.hasNext())
    {
      ((DefaultComboBoxModel)_cmbVars.getModel()).addElement(i.next());  
    }
  }
    /**
   * initComponents: Initialize all the visual components of the form
   */
  private void initComponents() {
    
    _btnApply = new JButton();
    _btnCancel = new JButton();
    _btnWizard = new JButton("Wizard");
    _txtLogic = new JTextPane();
    _lblComment = new JLabel("Comment:");
    _txtComment = new JTextField();
    _lblId = new JLabel("Id:");
    _btnMin = new JButton();
    _btnMax = new JButton();
    _btnSum = new JButton();
    _btnEditTable = new JButton();
    _btnIf = new JButton("If...");
    _btnInsert = new JButton();
    
     //Create a GridBagLayout constraints 
    GridBagConstraints c = new GridBagConstraints();
    
    //Script box  
    Box boxScript = this.initScriptBox();
    // One constraints object is reused for every row, so each row resets the fields it relies on;
    // weightx=1.0, set at row 1, carries on to later rows.
    c.gridx=0;
    c.gridy=0;
    // ipady 50 gives the script box 50 extra pixels of height; it is reset to 0 for the rows
    // below.
    c.ipady = 50;
    c.fill = GridBagConstraints.BOTH; 
    c.gridwidth = 2;
    this.add(boxScript,c);
    
    Box boxAddCommand = initBoxAddCommand();
    Box boxAddSpecial = initBoxAddSpecial();
    c.fill = GridBagConstraints.HORIZONTAL;
    c.ipady = 0;
    c.gridx=0;
    c.gridy=1;
    c.weightx=1.0;
    c.gridwidth=1;    
    this.add(boxAddCommand,c);
    // Row 1 splits into two cells: operator buttons on the left, special editors on the right.
    c.gridx=1;    
    this.add(boxAddSpecial,c);
    
    // The variable inserter takes only the left cell of row 2.
    Box boxInsertVar = initBoxInsertVar();
    c.gridx=0;
    c.gridy=2;
    c.gridwidth=1;
    c.fill = GridBagConstraints.HORIZONTAL;
    this.add(boxInsertVar,c);

    c.gridx=0;
    c.gridy=3;
    c.gridwidth=2;
    c.fill = GridBagConstraints.HORIZONTAL;
    Box boxComment = initBoxComment();
    this.add(boxComment,c);
    
    JPanel boxButtons = initButtonsBox();
    c.gridx=0;
    c.gridy=4;
    c.gridwidth=2;
    c.fill = GridBagConstraints.HORIZONTAL;
    this.add(boxButtons,c);
  }
 
    /**
   * initButtonBox
   * @return JPanel - the initialized panel
   */
  private JPanel initButtonsBox() {
    
    JPanel boxButtons = new JPanel();
    
    _btnApply.setIcon(new ImageIcon(getClass().getResource("/images/Check.png"))) ; // NOI18N
    _btnApply.setToolTipText("Stores the logic");
    // Apply goes through applySettings, which validates the script before anything is stored.
    _btnApply.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        applySettings();
      }
    });

    _btnApply.setAlignmentX(0.5f);
    _btnApply.setMaximumSize(new Dimension(80, 30));
    boxButtons.add(_btnApply,java.awt.BorderLayout.CENTER);
    
    _btnWizard.setToolTipText("Opens the logic wiring editor");
    _btnWizard.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        //Open wizard
        LogicEditorWizard lew = new LogicEditorWizard(_applic,_model,_var);
        // The wizard is given a parsed logic only when the current text validates without error;
        // otherwise it opens without one.
        if (_lp.validate(_txtLogic.getText(),true) == null)
        {  
          lew.setLogic(_lp.parse(_txtLogic.getText(),null,true));
        }  
        lew.setVisible(true);
        // A null script leaves the text unchanged; otherwise the old coloring is cleared before
        // the wizard's script replaces the text.
        if (lew.getScript() != null)
        {
          clearStyles();
          _txtLogic.setText(lew.getScript());
        }
      }
    });
    
    boxButtons.setAlignmentX(0.5f);
    boxButtons.setMinimumSize(new Dimension(500, 50));
    
    return boxButtons;
  }
  

  private Box initScriptBox()
  {
    //Scipt BOX
    Box boxScript = new Box(BoxLayout.LINE_AXIS);
    //Document changes handler (for styling)
    _logicDoc = new ScriptDocument();
    // The listener recolors the script on each insertion and removal.
    _logicDoc.addDocumentListener(new ScriptTextListener());
    _txtLogic.setStyledDocument(_logicDoc);
    _txtLogic.setBorder(BorderFactory.createEtchedBorder ());
    // A double-click in the script selects the operation under the caret and decides whether Edit
    // Table is enabled.
    _txtLogic.addMouseListener(new ScriptMouseListener());
    _txtLogic.addCaretListener(new ScriptCaretListener());
    boxScript.add(new JScrollPane(_txtLogic));
    boxScript.add(Box.createHorizontalStrut(5));
    boxScript.add(_btnWizard);
    boxScript.setBorder(MetaRegBorderFactory.createTitledBorder("Logic script"));
    
    return boxScript;  
  }
  
  private Box initBoxAddCommand()
  {
    Box boxAddCommand = new Box(BoxLayout.LINE_AXIS);  
    boxAddCommand.setBorder(MetaRegBorderFactory.createTitledBorder("Add operator"));
    
    _btnMin.setText("Min()"); // NOI18N
    _btnMin.setToolTipText("Adds the Min() command to the script");
    _btnMin.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // Each template contains "(", so insertLogicText places the caret just after it, before
        // the comma.
        insertLogicText("Min(,)");
      }
    });
    boxAddCommand.add(_btnMin);
    boxAddCommand.add(Box.createHorizontalStrut(5));

    _btnMax.setText("Max()"); // NOI18N
    _btnMax.setToolTipText("Adds the Max() command to the script");
    _btnMax.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        insertLogicText("Max(,)");
      }
    });
    boxAddCommand.add(_btnMax);
    boxAddCommand.add(Box.createHorizontalStrut(5));
    
    _btnSum.setText("Sum()");
    _btnSum.setToolTipText("Adds the Sum() command to the script");
    _btnSum.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        insertLogicText("Sum(,)");
      }
    });
    boxAddCommand.add(_btnSum);
    boxAddCommand.add(Box.createHorizontalStrut(5));
    
    return boxAddCommand;
  }
  
  private Box initBoxAddSpecial()
  {
    //Buttons box    
    Box boxSpecial = new Box(BoxLayout.LINE_AXIS);
    boxSpecial.setBorder(MetaRegBorderFactory.createTitledBorder("Special logics"));
    
    _btnEditTable.setText("Edit Table..."); // NOI18N
    _btnEditTable.setToolTipText("Opens the table editor. A Table() commands has to be selected in the script (using double-click)");
    // The button starts disabled; it is enabled by double-clicking a Table operation or by
    // setEditingEnabled(true).
    _btnEditTable.setEnabled(false);
    _btnEditTable.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        doEditTable();
      }
    });
    boxSpecial.add(_btnEditTable);
    boxSpecial.add(Box.createHorizontalStrut(5));
    
    _btnIf.setToolTipText("Opens the conditional logic editor.");
    _btnIf.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        IfEditor ifEdit = new IfEditor(_applic.getViewManager().getMainWindow(),_model,_var);
      
        ifEdit.setVisible(true);
        // The result is read right after setVisible returns; a null logic returns without touching
        // the script or comment.
        if (ifEdit.getLogic() == null)
          return;
      
        // The editor's logic becomes the current logic, and its script and the dialog's string
        // replace the script text and comment.
        _log =ifEdit.getLogic();
        clearStyles();
        _txtLogic.setText(_log.getScript());
        _txtComment.setText(ifEdit.getString());
      }

    });
    boxSpecial.add(_btnIf);
    
    return boxSpecial;
  }
  
  private Box initBoxComment()
  {
    //Comment box
    Box boxComment = new Box(BoxLayout.LINE_AXIS);
    _txtComment.setColumns(30);
    _txtComment.setToolTipText("A general comment about the logic");
    _txtComment.setBorder(BorderFactory.createEtchedBorder());
    // This listener reads the caret and text of _txtLogic, so a double-click in the comment field
    // acts on the script's current caret.
    _txtComment.addMouseListener(new ScriptMouseListener());
    boxComment.add(_txtComment);
    boxComment.setBorder(MetaRegBorderFactory.createTitledBorder("Comment"));

    return boxComment;
  }  
  
  private Box initBoxInsertVar()
  {
    //Insert variable box    
    Box boxInsertVar = new Box(BoxLayout.LINE_AXIS);
    boxInsertVar.setBorder(MetaRegBorderFactory.createTitledBorder("Insert variable name"));

    _cmbVars = new JComboBox();
    _cmbVars.setOpaque(true);
    _cmbVars.setMaximumSize(new Dimension(150, 30));
    boxInsertVar.add(_cmbVars);
    boxInsertVar.add(Box.createHorizontalStrut(5));
    // The button created in initComponents is replaced here by a new one, and this one is the
    // button added to the panel.
    _btnInsert = new JButton("Insert");
    _btnInsert.setToolTipText("Adds the name of the variable into the script");
    _btnInsert.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        insertLogicText((String)_cmbVars.getSelectedItem());
      }
    });
    
    boxInsertVar.add(_btnInsert);
    boxInsertVar.setMinimumSize(new Dimension(400, 40));
    return boxInsertVar;
  }
 
  //Initialize fields
  private void initFields()
  {
    // When the variable has no logic, the fields keep their current contents.
    if (_log != null)
    {
      // The text is regenerated from the Logic by the parser, so it shows the parser's form of the
      // script.
      String str = _lp.getScript(_log);
      _txtLogic.setText(str);
      _txtComment.setText(_log.getComment());
      _lblId.setText("Id: " + String.valueOf(_log.Id()));
      setStyles();
    }
  }
  
  //ClearStyles
  private void clearStyles()
  {
    // The "Clear" style carries no attributes; replace=true over the range starting at 0 strips
    // all coloring from the script.
    Style clearstyle = _logicDoc.addStyle("Clear",null);
    _logicDoc.setCharacterAttributes(0,Integer.MAX_VALUE,clearstyle,true);
  }
  
  //Sets the styles for as text of the logic script
  //each operator type is given a unique style
  private void setStyles()
  {
    //Operations
    Style opstyle = _logicDoc.addStyle("Blue",null);
    StyleConstants.setForeground(opstyle, Color.BLUE);
    //Variables
    Style varstyle = _logicDoc.addStyle("Brown",null);
    StyleConstants.setForeground(varstyle, new Color(200,0,0));
    //Constants
    Style conststyle = _logicDoc.addStyle("Magenta",null);
    StyleConstants.setForeground(conststyle, Color.MAGENTA);
    //trailing errors
    Style errorstyle = _logicDoc.addStyle("Red",null);
    StyleConstants.setForeground(errorstyle, Color.RED);
    
    // An empty script has no markup, so only the styles are defined.
    if (_txtLogic.getText().equals("")) return;
    
    //The styles are built from a mark-up data structure
    Vector markup = _lp.buildMarkUp(_txtLogic.getText(),0);
    // Each markup entry is a Vector of begin offset, end offset and markup type, built from the
    // whole text starting at offset 0.
    Iterator i = markup.iterator();
    while (i.hasNext())
    {
      Style cur_style = null;
      Vector v = (Vector)i.next();
      Integer begin = (Integer)v.get(0);
      Integer end = (Integer)v.get(1);
      Integer type = (Integer)v.get(2);
      
      // A type that matches none of the four cases leaves cur_style null, so that range stays
      // uncolored.
      switch (type)
      {
        case LogicParser.VARIABLE_MARKUP:
        {
          cur_style = varstyle;
          break;
        }

        case LogicParser.CONST_MARKUP:
        {
          cur_style = conststyle;
          break;
        }

        case LogicParser.OPERATION_MARKUP:
        {
          cur_style = opstyle;
          break;
        }

        case LogicParser.ERROR_MARKUP:
        {
          cur_style = errorstyle;
          break;
        }
      }
      
      //If possible, set the style
      if (cur_style != null)
      {
        // A range is applied only when it lies inside the document. With length 10, entry (2,5)
        // colors three characters from offset 2, while entry (0,10) is skipped because its end is
        // not below 10.
        if (begin >= 0 && begin < _logicDoc.getLength() - 1 &&
            end > 0 && end < _logicDoc.getLength())
        {
          try
          {
            // replace=true overwrites any earlier coloring on the range; exceptions are ignored,
            // leaving the range as it was.
            _logicDoc.setCharacterAttributes(begin,end-begin,cur_style,true);
          }
          catch (Exception e) {}
        }
      }
    }
  }
  
  public boolean isDirty()
  {
    // _var is dereferenced, so adjustForVariable must have run. A variable with no logic always
    // counts as dirty; otherwise the logic's toString is compared with the text.
    if (_var.getLogic() == null) return true;
    
    if (!_var.getLogic().toString().equals(_txtLogic.getText()))
    {
      return true;
    }
      
    return false;
  }
  
  public void applySettings()
  {
    //Check for errors first of all, if found return errors
    String script = _txtLogic.getText();
    // After telling the user, an empty script is replaced by the constant "1", which is written
    // back into the pane and then validated.
    if (script == null || script.equals(""))
    {
      _applic.getViewManager().showInformationMessageDialog(
              "Logic Editor",
              "Logic set to a constant 1"
      ); 
      script = "1";
      _txtLogic.setText(script);
    }
    
    // A validation error is shown in a dialog and the method returns, leaving the editor open and
    // nothing stored.
    LogicParser.LogicParseError error = _lp.validate(script,true);
    if (error != null)
    {
      _applic.getViewManager().showErrorMessageDialog(this,
              "Logic parsing",error.getError()
      );
      
      return;
    }
    
    // The add-to-model flag is on only for this parse and is turned off right after, so later
    // parses in this class run with it off.
    _lp.setAddToModel(true);
    Logic res = _lp.parse(script,null,true);
    _lp.setAddToModel(false);
    res.setComment(_txtComment.getText());
    // Prints the parser's regenerated script to standard output.
    System.out.println(_lp.getScript(res));
    // The logic is stored and regulations are updated before the panel hides and the event fires,
    // so listeners see the updated variable.
    _var.setLogic(res);
    _model.updateRegulations(_var);
    setStyles();
    this.setVisible(false);
    _model.fireVariableLogicUpdated(this,_var);
  }
  
  void doEditTable()
  {
    //Get selected text 
    String sel= _txtLogic.getSelectedText();
    Logic tl = _lp.parse(sel,null,false); 
    if (tl ==null || !(tl instanceof TableLogic))
    {
      JOptionPane.showMessageDialog(
              this,
              "No proper table logic is selected!");
      return;
    }
    
		// The selection start is saved so updateTable can find the table's value list once the
		// dialog returns.
		iStoredSelectionStart = _txtLogic.getSelectionStart();
		iStoredSelectionEnd = _txtLogic.getSelectionEnd();

    //Open a dialog and pass it a std logic if relevant
    TableLogicEditor tle = new TableLogicEditor((TableLogic)tl,_applic.getViewManager().getMainWindow(),true,false); 
		tle.setVisible(true);
		// Null table values leave the text unchanged; editing is re-enabled in both cases.
		if (tle.getTableValues() != null)
			updateTable(tle.getTableValues());
	  setEditingEnabled(true);
	}
  
  //Update the table logic inthe current text
  private void updateTable(Vector i_values)
  {
    if (i_values == null )return;
    
    String sVals = "";
    //Convert the vector to string
    for (int k = 0; k< i_values.size(); k++)
    {
      if (k > 0) sVals += " ";
      Integer val = (Integer)i_values.get(k);
      sVals += String.valueOf(val);
    }
	  
    //Update the text
    String txtLog = _txtLogic.getText();
    // The selection is taken to start with "Table[". In "Max(Table[0 1],x)" the start is 4, pos1
    // is 10 and pos2 is 13 (the ']'), giving "Max(Table[1 0 2],x)".
    int pos1 = iStoredSelectionStart +  "Table[".length();
    int pos2 = txtLog.indexOf(']',pos1);
    txtLog = txtLog.substring(0, pos1) + sVals +  txtLog.substring(pos2);
    
    //Clear styles
    clearStyles();
    _txtLogic.setText(txtLog);
  }
 
  //Inserts thetext at the current caret position
  private void insertLogicText(String i_sNewText)
  {
    String new_txt;
    String txt = _txtLogic.getText();
    int pos = _txtLogic.getCaretPosition();
    // When the caret is past the start, the text is spliced at the caret, e.g. "ab" with caret 1
    // and "X" gives "aXb". At caret 0 an empty script just becomes the new text, and a non-empty
    // one gets the new text appended.
    if (pos > 0)
    {
      new_txt = txt.subSequence(0, pos) + i_sNewText + txt.subSequence(pos,txt.length()); 
    }  
    else
    {  
      if (pos == txt.length()) 
      {
        new_txt = i_sNewText + txt; 
      }  
      else
        new_txt = txt + i_sNewText;
    }
    
    clearStyles();
    _txtLogic.setText(new_txt);
    //If the update text contains '(', move inside automatically
    int new_pos = i_sNewText.indexOf("(");
    try
    {
      if (new_pos != -1) _txtLogic.setCaretPosition(_txtLogic.getCaretPosition() + new_pos + 1);
    }
    catch (Exception e){}
    
    // Focus goes back to the script so typing continues there.
    _txtLogic.requestFocus();
  }
  
  private void closeDialog(java.awt.event.WindowEvent evt) {
    
    this.setVisible(false);
  } 
  
  /**
   * setEditingEnabled:  as it looks
   * @param flag
   *          true= enable/ false disable
   */
  public void setEditingEnabled(boolean flag)
  {
    // Enabling also enables Edit Table, whatever is selected; the Wizard, If and Insert buttons
    // are not affected.
    _btnApply.setEnabled(flag);
    _btnMin.setEnabled(flag);
    _btnMax.setEnabled(flag);
    _btnSum.setEnabled(flag);
    _btnEditTable.setEnabled(flag);
    _cmbVars.setEnabled(flag);
    _txtLogic.setEnabled(flag);
    _txtComment.setEnabled(flag);
  }
  
  /**
   * adjustForVariable: Intializes the dialog for the passed variable
   */
  
  public void adjustForVariable(Variable var)
  {
    // _var is set before the parser is rebuilt so the parser binds to this variable; _model must
    // already be set by adjustForModel.
    _log = var.getLogic();  
    _var = var;
    _lp =new LogicParser(_model,_var);
    initFields();
  }
  
  //Mouse listener
  private class ScriptMouseListener implements MouseListener
  {
    @Override
    public void mouseClicked(MouseEvent evt)
    {
      //Select the operator, e.g. Table
      if (evt.getClickCount()>1)
      {
        // Only multi-clicks act; a caret at or next to the end of the text is ignored, and the
        // bounds are searched from the character before the caret.
        int pos = _txtLogic.getCaretPosition();
        if (pos >= _txtLogic.getText().length()-1) return;
        LogicParser.LogicOperationBounds ob = _lp.getOperationBounds(_txtLogic.getText(),pos - 1);
        if (ob != null)
        { 
          _txtLogic.select(ob.iLeftBound, ob.iRightBound);
          // Edit Table is enabled only for an operation whose name starts with "Table"; the length
          // check keeps substring(0,5) in range.
          if (ob.sOperation.length() > 4 && ob.sOperation.substring(0,5).equals("Table"))
          {
            _btnEditTable.setEnabled(true);
          }  
          else
            _btnEditTable.setEnabled(false);
        }  
      }
    }

    @Override
    public void mouseEntered(MouseEvent evt){}

    @Override
    public void mouseExited(MouseEvent evt){}


    @Override
    public void mousePressed(MouseEvent evt){}


    @Override
    public void mouseReleased(MouseEvent evt){}
    
  }
  
  private class ScriptCaretListener implements CaretListener
  {
    @Override
    public void caretUpdate(CaretEvent evt) {
    }
  }
  
  private class ScriptTextListener implements DocumentListener
  {
    //Document listenener
    public void changedUpdate(DocumentEvent evt) 
    {

    }
    
    public void insertUpdate(DocumentEvent evt) 
    {
      // Each insertion or removal recolors the whole script from freshly built markup.
      if (_txtLogic != null) setStyles(); 
    }
    
    public void removeUpdate(DocumentEvent evt) 
    {
      if (_txtLogic != null) setStyles(); 
    }
  }
    
  /**
   * Hooks the document's own update methods so the whole script is recolored after each insertion
   * and removal, in addition to the document listener.
   */
  private class ScriptDocument extends DefaultStyledDocument
  {
    protected void insertUpdate(AbstractDocument.DefaultDocumentEvent chng,AttributeSet attr)
    {
      super.insertUpdate(chng,attr);
      setStyles();
    }  
    
    protected void removeUpdate(AbstractDocument.DefaultDocumentEvent chng,AttributeSet attr)
    {
      super.insertUpdate(chng,attr);
      setStyles();
    }
    
    
  }
}
