/*
 * operate always throws an Error with a fixed message and never returns normally, and main has an
 * empty body, so running the class does nothing.
 */
package scripts.flv;

import java.io.IOException;

public class AnalyzeEvoFold 
{
	public void operate() throws IOException
	{
		throw new Error("Unresolved compilation problems: \n\tread cannot be resolved to a variable\n\tSyntax error, insert \":: IdentifierOrNew\" to complete Expression\n\tSyntax error, insert \";\" to complete BlockStatements\n");
	}
	

	public static final void main(String args[]) throws IOException
	{
	}
}
