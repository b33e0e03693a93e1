/*
 * Holds small general helpers: an MD5 hex digest, template expansion from a table or from servlet
 * init parameters, date and integer parsing, number-to-base conversion, and a hex dump printer.
 * The two expand methods scan for placeholders, replace the names they can resolve, and rescan up
 * to 16 times so that values which themselves hold placeholders are also expanded. toBase and
 * reverse work together to build zero-padded digit strings, and hexdump uses them for offsets and
 * byte values.
 */
package com.landavan.util;

import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.servlet.ServletContext;

public class Util {
   private static final boolean DEBUG = false ;

   /**
    * Returns the digest as 32 lowercase hex digits, two per byte; if an exception occurs before
    * any digit is built, for example when MD5 cannot be created, the error is printed and null is
    * returned.
    */
   public static String md5Hash(String dataToHash) {
      String hex = null ;
      try {
         MessageDigest md5 = MessageDigest.getInstance("MD5");
         md5.update(dataToHash.getBytes());
         byte[] b = md5.digest() ;
         hex="" ;
         int x=0;
         for(int i=0;i<b.length;i++) {
             x=b[i] ;
             // A Java byte is signed, so it is shifted to 0..255 first; for example -1 becomes
             // 255, which prints as "ff".
             if(x < 0) x=256+x;
             // Pads to two digits so that every byte takes the same width; for example 10 becomes
             // "0a" and not "a".
             if (x < 16) {
               hex=hex+"0"+Integer.toHexString(x);
             } else {
               hex=hex+Integer.toHexString(x);
            }
         }
      } catch (Exception ex) {
         Debug.error(ex); 
      }
      return hex ;
   }

   /**
    * Replaces each {[name]} with the table's value for name, using toString. For example, with x
    * mapped to 7, "a{[x]}b" becomes "a7b". Names that are not in the table are kept as written.
    */
   public static String expand(Hashtable _ht, String _s) {
      return expand2(_ht, _s,0,16) ;
   }

   private static String expand2(Hashtable _ht, String _s, int _cnt, int _max) {
      String results="" ;
      // Stops the rescans after 16 passes and returns the text unchanged, so a value that expands
      // to itself, such as a mapped to "{[a]}", cannot recurse forever.
      if (_cnt >= _max) return _s; 

      for (int i=0 ; i<_s.length() ; i++) {
         int lt = _s.indexOf("{[",i) ;
         if (lt < 0) {
            results=results+_s.substring(i) ;
            break ;
         }
         int gt = _s.indexOf("]}",lt) ;
         if (gt < 0) {
            results=results+_s.substring(i) ;
            break ;
         }

         String name  = _s.substring(lt+2,gt) ;
         Object found = _ht.get(name) ;
         String value = (found != null) ? found.toString() : null ;
         if (value != null) {
            results=results+_s.substring(i,lt)+value ;
            // Moves to the closing brace; the loop's i++ then lands on the first character after
            // "]}".
            i=gt+1 ;
         } else {
            // With an unknown name, only one character is copied and the scan resumes at the next
            // index, so the placeholder text is kept as written.
            results=results+_s.substring(i,i+1) ;
         }
      }   
      // Any "{[" still present triggers another pass. This includes unresolved names, which keep
      // rescanning until the cap is reached.
      if (results.indexOf("{[")>-1) { 
         results=expand2(_ht, results, _cnt+1, _max) ;
      }
      return results;
   }

   /**
    * Works like expand, but with single-brace {name} placeholders whose values come from the
    * servlet context's init parameters; for example "{home}/x" becomes the value of home followed
    * by "/x".
    */
   public static String contextExpand(ServletContext _context, String _s){
      return contextExpand2(_context,_s,0,16) ;
   }
   
   private static String contextExpand2(ServletContext _context, String _s, int _cnt, int _max) {
      String results="" ;
      if (_cnt >= _max) return _s ;

      for (int i=0; i<_s.length(); i++) {
         int lt = _s.indexOf("{", i);
         if (lt < 0) {
            results=results+_s.substring(i);
            break ;
         }
         int gt = _s.indexOf("}", lt);
         if (gt < 0) {
            results=results+_s.substring(i);
            break ;
         }

         String name  = _s.substring(lt+1,gt);
         String value = _context.getInitParameter(name);
         if ( value != null ) {
            results=results+_s.substring(i,lt)+value ;
            // Here i is set to the brace itself, not to gt+1 as in expand2, because the closing
            // marker is one character long.
            i=gt ;
         } else {
            results=results+_s.substring(i,i+1);
         }
      }
      if (results.indexOf("{")>-1) {
         results=contextExpand2(_context,results,_cnt+1,_max);
      }
      return results;
   }

/**************************************************************************/
/*  Convert into a Date object                                            */
/**************************************************************************/
   public static Date stringToDate(String datestring) throws ParseException {
      // Input must look like "03/15/2020", that is, month, then day, then year; a parse failure is
      // thrown to the caller as ParseException.
      SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
      Date date = df.parse(datestring);
      return date;
   }

/**************************************************************************/
/*  Convert Date to a yyyy-MM-dd string                                   */
/**************************************************************************/
   public static String dateToString(Date date) {
      SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
      return df.format(date);
   }


/**************************************************************************/
/*  Convert into a Integer                                                */
/**************************************************************************/
   public static Integer stringToInteger(String s) {
      return new Integer(Integer.parseInt(s));
   }

/**************************************************************************/
/*  Convert a number to another base                                      */
/**************************************************************************/
   public static String toBase(int _x, int _base, int _pos) {
      String letters = "0123456789abcdefghijklmnopqrstuvwxyz";
      String result  = "";
      int tmp        = _x ;
      while (tmp>0) {
         int remainder = tmp % _base;
         result=result+letters.charAt(remainder);
         tmp=tmp/_base;
      } 
      while (result.length()<_pos) result=result+"0";
      return reverse(result);
   }

/**************************************************************************/
/*  Reverse a string                                                      */
/**************************************************************************/
   public static String reverse(String _s) {
      String result="";
      for (int j=_s.length()-1;j>=0;j--) {
         result=result+_s.charAt(j);
      }
      return result;
   }

/**************************************************************************/
/*  Dump the string in HEX and ASCII                                      */
/**************************************************************************/
   private static void asciidump(int i, byte[] _buff) {
      // Prints the 16 bytes just before index i as text; positions outside the buffer and
      // bytes outside 32..127, including negative bytes, print as ".".
      for (int j=-16;j<0;j++) {
         char c='.';
         if (i+j>=0 && i+j<_buff.length) c=(char)_buff[i+j];
         if (c>=' ' && c<=127) System.out.print(c); else System.out.print(".");
      }
   }

   public static void hexdump(byte[] _buff) {
      // Rounds the loop up to a whole 16-byte line; for example 20 bytes gives an overage of 12,
      // and the loop runs 32 times.
      int overage = 16-(_buff.length %16);
      if (overage==16) overage=0;
   
      int i=0;
      for( i=0; i<_buff.length+overage;i++) {
         if (i%16==0) {
            if (i>0) asciidump(i,_buff);
            // Each line starts with its offset as four hex digits, for example "0010" for the
            // second line.
            System.out.print("\n"+toBase(i,16,4)+" ");
         }
         if (i<_buff.length) {
            int x=_buff[i];
            if (x<0) x=x+256; 
            System.out.print(toBase(x,16,2)+" ");
         } else {
            // Filler for the padded positions after the last byte, so the text column of the final
            // line stays aligned.
            System.out.print(" - ");
         }
      }
      // Prints the text for the last line, because the check inside the loop only fires when a new
      // line starts.
      asciidump(i,_buff);
      System.out.println(""); 
   }
}
