// Stand-in for the Flutter engine's plugin interface (host code, not served here).
package c6;

public interface c_2 {
    void onAttachedToEngine(b binding);

    void onDetachedFromEngine(b binding);
}
