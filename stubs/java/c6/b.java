// Stand-in for the Flutter engine's plugin binding (host code, not served here): the application
// context and the messenger.
package c6;

import android.content.Context;

import flutter.Messenger;

/**
 * Holds only two fields; Flutter's plugin binding also exposes the engine, assets and texture
 * registry.
 */
public final class b {
    public final Context a;
    public final Messenger c;

    public b(Context context, Messenger messenger) {
        this.a = context;
        this.c = messenger;
    }
}
