/*
 * Gives list screens one shared layout. ListStateView shows a centred spinner, a message with a
 * button, or a lazy list. ListItemCard draws one titled card that callers can place in that list's
 * content.
 */
package com.example.myapplication.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 列表页面的共用状态：载入中、错误（可重试）、空列表，否则显示可重新整理的列表内容
 */
@Composable
fun ListStateView(
    isLoading: Boolean,
    errorMessage: String?,
    isEmpty: Boolean,
    emptyText: String,
    onRetry: () -> Unit,
    content: LazyListScope.() -> Unit
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // Order decides the result: loading shows the spinner only while nothing is listed, so a
        // reload keeps the list, and an error then wins even over a non-empty list. For example,
        // isLoading true, isEmpty false and no error shows the list.
        when {
            isLoading && isEmpty -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            // Error and empty share this layout. A non-null error gives red text and a retry
            // label; otherwise the empty text shows with a refresh label, and both buttons call
            // onRetry.
            errorMessage != null || isEmpty -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Text(
                    text = errorMessage ?: emptyText,
                    color = if (errorMessage != null) Color.Red else Color.Gray,
                    fontSize = 16.sp
                )
                Spacer(modifier = Modifier.height(12.dp))
                Button(onClick = onRetry) { Text(if (errorMessage != null) "重試" else "重新整理") }
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The list always starts with a refresh row before the caller's items.
                item { TextButton(onClick = onRetry) { Text("重新整理") } }
                content()
            }
        }
    }
}

/**
 * 列表中的一张卡片：标题与若干行说明
 */
@Composable
fun ListItemCard(title: String, lines: List<String>, onClick: (() -> Unit)? = null) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(text = title, fontSize = 17.sp, color = Color(0xFF2196F3))
            // Each string in lines is one row under the title; an empty list shows the title
            // alone.
            lines.forEach { Text(text = it, fontSize = 14.sp, color = Color.DarkGray) }
        }
    }
}
