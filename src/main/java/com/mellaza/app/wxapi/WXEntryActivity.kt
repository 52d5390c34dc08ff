/*
 * Receives intents sent to this activity from its launch or its reuse and logs a summary of each.
 * It passes each intent to WechatAuthBridge.handleIntent, then finishes at once.
 */
package com.mellaza.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.mellaza.app.WechatAuthBridge

class WXEntryActivity : Activity() {
    private val logTag = "WechatAppAuth"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(logTag, "WXEntryActivity onCreate")
        handleWechatIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later getIntent calls return this one rather than the
        // launching intent.
        setIntent(intent)
        Log.i(logTag, "WXEntryActivity onNewIntent")
        handleWechatIntent(intent)
    }

    private fun handleWechatIntent(intent: Intent?) {
        Log.i(logTag, "WXEntryActivity handle intent: ${summarizeIntent(intent)}")
        // The application context outlives this activity, which finish() ends on the next line.
        WechatAuthBridge.handleIntent(applicationContext, intent)
        finish()
    }

    private fun summarizeIntent(intent: Intent?): String {
        if (intent == null) return "null"
        // Sorting keeps the log order stable, and null categories log as an empty string.
        val categories = intent.categories?.sorted()?.joinToString(",") ?: ""
        // Only the extras keys are logged, never their values.
        val extrasKeys = intent.extras?.keySet()?.sorted()?.joinToString(",") ?: ""
        return "action=${intent.action.orEmpty()} categories=$categories extrasKeys=$extrasKeys"
    }
}
