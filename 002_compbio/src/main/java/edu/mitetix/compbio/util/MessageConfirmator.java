/*
 * Delivers messages tagged with a type code and asks for confirmations that return a boolean.
 */
package edu.mitetix.compbio.util;

public interface MessageConfirmator
{
    public static final int INFO_MSG = 1;
    public static final int ERR_MSG = 0;
    public static final int WARNING_MSG = 2;
    
    public void deliverMsg(String msg, int type);
    public boolean confirm(String msg);
}
