/*
 * Runs RNToolsManager's playback jobs against ReactExoplayerView instances whose view id equals
 * the tag each job is given. A local HttpServer serves an HLS manifest, a DASH manifest and
 * segments. LibVLC, MediaPlayer and Media are replaced by Mockito construction mocks. setUp
 * records each request's path with its X-Token header, the Media URIs and the MediaPlayer event
 * listeners. Tests can thus see what was fetched and what VLC was asked to play, and can fire a
 * Playing event through playing. tearDown stops every view still held in PlaybackRecovery.VLC
 * before it closes the mocks and the server.
 */
package com.tv.hdobox.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.Renderer;

import com.brentvatne.exoplayer.ReactExoplayerView;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.sun.net.httpserver.HttpServer;
import com.tv.hdobox.AppRun;
import com.tv.hdobox.LivePerfModule;
import com.tv.hdobox.MainActivity;
import com.tv.hdobox.PlaybackUi;
import com.tv.hdobox.RNToolsManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedConstruction;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IVLCVout;

/** Playback jobs through RNToolsManager as the app builds it, on player views found by their tag. */
@RunWith(RobolectricTestRunner.class)
// Instrumented, so the mocks can answer libVLC's native methods.
@Config(instrumentedPackages = "org.videolan.libvlc")
public class PlaybackTest {
    /**
     * The key URI and the segment name are relative, so serving this manifest from another address
     * means rewriting both lines, as the relay test checks.
     */
    static final String MANIFEST = "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXTINF:4,\nseg1.ts\n";
    /**
     * The template has no base of its own and sits beside a representation whose BaseURL is hd/,
     * so segment 1 resolves to hd/seg-1.m4s.
     */
    static final String MPD = "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\"><Period><AdaptationSet>"
        + "<SegmentTemplate media=\"seg-$Number$.m4s\"/><Representation id=\"hd\"><BaseURL>hd/</BaseURL></Representation>"
        + "</AdaptationSet></Period></MPD>";
    private HttpServer server;
    /**
     * Filled from the server's thread, hence the synchronized list.
     */
    private final List<String> tokens = Collections.synchronizedList(new ArrayList<>());
    private ReactApplicationContext ctx;
    private RNToolsManager tools;
    private MainActivity activity;
    private String url;
    // libVLC's native player can't load here: its player, media and library are mocks.
    private MockedConstruction<LibVLC> libs;
    private MockedConstruction<MediaPlayer> players;
    private MockedConstruction<Media> medias;
    /**
     * Filled by the construction mocks: the Uri passed as each Media's second constructor
     * argument, and each listener set on a MediaPlayer.
     */
    private final List<Uri> mediaUris = new ArrayList<>();
    private final List<MediaPlayer.EventListener> listeners = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/live/", exchange -> {
            tokens.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("X-Token"));
            String path = exchange.getRequestURI().getPath();
            // Paths ending in /channel get the HLS manifest and .mpd paths the DASH manifest;
            // anything else gets the word segment.
            byte[] body = (path.endsWith("/channel") ? MANIFEST : path.endsWith(".mpd") ? MPD : "segment")
                .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", path.endsWith("/channel")
                ? "application/vnd.apple.mpegurl" : "video/mp2t");
            // The length is sent up front from the byte array, so the whole body is written before
            // the exchange closes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live/channel";
        AppRun app = new AppRun();
        ctx = app.ctx;
        tools = app.module("RNToolsManager");
        activity = app.activity;
        IVLCVout vout = mock(IVLCVout.class);
        libs = mockConstruction(LibVLC.class);
        // Each mocked player reports 42000 ms as its time, which the progress check reads as 42
        // seconds, and stores its event listener.
        players = mockConstruction(MediaPlayer.class, (player, context) -> {
            when(player.getVLCVout()).thenReturn(vout);
            when(player.getTime()).thenReturn(42000L);
            doAnswer(call -> listeners.add(call.getArgument(0))).when(player).setEventListener(any());
        });
        medias = mockConstruction(Media.class, (media, context) -> mediaUris.add((Uri) context.arguments().get(1)));
    }

    @After
    public void tearDown() {
        // The keys are copied first, so the loop does not walk a map that stop may change.
        for (Object view : new ArrayList<>(PlaybackRecovery.VLC.keySet())) PlaybackRecovery.stop(view);
        medias.close();
        players.close();
        libs.close();
        server.stop(0);
    }

    /**
     * Attaches a new player view at 640 by 360 under the tag, then loads url with X-Token t1, the
     * header that the relay test later finds in the server's log.
     */
    private ReactExoplayerView player(int tag) {
        ReactExoplayerView view = new ReactExoplayerView(new ThemedReactContext(ctx, activity));
        view.setId(tag);
        activity.addContentView(view, new ViewGroup.LayoutParams(640, 360));
        view.setSrc(url, Map.of("X-Token", "t1"));
        AppRun.idle(0);
        return view;
    }

    private static String answer(Consumer<Callback> job) throws InterruptedException {
        Object[] out = new Object[1];
        // The job's callback stores its first argument, and the wait ends once that value is no
        // longer null.
        job.accept(args -> out[0] = args[0]);
        AppRun.await(() -> out[0] != null);
        return String.valueOf(out[0]);
    }

    /**
     * Builds the JSON player command that recoverVideo accepts in place of a bare URL. The
     * position is always 5000 and paused always false; mode, status and source vary.
     */
    private String command(String mode, boolean status, String source) {
        return "{\"hdoPlayerCommand\":1,\"url\":\"" + source + "\",\"mode\":\"" + mode
            + "\",\"position\":5000,\"paused\":false,\"status\":" + status + "}";
    }

    private List<Object[]> events(int tag, String name) {
        List<Object[]> found = new ArrayList<>();
        // Matches on the target tag and the event name; element 2 of each match is its payload
        // map.
        for (Object[] event : ctx.events) if (Integer.valueOf(tag).equals(event[0]) && name.equals(event[1])) found.add(event);
        return found;
    }

    private void playing() {
        // Fires Playing on the most recently registered listener, which belongs to the newest VLC
        // player.
        listeners.get(listeners.size() - 1).onEvent(new MediaPlayer.Event(MediaPlayer.Event.Playing) { });
        AppRun.idle(0);
    }

    @Test
    public void recoverVideoHandsTheSourceToVlc() throws Exception {
        ReactExoplayerView view = player(101);
        // The first recovery of the view's own source answers vlc, plays the VLC player and leaves
        // the ExoPlayer idle.
        assertEquals("vlc", answer(cb -> tools.recoverVideo(101.0, url, cb)));
        AppRun.await(() -> !players.constructed().isEmpty());
        MediaPlayer vlc = players.constructed().get(0);
        verify(vlc).play();
        assertEquals(Player.STATE_IDLE, ((ExoPlayer) VlcFourK.field(view, "player")).getPlaybackState());
        playing();
        AppRun.idle(500);
        // Half a second after Playing, a progress event carries the mocked 42000 ms as 42 seconds.
        JavaOnlyMap progress = (JavaOnlyMap) events(101, "onVideoProgress").get(0)[2];
        assertEquals(42.0, (Double) progress.toHashMap().get("currentTime"), 0);
        // The same source keeps vlc, while another URL on the same tag is stale.
        assertEquals("vlc", answer(cb -> tools.recoverVideo(101.0, url, cb)));
        assertEquals("stale", answer(cb -> tools.recoverVideo(101.0, url + "?other", cb)));
    }

    @Test
    public void inspectVideoReadsTheEngine() throws Exception {
        player(102);
        // Before any recovery, the engine answers loading; a different URL or an unknown tag
        // answers stale.
        assertEquals("loading", answer(cb -> tools.inspectVideo(102.0, url, cb)));
        assertEquals("stale", answer(cb -> tools.inspectVideo(102.0, url + "?other", cb)));
        assertEquals("stale", answer(cb -> tools.inspectVideo(999.0, url, cb)));
        answer(cb -> tools.recoverVideo(102.0, url, cb));
        // After the switch, inspect still answers loading until VLC reports Playing, then answers
        // vlc.
        assertEquals("loading", answer(cb -> tools.inspectVideo(102.0, url, cb)));
        AppRun.await(() -> !listeners.isEmpty());
        playing();
        assertEquals("vlc", answer(cb -> tools.inspectVideo(102.0, url, cb)));
    }

    @Test
    public void timeoutRetriesInSoftwareThenReportsTheCause() throws Exception {
        ReactExoplayerView view = player(103);
        assertEquals("vlc", answer(cb -> tools.recoverVideo(103.0, url, cb)));
        // The cause is read right after the switch, to compare with the error reported once both
        // attempts fail.
        Throwable cause = PlaybackRecovery.VLC.get(view).cause;
        AppRun.await(() -> medias.constructed().size() == 1);
        verify(medias.constructed().get(0)).setHWDecoderEnabled(true, false);
        // Without Playing within READY_MS the first attempt times out. A second Media is then made
        // with hardware decoding off, and the first player is released.
        AppRun.idle(PlaybackRecovery.READY_MS);
        AppRun.await(() -> medias.constructed().size() == 2);
        assertTrue(PlaybackRecovery.VLC.get(view).software);
        verify(medias.constructed().get(1)).setHWDecoderEnabled(false, false);
        AppRun.await(() -> players.constructed().size() == 2);
        verify(players.constructed().get(0)).release();
        // A second timeout ends VLC for the view and reports the stored cause with errorCode vlc.
        AppRun.idle(PlaybackRecovery.READY_MS);
        assertFalse(PlaybackRecovery.active(view));
        JavaOnlyMap error = (JavaOnlyMap) events(103, "onVideoError").get(0)[2];
        assertEquals(String.valueOf(cause.getMessage()), error.getString("errorString"));
        assertEquals("vlc", error.getString("errorCode"));
        // VLC had its try on this url.
        assertEquals("exo", answer(cb -> tools.recoverVideo(103.0, url, cb)));
    }

    @Test
    public void commandsSwitchEngines() throws Exception {
        ReactExoplayerView view = player(104);
        ExoPlayer exo = (ExoPlayer) VlcFourK.field(view, "player");
        // auto with status true keeps exo. A vlc command for another URL is stale, and an unknown
        // mode answers unavailable.
        assertEquals("exo", answer(cb -> tools.recoverVideo(104.0, command("auto", true, url), cb)));
        assertEquals("stale", answer(cb -> tools.recoverVideo(104.0, command("vlc", false, url + "?x"), cb)));
        assertEquals("unavailable", answer(cb -> tools.recoverVideo(104.0, command("other", false, url), cb)));
        assertEquals("vlc", answer(cb -> tools.recoverVideo(104.0, command("vlc", false, url), cb)));
        // An explicit vlc switch keeps the command's position of 5000 as a pending seek.
        assertEquals(5000, PlaybackRecovery.VLC.get(view).pendingSeek);
        assertEquals("vlc", answer(cb -> tools.recoverVideo(104.0, command("auto", true, url), cb)));
        AppRun.await(() -> !listeners.isEmpty());
        // Once VLC is running, auto keeps it; an exo command then ends VLC, and ExoPlayer resumes
        // with play-when-ready set.
        assertEquals("exo", answer(cb -> tools.recoverVideo(104.0, command("exo", false, url), cb)));
        assertFalse(PlaybackRecovery.active(view));
        AppRun.await(() -> exo.getPlaybackState() != Player.STATE_IDLE);
        assertTrue(exo.getPlayWhenReady());
        // With "exo" chosen, a timeout leaves EXO playing.
        assertEquals("exo", answer(cb -> tools.recoverVideo(104.0, url, cb)));
        // A plain focusable view under tag 105 is not a player, so recovery on it answers stale.
        focusable(105);
        assertEquals("stale", answer(cb -> tools.recoverVideo(105.0, url, cb)));
    }

    @Test
    public void relayServesTheManifestRewrittenWithTheHeaders() throws Exception {
        player(106);
        answer(cb -> tools.recoverVideo(106.0, url, cb));
        AppRun.await(() -> !mediaUris.isEmpty());
        String relayed = mediaUris.get(0).toString();
        // VLC is given a local relay address instead of the source URL.
        assertTrue(relayed, relayed.startsWith("http://127.0.0.1:") && !relayed.startsWith(url));
        String[] lines = read(relayed).split("\n");
        String prefix = relayed.substring(0, relayed.indexOf("/live/channel"));
        // The relative key and segment lines become absolute relay URLs under the same /live path,
        // so each fetch also goes through the relay.
        assertEquals("#EXT-X-KEY:METHOD=AES-128,URI=\"" + prefix + "/live/key.bin\"", lines[1]);
        assertEquals(prefix + "/live/seg1.ts", lines[3]);
        assertEquals("segment", read(lines[3]));
        // The relay forwards the player's X-Token, t1, on segment requests to the server.
        assertTrue(tokens.toString(), tokens.contains("/live/seg1.ts t1"));
    }

    @Test
    public void relayLeavesATemplateToEachRepresentationsBase() throws Exception {
        // The relay is opened directly on the DASH address with token t2 and closed by
        // try-with-resources.
        try (LocalMediaRelay relay = new LocalMediaRelay(url + ".mpd", Map.of("X-Token", "t2"))) {
            String mpd = read(relay.url());
            // As the player resolves it: the template against the representation's BaseURL.
            String base = mpd.substring(mpd.lastIndexOf("<BaseURL>") + 9, mpd.lastIndexOf("</BaseURL>"));
            // The regex pulls the media attribute out of the whole manifest, and the segment
            // number is filled in as 1.
            String media = mpd.replaceAll("(?s).*media=\"([^\"]*)\".*", "$1").replace("$Number$", "1");
            assertEquals("segment", read(new URL(new URL(base), media).toString()));
            // The request must reach hd/seg-1.m4s with t2, so the relay has to leave the template
            // relative to the representation's base.
            assertTrue(tokens.toString(), tokens.contains("/live/hd/seg-1.m4s t2"));
        }
    }

    private static String read(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void loadStatsCountTheCurrentControlsDecisionsPerWindow() throws Exception {
        ReactExoplayerView view = player(107);
        ExoPlayer exo = (ExoPlayer) VlcFourK.field(view, "player");
        List<Class<?>> renderers = new ArrayList<>();
        // The view's player must include both custom video renderers.
        for (int i = 0; i < exo.getRendererCount(); i++) renderers.add(exo.getRenderer(i).getClass());
        assertTrue(renderers.toString(), renderers.contains(GuardedVideoRenderer.class) && renderers.contains(GlAv1VideoRenderer.class));
        // A newer control replaces the view's; the answers of the one it replaced are not counted.
        Object replaced = new Object(), control = new Object();
        LoadStats.newControl(replaced, 1000);
        LoadStats.newControl(control, 2000);
        LoadStats.decision(replaced, true, 999, 1000, 0);
        // The replaced control's decision is not counted, so decisions are the current control's
        // continue decision and its heap-cap stop.
        LoadStats.decision(control, true, 500, 2000, 1_999_000);
        LoadStats.heapStop(control, 2100, 2000, 3_000_000);
        JSONObject stats = new JSONObject(answer(cb -> tools.getPlaybackLoadStats(cb)));
        assertEquals(2, stats.getInt("decisions"));
        assertEquals(1, stats.getInt("continue"));
        assertEquals(1, stats.getInt("stopHeapCap"));
        // The allocated maximum is the stop's 2100 over the decision's 500. The last argument
        // becomes milliseconds after dividing by 1000, so 1,999,000 gives a minimum of 1999.
        assertEquals(2100, stats.getInt("maxAllocatedBytes"));
        assertEquals(1999, stats.getInt("minLoadPeriodBufferedMs"));
        assertEquals("heapCap", stats.getJSONObject("lastStop").getString("reason"));
        // The snapshot opens the next window: the counts restart and the range starts at the last sample.
        stats = new JSONObject(answer(cb -> tools.getPlaybackLoadStats(cb)));
        // The second snapshot starts with no decisions, and its minimum is the last sample:
        // 3,000,000 over 1000 gives 3000.
        assertEquals(0, stats.getInt("decisions"));
        assertEquals(3000, stats.getInt("minLoadPeriodBufferedMs"));
    }

    @Test
    public void capabilitiesAnswerASnapshot() throws Exception {
        JSONObject caps = new JSONObject(answer(cb -> tools.getPlaybackCapabilities(true, cb)));
        // The answer is a JSON string with schema 1 and a codecs array.
        assertEquals(1, caps.getInt("schema"));
        assertNotNull(caps.getJSONArray("codecs"));
    }

    @Test
    public void audioDecodePreferenceReachesTheRenderersFactory() throws Exception {
        // The factory exists before either change, yet each buildAudioSink follows the current
        // setting. The preference is therefore read when the sink is built, not when the factory
        // is made.
        HdoRenderersFactory factory = new HdoRenderersFactory(activity);
        assertEquals("true", answer(cb -> tools.setAudioDecodeOnDevice(true, cb)));
        assertEquals("true", answer(cb -> tools.getAudioDecodeOnDevice(cb)));
        assertTrue(factory.buildAudioSink(activity, false, false) instanceof HdoRenderersFactory.DecodeOnDeviceSink);
        assertEquals("false", answer(cb -> tools.setAudioDecodeOnDevice(false, cb)));
        assertFalse(factory.buildAudioSink(activity, false, false) instanceof HdoRenderersFactory.DecodeOnDeviceSink);
    }

    @Test
    public void keysReachJsThroughMainActivity() throws Exception {
        View row = focusable(201), search = focusable(202), seek = focusable(203);
        // While playback controls are active, both halves of play-pause are consumed; once
        // inactive, the same press goes unhandled.
        tools.setPlaybackControlsActive(true);
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        tools.setPlaybackControlsActive(false);
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));

        // focusNativeView finds view 203 by its id and answers true.
        assertEquals("true", answer(cb -> tools.focusNativeView(203, cb)));
        tools.setSeekFocusTarget(203);
        // Robolectric reports the current focus only as set on its shadow.
        shadowOf(activity).setCurrentFocus(seek);
        // With 203 set as the seek target and focused, right is consumed and sent on as a seek
        // key.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));

        row.requestFocus();
        shadowOf(activity).setCurrentFocus(row);
        // The arguments are the search field's id and a JSON array of row ids. Up from row 201
        // moves focus to the search field and not to the seek bar.
        tools.setSearchFocusTargets(202, "[201]");
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertTrue(search.isFocused());
        assertFalse(seek.isFocused());

        List<String> sent = new ArrayList<>();
        for (Object[] event : ctx.events) if ("RCTDeviceEventEmitter".equals(event[0])) sent.add(event[1] + " " + event[2]);
        // Only RCTDeviceEventEmitter events are kept: one play-pause for the down-and-up pair and
        // one right seek key.
        assertEquals(List.of("hdoMediaTransport playPause", "hdoSeekKey right"), sent);

        // A select the seek bar could not send to JS goes to the focused view, press and release.
        boolean[] clicked = {false};
        // The center press below must end in this click listener.
        seek.setOnClickListener(v -> clicked[0] = true);
        seek.requestFocus();
        shadowOf(activity).setCurrentFocus(seek);
        PlaybackUi.setSeekContext(203, new Object());
        AppRun.idle(0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(clicked[0]);
        PlaybackUi.setSeek(0);
    }

    @Test
    public void av1OutputHandsVideoBackWhenTheContainerIsDetached() {
        // Deep stubs let attach and update call freely into the mocked player, which reports one
        // enabled AV1 renderer.
        ExoPlayer exo = mock(ExoPlayer.class, RETURNS_DEEP_STUBS);
        GlAv1VideoRenderer renderer = mock(GlAv1VideoRenderer.class);
        when(exo.getRendererCount()).thenReturn(1);
        when(exo.getRenderer(0)).thenReturn(renderer);
        when(renderer.getState()).thenReturn(Renderer.STATE_ENABLED);
        FrameLayout container = new FrameLayout(activity);
        SurfaceView original = new SurfaceView(activity);
        container.addView(original);
        // Attaching a player, updating, then attaching with none must make the original
        // SurfaceView visible again and give it back to the player.
        Av1GlOutput.attach(container, original, exo);
        Av1GlOutput.update(exo);
        Av1GlOutput.attach(container, original, null);
        assertEquals(View.VISIBLE, original.getVisibility());
        verify(exo).setVideoSurfaceView(original);
    }

    @Test
    public void vlcWatchGoesOnWhenTheSurfaceReturnsDuringItsReattach() {
        MediaPlayer vlc = mock(MediaPlayer.class);
        IVLCVout vout = mock(IVLCVout.class);
        when(vlc.getVLCVout()).thenReturn(vout);
        VlcVideoWatch.Host host = mock(VlcVideoWatch.Host.class);
        // The watch posts to a main-looper handler and reports to a mocked host.
        VlcVideoWatch watch = VlcVideoWatch.attach(vlc, new TextureView(activity), new Handler(Looper.getMainLooper()), host);
        // The view's texture is there, so attaching the views creates the surface at once.
        doAnswer(call -> { watch.onSurfacesCreated(vout); return null; }).when(vout).attachViews();
        // Destroying the surfaces starts a reattach, during which attachViews creates them again
        // at once. The pulse afterwards must still reach hostReady.
        watch.onSurfacesDestroyed(vout);
        AppRun.idle(0);
        watch.pulse();
        verify(host).hostReady();
    }

    @Test
    public void vlcSeekReachesTheSeekTrace() throws Exception {
        // Writing live-diagnostics.json with timeline true, then opening net session p1, switches
        // on the LiveTimeline log that the seeks are read from.
        Files.write(new File(activity.getExternalFilesDir(null), "live-diagnostics.json").toPath(),
            "{\"timeline\":true}".getBytes(StandardCharsets.UTF_8));
        new LivePerfModule(ctx).netSession("p1");
        player(108);
        answer(cb -> tools.recoverVideo(108.0, command("vlc", false, url), cb));
        AppRun.await(() -> !listeners.isEmpty());
        // The trace takes one seek per 200 ms; the switch traced its own.
        AppRun.idle(200);
        playing();
        // Both seek lines carry pos=5, the command's 5000 ms in seconds: one from the switch's
        // resume and one from VLC.
        verify(players.constructed().get(0)).setTime(5000);
        List<String> seeks = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LiveTimeline")) if (item.msg.contains("native-seek")) seeks.add(item.msg);
        assertEquals(List.of("[LiveTimeline] v=1 s=p1 ev=native-seek src=native why=vlc-resume pos=5",
            "[LiveTimeline] v=1 s=p1 ev=native-seek src=native why=vlc pos=5"), seeks);
    }

    @Test
    public void memoryAnswersJson() throws Exception {
        JSONObject memory = new JSONObject(answer(cb -> tools.getPlaybackMemory(cb)));
        // javaMB must be positive, and systemLowMemory must be present.
        assertTrue(memory.toString(), memory.getLong("javaMB") > 0 && memory.has("systemLowMemory"));
    }

    @Test
    public void unsupportedTracksAreAVideoError() throws Exception {
        ReactExoplayerView view = player(109);
        // An H.265 track marked as exceeding the device's capabilities must raise onVideoError
        // with this text.
        Format video = new Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H265).build();
        view.onTracksChanged(new Tracks(List.of(new Tracks.Group(new TrackGroup(video), false,
            new int[] {C.FORMAT_EXCEEDS_CAPABILITIES}, new boolean[] {false}))));
        List<String> errors = new ArrayList<>();
        for (Object[] event : events(109, "onVideoError")) errors.add(((JavaOnlyMap) event[2]).getString("errorString"));
        assertTrue(errors.toString(), errors.contains("Video format exceeds this device's decoder capabilities"));
    }

    /**
     * Adds a 10 by 10 focusable view with the given id to the content frame, where lookups by id
     * find it.
     */
    private View focusable(int id) {
        View view = new View(activity);
        view.setId(id);
        view.setFocusable(true);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, new ViewGroup.LayoutParams(10, 10));
        return view;
    }
}
