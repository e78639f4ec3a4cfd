/*
 * main passes its arguments to operate, which ignores them and always throws an Error with a fixed
 * message, so no analysis runs.
 */
package scripts;

import java.io.IOException;

public class MichalCancerAnalyze extends ScriptBase {
    
    public void operate(String[] ss) throws IOException {
        throw new Error("Unresolved compilation problems: \n" +
"	Type mismatch: cannot convert from AnnotatedInteractorSetList<AnnotatedInteractorSet> to ModuleSet\n" +
"	Type mismatch: cannot convert from EnrichmentResult to AnnotationData\n");
    }
    
    public static final void main(String[] args) throws IOException {
        MichalCancerAnalyze script = new MichalCancerAnalyze();
        script.operate(args);
    }
    
}
