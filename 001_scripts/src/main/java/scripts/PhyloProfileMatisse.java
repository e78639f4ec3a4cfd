/*
 * main creates a PhyloProfileMatisse, a ScriptBase subclass, and runs its operate method, which
 * takes no parameters; any IOException from it passes straight out of main.
 */
package scripts;

import java.io.IOException;

public class PhyloProfileMatisse extends ScriptBase {

	public void operate()  throws IOException {
		throw new Error("Unresolved compilation problems: \n\tThe method loadYGODB(Species, null, GeneDB, boolean) is undefined for the type PhyloProfileMatisse\n\tMatisseType cannot be resolved or is not a field\n\tThe method writeTabDelimited(String) is undefined for the type AnnotatedInteractorSetList<AnnotatedInteractorSet>\n\tThe constructor SubsetAnalyzer(ModuleSet[], InteractionMap, null, String, Species, GeneDB, AnnotationDBManager, null, ProfileTreeAdapter, Set) is undefined\n");
	}

	public static final void main(String[] args) throws IOException {
        PhyloProfileMatisse c = new PhyloProfileMatisse();
        c.operate();
	}

}
