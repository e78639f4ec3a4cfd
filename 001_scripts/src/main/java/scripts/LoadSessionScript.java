/*
 * Standalone entry point, not derived from ScriptBase, whose operate always throws an Error with a
 * fixed message, so main ends with that Error.
 */
package scripts;

import java.io.IOException;

public class LoadSessionScript {
    
    public void operate() throws IOException {
        
        throw new Error("Unresolved compilation problem: \n" +
"	The method loadSession(String, ProgressManager, boolean) in the type SubsetAnalyzer is not applicable for the arguments (String, ProgressManager)\n");
        
    }
    
    public static final void main(String[] args) throws IOException {
        LoadSessionScript script = new LoadSessionScript();
        script.operate();
    }
}
