package edu.mitetix.compbio.metareg.model.logic;

import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.ModelInstance;
import edu.mitetix.compbio.metareg.model.Variable;

import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Parses, validates and marks up string representations of logic functions.
 */
public class LogicParser
{
	// Легальные операции
	private final String[] vLegalOperation =
	{ "Min", "Max", "Sum", "Sub" };

	// MARKUP TYPES
	public final static int VARIABLE_MARKUP = 0;

	public final static int CONST_MARKUP = 1;

	public final static int OPEN_BRACKET_MARKUP = 2;

	public final static int CLOSING_BRACKET_MARKUP = 3;

	public final static int OPERATION_MARKUP = 4;

	public final static int TABLE_MARKUP = 5;

	public final static int COMA_MARKUP = 6;

	public final static int ERROR_MARKUP = 7;

	private Variable _myVar = null; // переменная, которая задаётся логической функцией
	
	private Model _model;

	private boolean _bAddtoModel = false;

	/**
	 * Constructor. Binds the parser to the model. Uses variable i_var to avoid
	 * self-regulation.
	 * 
	 * @param i_model
	 *            The model
	 * @param i_var
	 *            The variable that distributed by the logic function
	 */
	public LogicParser(Model i_model, Variable i_var)
	{
		_model = i_model;
		_myVar = i_var;
	}

	/**
	 * Sets the add-to-model flag.
	 * 
	 * @param i_bAddToModel
	 */
	public void setAddToModel(boolean i_bAddToModel)
	{
		_bAddtoModel = i_bAddToModel;
	}

	/**
	 * Validated the string representation of the functions. If the rule is
	 * valid, returns null, otherwize returns the first encountered error.
	 * 
	 * @param script
	 * @return
	 */
	public LogicParseError validate(String script, boolean strictTableLength)
	{
		int iOpenBrackets = 0;
		boolean containsBrackets = false;

		if (script == null)
			return new CustomParseError();

		if (script.length() == 0)
			return new EmptyExpressionParseError();

		// One pass keeps a running bracket count. A ')' that comes before its '(' fails at once,
		// even when the totals balance, e.g. "Min)a(".
		for (int i = 0; i < script.length(); i++)
		{
			if (script.charAt(i) == '(')
			{
				iOpenBrackets++;
				containsBrackets = true;
			}
			if (script.charAt(i) == ')')
			{
				iOpenBrackets--;
			}

			if (iOpenBrackets < 0)
			{
				return new BracketingParseError();
			}
		}

		if (iOpenBrackets != 0)
		{
			return new BracketingParseError();
		}

		// Only the first '(' and the last ')' split the script. "Max(a,Min(b,c))" gives command
		// "Max" and operands "a,Min(b,c)", and each operand is then validated recursively.
		if (containsBrackets)
		{
			String command = script.substring(0, script.indexOf("("));
			int pos1 = script.indexOf("(") + 1;
			int pos2 = script.lastIndexOf(")");
			if (pos2 < pos1 && (command.length() < 5 || !command.substring(0, 5).equals("Table")))
			{
				return new NoOperandsParseError();
			}
			// Empty brackets, as in "Max()", give an empty operand string, which validateOperands
			// accepts.
			String operands = script.substring(pos1, pos2);

			// check whether the command is legal
			LogicParseError op_error = validateOperation(command);
			if (op_error != null)
			{
				return op_error;
			}
			
			// check whether operands are legal
			LogicParseError operandError = validateOperands(operands, strictTableLength);
			// Operands are checked before the Table branch below, because validateTable parses
			// each operand and asks it for its cardinality, which needs valid operands.
			if (operandError != null)
			{
				return operandError;
			}
	
			// additional validation for Table
			if (command.length() > 5)
				if (command.subSequence(0, 5).equals("Table")) {

					// checking contents of the table
					return validateTable(command, operands, strictTableLength);
				}			
		}
		else
		{
			// check whether parsing a valid variable
			// check whether parsing a valid const
			return validateSingleton(script);
		}
		// Reached for Min, Max, Sum and Sub once their operands are valid.
		return null;
	}

	/**
	 * Parses the logic functions and returns the top-most Logic object. If call
	 * contains an existing logic, then the new built logic will be added to the
	 * existing logic's inputs.
	 * 
	 * @param script
	 *            String representation of the function
	 * @param log
	 *            Optional parameter. If exists, a parsed tree will be added to
	 *            this given log.
	 * @return new Logic or passed log with a logic tree added to it
	 */
	public Logic parse(String script, Logic log, boolean strictTableLength)
	{
		// Validating first means every recursive parse below gets a well-formed script. Any error
		// gives null, and no logic is built for the script.
		if (validate(script, strictTableLength) != null)
			return null;

		boolean containsBrackets = false;

		if (script.length() == 0)
			return null;

		for (int i = 0; i < script.length(); i++)
		{
			if (script.charAt(i) == '(')
			{
				containsBrackets = true;
				break;
			}
		}

		Logic new_logic = null;

		if (containsBrackets)
		{
			String command = script.substring(0, script.indexOf("("));
			int pos1 = script.indexOf("(") + 1;
			int pos2 = script.lastIndexOf(")");
			if (pos2 < pos1)
			{
				return null;
			}
			String operands = script.substring(pos1, pos2);
			// The operation node is created (and added to the model when adding is on) before its
			// operands. Each operand is then parsed with this node as its parent, so it becomes one
			// of the node's inputs.
			new_logic = parseOperation(command);

			parseOperands(operands, new_logic, strictTableLength);
			// When log is given, the new node becomes one of its inputs and log itself is
			// returned.
			if (log != null)
			{
				log.addInput(new_logic);
				return log;
			}
			else
			{
				return new_logic;
			}
		}
		else
		{
			// check whether parsing a valid variable
			// check whether parsing a valid const
			return parseSingleton(script, log);
		}
	}

	/**
	 * Builds the parsed information for the string - locations of markup and
	 * their corresponding meaning (operation or variable markup) as a vector of
	 * vectors. Each vector of markup represents first location of the segment,
	 * second the location of the end of the segment, third the enum of the
	 * segment type.
	 * 
	 * @param script
	 * @return
	 */
	public Vector buildMarkUp(String script, int begin)
	{
		int iOpenBrackets = 0;
		Vector markup = new Vector();
		boolean containsBrackets = false;

		if (script.length() == 0)
			return markup;

		for (int i = 0; i < script.length(); i++)
		{
			if (script.charAt(i) == '(')
			{
				iOpenBrackets++;
				containsBrackets = true;
			}
			if (script.charAt(i) == ')')
			{
				iOpenBrackets--;
			}
		}

		if (containsBrackets)
		{
			String command = script.substring(0, script.indexOf("("));
			int pos1 = script.indexOf("(") + 1;
			int pos2 = script.lastIndexOf(")");
			// Without a ')' after the first '(' the operands get no markup, and only the command row
			// is added.
			if (pos2 >= pos1)
			{
				String operands = script.substring(pos1, pos2);
				// Operand rows come before the command's own row. Offsets are absolute: the extra
				// 1 skips the '('. For "Max(a,b)" at begin 0 the rows are [4,5,VARIABLE],
				// [6,7,VARIABLE] and then [0,3,OPERATION].
				markup.addAll(markUpOperands(operands, begin
						+ command.length() + 1));
			}

			Vector new_row = new Vector();
			new_row.addElement(new Integer(begin));
			new_row.addElement(new Integer(begin + command.length()));
			// An unrecognised command name is still marked, as ERROR_MARKUP, so it can be shown as
			// an error.
			if (isCommand(command))
				new_row.addElement(new Integer(OPERATION_MARKUP));
			else
				new_row.addElement(new Integer(ERROR_MARKUP));

			markup.addElement(new_row);
		}
		else
		{
			markup.addAll(markUpSingleton(script, begin));
		}

		return markup;
	}

	/**
	 * Returns the string representation of the given logic.
	 * 
	 * @param i_log
	 * @return
	 */
	public String getScript(Logic i_log)
	{
		String output = "";

		if (i_log == null)
			return "Empty Logic!";

		if (_model == null)
			return "Empty model!";

		// A node with no inputs prints as nothing, unless it is a TableLogic, which prints as its
		// first table value.
		if (i_log.NInputs() == 0)
		{
			if (i_log instanceof TableLogic)
			{
				TableLogic tl = (TableLogic) i_log;
				if (tl.getTable().size() > 0)
				{
					return String.valueOf(tl.getTableValue(0));
				}
			}
			return "";
		}

		// EqualsLogic prints as its single input, with no operation around it.
		if (i_log instanceof EqualsLogic)
		{
			return i_log.getInputScript(0);
		}

		output += getLogicOperation(i_log) + "(";

		for (int k = 0; k < i_log.getInputs().size(); k++)
		{
			if (k > 0)
			{
				output += ",";
			}
			ModelInstance inp = i_log.getInput(k);
			if (inp instanceof Logic)
			{
				output += getScript((Logic) inp);
			}
			else
			{
				// Inputs that are not logic are variables, and they print as their comment text.
				output += (((Variable) inp).getComment());
			}
		}

		output += ")";
		return output;
	}

	/**
	 * Returns the bounds of the logic operation ( operation_name(operands) ) at
	 * the given position. If the position is not within a logic operation,
	 * returns null.
	 * 
	 * @param script
	 *            The script
	 * @param i_pos
	 *            The position
	 * @return Left and right bounds and operation name, or null if the position
	 *         is not within an operation
	 */
	public LogicOperationBounds getOperationBounds(String script, int i_pos)
	{
		LogicOperationBounds bounds = new LogicOperationBounds();

		// Both -1 and the script length mean there is no character at the position.
		if (i_pos == -1 || i_pos == script.length())
			return null;

		char nextChar = script.charAt(i_pos);

		if (!Character.isLetterOrDigit(nextChar))
			return null;

		// move left
		int iOpStart = i_pos;
		// Walks left over letters and digits to the start of the operation name.
		while (iOpStart > 0 && Character.isLetterOrDigit(script.charAt(iOpStart - 1)))
			iOpStart--;

		// move right until brackets
		int iOpEnd = i_pos;
		// Spaces and square brackets are accepted, so a name like "Table[0 1]" is taken whole.
		while (iOpEnd + 1 < script.length()
				&& (Character.isLetterOrDigit(script.charAt(iOpEnd + 1))
						|| script.charAt(iOpEnd + 1) == ' '
						|| script.charAt(iOpEnd + 1) == '['
						|| script.charAt(iOpEnd + 1) == ']'))
		{
			iOpEnd++;
		}

		iOpEnd++;
		bounds.sOperation = script.substring(iOpStart, iOpEnd);
		// this is the first character after the operation name
		nextChar = iOpEnd < script.length() ? script.charAt(iOpEnd) : ' ';
		if (nextChar == '(')
		{
			int iOpenBrackets = 1;
			// Stops with iOpEnd on the matching ')'. The right bound is one past it: for
			// "Max(a,b)" at position 1 the bounds are 0 and 8, with operation "Max".
			while (iOpenBrackets > 0 && ++iOpEnd < script.length())
			{
				if (script.charAt(iOpEnd) == '(')
					iOpenBrackets++;
				if (script.charAt(iOpEnd) == ')')
					iOpenBrackets--;
			}
		}

		bounds.iLeftBound = iOpStart;
		bounds.iRightBound = iOpEnd + 1;

		return bounds;
	}

	public int getOpeningBracket(String script, int pos)
	{
		LogicOperationBounds bounds = new LogicOperationBounds();

		if (pos == -1 || pos == script.length())
			return -1;

		char nextChar = script.charAt(pos);

		int iClosedBrackets = 1;
		// Scans left from pos-1 for the '(' that encloses pos, skipping balanced pairs. In
		// "Max(a,b)", position 5 gives 3.
		for (int k = pos; k-- > 0;)
		{
			if (script.charAt(k) == '(')
				if (--iClosedBrackets == 0)
					return k;
			if (script.charAt(k) == ')')
				iClosedBrackets++;
		}
		return -1;
	}

	public int getClosingBracket(String script, int pos)
	{
		LogicOperationBounds bounds = new LogicOperationBounds();

		if (pos == -1 || pos == script.length())
			return -1;

		char nextChar = script.charAt(pos);

		int iOpenBrackets = 1;
		// Scans right from pos+1 for the ')' that closes the enclosing bracket. In "Max(a,b)",
		// position 5 gives 7.
		for (int k = pos; k++ < script.length() - 1;)
		{
			if (script.charAt(k) == ')')
				if (--iOpenBrackets == 0)
					return k;
			if (script.charAt(k) == '(')
				iOpenBrackets++;
		}
		return -1;
	}

	/**
	 * Returns the operation command for the given logic
	 * 
	 * @param i_log
	 * @return
	 */
	public String getLogicOperation(Logic i_log)
	{
		String sType = i_log.getType();
		if (sType.equals("max"))
		{
			return "Max";
		}
		if (sType.equals("min"))
		{
			return "Min";
		}
		if (sType.equals("sum"))
		{
			return "Sum";
		}
		if (sType.equals("sub"))
		{
			return "Sub";
		}
		// Values are joined by single spaces, the form validateTable splits on. Values 0,1,1,2
		// give "Table[0 1 1 2]".
		if (sType.equals("table"))
		{
			String output = "Table[";
			TableLogic tl = (TableLogic) i_log;
			Vector tbl = tl.getTable();

			for (int k = 0; k < tbl.size(); k++)
			{
				if (k > 0)
					output += " ";
				output += tl.getTableValue(k);
			}
			output += "]";
			return output;
		}
		// Types not listed give an empty operation name.
		return "";
	}

	private LogicParseError validateTable(String command, String operands,
			boolean strictTableLength)
	{
		int pos1 = command.indexOf("[") + 1;
		int pos2 = command.lastIndexOf("]");
		// Splitting on a single space means two adjacent spaces yield an empty token. That token
		// fails parseInt and is reported as InvalidTableValue.
		String[] vals = command.substring(pos1, pos2).split(" ");
		// Checking whether all values are numeric
		for (int k = 0; k < vals.length; k++)
		{
			try
			{
				int val = Integer.parseInt(vals[k]);
				// and lower then _cardinality
				if (val > _myVar.getCardinality() - 1) {
					return new TableValueHigherThanCardinality(vals[k]);
				}
			}
			catch (NumberFormatException exp)
			{
				return new InvalidTableValue(vals[k]);
			}
		}

		// Get the expected number of table values
		Vector ops = operands.equals("") ? new Vector() : getOperands(operands, null);
		Iterator i = ops.iterator();
		// One value is needed per combination of operand values. Operands with cardinalities 2 and
		// 3 need 6 values. The operands are parsed only for their cardinality, so nothing is added
		// to the model here.
		int card = 1;
		boolean bAddtoModel = _bAddtoModel;
		_bAddtoModel = false;
		while (i.hasNext())
		{
			// Parse
			Logic opLogic = parse((String) i.next(), null, strictTableLength);
			card *= opLogic.getCardinality();
		}
		_bAddtoModel = bAddtoModel;

		// When strictTableLength is false, only the values themselves are checked, and a count
		// mismatch is accepted.
		if (strictTableLength && card != vals.length)
			return new InvalidTableNumberOfValues(card, vals.length);
		else
			return null;
	}

	private LogicParseError validateSingleton(String script)
	{
		// A variable name is tried before a number, so a variable named like a number is taken as
		// the variable.
		if (_model.getVariable(script) != null)
		{
			// An expression may not refer to the variable it defines.
			if (_myVar != null && _model.getVariable(script) == _myVar)
			{
				return new SelfRegulationError();
			}
			else
			{
				return null;
			}
		}

		// If not, check whether parsing a valid const
		Integer iConst;
		try
		{
			iConst = Integer.valueOf(script);
		}
		catch (NumberFormatException exp)
		{
			return new UnknownVariableParseError(script);
		}
		return null;
	}

	/**
	 * Builds the mark up of a variable
	 * 
	 * @param script
	 * @param begin
	 * @return
	 */
	private Vector markUpSingleton(String script, int begin)
	{
		Vector markup = new Vector();

		Vector new_row = new Vector();
		new_row.addElement(new Integer(begin));
		new_row.addElement(new Integer(begin + script.length()));

		// Same order as validation: a variable first, then an integer constant, otherwise an
		// error.
		if (_model.getVariable(script) != null)
		{
			new_row.addElement(new Integer(VARIABLE_MARKUP));
		}
		else if (isInteger(script))
		{
			new_row.addElement(new Integer(CONST_MARKUP));
		}
		else
		{
			new_row.addElement(new Integer(ERROR_MARKUP));
		}
		markup.addElement(new_row);
		return markup;
	}

	private boolean isInteger(String script)
	{
		try
		{
			Integer.parseInt(script);
		}
		catch (NumberFormatException exp)
		{
			return false;
		}
		return true;
	}

	private boolean isCommand(String script)
	{
		// Names are matched here ignoring case, while validateOperation and parseOperation compare
		// them exactly.
		if (!(script.equalsIgnoreCase("Max")
				|| script.equalsIgnoreCase("Min")
				|| script.equalsIgnoreCase("Sum")
				|| script.equalsIgnoreCase("Sub") || (script.length() > 4 && script
				.substring(0, 5).equalsIgnoreCase("Table"))))
			return false;
		else
			return true;
	}

	/**
	 * Parses a stand-along variable or a number
	 * 
	 * @param script
	 * @param log
	 * @return
	 */
	private Logic parseSingleton(String script, Logic log)
	{
		Variable var = _model.getVariable(script);
		if (var != null)
		{
			// Under a parent the variable is added directly as an input. Only a top-level variable
			// is wrapped in an EqualsLogic, which is also added to the model when adding is on.
			if (log != null)
			{
				log.addInput(var);
				return log;
			}
			else
			{
				EqualsLogic new_log = new EqualsLogic(_model, var);
				if (_bAddtoModel)
					_model.addLogic(new_log);
				return new_log;
			}
		}

		// not, check whether parsing a valid const
		Integer iConst;
		try
		{
			iConst = Integer.valueOf(script);
		}
		catch (NumberFormatException exp)
		{
			return null;
		}
		// Constant logic is obtained from the model rather than created here.
		Logic const_logic = _model.getConstLogic(iConst);
		if (log == null)
		{
			return const_logic;
		}
		log.addInput(const_logic);
		return log;
	}

	/**
	 * Validates the given operation name. If an error exists, returns a
	 * ParseError object, otherwise null.
	 * 
	 * @param script
	 * @return
	 */
	private LogicParseError validateOperation(String script)
	{ // Validate that default command
		for (int i = 0; i < vLegalOperation.length; i++)
		{
			if (vLegalOperation[i].equals(script))
				return null;
		}

		// A Table name needs a '[' before its last ']'. Because 1 is added to indexOf, a missing
		// '[' gives 0. So "Table" alone, with pos1 0 and pos2 -1, is rejected.
		if (script.length() > 4 && script.substring(0, 5).equals("Table"))
		{
			int pos1 = script.indexOf("[") + 1;
			int pos2 = script.lastIndexOf("]");
			if (pos1 > pos2 || pos1 == -1 || pos1 == -2)
			{
				return new InvalidTableSyntaxParseError(script);
			}
			else
				return null;
		}
		return new UnknownOperationParseError(script);
	}

	/**
	 * Parses the given operation name
	 * 
	 * @param script
	 * @return
	 */
	private Logic parseOperation(String script)
	{ // Parse that default command
		Logic new_log = null;
		if (script.equals("Min"))
		{
			new_log = new SimpleLogic(_model);
			new_log.setType("min");
		}
		else if (script.equals("Max"))
		{
			new_log = new SimpleLogic(_model);
			new_log.setType("max");
		}
		else if (script.equals("Sum"))
		{
			new_log = new SimpleLogic(_model);
			new_log.setType("sum");
		}
		else if (script.equals("Sub"))
		{
			new_log = new SimpleLogic(_model);
			new_log.setType("sub");
		}
		else if (script.substring(0, 5).equals("Table"))
		{
			// Reached only after validation, so a name that is none of the four operations starts
			// with "Table". The values lie between the first '[' and the last ']': "Table[0 1 1
			// 2]" gives "0 1 1 2".
			int pos1 = script.indexOf("[") + 1;
			int pos2 = script.lastIndexOf("]");
			TableLogic new_table = new TableLogic(_model);
			parseTableContents(script.substring(pos1, pos2), new_table);
			new_log = new_table;
		}

		// Operation nodes are added to the model only while adding is switched on.
		if (new_log != null && _bAddtoModel)
		{
			_model.addLogic(new_log);
		}

		return new_log;
	}

	/**
	 * Parses the contents of the table
	 * 
	 * @param cont
	 *            the substring between [] of the table contents
	 */
	private void parseTableContents(String cont, TableLogic log)
	{
		// StringTokenizer splits on runs of whitespace, so repeated spaces cause no empty values
		// here.
		StringTokenizer st = new StringTokenizer(cont);
		while (st.hasMoreTokens())
		{
			log.addTableValue(Integer.valueOf(st.nextToken()));
		}
	}

	/**
	 * Validates all operands of the specified operation and returns null if all
	 * are valid, or first encountered error.
	 * 
	 * @param script
	 * @param strictTableLength
	 *            whether table length must match the operands
	 * @return
	 */
	private LogicParseError validateOperands(String script,
			boolean strictTableLength)
	{
		LogicParseError err;
		// An empty operand list is valid. Without this check, getOperands would return one empty
		// operand, which validate rejects as an empty expression.
		if (script.equals(""))
			return null;
		Vector operands = getOperands(script, null);
		Iterator itr = operands.iterator();
		while (itr.hasNext())
		{
			String op = (String) itr.next();
			if ((err = validate(op, strictTableLength)) != null)
			{
				return err;
			}
		}
		return null;
	}

	/**
	 * Creates a mark-up representation of the given operands.
	 * 
	 * @param script
	 * @param begin
	 * @return
	 */
	private Vector markUpOperands(String script, int begin)
	{
		Vector markup = new Vector();
		Vector locations = new Vector();

		Vector operands = getOperands(script, locations);
		Iterator itr = operands.iterator();
		int k = 0;
		while (itr.hasNext())
		{
			// Locations line up with the operands and are relative to the start of the operand
			// string. Adding begin makes them absolute.
			Integer loc = (Integer) locations.get(k++);
			markup.addAll(buildMarkUp((String) itr.next(), begin + loc.intValue()));
		}
		return markup;
	}

	/**
	 * Parses all operands of the specified operation
	 * 
	 * @param script
	 * @param log
	 *            the logic object to which new logic's will be added
	 */
	private LogicParseError parseOperands(String script, Logic log,
			boolean strictTableLength)
	{
		Vector operands = getOperands(script, null);
		Iterator itr = operands.iterator();
		while (itr.hasNext())
		{
			String op = (String) itr.next();
			parse(op, log, strictTableLength);
		}
		return null;
	}

	/**
	 * Returns a text representation of all operands of the specified operation
	 * String as Vector
	 * 
	 * @param script
	 *            a comma-separated string of operation operands
	 * @param locations
	 *            optional - vector of integers where absolute starting
	 *            locations of each operand will be added to this given vector
	 * @return String vector of operands
	 */
	private Vector getOperands(String script, Vector locations)
	{
		Vector tokens = new Vector();
		int iOpenBrackets = 0;
		int iTokenStart = 0;

		for (int i = 0; i < script.length(); i++)
		{
			// Count brackets
			if (script.charAt(i) == '(')
			{
				iOpenBrackets++;
			}
			if (script.charAt(i) == ')')
			{
				iOpenBrackets--;
			}

			// Check comas
			if (script.charAt(i) == ',' && iOpenBrackets == 0)
			{
				// Add new token
				String new_token = script.substring(iTokenStart, i);
				if (locations != null)
				{
					locations.addElement(new Integer(iTokenStart));
				}
				tokens.addElement(new_token);
				// Set next token started position to be after this ,
				iTokenStart = i + 1;
			}
		}

		// Last token
		if (locations != null)
			locations.addElement(new Integer(iTokenStart));
		// The last token is always added. So an empty script yields one empty token, and a
		// trailing comma yields an empty last token.
		String new_token = script.substring(iTokenStart);
		tokens.addElement(new_token);

		return tokens;
	}

	public interface LogicParseError
	{
		/**
		 * Returns the description of the error
		 * 
		 * @return
		 */
		public String getError();
	}

	/**
	 * Defines a custom parse error not defined by this parser
	 * 
	 */
	public class CustomParseError implements LogicParseError
	{

		public CustomParseError()
		{
		}

		public String getError()
		{
			return "Unknown error";
		}
	}

	/**
	 * Defines an invalid bracketing parse error
	 * 
	 */
	public class BracketingParseError implements LogicParseError
	{

		public BracketingParseError()
		{
		}

		public String getError()
		{
			return "Invalid bracketing";
		}
	}

	/**
	 * Defines an error in which an operation is specified without operands
	 * 
	 */
	public class NoOperandsParseError implements LogicParseError
	{

		public NoOperandsParseError()
		{
		}

		public String getError()
		{
			return "Operation without operands found";
		}
	}

	/**
	 * Defines an error where empty string is passed to the parser
	 * 
	 */
	public class EmptyExpressionParseError implements LogicParseError
	{

		public EmptyExpressionParseError()
		{
		}

		public String getError()
		{
			return "Empty expression found";
		}
	}

	/**
	 * Defines an invalid variable name error
	 * 
	 */
	public class UnknownVariableParseError implements LogicParseError
	{
		String _var;

		public UnknownVariableParseError(String i_var)
		{
			_var = i_var;
		}

		public String getError()
		{
			return "Unknown variable " + _var;
		}
	}

	/**
	 * Defines an invalid operation name error
	 * 
	 */
	public class UnknownOperationParseError implements LogicParseError
	{
		String _op;

		public UnknownOperationParseError(String i_op)
		{
			_op = i_op;
		}

		public String getError()
		{
			return "Unknown operation " + _op + "()";
		}
	}

	/**
	 * Defines an invalid syntax of Table"[]" operation
	 * 
	 */
	public class InvalidTableSyntaxParseError implements LogicParseError
	{
		String _op;

		public InvalidTableSyntaxParseError(String i_op)
		{
			_op = i_op;
		}

		public String getError()
		{
			return "Invalid table syntax:" + _op + "()";
		}
	}

	/**
	 * Defines an error when number of values in the table does not match
	 * number of operands
	 * 
	 */
	public class InvalidTableNumberOfValues implements LogicParseError
	{
		private int _exp, _pro;

		public InvalidTableNumberOfValues(int expected, int provided)
		{
			_exp = expected;
			_pro = provided;
		}

		public String getError()
		{
			return "Invalid number of table values. Expected:" + _exp
					+ ", provided:" + _pro;
		}
	}
		
	/**
	 * Defines an error when a table value cannot be parsed 
	 * 
	 */
	public class InvalidTableValue implements LogicParseError
	{
		private String _val;

		public InvalidTableValue(String val)
		{
			_val = val;
		}

		public String getError()
		{
			return "Invalid value in the table: " + _val;
		}
	}

	/**
	 * Defines an error when a table value exceeds the variable's cardinality
	 * 
	 */
	public class TableValueHigherThanCardinality implements LogicParseError
	{
		private String _val;

		public TableValueHigherThanCardinality(String val)
		{
			_val = val;
		}

		public String getError()
		{
			return "A value in the table is higher than the variable cardinality: " + _val;
		}
	}

	/**
	 * Defines an error when variable depends on itself
	 * 
	 */
	public class SelfRegulationError implements LogicParseError
	{
		
		public SelfRegulationError()
		{
		}

		public String getError()
		{
			return "Self regulation is not allowed.";
		}
	}
	
	/**
	 * Defines a type that contains bounds of a specific operation in a logic
	 * script, as well as the operation name.
	 * 
	 * @see LogicParser#getOperationBounds
	 * 
	 */
	public class LogicOperationBounds
	{
		/**
		 * Left bound
		 */
		public int iLeftBound;

		/**
		 * Right bound
		 */
		public int iRightBound;

		/**
		 * Operation
		 */
		public String sOperation;

		/**
		 * A value of -1 and an empty name mean the bounds were not found.
		 */
		public LogicOperationBounds()
		{
			iLeftBound = -1;
			iRightBound = -1;
			sOperation = "";
		}
	}
}
