/*
 * Ends loading and shows the exception message as a long toast, or a Chinese fallback when it is
 * null. The same text is passed to onError.
 */
package com.example.myapplication.ui.profile

import android.content.Context

/**
 * 处理异常
 */
internal fun saveProfileError(
    e: Exception,
    onLoadingChange: (Boolean) -> Unit,
    context: Context,
    onError: (String) -> Unit
) {
    onLoadingChange(false)
    val errorMsg = e.message ?: "發生未知錯誤"
    android.widget.Toast.makeText(
        context,
        errorMsg,
        android.widget.Toast.LENGTH_LONG
    ).show()
    onError(errorMsg)
}
