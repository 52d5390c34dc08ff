/*
 * Carries the settings for one playback request and converts them to and from a flat ten-element
 * list, where each field's position in toList is the index that fromList reads it back from.
 * Equality and hashing go field by field through VapPlayerMessagesPigeonUtils.deepEquals and
 * deepHash rather than the data class defaults, so both must list the same fields. Every field is
 * nullable and defaults to null, so a request can be built with any subset filled in.
 */
package app.misi.vap_player_android

/**
 * Playback request passed over the Pigeon channel.
 */
data class VapPlayRequestMessage (
  val viewId: Long? = null,
  val sourceType: VapSourceTypeMessage? = null,
  val source: String? = null,
  val assetPackage: String? = null,
  val repeatCount: Long? = null,
  val mute: Boolean? = null,
  val contentMode: VapContentModeMessage? = null,
  val fps: Long? = null,
  val frameEventsEnabled: Boolean? = null,
  val tagValues: Map<String, String>? = null
)
{
  /**
   * Order is part of the contract: index 0 is viewId through index 9 is tagValues, and fromList
   * reads by the same indices, so adding or reordering a field means changing both methods
   * together.
   */
  fun toList(): List<Any?> {
    return listOf(
      viewId,
      sourceType,
      source,
      assetPackage,
      repeatCount,
      mute,
      contentMode,
      fps,
      frameEventsEnabled,
      tagValues,
    )
  }
  override fun equals(other: Any?): Boolean {
    // Requires the exact same runtime class, so null or any other type returns false before the
    // identity shortcut below is reached.
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val message = other as VapPlayRequestMessage
    // Fields are compared in declaration order and && stops at the first mismatch; two requests
    // with every field null compare equal.
    return VapPlayerMessagesPigeonUtils.deepEquals(viewId, message.viewId) &&
      VapPlayerMessagesPigeonUtils.deepEquals(sourceType, message.sourceType) &&
      VapPlayerMessagesPigeonUtils.deepEquals(source, message.source) &&
      VapPlayerMessagesPigeonUtils.deepEquals(assetPackage, message.assetPackage) &&
      VapPlayerMessagesPigeonUtils.deepEquals(repeatCount, message.repeatCount) &&
      VapPlayerMessagesPigeonUtils.deepEquals(mute, message.mute) &&
      VapPlayerMessagesPigeonUtils.deepEquals(contentMode, message.contentMode) &&
      VapPlayerMessagesPigeonUtils.deepEquals(fps, message.fps) &&
      VapPlayerMessagesPigeonUtils.deepEquals(frameEventsEnabled, message.frameEventsEnabled) &&
      VapPlayerMessagesPigeonUtils.deepEquals(tagValues, message.tagValues)
  }
  override fun hashCode(): Int {
    // Seeding with the class hash and folding each field as 31 * result + h makes the result
    // depend on field order: with seed s and field hashes h1 and h2, the first two steps give 31 *
    // (31 * s + h1) + h2.
    var result = javaClass.hashCode()
    result = 31 * result + VapPlayerMessagesPigeonUtils.deepHash(viewId)
    result = 31 * result + VapPlayerMessagesPigeonUtils.deepHash(sourceType)
    result = 31 * result + VapPlayerMessagesPigeonUtils.deepHash(source)
    result = 31 * result + VapPlayerMessagesPigeonUtils.deepHash(assetPackage)
    result = 31 * result + VapPlayerMessagesPigeonUtils.deepHash(repeatCount)
    result = 31 * result + VapPlayerMessagesPigeonUtils.deepHash(mute)
    result = 31 * result + VapPlayerMessagesPigeonUtils.deepHash(contentMode)
    result = 31 * result + VapPlayerMessagesPigeonUtils.deepHash(fps)
    result = 31 * result + VapPlayerMessagesPigeonUtils.deepHash(frameEventsEnabled)
    result = 31 * result + VapPlayerMessagesPigeonUtils.deepHash(tagValues)
    return result
  }
  companion object {
    /**
     * Expects at least ten elements, or indexing throws IndexOutOfBoundsException; an element of
     * the wrong type throws ClassCastException at its cast, and a null element becomes a null
     * field. The Map cast is unchecked, so its key and value types are not verified here.
     */
    fun fromList(pigeonVar_list: List<Any>): VapPlayRequestMessage {
      val viewId = pigeonVar_list[0] as Long?
      val sourceType = pigeonVar_list[1] as VapSourceTypeMessage?
      val source = pigeonVar_list[2] as String?
      val assetPackage = pigeonVar_list[3] as String?
      val repeatCount = pigeonVar_list[4] as Long?
      val mute = pigeonVar_list[5] as Boolean?
      val contentMode = pigeonVar_list[6] as VapContentModeMessage?
      val fps = pigeonVar_list[7] as Long?
      val frameEventsEnabled = pigeonVar_list[8] as Boolean?
      val tagValues = pigeonVar_list[9] as Map<String, String>?
      return VapPlayRequestMessage(viewId, sourceType, source, assetPackage, repeatCount, mute, contentMode, fps, frameEventsEnabled, tagValues)
    }
  }
}
