/*
 * Reads an AVI stream one RIFF chunk at a time from a single InputStream and exposes the most
 * recent video or audio frame through public fields. The constructor checks the RIFF tag and then
 * reads chunks until the main header has set width, height and frames. After that, each nextFrame
 * call reads chunks until one carries a video or audio frame. List chunks are not skipped as a
 * whole: only their size and type are read, so their child chunks are read next. Each handler
 * returns the bytes it used after the four-byte id, and total adds these up.
 */
package com.landavan.videothen;

import java.io.InputStream;

public class Avi {
   private static final boolean DEBUG = false ;

   private InputStream is        = null  ;
   /**
    * Holds the last decoded video chunk as 80x80 pixels of three bytes each, flipped top to
    * bottom, or null when the last chunk read was not video.
    */
   public  byte[] videoFrame     = null  ; // RGB
   public  byte[] audioFrame     = null  ; // 8bit
   /**
    * Running count of bytes used: four for each chunk id plus what each handler returns.
    */
   public  int    total           = 0    ;
   public  int    width          = 0    ;
   public  int    height         = 0    ;
   public  int    frames         = 0    ;
   private boolean gotHeader     = false; 
   /**
    * Set only while the constructor runs, so that nextFrame can also stop once the avih header has
    * been read.
    */
   private boolean firstTime     = false; 

   public Avi() {
   }

   public Avi(InputStream _is) throws Exception {
      is=_is ;
      String id = Util.extractId(is);
      if (!id.equals("RIFF")) 
         throw new Exception("Not a RIFF... its a "+id);
      // Reads the RIFF size and form type, so that the next chunk read is the first chunk inside
      // the file.
      processList() ;

      firstTime=true;
      nextFrame();
      firstTime=false;
   }

   /**
    * Clears both frames and then reads chunks until one sets a frame; it never returns false, and
    * at end of stream the id read throws "EOF Reached".
    */
   public boolean nextFrame() throws Exception {
      videoFrame=null;
      audioFrame=null;

      while(true) {
         processChunk() ;
         if (videoFrame != null) {
            return true;
         }
         if (audioFrame != null) {
            return true;
         }

         if ( firstTime && gotHeader ) {
            return true;
         }
      }
	}

   /**
    * Reads only the list size and type and returns 8 for those two fields, leaving the stream at
    * the list's first child chunk.
    */
   public long processList() throws Exception {
      long chunkSize = Util.extractLong(is);
      String listType = Util.extractId(is);
      return 8 ;
   }

   /**
    * Dispatches on the four-character id. Both dmlh and JUNK are read and thrown away, and any id
    * not listed stops reading with an exception.
    */
   public boolean processChunk() throws Exception {

      String chunkId = Util.extractId(is);

      total=total+4;
      long actual = 0 ;
      if      (chunkId.equals("LIST")) actual=processList() ;
      else if (chunkId.equals("idx1")) actual=processIdx1() ;
      else if (chunkId.equals("avih")) actual=processAvih() ;
      else if (chunkId.equals("strh")) actual=processStrh() ;
      else if (chunkId.equals("strf")) actual=processStrf() ;
      else if (chunkId.equals("strd")) actual=processStrd() ;
      else if (chunkId.equals("strn")) actual=processStrn() ;
      else if (chunkId.equals("dmlh")) actual=processJunk() ;
      else if (chunkId.equals("00dc")) actual=process00dc() ;
      else if (chunkId.equals("01wb")) actual=process01wb() ;
      else if (chunkId.equals("JUNK")) actual=processJunk() ;
      else throw new Exception("Uknown ChunkId="+chunkId) ;

      total=(int)(total+actual) ;

      return true;
   }

   public long processIdx1() throws Exception {

      int chunkSize=(int)Util.extractLong(is);
      byte[] b = Util.extractData(is,chunkSize);

      return  b.length+4 ;
   }

   /**
    * Reads the main header fields in order, keeping only the total frame count, width and height.
    * The returned count covers the size field and the fourteen fields after it, which is 60 bytes.
    */
   public long processAvih() throws Exception {

      int cnt=0;
      gotHeader=true;

      long chunkSize = Util.extractLong(is);
      cnt=cnt+4;

      long dwMicroSecPerFrame = Util.extractLong(is);
      cnt=cnt+4;

      long dwMaxBytesPerSec = Util.extractLong(is);
      cnt=cnt+4 ;

      long dwPaddingGranularity = Util.extractLong(is);
      cnt=cnt+4 ;

      long dwFlags = Util.extractLong(is);
      cnt=cnt+4 ;

      long dwTotalFrames = Util.extractLong(is);
      cnt=cnt+4 ;
      frames=(int)dwTotalFrames;


      long dwInitialFrames = Util.extractLong(is);
      cnt=cnt+4 ;

      long dwStreams = Util.extractLong(is);
      cnt=cnt+4 ;

      long dwSuggestedBufferSize = Util.extractLong(is);
      cnt=cnt+4 ;

      long dwWidth = Util.extractLong(is);
      cnt=cnt+4 ;
      width=(int)dwWidth;

      long dwHeight = Util.extractLong(is);
      cnt=cnt+4 ;
      height=(int)dwHeight;

      long dwReserved= Util.extractLong(is);
      cnt=cnt+4 ;

      dwReserved= Util.extractLong(is);
      dwReserved= Util.extractLong(is);
      dwReserved= Util.extractLong(is);
      cnt=cnt+12 ;


      return cnt;
   }

   /**
    * Reads the stream header field by field in file order, two bytes for each short and four for
    * each long. No value is kept; only the count of 56 bytes is returned.
    */
   public long processStrh() throws Exception{

      long cnt=0;

      long chunkSize=Util.extractLong(is);
      cnt=cnt+4 ;

      String fccType=Util.extractId(is);
      cnt=cnt+4 ;

      String fccHandler=Util.extractId(is) ;
      cnt=cnt+4 ;

      long dwFlags=Util.extractLong(is) ;
      cnt=cnt+4 ;


      int wPriority=Util.extractShort(is) ;
      cnt=cnt+2 ;

      int dwLanguage=Util.extractShort(is) ;
      cnt=cnt+2 ;

      long dwInitialFrames =Util.extractLong(is) ;
      cnt=cnt+4 ;

      long dwScale =Util.extractLong(is) ;
      cnt=cnt+4 ;

      long dwRate =Util.extractLong(is) ;
      cnt=cnt+4 ;

      long dwStart =Util.extractLong(is) ;
      cnt=cnt+4 ;

      long dwLength =Util.extractLong(is) ;
      cnt=cnt+4 ;

      long dwSuggestedBufferSize =Util.extractLong(is) ;
      cnt=cnt+4 ;

      long dwQuality =Util.extractLong(is) ;
      cnt=cnt+4 ;

      long dwSampleSize =Util.extractLong(is) ;
      cnt=cnt+4 ;


      int rcFrameLeft=Util.extractShort(is) ;
      cnt=cnt+2 ;

      int rcFrameTop =Util.extractShort(is) ;
      cnt=cnt+2 ;

      int rcFrameRight=Util.extractShort(is) ;
      cnt=cnt+2 ;

      int rcFrameBottom=Util.extractShort(is) ;
      cnt=cnt+2 ;


      return cnt;

   }

   public long processStrd() throws Exception {

      long chunkSize = Util.extractLong(is);
      if (chunkSize % 2 != 0) chunkSize=chunkSize+1;
      byte b[] = Util.extractData(is,(int)chunkSize);

      return b.length+4 ;
   }

   public long processStrn() throws Exception {

      long chunkSize = Util.extractLong(is) ;
      if (chunkSize % 2 != 0) chunkSize=chunkSize+1;
      byte b[] = Util.extractData(is,(int)chunkSize);

      return b.length+4 ;
   }

   public long processStrf() throws Exception {

      long chunkSize = Util.extractLong(is) ;
      if (chunkSize % 2 != 0) chunkSize=chunkSize+1;
      byte b[] = Util.extractData(is,(int)chunkSize);

      return b.length+4 ;
   }

   public long processJunk() throws Exception {

      long chunkSize = Util.extractLong(is);
      // Odd sizes are rounded up by one because RIFF chunks are padded to even length; for example
      // a size of 5 reads 6 bytes.
      if (chunkSize % 2 != 0) chunkSize=chunkSize+1;
      byte b[] = Util.extractData(is,(int)chunkSize);

      return b.length+4 ;
   }

   public long process00dc() throws Exception {

      // A fixed output size: 80 times 80 pixels times 3 bytes is 19200. Any chunk bytes beyond
      // that are read but not copied.
      byte[] image = new byte[80 * 80 * 3];

      long chunkSize = Util.extractLong(is) ;
		if (chunkSize %2 != 0) chunkSize=chunkSize+1;
      byte x[] = Util.extractData(is,(int)chunkSize);
      if (x.length < image.length)
         throw new Exception("Video frame too small: "+x.length);

		// flip the bottom-up 80x80 frame rows
		for ( int row=0 ; row<80 ; row++ ) {
			for ( int col=0 ; col<80 ; col++ ) {
				// Output row 0 takes input row 79, so the image is turned right side up. The three
				// bytes of each pixel keep their order.
				int a = x[ (79-row)*3*80 + col*3 +0];
				int b = x[ (79-row)*3*80 + col*3 +1];
				int c = x[ (79-row)*3*80 + col*3 +2];
				if (a<0) a=256+a;
				if (b<0) b=256+b;
				if (c<0) c=256+c;
				image[ row*80*3 + col*3 + 0 ]=(byte)a;
				image[ row*80*3 + col*3 + 1 ]=(byte)b;
				image[ row*80*3 + col*3 + 2 ]=(byte)c;
			}
		}
		videoFrame=image ; // RGB

      return x.length+4 ;
   }

   public long process01wb() throws Exception {

      long chunkSize = Util.extractLong(is) ;
		if (chunkSize %2 != 0) chunkSize=chunkSize+1;
      byte b[] = Util.extractData(is,(int)chunkSize);

      // The bytes are copied unchanged into a new array, which becomes the current audio frame.
      byte[] audio8bit = new byte[b.length] ;
      for (int i=0; i<b.length; i++) {
         int x = b[i] ;
         if (x<0) x=256+x;
         audio8bit[i]=(byte)x;
      }
      audioFrame=audio8bit;

      return b.length+4 ;
   }
}
