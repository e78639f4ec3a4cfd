/*
 * Script class built on ScriptBase whose constructor defers to the base constructor and may throw
 * IOException.
 */
package scripts;

import java.io.IOException;

public class ConvertYeastSeriesGEO extends ScriptBase {
    public ConvertYeastSeriesGEO() throws IOException {
        super();

    }
    
    public void operate() throws IOException {
    }
    
    public final static void main(String[] args) throws IOException {
    }
}
