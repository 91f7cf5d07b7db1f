package com.alsalin.android

import android.graphics.BitmapFactory
import android.text.format.Formatter
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

private const val SITE = "https://app.example"

/**
 * Redirects are not followed, so a 3xx response reaches the caller as a non-success code with an
 * empty JSON body.
 */
private val http: OkHttpClient = OkHttpClient.Builder()
    .followRedirects(false)
    .callTimeout(15, TimeUnit.SECONDS)
    .build()

/**
 * newBuilder shares the connection pool and dispatcher with http and keeps redirects off. Only the
 * overall call timeout is raised, from 15 seconds to 10 minutes, for large downloads.
 */
internal val downloads: OkHttpClient = http.newBuilder()
    .callTimeout(10, TimeUnit.MINUTES)
    .build()

private val jsonType = "application/json".toMediaType()

/**
 * Blocking execute runs on Dispatchers.IO. A non-2xx reply yields its code with an empty
 * JSONObject. A 2xx body that is not JSON throws JSONException. Network failures throw IOException
 * to the caller. path is appended directly to SITE, so it must start with "/".
 */
internal suspend fun request(path: String, data: JSONObject? = null, session: String? = null): Pair<Int, JSONObject> =
    withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(SITE + path)
            .header("Cache-Control", "no-cache")
        // With data the call is a JSON POST; without it the builder's default GET is sent.
        data?.let { request.post(it.toString().toRequestBody(jsonType)) }
        session?.let { request.header("Authorization", "Bearer $it") }
        http.newCall(request.build()).execute().use { response ->
            val json = if (response.isSuccessful) JSONObject(response.body!!.string()) else JSONObject()
            response.code to json
        }
    }

private val LocalAppServices = staticCompositionLocalOf<AppServices?> { null }
/**
 * The default is a no-op, so install buttons outside WithAppServices do nothing.
 */
private val LocalInstallUpdate = staticCompositionLocalOf<(AppRelease) -> Unit> { {} }

@Composable
fun WithAppServices(model: SearchViewModel, content: @Composable () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Only context and scope are keys, so a different model alone keeps the existing AppServices
    // instance.
    val services = remember(context, scope) {
        AppServices(context.applicationContext, scope, model)
    }
    // The activity result code is ignored; finishPermissionRequest runs whenever the launched
    // screen returns.
    val installLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { services.finishPermissionRequest(context) }
    // The launcher goes in as a callback, so startUpdate can launch intents without holding the
    // launcher.
    val installUpdate = remember(services, context, installLauncher) {
        { release: AppRelease -> services.startUpdate(context, release) { installLauncher.launch(it) } }
    }
    // refreshSession runs again each time the lifecycle reaches STARTED, such as on return to the
    // app, and is cancelled on STOPPED.
    LaunchedEffect(lifecycleOwner, services) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            services.refreshSession()
        }
    }
    val session = services.session
    val existingAccount = services.profile?.optString("id")?.takeIf { it.isNotBlank() }
    // A known account without a session: restore its cloud library.
    LaunchedEffect(existingAccount, session) {
        if (existingAccount != null && session == null) model.captureCloudLibrary(existingAccount)
    }
    // A new session token cancels the old fetch loop and starts one with the new token. With no
    // session the effect does nothing.
    LaunchedEffect(lifecycleOwner, services, session) {
        if (session != null) {
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                services.fetchAccount(session)
            }
        }
    }
    val pending = services.pending
    // A new pending value cancels the previous poll; null ends polling.
    LaunchedEffect(pending) {
        if (pending != null) services.pollLogin(pending)
    }
    val banner = services.banner
    // The banner hides after 20 seconds. A different release restarts the timer, and hiding it
    // manually cancels the timer.
    LaunchedEffect(banner) {
        if (banner != null) {
            delay(20_000)
            services.hideBanner()
        }
    }
    CompositionLocalProvider(
        LocalAppServices provides services,
        LocalInstallUpdate provides installUpdate,
    ) {
        // Draw order matters: the banner comes after content so it sits on top, and the profile
        // dialog comes last.
        Box(Modifier.fillMaxSize()) {
            content()
            banner?.let { release ->
                val shape = RoundedCornerShape(24.dp)
                Surface(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .statusBarsPadding()
                        .padding(12.dp)
                        .fillMaxWidth()
                        .glassPanel(shape, MaterialTheme.colorScheme.surfaceContainerHigh),
                    shape = shape,
                    color = if (Appearance.liquidGlass) {
                        Color.Transparent
                    } else {
                        MaterialTheme.colorScheme.surfaceContainerHigh
                    },
                ) {
                    Column(
                        Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text("Доступна версия ${release.name}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                        ReleaseDetails(release)
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.End,
                        ) {
                            TextButton(onClick = services::hideBanner) { Text("Позже") }
                            Button(onClick = { installUpdate(release) }) { Text("Установить") }
                        }
                    }
                }
            }
            if (services.showProfile) {
                AppDialog(onDismissRequest = { services.showProfile = false }, confirmButton = {
                    TextButton(onClick = { services.showProfile = false }) { Text("Закрыть") }
                }, title = { Text("Аккаунт") }, text = {
                    AccountDetails(services)
                })
            }
        }
    }
}

@Composable
fun CollectionProfileButton() {
    // Outside WithAppServices the local is null and nothing is drawn.
    val services = LocalAppServices.current ?: return
    GlassCircle(46.dp, { services.showProfile = true }, true, "Аккаунт Telegram", liquid = true) {
        TelegramAvatar(services.profile, 36)
    }
}

@Composable
private fun TelegramLogo(size: Int) {
    Image(
        painterResource(R.drawable.telegram_logo),
        contentDescription = "Telegram",
        modifier = Modifier.size(size.dp),
    )
}

@Composable
private fun TelegramAvatar(profile: JSONObject?, size: Int) {
    // Decoding is cached per profile object. Bad Base64, undecodable bytes or an empty avatar give
    // null and fall back to the Person icon.
    val avatar = remember(profile) {
        runCatching {
            profile?.optString("avatar")?.takeIf { it.isNotEmpty() }?.let {
                val bytes = Base64.decode(it, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }
        }.getOrNull()
    }
    if (avatar != null) {
        Image(
            avatar,
            contentDescription = "Аватар Telegram",
            modifier = Modifier.size(size.dp).clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
    } else {
        Icon(
            Icons.Rounded.Person,
            contentDescription = null,
            modifier = Modifier.size((size * 0.64f).dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun AccountDetails(services: AppServices) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the rename dialog and draft across configuration changes.
    var renaming by rememberSaveable { mutableStateOf(false) }
    var draft by rememberSaveable { mutableStateOf("") }
    val profile = services.profile
    val token = services.session
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (profile != null) {
            val shape = RoundedCornerShape(20.dp)
            Row(
                Modifier.fillMaxWidth().glassPanel(shape, MaterialTheme.colorScheme.surfaceContainerHigh).padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(56.dp), contentAlignment = Alignment.Center) {
                    TelegramAvatar(profile, 56)
                    Box(Modifier.align(Alignment.BottomEnd), contentAlignment = Alignment.TopStart) {
                        TelegramLogo(20)
                    }
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    Text(services.nickname, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        if (token != null) "Telegram подключён" else "Требуется подтверждение Telegram",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            if (token != null) {
                // Disabled while syncing so syncs don't overlap. The call runs in this
                // composable's scope, so leaving the screen cancels it.
                TextButton(onClick = { scope.launch { services.syncProfile(token) } }, enabled = !services.syncing) {
                    Icon(Icons.Rounded.Sync, contentDescription = null, modifier = Modifier.size(18.dp))
                    Text(if (services.syncing) "Синхронизация…" else "Синхронизировать", Modifier.padding(start = 8.dp))
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The draft is reset to the current nickname each time the dialog opens.
                TextButton(
                    onClick = {
                        draft = services.nickname
                        renaming = true
                    },
                ) { Text("Переименовать") }
                TextButton(onClick = services::signOut) { Text("Выйти") }
            }
        }
        // A pending login takes priority. The sign-in button shows only with no pending login and
        // no token, and it reads "confirm" when a profile exists without a session.
        if (services.pending != null) {
            Text("Нажмите «Старт» в чате с ботом и вернитесь в приложение")
            TextButton(onClick = services::cancelLogin) { Text("Отмена") }
        } else if (token == null) {
            Button(onClick = { services.signIn(context) }, enabled = !services.loginBusy) {
                TelegramLogo(22)
                Text(if (profile == null) "Войти через Telegram" else "Подтвердить Telegram", Modifier.padding(start = 8.dp))
            }
        }
        if (services.syncMessage.isNotEmpty()) Text(services.syncMessage, style = MaterialTheme.typography.bodySmall)
        if (services.loginMessage.isNotEmpty()) Text(services.loginMessage, style = MaterialTheme.typography.bodySmall)
    }
    if (renaming) {
        AppDialog(
            onDismissRequest = { renaming = false },
            confirmButton = {
                TextButton(onClick = { services.rename(draft); renaming = false }, enabled = draft.isNotBlank()) { Text("Сохранить") }
            },
            dismissButton = { TextButton(onClick = { renaming = false }) { Text("Отмена") } },
            title = { Text("Имя профиля") },
            text = { OutlinedTextField(value = draft, onValueChange = { draft = it.take(40) }, singleLine = true) },
        )
    }
}

@Composable
private fun ReleaseDetails(release: AppRelease) {
    val context = LocalContext.current
    // Units follow the device locale, e.g. 12 345 678 bytes shows as about 12 MB.
    val size = Formatter.formatShortFileSize(context, release.size)
    Text(
        "Сборка ${release.version} · $size",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Column(
        modifier = Modifier.heightIn(max = 160.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Что изменилось", style = MaterialTheme.typography.labelLarge)
        if (release.changes.isEmpty()) {
            Text("Описание пока недоступно", style = MaterialTheme.typography.bodySmall)
        } else {
            release.changes.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
        }
    }
}

@Composable
fun AppServiceSettings() {
    val services = LocalAppServices.current ?: return
    val installUpdate = LocalInstallUpdate.current
    val scope = rememberCoroutineScope()
    SettingsGroup("Аккаунт", true) { AccountDetails(services) }
    SettingsGroup("Обновление приложения") {
        Text("Версия 1.1.1 · сборка 4")
        services.release?.let { release ->
            Text("Доступна версия ${release.name}", style = MaterialTheme.typography.titleSmall)
            ReleaseDetails(release)
            Button(onClick = { installUpdate(release) }, enabled = !services.updateBusy) { Text("Установить обновление") }
        }
        // Disabled during a check or an install so the two never overlap.
        TextButton(onClick = { scope.launch { services.checkForUpdates() } }, enabled = !services.checking && !services.updateBusy) { Text(if (services.checking) "Проверяем…" else "Проверить обновления") }
        if (services.updateMessage.isNotEmpty()) Text(services.updateMessage)
    }
}
