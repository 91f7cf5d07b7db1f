package com.alsalin.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Cached composable lambdas for the labels and button contents used in VisualIdentity.kt.
object `ComposableSingletons$VisualIdentityKt` {
    /**
     * The RowScope receiver lets this be passed directly as Button content. The null content
     * description keeps the icon silent for accessibility, because the text beside it already
     * names the action. The 8.dp spacer separates them.
     */
    private val pasteLinkButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.ContentPaste, null)
        Spacer(Modifier.width(8.dp))
        Text("Вставить ссылку")
    }

    private val playlistLinkLabel: @Composable () -> Unit = {
        Text("Ссылка на плейлист")
    }

    private val canPasteMessageLabel: @Composable () -> Unit = {
        Text("Можно вставить всё сообщение со ссылкой")
    }

    private val clearDownloadedCoversButton: @Composable RowScope.() -> Unit = {
        Text("Очистить скачанные обложки")
    }

    private val qobuzAppIdLabel: @Composable () -> Unit = {
        Text("Qobuz app_id")
    }

    private val qobuzAppSecretLabel: @Composable () -> Unit = {
        Text("Qobuz app_secret")
    }

    /**
     * Only this Qobuz label says the value is optional.
     */
    private val qobuzUserAuthTokenLabel: @Composable () -> Unit = {
        Text("Qobuz user_auth_token (необязательно)")
    }

    private val saveQobuzKeysButton: @Composable RowScope.() -> Unit = {
        Text("Сохранить ключи Qobuz")
    }

    private val youtubeOAuthClientIdLabel: @Composable () -> Unit = {
        Text("YouTube OAuth client ID")
    }

    private val youtubeOAuthClientSecretLabel: @Composable () -> Unit = {
        Text("YouTube OAuth client secret")
    }

    private val saveKeysButton: @Composable RowScope.() -> Unit = {
        Text("Сохранить ключи")
    }

    private val exitButton: @Composable RowScope.() -> Unit = {
        Text("Выйти")
    }

    private val openLoginPageButton: @Composable RowScope.() -> Unit = {
        Text("Открыть страницу входа")
    }

}
