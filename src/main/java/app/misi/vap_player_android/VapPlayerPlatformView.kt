/*
 * Returns the tag's mapped text, or the tag itself when absent or null.
 */
package app.misi.vap_player_android

fun resolveTextResourceValue(
    tagValues: Map<String, String?>,
    tag: String,
): String {
    return tagValues[tag] ?: tag
}
