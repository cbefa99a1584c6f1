/*
 * Renders one detail row: a tinted icon, a 12dp gap, then a column with a small grey label above a
 * larger medium-weight value. The single color argument tints both the icon and the value text, so
 * they always match.
 */
package com.example.myapplication.ui.events

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 活动详情中的一行资料：图标、标题与内容
 */
@Composable
fun InfoSection(iconRes: Int, color: Color, label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label also serves as the icon's content description, so screen readers announce it
        // once for the icon and once as text; iconRes must be a drawable resource id that
        // painterResource can load.
        Icon(
            painter = painterResource(id = iconRes),
            contentDescription = label,
            tint = color,
            modifier = Modifier.size(22.dp)
        )
        Spacer(modifier = Modifier.width(12.dp))
        Column {
            Text(text = label, fontSize = 13.sp, color = Color.Gray)
            // The value is shown exactly as passed; callers do any formatting or fallback text
            // themselves.
            Text(text = value, fontSize = 16.sp, fontWeight = FontWeight.Medium, color = color)
        }
    }
}
