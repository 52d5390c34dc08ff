package app.misi.vap_player_android

/**
 * Kinds of playback events, with their raw values.
 */
enum class VapPlaybackEventTypeMessage(val raw: Int) {
  CONFIG_READY(0),
  STARTED(1),
  FRAME(2),
  COMPLETE(3),
  DESTROY(4),
  STOPPED(5),
  FAILED(6);

  companion object {
    /**
     * An unknown raw value yields null instead of throwing.
     */
    fun ofRaw(raw: Int): VapPlaybackEventTypeMessage? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
