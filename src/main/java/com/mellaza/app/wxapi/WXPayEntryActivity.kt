/*
 * Routes each intent, whether from creation or reuse, to WechatAuthBridge.handleIntent under the
 * WechatPay log tag, then finishes without logging the intent's contents.
 */
package com.mellaza.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.mellaza.app.WechatAuthBridge

class WXPayEntryActivity : Activity() {
    private val logTag = "WechatPay"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(logTag, "WXPayEntryActivity onCreate")
        handleWechatIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that getIntent returns the newest one.
        setIntent(intent)
        Log.i(logTag, "WXPayEntryActivity onNewIntent")
        handleWechatIntent(intent)
    }

    private fun handleWechatIntent(intent: Intent?) {
        WechatAuthBridge.handleIntent(applicationContext, intent)
        finish()
    }
}
