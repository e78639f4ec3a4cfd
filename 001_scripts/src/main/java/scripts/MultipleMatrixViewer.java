/*
 * Its main method always throws an Error at once, so running it only fails; the constructor does
 * nothing.
 */
package scripts;

import java.io.IOException;

public class MultipleMatrixViewer
{

    public MultipleMatrixViewer()
    {

    }

    public static void main(String[] args) throws IOException
    {
        throw new Error("Unresolved compilation problem: \n\tThe method updateParser(String, int, int, int, int, int, String[], int, boolean) in the type ExpressionFileReader is not applicable for the arguments (String, int, int, int, int, int, String[], int)\n");
    }

}
