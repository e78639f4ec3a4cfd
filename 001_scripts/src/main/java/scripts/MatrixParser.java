/*
 * Entry point whose main calls operate, and operate throws an Error with a fixed message on every
 * call, so no matrix is parsed.
 */
package scripts;

import java.io.IOException;

public class MatrixParser extends ScriptBase {
    
    
    public void operate() throws IOException {
        throw new Error("Unresolved compilation problem: \n" +
"	The method updateParser(String, int, int, int, int, int, String[], int, boolean) in the type ExpressionFileReader is not applicable for the arguments (String, int, int, int, int, int, String[], int)\n");
    }
    
    public static final void main(String[] args) throws IOException {
        MatrixParser script = new MatrixParser();
        script.operate();
    }
    
}
