// Stand-in for the Flutter engine's method reply (host code, not served here).
package g6;

public interface q_2 {
    void success(Object value);

    void error(String code, String message, Object details);

    void notImplemented();
}
