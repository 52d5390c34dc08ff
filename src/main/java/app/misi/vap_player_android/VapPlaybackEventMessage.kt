/*
 * Describes one playback event for a view, including frame index, size, fps, a mix flag and an
 * optional error code and message. It converts to and from a flat nine-element list whose
 * positions must agree between toList and fromList. Equality and hashing are built field by field
 * on VapPlayerMessagesPigeonUtils helpers, and every field may be null.
 */
package app.misi.vap_player_android

/**
 * One playback event.
 */
data class VapPlaybackEventMessage (
  val viewId: Long? = null,
  val type: VapPlaybackEventTypeMessage? = null,
  val frameIndex: Long? = null,
  val width: Long? = null,
  val height: Long? = null,
  val fps: Long? = null,
  val isMix: Boolean? = null,
  val errorCode: Long? = null,
  val errorMessage: String? = null
)
{
  /**
   * Index 0 is viewId through index 8 is errorMessage; fromList reads the same positions, so both
   * must change together.
   */
  fun toList(): List<Any?> {
    return listOf(
      viewId,
      type,
      frameIndex,
      width,
      height,
      fps,
      isMix,
      errorCode,
      errorMessage,
    )
  }
  override fun equals(other: Any?): Boolean {
    // An object of another class, including null, is never equal, even if its list form would
    // match.
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val message = other as VapPlaybackEventMessage
    // Compared in declaration order, stopping at the first differing field.
    return VapPlayerMessagesPigeonUtils.deepEquals(viewId, message.viewId) &&
      VapPlayerMessagesPigeonUtils.deepEquals(type, message.type) &&
      VapPlayerMessagesPigeonUtils.deepEquals(frameIndex, message.frameIndex) &&
      VapPlayerMessagesPigeonUtils.deepEquals(width, message.width) &&
      VapPlayerMessagesPigeonUtils.deepEquals(height, message.height) &&
      VapPlayerMessagesPigeonUtils.deepEquals(fps, message.fps) &&
      VapPlayerMessagesPigeonUtils.deepEquals(isMix, message.isMix) &&
      VapPlayerMessagesPigeonUtils.deepEquals(errorCode, message.errorCode) &&
      VapPlayerMessagesPigeonUtils.deepEquals(errorMessage, message.errorMessage)
  }
  override fun hashCode(): Int {
    // Each step multiplies by 31 before adding the next field's hash, so equal events that pass
    // equals also hash equally as long as both methods cover the same nine fields.
    var result = javaClass.hashCode()
    result = 31 * result + VapPlayerMessagesPigeonUtils.deepHash(viewId)
    result = 31 * result + VapPlayerMessagesPigeonUtils.deepHash(type)
    result = 31 * result + VapPlayerMessagesPigeonUtils.deepHash(frameIndex)
    result = 31 * result + VapPlayerMessagesPigeonUtils.deepHash(width)
    result = 31 * result + VapPlayerMessagesPigeonUtils.deepHash(height)
    result = 31 * result + VapPlayerMessagesPigeonUtils.deepHash(fps)
    result = 31 * result + VapPlayerMessagesPigeonUtils.deepHash(isMix)
    result = 31 * result + VapPlayerMessagesPigeonUtils.deepHash(errorCode)
    result = 31 * result + VapPlayerMessagesPigeonUtils.deepHash(errorMessage)
    return result
  }
  companion object {
    /**
     * A list shorter than nine elements throws IndexOutOfBoundsException, and a wrongly typed
     * element throws ClassCastException; null elements map to null fields.
     */
    fun fromList(pigeonVar_list: List<Any>): VapPlaybackEventMessage {
      val viewId = pigeonVar_list[0] as Long?
      val type = pigeonVar_list[1] as VapPlaybackEventTypeMessage?
      val frameIndex = pigeonVar_list[2] as Long?
      val width = pigeonVar_list[3] as Long?
      val height = pigeonVar_list[4] as Long?
      val fps = pigeonVar_list[5] as Long?
      val isMix = pigeonVar_list[6] as Boolean?
      val errorCode = pigeonVar_list[7] as Long?
      val errorMessage = pigeonVar_list[8] as String?
      return VapPlaybackEventMessage(viewId, type, frameIndex, width, height, fps, isMix, errorCode, errorMessage)
    }
  }
}
