/*
 * Sends an image-resolve request to the Dart side over a Pigeon basic message channel and hands
 * the reply to a Result callback. Each call names its channel from a fixed prefix plus an optional
 * suffix, so instances with different suffixes use separate channels, while all share one lazily
 * created codec.
 */
package app.misi.vap_player_android

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

class VapResourceApi
/** Constructor which sets the binary messenger to use for communication. */
(
    private val binaryMessenger: BinaryMessenger,
    private val messageChannelSuffix: String = ""
) {


  fun resolveImage(
      requestArg: VapImageResolveRequestMessage,
      callback: (Result<VapImageResolveResultMessage>) -> Unit
  ) {
    // An empty suffix adds nothing; a suffix "x" becomes ".x".
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.vap_player_platform_interface.VapResourceApi.resolveImage$separatedMessageChannelSuffix"
    val channel = BasicMessageChannel(binaryMessenger, channelName, codec)
    channel.send(listOf(requestArg)) {
      if (it is List<*>) {
        // A reply longer than one entry holds error code, message and details.
        if (it.size > 1) {
          callback(Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?)))
        } else if (it[0] == null) {
          callback(Result.failure(FlutterError("null-error", "Flutter api returned null value for non-null return value.", "")))
        } else {
          val output = it[0] as VapImageResolveResultMessage
          callback(Result.success(output))
        }
      } else {
        // Any non-list reply becomes a connection error naming this channel.
        callback(Result.failure(VapPlayerMessagesPigeonUtils.createConnectionError(channelName)))
      }
    }
  }
  companion object {
    /** The codec used by VapResourceApi. */
    val codec: MessageCodec<Any?> by lazy {
          VapPlayerMessagesPigeonCodec()
    }
  }
}
