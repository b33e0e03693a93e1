/*
 * Builds small uncompressed AVI files in a temporary folder, loads them through the real window's
 * menus and file choosers, and checks the details tab, the message boxes, the Global fields and
 * the exact bytes of the written WAV. Global is static state shared with the window, so setUp
 * clears it before each new window is built, and tearDown stops any render, disposes every window
 * and fails on any uncaught exception. Presses that open modal dialogs go through invokeLater, so
 * the test thread can then await the dialog and answer it on the event thread.
 */
package com.landavan.videothen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the main window as its user does, under a display (Xvfb): menu items are pressed, the
 * file chooser is given its file and the messages are read and dismissed.
 */
public class VideoThenTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private VideoThen frame;
  private final List<Throwable> uncaught = new ArrayList<>();

  @Before
  public void setUp() throws Exception
  {
    // Global fields are static, so they are cleared before the window is built; otherwise a file
    // chosen in one test would carry into the next.
    Global.aviFile = null;
    Global.wavFile = null;
    Global.avi = null;
    Global.frame = 0;
    Global.videoBOS = null;
    Global.audioBOS = null;
    Global.tmpDir = tmp.getRoot();
    // Exceptions thrown on the event thread or any other thread land in the list, and tearDown
    // fails on them.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
    SwingUtilities.invokeAndWait(() ->
    {
      frame = new VideoThen();
      frame.setVisible(true);
    });
  }

  @After
  public void tearDown() throws Exception
  {
    SwingUtilities.invokeAndWait(() ->
    {
      // Stop Render runs first, so a render still ticking stops before its window is disposed.
      item("Stop Render").doClick();
      for (Window w : Window.getWindows())
        w.dispose();
    });
    // Comparing with an empty list makes a failure print the exceptions themselves.
    assertEquals("uncaught exceptions", new ArrayList<Throwable>(), uncaught);
  }

  // ---- The AVI the tests feed in: pixel and sample values that differ from frame to frame.

  static int pixel(int frame, int row, int col)
  {
    // Values wrap to a byte, e.g. frame 1, row 2, column 3 gives 40 + 6 + 3 = 49.
    return (frame * 40 + row * 3 + col) & 0xff;
  }

  static int sample(int frame, int n)
  {
    return (frame * 7 + n) & 0xff;
  }

  /** Writes an uncompressed AVI of grey 24-bit frames, stored bottom-up, each with 2940 bytes of audio. */
  private File avi(String name, int width, int height, int frames) throws Exception
  {
    File f = new File(tmp.getRoot(), name);
    BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(f));
    // The movi list holds its 4-byte tag, then per frame an 8-byte chunk header with 19200 bytes
    // of video (80 × 80 pixels × 3 bytes) and an 8-byte header with 2940 audio bytes.
    int movi = 4 + frames * (8 + 19200 + 8 + 2940);
    Util.appendString(os, "RIFF");
    // The RIFF size counts "AVI ", the hdrl LIST header and its 220 bytes, the movi LIST header
    // and its content, and the empty 8-byte idx1 chunk.
    Util.appendLong(os, 4 + 8 + 220 + 8 + movi + 8);
    Util.appendString(os, "AVI LIST");
    // 220 = "hdrl" 4 + avih 8 + 56 + strl LIST 8 + 130 + JUNK 8 + 6; JUNK falls outside strl's
    // declared 130 bytes.
    Util.appendLong(os, 220);
    Util.appendString(os, "hdrlavih");
    Util.appendLong(os, 56);
    // Fourteen 4-byte values fill avih's 56 bytes; frames, width and height are the values the
    // details tab shows later.
    long[] avih = {66666, 0, 0, 0x10, frames, 0, 1, 0, width, height, 0, 0, 0, 0};
    for (long v : avih)
      Util.appendLong(os, v);
    Util.appendString(os, "LIST");
    Util.appendLong(os, 4 + 64 + 48 + 14);
    Util.appendString(os, "strlstrh");
    Util.appendLong(os, 56);
    // The stream header and format are all zero bytes.
    Util.appendData(os, new byte[56]);
    Util.appendString(os, "strf");
    Util.appendLong(os, 40);
    Util.appendData(os, new byte[40]);
    for (String id : new String[] {"strn", "JUNK"}) // odd sizes, padded to even ones
    {
      Util.appendString(os, id);
      // Each chunk declares 5 bytes but 6 are written, the sixth being the pad byte to an even
      // size.
      Util.appendLong(os, 5);
      Util.appendData(os, "clip\0\0".getBytes());
    }
    Util.appendString(os, "LIST");
    Util.appendLong(os, movi);
    Util.appendString(os, "movi");
    for (int n = 0; n < frames; n++)
    {
      Util.appendString(os, "00dc");
      Util.appendLong(os, 19200);
      // Rows go from 79 down to 0, and each pixel's grey value is written three times. The loop
      // always writes 80 × 80 pixels, whatever width and height the header claims.
      for (int row = 79; row >= 0; row--)
        for (int col = 0; col < 240; col++)
          Util.appendByte(os, pixel(n, row, col / 3));
      Util.appendString(os, "01wb");
      Util.appendLong(os, 2940);
      for (int i = 0; i < 2940; i++)
        Util.appendByte(os, sample(n, i));
    }
    Util.appendString(os, "idx1");
    // An empty idx1 chunk ends the file.
    Util.appendLong(os, 0);
    os.close();
    return f;
  }

  // ---- Driving the window.

  private JMenuItem item(String text)
  {
    // Searches every menu in order and returns the first item whose text matches exactly.
    JMenuBar bar = frame.getJMenuBar();
    for (int m = 0; m < bar.getMenuCount(); m++)
      for (Component c : bar.getMenu(m).getMenuComponents())
        if (((JMenuItem) c).getText().equals(text))
          return (JMenuItem) c;
    throw new AssertionError("no menu item " + text);
  }

  /** Presses a menu item later on the event thread, since it may open a modal dialog. */
  private void press(String text)
  {
    // doClick on the event thread would block there while a modal dialog is open, so the test
    // thread returns at once and can await the dialog.
    SwingUtilities.invokeLater(() -> item(text).doClick());
  }

  /**
   * Depth-first in component order; returns the first match, or null when none is found.
   */
  private static <T> T find(Container c, Class<T> type)
  {
    for (Component k : c.getComponents())
    {
      if (type.isInstance(k))
        return type.cast(k);
      T t = (k instanceof Container) ? find((Container) k, type) : null;
      if (t != null)
        return t;
    }
    return null;
  }

  /** Waits for a showing window that holds a component of the given type. */
  private <T> T await(Class<T> type) throws Exception
  {
    // Polls up to 2000 times with 10 ms sleeps, about 20 seconds. The windows are searched on the
    // event thread, and hidden windows are skipped.
    for (int n = 0; n < 2000; n++)
    {
      List<T> found = new ArrayList<>();
      SwingUtilities.invokeAndWait(() ->
      {
        for (Window w : Window.getWindows())
        {
          T t = w.isShowing() ? find(w, type) : null;
          if (t != null)
            found.add(t);
        }
      });
      if (!found.isEmpty())
        return found.get(0);
      Thread.sleep(10);
    }
    throw new AssertionError("no " + type.getSimpleName() + " shown");
  }

  /** Reads the message box that is showing and presses OK. */
  private String message() throws Exception
  {
    JOptionPane pane = await(JOptionPane.class);
    // Setting the value closes the option pane's dialog, which lets the window's code continue.
    SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
    return String.valueOf(pane.getMessage());
  }

  /** Gives the chooser that is showing its file (or cancels it when f is null); returns its title. */
  private String choose(File f) throws Exception
  {
    JFileChooser chooser = await(JFileChooser.class);
    String title = ((JDialog) SwingUtilities.getWindowAncestor(chooser)).getTitle();
    SwingUtilities.invokeAndWait(() ->
    {
      if (f == null)
        chooser.cancelSelection();
      else
      {
        chooser.setSelectedFile(f);
        chooser.approveSelection();
      }
    });
    // This waits for the event thread to run what was queued before it, so the window has handled
    // the chooser's result before the caller reads any state.
    SwingUtilities.invokeAndWait(() -> {});
    return title;
  }

  /** Selects f in the chooser that is showing, then closes its window instead of approving. */
  private void closeChooser(File f) throws Exception
  {
    JFileChooser chooser = await(JFileChooser.class);
    SwingUtilities.invokeAndWait(() ->
    {
      chooser.setSelectedFile(f);
      Window w = SwingUtilities.getWindowAncestor(chooser);
      // Sends the same event as the user closing the window; the test that uses this expects the
      // selected file to be ignored.
      w.dispatchEvent(new java.awt.event.WindowEvent(w, java.awt.event.WindowEvent.WINDOW_CLOSING));
    });
    SwingUtilities.invokeAndWait(() -> {});
  }

  private String details() throws Exception
  {
    StringBuilder s = new StringBuilder();
    SwingUtilities.invokeAndWait(() -> {});
    // The text areas are private fields of VideoThen, read by reflection and joined with spaces,
    // e.g. "…/clip.avi 3 80 80".
    for (String name : new String[] {"fileNameText", "framesText", "widthText", "heightText"})
    {
      java.lang.reflect.Field f = VideoThen.class.getDeclaredField(name);
      f.setAccessible(true);
      s.append(((JTextArea) f.get(frame)).getText()).append(' ');
    }
    return s.toString().trim();
  }

  private void load(File avi) throws Exception
  {
    press("Load AVI...");
    choose(avi);
  }

  private File chooseWav() throws Exception
  {
    press("WAV Output ...");
    File wav = new File(tmp.getRoot(), "clip.wav");
    choose(wav);
    return wav;
  }

  private void render() throws Exception
  {
    // A finished render shows these two messages in this order, each answered with OK.
    assertEquals("Rendering Complete, Writing WAV file", message());
    assertEquals("Done", message());
  }

  private int globalFrame() throws Exception
  {
    int[] f = new int[1];
    SwingUtilities.invokeAndWait(() -> f[0] = Global.frame);
    return f[0];
  }

  /** Checks the WAV against the frames and audio of avi(): header, silence, then each frame. */
  private static void checkWav(File wav, int frames) throws Exception
  {
    byte[] b = Files.readAllBytes(wav.toPath());
    // 44 header bytes, 10124 bytes of silence, then 2940 four-byte groups per frame; 3 frames give
    // 44 + 10124 + 35280 = 45448 bytes.
    assertEquals(44 + 10124 + frames * 11760, b.length);
    java.nio.ByteBuffer h = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
    assertEquals("RIFF", new String(b, 0, 4, "ISO-8859-1"));
    assertEquals(b.length - 8, h.getInt(4));
    assertEquals("WAVEfmt ", new String(b, 8, 8, "ISO-8859-1"));
    // The header must say 2 channels, 44100 Hz, 4-byte blocks and 16-bit samples.
    assertEquals(2, h.getShort(22));
    assertEquals(44100, h.getInt(24));
    assertEquals(4, h.getShort(32));
    assertEquals(16, h.getShort(34));
    assertEquals("data", new String(b, 36, 4, "ISO-8859-1"));
    assertEquals(b.length - 44, h.getInt(40));
    for (int i = 44; i < 44 + 10124; i++)
      assertEquals(0, b[i]);
    int at = 44 + 10124;
    for (int n = 0; n < frames; n++)
    {
      byte[] want = new byte[11760];
      for (int g = 0; g < 2940; g++)
      {
        // Groups 670 to 2269, 1600 of them, each carry 4 of the 6400 pixels, read top row first.
        // The first two bytes each join the high nibbles of two pixels; frame 1, row 0, columns 0
        // and 1 give 40 and 41, so 0x28 and 0x29 become 0x22. The third byte is 90 and the fourth
        // is the audio sample.
        int p = (g - 670) * 4;
        int[] group = (g < 670) ? new int[] {0xe1, 0xe1, 0xe1}
          : (g >= 2270) ? new int[] {0xd2, 0xd2, 0xd2}
          : new int[] {(pixel(n, p / 80, p % 80) & 0xf0) | (pixel(n, p / 80, p % 80 + 1) >> 4),
                       (pixel(n, p / 80, p % 80 + 2) & 0xf0) | (pixel(n, p / 80, p % 80 + 3) >> 4), 90};
        for (int k = 0; k < 3; k++)
          want[g * 4 + k] = (byte) group[k];
        want[g * 4 + 3] = (byte) sample(n, g);
      }
      assertArrayEquals("frame " + n, want, java.util.Arrays.copyOfRange(b, at, at + 11760));
      at += 11760;
    }
  }

  // ---- The jobs.

  @Test
  public void startShowsTheMainWindow() throws Exception
  {
    JTabbedPane tabs = find(frame.getContentPane(), JTabbedPane.class);
    assertEquals("VideoThen", frame.getTitle());
    assertEquals("Video Details Settings",
      tabs.getTitleAt(0) + " " + tabs.getTitleAt(1) + " " + tabs.getTitleAt(2));
    assertEquals("File", frame.getJMenuBar().getMenu(0).getText());
    assertEquals("Help", frame.getJMenuBar().getMenu(1).getText());
  }

  @Test
  public void loadAviShowsDetailsRefusesOtherFilesAndCancelKeepsThem() throws Exception
  {
    File clip = avi("clip.avi", 80, 80, 3);
    press("Load AVI...");
    JFileChooser chooser = await(JFileChooser.class);
    assertEquals("AVI Files", chooser.getFileFilter().getDescription());
    assertEquals("Load AVI", choose(clip));
    // Details show the path, the frame count, the width and the height.
    assertEquals(clip.getPath() + " 3 80 80", details());

    // A cancelled chooser and a closed chooser must both keep the first clip.
    load(null);
    press("Load AVI...");
    closeChooser(avi("other.avi", 80, 80, 1));
    assertEquals(clip.getPath() + " 3 80 80", details());
    assertEquals(clip, Global.aviFile);

    // A 160x120 clip is refused and the loaded file is cleared, but its header values still fill
    // the details.
    File big = avi("big.avi", 160, 120, 0);
    load(big);
    assertEquals("The AVI file must be 80x80 greyscale, no compression, 8-bit audio", message());
    assertNull(Global.aviFile);
    load(null);
    assertEquals(big.getPath() + " 0 160 120", details());
    assertNull(Global.aviFile);

    File text = tmp.newFile("text.avi");
    Files.write(text.toPath(), "not a movie".getBytes());
    load(text);
    // A file that is not RIFF gives an error message.
    assertTrue(message().startsWith("Error: Not a RIFF..."));
  }

  @Test
  public void wavOutputNeedsAnAviAndSuggestsItsName() throws Exception
  {
    press("WAV Output ...");
    assertEquals("Please select an AVI file", message());

    load(avi("clip.avi", 80, 80, 1));
    press("WAV Output ...");
    closeChooser(new File(tmp.getRoot(), "clip.wav"));
    assertNull(Global.wavFile);
    press("WAV Output ...");
    JFileChooser chooser = await(JFileChooser.class);
    assertEquals(JFileChooser.SAVE_DIALOG, chooser.getDialogType());
    // The chooser comes with the AVI's name ending in .wav, in the same folder, already selected.
    File suggested = chooser.getSelectedFile();
    assertEquals(new File(tmp.getRoot(), "clip.wav"), suggested);
    choose(suggested);
    assertEquals(suggested, Global.wavFile);
  }

  @Test
  public void renderNeedsBothFilesThenWritesTheWav() throws Exception
  {
    // Render checks the AVI before the WAV.
    press("Start Render");
    assertEquals("Please Select an AVI File for input", message());
    load(avi("clip.avi", 80, 80, 3));
    press("Start Render");
    assertEquals("Please Select a WAV File for output", message());

    File wav = chooseWav();
    press("Start Render");
    render();
    checkWav(wav, 3);
  }

  @Test
  public void stopPausesAndContinueFinishesTheWav() throws Exception
  {
    load(avi("clip.avi", 80, 80, 40));
    File wav = chooseWav();
    // Each start is pressed on the event thread; the loop then waits until at least 2 frames are
    // done, for up to 5000 sleeps of 1 ms.
    for (int start = 0; start < 2; start++) // the second start comes while the first runs
    {
      SwingUtilities.invokeAndWait(() -> item("Start Render").doClick());
      for (int n = 0; n < 5000 && globalFrame() < 2; n++)
        Thread.sleep(1);
    }
    SwingUtilities.invokeAndWait(() -> item("Stop Render").doClick());
    int stoppedAt = globalFrame();
    Thread.sleep(300);
    // An unchanged frame count 300 ms after Stop shows that ticking has stopped.
    assertEquals(stoppedAt, globalFrame());
    assertTrue(stoppedAt < 40);

    press("Continue Render");
    render();
    assertEquals(40, globalFrame());
    // The exact WAV length shows the second start and the continue added no extra frames.
    checkWav(wav, 40);
  }

  /** The colour left on the Video tab at the end of a 27-frame render with the slider at value. */
  private int lastDrawnGrey(int value) throws Exception
  {
    // The slider value sets how often a frame is drawn.
    SwingUtilities.invokeAndWait(() -> find(frame.getContentPane(), JSlider.class).setValue(value));
    press("Start Render");
    // The pixel is read while the first message is still showing, so the last drawn frame is still
    // on screen.
    await(JOptionPane.class);
    Point p = find(frame.getContentPane(), JTabbedPane.class).getComponentAt(0).getLocationOnScreen();
    // Offset 2 * 10 on each axis is where the assertions expect frame pixel (10, 10); since the
    // pixel is grey, its blue part gives the value.
    int grey = new Robot().getPixelColor(p.x + 2 * 10, p.y + 2 * 10).getBlue();
    render();
    return grey;
  }

  @Test
  public void refreshRateDrawsEveryNthFrame() throws Exception
  {
    load(avi("clip.avi", 80, 80, 27));
    chooseWav();
    // Frames count from 1: with 25 the last frame drawn is 26, with 0 it is 27.
    assertEquals(pixel(25, 10, 10), lastDrawnGrey(25));
    assertEquals(pixel(26, 10, 10), lastDrawnGrey(0));
  }

  @Test
  public void aboutSaysWhatTheProgramDoes() throws Exception
  {
    press("About");
    // The About text must name the program, the 80x80 AVI input and the WAV output.
    String about = message();
    assertTrue(about, about.startsWith("VideoThen") && about.contains("80x80 AVI")
      && about.contains("WAV file"));
  }
}
