/*
 * Tests the ArduChart1 sketch end to end by running it against a socat pseudo-terminal pair and
 * writing the board's bytes into the other end. One sketch, its port and the feed are set up once
 * in start and shared by every test, so xpos and the log carry over from test to test, and each
 * test reads the current xpos rather than assuming zero. send and waitFor keep in step with the
 * sketch's drawing thread by polling its fields, and ink checks the drawing by counting non-white
 * pixels.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import processing.core.PApplet;

public class ArduChart1Test {

  /**
   * Lines of data/settings.txt: the port path, then the expected window width and height.
   */
  static List<String> settings;
  static Process socat;
  static FileOutputStream feed;
  static ArduChart1 chart = new ArduChart1();
  /**
   * Ink in the header area right after startup, before any test has written data.
   */
  static int headerAtStart;

  // The sketch's port is joined by socat to a feed that the tests write the board's bytes to.
  @BeforeClass
  public static void start() throws Exception
  {
    settings = Files.readAllLines(Paths.get("data/settings.txt"));
    String port = settings.get(0);
    // Deleting result.csv means the log test reads only lines written in this run.
    new File("result.csv").delete();
    socat = new ProcessBuilder("socat", "PTY,link=" + port + ",raw,echo=0",
        "PTY,link=" + port + "Feed,raw,echo=0").inheritIO().start();
    waitFor(() -> new File(port).exists() && new File(port + "Feed").exists());
    feed = new FileOutputStream(port + "Feed");
    PApplet.runSketch(new String[] { "ArduChart1" }, chart);
    // A non-null Data is taken as the sketch having finished its setup.
    waitFor(() -> chart.Data != null);
    headerAtStart = ink(0, 0, 200, 60);
  }

  @AfterClass
  public static void stop()
  {
    chart.myPort.stop();
    socat.destroy();
  }

  static void waitFor(BooleanSupplier done) throws Exception
  {
    // Polls every 50 ms and gives up after 300 tries, about 15 seconds, then fails the test.
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
    {
      Thread.sleep(50);
    }
    assertTrue(done.getAsBoolean());
  }

  // Writes each value as two bytes, high byte first, and waits until the sketch has drawn them.
  static void send(int... values) throws Exception
  {
    // xpos moves one step per value and goes back to 0 after screen_width, so with screen_width
    // 600, xpos 599 and two values it should end at 0.
    int x = (chart.xpos + values.length) % (chart.screen_width + 1);
    ByteBuffer bytes = ByteBuffer.allocate(2 * values.length);
    for (int v : values)
    {
      bytes.putShort((short)v);
    }
    feed.write(bytes.array());
    waitFor(() -> chart.xpos == x);
  }

  // Counts the pixels of an area that are not white.
  static int ink(int left, int top, int right, int bottom)
  {
    int n = 0;
    for (int x = left; x < right; x++)
      for (int y = top; y < bottom; y++)
        if ((chart.get(x, y) & 0xffffff) != 0xffffff) n++;
    return n;
  }

  @Test
  public void startOpensPortSizesWindowAndDrawsHeader()
  {
    assertEquals(Integer.parseInt(settings.get(1)), chart.width);
    assertEquals(Integer.parseInt(settings.get(2)), chart.height);
    assertTrue(chart.myPort.port.isOpened());
    assertTrue(headerAtStart > 0 && headerAtStart < 200 * 60);
  }

  @Test
  public void liveChartJoinsTwoBytesAndWraps() throws Exception
  {
    int x = chart.xpos;
    // A lone byte is only half a value, so xpos must not move; the next byte, 44, completes
    // 1*256+44 = 300.
    feed.write(1);
    Thread.sleep(300);
    assertEquals(x, chart.xpos);
    feed.write(44);
    waitFor(() -> chart.xpos == (x + 1) % (chart.screen_width + 1));
    assertEquals(300, chart.value);

    // Just enough values to take xpos from where it is to the wrap at 0.
    int[] level = new int[chart.screen_width + 1 - chart.xpos];
    Arrays.fill(level, 300);
    send(level);
    assertEquals(0, chart.xpos);
    // After the wrap, the earlier trace at level 300 near the right edge must be gone.
    assertEquals(0, ink(chart.screen_width - 10, 290, chart.screen_width, 310));
  }

  @Test
  public void beatsAtEachFallAfterRiseOrLevel() throws Exception
  {
    send(100);
    long before = chart.now;
    // Rising values mark no beat, so now stays the same.
    send(200, 300);
    assertEquals(before, chart.now);

    // The first fall, 300 to 250, records a beat time and sets PVA to 250.
    send(250);
    long peak = chart.now;
    assertNotEquals(before, peak);
    assertEquals(250, chart.PVA);

    Thread.sleep(300);
    // A level value then a fall gives the next beat, and the sleep makes IBI at least 300 ms; HR
    // is 60000/IBI, for example 120 when IBI is 500.
    send(250, 240);
    assertEquals(240, chart.PVA);
    assertEquals(chart.now - peak, chart.IBI);
    assertTrue(chart.IBI >= 300);
    assertEquals(60000 / chart.IBI, chart.HR, 0);

    // Two peaks in one read can come in the same millisecond; the chart must go on.
    send(300, 301, 300, 301, 300, 300);
  }

  @Test
  public void logsOneLineASecondAndMarksEveryTenth() throws Exception
  {
    waitFor(() -> chart.dcnt > 10);
    assertTrue(ink(10, 66, 100, 90) > 0);
    List<String> lines = Files.readAllLines(Paths.get("result.csv"));
    String log = String.join("\n", lines.subList(0, 11));
    // The first ten lines must each be a number ending in .0, a comma and a number, and the
    // eleventh must be the marker line " , ".
    assertTrue(log, log.matches("(\\d+\\.0,\\d+\n){10} , "));

    // The log goes on past the first hour.
    chart.dcnt = 3598;
    waitFor(() -> chart.dcnt > 3600);
  }
}
