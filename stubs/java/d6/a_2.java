// Stand-in for the Flutter engine's activity-aware plugin interface (host code, not served here).
package d6;

public interface a_2 {
    void onAttachedToActivity(b binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(b binding);

    void onDetachedFromActivity();
}
