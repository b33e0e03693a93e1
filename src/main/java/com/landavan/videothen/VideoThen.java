/*
 * Runs a Swing window that turns an 80x80 AVI into a single WAV file in two passes. Loading goes
 * through Global.aviFileDialog and Avi, and starting a render reopens the AVI and two temporary
 * files, video.dat and audio.dat, in Global.tmpDir. A timer then calls timer1OnTime again and
 * again; each call reads one frame, paints it, appends its video and audio bytes to the temporary
 * streams and counts frames in Global.frame. When nextFrame throws, the streams are closed and
 * writeWav interleaves both temporary files into a 16-bit stereo 44100 Hz PCM WAV. State is shared
 * through static fields of Global, so an AVI and a WAV output must be chosen before Start Render.
 */
package com.landavan.videothen;

import com.landavan.util.Debug;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileFilter;

import org.netbeans.examples.lib.timerbean.Timer;

public class VideoThen extends javax.swing.JFrame
{
  // Local data.
  File aviFile = null, wavFile = null;
  static int cnt = 0;
  
  /** Creates the main window. */
  public VideoThen()
  {
    // The components, timer1 among them, exist from here on; error, stopRendering and the render
    // methods all use them.
    initComponents();
    
    // The dialog is kept in Global so the Load AVI and WAV Output handlers can reach it, with this
    // frame passed as its owner.
    Global.aviFileDialog = new AviFileDialog(this, true);
  }

  /**
   * Builds three tabs (Video, Details, Settings), the File and Help menus and timer1, and routes
   * each listener to a private handler of this class. The timer is created here but not started;
   * startRendering replaces it and starts the new one.
   */
  private void initComponents()//GEN-BEGIN:initComponents
  {
    timer1 = new org.netbeans.examples.lib.timerbean.Timer();
    jTabbedPane1 = new javax.swing.JTabbedPane();
    jPanel1 = new javax.swing.JPanel();
    jProgressBar1 = new javax.swing.JProgressBar();
    jPanel2 = new javax.swing.JPanel();
    jLabel4 = new javax.swing.JLabel();
    statusText = new javax.swing.JTextArea();
    jLabel1 = new javax.swing.JLabel();
    fileNameText = new javax.swing.JTextArea();
    jLabel2 = new javax.swing.JLabel();
    framesText = new javax.swing.JTextArea();
    jLabel3 = new javax.swing.JLabel();
    widthText = new javax.swing.JTextArea();
    jLabel6 = new javax.swing.JLabel();
    heightText = new javax.swing.JTextArea();
    jPanel3 = new javax.swing.JPanel();
    refreshRateSlider = new javax.swing.JSlider();
    jLabel5 = new javax.swing.JLabel();
    menuBar = new javax.swing.JMenuBar();
    fileMenu = new javax.swing.JMenu();
    openMenuItem = new javax.swing.JMenuItem();
    saveAsMenuItem = new javax.swing.JMenuItem();
    startMenuItem = new javax.swing.JMenuItem();
    stopMenuItem = new javax.swing.JMenuItem();
    continueMenuItem = new javax.swing.JMenuItem();
    exitMenuItem = new javax.swing.JMenuItem();
    helpMenu = new javax.swing.JMenu();
    aboutMenuItem = new javax.swing.JMenuItem();
    
    // A delay of 1 makes ticks follow one another as closely as the timer allows; the replacement
    // timer in startRendering gets the same delay.
    timer1.setDelay(1);
    timer1.addTimerListener(new org.netbeans.examples.lib.timerbean.TimerListener()
    {
      public void onTime(java.awt.event.ActionEvent evt)
      {
        timer1OnTime(evt);
      }
    });
    
    setTitle("VideoThen");
    addWindowListener(new java.awt.event.WindowAdapter()
    {
      public void windowClosing(java.awt.event.WindowEvent evt)
      {
        exitForm(evt);
      }
    });
    
    jTabbedPane1.setToolTipText("");
    jTabbedPane1.setMinimumSize(new java.awt.Dimension(320, 320));
    jTabbedPane1.setPreferredSize(new java.awt.Dimension(640, 320));
    // The centre is left empty because paintFrame draws straight onto jPanel1, with the progress
    // bar along the bottom.
    jPanel1.setLayout(new java.awt.BorderLayout());
    
    jPanel1.setMinimumSize(new java.awt.Dimension(320, 320));
    jPanel1.setPreferredSize(new java.awt.Dimension(320, 320));
    jPanel1.add(jProgressBar1, java.awt.BorderLayout.SOUTH);
    
    jTabbedPane1.addTab("Video", jPanel1);
    
    // Five rows of two columns hold the label and value pairs Status, File Name, Frames, Width and
    // Height in the order they are added.
    jPanel2.setLayout(new java.awt.GridLayout(5, 2, 5, 5));
    
    jLabel4.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
    jLabel4.setText("Status:");
    jPanel2.add(jLabel4);
    
    statusText.setEditable(false);
    statusText.setLineWrap(true);
    jPanel2.add(statusText);
    
    jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
    jLabel1.setText("File Name:");
    jPanel2.add(jLabel1);
    
    fileNameText.setEditable(false);
    fileNameText.setLineWrap(true);
    jPanel2.add(fileNameText);
    
    jLabel2.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
    jLabel2.setText("Frames:");
    jPanel2.add(jLabel2);
    
    framesText.setEditable(false);
    jPanel2.add(framesText);
    
    jLabel3.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
    jLabel3.setText("WIdth:");
    jPanel2.add(jLabel3);
    
    widthText.setEditable(false);
    jPanel2.add(widthText);
    
    jLabel6.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
    jLabel6.setText("Height:");
    jPanel2.add(jLabel6);
    
    heightText.setEditable(false);
    jPanel2.add(heightText);
    
    jTabbedPane1.addTab("Details", jPanel2);
    
    // With no layout manager, the slider and its label are placed only by the setBounds calls
    // below.
    jPanel3.setLayout(null);
    
    // The slider runs 0 to 500 and snaps to the 25 ticks, so paintFrame sees 0, 25, 50 and so on;
    // 0 means every frame is redrawn.
    refreshRateSlider.setMajorTickSpacing(100);
    refreshRateSlider.setMaximum(500);
    refreshRateSlider.setMinorTickSpacing(25);
    refreshRateSlider.setPaintLabels(true);
    refreshRateSlider.setPaintTicks(true);
    refreshRateSlider.setSnapToTicks(true);
    jPanel3.add(refreshRateSlider);
    refreshRateSlider.setBounds(126, 54, 258, 48);
    
    jLabel5.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
    jLabel5.setText("Refresh Rate:");
    jPanel3.add(jLabel5);
    jLabel5.setBounds(16, 66, 100, 16);
    
    jTabbedPane1.addTab("Settings", jPanel3);
    
    getContentPane().add(jTabbedPane1, java.awt.BorderLayout.CENTER);
    
    fileMenu.setText("File");
    
    openMenuItem.setText("Load AVI...");
    openMenuItem.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        openMenuItemActionPerformed(evt);
      }
    });
    
    fileMenu.add(openMenuItem);
    
    saveAsMenuItem.setText("WAV Output ...");
    saveAsMenuItem.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        saveAsMenuItemActionPerformed(evt);
      }
    });
    
    fileMenu.add(saveAsMenuItem);
    
    startMenuItem.setText("Start Render");
    startMenuItem.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        startMenuItemActionPerformed(evt);
      }
    });
    
    fileMenu.add(startMenuItem);
    
    stopMenuItem.setText("Stop Render");
    stopMenuItem.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        stopMenuItemActionPerformed(evt);
      }
    });
    
    fileMenu.add(stopMenuItem);
    
    continueMenuItem.setText("Continue Render");
    continueMenuItem.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        continueMenuItemActionPerformed(evt);
      }
    });
    
    fileMenu.add(continueMenuItem);
    
    exitMenuItem.setText("Exit");
    exitMenuItem.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        exitMenuItemActionPerformed(evt);
      }
    });
    
    fileMenu.add(exitMenuItem);
    
    menuBar.add(fileMenu);
    
    helpMenu.setText("Help");
    aboutMenuItem.addActionListener(new java.awt.event.ActionListener()
    {
      public void actionPerformed(java.awt.event.ActionEvent evt)
      {
        aboutMenuItemActionPerformed(evt);
      }
    });
    
    aboutMenuItem.setText("About");
    helpMenu.add(aboutMenuItem);
    
    menuBar.add(helpMenu);
    
    setJMenuBar(menuBar);
    
    pack();
  }//GEN-END:initComponents

  /**
   * File chooser filter that passes directories, so the user can move between folders, and files
   * whose names end with one of the given suffixes; endsWith is case-sensitive, so a suffix .avi
   * does not match CLIP.AVI.
   */
  class ExtensionFilter extends FileFilter
  {
    protected String desc;

    protected String[] extensions;

    public ExtensionFilter(String desc, String[] extensions)
    {
      this.desc = desc;
      // The array is copied so later changes by the caller do not alter what the filter accepts.
      this.extensions = extensions.clone();
    }

    public boolean accept(File f)
    {
      if (f.isDirectory())
        return true;

      // With an empty array only directories pass.
      for (int i = 0; i < extensions.length; i++)
        if (f.getName().endsWith(extensions[i]))
          return true;

      return false;
    }

    public String getDescription()
    {
      return desc;
    }
  }

  private void startMenuItemActionPerformed(ActionEvent evt)
  {
    startRendering();
  }

  private void continueMenuItemActionPerformed(ActionEvent evt)
  {
    continueRendering();
  }

  private void stopMenuItemActionPerformed(ActionEvent evt)
  {
    stopRendering();
  }

  /**
   * One render step per tick: check that both files are chosen, update the progress bar, read one
   * frame, and either finish with writeWav when the read fails or paint the frame and append its
   * bytes to the temporary streams.
   */
  private void timer1OnTime(java.awt.event.ActionEvent evt)
  {
    int i, j;
    
    // Either missing file stops the timer before the message appears, so no further ticks follow
    // the dialog.
    if (Global.aviFile == null)
    {
      stopRendering();
      error("Please select a AVI file");
      return;
    }
    else
    {
      if (Global.wavFile == null)
      {
        stopRendering();
        error("Please select a WAV file");
        return;
      }
    }
    
    statusText.setText("Rendering");
    
    jProgressBar1.setMinimum(0);
    // Global.frame counts frames drawn so far, so the bar shows done against total, e.g. 120/300.
    jProgressBar1.setMaximum(Global.avi.frames);
    jProgressBar1.setValue(Global.frame);
    jProgressBar1
    .setString("" + Global.frame + "/" + Global.avi.frames);
    jProgressBar1.setStringPainted(true);
    
    // Any exception from nextFrame is treated as the end of the file. The timer stops before the
    // message shows, and the streams are closed before writeWav, so every buffered byte is on disk
    // when the temporary files are read back.
    try
    {
      Global.avi.nextFrame();
    }
    catch (Exception ex)
    {
      // End of file
      stopRendering();
      JOptionPane.showMessageDialog(this, "Rendering Complete, Writing WAV file");
      
      // Close video and audio writers.
      try {
        if (Global.videoBOS != null)
          Global.videoBOS.close();
        
        if (Global.audioBOS != null)
          Global.audioBOS.close();
      } catch (Exception ex2)
      {
        // If closing fails, writeWav is skipped and the temporary files stay as they are.
        error("Error writing temp files: " + ex2.getMessage());
        return;
      }
      
      writeWav();
      return;
    }
    
    // Each part of a frame is written only when it is not null, so the two temporary files can
    // grow at different rates.
    if (Global.avi.videoFrame != null)
    { 
      // paintFrame also advances Global.frame, so the count follows video frames only.
      paintFrame();
      
      // Write a frame of video.
      try
      {
        // Row i, column j: each pixel takes three bytes and only the first is kept, giving 80 × 80
        // = 6400 bytes per frame in row order; row 1, column 2 reads index 2*3 + 1*240 = 246.
        for (i = 0; i < 80; i++)
        {
          for (j = 0; j < 80; j++)
          {
            byte b = Global.avi.videoFrame[j * 3 + i * 3 * 80];
            Global.videoBOS.write(b);
          }
        }
      } 
      catch (Exception ex)
      {
        // Here the timer stops but both streams stay open, so Continue Render goes on writing to
        // them.
        Debug.error(ex);
        error("Error writing video file: " + ex.getMessage());
        stopRendering();
      }
    }

    if (Global.avi.audioFrame != null)
    {
      // Write a frame of audio.
      try
      {
        // The audio frame is appended unchanged; writeWav later reads it back one byte per sample
        // frame.
        Global.audioBOS.write(Global.avi.audioFrame);
      } 
      catch (Exception ex)
      {
        Debug.error(ex);
        error("Error writing audio file: " + ex.getMessage());
        stopRendering();
      }
    }
  }

  /**
   * Only the AVI is required here; it is handed to the dialog's saveWav, which deals with choosing
   * the output.
   */
  private void saveAsMenuItemActionPerformed(
  java.awt.event.ActionEvent evt)//GEN-FIRST:event_saveAsMenuItemActionPerformed
  {
    if (Global.aviFile == null)
    {
      stopRendering();
      JOptionPane.showMessageDialog(this, "Please select an AVI file");
      return;
    }

    Global.aviFileDialog.saveWav(Global.aviFile);
  }//GEN-LAST:event_saveAsMenuItemActionPerformed

  /**
   * Shows the text in Status, stops the timer, shows a dialog and selects the Details tab (index
   * 1) so the status is in view; writeWav also ends through here with Done.
   */
  private void error(String s)
  {
    statusText.setText(s);
    stopRendering();
    JOptionPane.showMessageDialog(this, s);
    jTabbedPane1.setSelectedIndex(1);
  }

  private void openMenuItemActionPerformed(
  java.awt.event.ActionEvent evt)//GEN-FIRST:event_openMenuItemActionPerformed
  {
    // When loadAvi returns false nothing changes. The Avi opened below serves only the checks;
    // startRendering opens the file again from its start.
    if (!Global.aviFileDialog.loadAvi()) return;
    fileNameText.setText(Global.aviFile.getPath());
    
    try
    {
      Global.avi = new Avi(new BufferedInputStream(new FileInputStream(
        Global.aviFile)));
    }
    catch (Exception ex)
    {
      Debug.error(ex);
      error("Error: " + ex.getMessage());
      return;
    }
    
    widthText.setText("" + Global.avi.width);
    heightText.setText("" + Global.avi.height);
    framesText.setText("" + Global.avi.frames);
    
    // Only width and height are tested. On a mismatch both Global fields are cleared, so Start
    // Render and WAV Output refuse to run until a matching file is loaded.
    if ((Global.avi.width != 80) || (Global.avi.height != 80))
    {
      Global.aviFile = null;
      Global.avi = null;
      error("The AVI file must be 80x80 greyscale, no compression, 8-bit audio");
    }
  }//GEN-LAST:event_openMenuItemActionPerformed

  private void aboutMenuItemActionPerformed(
  java.awt.event.ActionEvent evt)//GEN-FIRST:event_aboutMenuItemActionPerformed
  {
    JOptionPane.showMessageDialog(this, "VideoThen loads an 80x80 AVI, splits each frame into video"
      + " and audio while rendering, then combines both into one WAV file.");
  }//GEN-LAST:event_aboutMenuItemActionPerformed

  private void exitMenuItemActionPerformed(
  java.awt.event.ActionEvent evt)//GEN-FIRST:event_exitMenuItemActionPerformed
  {
    // Ends the JVM at once, whether or not a render is running.
    System.exit(0);
  }//GEN-LAST:event_exitMenuItemActionPerformed

  /** Exit the Application */
  final void exitForm(java.awt.event.WindowEvent evt)
  {
    System.exit(0);
  }//GEN-LAST:event_exitForm

  /**
  * @param args the command line arguments
  */
  public static void main(String[] args)
  {
    new VideoThen().show();
  }

  // Local data.
  private JProgressBar jProgressBar1;
// Variables declaration - do not modify//GEN-BEGIN:variables
  private Timer timer1;
  private JTabbedPane jTabbedPane1;
  private JPanel jPanel1;
  private JPanel jPanel2;
  private JLabel jLabel4;
  private JTextArea statusText;
  private JLabel jLabel1;
  private JTextArea fileNameText;
  private JLabel jLabel2;
  private JTextArea framesText;
  private JLabel jLabel3;
  private JTextArea widthText;
  private JLabel jLabel6;
  private JTextArea heightText;
  private JPanel jPanel3;
  private JSlider refreshRateSlider;
  private JLabel jLabel5;
  private JMenuBar menuBar;
  private JMenu fileMenu;
  private JMenuItem openMenuItem;
  private JMenuItem saveAsMenuItem;
  private JMenuItem startMenuItem;
  private JMenuItem stopMenuItem;
  private JMenuItem continueMenuItem;
  private JMenuItem exitMenuItem;
  private JMenu helpMenu;
  private JMenuItem aboutMenuItem;
// End of variables declaration//GEN-END:variables
  public void startRendering()
  {
    // Both files must be chosen; error reports the missing one and stops the timer.
    if (Global.aviFile == null)
    {
      error("Please Select an AVI File for input");
      return;
    }
    if (Global.wavFile == null)
    {
      error("Please Select a WAV File for output");
      return;
    }
    try
    {
      // Reopening the AVI restarts reading at its first frame, so Start Render always begins over,
      // unlike Continue Render.
      Global.avi = new Avi(new BufferedInputStream(new FileInputStream(
        Global.aviFile)));
    }
    catch (Exception ex)
    {
      Debug.error(ex);
      error("Error: " + ex.getMessage());
      return;
    }

    // Temp files
    Global.videoFile = new File(Global.tmpDir, "video.dat");
    Global.audioFile = new File(Global.tmpDir, "audio.dat");
    try
{
      // Streams from an earlier render are closed first; a failure while closing is ignored
      // because both files are recreated next.
      if (Global.videoBOS != null) Global.videoBOS.close();
      if (Global.audioBOS != null) Global.audioBOS.close();
    }
    catch (Exception ex) {}
      
    try
{
      // FileOutputStream truncates, so the temporary files hold only the current render.
      Global.videoBOS = new BufferedOutputStream(
        new FileOutputStream(Global.videoFile));
      Global.audioBOS = new BufferedOutputStream(
        new FileOutputStream(Global.audioFile));
    }
    catch (Exception ex)
    {
      Debug.error(ex);
      error("Error opening temp files:" + ex.getMessage());
      stopRendering();
      return;
    }

    // Continue rendering.
    Global.frame = 0;
        
    // A new timer with the same listener replaces timer1, which is stopped first. stopRendering and
    // continueRendering then act on this new instance.
    timer1.stop();
    timer1 = new Timer();
    timer1.setDelay(1);
    timer1.addTimerListener(new org.netbeans.examples.lib.timerbean.TimerListener()
    {
      public void onTime(ActionEvent evt)
      {
        timer1OnTime(evt);
      }
    });

    timer1.start();
    jTabbedPane1.setSelectedIndex(0);
  }

  /**
   * Stops ticks only; the Avi and both temporary streams stay open so continueRendering resumes at
   * the next frame.
   */
  private void stopRendering()
  {
    timer1.stop();
  }

  private void continueRendering()
  {
    // Restarts the current timer without reopening anything. The Video tab is selected because
    // paintFrame draws only while it is showing.
    timer1.start();
    jTabbedPane1.setSelectedIndex(0);
  }

  /**
   * Counts the frame, then, only while the Video tab is selected, draws a progress strip and, at
   * the chosen refresh rate, the frame at 2×2 screen pixels per source pixel.
   */
  public void paintFrame()
  {
    int i, j;
    int a, b, c;
    
    if (Global.avi.videoFrame == null) return;
    // The count rises even when nothing is drawn, so the progress bar stays right while another
    // tab is showing.
    Global.frame++;
    
    if (jTabbedPane1.getSelectedIndex() != 0) return;
    
    int w = 2, h = 2;
    int grey = 0;
    
    Graphics g = jPanel1.getGraphics();
    
    g.setColor(Color.BLACK);
    // The strip sits at y = h*81 = 162, just below the 160-pixel-high picture; it is blanked, then
    // a white 2×2 mark goes to x = frame % 160, so frame 170 puts it at x 10.
    g.fillRect(0, h * 81, w * 80, h);
    g.setColor(Color.WHITE);
    g.fillRect(Global.frame % (w * 80), h * 81, w, h);

    // With the slider at 25 the picture is redrawn on frames 1, 26, 51 and so on; at 0 every frame
    // is drawn.
    if ((refreshRateSlider.getValue() != 0) && ((Global.frame % refreshRateSlider.getValue()) != 1)) return;
    
    for (j = 0; j < 80; j++)
    {
      for (i = 0; i < 80; i++)
      {
        // A pixel's three bytes become the red, green and blue of its fill colour.
        a = (Global.avi.videoFrame[0 + i * 3 + j * 80 * 3]);
        b = (Global.avi.videoFrame[1 + i * 3 + j * 80 * 3]);
        c = (Global.avi.videoFrame[2 + i * 3 + j * 80 * 3]);
        // Java bytes are signed, so adding 256 maps -1 back to 255 and keeps each colour part
        // within 0..255.
        if (a < 0) a += 256;
        if (b < 0) b += 256;
        if (c < 0) c += 256;
        
        g.setColor(new Color(a, b, c));
        g.fillRect(i * w, j * h, w, h);
      }
    }
  }

  /**
   * Builds the WAV from the two temporary files: a header sized from the video length, 2531 silent
   * sample frames, then for each 6400-byte video frame 670 sample frames of 0xe1, 1600 of packed
   * video and 670 of 0xd2. Each 4-byte sample frame after the silence ends with one byte from
   * audio.dat.
   */
  public void writeWav()
  {
    int i, j;    
    int a, b , c, d;
    
    try
{
      // The files are named again here rather than taken from Global, and are read only after
      // timer1OnTime has closed both streams.
      File audioFile = new File(Global.tmpDir, "audio.dat");
      File videoFile = new File(Global.tmpDir, "video.dat");
      FileInputStream audioIS = new FileInputStream(audioFile);
      FileInputStream videoIS = new FileInputStream(videoFile);
      BufferedInputStream audioBIS = new BufferedInputStream(audioIS);
      BufferedInputStream videoBIS = new BufferedInputStream(videoIS);
      statusText.setText("Writing");

      jProgressBar1.setMinimum(0);
      // From here the bar counts bytes of video.dat rather than frames.
      jProgressBar1.setMaximum((int) videoFile.length());
      jProgressBar1.setStringPainted(true);
      
      FileOutputStream os = new FileOutputStream(Global.wavFile);
      BufferedOutputStream bos = new BufferedOutputStream(os);
      
      // 10124 bytes of leading silence, then
      // 11760 bytes per 6400 bytes (one frame) of video
      i = 10124 + ((int) videoFile.length() / 6400) * 11760;
      
      // Header first
      // RIFF Header
      Util.appendString(bos, "RIFF");                // ChunkID
      // The added fields total 36, the RIFF size of everything after ChunkSize except the data;
      // for one video frame i = 10124 + 11760 = 21884 and ChunkSize is 21920.
      Util.appendLong(bos, i + 4 + 4 + 4 + 2 + 2 + 4 + 4 + 2 + 2 + 4 + 4); // ChunkSize
      Util.appendString(bos, "WAVE");                // Format
      // <format-chunk>
      Util.appendString(bos, "fmt ");                // Subchunk1ID
      Util.appendLong(bos, 16); // Subchunk1Size
      Util.appendShort(bos, 1);                  // AudioFormat
      // Two 16-bit channels give BlockAlign 4 and ByteRate 44100 * 4 = 176400; each 4-byte group
      // written below fills one such block.
      Util.appendShort(bos, 2);                  // NumChannels
      Util.appendLong(bos, 44100);                // SampleRate
      Util.appendLong(bos, 44100 * 4);            // ByteRate
      Util.appendShort(bos, 4);                  // BlockAlign
      Util.appendShort(bos, 16);                 // BitsPerSample
      // </format-chunk>
      // <data-chunk>
      Util.appendString(bos, "data");                // Subchunk2ID
      // Matches the bytes written below: 2531 silent sample frames × 4 = 10124, plus (670 + 1600 +
      // 670) × 4 = 11760 per video frame.
      Util.appendLong(bos, i);                   // Subchunk2Size
      
      // Leading silence.
      for (i = 0; i < 2531; i++)
      {
        Util.appendByte(bos, 0);
        Util.appendByte(bos, 0);
        Util.appendShort(bos, 0);
      }

      int audioCtr = 0;
      int videoCtr = 0;
      
      // Write audio and video.
      for (i = 0; i < videoFile.length(); i += 80 * 80)
      {
        // Progress is counted in video bytes, e.g. 12800/19200 at the start of the third frame.
        jProgressBar1.setValue(i);
        jProgressBar1.setString("" + i + "/" + videoFile.length());

        // 670 samples of the 0xe1 marker
        for (j = 0; j < 670; j++)
        {
          Util.appendShort(bos, 0xe1e1);
          Util.appendByte(bos, 0xe1);
          // Three 0xe1 bytes then one audio byte, so each marker block uses 670 audio bytes.
          Util.appendByte(bos, Util.extractByte(audioBIS));
        }

        // 1600 cycles of 4 bit video
        for (j = 0; j < 1600; j++)
        {
          // Four video bytes become two by keeping each byte's high nibble: a = 0xAB and b = 0xCD
          // give 0xAC; 1600 × 4 reads exactly one 6400-byte frame.
          a = Util.extractByte(videoBIS);
          b = Util.extractByte(videoBIS);
          c = Util.extractByte(videoBIS);
          d = Util.extractByte(videoBIS);
          Util.appendByte(bos, (a & 0xf0) + ((b & 0xf0) >> 4));
          Util.appendByte(bos, (c & 0xf0) + ((d & 0xf0) >> 4));

          // The third byte is the constant 90 and the fourth an audio byte, so one video frame
          // uses 670 + 1600 + 670 = 2940 audio bytes.
          Util.appendByte(bos, 90);
          Util.appendByte(bos, Util.extractByte(audioBIS));
        }

        // 670 samples of the 0xd2 marker
        for (j = 0; j < 670; j++)
        {
          // Same layout as the 0xe1 block, with 0xd2 closing each video frame.
          Util.appendShort(bos, 0xd2d2);
          Util.appendByte(bos, 0xd2);
          Util.appendByte(bos, Util.extractByte(audioBIS));
        }
      }
      
      // Closing bos flushes its buffer to the WAV file. The two input streams are closed too.
      bos.close();
      audioBIS.close();
      videoBIS.close();

      // The bar is set to full because the loop leaves it at the start of the last frame.
      jProgressBar1.setValue((int)videoFile.length());
      jProgressBar1.setString("" + videoFile.length() + "/" + videoFile.length());
      
      // Done goes through error, which stops the timer and selects the Details tab.
      error("Done");
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      error("Error: " + ex.getMessage());
    }
  }
}
