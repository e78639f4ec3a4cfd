/*
 * Holds one process-wide mode flag, shared through static methods and starting in advanced mode.
 * With only two states, isSimple and isAdvanced always return opposite answers.
 */
package edu.mitetix.compbio.interaction.analyzer;

/**
A helper class for toggling between the advanced and simple modes
 */
public class MatisseMode {
    
    enum MatisseModeType {
        SIMPLE_MODE,
        ADVANCED_MODE;
    }
    
    private static MatisseModeType _mode = MatisseModeType.ADVANCED_MODE;
    
    public static void setSimpleMode() { _mode = MatisseModeType.SIMPLE_MODE; }
    public static void setAdvancedMode() { _mode=MatisseModeType.ADVANCED_MODE; }
    
    public static boolean isSimple() { return _mode.equals(MatisseModeType.SIMPLE_MODE);}
    public static boolean isAdvanced() { return _mode.equals(MatisseModeType.ADVANCED_MODE);}
    
}
