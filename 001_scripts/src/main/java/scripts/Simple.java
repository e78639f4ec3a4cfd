package scripts;

/**
 * Repeatedly allocates a large array of longs.
 *
 */
public class Simple {

	public static final void main(String args[])
	{
		// Runs until killed; each pass allocates 10,000,000 longs, about 80 MB.
		while (1==1)
		{
			long somedata[]=new long[10000000];
		}
	}
}
