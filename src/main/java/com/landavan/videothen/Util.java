/*
 * Provides byte-level helpers for RIFF data. The extract methods read ids, little-endian integers
 * and blocks of bytes from an input stream, and turn an early end of stream into an exception. The
 * append methods write the same little-endian forms to a buffered output stream.
 */
package com.landavan.videothen;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Util {
   private static final boolean DEBUG = false ;

   public static String extractId(InputStream _is) throws IOException, Exception {

      // Reads four bytes and makes one character of each, so the bytes 'R','I','F','F' give
      // "RIFF"; a short read throws.
      int a = _is.read() ;
      int b = _is.read() ;
      int c = _is.read() ;
      int d = _is.read() ;

      if (a == -1 || b == -1 || c == -1 || d == -1) throw new Exception("EOF Reached");

      String result =""+(char)a+(char)b+(char)c+(char)d ;
      return result ;
   } 

   public static int extractByte(InputStream _is) throws IOException, Exception {

      int result = _is.read() ; 
      if (result==-1) throw new Exception("EOF Reached");
      return result ;
   } 

   public static int extractShort(InputStream _is) throws IOException, Exception {
      int a0 = extractByte(_is) ; 
      int a1 = extractByte(_is) ; 
      // Low byte first, so the bytes 0x34, 0x12 give 0x1234.
      int result = (a0)+(a1<<8);
      return result ;
   }

   public static long extractLong(InputStream _is) throws IOException, Exception {
      int a0 = extractByte(_is) ; 
      int a1 = extractByte(_is) ; 
      int a2 = extractByte(_is) ; 
      int a3 = extractByte(_is) ; 
      // Four bytes, little-endian; for example the bytes 0x10, 0, 0, 0 give 16.
      long result = (a0)+(a1<<8)+(a2<<16)+((long)a3<<24);
      return result ;
   }

   public static byte[] extractData(InputStream _is, int _len) throws IOException, Exception {
      // A negative length is rejected, and zero returns an empty array.
      if (_len < 0) throw new Exception("Invalid chunk size "+_len);
      ByteArrayOutputStream result = new ByteArrayOutputStream(Math.min(_len, 8192));
      byte[] buff = new byte[8192];
      int remaining = _len ;
      while (remaining > 0) {
         // read may return fewer bytes than asked, so the loop keeps reading in blocks of up to
         // 8192 until all _len bytes have arrived.
         int n = _is.read(buff, 0, Math.min(buff.length, remaining));
         if (n == -1) throw new Exception("EOF Reached");
         result.write(buff, 0, n);
         remaining = remaining - n ;
      }
      return result.toByteArray() ;
   }

   public static void appendData ( BufferedOutputStream _os, byte[] _b ) throws IOException {
      _os.write(_b);
   }

   public static void appendString ( BufferedOutputStream _os, String _s ) throws IOException {
      for ( int i=0 ; i<_s.length() ; i++ ) {
         // Each character is cut down to its low byte.
         appendByte(_os,(byte)_s.charAt(i));
      }
   }

   public static void appendShort( BufferedOutputStream _os, int _x ) throws IOException {
      // Writes the low byte first, the same order extractShort reads.
      appendByte(_os,(byte)(( _x ) & 0x00ff)) ;
      appendByte(_os,(byte)(( _x &0xff00) >> 8)) ;
   }

   public static void appendByte( BufferedOutputStream _os, int _x ) throws IOException {
      byte[] buff = new byte[1];
      buff[0] = (byte)_x ;
      _os.write(buff) ;
   }

   public static void appendLong( BufferedOutputStream _os, long _x ) throws IOException {
      // Writes four bytes, low byte first, the same order extractLong reads; for example 16 is
      // written as 0x10, 0, 0, 0.
      appendByte(_os,(byte)(( _x ) & 0x000000ff)) ;
      appendByte(_os,(byte)(( _x & 0x0000ff00) >> 8)) ;
      appendByte(_os,(byte)(( _x & 0x00ff0000) >> 16)) ;
      appendByte(_os,(byte)(( _x & 0xff000000) >> 24)) ;
   }

}
