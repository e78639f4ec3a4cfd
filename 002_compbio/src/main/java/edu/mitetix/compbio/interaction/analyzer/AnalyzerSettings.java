/*
 * Keeps key/value settings in a Properties object backed by one file. The constructor loads that
 * file at once, and each setProperty call rewrites the whole file. Read and write failures are
 * printed, not thrown, so a missing or unreadable file just leaves the settings empty.
 */
package edu.mitetix.compbio.interaction.analyzer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

//simple wrapper for Java's Properties class

public class AnalyzerSettings {
   /**
    * A key name that callers pass to getProperty and setProperty.
    */
   public static String OUTPUT_FOLDER = "Output Folder";

   private Properties _properties;
   private String _filename;

   public AnalyzerSettings(String filename) {
      _properties = new Properties();
      _filename = filename;

      readSettings();
   }

   public String getProperty(String prop) {
      return _properties.getProperty(prop);
   }

   public String getProperty(String prop, String defaultValue) {
      return _properties.getProperty(prop, defaultValue);
   }

   public void setProperty(String prop, String value) {
      _properties.setProperty(prop, value);

      // The file is saved after every change, so each single update costs a full rewrite.
      writeSettings();
   }

   public void readSettings() {
      try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(_filename))) {
         _properties.load(in);
      }
      catch(IOException exp) {
         exp.printStackTrace();
      }
   }

   public void writeSettings() {
      try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(_filename))) {
         _properties.store(out, "AnalyzerSettings");
      }
      catch(IOException exp) {
         exp.printStackTrace();
      }
   }
}
