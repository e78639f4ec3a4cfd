package edu.mitetix.compbio.util;

/** An object that allow setting and getting of configuration properties */

public interface ConfigurableApplication {
    /**
     * Properties are string pairs, so any typed setting must be encoded as a string.
     */
    public  String  getProperty (String keyName);
    public  void    setProperty (String keyName, String value);
}
