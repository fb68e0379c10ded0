/*
 * Drives BackgroundAudioService under Robolectric by sending it intents, then checks what it
 * speaks, plays, broadcasts and shows. Before each test, setUp launches a Python server script on
 * a free port and reads that port from the script's first output line. A daemon thread then
 * collects the script's later lines, and shadow hooks record every MediaPlayer created and every
 * data source prepared. Each test calls start or startQueue to build a fresh service, and runUntil
 * or runToEnd to pump the main looper while the service works in the background. It then asserts
 * on spoken texts, played cache files, broadcast states and server log lines, and tearDown
 * destroys both the service and the script.
 */
package de.torlevio.read;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Starts BackgroundAudioService by intents as Android does, with Robolectric as the host and the
 * stand-in server (stubs/read_server.py) started for each test on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundAudioServiceTest {
    /**
     * Cookie the server script is launched to accept; tests send it as the session cookie, and a
     * different value exercises the expired-login path.
     */
    private static final String SESSION = "sid=lesen-42";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Lines the script prints after its port line, such as "complete_day plan=psalmen day=1"; a
     * copy-on-write list because the reader thread appends while the test thread reads.
     */
    private final List<String> serverLines = new CopyOnWriteArrayList<>();
    /**
     * Every data source given to a MediaPlayer, in preparation order; a source's position here is
     * what failingPlay is compared with.
     */
    private final List<DataSource> played = new CopyOnWriteArrayList<>();
    private final List<MediaPlayer> players = new CopyOnWriteArrayList<>();
    private Process server;
    private String baseUrl;
    /**
     * Duration in milliseconds reported for each clip; tests raise it to 60000 so a clip is still
     * playing while controls are sent.
     */
    private int clipMs = 1000;
    /**
     * Zero-based position in played whose media info comes back null, so that source fails to
     * prepare; -1 lets every source load, while 1 fails the second one.
     */
    private int failingPlay = -1;
    private ServiceController<BackgroundAudioService> controller;
    private BackgroundAudioService service;
    /**
     * Start id for commands sent by send; start always uses 1, and the pre-increment gives each
     * later command 2, 3, and so on.
     */
    private int startId = 1;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the script pick a free port; error output is merged into stdout so that one
        // reader sees all lines.
        server = new ProcessBuilder("python3", "stubs/read_server.py", "--port", "0", "--session", SESSION)
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), UTF_8));
        String first = out.readLine();
        // Takes the text after the last space of the first line as the port, so the script's first
        // line must end with the port number.
        baseUrl = "http://127.0.0.1:" + first.substring(first.lastIndexOf(' ') + 1);
        // Keeps reading the script's output after the port line, so later lines land in
        // serverLines while the test runs.
        Thread reader = new Thread(() -> out.lines().forEach(serverLines::add));
        reader.setDaemon(true);
        reader.start();

        // Marks German as available to the shadowed TextToSpeech; every text spoken in these tests
        // is German.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Runs for each source a player is given: records it, and because it was just added,
        // played.size() - 1 is its position; that position decides between failure and a clip of
        // clipMs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return played.size() - 1 == failingPlay ? null : new MediaInfo(clipMs, 0);
        });
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        server.destroy();
    }

    // ---------- jobs ----------

    @Test
    public void speaksTextsInTurnThenGoesIdleAndStops() throws Exception {
        // Each text gets a freshly started service, so spoken() reads the newest TextToSpeech
        // instance, which holds only that one text.
        for (String text : Arrays.asList("Guten Morgen.", "Bis morgen.")) {
            start(action(BackgroundAudioService.ACTION_SPEAK).putExtra("text", text)
                    .putExtra("title", "Ansage").putExtra("rate", 1.2f));
            runToEnd();
            assertEquals(Arrays.asList(text), spoken());
            assertTrue(states().contains("speaking 1/1 Ansage"));
        }
        // After the last run, the final broadcast is idle with index and total both 0.
        assertEquals("idle 0/0 BMMQ Read", last(states()));
    }

    @Test
    public void playsAudioUrlDownloadedWithCookie() throws Exception {
        start(action(BackgroundAudioService.ACTION_PLAY_URL).putExtra("url", clipUrl("Ein kurzer Klang."))
                .putExtra("title", "Klang").putExtra("subtitle", "Probe").putExtra("cookies", SESSION));
        runToEnd();
        // The URL is downloaded into the cache directory as marathon_single.mp3 and that file is
        // played; the cookie extra must be accepted for the download to succeed.
        assertPlayed("marathon_single.mp3");
        assertTrue(states().contains("playing 1/1 Klang"));
    }

    @Test
    public void playsQueueItemsInOrder() throws Exception {
        startQueue(SESSION, speak("Erstens."), clip("Zweitens", clipUrl("Zweitens.")),
                planDay("wege", 1).put("announceText", "Drittens."));
        runToEnd();
        assertEquals(Arrays.asList("Erstens.", "Drittens."), spoken());
        assertPlayed("marathon_single.mp3", "marathon_day.mp3");
        List<String> indexes = new ArrayList<>();
        // Keeps each index/total value once per run of repeats and drops values starting with
        // "0/", so items must advance 1/3, 2/3, 3/3 with no step back.
        for (String state : states()) {
            String index = state.split(" ")[1];
            if (!index.startsWith("0/") && (indexes.isEmpty() || !last(indexes).equals(index))) indexes.add(index);
        }
        assertEquals(Arrays.asList("1/3", "2/3", "3/3"), indexes);
    }

    @Test
    public void playsPlanDayAndMarksItComplete() throws Exception {
        startQueue(SESSION, planDay("psalmen", 1).put("announceText", "Tag eins.").put("doneText", "Geschafft."));
        runToEnd();
        assertEquals(Arrays.asList("Tag eins.", "Geschafft."), spoken());
        assertPlayed("marathon_day.mp3");
        // Exactly one log line means the completed plan day was reported to the server exactly
        // once.
        assertEquals(Arrays.asList("complete_day plan=psalmen day=1"), serverLines);
        Intent done = broadcasts(BackgroundAudioService.BROADCAST_PLAN_COMPLETED).get(0);
        assertEquals("psalmen", done.getStringExtra("planId"));
        assertEquals(1, done.getIntExtra("day", 0));
    }

    @Test
    public void streamsDayWithoutFullAudioSentenceBySentence() throws Exception {
        // Makes the second prepared source fail; the expected trace shows the day continuing past
        // that failure, speaking doneText and still being marked complete.
        failingPlay = 1;
        startQueue(SESSION, planDay("psalmen", 2).put("doneText", "Geschafft."));
        runToEnd();
        assertPlayed("marathon_s0.mp3", "marathon_s1.mp3", "marathon_s0.mp3");
        assertEquals(Arrays.asList("Trotzdem gehen wir weiter.", "Geschafft."), spoken());
        assertEquals(Arrays.asList("complete_day plan=psalmen day=2"), serverLines);
    }

    @Test
    public void expiredLoginHaltsQueueAndUnloadableDayIsSkipped() throws Exception {
        // With an unknown cookie, only the expiry message is spoken and the following "Danach." is
        // not, so the whole queue halts.
        startQueue("sid=abgelaufen", planDay("psalmen", 1), speak("Danach."));
        runToEnd();
        assertEquals(Arrays.asList("Deine Anmeldung ist abgelaufen. Bitte melde dich in der App neu an."), spoken());

        // Day 9 cannot be loaded, so the apology names planTitle and the day, then the next item
        // still runs; nothing is played and no completion reaches the server.
        startQueue(SESSION, planDay("psalmen", 9).put("planTitle", "Psalmen"), speak("Danach."));
        runToEnd();
        assertEquals(Arrays.asList("Entschuldigung, der Abschnitt Psalmen Tag 9 konnte leider nicht geladen werden.",
                "Danach."), spoken());
        assertTrue(played.isEmpty());
        assertTrue(serverLines.isEmpty());
    }

    @Test
    public void controlsPlaybackByIntentAndAudioFocus() throws Exception {
        checkControls(this::send);
        start(action(BackgroundAudioService.ACTION_SPEAK).putExtra("text", "Langsam gelesen."));
        // Waits up to 3000 × 10 ms for the shadow to record the text, so the pause arrives while
        // the utterance is still unfinished.
        for (int i = 0; spoken().isEmpty() && i < 3000; i++) Thread.sleep(10); // its onDone is not delivered yet
        send(BackgroundAudioService.ACTION_PAUSE);
        send(BackgroundAudioService.ACTION_RESUME);
        assertEquals("speaking", BackgroundAudioService.currentState);
        runToEnd();
        // Resuming after a pause speaks the whole text again, so it appears twice.
        assertEquals(Arrays.asList("Langsam gelesen.", "Langsam gelesen."), spoken());
        // Cleared so that players.get(0) is the new run's clip player.
        players.clear();
        startQueue(SESSION, clip("Lang", clipUrl("Lang.")));
        runUntil(() -> "playing".equals(BackgroundAudioService.currentState));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The last focus request's listener belongs to the service; calling it directly plays the
        // system's part in taking focus away and returning it.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals("paused", BackgroundAudioService.currentState);
        assertFalse(players.get(0).isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(players.get(0).isPlaying());
    }

    @Test
    public void controlsPlaybackByMediaButtonsThroughSession() throws Exception {
        // Maps each service action to the media key whose press should trigger it through the
        // session.
        Map<String, Integer> keys = Map.of(BackgroundAudioService.ACTION_PAUSE, KeyEvent.KEYCODE_MEDIA_PAUSE,
                BackgroundAudioService.ACTION_RESUME, KeyEvent.KEYCODE_MEDIA_PLAY,
                BackgroundAudioService.ACTION_NEXT, KeyEvent.KEYCODE_MEDIA_NEXT,
                BackgroundAudioService.ACTION_STOP, KeyEvent.KEYCODE_MEDIA_STOP);
        checkControls(action -> {
            // What Android's media session service does with a media button: hand it to the session.
            Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keys.get(action)));
            // Calls the framework's hidden MediaSession.dispatchMediaButton by reflection with a
            // system caller, then idles the main looper so the session callback runs before
            // checkControls asserts.
            ReflectionHelpers.callInstanceMethod(session(), "dispatchMediaButton",
                    ClassParameter.from(RemoteUserInfo.class, new RemoteUserInfo("android", 0, 0)),
                    ClassParameter.from(Intent.class, button));
            shadowOf(Looper.getMainLooper()).idle();
        });
    }

    @Test
    public void showsWhatPlaysInNotificationSessionAndBroadcast() throws Exception {
        // A 60-second clip keeps the first item playing while the notification is inspected.
        clipMs = 60000;
        startQueue(SESSION, clip("Erster Clip", clipUrl("Eins.")).put("subtitle", "Kapitel eins"), speak("Zwei."));
        // 2001 is the foreground notification id; notification() looks up the same id.
        assertEquals(2001, shadowOf(service).getLastForegroundNotificationId());
        runUntil(() -> "playing".equals(BackgroundAudioService.currentState));

        Notification shown = notification();
        // The title carries the position suffix "(index/total)".
        assertEquals("Erster Clip (1/2)", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Kapitel eins", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Action titles are joined by spaces; after toggling, the first action switches from pause
        // to resume.
        assertEquals("Pause Nächster Stopp", actions(shown));
        // Tapping the notification opens MainActivity; building that activity from the saved
        // intent checks that it launches with the app name as its title.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(app.getString(R.string.app_name),
                Robolectric.buildActivity(MainActivity.class, tap).setup().get().getTitle().toString());
        assertEquals(PlaybackState.STATE_PLAYING, playbackState());
        Intent state = last(broadcasts(BackgroundAudioService.BROADCAST_STATE));
        assertEquals("playing Erster Clip Kapitel eins 1 2", state.getStringExtra("state") + " "
                + state.getStringExtra("title") + " " + state.getStringExtra("subtitle") + " "
                + state.getIntExtra("index", 0) + " " + state.getIntExtra("total", 0));

        // Toggling while playing pauses; the notification and the session state are checked only
        // after the looper has run the update.
        send(BackgroundAudioService.ACTION_TOGGLE_PLAY_PAUSE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Weiter Nächster Stopp", actions(notification()));
        assertEquals(PlaybackState.STATE_PAUSED, playbackState());
        send(BackgroundAudioService.ACTION_STOP);
    }

    // ---------- branches ----------

    @Test
    public void skipsUnknownAndEmptyQueueItems() throws Exception {
        // An unknown type, an object with no type and an audio_url item with no url are each
        // skipped, yet all count toward total, so the speak item is 4/4.
        startQueue(SESSION, new JSONObject().put("type", "video"), new JSONObject(),
                new JSONObject().put("type", "audio_url"), speak("Ende."));
        runToEnd();
        assertEquals(Arrays.asList("Ende."), spoken());
        assertTrue(played.isEmpty());
        // A speak item without a title is broadcast with the title BMMQ Read.
        assertTrue(states().contains("speaking 4/4 BMMQ Read"));
    }

    @Test
    public void planDayWithoutAutoCompleteIsNotMarked() throws Exception {
        // With autoComplete false the day still plays and doneText is spoken, but neither a server
        // call nor a completion broadcast follows.
        startQueue(SESSION, planDay("wege", 1).put("autoComplete", false).put("doneText", "Geschafft."));
        runToEnd();
        assertPlayed("marathon_day.mp3");
        assertEquals(Arrays.asList("Geschafft."), spoken());
        assertTrue(serverLines.isEmpty());
        assertTrue(broadcasts(BackgroundAudioService.BROADCAST_PLAN_COMPLETED).isEmpty());
    }

    @Test
    public void redirectsAreFollowedAndCookieStaysOnItsHost() throws Exception {
        List<String> cookies = new CopyOnWriteArrayList<>();
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int port = other.getAddress().getPort();
        other.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/file")) {
                cookies.add(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
                exchange.sendResponseHeaders(200, 2000);
                exchange.getResponseBody().write(new byte[2000]);
            } else {
                String host = path.equals("/same") ? "127.0.0.1" : "localhost";
                exchange.getResponseHeaders().add("Location", "http://" + host + ":" + port + "/file");
                exchange.sendResponseHeaders(302, -1);
            }
            exchange.close();
        });
        other.start();
        try {
            for (String path : Arrays.asList("/same", "/away")) {
                start(action(BackgroundAudioService.ACTION_PLAY_URL)
                        .putExtra("url", "http://127.0.0.1:" + port + path).putExtra("cookies", SESSION));
                runToEnd();
            }
        } finally {
            other.stop(0);
        }
        assertEquals(Arrays.asList(SESSION, "null"), cookies);
        assertEquals(2, played.size());
    }

    // ---------- host ----------

    private void checkControls(Consumer<String> send) throws Exception {
        // 60-second clips keep the first item playing through the pause and resume checks.
        clipMs = 60000;
        // The trailing speak item is never reached, because stop arrives while the second clip
        // plays.
        startQueue(SESSION, clip("Eins", clipUrl("Eins.")), clip("Zwei", clipUrl("Zwei.")), speak("Nie gesprochen."));
        runUntil(() -> "playing".equals(BackgroundAudioService.currentState));
        MediaPlayer first = players.get(0);
        send.accept(BackgroundAudioService.ACTION_PAUSE);
        assertEquals("paused", BackgroundAudioService.currentState);
        assertFalse(first.isPlaying());
        send.accept(BackgroundAudioService.ACTION_RESUME);
        assertEquals("playing", BackgroundAudioService.currentState);
        assertTrue(first.isPlaying());
        send.accept(BackgroundAudioService.ACTION_NEXT);
        runUntil(() -> players.size() == 2 && "playing".equals(BackgroundAudioService.currentState));
        // currentIndex counts from 1, so after next the second item is index 2.
        assertEquals(2, BackgroundAudioService.currentIndex);
        send.accept(BackgroundAudioService.ACTION_STOP);
        // Stop ends with the service stopping itself, and the wait lasts until Robolectric records
        // that.
        runUntil(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("idle", BackgroundAudioService.currentState);
        assertFalse(players.get(1).isPlaying());
        assertTrue(spoken().isEmpty());
    }

    private Intent action(String action) {
        return new Intent(app, BackgroundAudioService.class).setAction(action);
    }

    /** Sends an intent to the running service, as its notification's buttons and the app do. */
    private void send(String action) {
        // Delivers the intent to the same running instance, unlike start, which builds a new
        // service.
        controller.withIntent(action(action)).startCommand(0, ++startId);
    }

    /** Starts the service anew, as Android does for an intent once the last run has stopped it. */
    private void start(Intent intent) {
        // Destroys the previous service first, so each run gets a new instance and a new
        // TextToSpeech.
        if (controller != null) controller.destroy();
        controller = Robolectric.buildService(BackgroundAudioService.class, intent).create();
        service = controller.get();
        controller.startCommand(0, 1);
        // Delivers onInit(SUCCESS) to the listener of the newest TextToSpeech instance, which is
        // the one the service just created.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    private void startQueue(String cookies, JSONObject... items) {
        // Queue items go as one JSON array string, together with cookies and the base URL the
        // service uses for its server requests.
        start(action(BackgroundAudioService.ACTION_START_QUEUE).putExtra("queue_json", new JSONArray(Arrays.asList(items)).toString())
                .putExtra("cookies", cookies).putExtra("base_url", baseUrl));
    }

    private static JSONObject speak(String text) throws Exception {
        return new JSONObject().put("type", "speak").put("text", text);
    }

    private static JSONObject clip(String title, String url) throws Exception {
        return new JSONObject().put("type", "audio_url").put("url", url).put("title", title);
    }

    private static JSONObject planDay(String planId, int day) throws Exception {
        return new JSONObject().put("type", "plan_day").put("planId", planId).put("day", day);
    }

    /** Asks the stand-in to render a clip, as the app's server would hand out an audio URL. */
    private String clipUrl(String text) throws Exception {
        // POSTs the text and speed as JSON with the session cookie; the reply's first line is JSON
        // whose audio_url is a path, which is appended to baseUrl.
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + "/api/t/read/tts").openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Cookie", SESSION);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(new JSONObject().put("text", text).put("speed", 1.0).toString().getBytes(UTF_8));
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), UTF_8))) {
            return baseUrl + new JSONObject(in.readLine()).getString("audio_url");
        }
    }

    /** Lets the main looper run, as Android's would, while the worker thread works. */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // Allows 30 seconds in total; each round advances the main looper's clock by 50 ms so
        // delayed posts run, then sleeps 10 ms so the background work can progress.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // A final idle runs anything posted after the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runToEnd() throws InterruptedException {
        // Needs both conditions, because an idle broadcast alone does not show that the service
        // has stopped itself.
        runUntil(() -> "idle".equals(BackgroundAudioService.currentState) && shadowOf(service).isStoppedBySelf());
    }

    private List<String> spoken() {
        // Reads only the newest TextToSpeech instance, which belongs to the latest start.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    private void assertPlayed(String... cacheFiles) throws Exception {
        List<DataSource> expected = new ArrayList<>();
        for (String name : cacheFiles) {
            File file = new File(service.getCacheDir(), name);
            // Each cached file must begin with a RIFF header, as a WAV file does; played must then
            // equal exactly these paths, in this order.
            assertEquals("RIFF", new String(Files.readAllBytes(file.toPath()), 0, 4, UTF_8));
            expected.add(DataSource.toDataSource(file.getAbsolutePath()));
        }
        assertEquals(expected, played);
    }

    private List<Intent> broadcasts(String action) {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    /** AUDIO_STATE broadcasts as "state index/total title". */
    private List<String> states() {
        // A missing index or total shows as -1.
        return broadcasts(BackgroundAudioService.BROADCAST_STATE).stream()
                .map(i -> i.getStringExtra("state") + " " + i.getIntExtra("index", -1) + "/"
                        + i.getIntExtra("total", -1) + " " + i.getStringExtra("title"))
                .collect(Collectors.toList());
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(2001);
    }

    private static String actions(Notification notification) {
        return Arrays.stream(notification.actions).map(a -> a.title.toString()).collect(Collectors.joining(" "));
    }

    private MediaSession session() {
        // Reads the session from the service's private field mMediaSession, so that field must
        // keep this name.
        return ReflectionHelpers.getField(service, "mMediaSession");
    }

    /** The playback state that the service last gave its MediaSession. */
    private int playbackState() {
        // Reads the state from the framework MediaSession's private mPlaybackState field.
        return ReflectionHelpers.<PlaybackState>getField(session(), "mPlaybackState").getState();
    }

    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
