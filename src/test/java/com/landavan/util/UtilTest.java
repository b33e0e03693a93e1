/*
 * Checks the static helpers of Util: MD5 hex digests, recursive name expansion from a table or
 * from servlet init parameters, date and number conversions, and the hexdump printed to a captured
 * System.out.
 */
package com.landavan.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.text.ParseException;
import java.util.Hashtable;

import javax.servlet.ServletContext;

import org.junit.Test;

public class UtilTest {

   @Test
   public void md5HashesEveryByteOfTheText() {
      assertEquals("900150983cd24fb0d6963f7d28e17f72", Util.md5Hash("abc"));
      // "h\u00e9llo" in UTF-8, the charset the build runs the tests in.
      assertEquals("be50e8478cf24ff3595bc7307fb91b50", Util.md5Hash("h\u00e9llo"));
   }

   @Test
   public void expandReplacesNamesAndKeepsUnknownOnes() {
      Hashtable<String, Object> table = new Hashtable<>();
      table.put("x", 7);
      // Expansion is recursive: y expands to "{[x]}-{[x]}", which expands to "7-7", giving
      // "a7-7b"; the unknown name z is kept with its brackets.
      table.put("y", "{[x]}-{[x]}");
      assertEquals("a7-7b{[z]}c", Util.expand(table, "a{[y]}b{[z]}c"));
      // An unclosed "{[x" at the end is copied unchanged.
      assertEquals("a7 b{[x", Util.expand(table, "a{[x]} b{[x"));
   }

   @Test
   public void contextExpandUsesInitParameters() {
      Hashtable<String, String> params = new Hashtable<>();
      params.put("home", "{root}/h");
      params.put("root", "/r");
      // The proxy answers every ServletContext call with params.get(args[0]), so
      // getInitParameter("home") yields "{root}/h". Names use single braces here, and "{none}"
      // stays because no parameter has that name.
      ServletContext context = (ServletContext) Proxy.newProxyInstance(
         getClass().getClassLoader(), new Class<?>[] {ServletContext.class},
         (proxy, method, args) -> params.get(args[0]));
      assertEquals("/r/h/x{none}", Util.contextExpand(context, "{home}/x{none}"));
      assertEquals("/r y {home", Util.contextExpand(context, "{root} y {home"));
   }

   @Test
   public void conversions() throws Exception {
      assertEquals("2020-03-15", Util.dateToString(Util.stringToDate("03/15/2020")));
      assertEquals(Integer.valueOf(-42), Util.stringToInteger("-42"));
      // 255 in base 16 is "ff", padded with zeros on the left to 4 digits.
      assertEquals("00ff", Util.toBase(255, 16, 4));
      assertEquals("cba", Util.reverse("abc"));
   }

   /**
    * Only the month/day/year form with slashes is accepted; the ISO form must throw.
    */
   @Test(expected = ParseException.class)
   public void stringToDateRefusesOtherForms() throws Exception {
      Util.stringToDate("2020-03-15");
   }

   @Test
   public void hexdumpPrintsOffsetsBytesAndText() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      PrintStream old = System.out;
      System.setOut(new PrintStream(out, true));
      try {
         Util.hexdump("0123456789abcdefgh\n".getBytes());
      } finally {
         System.setOut(old);
      }
      // Each line starts with a newline and a 4-digit hex offset, then 16 bytes. The short second
      // line pads its missing bytes with " -" and its text with dots; the newline byte 0a also
      // shows as a dot.
      assertEquals(String.format("%n0000 30 31 32 33 34 35 36 37 38 39 61 62 63 64 65 66 0123456789abcdef"
         + "%n0010 67 68 0a  -  -  -  -  -  -  -  -  -  -  -  -  - gh..............%n"), out.toString());
   }
}
