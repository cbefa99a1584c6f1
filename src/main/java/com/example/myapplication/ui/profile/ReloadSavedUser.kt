/*
 * Checks a refetched user for an empty id, email, cname or ename. A complete user is stored
 * through SharedPreferencesHelper, then handed to onUserUpdate, and a toast is shown. onSuccess is
 * called at once when the data is incomplete or an exception is thrown. After a successful save it
 * is called 500 ms later from a coroutine.
 */
package com.example.myapplication.ui.profile

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.example.myapplication.model.User
import com.example.myapplication.util.SharedPreferencesHelper
import kotlinx.coroutines.launch

/**
 * 保存重新获取的用户数据并通知更新
 */
internal fun reloadSavedUser(
    updatedUser: User,
    context: Context,
    onSuccess: () -> Unit,
    onUserUpdate: (User) -> Unit,
    coroutineScope: kotlinx.coroutines.CoroutineScope
) {
    try {
        // 验证重新获取的用户数据是否完整
        if (updatedUser.id.isEmpty() || 
            updatedUser.email.isEmpty() || 
            updatedUser.cname.isEmpty() || 
            updatedUser.ename.isEmpty()) {
            // Incomplete data is neither saved nor passed to onUserUpdate, yet onSuccess still
            // fires.
            Log.e("ProfileScreen", "重新获取的用户数据不完整")
            Toast.makeText(context, "獲取的用戶數據不完整", Toast.LENGTH_SHORT).show()
            onSuccess()
            return
        }
        
        SharedPreferencesHelper.saveUser(
            context = context,
            userId = updatedUser.id,
            userEmail = updatedUser.email,
            avatar = updatedUser.avatar,
            cname = updatedUser.cname,
            ename = updatedUser.ename,
            nickname = updatedUser.nickname,
            points = updatedUser.points,
            walletBalance = updatedUser.walletBalance,
            expiryDate = updatedUser.expiryDate
        )
        
        // 通知回调函数，传递完整的用户信息
        onUserUpdate(updatedUser)
        
        // 显示成功消息
        Toast.makeText(context, "資料已更新", Toast.LENGTH_SHORT).show()
        
        // 稍微延迟后调用成功回调
        coroutineScope.launch {
            // If coroutineScope is cancelled during this delay, onSuccess is never called for a
            // successful save.
            kotlinx.coroutines.delay(500)
            onSuccess()
        }
    } catch (e: Exception) {
        // Any exception from saving, from onUserUpdate or from the toast lands here, so
        // onUserUpdate may or may not have run.
        Log.e("ProfileScreen", "保存重新获取的用户数据失败: ${e.message}", e)
        e.printStackTrace()
        Toast.makeText(context, "更新成功，但保存數據時發生錯誤: ${e.message}", Toast.LENGTH_SHORT).show()
        // 即使保存失败，也调用成功回调
        onSuccess()
    }
}
