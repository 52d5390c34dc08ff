/*
 * Turns the WeChat launch extInfo string into an in-app route path, or null when the input matches
 * no known form. The lg_nav: form carries a base64url-encoded UTF-8 URI that must pass strict
 * decoding and validation before its host, path and query are placed under /share/. The
 * live_share: and post_share: forms carry a URL-encoded id, which is decoded, trimmed and encoded
 * again as a single path segment. Each decoding step returns null instead of throwing, so any
 * failure yields no route.
 */
package com.mellaza.app

import java.net.URI
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets

/**
 * 这里只做协议解析，避免把未知输入拼进路由。
 */
object WechatLaunchPayload {
    private const val kLivePrefix = "live_share:"
    private const val kPostPrefix = "post_share:"
    private const val kGenericPrefix = "lg_nav:"
    private const val kMaxNavigationUriLength = 2_048
    private const val kMaxPayloadLength = 3_072

    /**
     * Blank input, or input longer than 3072 characters, is rejected before any prefix is checked.
     */
    fun parsePath(extInfo: String?): String? {
        val value = extInfo
            ?.takeIf { it.isNotBlank() && it.length <= kMaxPayloadLength }
            ?: return null

        if (value.startsWith(kGenericPrefix)) return parseCanonicalPath(value.removePrefix(kGenericPrefix))

        return when {
            // For example, live_share:a%20b decodes to the id "a b" and gives
            // /wechat/share/live/a%20b.
            value.startsWith(kLivePrefix) -> decodeLegacyId(value.removePrefix(kLivePrefix))?.let {
                "/wechat/share/live/${encodePathSegment(it)}"
            }
            value.startsWith(kPostPrefix) -> decodeLegacyId(value.removePrefix(kPostPrefix))?.let {
                "/wechat/share/post/${encodePathSegment(it)}"
            }
            else -> null
        }
    }

    private fun parseCanonicalPath(encoded: String): String? {
        val bytes = decodeBase64Url(encoded) ?: return null
        val candidate = decodeUtf8(bytes) ?: return null
        val uri = validateCanonicalUri(candidate) ?: return null
        val path = uri.rawPath.orEmpty()
        val query = uri.rawQuery?.let { "?$it" }.orEmpty()
        return "/share/${uri.host}$path$query"
    }

    private fun validateCanonicalUri(value: String): URI? {
        if (value.length > kMaxNavigationUriLength) return null
        val uri = runCatching { URI(value) }.getOrNull() ?: return null
        // Accepts only the lg scheme in any letter case, with a non-blank host and no user info,
        // port or fragment.
        return uri.takeIf {
            it.scheme.equals("lg", ignoreCase = true)
                && !it.host.isNullOrBlank()
                && it.rawUserInfo == null
                && it.port == -1
                && it.rawFragment == null
        }
    }

    private fun decodeBase64Url(value: String): ByteArray? {
        // No padding is accepted, since '=' is outside the alphabet; a length of 1 mod 4 cannot
        // encode whole bytes.
        if (value.isEmpty() || value.length % 4 == 1) return null
        value.forEach { if (base64UrlValue(it) < 0) return null }

        // Sized at 6 bits per character, rounded down; for example, 3 characters give 18 bits,
        // which is 2 bytes with 2 bits left over.
        val output = ByteArray((value.length * 6) / 8)
        var bits = 0
        var accumulated = 0
        var outputOffset = 0
        value.forEach { character ->
            accumulated = (accumulated shl 6) or base64UrlValue(character)
            bits += 6
            if (bits >= 8) {
                bits -= 8
                output[outputOffset++] = ((accumulated shr bits) and 0xff).toByte()
            }
        }
        // Leftover bits must be zero, so each byte sequence has only one accepted spelling.
        if (bits > 0 && accumulated and ((1 shl bits) - 1) != 0) return null
        return output.copyOf(outputOffset)
    }

    private fun base64UrlValue(character: Char): Int = when (character) {
        in 'A'..'Z' -> character.code - 'A'.code
        in 'a'..'z' -> character.code - 'a'.code + 26
        in '0'..'9' -> character.code - '0'.code + 52
        '-' -> 62
        '_' -> 63
        else -> -1
    }

    /**
     * Invalid UTF-8 makes decode throw instead of substituting characters, and runCatching turns
     * that into null.
     */
    private fun decodeUtf8(bytes: ByteArray): String? = runCatching {
        StandardCharsets.UTF_8
            .newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    }.getOrNull()

    private fun decodeLegacyId(encoded: String): String? =
        runCatching {
            // URLDecoder turns plus signs into spaces and throws on bad percent escapes, which
            // becomes null; an id that is empty after trimming is rejected too.
            URLDecoder.decode(encoded, StandardCharsets.UTF_8)
        }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }

    private fun encodePathSegment(value: String): String = buildString {
        // Works on UTF-8 bytes: only unreserved ASCII characters pass through, and every other
        // byte becomes an uppercase %XX escape, so é becomes %C3%A9 and a slash becomes %2F.
        value.toByteArray(StandardCharsets.UTF_8).forEach { byte ->
            val unsigned = byte.toInt() and 0xff
            when (unsigned.toChar()) {
                in 'A'..'Z', in 'a'..'z', in '0'..'9', '-', '.', '_', '~' ->
                    append(unsigned.toChar())
                else -> append('%').append(unsigned.toString(16).uppercase().padStart(2, '0'))
            }
        }
    }
}
