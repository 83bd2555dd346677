/*
 * Tests EmbeddedTorrent through RNToolsManager.startTorrentEngine and through its handle and
 * choose methods called directly. start points the application's native library directory at a
 * folder, builds a React context so the module exists, and waits for the callback's play URL and
 * error string. In every case tested, exactly one of the two is empty. The streaming test seeds
 * the file folder named by the TORRSERVER_FILES environment variable, then reads through the
 * returned URL with ranged GET and HEAD requests. stopEngine runs after every test.
 */
package com.tv.hdobox.torrent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.facebook.react.ReactInstanceManager;
import com.tv.hdobox.MainApplication;
import com.tv.hdobox.RNToolsManager;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** startTorrentEngine with the engine stand-in (stubs/torrserver), its bridge, and the file choice. */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedTorrentTest {
  /**
   * The display name is Show, the same name the file paths below use.
   */
  private static final String MAGNET = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=Show";

  // The ports are fixed: the engine process and the bridge go with each test.
  @After public void stopEngine() { EmbeddedTorrent.stop(); }

  @Test public void startTorrentEngineStreamsTheChosenFileThroughTheBridge() throws Exception {
    // The folder comes from the environment, so TORRSERVER_FILES must be set; new File throws when
    // given a null path.
    File folder = new File(System.getenv("TORRSERVER_FILES"));
    folder.mkdirs();
    byte[] first = new byte[3000], second = new byte[5000];
    // The second file gets a repeating byte pattern, so a range read can be compared byte for
    // byte.
    for (int i = 0; i < second.length; i++) second[i] = (byte) (i * 7);
    Files.write(new File(folder, "Show.S01E01.mkv").toPath(), first);
    Files.write(new File(folder, "Show.S01E02.mp4").toPath(), second);

    // A successful start answers an empty error and a play URL carrying a 36-character token on a
    // fixed local port.
    Object[] started = start(new File("stubs/torrserver").getAbsolutePath());
    assertEquals("", started[1]);
    String url = (String) started[0];
    assertTrue(url, url.matches("http://127\\.0\\.0\\.1:18766/play\\?token=[0-9a-f-]{36}"));
    // The link, filename, type, season and episode parameters pick the second file.
    String play = url + "&link=" + URLEncoder.encode(MAGNET, "UTF-8")
        + "&filename=Show.S01E02.mp4&type=series&season=1&episode=2";

    HttpURLConnection get = open(play, "GET");
    // Bytes 100 to 199 inclusive are 100 bytes. They come back as 206 with a Content-Range over
    // the total of 5000, and match copyOfRange(100, 200), whose end is exclusive.
    get.setRequestProperty("Range", "bytes=100-199");
    assertEquals(206, get.getResponseCode());
    assertEquals("bytes 100-199/5000", get.getHeaderField("Content-Range"));
    assertEquals("video/mp4", get.getHeaderField("Content-Type"));
    assertArrayEquals(Arrays.copyOfRange(second, 100, 200), get.getInputStream().readAllBytes());
    // HEAD gives the full length and advertises range support.
    HttpURLConnection head = open(play, "HEAD");
    assertEquals(200, head.getResponseCode());
    assertEquals("5000", head.getHeaderField("Content-Length"));
    assertEquals("bytes", head.getHeaderField("Accept-Ranges"));
    System.out.println("GET " + get.getHeaderFields() + "\nHEAD " + head.getHeaderFields());

    // Replacing the issued token with a fresh random UUID is refused with 403.
    assertEquals(403, open(play.replace(url.substring(url.indexOf("token=")), "token=" + UUID.randomUUID()), "GET").getResponseCode());
    // A link that is not a magnet answers 503.
    assertEquals(503, open(url + "&link=notamagnet", "GET").getResponseCode());
    // Episode 9 with no filename matches no file, which also answers 503.
    assertEquals(503, open(play.replace("episode=2", "episode=9").replace("&filename=Show.S01E02.mp4", ""), "GET").getResponseCode());
  }

  @Test public void chooseBySeriesEpisodeAndFilename() throws Exception {
    // org.json reads this lenient form, with unquoted keys and single-quoted strings.
    JSONArray files = new JSONArray("[{id:1,path:'Show/Show.S01E01.mkv',length:900},"
        + "{id:2,path:'Show/Show.1x02.720p.mkv',length:800},{id:3,path:'Show/Show.s1.e2.1080p.mkv',length:1500},"
        + "{id:4,path:'Show/sample/Show.S01E03.mkv',length:5000},{id:5,path:'Show/Show.S01E021.mkv',length:2000},"
        + "{id:6,path:'Show/notes.txt',length:9000},{id:0,path:'Show/Show.S01E02.mkv',length:9000}]");
    // With no filename, season 1 episode 2 gives id 3, the s1.e2 name. The 1x02 name, the S01E021
    // name and the id 0 entry are passed over.
    assertEquals(3, id(files, null, "series", 1, 2));
    // A filename equal to an existing path's name wins over the episode match.
    assertEquals(2, id(files, "Show.1x02.720p.mkv", "series", 1, 2));
    // A filename that differs from id 1's name only in case still gives the episode match, id 3.
    assertEquals(3, id(files, "show.s01e01.MKV", "series", 1, 2));
    // Episode 3 exists only inside a sample folder, and that file is still chosen.
    assertEquals(4, id(files, null, "series", 1, 3));
    // A movie with no filename gives id 5, even though ids 4 and 0 are longer video files.
    assertEquals(5, id(files, null, "movie", 0, 0));
    // Naming the sample file picks it for a movie as well.
    assertEquals(4, id(files, "Show.S01E03.mkv", "movie", 0, 0));
    // A lone video file is taken even when its name carries no episode at all.
    assertEquals(1, id(new JSONArray("[{id:1,path:'Film.mkv',length:1}]"), null, "series", 2, 5));
  }

  @Test public void errorAnswers() throws Exception {
    // An empty folder as the native library directory makes start answer an empty URL and the
    // exception's simple class name with its message.
    Object[] missing = start(Files.createTempDirectory("native").toString());
    assertEquals("", missing[0]);
    assertEquals("IOException: Bundled engine missing for this device ABI", missing[1]);

    // handle gets the request directly, with no engine running, and only its status line is
    // compared.
    assertEquals("HTTP/1.1 405 Method Not Allowed", bridge("POST /play?token=x HTTP/1.1"));
    assertEquals("HTTP/1.1 404 Not Found", bridge("GET /stream?token=x HTTP/1.1"));

    JSONArray series = new JSONArray("[{id:1,path:'Show.S01E01.mkv',length:9},{id:2,path:'extra.nfo',length:1}]");
    // A file marked as another episode is not taken for episode 2, unlike the unmarked lone file
    // above.
    chooseFails(series, "series", 1, 2, "Requested episode could not be identified in this torrent");
    chooseFails(new JSONArray("[{id:1,path:'readme.txt',length:9}]"), "movie", 0, 0,
        "Torrent contains no playable video file");
  }

  private static Object[] start(String nativeLibraryDir) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // nativeLibraryDir is set before the React context is built, so the module sees the chosen
    // folder.
    app.getApplicationInfo().nativeLibraryDir = nativeLibraryDir;
    ReactInstanceManager manager = ((MainApplication) app).getReactNativeHost().getReactInstanceManager();
    manager.createReactContext();
    // The module is found by type among the instance manager's native modules.
    RNToolsManager tools = (RNToolsManager) manager.nativeModules.stream()
        .filter(module -> module instanceof RNToolsManager).findFirst().get();
    CompletableFuture<Object[]> answer = new CompletableFuture<>();
    tools.startTorrentEngine(answer::complete);
    // The future completes with the callback's arguments; get throws if that takes longer than 30
    // seconds.
    return answer.get(30, TimeUnit.SECONDS);
  }

  private static HttpURLConnection open(String url, String method) throws IOException {
    // openConnection does not connect yet, so the caller can still set headers such as Range
    // before reading the response.
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setRequestMethod(method);
    connection.setReadTimeout(10000);
    return connection;
  }

  // One request handed straight to the bridge's handler; answers its status line.
  private static String bridge(String requestLine) throws IOException {
    // The server socket takes any free port. The request is written before accept, waiting in the
    // connection until handle reads it.
    try (ServerSocket server = new ServerSocket(0); Socket client = new Socket("127.0.0.1", server.getLocalPort())) {
      client.getOutputStream().write((requestLine + "\r\nHost: x\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
      EmbeddedTorrent.handle(server.accept());
      // Only the first line of the reply, the status line, is returned.
      return new String(client.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).split("\r\n")[0];
    }
  }

  private static int id(JSONArray files, String filename, String type, int season, int episode) throws Exception {
    // choose returns the chosen file's JSON object, and its id is read back.
    return EmbeddedTorrent.choose(files, filename, type, season, episode).getInt("id");
  }

  private static void chooseFails(JSONArray files, String type, int season, int episode, String message) throws Exception {
    try {
      EmbeddedTorrent.choose(files, null, type, season, episode);
      // AssertionError is not an IOException, so fail escapes the catch and fails the test
      // whenever choose returns normally.
      fail(message);
    } catch (IOException expected) {
      assertEquals(message, expected.getMessage());
    }
  }
}
