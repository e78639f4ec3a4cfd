/*
 * Script whose main creates an instance and calls operate, whose body is empty, so running it
 * performs no work.
 */
package scripts.cancer;

import java.io.IOException;

import scripts.ScriptBase;

public class InteractionCorrelationAnalysis extends ScriptBase {
	public void operate() throws IOException {
		
	}
	
	public static final void main(String[] args) throws IOException {
		InteractionCorrelationAnalysis script = new InteractionCorrelationAnalysis();
		script.operate();
	}
}
