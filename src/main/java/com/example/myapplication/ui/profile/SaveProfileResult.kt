/*
 * Clears the loading flag before branching on result. A success goes to handleSaveSuccess and a
 * failure to handleSaveFailure, and both get the email, repository, scope and callbacks. onError
 * is passed only to the failure handler. The same result is returned unchanged, because onSuccess
 * and onFailure return their receiver.
 */
package com.example.myapplication.ui.profile

import android.content.Context
import com.example.myapplication.model.User

/**
 * 处理保存结果
 */
internal fun saveProfileResult(
    result: Result<User>,
    onLoadingChange: (Boolean) -> Unit,
    context: Context,
    email: String,
    repository: com.example.myapplication.repository.UserRepository,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    onUserUpdate: (User) -> Unit,
    onSuccess: () -> Unit,
    onError: (String) -> Unit
): Result<User> {
    onLoadingChange(false)
    return result.onSuccess { updatedUser ->
        handleSaveSuccess(
            updatedUser = updatedUser,
            context = context,
            email = email,
            repository = repository,
            coroutineScope = coroutineScope,
            onUserUpdate = onUserUpdate,
            onSuccess = onSuccess
        )
    }.onFailure { error ->
        handleSaveFailure(
            exception = error,
            context = context,
            email = email,
            repository = repository,
            coroutineScope = coroutineScope,
            onUserUpdate = onUserUpdate,
            onError = onError,
            onSuccess = onSuccess
        )
    }
}
