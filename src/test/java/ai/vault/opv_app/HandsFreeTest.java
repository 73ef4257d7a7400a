/*
 * Drives the hands-free voice service end to end through its Dart channel, with a simulated
 * microphone, a recorded event stream and the test server's transcripts and replies. Each test
 * starts the service the way Dart and the system would, speaks a wake phrase and a command through
 * the fake mic, then waits for named events such as status, heard, speaking and speaking_done.
 * Tests share the events list and the loud flag with the mic and Dart threads. Teardown must let
 * the worker thread end before the next test starts another one.
 */
package ai.vault.opv_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ServiceInfo;

import app.channels.SpeechPlayback;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class HandsFreeTest extends AppTest {
    private static final String HF = "opv/native_hands_free";
    /**
     * Dart events are appended from another thread while tests iterate and clear the list, so a
     * copy-on-write list keeps iteration from failing midway.
     */
    private final List<Map<?, ?>> events = new CopyOnWriteArrayList<>();
    /**
     * Written by the test thread and read by the mic thread on every read, so it is volatile.
     */
    private volatile boolean loud;
    private ShadowApplication app;
    private ServiceController<NativeHandsFreeService> service;

    @Before
    public void mic() {
        app = shadowOf(activity.getApplication());
        app.grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A mic in real time (32 bytes a ms): a loud 440 Hz tone while loud, silence otherwise.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // Counts samples across reads, so the sine keeps its phase from one buffer to the
            // next.
            long sample;

            @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    // An interrupt while sleeping reports no bytes read, which lets the worker's
                    // stop end a blocked read.
                    return 0;
                }
                // Steps two bytes at a time and stops before a lone trailing byte, so an odd size
                // never writes past offset + size.
                for (int i = offset; i + 1 < offset + size; i += 2, sample++) {
                    short v = loud ? (short) (9000 * Math.sin(2 * Math.PI * 440 * sample / 16000.0)) : 0;
                    // Little-endian 16-bit PCM: low byte first, then the high byte.
                    data[i] = (byte) v;
                    data[i + 1] = (byte) (v >> 8);
                }
                return size;
            }
        });
        // Every event the service sends to Dart is kept for event() and find() to match later.
        activity.messenger.setDartHandler(HF + "/events", (call, reply) -> events.add((Map<?, ?>) call.b));
        // The echo deadline of an earlier test is on that test's clock.
        SpeechPlayback.suppressedUntil = 0;
    }

    @After
    public void stopService() {
        // Destroys a service a test left running, so its worker gets the stop.
        if (service != null) service.destroy();
        // The worker clears `running` when it ends: let it end before the next test starts one.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("opv-native-hands-free")), 10_000);
    }

    /** Starts the service as Dart does, then hands the start intent to it as the system would. */
    private NativeHandsFreeService start() {
        // The start call only asks for the service; the system's part is played below from the
        // intent that call queued. The call passes 0.9, yet startsRunsAndStops expects 0.7 on the
        // service.
        assertEquals(true, call(HF, "start", args("session_id", sessionId, "threshold", 0.9)).value);
        service = Robolectric.buildService(NativeHandsFreeService.class, app.getNextStartedService())
                .create().startCommand(0, 1);
        return service.get();
    }

    /** Stops the service as Dart does, then destroys it as the system would. */
    private void stop() {
        assertEquals(true, call(HF, "stop", args("session_id", sessionId)).value);
        assertEquals(NativeHandsFreeService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        service.destroy();
        service = null;
        stopService();
    }

    /**
     * Blocks up to 20 s until a matching event has arrived, then returns it.
     */
    private Map<?, ?> event(String name, String key, String value) {
        waitFor(() -> find(name, key, value) != null, 20_000);
        return find(name, key, value);
    }

    private Map<?, ?> find(String name, String key, String value) {
        for (Map<?, ?> event : events) {
            // With a null key only the event name must match; otherwise value must equal that key
            // in the event's data map.
            if (event.get("name").equals(name) && (key == null || value.equals(((Map<?, ?>) event.get("data")).get(key)))) {
                return event;
            }
        }
        return null;
    }

    /** Says "Hey OPV", then the command once the service listens for it. */
    private void say(String command) {
        // Queued before the wake sound, so the server has the transcript ready when the command's
        // audio arrives.
        server.queueTranscript(command);
        // Cleared first, so a Listening or heard event from an earlier say cannot satisfy the
        // waits below.
        events.clear();
        loud = true;
        event("status", "title", "Listening");
        // One second of tone for the command, then silence, which ends the utterance and lets the
        // transcript come back as heard.
        hold(1000);
        loud = false;
        event("heard", "text", command);
    }

    private void hold(long ms) {
        long until = System.currentTimeMillis() + ms;
        // Waits by wall clock, with one second of slack on the wait's own timeout.
        waitFor(() -> System.currentTimeMillis() >= until, ms + 1000);
    }

    private void setPref(String key, Object value) {
        assertEquals(true, call("opv/session", "preference", args("id", sessionId, "key", key, "value", value)).value);
    }

    private String readLog() {
        return (String) call(HF, "readAndClearLog", args("session_id", sessionId)).value;
    }

    @Test
    public void startsRunsAndStops() {
        NativeHandsFreeService hf = start();
        assertEquals(0.7f, hf.threshold, 0f);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, hf.getForegroundServiceType());
        assertEquals(true, call(HF, "isRunning", null).value);
        event("status", "body", "On standby");
        stop();
        assertEquals(false, call(HF, "isRunning", null).value);
        // Once the service is stopped, a start for another session id is refused with the session
        // error and its account message.
        Reply other = call(HF, "start", args("session_id", "session-2"));
        assertEquals("session", other.code);
        assertEquals("Your account changed", other.message);
    }

    @Test
    public void workerFailureIsReportedAndStops() {
        // With the mic permission denied, the worker fails, sends an error event, stops the
        // service itself and writes listen failed to the log.
        app.denyPermissions(Manifest.permission.RECORD_AUDIO);
        NativeHandsFreeService hf = start();
        event("error", "message", "microphone permission missing");
        waitFor(() -> shadowOf(hf).isStoppedBySelf(), 5_000);
        assertEquals(false, call(HF, "isRunning", null).value);
        assertTrue(readLog().contains("listen failed"));
    }

    @Test
    public void parksRepliesAndReadsThem() {
        NativeHandsFreeService hf = start();
        event("status", "body", "On standby");
        say("what is the weather");
        // Without auto-speak the reply is parked: the status invites the user to ask for it and no
        // speaking event is sent.
        event("status", "body", "Reply ready · say Hey OPV, read it");
        // The command reached the server on thread-1, and the server's reply echoes it.
        assertEquals(List.of("what is the weather"), server.messages("thread-1"));
        assertEquals("You said: what is the weather", hf.pendingReplies.get(0).text);
        assertTrue(find("speaking", null, null) == null);
        // The wake cooldown, then "read it" speaks the parked reply.
        hold(8000);
        say("read it");
        event("speaking", "text", "You said: what is the weather");
        event("speaking_done", null, null);
        assertTrue(hf.pendingReplies.isEmpty());
    }

    @Test
    public void questionsBeginningWithTellMeAreSent() {
        start();
        event("status", "body", "On standby");
        say("tell me a joke");
        event("status", "body", "Reply ready · say Hey OPV, read it");
        assertEquals(List.of("tell me a joke"), server.messages("thread-1"));
    }

    @Test
    public void expiredTokenIsRefreshed() {
        start();
        event("status", "body", "On standby");
        // The access token the session holds is now rejected by the server, so sending the command
        // must go through a refresh first.
        server.expire(tokens[0]);
        say("what is the weather");
        event("status", "body", "Reply ready · say Hey OPV, read it");
        assertEquals(List.of("what is the weather"), server.messages("thread-1"));
        assertTrue(server.requests.toString(), server.requests.contains("POST v1/auth/refresh"));
        Map<?, ?> session = (Map<?, ?>) call("opv/session", "read", args("defaultServer", "")).value;
        // The session read from Dart holds a new access token after the refresh.
        assertFalse(tokens[0].equals(session.get("access")));
    }

    @Test
    public void stopClearsRepliesAndFillerIsGated() {
        NativeHandsFreeService hf = start();
        event("status", "body", "On standby");
        // A filler word is gated: the user hears the retry status and nothing is sent to the
        // server.
        say("um");
        event("status", "title", "Didn't catch that");
        assertTrue(server.messages("thread-1").isEmpty());
        // A new start of the service, without the 15 s quiet after the gate.
        stop();
        hf = start();
        say("what is the weather");
        event("status", "body", "Reply ready · say Hey OPV, read it");
        assertEquals(1, hf.pendingReplies.size());
        hold(8000);
        // Saying stop drops every parked reply.
        say("stop");
        event("status", "title", "Stopped");
        assertTrue(hf.pendingReplies.isEmpty());
    }

    @Test
    public void stopSpeakingEndsReply() {
        // With auto-speak on, the reply is played instead of parked.
        setPref("opv_auto_speak_replies", true);
        NativeHandsFreeService hf = start();
        event("status", "body", "On standby");
        say("what is the weather");
        // The player sets speaking, then moves the service to the media type too.
        waitFor(() -> hf.getForegroundServiceType()
                == (ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK), 10_000);
        events.clear();
        // The stop call queues an intent for the service; it is delivered here as the second start
        // command, as the system would.
        assertEquals(true, call(HF, "stopSpeaking", args("session_id", sessionId)).value);
        service.withIntent(app.getNextStartedService()).startCommand(0, 2);
        // Speaking is already false after that one command, before any later event.
        assertFalse(SpeechPlayback.speaking);
        event("status", "body", "On standby");
        // One speaking_done from the stop, one from the worker once its reply has ended.
        waitFor(() -> events.stream().filter(e -> e.get("name").equals("speaking_done")).count() == 2, 10_000);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, hf.getForegroundServiceType());
        // The log records that the reply was cut short.
        assertTrue(readLog().contains("interrupted=true"));
    }

    @Test
    public void readsOnlyThisSessionsLog() throws Exception {
        start();
        event("status", "body", "On standby");
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "opv_native_hf_diag.jsonl"), true)) {
            // A line for another session in the same log file must not reach this session's read.
            out.write("{\"session_id\":\"session-0\",\"ts\":1,\"message\":\"other\"}\n".getBytes("UTF-8"));
        }
        String log = readLog();
        assertTrue(log, log.contains("native: service onCreate") && log.contains("threshold=0.7"));
        assertFalse(log, log.contains("session-0"));
        // Reading clears this session's lines, so a second read right after returns an empty
        // string.
        assertEquals("", readLog());
    }

    @Test
    public void eventsReachDart() {
        // Also the auto-spoken reply of job 2.
        setPref("opv_auto_speak_replies", true);
        // Turns auto-speak on so that a reply is spoken and its events are in the stream.
        start();
        event("status", "body", "On standby");
        say("what is the weather");
        event("speaking", "text", "You said: what is the weather");
        event("speaking_done", null, null);
        List<Object> names = new ArrayList<>();
        for (Map<?, ?> event : events) {
            // Every event names the session it belongs to.
            assertEquals(sessionId, event.get("session_id"));
            names.add(event.get("name"));
        }
        // Compares the first occurrence of each name, so the stream's order is status, heard,
        // speaking, speaking_done.
        assertTrue(names.toString(), names.indexOf("status") < names.indexOf("heard")
                && names.indexOf("heard") < names.indexOf("speaking")
                && names.indexOf("speaking") < names.indexOf("speaking_done"));
    }
}
