// Example of the VAP library: plays its caller and the Dart side through the Flutter stand-in.
// Arguments: TAG=VALUE pairs (the play request's tag values), then optionally the image text Dart answers with.
package examples

import app.misi.vap_player_android.VapContentModeMessage
import app.misi.vap_player_android.VapImageResolveRequestMessage
import app.misi.vap_player_android.VapImageResolveResultMessage
import app.misi.vap_player_android.VapPlayRequestMessage
import app.misi.vap_player_android.VapPlaybackEventMessage
import app.misi.vap_player_android.VapPlaybackEventTypeMessage
import app.misi.vap_player_android.VapResourceApi
import app.misi.vap_player_android.VapSourceTypeMessage
import app.misi.vap_player_android.resolveTextResourceValue
import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Each argument holding '=' becomes one tag, split at its first '=', so a=b=c maps a to b=c; a
 * repeated tag keeps its last value.
 */
fun main(args: Array<String>) {
    val tags = args.filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
    // The first argument without '=' is the text the Dart handler answers with, or "PNG" if there
    // is none.
    val imageText = args.firstOrNull { '=' !in it } ?: "PNG"
    val codec = VapResourceApi.codec
    val request = VapPlayRequestMessage(7, VapSourceTypeMessage.NETWORK, "https://cdn.example/gift.mp4", null, 1, false,
        VapContentModeMessage.ASPECT_FIT, 30, true, tags)
    val messages = listOf(request, VapPlaybackEventMessage(7, VapPlaybackEventTypeMessage.FRAME, 12, 720, 1280, 30, true))
    for (message in messages) {
        // The decoded value is compared with deep equality, so the tag map is checked entry by
        // entry rather than by reference.
        val back = codec.decodeMessage(codec.encodeMessage(message))
        println("round trip ${back == message}: $back")
    }
    (tags.keys + "missing").forEach { println("text $it -> ${resolveTextResourceValue(tags, it)}") }

    val executor = DartExecutor()
    val api = VapResourceApi(executor.binaryMessenger)
    val channel = "dev.flutter.pigeon.vap_player_platform_interface.VapResourceApi.resolveImage"
    val image = VapImageResolveRequestMessage(7, "avatar", tags.keys.firstOrNull() ?: "avatar", 96, 96)
    // Makes one callback per label, which prints the image bytes as text on success or the error's
    // class and message on failure.
    val show = { label: String -> { result: Result<VapImageResolveResultMessage> ->
        println("$label: " + result.fold({ "image ${String(it.imageBytes!!)}" }, { "failure ${it.javaClass.simpleName} ${it.message}" }))
    } }
    // The handler gets the decoded argument list, whose first element is the request message, and
    // answers with a one-element success envelope.
    executor.dart.handle(channel, codec) { listOf(VapImageResolveResultMessage("$imageText for ${(it as List<*>)[0]}".toByteArray())) }
    api.resolveImage(image, show("dart answers"))
    // A three-element reply is read as an error of code, message and details, and it reaches the
    // callback as a failure.
    executor.dart.handle(channel, codec) { listOf("not_found", "no image for ${image.tag}", null) }
    api.resolveImage(image, show("dart errs"))
    // With the handler removed, the call finds no listener and the callback gets the channel-error
    // failure.
    executor.dart.handle(channel, codec, null)
    api.resolveImage(image, show("no handler"))
}
