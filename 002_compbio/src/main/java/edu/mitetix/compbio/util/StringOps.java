package edu.mitetix.compbio.util;

import java.util.Vector;

/**
 * Static methods operating on strings that are not included in the JDK.
 *
 */
public class StringOps
{
  public static void sort(String[] stringsArr)
  {
      // Bubble sort in natural String order. A null element throws.
      int size= stringsArr.length;
      for (int i=0; i<size; i++)
      {
              for (int j=0; j<size-i-1; j++)
              {
                      if (stringsArr[j].compareTo(stringsArr[j+1])>0)
                      {
                              String tmp= stringsArr[j];
                      stringsArr[j]= stringsArr[j+1];
                      stringsArr[j+1]= tmp;
                  }
              }
      }
  }

  public static String[] vecToStrArr(Vector inVec)
  {
    String[] res =
      new String[inVec.size()];
    for (int i = 0; i < res.length; ++i)
      res[i] = (String) inVec.get(i);
    return res;
  }

  // splits the string on every occurrence of the token
  public static String[] split(String inStr, String inToken)
  {
    Vector resVec =
      new Vector();
    String suffix = inStr;
    int tokenPos = -1;
    // inToken must be non-empty. An empty token matches at 0 without shortening suffix, so the
    // loop never ends.
    while ( (tokenPos = suffix.indexOf(inToken) ) >= 0)
    {
      String newBeed = suffix.substring(0, tokenPos);
      suffix = suffix.substring(tokenPos + inToken.length());
      resVec.add(newBeed);
    }
    // Empty fields are kept: "a\t\tb" gives [a, "", b] and "a\t" gives [a, ""].
    resVec.add(suffix);

    String[] res =
      new String[resVec.size()];

    for (int i = 0; i < res.length; ++i)
      res[i] = (String) resVec.get(i);

    return res;
  }

    static public int splitIntoBuffer( String inStr, char inToken, String[] inBuffer )
    {
    // Returns -1 for a null string or buffer; the buffer must have at least one slot.
    if ( (inStr == null) || (inBuffer == null) )
      return -1;
    int nStrs = 1;
    for ( int p = 0; p < inStr.length(); ++p)
      if ( inStr.charAt(p) == inToken )
        ++nStrs;

    int currStr = 0, fromPos = 0;
    // Stops splitting when one slot is left, so the last slot gets the rest. "a,b,c" into two
    // slots gives [a, "b,c"] and returns 2.
    for ( int p = 0; (p < inStr.length())  &&  (currStr < inBuffer.length-1); ++p )
    {
      if ( (inStr.charAt(p) == inToken) )
      {
        inBuffer[currStr] = inStr.substring(fromPos, p);
        ++currStr;
        fromPos = p + 1;
      }
    }
    inBuffer[currStr] =
      inStr.substring(fromPos);
    int res =
      currStr + 1;
    return res;

    }
    
    /** 
     * Splits the string on the token into the given buffer.
     * 
     * @param inStr
     * @param inToken
     * @param inBuffer
     * @return the number of fields written; if the buffer fills up before the
     *         last token, the buffer length is returned and the rest is ignored.
     */
  static public int splitIntoBuffer(
                    String inStr,
                    String inToken, String[] inBuffer)
  {
    int startPos = 0;
    int tokenPos = -1,
        count = 0;

    // Example: "a,,b" on "," into three slots gives [a, "", b] and returns 3.
    while ( (tokenPos = inStr.indexOf(inToken, startPos) ) >= 0)
    {
        if ( inBuffer.length == count )
        {
            return count;
        }
        String newBeed = inStr.substring(startPos, tokenPos);
        startPos = tokenPos + inToken.length();
        inBuffer[count++] = newBeed;
    }

    if ( inBuffer.length == count )
    {
        return count;
    }
    inBuffer[count] = inStr.substring(startPos);
    return count + 1;
  }


  public static String doubleToStr(double inDouble, int inDigAfterDot)
  {
    String tmp = ""+inDouble;
    int dotInd = tmp.indexOf(".");
    int eInd = tmp.indexOf("E");

    String afterDot = "";
    String afterE = "";

    // Finite doubles always print with a dot, so only NaN and Infinity return here, unchanged.
    if ( dotInd < 0 )    // no dot
      return tmp;

    String beforeDot = tmp.substring(0,dotInd);

    if ( eInd < 0 )    // no E
      afterDot = tmp.substring(dotInd);
    else    // has E
    {
      afterDot = tmp.substring(dotInd,eInd);
      afterE = tmp.substring(eInd);
    }

    // afterDot includes the dot, hence the +1. Extra digits are cut, not rounded: (3.14159, 2)
    // gives "3.14".
    if ( afterDot.length() > inDigAfterDot )
      afterDot = afterDot.substring(0,inDigAfterDot+1);


    String res;
    // A cut part ending in "999" rounds the whole number to an integer instead: (2.99997, 4) gives
    // "3.0".
    if ( afterDot.endsWith("999") )
    {
      String partialStr =
          tmp;
      if ( eInd >= 0 )
          partialStr =
            tmp.substring(0, eInd);
      float beforeEVal =
        (float) Math.round( Float.parseFloat( partialStr ) );
      res = beforeEVal + afterE;
    }
    else
    {
      // Only the dot is left, so it is dropped: (3.7, 0) gives "3", not "4".
      if ( afterDot.length() == 1 )
        afterDot =
          "";

      res = beforeDot + afterDot + afterE;
    }

    return res;
  }

  public static String floatToStr(float inFloat, int inDigAfterDot)
  {
    // Same steps as doubleToStr, applied to the float's own string form.
    String tmp = inFloat + "";
    int dotInd = tmp.indexOf(".");
    int eInd = tmp.indexOf("E");

    String afterDot = "";
    String afterE = "";

    if ( dotInd < 0 )    // no dot
      return tmp;

    String beforeDot = tmp.substring(0, dotInd);

    if ( eInd < 0 )    // no E
      afterDot = tmp.substring(dotInd);
    else    // has E
    {
      afterDot = tmp.substring(dotInd, eInd);
      afterE = tmp.substring(eInd);
    }

    if ( afterDot.length() > inDigAfterDot )
      afterDot = afterDot.substring(0, inDigAfterDot + 1);


    String res;
    if ( afterDot.endsWith("999") )
    {
      String partialStr =
          tmp;
      if ( eInd >= 0 )
          partialStr =
            tmp.substring(0, eInd);
     float beforeEVal =
       (float) Math.round( Float.parseFloat( partialStr ) );
      res = beforeEVal + afterE;
    }
    else
    {
      if ( afterDot.length() == 1 )
        afterDot =
        "";

      res = beforeDot + afterDot + afterE;
    }

    return res;
  }

  /*
   * replaces all < with &lt; , all > with &gt; and all newlines with <br>,
   * and wraps the result in html tags.
   */
  public static String formatStringAsHtml(String inStr)
  {
    // < and > are escaped before <br> is inserted, so the inserted tags stay as they are.
    String res = inStr.replaceAll("<", "&lt;");
    res =
      res.replaceAll(">", "&gt;");
    res =
      res.replaceAll("\n", "<br>");
    res = "<html> " + res + "</html>";
    return res;
  }

  /**
   * check if the input string is parsable to int
   * @param inStr
   * @return true if the input string is parsable to int
   */
  public static boolean isParsableToInt(String inStr)
  {
    try
    {
      // A null input or a value outside int range, such as "3000000000", throws
      // NumberFormatException and gives false.
      Integer.parseInt(inStr);
    }
    catch (NumberFormatException nfe)
    {
      return false;
    }
    return true;
  }

}
