package com.alsalin.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext

/**
 * Each toggle rewrites only its own field through copy, so other settings keep their values.
 * Reading config as state redraws the section after every update.
 */
private val normalizeSection: @Composable ColumnScope.() -> Unit = {
            val context = LocalContext.current
            val config by SoundSettings.config.collectAsState()
            ToggleRow(
                title = "Нормализация громкости",
                subtitle = "Уменьшает перепады громкости при воспроизведении.",
                checked = config.normalize,
                onCheckedChange = { value -> SoundSettings.update(context) { it.copy(normalize = value) } },
            )
            ToggleRow(
                title = "Эквалайзер",
                subtitle = null,
                checked = config.equalizer,
                onCheckedChange = { value -> SoundSettings.update(context) { it.copy(equalizer = value) } },
            )
            if (config.equalizer) {
                // Band controls appear only while the equalizer is on. Turning it off changes just
                // the flag, so the saved bands come back unchanged when it is switched on again.
                EqualizerControls(
                    bands = config.bands,
                    onBandsChange = { bands -> SoundSettings.update(context) { it.copy(bands = bands) } },
                )
            }
        }

private val subscriptionLabel: @Composable () -> Unit = {
        Text("Подписка, VLESS / VMess / Trojan / SS")
    }

/**
 * The description is what screen readers announce for this icon-only button.
 */
private val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Refresh, contentDescription = "Обновить подписку")
    }

private val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.DeleteOutline, contentDescription = "Удалить сервер")
    }
