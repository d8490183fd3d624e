// Stand-in for Flutter's PluginRegistry of the older embedding: what a Registrar hands a plugin.
package io.flutter.plugin.common;

import android.app.Activity;

public interface PluginRegistry {
    interface Registrar {
        Activity activity();

        BinaryMessenger messenger();
    }
}
