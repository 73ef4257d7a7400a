// Stand-in for the Flutter engine's activity binding type (host code, not served here).
package d6;

/**
 * Empty, unlike Flutter's ActivityPluginBinding, which declares getActivity and listener
 * registration.
 */
public interface b {
}
