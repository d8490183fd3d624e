// Stand-in for the Flutter embedding's ActivityPluginBinding: it hands on the activity only.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
