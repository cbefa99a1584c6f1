/*
 * Opens a URL in a Custom Tab that shows the page title. The NEW_TASK flag lets launchUrl start it
 * from a context that is not an activity.
 */
package com.example.myapplication.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

/**
 * 在 Custom Tab 中打开付款链接。
 */
class ChromeCustomTabsHelper(private val context: Context) {
    fun openPaymentUrl(url: String) {
        val customTabsIntent = CustomTabsIntent.Builder().setShowTitle(true).build()
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        customTabsIntent.launchUrl(context, Uri.parse(url))
    }
}
