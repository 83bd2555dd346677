/*
 * Exercises a poster row view end to end under Robolectric, with a JDK HttpServer on a free local
 * port supplying the art. The server counts hits per path and records every User-Agent: it serves
 * one PNG, answers 404 for a missing path, and answers 429 with Retry-After for a busy one. The
 * row is built through AppRun with a config and four items and placed above a button. The test
 * checks the decoded bitmap size, the retry scheduling, the draw timing and the topPosterEvent
 * sequence from a scroll command and D-pad keys. It then advances time past the first backoff to
 * show that only failed art is fetched again.
 */
package com.tv.hdobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/** TwistedPosterRow from the app's package: art from a local server, keys, and the events JS gets. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp")
public class PosterRowTest {
    @Test
    public void rowLoadsArtAndReportsKeys() throws Exception {
        // The 200 x 300 PNG is built once in memory, so the handler can send an exact length.
        // Because it is larger than the art slot, the 110 x 165 assertions show it was scaled down
        // on decode with its 2:3 shape kept.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB), "png", png);
        // Concurrent collections are used because the handler runs on server threads while the
        // assertions read from the test thread.
        Map<String, Integer> hits = new ConcurrentHashMap<>();
        Set<String> agents = ConcurrentHashMap.newKeySet();
        // Port 0 lets the OS pick a free port, which is read back through getAddress when the base
        // URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            agents.add(x.getRequestHeaders().getFirst("User-Agent"));
            // A length of -1 in sendResponseHeaders means no body, so the 404 and 429 answers
            // carry headers only.
            if (path.equals("/good.png")) {
                x.getResponseHeaders().add("Content-Type", "image/png");
                x.sendResponseHeaders(200, png.size());
                x.getResponseBody().write(png.toByteArray());
            } else if (path.equals("/busy.png")) {
                x.getResponseHeaders().add("Retry-After", "1");
                x.sendResponseHeaders(429, -1);
            } else x.sendResponseHeaders(404, -1);
            // Closing the exchange completes the response, so the client sees it end instead of
            // waiting for more bytes.
            x.close();
        });
        server.start();
        // The finally block stops the server even when an assertion fails, so its thread does not
        // outlive the test.
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            AppRun app = new AppRun();
            // The config values are passed as strings, the same way the row receives them from JS.
            ReadableMap config = JavaOnlyMap.of("mode", "0", "kind", "0", "stride", "124", "focus", "4294901760");
            // The four items cover each art outcome: a loadable image, a 404, a 429, and an item
            // with no uri. The last never reaches the server, which is why the hits map below
            // holds only three paths.
            JavaOnlyArray items = JavaOnlyArray.of(
                JavaOnlyMap.of("key", "a", "title", "Good art", "uri", base + "/good.png", "rating", "7.9", "progress", "0.4"),
                JavaOnlyMap.of("key", "b", "title", "Missing art", "uri", base + "/missing.png"),
                JavaOnlyMap.of("key", "c", "title", "Busy host", "uri", base + "/busy.png"),
                JavaOnlyMap.of("key", "d", "title", "No art"));
            // 11 is the view tag that the row's events are reported under.
            PosterRowView row = app.view("TwistedPosterRow", 11, JavaOnlyMap.of("posterConfig", config, "posterItems", items));
            LinearLayout page = new LinearLayout(app.activity);
            page.setOrientation(LinearLayout.VERTICAL);
            // -1 is MATCH_PARENT. The button added below gives DPAD_DOWN somewhere to move focus
            // out of the row.
            page.addView(row, new LinearLayout.LayoutParams(-1, 220));
            Button below = new Button(app.activity);
            page.addView(below);
            app.show(page);

            // The good art arrives decoded to the inner art size (110 x 165) and is drawn once; the others wait to retry.
            AppRun.await(() -> row.slots.get(0).bitmap != null);
            assertEquals(110, row.slots.get(0).bitmap.getWidth());
            assertEquals(165, row.slots.get(0).bitmap.getHeight());
            // A positive retryAt marks that the 404 slot and the 429 slot have each been scheduled
            // for another try.
            AppRun.await(() -> row.slots.get(1).retryAt > 0 && row.slots.get(2).retryAt > 0);
            // Drawing into an offscreen bitmap runs the row's draw path without a window. A
            // bindToDrawMs count of 1 shows that only the one loaded bitmap was timed.
            row.draw(new Canvas(Bitmap.createBitmap(960, 220, Bitmap.Config.ARGB_8888)));
            assertEquals(1, row.images.bindToDrawMs.count);
            assertEquals(Map.of("/good.png", 1, "/missing.png", 1, "/busy.png", 1), hits);
            assertEquals(Set.of("HDOBox/2.4"), agents);

            // Command 2 with index 1.0 moves focus to item b, which gives "focus 1 b". Numbers
            // cross the bridge as doubles. DPAD_RIGHT then moves focus on to c.
            app.manager("TwistedPosterRow").receiveCommand(row, 2, JavaOnlyArray.of(JavaOnlyMap.of("index", 1.0)));
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT);
            app.key(KeyEvent.KEYCODE_DPAD_CENTER);
            // Holding center through 700 ms of idle time between down and up produces the
            // longPress. It follows the press from the quick key above.
            app.down(KeyEvent.KEYCODE_DPAD_CENTER);
            AppRun.idle(700);
            app.up(KeyEvent.KEYCODE_DPAD_CENTER);
            // DOWN leaves the row for the button, so the row reports blur on c.
            app.key(KeyEvent.KEYCODE_DPAD_DOWN);
            assertTrue(below.isFocused());
            List<String> seen = new ArrayList<>();
            for (ReadableMap e : app.events("topPosterEvent")) {
                seen.add(e.getString("action") + " " + e.getInt("index") + " " + e.getString("key")
                    + (e.getString("action").equals("visible") ? " " + e.getInt("first") + "-" + e.getInt("last") : ""));
            }
            // The visible event is removed on its own because its place among the others is not
            // fixed. 0-3 means all four items are in view.
            assertTrue(seen.remove("visible 2 c 0-3"));
            assertEquals(Arrays.asList("focus 1 b", "focus 2 c", "press 2 c", "longPress 2 c", "blur 2 c"), seen);

            // The 404 and the 429 wait 5 s before their second try; the good art stays cached.
            AppRun.idle(5100);
            // After 5.1 s of idle time, each failed path has been requested a second time.
            AppRun.await(() -> hits.get("/missing.png") == 2 && hits.get("/busy.png") == 2);
            assertEquals(1, (int) hits.get("/good.png"));
        } finally {
            server.stop(0);
        }
    }
}
