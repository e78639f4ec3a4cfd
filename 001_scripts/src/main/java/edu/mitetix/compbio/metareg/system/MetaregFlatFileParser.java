package edu.mitetix.compbio.metareg.system;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.Writer;

public class MetaregFlatFileParser
{
	/**
	 * Reads lines, skipping those that begin with the comment char.
	 * Returns the first non-comment line, or an empty string on an
	 * empty line or end of input.
	 * @param i_in
	 * @return
	 * @throws IOException
	 */
	protected String SkipComments(BufferedReader i_in) throws IOException
	{
		// A blank line and end of input both yield "", so callers cannot tell them apart.
		String str;
		while ((str = i_in.readLine()) != null)
		{
			if (str.length() == 0)
				return "";
			if (str.charAt(0) != '!')
				return str;
		}
		return "";
	}
	
	
	protected void InitTokenizer(StreamTokenizer st)
	{
		st.commentChar('!');
		st.eolIsSignificant(true);
		st.ordinaryChar('\\');
		st.wordChars('_', '_');
		st.parseNumbers();
	}
	
	
	/**
	 * Steps past EOL and ordinary-character tokens until it reaches a number. Returns false on a
	 * word or at end of input. A number that is already current is accepted without reading
	 * further.
	 */
	protected boolean findNextNumber(StreamTokenizer st) throws IOException
	{
		while (st.ttype != st.TT_NUMBER)
			if (st.ttype == st.TT_WORD || st.ttype == st.TT_EOF)
				return false;
			else
				st.nextToken();
		return true;
	}
	
	
	protected void writeSectionHeader(String str, Writer fout) throws IOException
	{
		fout.write("@"+str+"\n");
	}
	
	
	/**
	 * Relies on eolIsSignificant(true) from InitTokenizer. Leaves the tokenizer on the EOL or EOF
	 * token.
	 */
	protected void SkipToEOL(StreamTokenizer st) throws IOException
	{
		int ttype = st.ttype;
		while (ttype != st.TT_EOL && ttype != st.TT_EOF)
			ttype = st.nextToken();
	}
	
	
	/**
	 * Pads to len and then always adds one more space: "ab" with len 4 gives "ab   " (five
	 * characters). A string longer than len gets only the single space.
	 */
	public static String PadString(String str, int len)
	{
		String my_str = str.toString();
		
		// pad the string
		for (int k = str.length(); k < len; k++)
			my_str += " ";
		my_str += " ";
		
		return my_str;
		
	}

}
