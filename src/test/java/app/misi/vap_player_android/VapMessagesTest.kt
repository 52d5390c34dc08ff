/*
 * Tests the message codec and the text lookup directly, then drives resolveImage against a Dart
 * side that answers from registered handlers. The first test checks that every message kind
 * survives an encode-decode round trip with equal values and equal hashes, that an unknown enum
 * value decodes to null, and how text tags resolve. The second test checks how each kind of Dart
 * reply, and the case of no handler at all, reaches the callback as a Result.
 */
package app.misi.vap_player_android

import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VapMessagesTest {
    private val codec = VapResourceApi.codec

    /**
     * Encodes to a ByteBuffer and decodes it back with the same codec the API uses.
     */
    private fun roundTrip(value: Any?) = codec.decodeMessage(codec.encodeMessage(value))

    @Test
    fun messagesTravelThroughTheCodecAndCompareDeeply() {
        val request = VapPlayRequestMessage(1, VapSourceTypeMessage.FILE, "/a.mp4", "pkg", 2, true, VapContentModeMessage.ASPECT_FILL, 24, false,
            mapOf("name" to "Ann"))
        // Builds one playback event per event type, so every VapPlaybackEventTypeMessage value
        // gets a round trip.
        val messages = VapPlaybackEventTypeMessage.values().map { VapPlaybackEventMessage(1, it, 3, 4, 5, 6, false, 7, "e") } + listOf(
            request, VapResourceClickEventMessage(1, "r", "t", 1.5, 2.5, 3.0, 4.0),
            VapImageResolveRequestMessage(1, "r", "t", 8, 9), VapImageResolveResultMessage(byteArrayOf(1, 2, 3)))
        assertEquals(messages, roundTrip(messages))
        // The hashes come from a separate decode, so equal contents must give equal hashes, byte
        // array included.
        assertEquals(messages.map { it.hashCode() }, (roundTrip(messages) as List<*>).map { it.hashCode() })
        assertEquals(VapImageResolveResultMessage(byteArrayOf(1, 2)).hashCode(), VapImageResolveResultMessage(byteArrayOf(1, 2)).hashCode())
        // copy keeps every other field, so only the tag map differs, and the deep map comparison
        // must notice it.
        assertNotEquals(request, request.copy(tagValues = mapOf("name" to "Bob")))

        val bytes = codec.encodeMessage(VapContentModeMessage.ASPECT_FIT)!!.array()
        // Overwriting the last encoded byte turns the raw value into one that no content mode has,
        // so decoding gives null instead of an error.
        bytes[bytes.size - 1] = 99
        assertNull(codec.decodeMessage(java.nio.ByteBuffer.wrap(bytes)))
        assertEquals(VapContentModeMessage.ASPECT_FIT, roundTrip(VapContentModeMessage.ASPECT_FIT))

        assertEquals("Ann", resolveTextResourceValue(mapOf("name" to "Ann", "nil" to null), "name"))
        // A tag that is mapped to null, or is absent, resolves to its own name.
        assertEquals("nil", resolveTextResourceValue(mapOf("name" to "Ann", "nil" to null), "nil"))
        assertEquals("gone", resolveTextResourceValue(emptyMap(), "gone"))
    }

    @Test
    fun resolveImageIsAnsweredByTheDartSide() {
        val executor = DartExecutor()
        val channel = "dev.flutter.pigeon.vap_player_platform_interface.VapResourceApi.resolveImage"
        val request = VapImageResolveRequestMessage(3, "avatar", "user", 64, 64)
        val results = mutableListOf<Result<VapImageResolveResultMessage>>()
        // A non-empty suffix is added to the channel name after a dot, as the handler registered
        // on the .live channel shows.
        val resolve = { suffix: String -> VapResourceApi(executor.binaryMessenger, suffix).resolveImage(request) { results += it } }
        val seen = mutableListOf<Any?>()
        executor.dart.handle("$channel.live", codec) { seen += it; listOf(VapImageResolveResultMessage(byteArrayOf(7))) }
        resolve("live")
        // The handler sees the call's argument list, which holds only the request message.
        assertEquals(listOf(listOf(request)), seen)
        assertArrayEquals(byteArrayOf(7), results.removeAt(0).getOrThrow().imageBytes)

        val failure = { (results.removeAt(0).exceptionOrNull() as FlutterError).let { listOf(it.code, it.message, it.details) } }
        executor.dart.handle(channel, codec) { listOf("not_found", "no image", "user") }
        resolve("")
        assertEquals(listOf("not_found", "no image", "user"), failure())
        // A one-element reply that holds null is reported as null-error, not as a success with no
        // image.
        executor.dart.handle(channel, codec) { listOf(null) }
        resolve("")
        assertEquals("null-error", failure()[0])
        // With no handler registered, the failure is createConnectionError's error, and it names
        // the full channel.
        executor.dart.handle(channel, codec, null)
        resolve("")
        assertEquals(listOf("channel-error", "Unable to establish connection on channel: '$channel'.", ""), failure())
    }
}
