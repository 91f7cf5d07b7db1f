/*
 * Shows a full-screen dialog with an embedded WebView that opens the catalog page for the query.
 * Navigation callbacks record each https URL the user reaches in the `location` state. The user
 * can open that URL in an external browser, or pick it as a track once
 * `YouTubeMusicClient.videoId` recognises it.
 */
package com.alsalin.android

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.alsalin.core.source.YouTubeMusicClient

@Composable
fun YouTubeCatalogDialog(query: String, dismiss: () -> Unit, select: (String) -> Unit) {
    // Keyed on `query`, so a new query recomputes the start URL, and `location` below is keyed on
    // this value so it resets to the new start URL.
    val initial = remember(query) { YouTubeMusicClient.catalogUrl(query) }
    // Written from the WebView callbacks while the user browses; each write recomposes the dialog
    // and re-evaluates whether the download button appears.
    var location by remember(initial) { mutableStateOf(initial) }
    val context = LocalContext.current
    Dialog(onDismissRequest = dismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.systemBarsPadding(), verticalArrangement = Arrangement.Top) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    TextButton(onClick = dismiss) { Text("Закрыть") }
                    TextButton(
                        onClick = {
                            try {
                                // If no activity handles ACTION_VIEW, startActivity throws before
                                // `dismiss` runs, so the dialog stays open and only the toast
                                // below is shown.
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(location)))
                                dismiss()
                            } catch (_: ActivityNotFoundException) {
                                Toast.makeText(context, "Браузер недоступен", Toast.LENGTH_SHORT).show()
                            }
                        },
                    ) { Text("Браузер") }
                }
                AndroidView(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    factory = { ctx ->
                        WebView(ctx).apply {
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            settings.allowFileAccess = false
                            settings.allowContentAccess = false
                            // Only https pages are tracked as the current location
                            webViewClient = object : WebViewClient() {
                                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) { if (url.startsWith("https://")) location = url }
                                // `onPageStarted` covers full page loads, while
                                // `doUpdateVisitedHistory` also reports URL changes recorded in
                                // history without a new page start, keeping `location` current in
                                // both cases.
                                override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) { if (url.startsWith("https://")) location = url }
                            }
                            // The factory runs when the view is first created, so this is the only
                            // explicit load; later navigation happens inside the WebView.
                            loadUrl(initial)
                        }
                    },
                    onRelease = { it.onPause(); it.stopLoading(); it.destroy() },
                )
                // Shown only while `videoId` returns non-null for the current location; `select`
                // receives the whole URL, not the extracted id.
                if (YouTubeMusicClient.videoId(location) != null) Button(onClick = { select(location) }, modifier = Modifier.fillMaxWidth()) { Text("Скачать текущий трек") }
            }
        }
    }
}
