package edu.mitetix.compbio.util;

/**
 * Translates a string into another, e.g. an identifier read from a file into the form used as a
 * key.
 */
public interface StringManipulator
{
    public String manipulate(String inStr);
}
