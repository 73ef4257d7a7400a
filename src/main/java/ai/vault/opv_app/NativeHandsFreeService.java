/*
 * Runs a foreground service that keeps the microphone open at 16 kHz and scores the latest
 * one-second window with a TensorFlow Lite wake model over log-mel features. After a confirmed
 * wake it records a spoken command, transcribes it over HTTP, posts it to a chat thread and
 * streams the reply back. The reply is then either spoken through text-to-speech or parked in a
 * queue that a later "read it" command drains. The listening thread and the notification intents
 * handled on the main thread share the rolling audio buffer, the wake counters, the suppression
 * deadline, the stop and interrupt flags and the current speech token, which is why the
 * cross-thread flags are volatile. Every request, event and diagnostic line is tied to the account
 * session id captured in onCreate, and listening ends once SessionAuth reports that the account no
 * longer matches.
 */
package ai.vault.opv_app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.os.VibratorManager;

import app.channels.HttpResult;
import app.channels.PendingReply;
import app.channels.ReplyResult;
import app.channels.ServiceTask;
import app.channels.SessionAuth;
import app.channels.SpeechPlayback;
import app.channels.ToneStopper;
import app.channels.TurnOutcome;

import bridge.EventBridge;

import compat.ChannelSetup;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.tensorflow.lite.Interpreter;

import tasks.MainTask;

import z.c_2;
import z.h_2;
import z.l_2;

public final class NativeHandsFreeService extends Service {
    /**
     * Id of the standby notification that is bound to the foreground service; showStandby re-posts
     * new text under this same id.
     */
    private static final int NOTIFICATION_ID = 4307;
    /**
     * Id of the transient, high-priority per-turn notification; showStandby and the stop-speaking
     * action cancel it.
     */
    private static final int UPDATE_NOTIFICATION_ID = 4308;
    /**
     * Shared preferences file read by getBooleanPref and getStringPref, whose keys are all stored
     * with a "flutter." prefix.
     */
    private static final String PREFS = "FlutterSharedPreferences";
    private static final int SAMPLE_RATE = 16000;
    /**
     * One second of audio: 16000 mono samples × 2 bytes each. The feature code below assumes the
     * window holds exactly this many bytes.
     */
    private static final int AUDIO_WINDOW_BYTES = 32000;
    /**
     * Minimum gap between two fired wakes, measured from lastWakeTime, which suppressWake also
     * refreshes.
     */
    private static final long WAKE_COOLDOWN_MS = 8000L;
    private static final long EMPTY_UTTERANCE_COOLDOWN_MS = 15000L;
    private static final long COMMAND_ERROR_COOLDOWN_MS = 8000L;
    private static final String SESSION_NOTIFICATION_CHANNEL_ID = "opv_hands_free_session";
    private static final String QUIET_NOTIFICATION_CHANNEL_ID = "opv_hands_free_quiet";
    private static final String ACTION_STOP = "ai.vault.opv_app.NativeHandsFreeService.STOP";
    private static final String ACTION_STOP_SPEAKING =
            "ai.vault.opv_app.NativeHandsFreeService.STOP_SPEAKING";
    /**
     * Handler on the main looper; postEvent uses it so events leave the listening thread.
     */
    public static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Static, so repeated start commands spawn only one listening thread; onDestroy clears it.
     */
    public static volatile boolean running;
    public static volatile EventBridge eventBridge;

    /**
     * Rolling window holding the latest audio bytes; only the first bufferedBytes bytes are valid.
     */
    public final byte[] audioBuffer = new byte[AUDIO_WINDOW_BYTES];
    public final ArrayList<PendingReply> pendingReplies = new ArrayList<>();
    public AudioRecord audioRecord;
    public Interpreter wakeModel;
    public PowerManager.WakeLock wakeLock;
    public int bufferedBytes;
    /**
     * Bytes read since the model last ran. This sets the evaluation cadence, not the window size.
     */
    public int bytesSinceEvaluation;
    /**
     * Number of consecutive windows that passed the score and loudness gates; two are needed to
     * fire a wake.
     */
    public int wakeHits;
    /**
     * Wall-clock time in ms of the last fired wake or suppression, used by the WAKE_COOLDOWN_MS
     * check.
     */
    public long lastWakeTime;
    // Rolling-window diagnostics
    public int evaluationCount;
    public float peakScore;
    public double peakRms;
    public double peakAmplitude;
    /**
     * Wake score threshold, clamped to 0.30–0.70 by onStartCommand; volatile so a new start
     * command reaches the running loop.
     */
    public volatile float threshold = 0.6f;
    /**
     * Wall-clock ms until which the listening loop discards audio. Only suppressWake moves it, and
     * only forward.
     */
    public long suppressUntil;
    /**
     * Set in onDestroy; every recording, draining, streaming and playback loop checks it and
     * exits.
     */
    public volatile boolean stopRequested;
    /**
     * Ends the wait loop in speakReply when the user taps Stop; cleared when a wake fires and when
     * a reply starts.
     */
    public volatile boolean speechInterrupted;
    // Set when the user taps "Stop speaking" in the notification; checked by
    // utterance recording and cue playback. Cleared when a wake fires.
    public volatile boolean cancelled;
    /**
     * Handle of the SpeechPlayback currently in progress, so the stop-speaking action and
     * onDestroy can stop it from another thread.
     */
    public volatile String speechToken;
    /**
     * Session id captured at creation; every SessionAuth check compares against it.
     */
    public String accountSessionId;
    /**
     * Current standby notification; startForegroundNotification does nothing while it is null, and
     * onDestroy sets it to null.
     */
    public Notification notification;

    /**
     * The service is only started, never bound.
     */
    @Override public final IBinder onBind(Intent intent) { return null; }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Loaded once per service instance, so a sign-in to a different account is detected by
        // later isAccountMatch checks rather than adopted.
        accountSessionId = SessionAuth.loadSession(this, "").id;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from API 26.
            createSessionChannels(this);
        }
        logDiag("native: service onCreate");
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // When SessionAuth.isIntentForAccount returns false the intent is not handled. The service
        // stops itself if it is not running or the account changed, and asks to be restarted only
        // if the worker is still marked running.
        if (!SessionAuth.isIntentForAccount(this, accountSessionId, "hf", intent)) {
            if (!running || !SessionAuth.isAccountMatch(this, accountSessionId)) stopSelf();
            if (!running) return START_NOT_STICKY;
            return START_STICKY;
        }
        // A null intent has no action, so it falls through to the normal start path with the
        // default threshold.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_STOP.equals(action)) {
            logDiag("native: stop requested");
            stopSelf();
            return START_NOT_STICKY;
        }
        // Stop speaking (notification action): interrupt playback and return
        // to the quiet standby notification.
        if (ACTION_STOP_SPEAKING.equals(action)) {
            logDiag("native: stop requested (notification)");
            // Both flags are needed: speechInterrupted ends speakReply's wait loop, while
            // cancelled makes recordUtterance return empty and makes speak skip its playback.
            speechInterrupted = true;
            cancelled = true;
            String token = speechToken;
            if (token != null) SpeechPlayback.stop(token);
            // Restores the quiet standby text as the foreground notification, replacing any
            // speaking state.
            notification = buildStatusNotification("On standby");
            startForegroundNotification();
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.cancel(UPDATE_NOTIFICATION_ID);
            }
            postEvent("speaking_done", Collections.emptyMap());
            Map<String, Object> status = new HashMap<>();
            status.put("title", "Listening for Hey OPV");
            status.put("body", "On standby");
            postEvent("status", status);
            return START_STICKY;
        }
        // Example: an extra of 0.9 gives 0.70, 0.1 gives 0.30, and a missing extra or a null
        // intent gives 0.60.
        threshold = Math.max(
                0.30f,
                Math.min(0.70f, intent != null ? intent.getFloatExtra("threshold", 0.60f) : 0.60f)
        );
        logDiag("native: start command threshold=" + threshold);
        notification = buildStatusNotification("On standby");
        // Called on every start command so the service is in the foreground before any work
        // begins.
        startForegroundNotification();
        SpeechPlayback.post(new ServiceTask(this, 2));
        // Only the first start spawns the worker thread; later commands just update the threshold
        // and the notification.
        if (!running) {
            running = true;
            stopRequested = false;
            new Thread(new ServiceTask(this, 0), "opv-native-hands-free").start();
        }
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        notification = null;
        // Raised before the recorder is released, so the loops that read from it stop on their
        // next check.
        stopRequested = true;
        running = false;
        // Stop and release are in separate try blocks, so release still runs if stop throws.
        try { if (audioRecord != null) audioRecord.stop(); } catch (Throwable ignored) {}
        try { if (audioRecord != null) audioRecord.release(); } catch (Throwable ignored) {}
        audioRecord = null;
        // Ends any wait in speakReply before the playback is stopped.
        speechInterrupted = true;
        String token = speechToken;
        if (token != null) SpeechPlayback.stop(token);
        speechToken = null;
        SpeechPlayback.post(new ServiceTask(this, 1));
        // Closing the model is guarded and its reference dropped, so a late evaluation sees null
        // and scores 0.
        try { if (wakeModel != null) wakeModel.close(); } catch (Throwable ignored) {}
        wakeModel = null;
        try { if (wakeLock != null) wakeLock.release(); } catch (Throwable ignored) {}
        wakeLock = null;
        logDiag("native: service destroyed");
        super.onDestroy();
    }

    /**
     * Builds and registers two channels: the quiet standby channel used by buildStatusNotification
     * and the session channel used by updateNotification. ChannelSetup.prepare is called before
     * each channel is built. A missing NotificationManager silently skips registration.
     */
    private static void createSessionChannels(Context context) {
        ChannelSetup.prepare();
        NotificationChannel quiet = ChannelSetup.createQuietChannel();
        ChannelSetup.applyQuiet(quiet);
        ChannelSetup.disableSound(quiet);
        ChannelSetup.hideBadge(quiet);
        ChannelSetup.lockScreenPrivate(quiet);
        NotificationManager quietManager = context.getSystemService(NotificationManager.class);
        if (quietManager != null) quietManager.createNotificationChannel(quiet);

        ChannelSetup.prepare();
        NotificationChannel channel = ChannelSetup.createSession();
        ChannelSetup.applySession(channel);
        ChannelSetup.disableSound(channel);
        ChannelSetup.hideBadge(channel);
        ChannelSetup.lockScreenPrivate(channel);
        ChannelSetup.setSessionSound(channel);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.createNotificationChannel(channel);
    }

    /**
     * Builds the low-priority, ongoing standby notification on the quiet channel. The title is
     * fixed and the given message is the body. It alerts only once, so repeated updates stay
     * silent.
     */
    public final Notification buildStatusNotification(String message) {
        l_2 builder = new l_2(this, QUIET_NOTIFICATION_CHANNEL_ID);
        builder.u.icon = getApplicationInfo().icon;
        builder.e = l_2.b("Hey OPV");
        builder.f = l_2.b(message);
        builder.c(Notification.FLAG_ONGOING_EVENT, true);
        builder.c(Notification.FLAG_ONLY_ALERT_ONCE, true);
        builder.v = true;
        builder.m = true;
        builder.k = false;
        builder.n = "service";
        builder.j = Notification.PRIORITY_LOW;
        return builder.a();
    }

    /**
     * Promotes the service with the current standby notification. On API 30+ it declares the
     * microphone type, and media playback as well when SpeechPlayback reports speech in progress.
     */
    public final void startForegroundNotification() {
        if (notification == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Always a microphone service; also media playback while speech is playing.
            int serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            // SpeechPlayback.speaking is read at call time, so the declared types change only when
            // this method is called again.
            if (SpeechPlayback.speaking) {
                serviceType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
            }
            startForeground(
                    NOTIFICATION_ID,
                    notification,
                    serviceType
            );
            return;
        }
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * RMS that keeps an utterance alive once started; a stricter 0.01 is needed to start one.
     */
    private static final double MEANINGFUL_UTTERANCE_RMS = 0.006;
    /**
     * An utterance ends after this much continuous audio below MEANINGFUL_UTTERANCE_RMS.
     */
    private static final long UTTERANCE_TAIL_SILENCE_MS = 900L;
    /**
     * Hard cap on one recording, counted from the start of the call, including the wait for
     * speech.
     */
    private static final long UTTERANCE_MAX_MS = 120000L;

    /**
     * Opens the microphone and blocks the calling thread in the wake-detection loop until
     * stopRequested is set or the account no longer matches. Throws IllegalStateException when the
     * record permission is missing or AudioRecord fails to initialise. A fired wake runs the whole
     * command turn on this same thread, so listening pauses during it.
     */
    public final void startListening() {
        if (c_2.a(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            logDiag("native: mic permission=false");
            throw new IllegalStateException("microphone permission missing");
        }
        logDiag("native: mic permission=true");
        int minBuffer = AudioRecord.getMinBufferSize(
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Asks for at least one full window of internal buffering, even when the device minimum is
        // smaller.
        int bufferSize = Math.max(minBuffer, AUDIO_WINDOW_BYTES);
        AudioRecord recorder = new AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize
        );
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            logDiag("native: AudioRecord init failed state=" + recorder.getState()
                    + " min=" + minBuffer + " buffer=" + bufferSize);
            throw new IllegalStateException("AudioRecord init failed");
        }
        // Kept in a field so onDestroy can stop it and speak can drain it without a parameter.
        audioRecord = recorder;
        audioRecord.startRecording();
        showStandby("On standby");
        logDiag("native: mic streaming @16k buffer=" + bufferSize);
        // Reads are at least 4096 bytes (128 ms), or the device minimum if larger.
        int readSize = Math.max(4096, minBuffer);
        byte[] readBuffer = new byte[readSize];
        // Runs while the service is up and the session still belongs to the
        // signed-in account.
        while (!stopRequested && SessionAuth.isAccountMatch(this, accountSessionId)) {
            int read = recorder.read(readBuffer, 0, readBuffer.length);
            // The read happens before this check, so the recorder's queue keeps draining while
            // speech plays or is suppressed; resetting discards that audio so playback is never
            // scored.
            if (SpeechPlayback.speaking || SystemClock.elapsedRealtime() < SpeechPlayback.suppressedUntil) {
                resetAudioState();
                continue;
            }
            // Negative values are AudioRecord error codes and zero means nothing arrived; both are
            // skipped.
            if (read <= 0) continue;
            // Suppression is checked only after a successful read, for the same draining reason.
            if (System.currentTimeMillis() < suppressUntil) {
                resetAudioState();
                continue;
            }
            // A read larger than the window keeps only its last 32000 bytes. For example, a
            // 40000-byte read is copied from offset 8000.
            if (read >= AUDIO_WINDOW_BYTES) {
                System.arraycopy(readBuffer, read - AUDIO_WINDOW_BYTES, audioBuffer, 0, AUDIO_WINDOW_BYTES);
                bufferedBytes = AUDIO_WINDOW_BYTES;
            } else {
                // Slides the window left to make room. For example, with bufferedBytes 30000 and
                // read 4096, overflow is 2096: 27904 bytes are kept and the new read fills the
                // window to 32000.
                int overflow = bufferedBytes + read - AUDIO_WINDOW_BYTES;
                if (overflow > 0) {
                    System.arraycopy(audioBuffer, overflow, audioBuffer, 0, bufferedBytes - overflow);
                    bufferedBytes -= overflow;
                }
                System.arraycopy(readBuffer, 0, audioBuffer, bufferedBytes, read);
                bufferedBytes += read;
            }
            bytesSinceEvaluation += read;
            // bytesSinceEvaluation counts bytes, not samples. SAMPLE_RATE / 2 = 8000 bytes is 4000
            // samples, so once the window is full the model runs about every 250 ms over the
            // latest full second.
            if (bufferedBytes < AUDIO_WINDOW_BYTES || bytesSinceEvaluation < SAMPLE_RATE / 2) continue;
            // Reset before the heavy work, so the next evaluation needs another 8000 fresh bytes.
            bytesSinceEvaluation = 0;

            // Decodes little-endian signed 16-bit samples; the shifted high byte carries the sign.
            // Example: bytes 0x34, 0x12 give 0x1234 = 4660.
            short[] pcm = new short[SAMPLE_RATE];
            for (int dst = 0, src = 0; src < AUDIO_WINDOW_BYTES; dst++, src += 2) {
                pcm[dst] = (short) ((audioBuffer[src] & 0xff) | (audioBuffer[src + 1] << 8));
            }
            // Log-mel features: 98 frames of 400 samples (hop 160), Hann window,
            // 200-bin power spectrum, 40 triangular mel bands.
            float[][] logMel = new float[98][];
            for (int frame = 0; frame < 98; frame++) {
                logMel[frame] = new float[40];
            }
            // Scales samples to the range −1 to just under 1.
            double[] samples = new double[SAMPLE_RATE];
            for (int i = 0; i < SAMPLE_RATE; i++) {
                samples[i] = pcm[i] / 32768.0;
            }
            for (int frame = 0; frame < 98; frame++) {
                // The last frame starts at 97 × 160 = 15520 and ends at 15920, so 98 frames fit
                // inside 16000 samples.
                int offset = frame * 160;
                double[] windowed = new double[400];
                for (int i = 0; i < 400; i++) {
                    // Hann taper over the 400-sample frame, zero at both ends.
                    double hann = 0.5 - Math.cos(i * (2 * Math.PI) / 399) * 0.5;
                    windowed[i] = samples[offset + i] * hann;
                }
                double[] power = new double[200];
                // Direct DFT of bins 0–199, each 40 Hz wide (16000 / 400). This is about 98 × 200
                // × 400 ≈ 7.8 million multiply-adds per evaluation, four times a second.
                for (int bin = 0; bin < 200; bin++) {
                    double re = 0.0;
                    double im = 0.0;
                    for (int i = 0; i < 400; i++) {
                        double angle = bin * (-2 * Math.PI) * i / 400;
                        re = Math.cos(angle) * windowed[i] + re;
                        im = Math.sin(angle) * windowed[i] + im;
                    }
                    // Power per bin, normalised by the frame length.
                    power[bin] = (im * im + re * re) / 400;
                }
                float[] melEnergies = new float[40];
                // melToHz(maxMel) = (12.428… − 1) × 700 = 8000 Hz, half the sample rate. 42 evenly
                // spaced mel points from 0 to maxMel give 40 overlapping triangles, and band b
                // spans points b, b+1 and b+2.
                double maxMel = Math.log10(12.428571428571429) * 2595.0;
                for (int band = 0; band < 40; band++) {
                    double lower = melToHz(band * maxMel / 41.0);
                    double center = melToHz((band + 1) * maxMel / 41.0);
                    double upper = melToHz((band + 2) * maxMel / 41.0);
                    double energy = 0.0;
                    for (int bin = 0; bin < 200; bin++) {
                        double frequency = bin * 16000.0 / 400;
                        double weight;
                        // Rising edge of the triangle from lower to center. The center > lower
                        // guard avoids dividing by zero for degenerate bands.
                        if (frequency >= lower && frequency <= center && center > lower) {
                            weight = (frequency - lower) / (center - lower);
                        } else if (!(frequency > center && frequency <= upper && upper > center)) {
                            weight = 0.0;
                        } else {
                            weight = (upper - frequency) / (upper - center);
                        }
                        if (weight > 0.0) {
                            energy = power[bin] * weight + energy;
                        }
                    }
                    // The small offset keeps the log finite for a silent band, where energy is 0.
                    melEnergies[band] = (float) Math.log(energy + 1e-06);
                }
                for (int band = 0; band < 40; band++) {
                    logMel[frame][band] = melEnergies[band];
                }
            }

            float[][][] input = new float[1][98][40];
            // The batch dimension of 1 wraps the 98 × 40 feature matrix in the shape the model is
            // run with.
            input[0] = logMel;

            float[][] output = new float[1][1];
            // Without a loaded model the score stays 0, so no wake can fire.
            if (wakeModel != null) {
                wakeModel.run(input, output);
            }
            float score = output[0][0];

            // Window loudness: sustained RMS and the peak sample amplitude (0-1).
            double sumSq = 0;
            double maxAmp = 0;
            for (int i = 0; i < pcm.length; i++) {
                double v = pcm[i] / 32768.0;
                sumSq += v * v;
                double absV = Math.abs(v);
                if (absV > maxAmp) maxAmp = absV;
            }
            // Example: a constant sample of 0.1 gives rms 0.1 and maxAmp 0.1, which passes both
            // loudness gates below.
            double rms = Math.sqrt(sumSq / pcm.length);

            // Peaks reset every 40 evaluations, which is about 10 s at the 250 ms cadence.
            if (score > peakScore) peakScore = score;
            if (rms > peakRms) peakRms = rms;
            if (maxAmp > peakAmplitude) peakAmplitude = maxAmp;
            evaluationCount++;

            // Periodic rolling-peak diagnostic, every 40 evaluations.
            if (evaluationCount >= 40) {
                logDiag("native: alive peak="
                        + String.format("%.3f", peakScore)
                        + " rms=" + String.format("%.3f", peakRms)
                        + " amp=" + String.format("%.3f", peakAmplitude)
                        + " threshold=" + threshold);
                evaluationCount = 0;
                peakScore = 0f;
                peakRms = 0.0;
                peakAmplitude = 0.0;
            }

            // Besides the model score, the window must have sustained energy (rms ≥ 0.01) and a
            // clear peak (≥ 0.03), so quiet audio cannot trigger a wake however high it scores.
            if (score >= threshold
                    && rms >= 0.01
                    && maxAmp >= 0.03) {
                wakeHits++;
                long now = System.currentTimeMillis();
                // Needs two consecutive qualifying windows, about 250 ms apart, and more than 8 s
                // since the last wake or suppression; until then wakeHits keeps counting.
                if (wakeHits >= 2 && now - lastWakeTime > WAKE_COOLDOWN_MS) {
                    lastWakeTime = now;
                    wakeHits = 0;
                    logDiag("native: WAKE fired score="
                            + String.format("%.3f", score)
                            + " rms=" + String.format("%.3f", rms)
                            + " amp=" + String.format("%.3f", maxAmp));
                    try {
                        // Cleared so an earlier Stop speaking tap does not cancel this new turn.
                        speechInterrupted = false;
                        cancelled = false;
                        wakeScreenFeedback();
                        updateNotification("Listening", "Ask your command…", true, 90000L);
                        // Discards about 400 ms of input that follows the acknowledgement tone
                        // started by wakeScreenFeedback, so the tone is not recorded as part of
                        // the command.
                        drainAudio(recorder, 400L);
                        // The user has 10 s to start speaking; an empty result means no usable
                        // speech.
                        byte[] commandWav = recordUtterance(recorder, 10000L);
                        if (commandWav.length == 0) {
                            logDiag("native: command empty");
                            suppressWake(EMPTY_UTTERANCE_COOLDOWN_MS, "empty_command");
                            showStandby("On standby");
                        } else {
                            // May throw on a network or server error; the catch below covers the
                            // whole turn.
                            String transcript = transcribeAudio(commandWav).trim();
                            logDiag("native: command transcript chars=" + transcript.length()
                                    + " text=" + transcript.substring(0, Math.min(120, transcript.length())));
                            // The event text is capped at 300 characters and the log line above at
                            // 120.
                            postEvent(
                                    "heard",
                                    Collections.singletonMap(
                                            "text", transcript.substring(0, Math.min(300, transcript.length())))
                            );
                            // May make a network request when no thread id is stored in the
                            // preferences.
                            String threadId = resolveThreadId();
                            if (threadId == null) {
                                logDiag("native: no hands-free thread");
                                suppressWake(COMMAND_ERROR_COOLDOWN_MS, "no_thread");
                                updateNotification(
                                        "Open Vault",
                                        "Open a conversation once, then try again",
                                        false,
                                        6000L
                                );
                                speak("Open the app and choose a conversation first, then try again.", true);
                            } else {
                                // SPOKEN continues the conversation when continuous mode is on,
                                // otherwise it rests 6 s; GATED apologises and rests 15 s;
                                // STOPPED, EMPTY and PARKED rest 6 s without a standby call, since
                                // handleCommand has already set the notification.
                                TurnOutcome outcome = handleCommand(recorder, threadId, transcript);
                                if (outcome == TurnOutcome.SPOKEN
                                        && getBooleanPref("opv_hf_continuous")) {
                                    continueConversation(recorder, threadId);
                                } else if (outcome == TurnOutcome.SPOKEN) {
                                    suppressWake(6000L, "after_speech");
                                    showStandby("On standby");
                                } else if (outcome == TurnOutcome.GATED) {
                                    speak("Sorry, I didn't catch that. Say Hey OPV and try again.", true);
                                    suppressWake(EMPTY_UTTERANCE_COOLDOWN_MS, "gated");
                                } else {
                                    suppressWake(6000L, "turn_end");
                                }
                            }
                        }
                    } catch (Throwable error) {
                        logDiag("native: command failed " + error.getClass().getSimpleName()
                                + ": " + error.getMessage());
                        suppressWake(COMMAND_ERROR_COOLDOWN_MS, "command_error");
                        updateNotification("Hey OPV had trouble", "Back on standby", false, 6000L);
                        speak("Something went wrong. Please try again in a moment.", true);
                    }
                    // After every fired wake the window is emptied, so the next evaluation waits
                    // for a fresh full second.
                    resetAudioState();
                }
            } else {
                // Logged only when the score alone would have passed, to show which loudness gate
                // rejected it.
                if (score >= threshold) {
                    logDiag("native: wake ignored low_energy score="
                            + String.format("%.3f", score)
                            + " rms=" + String.format("%.3f", rms)
                            + " amp=" + String.format("%.3f", maxAmp));
                }
                // Any window that fails a gate breaks the streak, so the two hits must be
                // consecutive.
                wakeHits = 0;
            }
        }
    }

    /**
     * Keeps the mic open for follow-ups after a spoken reply while continuous
     * mode is on. Silence, a blank transcript or two unclear answers in a row
     * return to the quiet standby.
     */
    public final void continueConversation(AudioRecord recorder, String threadId) {
        // Counts consecutive GATED turns; a SPOKEN turn resets it to zero.
        int gatedStreak = 0;
        // The preference is re-read every turn, so turning continuous mode off ends the loop after
        // the current turn.
        while (!stopRequested
                && getBooleanPref("opv_hf_continuous")) {
            updateNotification("Listening", "Ask a follow-up… or just stop talking", true, 90000L);
            // The vibration tells the user the mic is recording again.
            vibrate();
            byte[] wav = recordUtterance(recorder, 10000L);
            if (wav.length == 0) {
                logDiag("native: continuous silence -> dormant");
                suppressWake(EMPTY_UTTERANCE_COOLDOWN_MS, "continuous_silence");
                showStandby("On standby");
                return;
            }
            String transcript = transcribeAudio(wav).trim();
            logDiag("native: continuous transcript chars=" + transcript.length()
                    + " text=" + transcript.substring(0, Math.min(120, transcript.length())));
            // A transcript of only whitespace ends the conversation rather than being sent.
            if (transcript.isBlank()) {
                logDiag("native: continuous blank -> dormant");
                suppressWake(EMPTY_UTTERANCE_COOLDOWN_MS, "continuous_blank");
                showStandby("On standby");
                return;
            }
            TurnOutcome turnOutcome = handleCommand(recorder, threadId, transcript);
            // Only SPOKEN keeps the loop going without counting toward the unclear streak.
            if (turnOutcome == TurnOutcome.SPOKEN) gatedStreak = 0;
            else if (turnOutcome == TurnOutcome.GATED) {
                gatedStreak++;
                // The second unclear answer in a row ends the conversation; the first only asks
                // the user to go ahead.
                if (gatedStreak >= 2) {
                    speak("Okay, I'll stop. Say Hey OPV when you need me.", true);
                    suppressWake(EMPTY_UTTERANCE_COOLDOWN_MS, "continuous_unclear");
                    showStandby("On standby");
                    return;
                }
                speak("Sorry, I didn't catch that. Go ahead.", true);
            } else {
                // STOPPED, EMPTY and PARKED end the conversation without updating the standby
                // notification here.
                suppressWake(6000L, "continuous_end");
                return;
            }
        }
        // Reached when stopRequested is set or continuous mode was turned off.
        showStandby("On standby");
    }

    /**
     * Sends the WAV as a single multipart part named "audio" and returns the response's "text"
     * field, or "" when it is absent. A status of 400 or above throws IllegalStateException, and a
     * malformed JSON body is rethrown unchecked.
     */
    public final String transcribeAudio(byte[] wavBytes) {
        // The boundary comes from the current time and marks the start and end of the single part.
        String boundary = "opv-" + System.currentTimeMillis();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeAscii(body, "--" + boundary + "\r\n");
        writeAscii(body, "Content-Disposition: form-data; name=\"audio\"; filename=\"command.wav\"\r\n");
        writeAscii(body, "Content-Type: audio/wav\r\n\r\n");
        body.write(wavBytes, 0, wavBytes.length);
        writeAscii(body, "\r\n--" + boundary + "--\r\n");
        HttpResult result = apiRequest(
                "POST",
                "v1/voice/transcribe",
                body.toByteArray(),
                "multipart/form-data; boundary=" + boundary,
                true
        );
        if (result.code >= 400) {
            throw new IllegalStateException("transcribe " + result.code);
        }
        try {
            return new JSONObject(new String(result.body, StandardCharsets.UTF_8))
                    .optString("text", "");
        } catch (JSONException error) {
            throw rethrow(error);
        }
    }

    /**
     * Encodes the string as US-ASCII bytes, as multipart headers and RIFF tags require.
     */
    private void writeAscii(ByteArrayOutputStream stream, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        stream.write(bytes, 0, bytes.length);
    }

    /**
     * Reads and discards microphone input for durationMs, so audio captured during a tone or
     * playback is not recorded later. Each read blocks, so the loop can run slightly past the
     * deadline; it exits early when stopRequested is set.
     */
    public final void drainAudio(AudioRecord recorder, long durationMs) {
        long until = System.currentTimeMillis() + durationMs;
        byte[] drain = new byte[4096];
        while (System.currentTimeMillis() < until && !stopRequested) {
            recorder.read(drain, 0, drain.length);
        }
    }

    /**
     * Records one utterance: waits up to {@code startTimeoutMs} for speech, keeps
     * up to half a second of lead-in, stops after a stretch of quiet and returns
     * the audio as a 16 kHz mono 16-bit WAV, or an empty array when nothing
     * usable was heard.
     */
    public final byte[] recordUtterance(AudioRecord recorder, long startTimeoutMs) {
        long started = System.currentTimeMillis();
        long startDeadline = started + startTimeoutMs;
        // The 120 s cap starts at the call, so waiting for speech also counts against it.
        long hardDeadline = started + UTTERANCE_MAX_MS;
        ByteArrayOutputStream utterance = new ByteArrayOutputStream();
        ByteArrayOutputStream leadIn = new ByteArrayOutputStream();
        byte[] chunk = new byte[2048];
        long lastVoiceTime = 0L;
        boolean speechStarted = false;
        double maxRms = 0.0;
        while (!stopRequested && System.currentTimeMillis() < hardDeadline) {
            // A Stop speaking tap or speech playback abandons the recording at once, with no
            // partial audio returned.
            if (cancelled) {
                return new byte[0];
            }
            if (SpeechPlayback.speaking) {
                return new byte[0];
            }
            int read = recorder.read(chunk, 0, 2048);
            if (read > 0) {
                long now = System.currentTimeMillis();
                int offset = 0;
                int count = 0;
                double sumSq = 0.0;
                // The offset + 1 < read condition skips a trailing odd byte.
                while (offset + 1 < read) {
                    double v = (short) ((chunk[offset] & 0xff) | (chunk[offset + 1] << 8)) / 32768.0;
                    sumSq = v * v + sumSq;
                    count++;
                    offset += 2;
                }
                // An empty chunk counts as silence.
                double rms = count == 0 ? 0.0 : Math.sqrt(sumSq / count);
                if (rms > maxRms) maxRms = rms;
                if (!speechStarted) {
                    leadIn.write(chunk, 0, read);
                    byte[] buffered = leadIn.toByteArray();
                    // Keeps only the latest 16000 bytes, half a second, of pre-speech audio.
                    // Example: 16000 bytes buffered plus a 2048-byte read leaves the newest 16000.
                    if (buffered.length > 16000) {
                        leadIn.reset();
                        leadIn.write(buffered, buffered.length - 16000, 16000);
                    }
                    // The 0.01 start threshold is stricter than the 0.006 keep-alive level, so
                    // faint noise cannot start an utterance but a softer voice can continue one.
                    if (rms >= 0.01) {
                        byte[] lead = leadIn.toByteArray();
                        utterance.write(lead, 0, lead.length);
                        logDiag("native: utterance start rms=" + String.format("%.3f", rms));
                        speechStarted = true;
                        lastVoiceTime = now;
                    } else if (now >= startDeadline) {
                        logDiag("native: utterance no_start peak_rms=" + String.format("%.3f", maxRms));
                        return new byte[0];
                    }
                } else {
                    utterance.write(chunk, 0, read);
                    if (rms >= MEANINGFUL_UTTERANCE_RMS) {
                        lastVoiceTime = now;
                    }
                    // The utterance ends once 900 ms pass with every chunk below 0.006 RMS.
                    if (now - lastVoiceTime >= UTTERANCE_TAIL_SILENCE_MS) {
                        break;
                    }
                }
            }
        }
        byte[] captured = utterance.toByteArray();
        logDiag("native: utterance bytes=" + captured.length + " peak_rms=" + String.format("%.3f", maxRms));
        // Fewer than 8000 bytes (0.25 s) counts as nothing heard, even though this can include up
        // to 0.5 s of lead-in.
        if (captured.length < 8000) {
            return new byte[0];
        }
        // 44-byte PCM WAV header. The RIFF size is data + 36, format 1 is PCM with one channel,
        // the byte rate is 16000 × 2 = 32000 and the block align is 2. Example: 32000 data bytes
        // give a RIFF size of 32036.
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        int length = captured.length;
        writeAscii(wav, "RIFF");
        writeInt32LE(wav, length + 36);
        writeAscii(wav, "WAVE");
        writeAscii(wav, "fmt ");
        writeInt32LE(wav, 16);
        writeInt16LE(wav, 1);
        writeInt16LE(wav, 1);
        writeInt32LE(wav, SAMPLE_RATE);
        writeInt32LE(wav, 32000);
        writeInt16LE(wav, 2);
        writeInt16LE(wav, 16);
        writeAscii(wav, "data");
        writeInt32LE(wav, length);
        wav.write(captured, 0, length);
        return wav.toByteArray();
    }

    /**
     * Writes the four bytes least significant first, as RIFF requires.
     */
    public static void writeInt32LE(ByteArrayOutputStream stream, int value) {
        stream.write(value & 0xff);
        stream.write((value >> 8) & 0xff);
        stream.write((value >> 16) & 0xff);
        stream.write((value >> 24) & 0xff);
    }

    /**
     * Writes only the low byte followed by zero, which covers the values passed here (1, 2 and
     * 16).
     */
    public static void writeInt16LE(ByteArrayOutputStream stream, int value) {
        stream.write(value & 0xff);
        stream.write(0);
    }

    /**
     * Inverse of mel = 2595 × log10(1 + f / 700). Example: melToHz(0) = 0.
     */
    public static double melToHz(double mel) {
        return (Math.pow(10.0, mel / 2595.0) - 1.0) * 700.0;
    }

    /**
     * Maps the whole file read-only; the mapping stays valid after the channel is closed by the
     * try block.
     */
    public static MappedByteBuffer mapModelFile(File file) throws IOException {
        try (FileChannel channel = new FileInputStream(file).getChannel()) {
            return channel.map(FileChannel.MapMode.READ_ONLY, 0L, channel.size());
        }
    }

    /**
     * Missing keys read as false.
     */
    public final boolean getBooleanPref(String key) {
        return getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("flutter." + key, false);
    }

    public final String getStringPref(String key, String fallback) {
        return getSharedPreferences(PREFS, MODE_PRIVATE).getString("flutter." + key, fallback);
    }

    /**
     * Clears the window fill, the evaluation counter, the wake streak and part of the diagnostics.
     * The bytes stay in audioBuffer but are ignored, because bufferedBytes 0 forces a fresh full
     * second before the next evaluation.
     */
    public final void resetAudioState() {
        bufferedBytes = 0;
        bytesSinceEvaluation = 0;
        wakeHits = 0;
        peakScore = 0f;
        evaluationCount = 0;
    }

    /**
     * Tries model files in a fixed order and keeps the first that the Interpreter accepts. The
     * downloaded model is tried only when an etag is stored, and files under 16 KiB are skipped.
     * If none loads, the bundled asset is copied into the files directory and loaded, so an asset
     * or load failure throws from here.
     */
    public final void loadWakeModel() throws IOException {
        File flutterDir = new File(getApplicationInfo().dataDir, "app_flutter");
        File otaModel = new File(flutterDir, "hey_opv.tflite");
        File bundledStageModel = new File(flutterDir, "hey_opv_bundled.tflite");
        File cachedNativeModel = new File(getFilesDir(), "hey_opv_native.tflite");
        // A LinkedHashMap keeps insertion order, which is the order the files are tried.
        Map<String, File> candidates = new LinkedHashMap<>();
        String etag = getStringPref("opv_wake_etag", null);
        if (etag != null && !etag.isBlank()) {
            candidates.put("ota", otaModel);
            candidates.put("dart_bundled_stage", bundledStageModel);
            candidates.put("native_cache", cachedNativeModel);
        } else {
            if (otaModel.exists()) {
                logDiag("native: ignoring stale OTA wake model with no etag bytes="
                        + otaModel.length());
            }
            candidates.put("dart_bundled_stage", bundledStageModel);
            candidates.put("native_cache", cachedNativeModel);
        }
        for (Map.Entry<String, File> candidate : candidates.entrySet()) {
            String source = candidate.getKey();
            File candidateFile = candidate.getValue();
            // Files smaller than 16 KiB are skipped without being opened.
            if (!candidateFile.isFile() || candidateFile.length() < 16 * 1024) continue;
            try {
                wakeModel = new Interpreter(mapModelFile(candidateFile));
                logDiag("native: model loaded source=" + source
                        + " bytes=" + candidateFile.length());
                return;
            } catch (Throwable error) {
                logDiag("native: model rejected source=" + source + " "
                        + error.getClass().getSimpleName() + ": " + error.getMessage());
                // Closes any partly created interpreter so the next candidate starts clean.
                try {
                    if (wakeModel != null) wakeModel.close();
                } catch (Throwable ignored) {}
                wakeModel = null;
            }
        }
        // The same path as cachedNativeModel, so the next load finds the copied asset among the
        // candidates.
        File runtimeModel = new File(getFilesDir(), "hey_opv_native.tflite");
        try (InputStream input =
                     getAssets().open("flutter_assets/assets/models/hey_opv.tflite");
             FileOutputStream output = new FileOutputStream(runtimeModel)) {
            byte[] buffer = new byte[8 * 1024];
            int count;
            // read returns −1 at end of stream; a zero-byte read just loops.
            while ((count = input.read(buffer)) >= 0) {
                output.write(buffer, 0, count);
            }
        }
        wakeModel = new Interpreter(mapModelFile(runtimeModel));
        logDiag("native: model loaded source=asset bytes=" + runtimeModel.length());
    }

    /**
     * True only when the refresh call returns 200; any exception counts as a failed refresh.
     */
    public final boolean refreshSucceeded(String token) {
        try {
            return SessionAuth.refreshSession(this, accountSessionId, token) == HttpURLConnection.HTTP_OK;
        } catch (Throwable error) {
            return false;
        }
    }

    /**
     * Connect and read timeouts for apiRequest; the read timeout is shared with streamReply.
     */
    private static final long API_CONNECT_TIMEOUT_MS = 15_000L;
    private static final long API_READ_TIMEOUT_MS = 70_000L;

    /**
     * Opens the connection through SessionAuth, writes an optional body, and reads the whole
     * response, or the error body for status 400 or above. Any status is returned as an
     * HttpResult; I/O failures are rethrown unchecked. A 401 is retried once after a successful
     * session refresh.
     */
    public final HttpResult apiRequest(
            String method, String path, byte[] body, String contentType, boolean allowRefresh
    ) {
        HttpURLConnection connection = SessionAuth.openApiConnection(
                this, accountSessionId, method, path, contentType
        );
        String existingBearer = connection.getRequestProperty("Authorization");
        String token = null;
        // The token is the text after "Bearer ", or the whole header when that prefix is absent.
        // Example: "Bearer abc" gives "abc". It is passed to the refresh call.
        if (existingBearer != null) {
            int bearerAt = existingBearer.indexOf("Bearer ");
            token = bearerAt < 0 ? existingBearer : existingBearer.substring(bearerAt + "Bearer ".length());
        }
        connection.setConnectTimeout((int) API_CONNECT_TIMEOUT_MS);
        connection.setReadTimeout((int) API_READ_TIMEOUT_MS);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(body);
                }
            }
            int code = connection.getResponseCode();
            // The error stream can be null, in which case the body is empty.
            InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] responseBody;
            if (stream == null) {
                responseBody = new byte[0];
            } else {
                try (InputStream response = stream) {
                    ByteArrayOutputStream collected = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int count;
                    while ((count = response.read(chunk)) >= 0) {
                        collected.write(chunk, 0, count);
                    }
                    responseBody = collected.toByteArray();
                }
            }
            // Runs after the response is read and before any retry or return.
            SessionAuth.checkAccount(this, accountSessionId);
            // Retry once after refreshing the session on 401.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED && allowRefresh && refreshSucceeded(token)) {
                connection.disconnect();
                // allowRefresh is false on the retry, so a second 401 is returned to the caller
                // instead of looping.
                return apiRequest(method, path, body, contentType, false);
            }
            return new HttpResult(code, responseBody);
        } catch (Throwable error) {
            throw rethrow(error);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the thread's server-sent event stream. It collects text_delta text into the answer,
     * shows tool progress, marks the reply complete only on turn_end, and flags a long task for
     * tool use or a run over 60 s. Reading stops on an error event, on stop or account mismatch,
     * or after 15 minutes.
     */
    public final ReplyResult streamReply(String threadId, boolean allowRefresh) {
        long started = System.currentTimeMillis();
        StringBuilder pendingAnswer = new StringBuilder();
        HttpURLConnection connection = SessionAuth.openApiConnection(
                this, accountSessionId, "GET", "v1/chat/threads/" + threadId + "/stream", null
        );
        String existingBearer = connection.getRequestProperty("Authorization");
        String token = null;
        if (existingBearer != null) {
            int bearerAt = existingBearer.indexOf("Bearer ");
            token = bearerAt < 0 ? existingBearer : existingBearer.substring(bearerAt + "Bearer ".length());
        }
        connection.setRequestProperty("Accept", "text/event-stream");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout((int) API_READ_TIMEOUT_MS);
        try {
            // Only the status is checked before the body is read; a 401 is retried once, as in
            // apiRequest.
            int code = connection.getResponseCode();
            // As in apiRequest, a 401 is retried once after a refresh; a second 401 fails.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED && allowRefresh && refreshSucceeded(token)) {
                connection.disconnect();
                return streamReply(threadId, false);
            }
            if (code >= 400) throw new IllegalStateException("stream " + code);
            StringBuilder dataLines = new StringBuilder();
            boolean turnEnded = false;
            boolean longTask = false;
            // Server-sent events: "event:" and "data:" lines, dispatched on a blank line.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8), 8192)) {
                String eventName = "message";
                String line;
                readLoop:
                while ((line = reader.readLine()) != null) {
                    // Leaving early keeps the text received so far, with complete left false.
                    if (stopRequested || !SessionAuth.isAccountMatch(this, accountSessionId)) {
                        break;
                    }
                    if (line.isEmpty()) {
                        // Several data lines in one event are joined with newlines. An unparseable
                        // payload becomes an empty object, so optString returns its fallback.
                        String payload = dataLines.toString().trim();
                        if (payload.length() > 0) {
                            JSONObject json;
                            try {
                                json = new JSONObject(payload);
                            } catch (Throwable error) {
                                json = new JSONObject();
                            }
                            switch (eventName) {
                                case "text_delta":
                                    pendingAnswer.append(json.optString("text", ""));
                                    break;
                                case "tool_use": {
                                    String tool = json.optString("tool", "tool");
                                    updateNotification("Working", tool, true, 90000L);
                                    longTask = true;
                                    break;
                                }
                                case "tool_result":
                                    updateNotification(
                                            "Working",
                                            "Finished " + json.optString("tool", "tool"),
                                            true,
                                            90000L
                                    );
                                    break;
                                case "error":
                                    // The labelled break leaves the read loop, not just the
                                    // switch; the reply stays incomplete.
                                    break readLoop;
                                case "turn_end":
                                    turnEnded = true;
                                    break readLoop;
                                default:
                                    break;
                            }
                        }
                        // The event buffer and name are reset after every blank line, even when
                        // there was no payload.
                        dataLines.setLength(0);
                        eventName = "message";
                    } else if (line.startsWith("event:")) {
                        // "event:" is 6 characters and "data:" is 5; the remainder is trimmed.
                        eventName = line.substring(6).trim();
                    } else if (line.startsWith("data:")) {
                        if (dataLines.length() > 0) dataLines.append('\n');
                        dataLines.append(line.substring(5).trim());
                    }
                    // The 15-minute cutoff is checked only after a line arrives. A silent stream
                    // instead hits the 70 s read timeout, which throws.
                    if (System.currentTimeMillis() - started > 15 * 60 * 1000L) {
                        longTask = true;
                        break;
                    }
                }
            }
            boolean complete = turnEnded;
            // Any reply that took more than a minute also counts as long.
            longTask = longTask || System.currentTimeMillis() - started > 60 * 1000L;
            String answer = pendingAnswer.toString().trim();
            logDiag("native: reply complete=" + complete + " long=" + longTask
                    + " chars=" + answer.length());
            return new ReplyResult(answer, complete, longTask);
        } catch (Throwable error) {
            throw rethrow(error);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Appends one JSON line per message to a file in the files directory, with the session id and
     * a timestamp in seconds. Backslashes and quotes are escaped and newlines become spaces.
     * Nothing is written after an account mismatch, and every error is swallowed, so logging never
     * throws.
     */
    public final void logDiag(String message) {
        try {
            if (!SessionAuth.isAccountMatch(this, accountSessionId)) return;
            String escaped = message.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ");
            String line = "{\"session_id\":\"" + accountSessionId
                    + "\",\"ts\":" + (System.currentTimeMillis() / 1000.0)
                    + ",\"message\":\"" + escaped + "\"}\n";
            File diagnostics = new File(getFilesDir(), "opv_native_hf_diag.jsonl");
            try (FileOutputStream stream = new FileOutputStream(diagnostics, true)) {
                stream.write(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Copies the data into a new map, wraps it with the event name and session id, and posts it to
     * the main thread as MainTask(4, event). Events are dropped after an account mismatch.
     */
    public final void postEvent(String name, Map<String, ?> data) {
        if (!SessionAuth.isAccountMatch(this, accountSessionId)) return;
        HashMap<String, Object> event = new HashMap<>();
        event.put("name", name);
        event.put("data", new HashMap<>(data));
        event.put("session_id", accountSessionId);
        MAIN.post(new MainTask(4, event));
    }

    /**
     * Looks up the thread in order: the stored hands-free thread, then the last viewed screen when
     * it was a thread, then the newest thread from the API. Returns null when none gives a
     * non-blank id, including when the request fails.
     */
    public final String resolveThreadId() {
        String cached = getStringPref("opv_hf_thread", null);
        if (cached != null && !cached.isBlank()) return cached;
        String raw = getStringPref("opv_last_view", null);
        if (raw != null && !raw.isBlank()) {
            try {
                JSONObject view = new JSONObject(raw);
                // Only a last view whose "v" is "thread" supplies an id; any parse error falls
                // through to the API lookup.
                if ("thread".equals(view.optString("v"))) {
                String threadId = view.optString("thread", "");
                if (!threadId.isBlank()) return threadId;
                }
            } catch (Throwable ignored) {}
        }
        try {
            // Expects a JSON array and takes the first element's id.
            HttpResult result = apiRequest("GET", "v1/chat/threads?limit=1", null, null, true);
            if (result.code < 400) {
                JSONArray threads = new JSONArray(new String(result.body, StandardCharsets.UTF_8));
                if (threads.length() > 0) {
                    String threadId = threads.getJSONObject(0).optString("id");
                    // optString returns "" for a missing id, which becomes null.
                    return threadId.isBlank() ? null : threadId;
                }
            }
        } catch (Throwable error) {
            // fall through to null
            logDiag("native: thread fallback failed " + error.getClass().getSimpleName()
                    + ": " + error.getMessage());
        }
        return null;
    }

    /**
     * Handles one transcribed command. A stop or read-it command returns STOPPED, and filler-only
     * speech returns GATED. Otherwise the text is sent to the thread and the reply streamed back;
     * the result is SPOKEN or STOPPED when spoken, EMPTY when a complete reply is blank, and
     * PARKED when the reply is queued. Send failures throw.
     */
    public final TurnOutcome handleCommand(AudioRecord recorder, String threadId, String commandText) {
        SessionAuth.checkAccount(this, accountSessionId);
        String lowered = commandText.toLowerCase(Locale.ROOT);
        if (isStopCommand(lowered)) {
            // A stop command also drops every queued reply.
            pendingReplies.clear();
            speak("Okay.", false);
            updateNotification("Stopped", "Back on standby", false, 4000L);
            return TurnOutcome.STOPPED;
        }
        if (isReadItCommand(lowered)) {
            // Returning STOPPED makes callers rest rather than continue a conversation.
            readPendingReply(recorder);
            return TurnOutcome.STOPPED;
        }
        // A command counts unless it is blank, only filler words, or a single
        // short word; short yes/no answers always count.
        String trimmed = lowered.trim();
        boolean meaningful = false;
        if (!trimmed.isEmpty()) {
            if (isReadItCommand(trimmed) || isStopCommand(trimmed)) {
                meaningful = true;
            } else {
                // Every character except a–z, 0–9 and space becomes a space. Splitting on single
                // spaces leaves empty strings, which the loop below drops.
                String[] words = trimmed.replaceAll("[^a-z0-9 ]", " ").split(" ");
                List<String> kept = new ArrayList<>();
                for (String word : words) {
                    if (!word.isBlank()) kept.add(word);
                }
                if (!kept.isEmpty()) {
                    Set<String> shortAnswers = new HashSet<>(Arrays.asList(
                            "yes", "no", "yeah", "yep", "nope", "sure", "okay", "ok"));
                    // The whole trimmed text must match a short answer exactly. "yes" passes, but
                    // "yes!" then goes through the filler check, where its one 3-letter word is
                    // gated.
                    if (kept.size() <= 2 && shortAnswers.contains(trimmed)) {
                        meaningful = true;
                    } else {
                        Set<String> fillers = new HashSet<>(Arrays.asList(
                                "uh", "um", "umm", "uhh", "hmm", "mm", "mmm", "er", "ah", "oh",
                                "hey", "opv", "a", "the", "to", "so", "like", "you", "know"));
                        List<String> content = new ArrayList<>();
                        for (String word : kept) {
                            if (!fillers.contains(word)) content.add(word);
                        }
                        // Example: "um the weather" keeps "weather" (7 letters) and counts; "hey
                        // opv hi" keeps only "hi" and is gated; "go now" has two content words and
                        // counts.
                        meaningful = !content.isEmpty()
                                && (content.size() >= 2 || content.get(0).length() >= 4);
                    }
                }
            }
        }
        if (!meaningful) {
            logDiag("native: gated non-meaningful='"
                    + commandText.substring(0, Math.min(60, commandText.length())) + "'");
            updateNotification("Didn't catch that", "One sec…", false, 5000L);
            return TurnOutcome.GATED;
        }
        // Send the command as a normal message to the thread.
        updateNotification("Heard you", commandText.substring(0, Math.min(120, commandText.length())),
                true, 90000L);
        byte[] messageBody;
        try {
            // The command is posted as a normal message with an empty attachments array.
            messageBody = new JSONObject()
                    .put("content", commandText)
                    .put("attachments", new JSONArray())
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException error) {
            throw rethrow(error);
        }
        HttpResult send = apiRequest("POST", "v1/chat/threads/" + threadId + "/messages",
                messageBody, "application/json", true);
        // The error includes the server's response body.
        if (send.code >= 400) {
            throw new IllegalStateException("send " + send.code + ": "
                    + new String(send.body, StandardCharsets.UTF_8));
        }
        logDiag("native: send accepted status=" + send.code);
        updateNotification("Thinking…", commandText.substring(0, Math.min(120, commandText.length())),
                true, 90000L);
        // May throw; the reply can come back partial, with complete false.
        ReplyResult reply = streamReply(threadId, true);
        String answer = reply.text;
        boolean longTask = reply.longTask;
        boolean complete = reply.complete;
        // A complete but blank reply gets an apology and EMPTY. An unfinished blank reply is
        // PARKED without queuing anything.
        if (answer.isBlank()) {
            if (complete) {
                speak("I didn't get a reply. Please try again.", true);
                updateNotification("No spoken reply", "Back on standby", false, 5000L);
                return TurnOutcome.EMPTY;
            }
            showStandby("Still working… say Hey OPV, read it when ready");
            return TurnOutcome.PARKED;
        }
        // Do-not-disturb forces "quiet"; otherwise the delivery preference defaults to "confirm".
        // Example: "confirm" with auto-speak off parks the reply, while "auto" speaks it when
        // complete.
        String delivery = getBooleanPref("opv_hf_dnd")
                ? "quiet"
                : getStringPref("opv_hf_delivery", "confirm");
        boolean autoSpeak = getBooleanPref("opv_auto_speak_replies") || "auto".equals(delivery);
        if (!"quiet".equals(delivery) && complete && autoSpeak) {
            // An interrupted playback returns STOPPED, which also keeps continuous mode from going
            // on.
            return speakReply(recorder, answer) ? TurnOutcome.STOPPED : TurnOutcome.SPOKEN;
        }
        // Park the reply; after a long task, offer to read it right away.
        SessionAuth.checkAccount(this, accountSessionId);
        // A reply cut short (an error event or the 15-minute cutoff) is queued with the text that
        // arrived, so the ready pill can be read.
        pendingReplies.add(new PendingReply(threadId, longTask, answer));
        int queued = pendingReplies.size();
        // Example: a third queued reply shows "3 replies ready · say Hey OPV, read it".
        String pill = queued > 1
                ? queued + " replies ready · say Hey OPV, read it"
                : (longTask
                ? "Finished a longer task · say Hey OPV, read it"
                : "Reply ready · say Hey OPV, read it");
        suppressWake(6000L, "reply_ready");
        showStandby(pill);
        logDiag("native: reply parked count=" + queued);
        // For long tasks the user gets 7 s to agree. An agreement reads the oldest queued reply,
        // which is not this one when earlier replies are waiting.
        if (longTask) {
            speak("Your reply is ready. Want me to read it?", false);
            updateNotification("Reply ready", "Say \"yes\", or Hey OPV, read it", false, 9000L);
            vibrate();
            byte[] answerWav = recordUtterance(recorder, 7000L);
            if (answerWav.length != 0) {
                String answerText = transcribeAudio(answerWav).trim()
                        .toLowerCase(Locale.ROOT);
                logDiag("native: read-it answer='"
                        + answerText.substring(0, Math.min(40, answerText.length())) + "'");
                if (isReadItCommand(answerText)
                        || answerText.startsWith("yes")
                        || answerText.startsWith("yeah")
                        || answerText.startsWith("sure")
                        || answerText.startsWith("go ahead")
                        || answerText.startsWith("please")) {
                    readPendingReply(recorder);
                }
            }
        }
        return TurnOutcome.PARKED;
    }

    /**
     * Extends the suppression deadline but never shortens it. Setting lastWakeTime also restarts
     * the 8 s wake cooldown, so even a 6000 ms suppression blocks a new wake for 8 s. Example: an
     * existing deadline 15 s away survives a 6 s call.
     */
    public final void suppressWake(long durationMs, String reason) {
        long until = System.currentTimeMillis() + durationMs;
        if (until > suppressUntil) suppressUntil = until;
        lastWakeTime = System.currentTimeMillis();
        resetAudioState();
        logDiag("native: wake suppressed " + durationMs + "ms reason=" + reason);
    }

    public static boolean isStopCommand(String lowered) {
        String clean = lowered.toLowerCase(Locale.ROOT).trim();
        if (clean.isEmpty()) return false;
        if (clean.startsWith("hold on") || clean.startsWith("never mind")
                || clean.startsWith("shut up") || clean.startsWith("that's enough")
                || clean.startsWith("be quiet") || clean.startsWith("clear replies")) return true;
        String[] words = clean.replaceAll("[^a-z ]", " ").split("\\s+");
        Set<String> stopWords = new HashSet<>(Arrays.asList(
                "stop", "cancel", "quit", "enough", "dismiss", "quiet", "end"));
        int count = 0;
        for (String word : words) if (!word.isBlank()) count++;
        if (count > 3 || count == 0) return false;
        for (String word : words) if (stopWords.contains(word)) return true;
        return false;
    }

    /**
     * Besides the explicit phrases, a short affirmative counts only while replies are queued: "yes
     * please" reads a reply when one is waiting and is false otherwise. "ok" and "okay" must be
     * the whole text.
     */
    public final boolean isReadItCommand(String lowered) {
        String text = lowered.toLowerCase(Locale.ROOT);
        // These prefixes match whatever follows. "tell me" counts only alone or as "tell me about
        // it", so a question such as "tell me a joke" is sent.
        if (text.startsWith("read it") || text.startsWith("read that")
                || text.startsWith("read them")
                || text.replaceAll("[^a-z ]", "").trim().matches("tell me( about it)?")
                || text.startsWith("play it")) return true;
        if (pendingReplies.isEmpty()) return false;
        String[] words = text.replaceAll("[^a-z ]", " ").split("\\s+");
        int count = 0;
        for (String word : words) if (!word.isBlank()) count++;
        // Three words at most, so a longer sentence that begins with "yes" or "sure" is sent as a
        // command instead.
        return count <= 3
                && (text.startsWith("yes") || text.startsWith("yeah")
                || text.startsWith("yep") || text.startsWith("sure")
                || text.startsWith("go ahead") || text.startsWith("please")
                || text.equals("ok") || text.equals("okay"));
    }

    /**
     * Speaks the oldest queued reply and removes it, then shows how many remain. With an empty
     * queue it explains that nothing is waiting and rests for 15 s.
     */
    public final void readPendingReply(AudioRecord recorder) {
        if (pendingReplies.isEmpty()) {
            suppressWake(EMPTY_UTTERANCE_COOLDOWN_MS, "no_pending_reply");
            speak("There's no reply waiting. Say Hey OPV and ask me something.", true);
            showStandby("On standby");
            return;
        }
        // Whether the playback was interrupted is not used here; the reply is removed either way.
        speakReply(recorder, pendingReplies.remove(0).text);
        suppressWake(6000L, "after_read_it");
        if (!pendingReplies.isEmpty()) {
            showStandby(pendingReplies.size() + " more ready · say Hey OPV, read it");
        } else {
            showStandby("On standby");
        }
    }

    /**
     * @return true if the spoken reply was interrupted by the user (notification
     *      "Stop speaking" tapped).
     */
    public final boolean speakReply(AudioRecord recorder, String answer) {
        SessionAuth.checkAccount(this, accountSessionId);
        String preview = answer.trim();
        int newline = preview.indexOf('\n');
        // The notification preview is the first line of the answer, cut to 100 characters with an
        // ellipsis.
        if (newline != -1) preview = preview.substring(0, newline).trim();
        if (preview.length() > 100) preview = preview.substring(0, 100) + "…";
        updateNotification("Speaking", preview, true, 90000L);
        speechInterrupted = false;
        // The token is created before the TTS request, so a Stop speaking tap during the request
        // can already find and stop it through speechToken.
        String token = SpeechPlayback.create(this, "Assistant reply", "hands-free");
        speechToken = token;
        boolean interrupted = false;
        try {
            JSONObject ttsPayload = new JSONObject().put("text", answer).put("format", "mp3");
            String voice = getStringPref("opv_tts_voice", null);
            if (voice != null && !voice.isBlank()) ttsPayload.put("voice", voice);
            HttpResult result = apiRequest("POST", "v1/voice/tts",
                    ttsPayload.toString().getBytes(StandardCharsets.UTF_8), "application/json", true);
            if (result.code >= 400) throw new IllegalStateException("tts " + result.code);
            // Playback is skipped if a stop, an interruption or an account change happened while
            // the audio was being fetched.
            if (!stopRequested && !speechInterrupted
                    && SessionAuth.isAccountMatch(this, accountSessionId)) {
                SpeechPlayback.play(token, result.body);
            }
            // Wait for this playback to finish or be interrupted.
            while (SpeechPlayback.isActive(token)
                    && !stopRequested) {
                if (speechInterrupted) { interrupted = true; break; }
                // Polls every 60 ms; there is no timeout, only stop and interrupt end the wait
                // early.
                Thread.sleep(60L);
            }
            // "Stop speaking" stops the playback itself, so the loop may end on isActive first.
            if (speechInterrupted) interrupted = true;
        } catch (Throwable error) {
            throw rethrow(error);
        } finally {
            // The playback is always stopped and the token cleared, even when the request or
            // playback throws.
            SpeechPlayback.stop(token);
            speechToken = null;
        }
        // Discards 600 ms of mic input after playback, so the tail of the reply is not recorded.
        drainAudio(recorder, 600L);
        logDiag("native: spoke chars=" + answer.length() + " interrupted=" + interrupted);
        postEvent("speaking_done", Collections.emptyMap());
        return interrupted;
    }

    /**
     * @param beepBeforeSpeaking when true, play a short tone before the spoken cue.
     */
    public final void speak(String text, boolean beepBeforeSpeaking) {
        if (beepBeforeSpeaking) playTone(ToneGenerator.TONE_PROP_NACK, 220);
        if (!getBooleanPref("opv_hf_dnd")) {
            String token = null;
            try {
                token = SpeechPlayback.create(this, "Hands-free",
                        "hands-free-cue");
                speechToken = token;
                JSONObject ttsPayload = new JSONObject().put("text", text).put("format", "mp3");
                String voice = getStringPref("opv_tts_voice", null);
                if (voice != null && !voice.isBlank()) ttsPayload.put("voice", voice);
                HttpResult result = apiRequest("POST", "v1/voice/tts",
                        ttsPayload.toString().getBytes(StandardCharsets.UTF_8), "application/json", true);
                if (result.code < 400) {
                    // Here the cancelled flag from Stop speaking decides whether the cue plays.
                    if (!stopRequested && !cancelled
                            && SessionAuth.isAccountMatch(this, accountSessionId)) {
                        SpeechPlayback.play(token, result.body);
                    }
                    long deadline = System.currentTimeMillis() + 12_000L;
                    while (SpeechPlayback.isActive(token)
                            && System.currentTimeMillis() < deadline
                            && !stopRequested) {
                        Thread.sleep(100L);
                    }
                }
            } catch (Throwable ignored) {
            } finally {
                if (token != null) SpeechPlayback.stop(token);
                speechToken = null;
            }
        }
        // Uses the field because callers do not pass a recorder; with no recorder open nothing is
        // drained.
        AudioRecord recorder = audioRecord;
        if (recorder != null) drainAudio(recorder, 500L);
    }

    /**
     * Starts the tone on the notification stream at volume 80 and hands the generator and duration
     * to a ToneStopper thread. Any failure is ignored.
     */
    public static void playTone(int toneType, int durationMs) {
        // Short confirmation tone on the notification stream.
        try {
            int volume = 80;
            ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, volume);
            generator.startTone(toneType, durationMs);
            new Thread(new ToneStopper(durationMs, generator)).start();
        } catch (Throwable ignored) { /* tone is decorative */ }
    }

    /**
     * Posts the transient high-priority notification on the session channel; the timeoutMs value
     * is passed to the builder. A Stop action is added only when stoppable is true. The same title
     * and body are always sent as a "status" event, plus "speaking", "working" or "reply_ready"
     * chosen by a case-insensitive match on the title's start.
     */
    public final void updateNotification(String title, String body, boolean stoppable, long timeoutMs) {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            l_2 builder = new l_2(this, SESSION_NOTIFICATION_CHANNEL_ID);
            builder.u.icon = getApplicationInfo().icon;
            builder.e = l_2.b(title);
            builder.f = l_2.b(body);
            builder.j = Notification.PRIORITY_HIGH;
            builder.n = "status";
            builder.q = Notification.VISIBILITY_PUBLIC;
            builder.c(Notification.FLAG_ONLY_ALERT_ONCE, true);
            builder.v = true;
            builder.m = true;
            builder.k = false;
            builder.s = timeoutMs;
            if (stoppable) {
                Intent intent = new Intent(this, NativeHandsFreeService.class);
                intent.setAction(ACTION_STOP_SPEAKING);
                intent.putExtra("session_id", accountSessionId);
                // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                // refreshes its extras; FLAG_IMMUTABLE sets the mutability that API 31+ requires.
                PendingIntent stopSpeakingIntent = PendingIntent.getService(
                        this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.b.add(new h_2(0, "Stop", stopSpeakingIntent));
            }
            notificationManager.notify(UPDATE_NOTIFICATION_ID, builder.a());
        }
        Map<String, Object> status = new HashMap<>();
        status.put("title", title);
        status.put("body", body);
        postEvent("status", status);
        if (title.equalsIgnoreCase("Speaking")) {
            postEvent("speaking", Collections.singletonMap("text", body));
            return;
        }
        // "Working" is a prefix match, so both the tool-use and tool-result titles from
        // streamReply send a working event.
        if (title.regionMatches(true, 0, "Working", 0, "Working".length())) {
            postEvent("working", Collections.singletonMap("tool", body));
            return;
        }
        if (title.regionMatches(true, 0, "Reply ready", 0, "Reply ready".length())) {
            postEvent("reply_ready", Collections.singletonMap("summary", body));
        }
    }

    /**
     * Cancels the transient notification, re-posts the standby notification under the foreground
     * id with the new text, and sends a matching status event.
     */
    public final void showStandby(String message) {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.cancel(UPDATE_NOTIFICATION_ID);
        }
        NotificationManager standbyManager = getSystemService(NotificationManager.class);
        if (standbyManager != null) {
            standbyManager.notify(NOTIFICATION_ID, buildStatusNotification(message));
        }
        Map<String, Object> status = new HashMap<>();
        status.put("title", "Listening for Hey OPV");
        status.put("body", message);
        postEvent("status", status);
    }

    /**
     * Short single vibration telling the user that recording has started.
     */
    public final void vibrate() {
        try {
            Vibrator vibrator;
            // VibratorManager is used from API 31, and the plain vibrator service before that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager manager =
                        (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                vibrator = manager.getDefaultVibrator();
            } else {
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            }
            // Vibration effects exist from API 26; older versions get a fixed 60 ms buzz.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(ChannelSetup.vibrationEffect());
            } else {
                vibrator.vibrate(60L);
            }
        } catch (Throwable ignored) { /* touch feedback is decorative */ }
    }

    /**
     * Wake-acknowledgement combo: screen-on wake lock, a short tone and two
     * vibration pulses.
     */
    public final void wakeScreenFeedback() {
        // Turn the screen on for 5 s; the lock releases itself via the timeout.
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            int wakeFlags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE;
            PowerManager.WakeLock lock = pm.newWakeLock(wakeFlags, "OPV:wakeScreen");
            // The lock is not kept in a field; the 5 s timeout releases it.
            lock.acquire(5_000L);
        } catch (Throwable ignored) { /* best-effort wake */ }
        playTone(ToneGenerator.TONE_PROP_ACK, 180);
        // The pattern waits 0 ms, buzzes 130 ms, pauses 90 ms and buzzes 130 ms again; −1 means it
        // does not repeat.
        long[] pattern = new long[] { 0, 130, 90, 130 };
        try {
            Vibrator vibrator;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager manager =
                        (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                vibrator = manager.getDefaultVibrator();
            } else {
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(ChannelSetup.waveformEffect(pattern));
            } else {
                vibrator.vibrate(pattern, -1);
            }
        } catch (Throwable ignored) { /* touch feedback is decorative */ }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Callers write "throw rethrow(e)", so the compiler sees a throw. The unchecked cast is
        // erased at runtime, so the original exception propagates unchanged.
        throw (T) thrown;
    }
}
