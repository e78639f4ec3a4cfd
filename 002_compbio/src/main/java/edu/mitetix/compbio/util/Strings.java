package edu.mitetix.compbio.util;

/**
 * The name callers use for StringOps: every static method of StringOps is reached as Strings.
 */
public class Strings extends StringOps
{
}
