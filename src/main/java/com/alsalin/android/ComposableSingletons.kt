/*
 * Holds composable lambdas in a singleton object, so each property is created once and every read
 * returns the same lambda instance. The row-scoped labels fit Row-scoped content slots, while the
 * other two take no receiver.
 */
package com.alsalin.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Cached composable lambdas used by the VisualIdentity screen: the cancel and reset labels,
// the client id caption and the reset history row.
internal object ComposableSingletons {
    /**
     * The RowScope receiver lets this be passed wherever content must run inside a Row.
     */
    val cancelOAuthLabel: @Composable (RowScope.() -> Unit) = { Text("Отмена") }
    val soundCloudClientIdLabel: @Composable (() -> Unit) = { Text("SoundCloud client_id (необязательно)") }
    val resetWaveRow: @Composable (() -> Unit) = {
        Row(
            modifier = Modifier.padding(vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null content description leaves the icon unlabelled for accessibility services, so
            // the title text carries the meaning.
            Icon(Icons.Rounded.RestartAlt, null, modifier = Modifier.padding(end = 12.dp))
            // weight(1f) works here because this Column sits in the Row's content. It takes the
            // width left after both icons, which pushes the chevron to the end.
            Column(Modifier.weight(1f)) {
                Text("Сбросить мою волну", fontWeight = FontWeight.Medium)
                Text("Начать историю вкуса заново", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Icon(Icons.Rounded.ChevronRight, null)
        }
    }
    val resetLabel: @Composable (RowScope.() -> Unit) = { Text("Сбросить") }
    /**
     * It shows the same text as cancelOAuthLabel but is a separate lambda instance.
     */
    val cancelResetLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            "Отмена"
        )
    }
}
