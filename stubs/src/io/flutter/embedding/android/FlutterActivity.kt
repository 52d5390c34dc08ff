// Stand-in for io.flutter.embedding.android.FlutterActivity, not Flutter's own code: an Activity that creates a
// FlutterEngine with its shell args on create and hands it to configureFlutterEngine; cleans it up on destroy.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterShellArgs

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this, getFlutterShellArgs().toArray())
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    open fun getFlutterShellArgs(): FlutterShellArgs = FlutterShellArgs.fromIntent(intent)

    /** Registers the app's generated plugins; this app has none here. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        pluginFailure?.let { throw it }
    }

    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onDestroy() {
        flutterEngine?.let { cleanUpFlutterEngine(it) }
        flutterEngine = null
        super.onDestroy()
    }

    companion object {
        /** For tests only: what plugin registration throws (null: nothing). */
        @Volatile var pluginFailure: Throwable? = null
    }
}
