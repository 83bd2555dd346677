/*
 * Runs a bundled native BitTorrent engine as a child process bound to loopback and puts a small
 * HTTP proxy in front of it, which the player reaches through a token-carrying URL. start runs
 * ensure on a background thread; ensure writes the settings, launches the process, polls /echo
 * until it answers, then opens the proxy socket and a four-thread worker pool, and the callback
 * receives the URL or an error string. For each accepted GET or HEAD to /play with the right
 * token, handle adds the magnet link to the engine, polls until the file list arrives, lets choose
 * pick one video, and has stream relay the engine's response to the player. The static process,
 * bridge, workers, owner and monitoredHash are shared across threads; ensure and stop are
 * synchronized on the class, and stop also runs when the React host is destroyed.
 */
package com.tv.hdobox.torrent;

import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.tv.hdobox.PlaybackUi;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts the bundled torrent engine as a native process, then exposes a
 * token-protected loopback stream to the player.
 */
public final class EmbeddedTorrent {
  /**
   * Passed to the engine as --port and used by ENGINE, so every engine call from this class goes
   * to this loopback port.
   */
  private static final int ENGINE_PORT = 18765;
  /**
   * The proxy listens here, and the URL handed back by start embeds this port.
   */
  private static final int BRIDGE_PORT = 18766;
  private static final String ENGINE = "http://127.0.0.1:" + ENGINE_PORT;
  /**
   * Created once per class load, so it stays the same across stop and ensure restarts; a /play
   * request without it gets 403.
   */
  private static final String TOKEN = UUID.randomUUID().toString();

  /**
   * Context whose lifecycle listener is registered; it is set only after a full successful start
   * and cleared by stop.
   */
  private static ReactApplicationContext owner;
  /**
   * Null before the first start and after stop; running() checks it to tell whether the engine is
   * alive.
   */
  private static Process process;

  private static String TAG = "HDO-Torrent";

  /**
   * ensure treats a live process together with a non-null, open bridge as already started.
   */
  private static ServerSocket bridge;

  /**
   * Replaced on every ensure and shut down by stop; accepted sockets run handle on it.
   */
  static ExecutorService workers;

  private EmbeddedTorrent() {}

  /**
   * Volatile because progress threads read it while handlers and stop write it; any change ends
   * the current monitor loop at its next check.
   */
  private static volatile String monitoredHash = "";

  /**
   * Only host destruction matters here: it tears down the engine and the proxy through stop.
   */
  private static final LifecycleEventListener lifecycle = new LifecycleEventListener() {
    @Override public void onHostResume() {}
    @Override public void onHostPause() {}
    @Override public void onHostDestroy() { stop(); }
  };

  /**
   * ensure can block for over 12 seconds, so it runs on its own thread; the callback gets (url,
   * "") on success or ("", "ClassName: message") on failure. handle also needs a link parameter
   * that this URL does not carry, so requests must append it.
   */
  public static void start(ReactApplicationContext ctx, Callback callback) {
    new Thread(new Runnable() {
      @Override public void run() {
        try {
          ensure(ctx);
          callback.invoke("http://127.0.0.1:" + BRIDGE_PORT + "/play?token=" + TOKEN, "");
        } catch (Exception error) {
          android.util.Log.e(TAG, "Engine startup failed", error);
          callback.invoke("", error.getClass().getSimpleName() + ": " + error.getMessage());
        }
      }
    }, "HDO-torrent-start").start();
  }

  private static boolean running() {
    if (process == null) return false;
    // exitValue throws IllegalThreadStateException while the process is still alive, so that
    // exception is what signals running; an exit value means it has stopped.
    try { process.exitValue(); return false; } catch (IllegalThreadStateException ignored) { return true; }
  }

  /**
   * Synchronized so concurrent start calls cannot launch two engines; when not fully running, stop
   * first clears any partial state.
   */
  private static synchronized void ensure(ReactApplicationContext ctx) throws Exception {
    if (running() && bridge != null && !bridge.isClosed()) return;
    stop();

    // The binary ships as a native library, so it is found in nativeLibraryDir for the device ABI.
    File binary = new File(ctx.getApplicationInfo().nativeLibraryDir, "libhdo_torrserver.so");
    if (!binary.isFile()) throw new IOException("Bundled engine missing for this device ABI");

    File dataDir = new File(ctx.getFilesDir(), "hdo_torrent");
    if (!dataDir.isDirectory() && !dataDir.mkdirs()) {
      throw new IOException("Cannot create engine directory");
    }
    File settings = new File(dataDir, "settings.json");
    // Engine settings are written explicitly rather than relying on its defaults.
    JSONObject bt = new JSONObject();
    // Cache is 32 MiB (33554432 bytes) when PlaybackUi.lowMemory returns true, otherwise 64 MiB
    // (67108864 bytes).
    bt.put("CacheSize", PlaybackUi.lowMemory(ctx) ? 32 * 1024 * 1024 : 64 * 1024 * 1024);
    bt.put("ConnectionsLimit", 25);
    bt.put("DisableUPNP", true);
    bt.put("RetrackersMode", 1);
    bt.put("DisableDHT", false);
    bt.put("DisablePEX", false);
    bt.put("DisableTCP", false);
    bt.put("DisableUTP", false);
    bt.put("DisableUpload", false);
    bt.put("EnableDLNA", false);
    bt.put("EnableDebug", false);
    bt.put("EnableRutorSearch", false);
    bt.put("UseDisk", false);
    bt.put("PreloadCache", 10);
    bt.put("ReaderReadAHead", 95);
    bt.put("TorrentDisconnectTimeout", 30);
    JSONObject root = new JSONObject();
    root.put("BitTorr", bt);
    // Overwritten on every launch, before the process starts, in the same directory later passed
    // as --path.
    Writer out = new OutputStreamWriter(new FileOutputStream(settings), "UTF-8");
    try { out.write(root.toString()); } finally { out.close(); }

    ProcessBuilder pb = new ProcessBuilder(
        binary.getAbsolutePath(),
        "--ip", "127.0.0.1",
        "--port", String.valueOf(ENGINE_PORT),
        "--path", dataDir.getAbsolutePath(),
        "--logpath", new File(ctx.getCacheDir(), "hdo-torrent.log").getAbsolutePath()
    );
    pb.directory(dataDir);
    // stderr is merged into stdout so the single drain thread empties both.
    pb.redirectErrorStream(true);
    pb.environment().put("TMPDIR", ctx.getCacheDir().getAbsolutePath());
    process = pb.start();
    final InputStream engineOut = process.getInputStream();
    // Drain engine output so the process never blocks on a full pipe.
    Thread drain = new Thread(new Runnable() {
      @Override public void run() {
        try {
          byte[] buffer = new byte[2048];
          // Bytes are discarded; the loop ends at end of stream, such as when the process exits.
          while (engineOut.read(buffer) != -1) {}
        } catch (IOException ignored) {
        } finally {
          try { engineOut.close(); } catch (Exception e) {}
        }
      }
    }, "HDO-torrent-output");
    drain.setDaemon(true);
    drain.start();

    boolean ready = false;
    // Up to 12 seconds of probing: each /echo try has a 1000 ms connect and 500 ms read timeout
    // and a 150 ms pause after failure, so the last probe can run past the deadline by about 1.5
    // seconds.
    long deadline = System.currentTimeMillis() + 12000L;
    while (System.currentTimeMillis() < deadline) {
      // Checked on every pass so a crashed engine fails fast instead of waiting out the deadline.
      if (!running()) throw new IOException("Native engine exited during startup; see hdo-torrent.log");
      try { request("/echo", null, 500); ready = true; break; }
      catch (Exception ignored) { Thread.sleep(150); }
    }
    if (!ready) {
      // On timeout stop destroys the half-started process before the error is thrown.
      stop();
      throw new IOException("Native engine did not start within 12 seconds");
    }

    try {
      bridge = new ServerSocket();
      // Binds to loopback only with a backlog of 8; if the port is taken, bind throws and the
      // catch below stops the engine and rethrows.
      bridge.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), BRIDGE_PORT), 8);
      // Four threads serve at most four player connections at once; further sockets wait in the
      // executor's queue.
      workers = Executors.newFixedThreadPool(4);
      // The loop keeps checking the socket it was started with, even after stop nulls the field or
      // a later ensure replaces it.
      final ServerSocket listener = bridge;
      Thread serverThread = new Thread(new Runnable() {
        @Override public void run() {
          while (!listener.isClosed()) {
            try {
              final Socket socket = listener.accept();
              workers.execute(new Runnable() { @Override public void run() { handle(socket); }});
            } catch (Exception error) {
              // Closing the socket in stop makes accept throw; the warning is logged only when the
              // socket is still open.
              if (!listener.isClosed()) android.util.Log.w(TAG, "Local listener stopped", error);
              break;
            }
          }
        }
      }, "HDO-torrent-http");
      serverThread.setDaemon(true);
      serverThread.start();
      // The lifecycle listener is registered only after every step above has succeeded.
      owner = ctx;
      owner.addLifecycleEventListener(lifecycle);
      android.util.Log.i(TAG, "Bundled engine ready on loopback; fallback trackers enabled");
    } catch (Exception error) {
      stop();
      throw error;
    }
  }

  /**
   * Calling it repeatedly is harmless since each field is null-checked. Clearing monitoredHash
   * ends progress logging, closing the listener ends the accept loop, shutdownNow interrupts
   * workers, and destroy ends the engine.
   */
  public static synchronized void stop() {
    monitoredHash = "";
    if (bridge != null) try { bridge.close(); } catch (IOException ignored) {}
    bridge = null;
    if (workers != null) workers.shutdownNow();
    workers = null;
    if (process != null) process.destroy();
    process = null;
    if (owner != null) owner.removeLifecycleEventListener(lifecycle);
    owner = null;
  }

  /**
   * Sends POST with a JSON body when body is non-null, otherwise GET, and decodes the reply as
   * UTF-8. Any status other than 200 raises IOException, as does a body over 2 MiB.
   */
  private static String request(String path, String body, int readTimeout) throws Exception {
    HttpURLConnection connection =
        (HttpURLConnection) new URL(ENGINE + path).openConnection();
    connection.setConnectTimeout(1000);
    connection.setReadTimeout(readTimeout);
    try {
      if (body != null) {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        byte[] bytes = body.getBytes("UTF-8");
        connection.setFixedLengthStreamingMode(bytes.length);
        OutputStream output = connection.getOutputStream();
        try { output.write(bytes); } finally { output.close(); }
      }
      int status = connection.getResponseCode();
      if (status != 200) throw new IOException("Torrent engine HTTP " + status);
      InputStream input = connection.getInputStream();
      ByteArrayOutputStream value = new ByteArrayOutputStream();
      try {
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1) {
          value.write(buffer, 0, read);
          // Checked after each chunk, so anything over 2097152 bytes fails even though the buffer
          // may briefly hold up to one read more.
          if (value.size() > 2 * 1024 * 1024) throw new IOException("Metadata response too large");
        }
      } finally { input.close(); }
      return new String(value.toByteArray(), "UTF-8");
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Returns an empty map when there is no '?'; pairs without '=' are skipped and a repeated key
   * keeps its last value. For example "/play?token=a&x" yields {token=a}.
   */
  private static Map<String, String> query(String url) throws Exception {
    Map<String, String> result = new HashMap<String, String>();
    int question = url.indexOf('?');
    if (question < 0) return result;
    for (String pair : url.substring(question + 1).split("&")) {
      int equals = pair.indexOf('=');
      if (equals < 0) continue;
      result.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
          URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
    }
    return result;
  }

  // Encodes a URL component with %20 for spaces instead of '+'.
  private static String enc(String value) throws Exception {
    return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
  }

  /**
   * Treats backslashes as separators too: "dir\\a/b.mkv" gives "b.mkv", a value without separators
   * is returned whole, and a trailing slash gives "".
   */
  private static String basename(String value) {
    String normalized = value.replace('\\', '/');
    return normalized.substring(normalized.lastIndexOf('/') + 1);
  }

  private static boolean video(String path) {
    // Case-insensitive, and the extension must end the path, so "a.MKV" matches but "a.mkv.part"
    // does not.
    return path.toLowerCase(Locale.US).matches(".*\\.(mkv|mp4|m4v|webm|avi|mov|ts|m2ts)$");
  }

  /**
   * Returns fallback for null or non-integer input, e.g. number("x", 0) is 0.
   */
  private static int number(String value, int fallback) {
    try { return Integer.parseInt(value); } catch (Exception error) { return fallback; }
  }

  /**
   * Makes one pass over video entries with id 1 or more, then picks in order: the file named by
   * requestedFileName when its marker agrees with season and episode; for series, the largest
   * episode match, or the torrent's only file when it has no marker; otherwise the largest
   * non-sample video.
   */
  public static JSONObject choose(JSONArray files, String requestedFileName,
      String type, int season, int episode) throws Exception {
    // For season 1 episode 5 this matches "S01E05", "s1.e5" and "1x05", but not "S01E50"
    // (lookahead) or "11x05" (lookbehind).
    Pattern marker = Pattern.compile("(?:s0?" + season + "[ ._-]*e0?" + episode
        + "(?![0-9])|(?<![0-9])0?" + season + "x0?" + episode + "(?![0-9]))",
        Pattern.CASE_INSENSITIVE);
    // Matches "sample" only between separators or path ends, so "Sample/clip.mkv" and
    // "a.sample.mkv" are skipped for best, while "resample.mkv" is not.
    Pattern sample = Pattern.compile("(?:^|[/._ -])sample(?:[/._ -]|$)", Pattern.CASE_INSENSITIVE);
    JSONObject best = null, requested = null, episodeMatch = null;
    long bestSize = -1, episodeSize = -1;
    for (int i = 0; i < files.length(); i++) {
      JSONObject file = files.getJSONObject(i);
      String path = file.optString("path", "");
      int id = file.optInt("id", 0);
      long size = file.optLong("length", 0);
      // A missing id defaults to 0 and is skipped along with non-video paths.
      if (!video(path) || id < 1) continue;
      if (requestedFileName != null && !requestedFileName.isEmpty()
          && basename(path).equalsIgnoreCase(basename(requestedFileName))) requested = file;
      // Sizes must be strictly greater, so among equal sizes the first file seen is kept.
      if ("series".equals(type) && marker.matcher(path).find() && size > episodeSize) {
        episodeSize = size; episodeMatch = file;
      }
      if (!sample.matcher(path).find() && size > bestSize) { bestSize = size; best = file; }
    }
    if (requested != null) {
      String path = requested.optString("path", "");
      // Reads season and episode from the requested path's first marker; groups 1 and 2 come from
      // the sNeN form, groups 3 and 4 from the NxN form.
      Matcher markerMatch = Pattern.compile(
          "s([0-9]{1,2})[ ._-]*e([0-9]{1,3})|([0-9]{1,2})x([0-9]{1,3})",
          Pattern.CASE_INSENSITIVE).matcher(path);
      boolean consistent = true;
      // A path without a marker stays consistent, and non-series requests always accept the
      // requested file. "Show.S02E07.mkv" requested for episode 8 is rejected and selection falls
      // through.
      if ("series".equals(type) && markerMatch.find()) {
        int actualSeason = number(markerMatch.group(1) == null ? markerMatch.group(3) : markerMatch.group(1), -1);
        int actualEpisode = number(markerMatch.group(markerMatch.group(2) == null ? 4 : 2), -1);
        consistent = actualSeason == season && actualEpisode == episode;
      }
      if (consistent) return requested;
    }
    if ("series".equals(type)) {
      if (episodeMatch != null) return episodeMatch;
      // Only when the torrent lists exactly one entry, counting non-video ones, and that path
      // carries no episode-like marker.
      if (files.length() == 1 && best != null
          && !Pattern.compile("s[0-9]+[ ._-]*e[0-9]+|[0-9]+x[0-9]+", Pattern.CASE_INSENSITIVE)
              .matcher(best.optString("path", "")).find()) return best;
      throw new IOException("Requested episode could not be identified in this torrent");
    }
    if (best == null) throw new IOException("Torrent contains no playable video file");
    return best;
  }

  /**
   * Applies a 5-second read timeout to the request, then answers 405 for other methods, 404 for
   * other paths, 403 for a wrong token and 503 for any exception. The socket is always closed in
   * finally.
   */
  static void handle(Socket socket) {
    try {
      socket.setSoTimeout(5000);
      BufferedReader reader = new BufferedReader(
          new InputStreamReader(socket.getInputStream(), "US-ASCII"));
      String first = reader.readLine();
      // The request line has already been read in full before its length is checked against 32768.
      if (first == null || first.length() > 32768) throw new IOException("Invalid request");
      String[] parts = first.split(" ");
      if (parts.length < 2) throw new IOException("Invalid request");
      if (!"GET".equals(parts[0]) && !"HEAD".equals(parts[0])) {
        respond(socket, 405, "Method Not Allowed", null); return;
      }
      Map<String, String> headers = new HashMap<String, String>();
      String line; int count = 0;
      // Header names are lowercased so stream can look up "range"; lines without a colon after
      // position 0 are ignored.
      while ((line = reader.readLine()) != null && !line.isEmpty()) {
        if (++count > 100) throw new IOException("Too many headers");
        int colon = line.indexOf(':');
        if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US),
            line.substring(colon + 1).trim());
      }
      if (!parts[1].startsWith("/play?")) { respond(socket, 404, "Not Found", null); return; }
      Map<String, String> params = query(parts[1]);
      if (!TOKEN.equals(params.get("token"))) { respond(socket, 403, "Forbidden", null); return; }

      String link = params.get("link");
      // Only magnet links carrying a btih hash are accepted.
      if (link == null || !link.startsWith("magnet:?xt=urn:btih:"))
        throw new IOException("Invalid torrent magnet");
      JSONObject add = new JSONObject();
      add.put("action", "add"); add.put("link", link); add.put("save_to_db", false);
      JSONObject torrent = new JSONObject(request("/torrents", add.toString(), 3000));
      String hash = torrent.optString("hash", "");
      if (hash.isEmpty()) throw new IOException("Torrent hash missing");
      // Waits up to 60 seconds for the file list, polling every 200 ms with a 2-second read
      // timeout.
      long deadline = System.currentTimeMillis() + 60000L;
      JSONArray files = torrent.optJSONArray("file_stats");
      long lastProgress = 0L;
      // Poll until the engine has fetched the torrent metadata.
      while ((files == null || files.length() == 0)
          && System.currentTimeMillis() < deadline) {
        Thread.sleep(200);
        JSONObject get = new JSONObject();
        get.put("action", "get"); get.put("hash", hash);
        JSONObject detail = new JSONObject(request("/torrents", get.toString(), 2000));
        files = detail.optJSONArray("file_stats");
        // lastProgress starts at 0, so the first poll logs and later ones log at most every 5
        // seconds.
        if (System.currentTimeMillis() - lastProgress > 5000L) {
          progress(detail, "metadata");
          lastProgress = System.currentTimeMillis();
        }
      }
      if (files == null || files.length() == 0)
        throw new IOException("Torrent metadata unavailable; try a source with more seeders");

      // Missing or non-numeric season and episode become 0; a missing type takes the non-series
      // path in choose.
      JSONObject selected = choose(files, params.get("filename"), params.get("type"),
          number(params.get("season"), 0), number(params.get("episode"), 0));
      // For path "Show/Ep 1.mkv" the media part is "Ep%201.mkv"; the engine URL also carries the
      // magnet, the file id as index and a valueless play flag.
      String media = enc(basename(selected.getString("path")));
      String target = ENGINE + "/stream/" + media + "?link=" + enc(link)
          + "&index=" + selected.getInt("id") + "&play";
      // Only the first 8 characters of the hash are logged.
      android.util.Log.i(TAG, "Selected torrent video; hash=" + hash.substring(0, Math.min(8, hash.length()))
          + " engine file ID " + selected.getInt("id"));
      // Monitoring starts before stream because stream blocks until the transfer ends.
      monitor(hash);
      stream(socket, parts[0], target, headers);
    } catch (Exception error) {
      android.util.Log.w(TAG, "Torrent preparation failed: " + error.getMessage());
      try { respond(socket, 503, "Torrent unavailable", null); } catch (Exception ignored) {}
    } finally {
      try { socket.close(); } catch (Exception ignored) {}
    }
  }

  /**
   * Forwards only range and if-range, asks for identity encoding so lengths and ranges refer to
   * raw bytes, and copies back four headers from the engine plus its own Connection and
   * Cache-Control.
   */
  private static void stream(Socket player, String method, String target,
      Map<String, String> headers) {
    HttpURLConnection connection = null;
    boolean headersSent = false;
    long deliveredBytes = 0L;
    try {
      connection = (HttpURLConnection) new URL(target).openConnection();
      connection.setRequestMethod(method);
      connection.setConnectTimeout(2000);
      // A read may block up to 90 seconds while the engine has no data for the range before the
      // stream is abandoned.
      connection.setReadTimeout(90000);
      connection.setRequestProperty("Accept-Encoding", "identity");
      String[] forwarded = {"range", "if-range"};
      for (String name : forwarded) if (headers.containsKey(name))
        connection.setRequestProperty(name, headers.get(name));
      android.util.Log.i(TAG, "Player stream request: " + method
          + " range=" + headers.get("range"));
      int status = connection.getResponseCode();
      StringBuilder response = new StringBuilder("HTTP/1.1 " + status + " "
          + connection.getResponseMessage() + "\r\n");
      // Each socket serves a single request and handle closes it afterwards.
      response.append("Connection: close\r\nCache-Control: no-store\r\n");
      String[] names = {"Content-Type", "Content-Length", "Content-Range", "Accept-Ranges"};
      for (String name : names) {
        String value = connection.getHeaderField(name);
        if (value != null) response.append(name).append(": ").append(value).append("\r\n");
      }
      response.append("\r\n");
      OutputStream output = player.getOutputStream();
      output.write(response.toString().getBytes("US-ASCII"));
      output.flush();
      // Once headers are out, a 503 can no longer be sent, so later errors only end the stream.
      headersSent = true;
      android.util.Log.i(TAG, "Player stream response: HTTP " + status
          + " length=" + connection.getHeaderField("Content-Length")
          + " range=" + connection.getHeaderField("Content-Range"));
      if (!"HEAD".equals(method)) {
        // For statuses of 400 or more the engine's error body is relayed instead; it may be null,
        // in which case no body follows.
        InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (input != null) {
          try {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
              output.write(buffer, 0, read);
              deliveredBytes += read;
              // Holds only on the first chunk, when the running total equals that chunk's size.
              if (deliveredBytes == read) {
                android.util.Log.i(TAG, "First video bytes delivered to player");
              }
            }
          } finally { input.close(); }
        }
      }
    } catch (Exception error) {
      android.util.Log.w(TAG, "Player stream failed after " + deliveredBytes
          + " bytes: " + error.getClass().getSimpleName() + ": " + error.getMessage());
      if (!headersSent) {
        try { respond(player, 503, "Stream unavailable", null); } catch (Exception ignored) {}
      }
    } finally {
      if (connection != null) connection.disconnect();
      android.util.Log.i(TAG, "Player stream closed: bytes=" + deliveredBytes);
    }
  }

  /**
   * Missing fields are logged as 0 or an empty string.
   */
  private static void progress(final JSONObject detail, String stage) {
    android.util.Log.i(TAG, "Torrent " + stage
        + " hash=" + detail.optString("hash", "")
        + ": peers=" + detail.optInt("active_peers", 0)
        + " seeders=" + detail.optInt("connected_seeders", 0)
        + " downloaded=" + detail.optLong("bytes_read_data", 0)
        + " speed=" + detail.optDouble("download_speed", 0) + " B/s"
        + " state=" + detail.optString("stat_string", ""));
  }

  /**
   * The same hash returns at once; a new hash replaces monitoredHash so an older thread exits.
   * Each thread logs at most 18 times, every 5 seconds (about 90 seconds), and any failed request
   * ends it.
   */
  private static void monitor(final String hash) {
    if (hash.equals(monitoredHash)) return;
    monitoredHash = hash;
    Thread thread = new Thread(new Runnable() {
      @Override public void run() {
        for (int i = 0; i < 18 && hash.equals(monitoredHash); i++) {
          try {
            Thread.sleep(5000L);
            if (!hash.equals(monitoredHash)) return;
            JSONObject get = new JSONObject();
            get.put("action", "get");
            get.put("hash", hash);
            progress(new JSONObject(request("/torrents", get.toString(), 2000)), "buffering");
          } catch (Exception ignored) {
            return;
          }
        }
      }
    }, "HDO-torrent-progress");
    thread.setDaemon(true);
    thread.start();
  }

  /**
   * Writes a body-less response; every caller in this class passes null for location, so no
   * Location header is sent.
   */
  private static void respond(Socket socket, int status, String message,
      String location) throws IOException {
    String response = "HTTP/1.1 " + status + " " + message + "\r\n"
        + "Connection: close\r\nContent-Length: 0\r\nCache-Control: no-store\r\n"
        + (location == null ? "" : "Location: " + location + "\r\n") + "\r\n";
    socket.getOutputStream().write(response.getBytes("US-ASCII"));
    socket.getOutputStream().flush();
  }

}
