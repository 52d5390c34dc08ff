/*
 * Tests the diagnostic_log channel. Each log call is answered with a null result, appended as one
 * timestamped line to one_click_login.log in the external diagnostics folder, and echoed to logcat
 * at WARN under its tag.
 */
package com.mellaza.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DiagnosticLogTest {
    @Test
    fun logCallIsAnsweredAndAppendedToTheDiagnosticFile() {
        val app = AppHarness()
        assertEquals(listOf(null), app.call("lingguo/diagnostic_log", "log", mapOf("tag" to "Login", "message" to "step 1")))
        assertEquals(listOf(null), app.call("lingguo/diagnostic_log", "log", mapOf("tag" to " ", "message" to "")))

        // A blank tag is written as AppDiag, and an empty message as a dash.
        val lines = File(app.activity.getExternalFilesDir("diagnostics"), "one_click_login.log").readLines()
        assertEquals(2, lines.size)
        assertTrue(lines[0], lines[0].matches(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d\.\d{3} Login step 1""")))
        assertTrue(lines[1], lines[1].endsWith(" AppDiag -"))
        assertTrue(ShadowLog.getLogsForTag("Login").any { it.type == android.util.Log.WARN && it.msg == "step 1" })
        // An unknown method gets no result envelope at all.
        assertEquals(null, app.call("lingguo/diagnostic_log", "nope"))
    }
}
