/*
 * Standalone entry point, not derived from ScriptBase, whose operate always throws an Error with a
 * fixed message, so the benchmark never runs.
 */
package scripts;

import java.io.IOException;

public class MinCutBenchmark {
    
    public void operate() throws IOException {
        
        throw new Error("Unresolved compilation problems: \n" +
"	The constructor MinCut() is undefined\n" +
"	The method findMinCutStoyerWagner(Set<Interactor>) in the type MinCut is not applicable for the arguments (InteractionMap, Set<Interactor>, Map<Interaction,Double>)\n");
    }
    
    public static final void main(String[] args) throws IOException {
        MinCutBenchmark script = new MinCutBenchmark();
        script.operate();
    }
    
}
