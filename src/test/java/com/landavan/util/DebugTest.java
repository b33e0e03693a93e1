/*
 * Checks Debug's trace output by sending System.out to a buffer, running nested enter, say, leave
 * and tab calls, and comparing the whole printed text at once. The calls with no argument print
 * the calling test method's full name, so the expected text builds that name in.
 */
package com.landavan.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DebugTest {

   @Test
   public void traceIndentsEachLevel() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      PrintStream old = System.out;
      // The autoflush stream makes each printed line reach the buffer before out.toString() is
      // read.
      System.setOut(new PrintStream(out, true));
      try {
         Debug.tabin();
         // The tabin before reset leaves no indent in the expected text, so reset clears it.
         Debug.reset();
         Debug.enter("a");
         Debug.say("x");
         Debug.enter();
         Debug.leave();
         Debug.leave("a");
         Debug.tabin();
         Debug.say("y");
         Debug.tabout();
         Debug.say("z");
      } finally {
         System.setOut(old);
      }
      String method = "com.landavan.util.DebugTest.traceIndentsEachLevel";
      assertEquals(String.format(">a%n|   x%n|  >%s%n|  <%s%n<a%n|   y%n z%n", method, method),
         out.toString());
   }
}
