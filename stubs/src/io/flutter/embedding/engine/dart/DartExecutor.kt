// Stand-in for the Flutter engine's Dart executor, not Flutter's own code: the messenger between the platform's
// channels and the Dart side, which here is played by a person or a test through DartSide.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec
import io.flutter.plugin.common.StandardMessageCodec
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

class DartExecutor : BinaryMessenger {
    private val platformHandlers = ConcurrentHashMap<String, BinaryMessenger.BinaryMessageHandler>()
    val binaryMessenger: BinaryMessenger get() = this

    /** The Dart end of every channel. */
    val dart = DartSide(this)

    /** Platform to Dart. */
    override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
        dart.receive(channel, message) { callback?.reply(it) }
    }

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
        if (handler == null) platformHandlers.remove(channel) else platformHandlers[channel] = handler
    }

    /** Dart to platform; a channel with no platform handler replies with no bytes. */
    internal fun sendToPlatform(channel: String, message: ByteBuffer?, reply: (ByteBuffer?) -> Unit) {
        val handler = platformHandlers[channel] ?: return reply(null)
        handler.onMessage(message, BinaryMessenger.BinaryReply { reply(it) })
    }
}

/**
 * Plays Dart. A call's reply is the decoded envelope: [result], [code, message, details], or null for not implemented.
 * What the platform sends to Dart goes to the channel's listener or handler, else to [onMethod] as a method call.
 */
class DartSide internal constructor(private val executor: DartExecutor) {
    private val codec = StandardMessageCodec.INSTANCE
    private val listeners = ConcurrentHashMap<String, (Any?) -> Unit>()
    private val handlers = ConcurrentHashMap<String, (ByteBuffer?) -> ByteBuffer?>()

    /** Answers the platform's invokeMethod on channels without a handler: (channel, method, arguments) -> result. */
    @Volatile var onMethod: ((String, String, Any?) -> Any?)? = null

    fun call(channel: String, method: String, arguments: Any? = null, reply: (List<*>?) -> Unit) {
        executor.sendToPlatform(channel, codec.encodeMessage(listOf(method, arguments))) { reply(codec.decodeMessage(it) as List<*>?) }
    }

    fun listen(channel: String, arguments: Any? = null, onEvent: (Any?) -> Unit) {
        listeners[channel] = onEvent
        call(channel, "listen", arguments) {}
    }

    fun cancel(channel: String) {
        call(channel, "cancel") {}
        listeners.remove(channel)
    }

    /** Answers a platform BasicMessageChannel on [channel] with [codec]; a null handler leaves it unanswered. */
    fun <T> handle(channel: String, codec: MessageCodec<T>, handler: ((T?) -> T?)?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = { codec.encodeMessage(handler(codec.decodeMessage(it))) }
    }

    internal fun receive(channel: String, message: ByteBuffer?, reply: (ByteBuffer?) -> Unit) {
        listeners[channel]?.let { listener -> listener((codec.decodeMessage(message) as List<*>?)?.get(0)); return reply(null) }
        handlers[channel]?.let { return reply(it(message)) }
        val answer = onMethod ?: return reply(null)
        val call = codec.decodeMessage(message) as List<*>
        reply(codec.encodeMessage(listOf(answer(channel, call[0] as String, call[1]))))
    }
}
