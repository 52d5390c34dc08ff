// Stand-in for the Flutter engine (io.flutter.embedding.engine), not Flutter's own code: it runs no Dart; its
// DartExecutor carries the channels to the Dart side that a person or a test plays.
package io.flutter.embedding.engine

import android.content.Context
import android.content.Intent
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(context: Context, dartVmArgs: Array<String>?) {
    val dartExecutor = DartExecutor()
    val shellArgs: List<String> = dartVmArgs?.toList().orEmpty()
}

class FlutterShellArgs(args: Array<String>) {
    private val args = LinkedHashSet(args.toList())

    fun add(arg: String) { args.add(arg) }

    fun toArray(): Array<String> = args.toTypedArray()

    companion object {
        private val flagExtras = listOf(
            "disable-service-auth-codes",
            "enable-dart-profiling",
            "enable-checked-mode",
            "verify-entry-points",
        )

        /** Shell args from a launch intent's extras: a positive int "vm-service-port" and boolean flags. */
        fun fromIntent(intent: Intent): FlutterShellArgs {
            val args = mutableListOf<String>()
            val port = intent.getIntExtra("vm-service-port", 0)
            if (port > 0) args.add("--vm-service-port=$port")
            flagExtras.filter { intent.getBooleanExtra(it, false) }.forEach { args.add("--$it") }
            return FlutterShellArgs(args.toTypedArray())
        }
    }
}
