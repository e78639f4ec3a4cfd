/*
 * Runs as a command-line entry point: main builds one instance and calls operate, whose body only
 * throws an Error.
 */
package scripts;

import java.io.IOException;

public class ShortestPathsBenchmark extends ScriptBase
{
	public void operate() throws IOException
	{
		throw new Error("Unresolved compilation problem: \n\tThe constructor SGDGeneDB() is undefined\n");
	}
	

	
	/**
	 * Command-line arguments are ignored, and anything thrown by operate propagates out of main.
	 */
	public static final void main(String args[]) throws IOException
	{
		ShortestPathsBenchmark spb=new ShortestPathsBenchmark();
		spb.operate();
	}
}
