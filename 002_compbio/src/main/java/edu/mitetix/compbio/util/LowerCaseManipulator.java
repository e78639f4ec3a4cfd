/*
 * Implements StringManipulator by lower-casing the input in the default locale.
 */
package edu.mitetix.compbio.util;

public class LowerCaseManipulator implements StringManipulator
{
    public String manipulate(String inStr)
    {
        return inStr.toLowerCase();
    }
}
