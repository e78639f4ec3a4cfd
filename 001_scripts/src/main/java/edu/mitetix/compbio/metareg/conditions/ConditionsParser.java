/*
 * Reads and writes a Model's conditions as tab-separated text in three sections: condition rows
 * (id, name, series, optional two thresholds), attribute rows (condition id, variable id, integer
 * attribute) and data rows (condition id, variable id, value). read(BufferedReader) skips lines
 * until one trims to @CONDITIONS, then runs the three section readers in order on the same reader.
 * Each reader stops at a blank line, at end of input or at a row with fewer than three
 * tab-separated fields. The writers emit the same order with an empty line between sections, which
 * is what ends each section when it is read back. All readers and writers share _cm, so the public
 * writeX methods need read, write or setConditionsManager to have set it first.
 */
package edu.mitetix.compbio.metareg.conditions;

import edu.mitetix.compbio.metareg.model.Model;
import edu.mitetix.compbio.metareg.model.Variable;
import edu.mitetix.compbio.metareg.system.MetaregFlatFileParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.AbstractList;
import java.util.Map;

import javax.swing.JOptionPane;

public class ConditionsParser extends MetaregFlatFileParser
{
	/**
	 * Manager filled by read or emitted by the writers; it is replaced by each read, write and
	 * setConditionsManager call.
	 */
	private ConditionsManager _cm;
	private Model _model;

	public ConditionsParser(Model model)
	{
		_model = model;
	}

	/**
	 * Delegates to read(BufferedReader) and closes the reader in a finally block; returns null
	 * when the file can't be opened or can't be closed, so a successful parse is still discarded
	 * if closing fails.
	 */
	public ConditionsManager read(File file)
	{
		FileReader fin;

		try
		{
			fin = new FileReader(file);
		}
		catch (FileNotFoundException exp)
		{
			System.err.println("Can't open conditions input file");
			return null;
		}

		BufferedReader in = new BufferedReader(fin);

		ConditionsManager cm = null;

		try
		{
			cm = read(in);
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException exp)
			{
				System.err.println("Can't close conditions input file");
				cm = null;
			}
		}

		return cm;
	}

	public ConditionsManager read(BufferedReader br)
	{
		_cm = new ConditionsManager(_model);

		try
		{
			String line;

			while ((line = br.readLine()) != null)
			{
				if (line.trim().equals("@CONDITIONS"))
				{
					readConditions(br);
					readCondAttribs(br);
					readCondData(br);

					break;
				}
			}
		}
		catch (IOException exp)
		{
			System.err.println("Error reading file");
		}

		return _cm;
	}

	private void readConditions(BufferedReader br) throws IOException
	{
		String line = br.readLine();

		while (line != null && !line.equals(""))
		{
			// Skips a repeated section header; the header that started parsing was already
			// consumed by read.
			if (line.equals("@CONDITIONS"))
			{
				line = br.readLine();

				continue;
			}

			String[] toks = line.split("\t");
			
			// A row with under three fields ends the section just as a blank line does.
			if(toks.length < 3)
				break;
			
			int id = Integer.parseInt(toks[0]);
			String name = toks[1].trim();
			String series = toks[2].trim();
			
			Condition cond = new Condition(_model, id, name, false);
			
			// Example: "3\tHeat_shock\tS1\t-1.5\t2.0" gives id 3 in series S1, with thresholds 0
			// and 1 set to -1.5 and 2.0; a three-field row sets no thresholds here.
			if(toks.length > 3)
			{
				cond.setThreshold(0, Float.parseFloat(toks[3]));
				cond.setThreshold(1, Float.parseFloat(toks[4]));
			}

			_cm.addCondition(cond, series);
			
			line = br.readLine();
		}
	}

	private void readCondAttribs(BufferedReader br) throws IOException
	{
		String line = br.readLine();

		while (line != null && !line.equals(""))
		{
			if (line.equals("@CONDATTRIB"))
			{
				line = br.readLine();

				continue;
			}

			String[] toks = line.split("\t");
			
			if(toks.length < 3)
				break;
			
			Condition cond = _cm.getCondition(Integer.parseInt(toks[0]));

			// Rows naming an id not defined in the condition section are reported and skipped
			// rather than stopping the read.
			if (cond == null)
			{
				System.err.println("Unrecognized condition");
			}
			else
			{
				int var_id = Integer.parseInt(toks[1]);
				int attrib = Integer.parseInt(toks[2]);

				Variable var = _model.getVariable(var_id);

				cond.addAttribute(var, new Integer(attrib));
			}
			
			line = br.readLine();
		}
	}

	private void readCondData(BufferedReader br) throws IOException
	{
		String line = br.readLine();

		while (line != null && !line.equals(""))
		{
			if (line.equals("@CONDDATA"))
			{
				line = br.readLine();

				continue;
			}

			String[] toks = line.split("\t");
			
			if(toks.length < 3)
				break;

			Condition cond = _cm.getCondition(Integer.parseInt(toks[0]));

			if (cond == null)
			{
				System.err.println("Unrecognized condition");
			}
			else
			{
				int var_id = Integer.parseInt(toks[1]);

				Variable var = _model.getVariable(var_id);

				Float data = Float.valueOf(toks[2]);

				cond.addValue(var, data);
			}

			line = br.readLine();
		}
	}
	
	public void setConditionsManager(ConditionsManager cm)
	{
		_cm = cm;

		_cm.organizeIds();
	}
	
	/**
	 * Calls organizeIds once before any section is written, so all three sections see the same
	 * ids; an IOException is reported on stderr and in a dialog, leaving the writer partly
	 * written.
	 */
	public void write(BufferedWriter bw, ConditionsManager cm, boolean writeData)
	{
		_cm = cm;

		_cm.organizeIds();

		try
		{
			writeConditions(bw, true, true);
			bw.write("\n");
			writeCondAttribs(bw, true);
			bw.write("\n");
			writeCondData(bw, true, writeData);
		}
		catch (IOException exp)
		{
			System.err.println("Error writing model file");
			JOptionPane.showMessageDialog(null, "Error writing conditions:" + exp.getMessage());
			exp.printStackTrace();
		}
	}

	public void writeConditions(BufferedWriter fout, boolean writeHeader, boolean writeThresholds) throws IOException
	{
		if (writeHeader)
			writeSectionHeader("CONDITIONS", fout);

		for (Condition cond : _cm.getConditions())
		{
			fout.write(cond.getId() + "\t");
			// Spaces become underscores so the name stays a single field; reading keeps the
			// underscores.
			fout.write(cond.getName().replace(' ', '_') + "\t");
			fout.write(_cm.getSeries(cond));
			
			if(writeThresholds)
			{
				fout.write("\t" + cond.getThresholds()[0] + "\t");
				fout.write(cond.getThresholds()[1] + "");
			}
			
			fout.write('\n');
		}
	}

	public void writeCondAttribs(BufferedWriter fout, boolean writeHeader) throws IOException
	{
		if (writeHeader)
			writeSectionHeader("CONDATTRIB", fout);

		for (Condition cond : _cm.getConditions())
		{
			Map<Variable, Number> attribs = cond.getAttributes();

			for (Variable var : attribs.keySet())
			{
				fout.write(cond.getId() + "\t");

				// Attribute values are cast to Integer, matching what readCondAttribs stores; any
				// other Number type here throws ClassCastException.
				Integer value = (Integer) attribs.get(var);

				fout.write(var.Id() + "\t");
				fout.write(value + "");

				fout.write("" + '\n');
			}
		}
	}

	public void writeCondData(BufferedWriter fout, boolean writeHeader, boolean writeData) throws IOException
	{
		if (writeHeader)
			writeSectionHeader("CONDDATA", fout);

		// With writeData false only the section header is written, leaving an empty data section.
		if(!writeData)
			return;
		
		for (Condition cond : _cm.getConditions())
		{
			AbstractList<AbstractList<Object>> data = cond.getValues();

			for (AbstractList<Object> att : data)
			{
				fout.write(cond.getId() + "\t");
				// Each value entry is a two-element list: the Variable, then its Number.
				Variable var = (Variable) att.get(0);
				Number value = (Number) att.get(1);
				fout.write(var.Id() + "\t");
				// The value is followed by a tab before the newline; String.split drops the
				// trailing empty field, so the row still parses as three fields.
				fout.write(value + "\t");
				fout.write('\n');
			}
		}
	}
}
