/*
 * Wraps a Properties table backed by one settings file. The constructors load the file,
 * getProperty reads from memory, and each setProperty rewrites the whole file at once. I/O errors
 * are printed and otherwise ignored, so a missing file simply leaves the table as it was.
 */
package edu.mitetix.compbio.interaction.analyzer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
Helper class for settings file
 */
public class AnalyzerSettings {
    
    public static String OUTPUT_FOLDER  = "Output Folder";
    
    private Properties _properties = new Properties();
    /**
     * Default file name, resolved against the working directory, used by the no-argument
     * constructor.
     */
    private String _filename = "analyzer.settings";
    
    public AnalyzerSettings(String filename) {
        _filename = filename;
        readSettings();
    }
    
    public AnalyzerSettings() {
        readSettings();
    }
    
    public String getProperty(String prop) {
        return _properties.getProperty(prop);
    }
    
    public String getProperty(String prop,String defaultValue) {
        return _properties.getProperty(prop,defaultValue);
    }
    
    public void setProperty(String prop,String value) {
        _properties.setProperty(prop,value);
        
        writeSettings();
    }
    
    /**
     * Loading adds to the current table, so keys not in the file keep their earlier values.
     */
    public void readSettings() {
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(_filename))) {
            _properties.load(in);
        } catch (IOException exp) {
            exp.printStackTrace();
        }
    }
    
    public void writeSettings() {
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(_filename))) {
            _properties.store(out,"AnalyzerSettings");
        } catch (IOException exp) {
            exp.printStackTrace();
        }
    }
}
