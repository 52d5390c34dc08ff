/*
 * Maps source kinds to wire integers; unknown integers decode to null.
 */
package app.misi.vap_player_android

enum class VapSourceTypeMessage(val raw: Int) {
    ASSET(0),
    FILE(1),
    NETWORK(2);

    companion object {
        fun ofRaw(raw: Int): VapSourceTypeMessage? {
            return values().firstOrNull { it.raw == raw }
        }
    }
}
