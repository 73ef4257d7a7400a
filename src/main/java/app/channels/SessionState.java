/*
 * Holds one session's id, server and tokens with no way to change them after construction; toMap
 * turns it into the map replied over the channel.
 */
package app.channels;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The signed-in session as the Dart side stores it: account id, server base URL (ending in "/")
 * and the two tokens. An empty id means nobody is signed in.
 */
public final class SessionState {
    public final String id;
    public final String server;
    public final String accessToken;
    public final String refreshToken;

    public SessionState(String id, String server, String accessToken, String refreshToken) {
        this.id = id;
        this.server = server;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    /**
     * LinkedHashMap keeps the keys in the order id, server, access, refresh; the tokens go under
     * the short keys "access" and "refresh", the same keys the session "change" call takes.
     */
    public final Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("server", server);
        map.put("access", accessToken);
        map.put("refresh", refreshToken);
        return map;
    }
}
