/*
 * Holds static fields shared across the videothen code: the dialog and the chosen AVI and WAV
 * files, the open Avi reader, a frame counter, a working directory, and output files with their
 * streams.
 */
package com.landavan.videothen;

import java.io.BufferedOutputStream;
import java.io.File;

public class Global {
   public  static AviFileDialog    aviFileDialog = null ;
   public  static File             aviFile       = null ;
   public  static File             wavFile       = null ;
   public  static Avi              avi           = null ;
   public  static int              frame         = 0    ;

   public  static File    tmpDir    = new File(".") ;
   public  static File    videoFile = null ;
   public  static File    audioFile = null ;

   public  static BufferedOutputStream videoBOS     = null  ;
   public  static BufferedOutputStream audioBOS     = null  ;
}
