package edu.mitetix.compbio.metareg.model;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

// save the parser's errors and warnings in a report
public class ModelParserReport {

	/**
	 *  Reports on illegal and bogus logics.
	 */
	private Vector m_vErrors = new Vector();
	/**
	 * Warnings never affect Valid(); only errors do.
	 */
	Vector m_vWarnings = new Vector();


	/**
	 *	Add manually an error.
	 *	@param i_sError - Text string, indicating what the error is.
	 */
	public void addError(String i_sError) {
		m_vErrors.addElement(i_sError);
	}  // end of addError()


	/**
	 *	Add manually an error for a given line.
	 *	@param i_sError - Error message.
	 *	@param i_iLineNo - Line number of the error.
	 */
	public void addError(String i_sError, int i_iLineNo) {
		// The line number is appended with no separator, so the message should end with one.
		m_vErrors.addElement(i_sError + String.valueOf(i_iLineNo));
	}  // end of addError()


	/**
	 *	Add manually a warning.
	 *	@param i_sWarning - Text string, indicating what the warning is.
	 */
	public void addWarning(String i_sWarning) {
		m_vWarnings.addElement(i_sWarning);
	}  // end of addWarning()


	/**
	 *	Add manually a warning for a given line.
	 *	@param i_sError - Warning message.
	 *	@param i_iLineNo - Line number of the error.
	 */
	public void addWarning(String i_sError, int i_iLineNo) {
		m_vWarnings.addElement(i_sError + String.valueOf(i_iLineNo));
	}  // end of addWarning()


	/**
	 *	Output all errors to file.
	 *	@param fout - file to write the errors to.
	 *	@throws IOException if failed to write to file.
	 */
	public void WriteErrors(FileWriter fout) throws IOException {
		// When there are no errors, nothing is written, not even the header.
		if (m_vErrors.size() == 0)
            return;
        fout.write("Errors found during the parsing:\n\n");
        // Messages are written with no newline between them, so each should carry its own.
        for (int i = 0; i < m_vErrors.size(); i++)
            fout.write((String)m_vErrors.get(i));
	}  // end of WriteErrors()


	/**
	 *	Output all warnings to file.
	 *	@param fout - file to write the warning to.
	 *	@throws IOException if failed to write to file.
	 */
	public void WriteWarnings(FileWriter fout) throws IOException {
		if (m_vWarnings.size() == 0)
            return;
        fout.write("Warnings found during the parsing:\n\n");
        // As with errors, warnings are written back to back with no newline added.
        for (int i = 0; i < m_vWarnings.size(); i++)
            fout.write((String)m_vWarnings.get(i));
	}  // end of WriteWarnings()


	/**
	 *	Clear all errors and warnings.
	 */
	public void Clear() {
		m_vErrors.clear();
		m_vWarnings.clear();
	}  // end of Clear()


	/**
	 *	Ask wether the data which was read, contains errors, and so is valid.
	 *	@return true if no errors were found.
	 */
	public boolean Valid() {
		if (m_vErrors.size() == 0)
			return true;

		return false;
	}  // end of Valid()


}
