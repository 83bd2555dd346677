package com.tv.hdobox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;

import com.facebook.react.modules.network.OkHttpClientProvider;
import com.sun.net.httpserver.HttpServer;

import okhttp3.Request;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** TwistedLivePerf from the app's package: the diagnostics file, start/stop/report, netSession, keys from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LivePerfTest {
    @Test
    public void measuresKeysFromMainActivityAndTracesSessions() throws Exception {
        File diag = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "live-diagnostics.json");
        Files.write(diag.toPath(), "{ \"timeline\": true, \"guidePerf\": true, \"xcFormat\": \"ts\" }".getBytes(StandardCharsets.UTF_8));
        AppRun app = new AppRun();
        LivePerfModule perf = app.module("TwistedLivePerf");
        assertEquals(Map.of("liveTimeline", true, "liveXcFormat", "ts"), perf.getConstants());

        LinearLayout page = new LinearLayout(app.activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(new Button(app.activity));
        page.addView(new Button(app.activity));
        app.show(page);
        page.getChildAt(0).requestFocus();
        perf.start("two buttons");
        app.key(KeyEvent.KEYCODE_DPAD_DOWN);
        AppRun.idle(50);
        app.key(KeyEvent.KEYCODE_VOLUME_UP);
        assertTrue(page.getChildAt(1).isFocused());
        List<Object> answers = new ArrayList<>();
        perf.report(args -> answers.add(args[0]));
        JSONObject report = new JSONObject((String) answers.get(0));
        assertEquals("two buttons", report.getString("label"));
        assertEquals(1, report.getInt("keys"));
        assertEquals(1, report.getInt("focusChanges"));
        assertEquals(1, report.getInt("samples"));

        perf.stop();
        app.key(KeyEvent.KEYCODE_DPAD_UP);
        perf.report(args -> answers.add(args[0]));
        assertEquals(1, new JSONObject((String) answers.get(1)).getInt("keys"));

        // A session stamps the timeline: the shared client's calls and the memory samples carry its id.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> { x.sendResponseHeaders(200, 0); x.close(); });
        server.start();
        try {
            perf.netSession("s1");
            Request request = new Request.Builder().url("http://127.0.0.1:" + server.getAddress().getPort() + "/live/1.m3u8").build();
            OkHttpClientProvider.getOkHttpClient().newCall(request).execute().close();
            perf.netSession("~s1");
        } finally {
            server.stop(0);
        }
        AppRun.await(() -> timeline().contains("[LiveTimeline] v=1 s=s1 ev=mem src=mem why=unmount"));
        String lines = timeline();
        assertTrue(lines.contains("[LiveTimeline] v=1 s=s1 ev=net-check src=net shared=1"));
        assertTrue(lines.contains("[LiveTimeline] v=1 s=s1 ev=req-start src=net c="));
        assertTrue(lines.contains("[LiveTimeline] v=1 s=s1 ev=mem src=mem why=mount"));
    }

    static String timeline() {
        StringBuilder out = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LiveTimeline")) out.append(item.msg).append('\n');
        return out.toString();
    }

    @Test
    public void diagnosticsSwitchOnlyOnLiteralTrue() {
        assertEquals("ts", LiveDiag.parse("{\"timeline\" : true,\n \"xcFormat\":\"ts\"}").xcFormat);
        LiveDiag guideOnly = LiveDiag.parse("{\"guidePerf\":true,\"xcFormat\":\"ts\"}");
        assertTrue(guideOnly.guidePerf);
        assertEquals("hls", guideOnly.xcFormat);
        assertSame(LiveDiag.OFF, LiveDiag.parse("{\"timeline\":\"true\"}"));
        assertSame(LiveDiag.OFF, LiveDiag.parse("\"timeline\":true"));
        assertSame(LiveDiag.OFF, LivePerfModule.readDiag(RuntimeEnvironment.getApplication()));
    }
}
