package edu.mitetix.compbio.med.util;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads one line from a reader and splits it into tokens at the separator characters. Every
 * separator ends a token, so two separators in a row give an empty token ("a\t\tb" gives a, "", b),
 * which keeps table columns in place. The line ends at '\n', "\r\n", '\r' or the end of the
 * stream.
 */
public class StreamLineParserAutomaton
{
   private Reader _reader;
   private int[] _separators = new int[0];

   public StreamLineParserAutomaton()
   {
   }

   public void setReader(Reader reader)
   {
      _reader = reader;
   }

   /**
    * @param separators the separator characters, e.g. {9} for tab-separated text.
    */
   public void setSeparators(int[] separators)
   {
      _separators = separators;
   }

   /**
    * Parses the next line of the reader.
    *
    * @return the tokens of the line, or null at the end of the stream or for a line holding
    * nothing but separators.
    */
   public String[] parseStream() throws IOException
   {
      List tokens = new ArrayList();
      StringBuffer current = new StringBuffer();
      boolean hasContent = false;
      int c = _reader.read();
      if (c == -1)
         return null;
      while (c != -1 && c != '\n')
      {
         if (c == '\r')
         {
            // A lone '\r' ends the line too; the '\n' of "\r\n" is consumed with it when the reader
            // can look ahead.
            if (_reader.markSupported())
            {
               _reader.mark(1);
               if (_reader.read() != '\n')
                  _reader.reset();
            }
            break;
         }
         if (isSeparator(c))
         {
            tokens.add(current.toString());
            current.setLength(0);
         }
         else
         {
            current.append((char) c);
            hasContent = true;
         }
         c = _reader.read();
      }
      if (!hasContent)
         return null;
      tokens.add(current.toString());
      return (String[]) tokens.toArray(new String[tokens.size()]);
   }

   private boolean isSeparator(int c)
   {
      for (int i = 0; i < _separators.length; i++)
         if (_separators[i] == c)
            return true;
      return false;
   }
}
