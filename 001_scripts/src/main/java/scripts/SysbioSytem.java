/*
 * Returns a fixed data root path held in a public, reassignable static field.
 */
package scripts;

public class SysbioSytem {
	public static String dataRoot = "E:\\students directories\\student\\data\\";
	
	public static String getRoot() {
		return dataRoot;
	}
}
