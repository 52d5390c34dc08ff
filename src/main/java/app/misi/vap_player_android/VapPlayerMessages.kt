/*
 * Defines the messages that travel between this platform side and Dart for animation playback and
 * image lookup, and the codec that carries them. Each message flattens to a positional list with
 * toList, and its companion fromList rebuilds it from the same indices, so the two must change
 * together. The codec writes each enum and message after its own type byte and sends the body back
 * through writeValue, so enums and messages nested in a body get their own tags too. Equality and
 * hashing go through VapPlayerMessagesPigeonUtils, so byte arrays, lists and maps inside messages
 * compare by content.
 */
package app.misi.vap_player_android

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * How the player fits the animation into its view, with raw values.
 */
enum class VapContentModeMessage(val raw: Int) {
  SCALE_TO_FILL(0),
  ASPECT_FIT(1),
  ASPECT_FILL(2);

  companion object {
    /**
     * This is a linear search over the cases. A raw value that no case has gives null, and the
     * codec passes that on as a null value instead of failing.
     */
    fun ofRaw(raw: Int): VapContentModeMessage? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}

/**
 * Asks Dart for the image of one resource slot: the view, the resource id and tag, and the slot's size.
 */
data class VapImageResolveRequestMessage (
  val viewId: Long? = null,
  val resourceId: String? = null,
  val tag: String? = null,
  val width: Long? = null,
  val height: Long? = null
)
{
  /**
   * The positions here must match the indices read in fromList: viewId 0, resourceId 1, tag 2,
   * width 3 and height 4.
   */
  fun toList(): List<Any?> {
    return listOf(
      viewId,
      resourceId,
      tag,
      width,
      height,
    )
  }
  /**
   * This replaces the data-class equals so that each field goes through deepEquals. The class
   * check comes first, so an instance of any other class is never equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val message = other as VapImageResolveRequestMessage
    return VapPlayerMessagesPigeonUtils.deepEquals(viewId, message.viewId) &&
      VapPlayerMessagesPigeonUtils.deepEquals(resourceId, message.resourceId) &&
      VapPlayerMessagesPigeonUtils.deepEquals(tag, message.tag) &&
      VapPlayerMessagesPigeonUtils.deepEquals(width, message.width) &&
      VapPlayerMessagesPigeonUtils.deepEquals(height, message.height)
  }
  override fun hashCode(): Int {
    // Starts from the class hash and folds in each field with factor 31 using deepHash, so that
    // values equal under equals get equal hashes.
    var result = javaClass.hashCode()
    result = 31 * result + VapPlayerMessagesPigeonUtils.deepHash(viewId)
    result = 31 * result + VapPlayerMessagesPigeonUtils.deepHash(resourceId)
    result = 31 * result + VapPlayerMessagesPigeonUtils.deepHash(tag)
    result = 31 * result + VapPlayerMessagesPigeonUtils.deepHash(width)
    result = 31 * result + VapPlayerMessagesPigeonUtils.deepHash(height)
    return result
  }
  companion object {
    /**
     * Each element is cast to its field type. An element of another type throws
     * ClassCastException, and a list shorter than five throws IndexOutOfBoundsException.
     */
    fun fromList(pigeonVar_list: List<Any?>): VapImageResolveRequestMessage {
      val viewId = pigeonVar_list[0] as Long?
      val resourceId = pigeonVar_list[1] as String?
      val tag = pigeonVar_list[2] as String?
      val width = pigeonVar_list[3] as Long?
      val height = pigeonVar_list[4] as Long?
      return VapImageResolveRequestMessage(viewId, resourceId, tag, width, height)
    }
  }
}

/**
 * Dart's answer to an image request: the encoded image bytes.
 */
data class VapImageResolveResultMessage (
  val imageBytes: ByteArray? = null
)
{
  fun toList(): List<Any?> {
    return listOf(
      imageBytes,
    )
  }
  /**
   * A generated data-class equals would compare the ByteArray by reference. Going through
   * deepEquals compares its bytes, so two results holding the same image are equal.
   */
  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val message = other as VapImageResolveResultMessage
    return VapPlayerMessagesPigeonUtils.deepEquals(imageBytes, message.imageBytes)
  }
  override fun hashCode(): Int {
    // Hashing the bytes by content through deepHash keeps equal images at equal hashes, which
    // matches equals.
    return 31 * javaClass.hashCode() + VapPlayerMessagesPigeonUtils.deepHash(imageBytes)
  }
  companion object {
    fun fromList(pigeonVar_list: List<Any?>): VapImageResolveResultMessage {
      return VapImageResolveResultMessage(pigeonVar_list[0] as ByteArray?)
    }
  }
}

/**
 * An error reply from Dart, or a channel failure.
 */
class FlutterError (
  val code: String,
  override val message: String? = null,
  val details: Any? = null
) : Throwable()

object VapPlayerMessagesPigeonUtils {
  fun createConnectionError(channelName: String): FlutterError {
    // This is the error used when a call finds no listener on its channel. Its details are an
    // empty string, not null.
    return FlutterError("channel-error",  "Unable to establish connection on channel: '$channelName'.", "")
  }

  /**
   * Arrays compare by content, lists element by element and maps entry by entry, each recursively.
   */
  fun deepEquals(a: Any?, b: Any?): Boolean {
    // ByteArray needs its own check because it is not an Array<*>, and == on arrays compares
    // references.
    if (a is ByteArray && b is ByteArray) {
      return a.contentEquals(b)
    }
    if (a is Array<*> && b is Array<*>) {
      return a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
    }
    if (a is List<*> && b is List<*>) {
      return a.size == b.size && a.indices.all { deepEquals(a[it], b[it]) }
    }
    if (a is Map<*, *> && b is Map<*, *>) {
      // containsKey tells a missing key apart from a key mapped to null. For example, {a=null} and
      // {b=null} have the same size, but a is absent from the second map, so they differ.
      return a.size == b.size && a.all { (key, value) -> b.containsKey(key) && deepEquals(value, b[key]) }
    }
    // Mixed kinds fall through to == and are unequal. An Array and a List holding the same items
    // are one example.
    return a == b
  }

  /**
   * Agrees with deepEquals: equal values give equal hashes. Map entries are summed, so their order does not count.
   */
  fun deepHash(value: Any?): Int {
    // Example: an empty list hashes to 1, and [null] hashes to 31*1+0 = 31. A map {k=v} hashes to
    // deepHash(k) xor deepHash(v).
    return when (value) {
      null -> 0
      is ByteArray -> value.contentHashCode()
      is Array<*> -> value.fold(1) { result, item -> 31 * result + deepHash(item) }
      is List<*> -> value.fold(1) { result, item -> 31 * result + deepHash(item) }
      is Map<*, *> -> value.entries.sumOf { deepHash(it.key) xor deepHash(it.value) }
      else -> value.hashCode()
    }
  }
}

/**
 * Writes every enum and message of this package after its own type byte: enums by raw value, messages as their
 * toList. An unknown raw value reads back as null.
 */
class VapPlayerMessagesPigeonCodec : StandardMessageCodec() {
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    // Tags 129 to 136 are read here, and any other tag goes to the base codec's standard types.
    return when (type) {
      // readRaw gives null for an encoded null, and ofRaw gives null for an unknown raw value, so
      // both decode to null.
      129.toByte() -> readRaw(buffer)?.let { VapSourceTypeMessage.ofRaw(it) }
      130.toByte() -> readRaw(buffer)?.let { VapContentModeMessage.ofRaw(it) }
      131.toByte() -> readRaw(buffer)?.let { VapPlaybackEventTypeMessage.ofRaw(it) }
      // The body is read back as a standard list. If it is not a list, the result is null instead
      // of a message.
      132.toByte() -> (readValue(buffer) as? List<Any>)?.let { VapPlayRequestMessage.fromList(it) }
      133.toByte() -> (readValue(buffer) as? List<Any>)?.let { VapPlaybackEventMessage.fromList(it) }
      134.toByte() -> (readValue(buffer) as? List<Any?>)?.let { VapResourceClickEventMessage.fromList(it) }
      135.toByte() -> (readValue(buffer) as? List<Any?>)?.let { VapImageResolveRequestMessage.fromList(it) }
      136.toByte() -> (readValue(buffer) as? List<Any?>)?.let { VapImageResolveResultMessage.fromList(it) }
      else -> super.readValueOfType(type, buffer)
    }
  }

  override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
    // Anything not listed here, including plain lists and maps, goes to the base codec, which
    // writes their elements back through this override.
    when (value) {
      is VapSourceTypeMessage -> writeTyped(stream, 129, value.raw)
      is VapContentModeMessage -> writeTyped(stream, 130, value.raw)
      is VapPlaybackEventTypeMessage -> writeTyped(stream, 131, value.raw)
      is VapPlayRequestMessage -> writeTyped(stream, 132, value.toList())
      is VapPlaybackEventMessage -> writeTyped(stream, 133, value.toList())
      is VapResourceClickEventMessage -> writeTyped(stream, 134, value.toList())
      is VapImageResolveRequestMessage -> writeTyped(stream, 135, value.toList())
      is VapImageResolveResultMessage -> writeTyped(stream, 136, value.toList())
      else -> super.writeValue(stream, value)
    }
  }

  private fun writeTyped(stream: ByteArrayOutputStream, type: Int, value: Any?) {
    // Writes the tag byte first and then the body through writeValue, so any enum or message
    // inside the body gets its own tag as well.
    stream.write(type)
    writeValue(stream, value)
  }

  /**
   * The base codec returns the stored number as an Int or a Long. toInt narrows either one, and
   * null stays null.
   */
  private fun readRaw(buffer: ByteBuffer): Int? = (readValue(buffer) as Number?)?.toInt()
}
