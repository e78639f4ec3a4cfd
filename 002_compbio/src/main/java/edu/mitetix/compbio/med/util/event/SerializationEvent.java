/*
 * Describes a read, write or change of some source object and optionally carries the stream
 * involved; each constructor supplies at most one stream.
 */
package edu.mitetix.compbio.med.util.event;

import java.io.InputStream;
import java.io.OutputStream;

public class SerializationEvent
{
   private Object _source;
   private InputStream _in = null;
   private OutputStream _out = null;

   public SerializationEvent(Object source)
   {
     _source = source;
   }

   public SerializationEvent(Object source, InputStream in)
   {
     _source = source;
     _in = in;
   }

   public SerializationEvent(Object source, OutputStream out)
   {
     _source = source;
     _out = out;
   }

   public Object getSource()
   {
     return _source;
   }

   /**
    * Throws IllegalStateException rather than returning null when the event was built without an
    * input stream.
    */
   public InputStream getInputStream()
   {
      if( _in != null )
         return _in;
      throw new IllegalStateException("Input stream was not supplied to this event.");
   }

   /**
    * The output stream follows the same rule.
    */
   public OutputStream getOutputStream()
   {
      if( _out != null )
         return _out;
      throw new IllegalStateException("Output stream was not supplied to this event.");
   }
}
