// Stand-in for the Flutter engine's method call handler (host code, not served here).
package g6;

public interface p_2 {
    /**
     * Declares throws Exception, unlike Flutter's MethodCallHandler, whose onMethodCall declares
     * none.
     */
    void onMethodCall(o_2 call, q_2 result) throws Exception;
}
