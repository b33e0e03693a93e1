/*
 * Prints an indented call trace to standard output, where the indent depth is held in one static
 * counter shared by every caller. Each enter prints a ">" line at the current depth and then goes
 * one level deeper. Each leave steps back one level and then prints a "<" line, so the entry and
 * exit lines of one call line up. Calls must come in enter/leave pairs, or every later line is
 * shifted; reset puts the depth back to zero.
 */
package com.landavan.util;

public class Debug {
   private static final boolean VERBOSE   = true ;

   private static final boolean DEBUG     = true ;

   /**
    * Current indent depth, shared across all threads and callers; nothing stops it from going
    * below zero if leave or tabout is called more often than enter or tabin.
    */
   private static int           tabLevel  = 0    ;

/**************************************************************************/
/*  Reset      Reset the debug level.                                     */
/**************************************************************************/
   public static void reset() {
      tabLevel = 0 ;
   }

/**************************************************************************/
/*  Tab In     Increase the debug level.                                  */
/**************************************************************************/
   public static void tabin() {
      tabLevel++ ;
   }

/**************************************************************************/
/*  Tab Out    Decrease the debug level.                                  */
/**************************************************************************/
   public static void tabout() {
      tabLevel-- ;
   }


/**************************************************************************/
/*  Tab        The an amount appropriate to the current debug level.      */
/**************************************************************************/
   private static void tab() {
      // Prints one "|  " unit per level, so at depth 2 a line starts with "|  |  ", and at zero or
      // less nothing is printed.
      for (int i = 0 ; i<tabLevel ; i++) {
         System.out.print("|  ");
      }
   }

/**************************************************************************/
/*  Enter      Print Enter with the current methods name.                 */
/**************************************************************************/
   public static void enter() {
      tab() ;
      System.out.println(">"+currentMethod())  ;
      // The depth is raised only after the line is printed, so the ">" line sits at the caller's
      // depth and the lines in between are indented one level more.
      tabLevel++ ;
   }

/**************************************************************************/
/*  Enter      Print Enter with the provided string.                      */
/**************************************************************************/
   public static void enter(String _s) {
      tab() ;
      System.out.println(">"+_s)  ;
      tabLevel++ ;
   }

/**************************************************************************/
/*  Leave      Print Leave with the current methods name.                 */
/**************************************************************************/
   public static void leave() {
      // The depth is lowered before printing, so the "<" line lines up with the ">" line from the
      // matching enter.
      tabLevel-- ;
      tab() ;
      System.out.println("<"+currentMethod()) ;
   }

/**************************************************************************/
/*  Leave      Print Leave and the provided string.                       */
/**************************************************************************/
   public static void leave(String _s) {
      tabLevel-- ;
      tab() ;
      System.out.println("<"+_s) ;
   }

/**************************************************************************/
/*  Say        Print the provided string in the debug mode.               */
/**************************************************************************/
   public static void say(String _something) {
      tab() ;
      System.out.println(" "+_something);
   }

   public static void error(Exception ex) {
      ex.printStackTrace() ;
   }

   private static String currentMethod() {

      Exception e = new Exception();
      StackTraceElement elements[] = e.getStackTrace();
      // Index 0 is this method and index 1 is the enter or leave that called it, so index 2 is the
      // method being traced; calling currentMethod from any other depth would name the wrong
      // frame.
      StackTraceElement ste = elements[2] ;

      return ste.getClassName()+"."+ste.getMethodName() ;
   }

}
