/*
 * Exercises speech playback through the "opv/audio" channel and through SpeechPlayback's static
 * state. A track is opened with "begin", fed bytes and then played, paused, seeked, sped up or
 * stopped, with "state" returning a map of id, label, playing, position, duration and speed. The
 * hands-free test drives SpeechPlayback directly with a NativeHandsFreeService. During playback
 * the service's foreground type gains media playback on top of the microphone type, and it drops
 * back once the token ends. The final part shows that opening a channel track ends an active
 * hands-free utterance.
 */
package ai.vault.opv_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ServiceInfo;
import android.os.SystemClock;

import app.channels.SpeechPlayback;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest extends AppTest {
    private static final int MIC = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;

    /**
     * Opens a track labelled "Reply", sends it three bytes, and returns the id that "begin" gave.
     */
    private String begin() {
        String id = (String) call("opv/audio", "begin", args("label", "Reply")).value;
        call("opv/audio", "bytes", args("id", id, "bytes", new byte[] {1, 2, 3}));
        return id;
    }

    private Map<?, ?> state() {
        return (Map<?, ?>) call("opv/audio", "state", null).value;
    }

    @Test
    public void playsUntilDone() {
        String id = begin();
        // A null error code means play succeeded.
        assertNull(call("opv/audio", "play", null).code);
        Map<?, ?> state = state();
        assertEquals(id, state.get("id"));
        assertEquals("Reply", state.get("label"));
        assertEquals(true, state.get("playing"));
        assertEquals(1000, state.get("duration"));
        assertTrue(SpeechPlayback.speaking);
        // Polls the state until playing turns false, giving up after 5000.
        waitFor(() -> !(Boolean) state().get("playing"), 5000);
        assertFalse(SpeechPlayback.speaking);
        // Once playback ends, suppressedUntil lies ahead of the current elapsed-realtime clock.
        assertTrue(SpeechPlayback.suppressedUntil > SystemClock.elapsedRealtime());
    }

    @Test
    public void pausesSeeksAndSetsSpeed() {
        begin();
        call("opv/audio", "play", null);
        // Seek and speed are applied while paused: the state shows position 400 and speed 1.5, and
        // playing stays false until play is called again.
        call("opv/audio", "pause", null);
        call("opv/audio", "seek", args("position", 400));
        call("opv/audio", "speed", args("speed", 1.5));
        Map<?, ?> state = state();
        assertEquals(false, state.get("playing"));
        assertEquals(400, state.get("position"));
        assertEquals(1.5, state.get("speed"));
        call("opv/audio", "play", null);
        assertEquals(true, state().get("playing"));
    }

    @Test
    public void stops() {
        String id = begin();
        call("opv/audio", "play", null);
        // Stopping by the track's id succeeds; the state then has no id and speaking is false.
        assertNull(call("opv/audio", "stop", args("id", id)).code);
        Map<?, ?> state = state();
        assertNull(state.get("id"));
        assertEquals(false, state.get("playing"));
        assertFalse(SpeechPlayback.speaking);
    }

    @Test
    public void missingArgumentIsAudioError() {
        // Without a position, seek fails with code "audio" and the message below.
        Reply reply = call("opv/audio", "seek", args());
        assertEquals("audio", reply.code);
        assertEquals("Couldn't update audio playback", reply.message);
    }

    @Test
    public void handsFreePlaysUntilDoneOrStopped() throws Exception {
        NativeHandsFreeService service = Robolectric.buildService(NativeHandsFreeService.class).create().get();
        // Only create() has run, so the test sets the service's notification itself before
        // playback.
        service.notification = service.buildStatusNotification("On standby");
        // This is reset to null in finally, so the rest of this test and later tests run without
        // the service.
        SpeechPlayback.attachedService = service;
        try {
            String token = SpeechPlayback.create(service, "Assistant reply", "hands-free");
            // play runs on its own thread and is joined; the token is still active afterwards, so
            // play returns before playback has ended.
            Thread worker = new Thread(() -> SpeechPlayback.play(token, new byte[] {1, 2}));
            worker.start();
            worker.join();
            assertTrue(SpeechPlayback.isActive(token));
            // While the token plays, the service holds both the microphone and the media-playback
            // types.
            assertEquals(MIC | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service.getForegroundServiceType());
            // The player ends the token, then moves the service back to the microphone type.
            waitFor(() -> !SpeechPlayback.isActive(token) && service.getForegroundServiceType() == MIC, 5000);
            assertTrue(SpeechPlayback.suppressedUntil > SystemClock.elapsedRealtime());
        } finally {
            SpeechPlayback.attachedService = null;
        }

        // A Dart track drops the utterance; stopping the old token leaves the track alone.
        String next = SpeechPlayback.create(activity, "Hands-free", "hands-free-cue");
        SpeechPlayback.play(next, new byte[] {1});
        String id = begin();
        // Opening a channel track with begin() ended the hands-free token.
        assertFalse(SpeechPlayback.isActive(next));
        SpeechPlayback.stop(next);
        // Stopping the ended token does not stop the channel track, which still reports begin()'s
        // id.
        assertEquals(id, state().get("id"));
    }
}
