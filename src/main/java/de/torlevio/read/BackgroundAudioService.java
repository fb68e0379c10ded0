/*
 * Runs a foreground Android service that plays a queue of items in the background: text spoken by
 * the platform text-to-speech engine, MP3 files played through MediaPlayer, and reading-plan days
 * fetched from a server. Intents to onStartCommand build a JSON queue and pass it to startQueue.
 * startQueue takes the wake, Wi-Fi and audio-focus locks, enters the foreground and starts one
 * worker thread running runQueueLoop. The worker blocks on each item in turn. Pause, resume, skip
 * and stop arrive on other threads from intents, the media session and audio focus, and reach the
 * worker only through volatile flags, latches and a generation counter that retires stale workers.
 * Every state change goes through updateState, which publishes static fields, refreshes the
 * notification and media session, and broadcasts the state.
 */
package de.torlevio.read;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackgroundAudioService extends Service implements TextToSpeech.OnInitListener {

    private static final String TAG = "BMMQ_BgAudioService";
    /**
     * Used both when the channel is created and when each notification is built; the two must
     * match for the notification to land in this channel.
     */
    private static final String CHANNEL_ID = "bmmq_read_playback";
    /**
     * Shared by startForeground and every later notify call, so each update replaces the one
     * foreground notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 2001;

    // Intent actions handled by onStartCommand
    public static final String ACTION_START_QUEUE   = "de.torlevio.read.ACTION_START_QUEUE";
    public static final String ACTION_PLAY_URL      = "de.torlevio.read.ACTION_PLAY_URL";
    public static final String ACTION_SPEAK         = "de.torlevio.read.ACTION_SPEAK";
    public static final String ACTION_PAUSE         = "de.torlevio.read.ACTION_PAUSE";
    public static final String ACTION_RESUME        = "de.torlevio.read.ACTION_RESUME";
    public static final String ACTION_STOP          = "de.torlevio.read.ACTION_STOP";
    public static final String ACTION_NEXT          = "de.torlevio.read.ACTION_NEXT";
    public static final String ACTION_TOGGLE_PLAY_PAUSE = "de.torlevio.read.ACTION_TOGGLE";

    // Broadcast actions sent by the service
    public static final String BROADCAST_PLAN_COMPLETED = "de.torlevio.read.PLAN_COMPLETED";
    /**
     * Sent by updateState on the main thread after each state change, with state, title, subtitle,
     * index and total extras.
     */
    public static final String BROADCAST_STATE = "de.torlevio.read.AUDIO_STATE";

    // Current playback state, readable from outside the service
    public static volatile String currentState = "idle"; // "idle" | "loading" | "speaking" | "playing" | "paused"
    /**
     * These static fields are written by updateState from whatever thread calls it, and are read
     * by the notification builder and by the toggle and focus logic. volatile makes each write
     * visible across threads, but the five fields are not updated as one unit.
     */
    public static volatile String currentTitle = "";
    public static volatile String currentSubtitle = "";
    /**
     * One-based position of the item being handled, set by runQueueLoop; zero before the first
     * item and when idle.
     */
    public static volatile int currentIndex = 0;
    public static volatile int totalItems = 0;

    /**
     * Main-looper handler; updateState posts all notification, media-session and broadcast work
     * through it.
     */
    private Handler mMainHandler;
    private TextToSpeech mTTS;
    /**
     * Set only by onInit on success. While it is false, speakAndWait returns at once, so speak
     * items and spoken notices are passed over.
     */
    private volatile boolean mTtsReady = false;
    /**
     * Monitor on which waitForTtsReady waits and which onInit notifies.
     */
    private final Object mTtsLock = new Object();
    private MediaPlayer mMediaPlayer;
    private MediaSession mMediaSession;
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;
    private AudioManager mAudioManager;
    /**
     * One thread that prepares the next sentence clip while the current one plays; shut down in
     * onDestroy.
     */
    private ExecutorService mPreloadExecutor;

    /**
     * Cleared when the current run is stopped or replaced; every blocking loop checks it so the
     * worker can unwind.
     */
    private volatile boolean mIsRunning = false;
    /**
     * Set by pause and cleared by resume, skip and new queues; worker loops sleep in short steps
     * while it is true.
     */
    private volatile boolean mIsPaused = false;
    /**
     * Cancels only the current item: set by skipToNext and stopCurrentWorkersOnly, cleared by
     * runQueueLoop before each item.
     */
    private volatile boolean mSkipRequested = false;
    /**
     * Incremented by each startQueue and by stopPlaybackAndService. A worker captures the value
     * when it starts and treats any change as an order to stop. Example: queue A runs as
     * generation 3; a new START_QUEUE makes it 4, and A's loop exits at its next check without
     * running its end-of-queue cleanup.
     */
    private volatile long mQueueGeneration = 0L;

    /**
     * Never joined or interrupted; older workers end by noticing the flags and the generation
     * change.
     */
    private Thread mWorkerThread;
    /**
     * Items of the running queue; replaced as a whole by startQueue.
     */
    private JSONArray mQueue = new JSONArray();
    /**
     * Cookie header value for API calls and same-host downloads; kept from the last intent that
     * supplied one.
     */
    private String mCookies = "";
    /**
     * Fallback server root. It is overridden by the base_url extra and, per item, by baseUrl, and
     * it is also put in front of relative redirect locations.
     */
    private String mBaseUrl = "https://audio-plans.example";

    // TTS completion signalling (blocking speak until done)
    private volatile CountDownLatch mTtsLatch = null;
    /**
     * Set by pausePlayback so speakAndWait can tell a stop caused by a pause from a normal finish,
     * and speak the text again after resume.
     */
    private volatile boolean mTtsInterrupted = false;

    /**
     * Sets up shared resources once per service instance. Locks are created here but held only
     * from startQueue until the run ends. TTS initialisation is asynchronous, so the engine may
     * not be ready when the first queue arrives.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mMainHandler = new Handler(Looper.getMainLooper());
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // A single thread means preloads run one after another, never in parallel.
        mPreloadExecutor = Executors.newSingleThreadExecutor();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // A partial wake lock keeps the CPU running with the screen off; acquireLocks takes it
            // with a timeout.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bmmq:ReadAudioWakeLock");
        }
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            // A high-performance Wi-Fi lock keeps the radio active for downloads and streaming
            // during playback.
            mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "bmmq:ReadAudioWifiLock");
        }

        createNotificationChannel();
        initMediaSession();
        initTTS();
    }

    /**
     * Creates the engine with this service as init listener; onInit later marks it ready. The
     * progress listener reads mTtsLatch at callback time and counts down whichever latch is
     * current then.
     */
    private void initTTS() {
        try {
            mTTS = new TextToSpeech(this, this);
            mTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String id) {}
                @Override public void onDone(String id) {
                    // Copied to a local first because another thread may replace the field between
                    // the null check and the call.
                    CountDownLatch latch = mTtsLatch;
                    if (latch != null) latch.countDown();
                }
                @Override public void onError(String id) {
                    CountDownLatch latch = mTtsLatch;
                    if (latch != null) latch.countDown();
                }
            });
        } catch (Exception e) {
            // On failure mTTS may stay null or never become ready, and speakAndWait then returns
            // at once.
            Log.e(TAG, "TTS init failed: " + e.getMessage());
        }
    }

    @Override
    public void onInit(int status) {
        // Tries German first. It falls back to the device locale only when German data is missing
        // or unsupported; any other setLanguage result keeps German.
        if (status == TextToSpeech.SUCCESS) {
            int result = mTTS.setLanguage(Locale.GERMAN);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                mTTS.setLanguage(Locale.getDefault());
            }
            mTtsReady = true;
            // The flag is set before notifyAll, so a waiter that wakes, or one that checks the
            // flag later, sees it as true.
            synchronized (mTtsLock) { mTtsLock.notifyAll(); }
            Log.i(TAG, "Background TTS ready");
        }
    }

    /**
     * Routes headset buttons and system transport controls into the same pause, resume, skip and
     * stop methods that the notification actions reach through onStartCommand.
     */
    private void initMediaSession() {
        mMediaSession = new MediaSession(this, "BMMQReadSession");
        mMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { resumePlayback(); }
            @Override public void onPause() { pausePlayback(); }
            @Override public void onSkipToNext() { skipToNext(); }
            @Override public void onStop() { stopPlaybackAndService(); }
        });
        // The session must be active to receive media buttons; buildNotification also attaches its
        // token to the media style.
        mMediaSession.setActive(true);
    }

    /**
     * On Android O and later the channel is created through reflection: the class, its
     * constructor, setDescription and NotificationManager.createNotificationChannel are all looked
     * up at run time. Low importance lets the notification appear without sound. Any exception is
     * only logged, and the channel is then left uncreated.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Class<?> notificationChannelClass = Class.forName("android.app.NotificationChannel");
                Object channel = notificationChannelClass
                    .getConstructor(String.class, CharSequence.class, int.class)
                    .newInstance(CHANNEL_ID, "BMMQ Read Hintergrund-Audio", NotificationManager.IMPORTANCE_LOW);
                notificationChannelClass.getMethod("setDescription", String.class)
                    .invoke(channel, "Steuerung für Lesepläne und Vorlesemodus im Hintergrund");
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nm.getClass().getMethod("createNotificationChannel", notificationChannelClass).invoke(nm, channel);
            } catch (Exception e) {
                Log.w(TAG, "NotificationChannel reflection failed: " + e.getMessage());
            }
        }
    }

    /**
     * Dispatches on the intent action. The three start actions each build a JSON queue and replace
     * any running one through startQueue; the control actions act on the current run. Null intents
     * or actions are ignored, and START_NOT_STICKY means the system does not recreate the service
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) return START_NOT_STICKY;
        String action = intent.getAction();
        Log.i(TAG, "onStartCommand: " + action);

        if (ACTION_START_QUEUE.equals(action)) {
            String queueJson = intent.getStringExtra("queue_json");
            String cookies = intent.getStringExtra("cookies");
            String baseUrl = intent.getStringExtra("base_url");
            // A missing extra keeps the previous cookies instead of clearing them.
            if (cookies != null) mCookies = cookies;
            if (baseUrl != null && !baseUrl.isEmpty()) mBaseUrl = baseUrl;
            try {
                // A missing queue_json becomes an empty queue, which still enters the foreground
                // and then ends at once. Malformed JSON is only logged and leaves any current run
                // untouched.
                JSONArray queue = new JSONArray(queueJson == null ? "[]" : queueJson);
                startQueue(queue);
            } catch (Exception e) {
                Log.e(TAG, "Invalid queue JSON: " + e.getMessage());
            }
        } else if (ACTION_PLAY_URL.equals(action)) {
            String url = intent.getStringExtra("url");
            String title = intent.getStringExtra("title");
            String subtitle = intent.getStringExtra("subtitle");
            String cookies = intent.getStringExtra("cookies");
            if (cookies != null) mCookies = cookies;
            try {
                // Wraps one URL as a single audio_url item so it goes through the same worker
                // path. With a null url, org.json's put leaves the key out, and the worker later
                // passes the item over as empty.
                JSONArray queue = new JSONArray();
                JSONObject item = new JSONObject();
                item.put("type", "audio_url");
                item.put("url", url);
                item.put("title", title == null ? "BMMQ Read Audio" : title);
                item.put("subtitle", subtitle == null ? "Hintergrund-Wiedergabe" : subtitle);
                queue.put(item);
                startQueue(queue);
            } catch (Exception ignored) {}
        } else if (ACTION_SPEAK.equals(action)) {
            String text = intent.getStringExtra("text");
            String title = intent.getStringExtra("title");
            // Speech rate is 1.05 when the extra is absent.
            float rate = intent.getFloatExtra("rate", 1.05f);
            try {
                JSONArray queue = new JSONArray();
                JSONObject item = new JSONObject();
                item.put("type", "speak");
                item.put("text", text == null ? "" : text);
                item.put("title", title == null ? "BMMQ Read Ansage" : title);
                item.put("subtitle", "Vorlese-Assistent");
                item.put("rate", rate);
                queue.put(item);
                startQueue(queue);
            } catch (Exception ignored) {}
        } else if (ACTION_PAUSE.equals(action)) {
            pausePlayback();
        } else if (ACTION_RESUME.equals(action)) {
            resumePlayback();
        } else if (ACTION_TOGGLE_PLAY_PAUSE.equals(action)) {
            // Decided from the published state: only "paused" resumes, so every other state,
            // including idle and loading, pauses.
            if ("paused".equals(currentState)) resumePlayback();
            else pausePlayback();
        } else if (ACTION_NEXT.equals(action)) {
            skipToNext();
        } else if (ACTION_STOP.equals(action)) {
            stopPlaybackAndService();
        }
        return START_NOT_STICKY;
    }

    /** Acquire wake lock, Wi-Fi lock and audio focus for the playback run. */
    private void acquireLocks() {
        try {
            // Taken only if not already held, so repeated startQueue calls do not stack
            // acquisitions; the four-hour timeout releases it even if a run never ends.
            if (mWakeLock != null && !mWakeLock.isHeld()) {
                mWakeLock.acquire(4 * 60 * 60 * 1000L); // up to 4 h
            }
            if (mWifiLock != null && !mWifiLock.isHeld()) mWifiLock.acquire();
            if (mAudioManager != null) {
                // Focus is requested on every run, keyed by mAudioFocusListener, which
                // releaseLocks later abandons; the grant result is not checked.
                mAudioManager.requestAudioFocus(mAudioFocusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Exception e) {
            Log.w(TAG, "acquireLocks error: " + e.getMessage());
        }
    }

    /**
     * Reverses acquireLocks. Each lock is released only if held, so a second call, as when stop is
     * followed by onDestroy, does not under-release.
     */
    private void releaseLocks() {
        try {
            if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
            if (mWifiLock != null && mWifiLock.isHeld()) mWifiLock.release();
            if (mAudioManager != null) mAudioManager.abandonAudioFocus(mAudioFocusListener);
        } catch (Exception ignored) {}
    }

    /**
     * On permanent or transient loss it pauses only when the state is "playing", so speaking and
     * loading go on. On regaining focus it resumes only a paused run.
     */
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusListener = focusChange -> {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if ("playing".equals(currentState)) pausePlayback();
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if ("paused".equals(currentState)) resumePlayback();
        }
    };

    /**
     * Order matters. Old workers are told to stop before the generation increments and the flags
     * are reset, and locks, state and foreground are set up before the new worker starts. Example:
     * with three items, totalItems is 3 and the notification reads "BMMQ Read (0/3)" until the
     * worker reaches item one.
     */
    private void startQueue(JSONArray queue) {
        stopCurrentWorkersOnly();
        long gen = ++mQueueGeneration;
        mQueue = queue;
        // Set true again after stopCurrentWorkersOnly cleared it; the old worker stays stopped
        // only because its generation no longer matches.
        mIsRunning = true;
        mIsPaused = false;
        mSkipRequested = false;
        totalItems = queue.length();
        currentIndex = 0;

        acquireLocks();
        updateState("loading", "BMMQ Read", "Lesepläne werden gestartet...", 0, totalItems);
        // Called for every new queue with the same id, so the foreground notification is replaced,
        // not duplicated.
        startForeground(NOTIFICATION_ID, buildNotification());

        // gen is captured by value, so the thread keeps its own generation while the field moves
        // on.
        mWorkerThread = new Thread(() -> runQueueLoop(gen));
        mWorkerThread.start();
    }

    /**
     * Interrupts the current item without touching locks, foreground state or the generation. It
     * clears running, raises skip, stops speech, releases a waiting speakAndWait and tears down
     * the player. Callers decide whether to start a new run or shut down.
     */
    private void stopCurrentWorkersOnly() {
        mIsRunning = false;
        mIsPaused = false;
        mSkipRequested = true;
        if (mTTS != null) {
            try { mTTS.stop(); } catch (Exception ignored) {}
        }
        CountDownLatch latch = mTtsLatch;
        if (latch != null) latch.countDown();
        releaseMediaPlayer();
    }

    /**
     * Worker body: waits up to 4 s for TTS, then handles items in order, each blocking until done.
     * Items without a type count as speak; null items and unknown types are passed over. A
     * plan_day result of false ends the whole queue. End cleanup runs only if no newer queue or
     * stop has changed the generation, so an outdated worker does not tear down a newer run's
     * locks or foreground.
     */
    private void runQueueLoop(long gen) {
        // Goes on after the timeout even if TTS is still not ready; speak items then produce no
        // sound.
        waitForTtsReady(4000);
        for (int i = 0; i < mQueue.length(); i++) {
            if (!mIsRunning || mQueueGeneration != gen) break;
            currentIndex = i + 1;
            // Clears a skip aimed at the previous item so that it does not carry over to this one.
            mSkipRequested = false;
            JSONObject item = mQueue.optJSONObject(i);
            if (item == null) continue;
            String itemType = item.optString("type", "speak");
            String itemTitle = item.optString("title", "BMMQ Read");
            String itemSubtitle = item.optString("subtitle", "");

            if ("speak".equals(itemType)) {
                String text = item.optString("text", "");
                // The rate is stored as a JSON number and read back as a double; 1.05 when absent.
                float rate = (float) item.optDouble("rate", 1.05);
                updateState("speaking", itemTitle, itemSubtitle, currentIndex, totalItems);
                speakAndWait(text, rate, gen);
            } else if ("plan_day".equals(itemType)) {
                boolean ok = processPlanDayItem(item, gen);
                if (!ok) break;
            } else if ("audio_url".equals(itemType)) {
                String url = item.optString("url", "");
                if (url.isEmpty()) continue;
                updateState("loading", itemTitle, itemSubtitle, currentIndex, totalItems);
                // All single audio_url items share this one cache file, overwritten on each
                // download.
                File cache = new File(getCacheDir(), "marathon_single.mp3");
                int code = downloadToFile(url, cache, itemTitle, itemSubtitle, gen);
                // Plays only a 200 download larger than 500 bytes; other codes, aborted downloads
                // and smaller files all skip the item without a message.
                if (code == 200 && cache.exists() && cache.length() > 500) {
                    playLocalFileAndWait(cache, itemTitle, itemSubtitle, gen);
                }
            }
        }
        if (mQueueGeneration == gen) {
            updateState("idle", "BMMQ Read", "Wiedergabe beendet", 0, 0);
            releaseLocks();
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Returns true to continue the queue, false if halted due to auth/critical error.
     */
    private boolean processPlanDayItem(JSONObject item, long gen) {
        // Every field is optional with a default; baseUrl per item overrides the service-wide
        // value.
        String planId = item.optString("planId", "");
        String planTitle = item.optString("planTitle", "Leseplan");
        int day = item.optInt("day", 1);
        String portionLabel = item.optString("portionLabel", "");
        String voice = item.optString("voice", "gemini_storyteller");
        double speed = item.optDouble("speed", 1.0);
        String baseUrl = item.optString("baseUrl", mBaseUrl);
        boolean autoComplete = item.optBoolean("autoComplete", true);
        String announceText = item.optString("announceText", "");
        String completedText = item.optString("doneText", "");
        float rate = (float) item.optDouble("speechRate", 1.05);

        // Example: day 3 with portionLabel "Psalm 1" gives "Tag 3 • Psalm 1"; with no label it is
        // just "Tag 3".
        String dayLabel = "Tag " + day + (portionLabel.isEmpty() ? "" : " • " + portionLabel);
        updateState("speaking", planTitle, dayLabel, currentIndex, totalItems);

        // The announcement plays before any network work. After it, a skip or stop returns true,
        // so the queue moves on or ends normally.
        if (!announceText.isEmpty() && mIsRunning && !mSkipRequested && mQueueGeneration == gen) {
            speakAndWait(announceText, rate, gen);
        }
        if (!mIsRunning || mSkipRequested || mQueueGeneration != gen) return true;

        updateState("loading", planTitle, "Prüfe Audio für " + dayLabel + "...", currentIndex, totalItems);

        // ---- Try full-day MP3 first (audio_info with retry) ----
        String audioUrl = null;
        boolean authFailed = false;
        try {
            // planId and voice are URL-encoded; speed is appended as Java's double text, so 1.0
            // becomes "&speed=1.0".
            String infoUrl = baseUrl + "/api/t/read/plans/"
                + URLEncoder.encode(planId, "UTF-8") + "/day/" + day
                + "/audio_info?voice=" + URLEncoder.encode(voice, "UTF-8") + "&speed=" + speed;
            // Two attempts, 1.2 s apart, so a day not ready at the first check gets a second look.
            // Ready means ready:true or status "ready" together with a non-empty audio_url.
            // Relative URLs get baseUrl in front, so "/media/d3.mp3" becomes baseUrl +
            // "/media/d3.mp3".
            for (int attempt = 0; attempt < 2; attempt++) {
                if (!mIsRunning || mSkipRequested || mQueueGeneration != gen) return true;
                HttpResult r = httpGet(infoUrl);
                // 401 or 403 stops retrying, and the queue then halts after a spoken notice.
                if (r.statusCode == 401 || r.statusCode == 403) { authFailed = true; break; }
                if (r.json != null && (r.json.optBoolean("ready", false)
                        || "ready".equals(r.json.optString("status")))) {
                    String u = r.json.optString("audio_url", "");
                    if (!u.isEmpty()) {
                        if (!u.startsWith("http")) u = baseUrl + u;
                        audioUrl = u;
                        break;
                    }
                }
                if (attempt == 0) sleepInterruptible(1200, gen);
            }
        } catch (Exception e) {
            // Network and JSON errors end the check with no URL, so control falls through to
            // sentence streaming.
            Log.w(TAG, "audio_info check error: " + e.getMessage());
        }

        if (authFailed) {
            speakAndWait("Deine Anmeldung ist abgelaufen. Bitte melde dich in der App neu an.", rate, gen);
            return false;
        }
        if (!mIsRunning || mSkipRequested || mQueueGeneration != gen) return true;

        // Becomes true only when MediaPlayer reached completion; it decides both the fallback and
        // whether the day is marked complete.
        boolean dayPlayed = false;
        if (audioUrl != null) {
            File cache = new File(getCacheDir(), "marathon_day.mp3");
            updateState("loading", planTitle, "Lade Audio für " + dayLabel + "...", currentIndex, totalItems);
            int code = downloadToFile(audioUrl, cache, planTitle, dayLabel, gen);
            if (code == 401 || code == 403) {
                speakAndWait("Deine Anmeldung ist abgelaufen. Bitte melde dich in der App neu an.", rate, gen);
                return false;
            }
            // A 200 file of 1000 bytes or less counts as failed and drops to the sentence stream,
            // as do other codes. A -1 from a skip mid-download also lands here, and the flag
            // checks below then pass the day over.
            if (code == 200 && cache.exists() && cache.length() > 1000) {
                dayPlayed = playLocalFileAndWait(cache, planTitle, dayLabel, gen);
            } else {
                Log.w(TAG, "Full day MP3 download failed (code=" + code + "), falling back to sentence stream");
            }
        }
        // Fallback path of sentence-by-sentence playback. -401 halts the queue and 1 counts as
        // played. 0 while the run is still active brings a spoken apology before moving on, while
        // 0 caused by skip or stop moves on silently.
        if (!dayPlayed && mIsRunning && !mSkipRequested && mQueueGeneration == gen) {
            int streamCode = streamPlanDaySentences(baseUrl, planId, planTitle, day, dayLabel,
                    voice, speed, rate, gen);
            if (streamCode == -401) {
                speakAndWait("Deine Anmeldung ist abgelaufen. Bitte melde dich in der App neu an.", rate, gen);
                return false;
            }
            dayPlayed = (streamCode == 1);
            if (!dayPlayed && mIsRunning && !mSkipRequested && mQueueGeneration == gen) {
                speakAndWait("Entschuldigung, der Abschnitt " + planTitle + " Tag " + day
                        + " konnte leider nicht geladen werden.", rate, gen);
                return true;
            }
        }

        // Completion is posted only when the day played to its end and was not skipped or stopped;
        // the done text is then spoken if given.
        if (dayPlayed && mIsRunning && !mSkipRequested && mQueueGeneration == gen) {
            if (autoComplete) {
                markDayCompletedOnServer(baseUrl, planId, day);
            }
            if (!completedText.isEmpty()) {
                updateState("speaking", planTitle, "Abgeschlossen", currentIndex, totalItems);
                speakAndWait(completedText, rate, gen);
            }
        }
        return true;
    }

    /**
     * Streams all sentences for one plan-day with cached TTS playback and background
     * preloading of the next sentence.
     * Returns: 1 = success, 0 = error/abort, -401 = auth expired.
     */
    private int streamPlanDaySentences(String baseUrl, String planId, String planTitle, int day,
                                        String dayLabel, String voice, double speed, float rate,
                                        long gen) {
        // Fetches the sentence list, then for each sentence gets a server-made clip and plays it,
        // falling back to local TTS when no clip can be used. The clip for sentence i+1 is
        // prepared on mPreloadExecutor while sentence i plays.
        try {
            String sUrl = baseUrl + "/api/t/read/plans/"
                + URLEncoder.encode(planId, "UTF-8") + "/day/" + day + "/sentences";
            HttpResult r = httpGet(sUrl);
            if (r.statusCode == 401 || r.statusCode == 403) return -401;
            if (r.statusCode != 200 || r.json == null) return 0;
            JSONArray items = r.json.optJSONArray("items");
            if (items == null || items.length() == 0) return 0;

            // Two slots let the clip being played and the clip being preloaded use different
            // files. Example: sentence 0 plays marathon_s0.mp3 while sentence 1 loads into
            // marathon_s1.mp3; sentence 1 then plays s1 while sentence 2 loads into s0.
            int numSlots = 2;
            Future<File> preloadFuture = null;
            int total = items.length();
            for (int i = 0; i < total; i++) {
                if (!mIsRunning || mSkipRequested || mQueueGeneration != gen) return 0;
                // Pause is honoured between sentences by polling every 250 ms; within a sentence
                // the MediaPlayer itself is paused.
                while (mIsPaused && mIsRunning && !mSkipRequested && mQueueGeneration == gen) {
                    sleepInterruptible(250, gen);
                }
                if (!mIsRunning || mSkipRequested || mQueueGeneration != gen) return 0;

                JSONObject sentence = items.optJSONObject(i);
                if (sentence == null) continue;
                String text = sentence.optString("text", "").trim();
                if (text.isEmpty()) continue;

                String audioSlot = "marathon_s" + (i % numSlots) + ".mp3";
                String preloadSlot = "marathon_s" + ((i + 1) % numSlots) + ".mp3";

                updateState("playing", planTitle, dayLabel + " • Satz " + (i + 1) + "/" + total,
                        currentIndex, totalItems);

                File sentenceFile = null;
                // A pending future holds the clip for this index, because it was submitted for i+1
                // in the previous pass; get blocks until it finishes. A failed get leaves the file
                // null, and the sentence is then read by TTS.
                if (preloadFuture != null) {
                    try { sentenceFile = preloadFuture.get(); } catch (Exception ignored) {}
                    preloadFuture = null;
                } else {
                    sentenceFile = prepareSentenceClip(baseUrl, text, voice, speed, audioSlot, gen);
                }

                // Kick off preloading of next sentence in background while this one plays.
                final int preloadIndex = i + 1;
                // Submitted before this clip plays so the network work overlaps playback. For an
                // empty or null next sentence nothing is submitted, and the following non-empty
                // sentence is prepared synchronously.
                if (preloadIndex < total && mPreloadExecutor != null) {
                    JSONObject nextSentence = items.optJSONObject(preloadIndex);
                    String nextText = nextSentence != null ? nextSentence.optString("text", "").trim() : "";
                    if (!nextText.isEmpty()) {
                        preloadFuture = mPreloadExecutor.submit(
                            () -> prepareSentenceClip(baseUrl, nextText, voice, speed, preloadSlot, gen)
                        );
                    }
                }

                // The auth marker is a File object returned by prepareSentenceClip; only its name
                // is compared, and no such file is created.
                if (sentenceFile != null && "AUTH_401_MARKER".equals(sentenceFile.getName())) {
                    return -401;
                }
                // A missing clip, or one of 300 bytes or less, is read with local TTS. A clip
                // whose playback does not complete is also re-read by TTS, unless skip or stop
                // caused the early end.
                if (sentenceFile != null && sentenceFile.exists() && sentenceFile.length() > 300) {
                    if (!playLocalFileAndWait(sentenceFile, planTitle, dayLabel + " • Satz " + (i + 1) + "/" + total, gen)) {
                        if (mIsRunning && !mSkipRequested && mQueueGeneration == gen) {
                            speakAndWait(text, rate, gen); // fallback
                        }
                    }
                } else {
                    speakAndWait(text, rate, gen); // fallback
                }
            }
            // Reaching the end still reports 0 if a skip or stop came during the last sentence.
            return mIsRunning && !mSkipRequested && mQueueGeneration == gen ? 1 : 0;
        } catch (Exception e) {
            Log.e(TAG, "streamPlanDaySentences error: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Generates one sentence clip via /api/t/read/tts and downloads it to a cache file.
     * Returns the File on success, or a marker file (AUTH_401_MARKER) on auth failure, or null on error.
     */
    private File prepareSentenceClip(String baseUrl, String text, String voice, double speed,
                                      String fileName, long gen) {
        // POSTs text, voice and speed to the TTS endpoint; on success with an audio_url, the clip
        // is downloaded into the given slot file. The download runs without a title, so it
        // publishes no progress state. Any other status, a missing field, or a download of 300
        // bytes or less returns null.
        try {
            String ttsUrl = baseUrl + "/api/t/read/tts";
            JSONObject payload = new JSONObject();
            payload.put("text", text);
            payload.put("voice", voice == null ? "gemini_storyteller" : voice);
            payload.put("speed", speed);
            HttpResult ttsRes = httpPostJson(ttsUrl, payload);
            if (ttsRes.statusCode == 401 || ttsRes.statusCode == 403) {
                return new File(getCacheDir(), "AUTH_401_MARKER");
            }
            if (ttsRes.json != null && ttsRes.json.optBoolean("success", false)) {
                String aUrl = ttsRes.json.optString("audio_url", "");
                if (!aUrl.isEmpty()) {
                    if (!aUrl.startsWith("http")) aUrl = baseUrl + aUrl;
                    File clip = new File(getCacheDir(), fileName);
                    int dl = downloadToFile(aUrl, clip, null, null, gen);
                    if (dl == 200 && clip.exists() && clip.length() > 300) return clip;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "prepareSentenceClip error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Double-checked: the unlocked read skips the monitor once ready, and the locked re-check
     * avoids missing a notifyAll that fired between the read and the wait. It waits at most maxMs
     * once; an early wake-up simply returns.
     */
    private void waitForTtsReady(long maxMs) {
        if (mTtsReady) return;
        synchronized (mTtsLock) {
            if (mTtsReady) return;
            try { mTtsLock.wait(maxMs); } catch (InterruptedException ignored) {}
        }
    }

    /** Blocking TTS speak; returns when the utterance finishes, times out or is skipped. */
    private void speakAndWait(String text, float rate, long gen) {
        // Empty text and an unready engine return at once, so callers cannot tell a skipped
        // utterance from a spoken one.
        if (text == null || text.trim().isEmpty()) return;
        if (!mTtsReady || mTTS == null) return;

        while (mIsPaused && mIsRunning && !mSkipRequested && mQueueGeneration == gen) {
            sleepInterruptible(300, gen);
        }
        if (!mIsRunning || mSkipRequested || mQueueGeneration != gen) return;

        mTtsLatch = new CountDownLatch(1);
        mTtsInterrupted = false;
        // Upper bound on waiting for one utterance: 120 ms per character, clamped to 10 to 90 s.
        // Example: 50 characters give 6000, raised to 10000; 500 give 60000; 1000 give 120000,
        // capped at 90000. After the deadline the method returns even if speech is still sounding.
        long dynamicMaxMs = Math.max(10000L, Math.min(90000L, text.length() * 120L));
        long deadline = System.currentTimeMillis() + dynamicMaxMs;

        try {
            // Rates of 0.3 or less are replaced by the normal 1.0.
            mTTS.setSpeechRate(rate > 0.3f ? rate : 1.0f);
            Bundle params = new Bundle();
            params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
            String uttId = "BMMQ_BG_" + System.currentTimeMillis();
            // QUEUE_FLUSH drops any speech still queued, so only this text is spoken. The
            // clock-based id only keeps ids distinct; the listener ignores it.
            mTTS.speak(text, TextToSpeech.QUEUE_FLUSH, params, uttId);

            while (mIsRunning && !mSkipRequested && mQueueGeneration == gen &&
                    System.currentTimeMillis() < deadline) {
                // After a pause, the recursive call waits in its own pause loop, then speaks the
                // whole text from the start with a fresh latch and deadline.
                if (mTtsInterrupted) {
                    // Paused mid-utterance: wait for resume, then read the text again.
                    speakAndWait(text, rate, gen);
                    break;
                }
                // A latch release caused by a pause-time stop is ignored, so the next pass
                // re-speaks the text instead of treating it as finished.
                if (mTtsLatch.await(400, TimeUnit.MILLISECONDS) && !mTtsInterrupted) break;
            }
        } catch (Exception e) {
            Log.e(TAG, "speakAndWait error: " + e.getMessage());
        } finally {
            // On skip, the engine is stopped so the utterance does not keep sounding after the
            // worker moves on.
            if (mSkipRequested && mTTS != null) {
                try { mTTS.stop(); } catch (Exception ignored) {}
            }
        }
    }

    /** Download a URL to a local file, honoring skip/generation. Returns HTTP status (-1 aborted, -2 redirects, -3 error). */
    private int downloadToFile(String url, File dest, String title, String subtitle, long gen) {
        // Follows redirects by hand so the Cookie header can be limited against the first URL. At
        // most four requests are made; a redirect answer to the fourth ends the loop with -2. Data
        // goes to dest.tmp, and dest is replaced only after the whole body has been written.
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            String currentUrl = url;
            URL originUrl = new URL(url);
            int redirectCount = 0;
            while (redirectCount < 4) {
                URL urlObj = new URL(currentUrl);
                conn = (HttpURLConnection) urlObj.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "BMMQ-Read-Android-Native/2.1");
                // Each hop is compared with the original URL, not with the previous hop.
                if (mCookies != null && !mCookies.isEmpty() && isSameHost(originUrl, urlObj)) {
                    conn.setRequestProperty("Cookie", mCookies);
                }
                int code = conn.getResponseCode();
                if (code == 302 || code == 301 || code == 303 || code == 307 || code == 308) {
                    currentUrl = conn.getHeaderField("Location");
                    conn.disconnect();
                    conn = null;
                    if (currentUrl == null || currentUrl.isEmpty()) return code;
                    // Relative locations are resolved against mBaseUrl rather than against the
                    // current URL.
                    if (!currentUrl.startsWith("http")) currentUrl = mBaseUrl + currentUrl;
                    redirectCount++;
                    continue;
                }
                // Any other final status, such as 404, is returned unchanged; callers give 401 and
                // 403 their own handling.
                if (code != 200) {
                    conn.disconnect();
                    conn = null;
                    return code;
                }
                // Download to a temp file first
                File tmpFile = new File(dest.getAbsolutePath() + ".tmp");
                long downloaded = 0L;
                long lastUpdate = 0;
                in = new BufferedInputStream(conn.getInputStream(), 16384);
                out = new FileOutputStream(tmpFile);
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) != -1) {
                    // Checked once per 16 KB buffer, so a skip or stop aborts after at most one
                    // more read; the partial temp file is deleted and -1 returned.
                    if (!mIsRunning || mSkipRequested || mQueueGeneration != gen) {
                        out.close(); in.close(); conn.disconnect(); conn = null;
                        tmpFile.delete();
                        return -1;
                    }
                    out.write(buf, 0, n);
                    downloaded += n;
                    long now = System.currentTimeMillis();
                    // Progress is published at most every 600 ms and only when a title is given.
                    // Example: 3,670,016 bytes is 3.5 MiB and shows as "3,5 MB", since the German
                    // locale uses a decimal comma.
                    if (title != null && now - lastUpdate > 600) {
                        lastUpdate = now;
                        String mb = String.format(Locale.GERMAN, "%.1f MB", downloaded / (1024.0 * 1024.0));
                        updateState("loading", title, (subtitle != null ? subtitle + " • " : "") + "Lade (" + mb + ")..." , currentIndex, totalItems);
                    }
                }
                out.flush();
                out.close();
                in.close();
                conn.disconnect();
                conn = null;
                // The old file is deleted first because File.renameTo is not guaranteed to
                // overwrite an existing target.
                if (dest.exists()) dest.delete();
                tmpFile.renameTo(dest);
                return 200;
            }
            return -2;
        } catch (Exception e) {
            // Errors in URL parsing, connecting or I/O close whatever is open and return -3.
            Log.e(TAG, "downloadToFile error (" + url + "): " + e.getMessage());
            if (out != null) { try { out.close(); } catch (Exception ignored) {} }
            if (in != null) { try { in.close(); } catch (Exception ignored) {} }
            if (conn != null) { try { conn.disconnect(); } catch (Exception ignored) {} }
            return -3;
        }
    }

    /** True if the target has the same host and port as the origin and does not leave https. */
    private static boolean isSameHost(URL origin, URL target) {
        // An https origin never passes cookies to a non-https target.
        if ("https".equalsIgnoreCase(origin.getProtocol()) && !"https".equalsIgnoreCase(target.getProtocol())) {
            return false;
        }
        int originPort = origin.getPort() == -1 ? origin.getDefaultPort() : origin.getPort();
        int targetPort = target.getPort() == -1 ? target.getDefaultPort() : target.getPort();
        return origin.getHost() != null && origin.getHost().equalsIgnoreCase(target.getHost())
            && (originPort == targetPort || !origin.getProtocol().equalsIgnoreCase(target.getProtocol()));
    }

    /** Play a local file with MediaPlayer and block until playback finished or aborted. */
    private boolean playLocalFileAndWait(File file, String title, String subtitle, long gen) {
        // Returns true only when the completion listener fired. Errors, skips, stops and prepare
        // failures all return false, and callers use that to choose a fallback.
        CountDownLatch finishedLatch = new CountDownLatch(1);
        // A one-element array lets the listener lambda set a result that the method reads
        // afterwards.
        final boolean[] completedOk = {false};
        // Releasing any previous player first keeps a single MediaPlayer alive, because pause,
        // resume and skip act on whichever player the field holds.
        releaseMediaPlayer();
        try {
            mMediaPlayer = new MediaPlayer();
            // The player holds its own partial wake lock while playing.
            mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mMediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            } else {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            mMediaPlayer.setDataSource(file.getAbsolutePath());
            mMediaPlayer.setOnCompletionListener(mp -> { completedOk[0] = true; finishedLatch.countDown(); });
            mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.e(TAG, "MediaPlayer local error: what=" + what + " extra=" + extra);
                finishedLatch.countDown();
                return true;
            });
            // prepare runs synchronously on the worker thread; the check after it catches a skip
            // or stop that came during preparation.
            mMediaPlayer.prepare();
            if (!mIsRunning || mSkipRequested || mQueueGeneration != gen) {
                releaseMediaPlayer();
                return false;
            }
            updateState("playing", title, subtitle, currentIndex, totalItems);
            mMediaPlayer.start();
            // Polls every 400 ms, so skip and stop end the wait through the flags even when no
            // listener fires. While paused, the player holds its position and this loop keeps
            // waiting.
            while (mIsRunning && !mSkipRequested && mQueueGeneration == gen) {
                if (finishedLatch.await(400, TimeUnit.MILLISECONDS)) break;
            }
        } catch (Exception e) {
            Log.e(TAG, "playLocalFileAndWait error: " + e.getMessage());
        } finally {
            // Released only if the generation is unchanged; otherwise mMediaPlayer may already
            // belong to a newer run.
            if (mQueueGeneration == gen) releaseMediaPlayer();
        }
        return completedOk[0];
    }

    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            try {
                if (mMediaPlayer.isPlaying()) mMediaPlayer.stop();
                mMediaPlayer.release();
            } catch (Exception ignored) {}
            mMediaPlayer = null;
        }
    }

    /**
     * Pauses whichever output is active. MediaPlayer keeps its position, while TTS is stopped and
     * marked interrupted so speakAndWait repeats the utterance from its start on resume. The
     * worker's own loops then wait on mIsPaused.
     */
    private void pausePlayback() {
        mIsPaused = true;
        if (mMediaPlayer != null) {
            try { if (mMediaPlayer.isPlaying()) mMediaPlayer.pause(); } catch (Exception ignored) {}
        }
        if (mTTS != null) {
            // Set before stop so the worker, when it sees the latch released or polls, knows this
            // stop came from a pause.
            mTtsInterrupted = true;
            try { mTTS.stop(); } catch (Exception ignored) {}
        }
        updateState("paused", currentTitle, currentSubtitle, currentIndex, totalItems);
    }

    /**
     * With a player present, it restarts the player and shows "playing". With no player, only a
     * paused state changes, to "speaking"; the worker notices the cleared flag and speaks again.
     */
    private void resumePlayback() {
        mIsPaused = false;
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.start();
                updateState("playing", currentTitle, currentSubtitle, currentIndex, totalItems);
            } catch (Exception ignored) {}
        } else if ("paused".equals(currentState)) {
            updateState("speaking", currentTitle, currentSubtitle, currentIndex, totalItems);
        }
    }

    /**
     * Ends only the current item: the flags and the latch release whatever the worker is blocked
     * on, and mIsRunning stays true. Inside a plan day, streaming returns 0 and processPlanDayItem
     * returns true, so the worker moves to the next queue item, not the next sentence.
     */
    private void skipToNext() {
        mSkipRequested = true;
        mIsPaused = false;
        if (mTTS != null) { try { mTTS.stop(); } catch (Exception ignored) {} }
        CountDownLatch latch = mTtsLatch;
        if (latch != null) latch.countDown();
        if (mMediaPlayer != null) { try { mMediaPlayer.stop(); } catch (Exception ignored) {} }
    }

    /**
     * Changing the generation first makes every blocked loop of the current worker fail its check
     * and makes runQueueLoop skip its own cleanup, which is done here instead.
     */
    private void stopPlaybackAndService() {
        mQueueGeneration++;
        stopCurrentWorkersOnly();
        updateState("idle", "", "", 0, 0);
        releaseLocks();
        stopForeground(true);
        stopSelf();
    }

    /**
     * Sleeps in 200 ms steps and returns early once the run is stopped, skipped or replaced. It
     * can overshoot ms by up to one step; 1200 ms takes about six steps.
     */
    private void sleepInterruptible(long ms, long gen) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (!mIsRunning || mSkipRequested || mQueueGeneration != gen) return;
            try { Thread.sleep(200); } catch (InterruptedException e) { return; }
        }
    }

    // ---------- HTTP helpers (plain HttpURLConnection; runs on worker thread) ----------

    private static class HttpResult {
        /**
         * HTTP status; json and body are filled only for 200 and stay null for every other status.
         */
        int statusCode;
        JSONObject json;
        String body;
    }

    /**
     * Reads the whole 200 body as UTF-8 and parses it as one JSON object; a 200 body that is not
     * JSON throws, and callers catch that. Joining lines drops the line breaks, which leaves valid
     * JSON unchanged.
     */
    private HttpResult httpGet(String urlStr) throws Exception {
        HttpResult res = new HttpResult();
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("User-Agent", "BMMQ-Read-Android-Native/2.1");
        if (mCookies != null && !mCookies.isEmpty()) conn.setRequestProperty("Cookie", mCookies);
        res.statusCode = conn.getResponseCode();
        if (res.statusCode == 200) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();
            res.body = sb.toString();
            res.json = new JSONObject(res.body);
        }
        conn.disconnect();
        return res;
    }

    /**
     * Works like httpGet, but first writes the payload as UTF-8 JSON with a JSON content type.
     */
    private HttpResult httpPostJson(String urlStr, JSONObject payload) throws Exception {
        HttpResult res = new HttpResult();
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("User-Agent", "BMMQ-Read-Android-Native/2.1");
        if (mCookies != null && !mCookies.isEmpty()) conn.setRequestProperty("Cookie", mCookies);
        OutputStream os = conn.getOutputStream();
        os.write(payload.toString().getBytes("UTF-8"));
        os.flush();
        os.close();
        res.statusCode = conn.getResponseCode();
        if (res.statusCode == 200) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();
            res.body = sb.toString();
            res.json = new JSONObject(res.body);
        }
        conn.disconnect();
        return res;
    }

    /**
     * Posts day and completed:true and logs the status. The completion broadcast with planId and
     * day goes out for any status, including error codes; only an exception such as a network
     * failure skips it.
     */
    private void markDayCompletedOnServer(String baseUrl, String planId, int day) {
        try {
            String url = baseUrl + "/api/t/read/plans/" + URLEncoder.encode(planId, "UTF-8") + "/complete_day";
            JSONObject payload = new JSONObject();
            payload.put("day", day);
            payload.put("completed", true);
            HttpResult r = httpPostJson(url, payload);
            Log.i(TAG, "Marked complete_day plan=" + planId + " day=" + day + " HTTP " + r.statusCode);
            // Broadcast the completed plan day.
            Intent i = new Intent(BROADCAST_PLAN_COMPLETED);
            i.putExtra("planId", planId);
            i.putExtra("day", day);
            sendBroadcast(i);
        } catch (Exception e) {
            Log.e(TAG, "markDayCompletedOnServer failed: " + e.getMessage());
        }
    }

    // ---------- State / notification ----------

    private void updateState(String state, String title, String subtitle, int index, int total) {
        // Writes the static fields on the caller's thread, then posts UI work to the main thread.
        // The posted task reads the fields when it runs, not the arguments, so if two updates
        // race, both posts show the later values. Idle skips the notify call, which keeps a
        // finished run from re-posting the notification that stopForeground removed; the broadcast
        // still goes out.
        currentState = state;
        currentTitle = title == null ? "" : title;
        currentSubtitle = subtitle == null ? "" : subtitle;
        currentIndex = index;
        totalItems = total;

        mMainHandler.post(() -> {
            updateMediaSessionState();
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && !"idle".equals(currentState)) {
                nm.notify(NOTIFICATION_ID, buildNotification());
            }
            // Broadcast the new state
            Intent bi = new Intent(BROADCAST_STATE);
            bi.putExtra("state", currentState);
            bi.putExtra("title", currentTitle);
            bi.putExtra("subtitle", currentSubtitle);
            bi.putExtra("index", currentIndex);
            bi.putExtra("total", totalItems);
            sendBroadcast(bi);
        });
    }

    /**
     * Maps "playing" and "speaking" to PLAYING, "paused" to PAUSED, "loading" to BUFFERING, and
     * anything else, such as idle, to NONE. The position is reported as unknown, and the subtitle
     * is published in the artist field.
     */
    private void updateMediaSessionState() {
        if (mMediaSession == null) return;
        int playState = PlaybackState.STATE_NONE;
        if ("playing".equals(currentState) || "speaking".equals(currentState)) playState = PlaybackState.STATE_PLAYING;
        else if ("paused".equals(currentState)) playState = PlaybackState.STATE_PAUSED;
        else if ("loading".equals(currentState)) playState = PlaybackState.STATE_BUFFERING;

        PlaybackState.Builder b = new PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE |
                        PlaybackState.ACTION_STOP | PlaybackState.ACTION_SKIP_TO_NEXT)
            .setState(playState, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f);
        mMediaSession.setPlaybackState(b.build());

        MediaMetadata.Builder mb = new MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, currentTitle)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, currentSubtitle);
        mMediaSession.setMetadata(mb.build());
    }

    /**
     * Each action is a service PendingIntent with its own request code, so the three stay distinct
     * and come back through onStartCommand. FLAG_IMMUTABLE is added from API 23. Title example:
     * "Leseplan" on item 2 of 5 reads "Leseplan (2/5)"; an empty title shows "BMMQ Read" without
     * counts.
     */
    private Notification buildNotification() {
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT |
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent openPi = PendingIntent.getActivity(this, 0, openIntent, piFlags);

        Intent playPauseIntent = new Intent(this, BackgroundAudioService.class).setAction(ACTION_TOGGLE_PLAY_PAUSE);
        PendingIntent ppPi = PendingIntent.getService(this, 1, playPauseIntent, piFlags);
        Intent nextIntent = new Intent(this, BackgroundAudioService.class).setAction(ACTION_NEXT);
        PendingIntent nextPi = PendingIntent.getService(this, 2, nextIntent, piFlags);
        Intent stopIntent = new Intent(this, BackgroundAudioService.class).setAction(ACTION_STOP);
        PendingIntent stopPi = PendingIntent.getService(this, 3, stopIntent, piFlags);

        // The play/pause icon and label follow the published state: paused shows "Weiter", any
        // other state "Pause".
        boolean isPaused = "paused".equals(currentState);

        Notification.Builder nb = new Notification.Builder(this)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(currentTitle.isEmpty() ? "BMMQ Read" : currentTitle + (totalItems > 0 ? " (" + currentIndex + "/" + totalItems + ")" : ""))
            .setContentText(currentSubtitle.isEmpty() ? "Hintergrund-Wiedergabe aktiv" : currentSubtitle)
            .setContentIntent(openPi)
            .setOngoing(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .addAction(isPaused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
                       isPaused ? "Weiter" : "Pause", ppPi)
            .addAction(android.R.drawable.ic_media_next, "Nächster", nextPi)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stopp", stopPi);

        if (mMediaSession != null) {
            // The compact view shows all three actions, in the order play/pause, next, stop.
            Notification.MediaStyle style = new Notification.MediaStyle()
                .setMediaSession(mMediaSession.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2);
            nb.setStyle(style);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // The channel id is set by reflection, like the channel itself; on failure the
                // notification is built without one.
                nb.getClass().getMethod("setChannelId", String.class).invoke(nb, CHANNEL_ID);
            } catch (Exception ignored) {}
        }
        return nb.build();
    }

    /**
     * Started only, never bound, so there is no binder.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Stops the worker flags and player, drops the locks, then shuts down the preload thread, the
     * TTS engine and the media session; shutdownNow interrupts a preload that is still running.
     */
    @Override
    public void onDestroy() {
        stopCurrentWorkersOnly();
        releaseLocks();
        if (mPreloadExecutor != null) {
            try { mPreloadExecutor.shutdownNow(); } catch (Exception ignored) {}
        }
        if (mTTS != null) {
            try { mTTS.shutdown(); } catch (Exception ignored) {}
        }
        if (mMediaSession != null) {
            try { mMediaSession.setActive(false); mMediaSession.release(); } catch (Exception ignored) {}
        }
        super.onDestroy();
    }
}
