/*
 * Carries a click on a resource within a view as a message of nullable fields, converted to and
 * from a positional list for the message codec. fromList and toList must keep one field order:
 * viewId, resourceId, tag, x, y, width, height. Equality and hashing go through the shared deep
 * helpers field by field, so two messages built from equal lists compare equal and hash alike.
 */
package app.misi.vap_player_android

data class VapResourceClickEventMessage (
  val viewId: Long? = null,
  val resourceId: String? = null,
  val tag: String? = null,
  val x: Double? = null,
  val y: Double? = null,
  val width: Double? = null,
  val height: Double? = null
)
 {
  companion object {

    /**
     * Needs at least seven entries in that order; a wrong element type, such as an Int where a
     * Long is expected, makes its cast throw.
     */
    fun fromList(pigeonVar_list: List<Any?>): VapResourceClickEventMessage {
      val viewId = pigeonVar_list[0] as Long?
      val resourceId = pigeonVar_list[1] as String?
      val tag = pigeonVar_list[2] as String?
      val x = pigeonVar_list[3] as Double?
      val y = pigeonVar_list[4] as Double?
      val width = pigeonVar_list[5] as Double?
      val height = pigeonVar_list[6] as Double?
      return VapResourceClickEventMessage(viewId, resourceId, tag, x, y, width, height)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      viewId,
      resourceId,
      tag,
      x,
      y,
      width,
      height,
    )
  }

  override fun equals(other: Any?): Boolean {
    if (other == null || other.javaClass != javaClass) {
      return false
    }
    if (this === other) {
      return true
    }
    val that = other as VapResourceClickEventMessage
    return VapPlayerMessagesPigeonUtils.deepEquals(this.viewId, that.viewId) &&
        VapPlayerMessagesPigeonUtils.deepEquals(this.resourceId, that.resourceId) &&
        VapPlayerMessagesPigeonUtils.deepEquals(this.tag, that.tag) &&
        VapPlayerMessagesPigeonUtils.deepEquals(this.x, that.x) &&
        VapPlayerMessagesPigeonUtils.deepEquals(this.y, that.y) &&
        VapPlayerMessagesPigeonUtils.deepEquals(this.width, that.width) &&
        VapPlayerMessagesPigeonUtils.deepEquals(this.height, that.height)
  }

  override fun hashCode(): Int {
    // Starting from the class hash and multiplying by 31 before each field makes field order
    // matter and keeps the hash consistent with equals.
    var result = javaClass.hashCode()
    result = 31 * result + VapPlayerMessagesPigeonUtils.deepHash(this.viewId)
    result = 31 * result + VapPlayerMessagesPigeonUtils.deepHash(this.resourceId)
    result = 31 * result + VapPlayerMessagesPigeonUtils.deepHash(this.tag)
    result = 31 * result + VapPlayerMessagesPigeonUtils.deepHash(this.x)
    result = 31 * result + VapPlayerMessagesPigeonUtils.deepHash(this.y)
    result = 31 * result + VapPlayerMessagesPigeonUtils.deepHash(this.width)
    result = 31 * result + VapPlayerMessagesPigeonUtils.deepHash(this.height)
    return result
  }
}
