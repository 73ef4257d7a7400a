// Stand-in for the Flutter activity and its engine (host code, not served here): it creates the
// engine's messenger, lets the subclass configure it, attaches plugins (engine, then activity),
// hands new intents to the listeners and detaches everything when it is destroyed.
package flutter;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.g0_2;

import g6.u_2;

import java.util.ArrayList;
import java.util.List;

import p.f3_2;

public class FlutterActivity extends g0_2 {
    public final Messenger messenger = new Messenger();
    private final List<c6.c_2> plugins = new ArrayList<>();
    private c6.b engineBinding;
    private f3_2 activityBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureFlutterEngine(messenger);
        engineBinding = new c6.b(getApplicationContext(), messenger);
        activityBinding = new f3_2(this);
        for (c6.c_2 plugin : plugins) plugin.onAttachedToEngine(engineBinding);
        for (c6.c_2 plugin : plugins) {
            if (plugin instanceof d6.a_2) ((d6.a_2) plugin).onAttachedToActivity(activityBinding);
        }
    }

    public void configureFlutterEngine(Messenger messenger) {}

    public void cleanUpFlutterEngine(Messenger messenger) {}

    /**
     * Plugins added after onCreate are never attached here, unlike Flutter's plugin registry,
     * which attaches a plugin to the running engine and activity as soon as it is added.
     */
    public final void addPlugin(c6.c_2 plugin) {
        plugins.add(plugin);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (u_2 listener : new ArrayList<>(activityBinding.e)) listener.a(intent);
    }

    @Override
    protected void onDestroy() {
        for (c6.c_2 plugin : plugins) {
            if (plugin instanceof d6.a_2) ((d6.a_2) plugin).onDetachedFromActivity();
        }
        for (c6.c_2 plugin : plugins) plugin.onDetachedFromEngine(engineBinding);
        cleanUpFlutterEngine(messenger);
        super.onDestroy();
    }
}
