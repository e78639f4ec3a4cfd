/*
 * Reads and writes a tab-separated model flat file made of sections: a header (@MODEL, @AUTHOR,
 * @SPECIES), then variables, variable attributes, logics, logic attributes, feedback set and
 * subnet. Conditions and the prediction config follow, and their own parsers handle them. Reading
 * fills a fresh Model with updates and simulation turned off. Each section reader pulls lines from
 * the shared reader until the line that opens a later section, so the readers only work in the
 * fixed order that read calls them. Writing emits the same sections in the same order from the
 * model held in _model. Problems go into a ModelParserReport and stderr; they do not stop the
 * read.
 */
package edu.mitetix.compbio.metareg.model;

import edu.mitetix.compbio.med.pubmed.PubmedID;
import edu.mitetix.compbio.med.pubmed.PubmedReference;
import edu.mitetix.compbio.med.pubmed.PubmedReferenceLoadEvent;
import edu.mitetix.compbio.med.pubmed.PubmedReferenceLoadListener;
import edu.mitetix.compbio.metareg.Application;
import edu.mitetix.compbio.metareg.conditions.ConditionsManager;
import edu.mitetix.compbio.metareg.conditions.ConditionsParser;
import edu.mitetix.compbio.metareg.model.logic.Logic;
import edu.mitetix.compbio.metareg.model.logic.SimpleLogic;
import edu.mitetix.compbio.metareg.model.logic.TableLogic;
import edu.mitetix.compbio.metareg.model.logic.TemplateLogic;
import edu.mitetix.compbio.metareg.prediction.config.PredictionConfigParser;
import edu.mitetix.compbio.metareg.system.MetaregFlatFileParser;
import edu.mitetix.compbio.species.TaxonomyUniverse;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

public class ModelParser extends MetaregFlatFileParser
{

    /**
     * Model being built by read or emitted by the write helpers; every section reader and writer
     * works on this field rather than taking the model as an argument.
     */
    private Model _model;

    /**
     * Warnings and errors from the current read; it is created fresh in read(BufferedReader), so
     * the section readers must not be called before that.
     */
    private ModelParserReport m_Report;

    /**
     * Variable id to logic id, taken from in_logic lines. The links are applied by updateVarLogic
     * only after readLogics, because the logics do not exist yet when variable attributes are
     * read.
     */
    private Map<Integer, Integer> _varLogicMapping = new HashMap<Integer, Integer>();
    /**
     * Used only to show error dialogs from validateTableLogics.
     */
    private Application _applic = null;

    public ModelParser(Application applic)
    {
	_applic = applic;
    }

    public Model read(BufferedReader br) throws IOException
    {
	try
	{
	    _model = new Model();
	}
	catch (Exception exp)
	{
	    throw new IllegalStateException("Can't create model object");
	}
	// Updates are turned back on at the end only when the whole read succeeds; a thrown exception
	// leaves this model with updates off.
	_model.disableUpdates();
	_model.getSimulationManager().setSimulationEnabled(false);
	TaxonomyUniverse tu = new TaxonomyUniverse();
	// Default species, kept when the file has no @SPECIES tag.
	_model.setSpecies(TaxonomyUniverse.getSaccharomycesCerevisiae());
	m_Report = new ModelParserReport();
	try
	{
	    // Seeded with a non-null value so the loop condition passes on entry; the same idiom is
	    // used by every section reader below.
	    String line = "#";
	    while (line != null)
	    {
		line = br.readLine();

		if (line == null)
		    break;

		if (line.equals(""))
		    continue;
		if (line.charAt(0) == '!')
		{
		    continue;
		}
		// Header values sit on the line after their tag. After this, line holds the value, which
		// the following tag checks then test as well.
		if (line.trim().equals("@MODEL"))
		{
		    line = br.readLine();
		    _model.setName(line.trim());
		}
		if (line.trim().equals("@AUTHOR"))
		{
		    line = br.readLine();
		    _model.setAuthor(line.trim());
		}
		if (line.trim().equals("@SPECIES"))
		{
		    line = br.readLine();
		    // A non-numeric taxon id falls back to the same default species rather than failing
		    // the read.
		    try
		    {
			int taxaID = Integer.parseInt(line);
			_model.setSpecies(tu.getSpecies(taxaID));
		    }
		    catch (NumberFormatException exp)
		    {
			_model.setSpecies(TaxonomyUniverse.getSaccharomycesCerevisiae());
		    }

		}
		// The readers below run in this exact order: each one has already consumed the line that
		// ended the previous section, as in readVarAttribs breaking on @LOGIC, which readLogics
		// then never sees.
		if (line.trim().equals("@VARIABLE"))
		{
		    readVariables(br);
		    if (_model.getVariables().size() == 0)
		    {
			m_Report.addWarning("No variables found");
			System.err.println("No variables found");
		    }
		    readVarAttribs(br);
		    readLogics(br);
		    readLogicAttribs(br);
		    readFeedbackSet(br);
		    readSubnet(br);

		    // Must follow readLogics, since it looks logics up by the ids collected from in_logic
		    // lines.
		    updateVarLogic();

		    break;
		}
	    }
	    // A file with no @VARIABLE section, or one whose variable lines were all rejected, is
	    // refused here.
	    if (_model.getVariables().isEmpty())
		throw new IllegalStateException("No variables found in the file");

	    // Conditions and then the prediction config read from wherever the section readers left
	    // the stream.
	    ConditionsParser cp = new ConditionsParser(_model);
	    ConditionsManager cm = _model.getConditionsManager();
	    cm.Append(cp.read(br));

	    PredictionConfigParser ip = new PredictionConfigParser(_model);
	    _model.getPredictionConfig().append(ip.read(br));
	}
	catch (IOException exp)
	{
	    exp.printStackTrace();
	    throw new IllegalStateException("Error reading file: " + exp.getMessage());
	}

	_model.enableUpdates();
	_model.updateFeedbackSet();
	return _model;
    }

    /**
     * A missing file is reported as IllegalStateException rather than FileNotFoundException; the
     * reader is closed in finally whether or not parsing succeeds.
     */
    public Model read(File filename) throws IOException
    {
	FileReader fin;
	try
	{
	    fin = new FileReader(filename);
	}
	catch (FileNotFoundException exp)
	{
	    throw new IllegalStateException("Can't open model input file");
	}
	BufferedReader br = new BufferedReader(fin);

	try
	{
	    return read(br);
	}
	finally
	{
	    br.close();
	}
    }

    /**
     * One integer variable id per line. It stops at the first blank line or '@' line, or at end of
     * input. Unknown ids are reported and skipped.
     */
    public void readFeedbackSet(BufferedReader br) throws IOException
    {
	String line = "#";
	while (line != null)
	{
	    line = br.readLine();
	    if ((line == null) || (line.equals("")))
		break;
	    if (line.charAt(0) == '@')
		break;
	    int varID = Integer.parseInt(line);
	    Variable var = _model.getVariable(varID);
	    if (var == null)
	    {
		m_Report.addError("Unrecognized variable in feedback set");
		System.err.println("Unrecognized variable in feedback set");
	    }
	    else
	    {
		_model.addToFeedbackSet(var);
		continue;
	    }
	}
    }

    /**
     * Reads key and value pairs separated by a tab: focus, bgset and datafile. It stops at end of
     * input, at a blank line after the first entry, at an '@' line, at a line without exactly two
     * fields, or after datafile.
     */
    public void readSubnet(BufferedReader br) throws IOException
    {
	String[] toks;
	String line = "#";
	boolean isFirst = true;
	while (line != null)
	{
	    line = br.readLine();

	    if (line == null)
		break;
	    if (line.equals("@SUBNET"))
		continue;
	    // Blank lines before the first entry are skipped, so the blank line written after the
	    // feedback set does not end this section early.
	    if ((isFirst) && (line.equals("")))
		continue;
	    if (line.equals(""))
		break;
	    if (line.charAt(0) == '@')
		break;
	    isFirst = false;
	    toks = line.split("\t");

	    if (toks.length != 2)
		break;
	    // An empty focus value is allowed: "focus\t " splits into ["focus", " "], and the trimmed
	    // value is empty, so no focus subset is set. This is the line writeSubnet writes when
	    // there is no focus.
	    if (toks[0].equals("focus"))
	    {
		if (toks[1].trim().length() > 0)
		{
		    Variable var = _model.getVariable(Integer.parseInt(toks[1].trim()));
		    _model.setFocusSubset(var);
		}
		continue;
	    }
	    if (toks[0].equals("bgset"))
	    {
		_model.setBGFile(toks[1].trim());
		continue;
	    }
	    if (toks[0].equals("datafile"))
	    {
		_model.setCurDataFile(toks[1].trim());
		line = br.readLine(); // skip the line following the data file entry
		break;
	    }
	}
    }

    public void readLogicAttribs(BufferedReader br) throws IOException
    {
	String[] toks;
	String line = "#";

	while (line != null)
	{
	    line = br.readLine();
	    if (line == null)
		break;
	    if (line.equals(""))
		continue;
	    if (line.trim().equals("@LOGIC_ATTRIB"))
		continue;
	    if (line.trim().charAt(0) == '@')
		break;
	    toks = line.split("\t");

	    Logic log = _model.getLogic(Integer.parseInt(toks[0]));

	    if (log == null)
	    {
		m_Report.addError("Unrecognized logic id");
		System.err.println("Unrecognized logic id");
		continue;
	    }

	    String attrib_type = toks[1].trim();

	    // Input lines give a kind (0 for a logic, otherwise a variable) and an id. Inputs are
	    // appended in the order the lines appear, so that order is the logic's input order.
	    if ((attrib_type.length() > 4) && (attrib_type.substring(0, 5).equals("input")))
	    {
		int index = attrib_type.charAt(5) - '0';

		int input_type = Integer.parseInt(toks[2]);
		int input_id = Integer.parseInt(toks[3]);

		ModelInstance inp = null;
		if (input_type == 0)
		    inp = _model.getLogic(input_id);
		else
		    inp = _model.getVariable(input_id);
		if (inp != null)
		    log.addInput(inp);
		else
		    System.err.println("Logic input not found");

		continue;
	    }
	    // Table values come space-separated in one field, e.g. "0 1 2 2" adds four entries; a
	    // table line on a non-table logic falls through and is ignored.
	    if (attrib_type.equals("table"))
	    {
		if (log.getType().equals("table"))
		{
		    TableLogic pLog = (TableLogic) log;
		    String[] values = toks[2].split(" ");
		    for (int k = 0; k < values.length; k++)
			pLog.addTableValue(Integer.parseInt(values[k]));
		    continue;
		}
	    }
	    // A group line names a group and a member variable id. The member also becomes an input of
	    // the template logic if it is not one already.
	    if ((attrib_type.length() > 4) && (attrib_type.substring(0, 5).equals("group")))
	    {
		if (log.getType().equals("template"))
		{
		    TemplateLogic tLog = (TemplateLogic) log;
		    String name = toks[2];
		    Variable member = _model.getVariable(Integer.parseInt(toks[3]));
		    tLog.addToGroup(name, member);
		    // A member already read from an input line is not added a second time.
		    if (!tLog.getInputs().contains(member))
			tLog.addInput(member);
		    continue;
		}
	    }
	    // Addition and factor each take a single integer value.
	    if (attrib_type.equals("add"))
	    {
		log.Addition(Integer.parseInt(toks[2]));
		continue;
	    }
	    if (attrib_type.equals("factor"))
	    {
		log.Factor(Integer.parseInt(toks[2]));
		continue;
	    }
	}
    }

    public void readLogics(BufferedReader br) throws IOException
    {
	String[] toks;
	String line = "#";

	while (line != null)
	{
	    line = br.readLine();
	    if (line == null)
		break;
	    if (line.trim().equals(""))
		continue;
	    if (line.trim().equals("@LOGIC"))
		continue;
	    if (line.trim().equals("@LOGIC_ATTRIB"))
		break;
	    toks = line.split("\t");

	    int id = Integer.parseInt(toks[0]);
	    String type = toks[1].trim();
	    int ninputs = Integer.parseInt(toks[2]);
	    int cardinality = 3;
	    String name = "Default_Logic";
	    if (toks.length > 3)
		cardinality = Integer.parseInt(toks[3]);
	    if (toks.length > 4)
		name = toks[4].trim();

	    if (Logic.isValidType(type) == false)
	    {
		m_Report.addError("Unrecognized logic type " + type);
		System.err.println("Unrecognized logic type " + type);
	    }
	    else
	    {
		if (cardinality == 0)
		{
		    m_Report.addWarning("Zero cardinality detected ");
		    System.err.println("Zero cardinality detected ");
		}
		Logic pLogic = null;
		// "table" and "template" get their own subclasses so that their attribute lines can be
		// cast to them; every other valid type becomes a SimpleLogic.
		if (type.equals("table"))
		    pLogic = new TableLogic(_model);
		else if (type.equals("template"))
		    pLogic = new TemplateLogic(_model);
		else
		    pLogic = new SimpleLogic(_model);
		pLogic.Init(id, type, cardinality, name);

		// A non-null return from addLogic is reported as a redefinition of an existing id.
		if (_model.addLogic(pLogic) != null)
		{
		    m_Report.addWarning("Redefinition of a logic");
		    System.err.println("Redefinition of a logic");
		}
	    }
	}
    }

    public void readVarAttribs(BufferedReader br) throws IOException
    {
	String[] toks;
	String line = "#";
	while (line != null)
	{
	    line = br.readLine();
	    if (line == null)
		break;
	    if (line.equals(""))
		continue;
	    if (line.trim().equals("@VARIABLE_ATTRIB"))
		continue;
	    if (line.trim().equals("@LOGIC"))
		break;
	    toks = line.split("\t");

	    int varID = Integer.parseInt(toks[0]);
	    Variable var = _model.getVariable(varID);
	    if (var == null)
	    {
		m_Report.addError("Unrecognized variable in line ");
		System.err.println("Unrecognized variable in line ");
		continue;
	    }
	    String attrib = toks[1].trim();

	    // The logic id is only recorded here, because logics are read after this section.
	    if (attrib.equals("in_logic"))
	    {
		_varLogicMapping.put(new Integer(var.Id()), Integer.valueOf(toks[2]));
		continue;
	    }
	    // These attributes are accepted but change nothing on the variable.
	    if (attrib.equals("wt_state"))
		continue;
	    if (attrib.equals("n_regulator"))
		continue;
	    if (attrib.equals("confidence"))
	    {
		var.setConfidence(Float.parseFloat(toks[2]));
		continue;
	    }
	    if (attrib.equals("aliases"))
	    {
		var.setAliasesFromString(toks[2].trim());
		continue;
	    }
	    if (attrib.equals("description"))
	    {
		var.setDescription(toks[2].trim());
		continue;
	    }
	    if (attrib.equals("reference"))
	    {
		// The reference id must parse as an integer. The reference is attached right after load is
		// started with a listener that does nothing.
		int ref_id = Integer.parseInt(toks[2]);
		PubmedReference ref = new PubmedReference(new PubmedID(String.valueOf(ref_id)));
		ref.load(new PubmedReferenceLoadListener()
		{
		    public void loadComplete(PubmedReferenceLoadEvent e)
		    {
		    }
		});
		var.addReference(ref);
		continue;
	    }
	    if ((attrib.length() > 8) && (attrib.substring(0, 9).equals("regulator")))
	    {
		int regIndex = attrib.charAt(9) - '0';
		continue;
	    }
	}
    }

    /**
     * Each line is: id, name, type, cardinality, then optional x, y and identifier. Reading stops
     * at the first blank or '@' line. Variables with an invalid type are reported and skipped.
     */
    public void readVariables(BufferedReader br) throws IOException
    {
	String[] toks;
	String line = "#";
	while (line != null)
	{
	    line = br.readLine();
	    if (line == null)
		break;
	    if (line.equals(""))
		break;
	    if (line.charAt(0) == '@')
		break;
	    toks = line.split("\t");

	    int id = Integer.parseInt(toks[0]);
	    String name = toks[1].trim();
	    String type = toks[2].trim();

	    int cardinality = Integer.parseInt(toks[3]);
	    String identifier = "";

	    // Coordinates that do not parse stay at 0, so a layout field such as "-" still gives a
	    // usable position.
	    int x = 0;
	    int y = 0;
	    if (toks.length > 4)
	    {
		try
		{
		    x = Integer.parseInt(toks[4]);
		}
		catch (NumberFormatException e)
		{
		}
		try
		{
		    y = Integer.parseInt(toks[5]);
		}
		catch (NumberFormatException e)
		{
		}
		if (toks.length > 6)
		    identifier = toks[6];
	    }
	    if ((type == null) || (!Variable.ValidType(type)))
	    {
		m_Report.addError("Unrecognized variable type " + type);
		System.err.println("Unrecognized variable type " + type);
	    }
	    else
	    {
		if (cardinality == 0)
		{
		    m_Report.addWarning("Zero cardinality detected ");
		    System.err.println("Zero cardinality detected ");
		}
		Variable new_var = new Variable(_model, id, name, type, cardinality, identifier);
		Integer IntID = new Integer(id);
		if (_model.addVariable(new_var) != null)
		{
		    m_Report.addWarning("Redefinition of a variable");
		    System.err.println("Redefinition of a variable");
		}
		// Every accepted variable gets a pathway node at its file position; writeVariables later
		// skips variables without one.
		Point loc = new Point(x, y);
		_model.addPathwayComponent(new_var, loc);
	    }
	}
    }

    /**
     * Links each variable to its logic using the ids from in_logic lines.
     */
    private void updateVarLogic()
    {
	Integer key;
	Variable var;
	Logic log;
	for (Iterator i = _varLogicMapping.keySet().iterator(); i.hasNext();)
	{
	    key = (Integer) i.next();
	    var = _model.getVariable(key.intValue());
	    log = _model.getLogic(_varLogicMapping.get(key).intValue());
	    var.setLogic(log);
	}
    }

    /**
     * A table logic needs one entry per combination of input states: inputs with cardinalities 3
     * and 2 need 3*2 = 6 entries, and a logic with no inputs needs 1. Each mismatch gets its own
     * dialog; the result is true only when every table matches.
     */
    public boolean validateTableLogics()
    {
	boolean bogus = false;
	Iterator<Integer> it = _model.getLogicMap().keySet().iterator();
	while (it.hasNext())
	{
	    Integer id = it.next();
	    Logic log = _model.getLogic(id);
	    if (log instanceof TableLogic)
	    {
		int card = 1;
		for (ModelInstance ins : log.getInputs())
		    card *= ins.getCardinality();
		TableLogic tl = (TableLogic) log;
		if (tl.getTable().size() != card)
		{
		    bogus = true;
		    _applic
			    .getViewManager()
			    .showErrorMessageDialog("Error validating model",
				    ("Error in logic " + id));
		}
	    }
	}
	return !bogus;
    }

    /**
     * Sets the model used by the write helpers and reorganizes its ids, as write(File) also does
     * before emitting.
     */
    public void setModel(Model model)
    {
	_model = model;
	_model.organizeIdsAndGarbageCollect();
    }

    /**
     * Table logics are validated before writing, but a failed check only shows dialogs and the
     * file is still written. IO errors are reported in a dialog and not rethrown.
     */
    public void write(File filename, Model model, boolean writeData)
    {
	_model = model;
	_model.organizeIdsAndGarbageCollect();

	validateTableLogics();

	try
	{
	    BufferedWriter fout = new BufferedWriter(new FileWriter(filename));
	    try
	    {
		write(fout, model, writeData);
	    }
	    finally
	    {
		fout.close();
	    }
	}
	catch (IOException exp)
	{
	    System.err.println("Error writing model file");
	    JOptionPane.showMessageDialog(null, "Error writing model:" + exp.getMessage());
	    exp.printStackTrace();
	}
    }

    /**
     * Spaces in the name and author become underscores. Sections are written in the order read
     * expects, with a blank line after each; all are in full (non-engine) mode.
     */
    public void write(BufferedWriter fout, Model model, boolean writeData) throws IOException
    {
	_model = model;
	fout.write("@MODEL\n");
	fout.write(_model.getName().replace(' ', '_') + "\n" + "\n");

	fout.write("@AUTHOR\n");
	fout.write(_model.getAuthor().replace(' ', '_') + "\n" + "\n");

	fout.write("@SPECIES\n");
	fout.write(_model.getSpecies().getTaxaID() + "\n" + "\n");

	writeVariables(fout, true, false);
	fout.write("\n");
	writeVarAttribs(fout, true, false);
	fout.write("\n");
	writeLogics(fout, true);
	fout.write("\n");
	writeLogicAtrribs(fout, true, false);
	fout.write("\n");
	writeFeedbackSet(fout, true);
	fout.write("\n");
	writeSubnet(fout, true);
	fout.write("\n");
	ConditionsParser cp = new ConditionsParser(_model);
	cp.write(fout, _model.getConditionsManager(), writeData);

	PredictionConfigParser ip = new PredictionConfigParser(_model);
	ip.write(fout, _model.getPredictionConfig());
    }

    /**
     * One variable id per line, matching what readFeedbackSet parses.
     */
    public void writeFeedbackSet(BufferedWriter fout, boolean writeHeader) throws IOException
    {
	if (writeHeader)
	{
	    writeSectionHeader("FEEDBACK_SET", fout);
	}
	for (Iterator i = _model.getFeedbackSet().iterator(); i.hasNext();)
	{
	    Variable var = (Variable) i.next();

	    fout.write(String.valueOf(var.Id()) + "\n");
	}
	// With the section break that write adds, this leaves at least one blank line, which is where
	// readFeedbackSet stops.
	if (writeHeader)
	{
	    fout.write(String.valueOf('\n'));
	}
    }

    /**
     * Writes only the focus entry; with no focus the value is a single space, which readSubnet
     * treats as empty.
     */
    public void writeSubnet(BufferedWriter fout, boolean writeHeader) throws IOException
    {
	if (writeHeader)
	    writeSectionHeader("SUBNET", fout);

	if (_model.getFocusSubset() != null)
	{

	    fout.write("focus\t" + _model.getFocusSubset().getID() + "\n");
	}
	else
	{
	    fout.write("focus\t \n");
	}
    }

    /**
     * For each logic: table values, then inputs, then template groups, then addition and factor,
     * in the line formats readLogicAttribs parses. Engine mode pads lines with "-" columns.
     */
    public void writeLogicAtrribs(BufferedWriter fout, boolean writeHeader, boolean engineMode)
	    throws IOException
    {
	if (writeHeader)
	    writeSectionHeader("LOGIC_ATTRIB", fout);

	for (Iterator i = _model.getLogics().iterator(); i.hasNext();)
	{
	    Logic log = (Logic) i.next();
	    // Empty tables are left out, so such a logic reads back with no table values.
	    if (log.getType().equals("table") && ((TableLogic) log).getTable().size() > 0)
	    {
		fout.write(String.valueOf(log.Id()) + "\t");
		TableLogic tLog = (TableLogic) log;
		fout.write("table\t");
		fout.write(String.valueOf(tLog.getTable().get(0)));
		for (int k = 1; k < tLog.getTable().size(); k++)
		{
		    fout.write(" " + tLog.getTable().get(k));
		}
		if (engineMode)
		    fout.write("\t-\t-");
		fout.write("\n");
	    }
	    for (int j = 0; j < log.NInputs(); j++)
	    {
		fout.write(String.valueOf(log.Id()) + "\t");
		fout.write("input" + String.valueOf(j) + "\t");
		ModelInstance inp = log.getInput(j);
		// Kind 0 marks a logic input and 1 a variable input, the same codes readLogicAttribs
		// tests.
		if (inp instanceof Logic)
		{
		    fout.write(String.valueOf(0) + "\t");
		    fout.write(String.valueOf(inp.Id()) + "\t");
		}
		else if (inp instanceof Variable)
		{
		    fout.write(String.valueOf(1) + "\t");
		    fout.write(String.valueOf(inp.Id()) + "\t");
		}
		else
		    System.err.println("Unrecodgnized logic");
		if (engineMode)
		    fout.write("-");
		fout.write("\n");
	    }
	    // Group lines come after input lines, so on reading, members that are already inputs are
	    // not added again.
	    if (log.getType().equals("template"))
	    {
		TemplateLogic tLog = (TemplateLogic) log;
		for (Iterator j = tLog.getGroupNames().iterator(); j.hasNext();)
		{
		    String name = (String) j.next();
		    Set<Variable> members = tLog.getGroupMembers(name);
		    for (Iterator iterator = members.iterator(); iterator.hasNext();)
		    {
			Variable var = (Variable) iterator.next();
			fout.write(String.valueOf(log.Id()) + "\t");
			fout.write("group\t" + name + "\t");
			fout.write(String.valueOf(var.Id()));
			if (engineMode)
			    fout.write("\t-\t-");
			fout.write("\n");
		    }
		}

	    }
	    // Addition 0 and factor 1 are omitted, so only values other than these are written.
	    if (log.Addition() != 0)
	    {
		fout.write(String.valueOf(log.Id()) + "\t");
		fout.write("add\t");
		fout.write(String.valueOf(log.Addition()));
		if (engineMode)
		    fout.write("\t-\t-");
		fout.write("\n");
	    }
	    if (log.Factor() != 1)
	    {
		fout.write(String.valueOf(log.Id()) + "\t");
		fout.write("factor\t");
		fout.write(String.valueOf(log.Factor()));
		if (engineMode)
		    fout.write("\t-\t-");
		fout.write("\n");
	    }
	}
    }

    /**
     * One line per logic: id, type, input count, cardinality and comment, with spaces in the
     * comment turned into underscores so it stays one field. Returns the number of lines written.
     */
    public int writeLogics(BufferedWriter fout, boolean writeHeader) throws IOException
    {
	int wrote = 0;
	if (writeHeader)
	    writeSectionHeader("LOGIC", fout);

	for (Iterator i = _model.getLogics().iterator(); i.hasNext();)
	{
	    Logic log = (Logic) i.next();
	    fout.write(String.valueOf(log.Id()) + "\t");
	    fout.write(String.valueOf(log.getType()) + "\t");
	    fout.write(String.valueOf(log.NInputs()) + "\t");
	    fout.write(String.valueOf(log.getCardinality()) + "\t");
	    fout.write(log.getComment().replace(' ', '_'));
	    fout.write(String.valueOf('\n'));
	    wrote++;
	}

	return (wrote);
    }

    /**
     * Per variable: in_logic when a logic is set, regulator lines, and confidence always. The
     * regulator count, references, aliases and description are written only outside engine mode.
     */
    public void writeVarAttribs(BufferedWriter fout, boolean writeHeader, boolean engineMode)
	    throws IOException
    {
	if (writeHeader)
	    writeSectionHeader("VARIABLE_ATTRIB", fout);

	for (Iterator i = _model.getVariables().iterator(); i.hasNext();)
	{
	    Variable var = (Variable) i.next();

	    if (var.getLogic() != null)
	    {
		fout.write(String.valueOf(var.Id()) + "\t");
		fout.write("in_logic\t");
		fout.write(String.valueOf(var.getLogic().Id()));
		if (engineMode)
		    fout.write("\t-\t-");
		fout.write("\n");
	    }
	    else
		System.out.println(var.getComment() + "has no logic");

	    if (!engineMode)
	    {
		fout.write(String.valueOf(var.Id()) + "\t");
		fout.write("n_regulators\t");
		fout.write(String.valueOf(var.getInDegree()));
		if (engineMode)
		    fout.write("\t-\t-");
		fout.write("\n");
	    }

	    // Regulators are written by their index in the variable's regulator list, cast to
	    // Variable.
	    for (int j = 0; j < var.getInDegree(); j++)
	    {
		fout.write(String.valueOf(var.Id()) + "\t");
		fout.write("regulator" + String.valueOf(j) + "\t");
		Variable reg = (Variable) var.Regulators().get(j);
		fout.write(String.valueOf(reg.getID()));
		if (engineMode)
		    fout.write("\t-\t-");
		fout.write("\n");
	    }
	    if (!engineMode)
	    {
		for (Object obj : var.getReferences())
		{
		    if (obj instanceof PubmedReference)
		    {
			PubmedReference ref = (PubmedReference) obj;
			fout.write(String.valueOf(var.Id()) + "\t");
			fout.write("reference\t");
			fout.write(ref.getAccessionInfo().toString());
			if (engineMode)
			    fout.write("\t-\t-");
			fout.write("\n");
		    }
		}
	    }
	    fout.write(String.valueOf(var.Id()) + "\t");
	    fout.write("confidence\t");
	    fout.write(String.valueOf(var.getConfidence()));
	    if (engineMode)
		fout.write("\t-\t-");
	    fout.write("\n");
	    if (!engineMode)
	    {
		if (var.getAliases().size() > 0)
		{
		    fout.write(String.valueOf(var.Id()) + "\t");
		    fout.write("aliases\t");
		    fout.write(String.valueOf(var.aliasesToString()));
		    if (engineMode)
			fout.write("\t-\t-");
		    fout.write("\n");
		}
		if ((var.getDescription() != null) && (!var.getDescription().equals("")))
		{
		    fout.write(String.valueOf(var.Id()) + "\t");
		    fout.write("description\t");
		    if (engineMode)
			fout.write("-\t-\t-");
		    else
		    {
			// Tabs and newlines become spaces so the description stays one field on one line.
			String desc = var.getDescription().replace("\t", " ");
			desc = desc.replace("\n", " ");
			fout.write(desc);
		    }
		    fout.write("\n");
		}
	    }
	}
    }

    /**
     * Full mode writes id, symbol, type, cardinality, x, y and identifier, the columns
     * readVariables expects; engine mode writes only the first three. Returns the number of
     * variables written.
     */
    public int writeVariables(BufferedWriter fout, boolean writeHeader, boolean engineMode)
	    throws IOException
    {
	int wrote = 0;
	if (writeHeader)
	    writeSectionHeader("VARIABLE", fout);

	for (Iterator i = _model.getVariables().iterator(); i.hasNext();)
	{
	    Variable var = (Variable) i.next();
	    // filter out variables with no pathway component.
	    if (_model.getNodeByPathwayComponent(var) == null)
	    {
		System.err.println("Unable to find pathway component for " + var);
		continue;
	    }
	    fout.write(String.valueOf(var.Id()) + "\t");
	    fout.write(String.valueOf(var.getSymbol().replace(' ', '_')) + "\t");
	    fout.write(var.getType());
	    if (!engineMode)
	    {
		fout.write("\t");
		fout.write(String.valueOf(var.getCardinality()) + "\t");

		Point location = _model.getNodeByPathwayComponent(var).getLocation();
		fout.write(String.valueOf(location.x) + "\t");
		fout.write(String.valueOf(location.y) + "\t");
		fout.write(String.valueOf(var.getIdentifier()) + "\t");
	    }
	    fout.write("\n");
	    wrote++;
	}
	return wrote;
    }

    /**
     * Writes id, id again and cardinality for each variable with a pathway node. It is not part of
     * the sections that write emits. Returns the count written.
     */
    public int writeNodes(BufferedWriter fout, boolean writeHeader) throws IOException
    {
	int wrote = 0;
	if (writeHeader)
	    writeSectionHeader("NODES", fout);

	for (Iterator i = _model.getVariables().iterator(); i.hasNext();)
	{
	    Variable var = (Variable) i.next();

	    if (_model.getNodeByPathwayComponent(var) == null)
	    {
		System.err.println("Unable to find pathway component for " + var);
		continue;
	    }

	    fout.write(String.valueOf(var.Id()) + "\t");
	    fout.write(String.valueOf(var.Id()) + "\t");
	    fout.write(String.valueOf(var.getCardinality()));
	    fout.write("\n");
	    wrote++;
	}
	return wrote;
    }
}
