package ai.vault.opv_app;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest extends AppTest {
    @Test
    public void readsSession() {
        Reply reply = call("opv/session", "read", args("defaultServer", ""));
        assertEquals(sessionId, ((Map<?, ?>) reply.value).get("id"));
        Reply refresh = call("opv/session", "refresh", args("id", sessionId));
        assertEquals(refresh.toString(), server.baseUrl(), ((Map<?, ?>) refresh.value).get("server"));
    }
}
