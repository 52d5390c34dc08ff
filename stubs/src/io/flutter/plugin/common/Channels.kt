// Stand-in for the Flutter engine's platform channels (io.flutter.plugin.common), not Flutter's own code: only the
// members this project calls. Channels carry bytes over a BinaryMessenger; StandardMessageCodec really encodes.
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

interface BinaryMessenger {
    fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?)
    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)

    fun interface BinaryReply { fun reply(reply: ByteBuffer?) }
    fun interface BinaryMessageHandler { fun onMessage(message: ByteBuffer?, reply: BinaryReply) }
}

interface MessageCodec<T> {
    fun encodeMessage(message: T?): ByteBuffer?
    fun decodeMessage(message: ByteBuffer?): T?
}

/**
 * Null, booleans, Int, Long, Double, String, ByteArray, List and Map as a type byte and a big-endian payload.
 * A subclass adds its own types (bytes 128 and up) through writeValue and readValueOfType.
 */
open class StandardMessageCodec : MessageCodec<Any?> {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) return null
        val stream = ByteArrayOutputStream()
        writeValue(stream, message)
        return ByteBuffer.wrap(stream.toByteArray())
    }

    override fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) return null
        val value = readValue(message)
        require(!message.hasRemaining()) { "Message corrupted" }
        return value
    }

    /**
     * Sizes are always four big-endian bytes and nothing is padded, whereas Flutter's codec uses
     * the native byte order, writes sizes below 254 in one byte and aligns each double to eight
     * bytes, so these bytes do not match the engine's.
     */
    protected open fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            null -> stream.write(NULL)
            true -> stream.write(TRUE)
            false -> stream.write(FALSE)
            is Int, is Short, is Byte -> { stream.write(INT); stream.write(ByteBuffer.allocate(4).putInt((value as Number).toInt()).array()) }
            is Long -> { stream.write(LONG); stream.write(ByteBuffer.allocate(8).putLong(value).array()) }
            is Double, is Float -> { stream.write(DOUBLE); stream.write(ByteBuffer.allocate(8).putDouble((value as Number).toDouble()).array()) }
            is String -> { stream.write(STRING); writeBytes(stream, value.toByteArray(Charsets.UTF_8)) }
            is ByteArray -> { stream.write(BYTES); writeBytes(stream, value) }
            is List<*> -> { stream.write(LIST); writeSize(stream, value.size); value.forEach { writeValue(stream, it) } }
            is Map<*, *> -> {
                stream.write(MAP)
                writeSize(stream, value.size)
                value.forEach { (key, item) -> writeValue(stream, key); writeValue(stream, item) }
            }
            else -> throw IllegalArgumentException("Unsupported value: '$value' of type '${value.javaClass}'")
        }
    }

    protected fun readValue(buffer: ByteBuffer): Any? {
        require(buffer.hasRemaining()) { "Message corrupted" }
        return readValueOfType(buffer.get(), buffer)
    }

    /**
     * Flutter's codec also reads big integers and typed numeric lists; here those type bytes fall
     * to the else branch and fail as corrupted.
     */
    protected open fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? = when (type.toInt()) {
        NULL -> null
        TRUE -> true
        FALSE -> false
        INT -> buffer.int
        LONG -> buffer.long
        DOUBLE -> buffer.double
        STRING -> String(readBytes(buffer), Charsets.UTF_8)
        BYTES -> readBytes(buffer)
        LIST -> List(buffer.int) { readValue(buffer) }
        MAP -> LinkedHashMap<Any?, Any?>().apply { repeat(buffer.int) { put(readValue(buffer), readValue(buffer)) } }
        else -> throw IllegalArgumentException("Message corrupted")
    }

    private fun writeSize(stream: ByteArrayOutputStream, size: Int) = stream.write(ByteBuffer.allocate(4).putInt(size).array())

    private fun writeBytes(stream: ByteArrayOutputStream, bytes: ByteArray) { writeSize(stream, bytes.size); stream.write(bytes) }

    private fun readBytes(buffer: ByteBuffer): ByteArray = ByteArray(buffer.int).also { buffer.get(it) }

    companion object {
        @JvmField val INSTANCE = StandardMessageCodec()
        private const val NULL = 0
        private const val TRUE = 1
        private const val FALSE = 2
        private const val INT = 3
        private const val LONG = 4
        private const val DOUBLE = 6
        private const val STRING = 7
        private const val BYTES = 8
        private const val LIST = 12
        private const val MAP = 13
    }
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /** The value under [key] of a map argument; null without arguments. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = when (arguments) {
        null -> null
        is Map<*, *> -> arguments[key] as T?
        else -> throw ClassCastException("arguments are not a map")
    }
}

/**
 * A call travels as the list [method, arguments]; a reply as [result] (success), [code, message, details] (error)
 * or no bytes at all (not implemented).
 */
class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    private val codec = StandardMessageCodec.INSTANCE

    fun interface MethodCallHandler { fun onMethodCall(call: MethodCall, result: Result) }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let {
            BinaryMessenger.BinaryMessageHandler { message, reply ->
                val call = codec.decodeMessage(message) as List<*>
                val result = object : Result {
                    override fun success(result: Any?) = reply.reply(codec.encodeMessage(listOf(result)))
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        reply.reply(codec.encodeMessage(listOf(errorCode, errorMessage, errorDetails)))
                    override fun notImplemented() = reply.reply(null)
                }
                // Flutter's channel also answers a thrown RuntimeException with an error reply,
                // but that reply carries the stack trace; here details stay null.
                try {
                    handler.onMethodCall(MethodCall(call[0] as String, call[1]), result)
                } catch (error: RuntimeException) {
                    result.error("error", error.message, null)
                }
            }
        })
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.send(name, codec.encodeMessage(listOf(method, arguments)), null)
    }
}

/** Dart's "listen" and "cancel" arrive as method calls; each event goes to Dart as [event] on the same channel. */
class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    private val codec = StandardMessageCodec.INSTANCE

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    /**
     * Flutter's EventSink also has error and endOfStream; this sink can only send events.
     */
    interface EventSink { fun success(event: Any?) }

    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) {
            messenger.setMessageHandler(name, null)
            return
        }
        var active: AtomicBoolean? = null
        messenger.setMessageHandler(name) { message, reply ->
            val call = codec.decodeMessage(message) as List<*>
            when (call[0]) {
                "listen" -> {
                    // A second listen first cancels the running stream, whose sink then sends nothing.
                    active?.let { it.set(false); handler.onCancel(null) }
                    val open = AtomicBoolean(true).also { active = it }
                    // Flutter's channel catches a RuntimeException from onListen, clears the
                    // active sink and replies with an error; here the exception leaves the message
                    // handler and no reply is sent.
                    handler.onListen(call[1], object : EventSink {
                        override fun success(event: Any?) {
                            if (open.get()) messenger.send(name, codec.encodeMessage(listOf(event)), null)
                        }
                    })
                    reply.reply(codec.encodeMessage(listOf(null)))
                }
                "cancel" -> {
                    val open = active
                    active = null
                    if (open == null) {
                        reply.reply(codec.encodeMessage(listOf("error", "No active stream to cancel", null)))
                    } else {
                        open.set(false)
                        handler.onCancel(call[1])
                        reply.reply(codec.encodeMessage(listOf(null)))
                    }
                }
                else -> reply.reply(null)
            }
        }
    }
}

class BasicMessageChannel<T>(
    private val messenger: BinaryMessenger,
    private val name: String,
    private val codec: MessageCodec<T>,
) {
    fun interface Reply<T> { fun reply(reply: T?) }

    fun send(message: T?, callback: Reply<T>?) {
        messenger.send(name, codec.encodeMessage(message), callback?.let { BinaryMessenger.BinaryReply { bytes -> it.reply(codec.decodeMessage(bytes)) } })
    }
}
