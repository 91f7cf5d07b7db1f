/*
 * Holds the app's account, cloud-library sync and self-update state in one Compose-observable
 * object and exposes it to the UI through composition locals. AppServices keeps its login state in
 * a private SharedPreferences file and mirrors it in mutableStateOf fields, so each write updates
 * both the file and the field that screens read. WithAppServices creates the object for a context
 * and coroutine scope, then drives it from LaunchedEffects: update checks and library sync repeat
 * while the lifecycle is STARTED, a pending login is polled, and an update banner hides itself
 * after 20 seconds. All network traffic goes through request, which returns the HTTP status with a
 * parsed JSON body.
 */
package com.alsalin.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.format.Formatter
import android.util.Base64
import android.widget.Toast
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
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
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Owns the observable state for Telegram login, library sync and app updates; public properties
 * have private setters, so only these methods change them while the UI reads them and recomposes.
 * Coroutines run in the scope passed in and stop when it is cancelled. WithAppServices passes the
 * application context, which is held for the object's lifetime.
 */
internal class AppServices(
  val context: Context,
  private val scope: CoroutineScope,
  val model: SearchViewModel
) {
  /**
   * Stores the signed-in profile JSON under "profile", an in-progress login under "pending",
   * per-account nicknames under "nickname_<id>" and a random device id under "cloud_device".
   */
  private val prefs = context.getSharedPreferences("telegram_login", Context.MODE_PRIVATE)
  /**
   * Restored from prefs at construction, so a saved account and any login still in progress
   * survive a restart.
   */
  var profile by mutableStateOf(prefs.getString("profile", null)?.let(::JSONObject))
    private set
  /**
   * Holds the server's start response plus an absolute expiresAt; its object identity marks the
   * current login attempt, which pollLogin compares with ===.
   */
  var pending by mutableStateOf(prefs.getString("pending", null)?.let(::JSONObject))
    private set
  /**
   * A locally chosen name wins over the Telegram name; see nicknameFor.
   */
  var nickname by mutableStateOf(profile?.let { nicknameFor(it) }.orEmpty())
    private set
  /**
   * Bearer token for sync; null when the profile has no session or an empty one, which is also the
   * state after a 401 strips it in syncLibrary, and the UI then asks to confirm Telegram again.
   */
  var session by mutableStateOf(profile?.optString("session")?.takeIf { it.isNotBlank() })
    private set
  /**
   * Guards syncLibrary against overlapping runs and disables the manual sync button.
   */
  var syncing by mutableStateOf(false)
    private set
  var syncMessage by mutableStateOf("")
    private set
  /**
   * Writable from the UI: the profile button opens the account dialog and dismissing it closes it.
   */
  var showProfile by mutableStateOf(false)
  var loginBusy by mutableStateOf(false)
    private set
  var loginMessage by mutableStateOf("")
    private set
  /**
   * Latest release for this device's ABI with versionCode above 4, or null; replaced on each
   * successful check and shown in settings.
   */
  var release by mutableStateOf<AppRelease?>(null)
    private set
  var updateBusy by mutableStateOf(false)
    private set
  var checking by mutableStateOf(false)
    private set
  var updateMessage by mutableStateOf("")
    private set
  /**
   * Set only by automatic checks and only once per version, so the top banner does not come back
   * for a version already shown.
   */
  var banner by mutableStateOf<AppRelease?>(null)
    private set
  /**
   * Highest versionCode already shown as a banner during this object's lifetime; starting at 0
   * lets the first eligible release through. It is not persisted.
   */
  private var shownVersion = 0
  /**
   * Release to install when the user returns from the install-permission settings screen; while
   * non-null it also blocks a second startUpdate.
   */
  private var awaitingPermission: AppRelease? = null

/**
 * Asks the server for a login link and opens it in Telegram; the result arrives later through
 * pollLogin, which WithAppServices starts when pending changes. Returns at once if a start request
 * is already running.
 */
fun signIn(activity: Context) {
  if (loginBusy) return
  scope.launch {
    loginBusy = true
    loginMessage = ""
    try {
      // Passing an empty JSON body makes request send a POST rather than a GET.
      val (status, data) = request("/api/telegram/start", JSONObject())
      if (status != 200) throw IllegalStateException("Check failed.")
      val url = Uri.parse(data.getString("url"))
      // Only an https link to t.me is opened, so an unexpected URL from the server ends the
      // attempt instead of launching some other app.
      if (url.scheme != "https" || url.host != "t.me") throw IllegalStateException("Check failed.")
      // expiresIn is in seconds and becomes an absolute millisecond deadline, e.g. expiresIn 300
      // gives now + 300000 ms, so the deadline still holds if the attempt is restored from prefs
      // after a restart.
      data.put("expiresAt", System.currentTimeMillis() + data.getInt("expiresIn") * 1000L)
      // Saved before pending is set so a restart still finds the attempt; setting pending is what
      // triggers the polling effect.
      prefs.edit().putString("pending", data.toString()).apply()
      pending = data
      // A failure to start the activity lands in the generic catch below and clears the attempt.
      activity.startActivity(Intent(Intent.ACTION_VIEW, url))
    } catch (exception: CancellationException) {
      // Rethrown so cancelling the scope stops the coroutine instead of reporting a login error.
      throw exception
    } catch (_: Exception) {
      // Any other failure, such as a non-200 status or missing url or expiresIn keys, clears the
      // pending attempt before the message is shown.
      cancelLogin()
      loginMessage = "Не удалось открыть вход через Telegram"
    } finally {
      // Runs on success, failure and cancellation so the sign-in button is enabled again.
      loginBusy = false
    }
  }
}

/**
 * Polls the server every 2 seconds with the attempt's code and secret until it reports the login,
 * the attempt is replaced or cancelled, or the deadline passes. It runs in a LaunchedEffect keyed
 * on pending, so a new pending object cancels this loop and starts another.
 */
suspend fun pollLogin(attempt: JSONObject) {
  val credentials = JSONObject().put("code", attempt.getString("code")).put("secret", attempt.getString("secret"))
  // Identity check: cancelLogin or a new signIn replaces pending, which ends this loop even
  // between polls.
  while (pending === attempt && System.currentTimeMillis() < attempt.getLong("expiresAt")) {
    try {
      val (status, data) = request("/api/telegram/poll", credentials)
      // The attempt may have been cancelled while the request was in flight; its reply is then
      // ignored.
      if (pending !== attempt) return
      when (status) {
        200 -> {
          // Set before profile so a nickname saved earlier for this account id is used.
          nickname = nicknameFor(data)
          // One write both drops the pending attempt and stores the profile, so prefs do not keep
          // both after a successful login.
          prefs.edit().remove("pending").putString("profile", data.toString()).apply()
          profile = data
          session = data.optString("session").takeIf { it.isNotBlank() }
          syncMessage = ""
          pending = null
          return
        }
        // 410 ends polling early and falls through to the expiry message; any other non-200 status
        // is retried after the delay.
        410 -> break
      }
    } catch (_: IOException) {
      // Network errors are retried on the next poll.
    } catch (_: JSONException) {
      // Unparsable JSON or a 200 body missing id or name clears the attempt instead of polling
      // until expiry.
      cancelLogin()
      loginMessage = "Сервер входа вернул неверные данные"
      return
    }
    delay(2_000)
  }
  // Reached on expiry or 410; skipped if the attempt was already replaced or cancelled.
  if (pending === attempt) {
    cancelLogin()
    loginMessage = "Срок ссылки истёк. Начните вход снова."
  }
}

/**
 * Looks up a renamed nickname keyed by the Telegram id, falling back to the server's name; throws
 * JSONException if id or name is missing, which pollLogin handles.
 */
private fun nicknameFor(data: JSONObject): String =
  prefs.getString("nickname_${data.getString("id")}", null) ?: data.getString("name")

/**
 * Does nothing without a profile. The name is trimmed and cut to 40 characters, matching the
 * dialog's input limit, and stored per account id, so it survives sign-out and returns on a later
 * sign-in to the same account.
 */
fun rename(value: String) {
  val current = profile ?: return
  val id = current.getString("id")
  nickname = value.trim().take(40)
  prefs.edit().putString("nickname_$id", nickname).apply()
}

/**
 * Clearing pending also ends any pollLogin loop for that attempt, because its identity check
 * fails.
 */
fun cancelLogin() {
  prefs.edit().remove("pending").apply()
  pending = null
}

/**
 * Clears local state first so the UI updates at once, then tells the server in the object's scope
 * using the old token. Nicknames stored per account id are kept.
 */
fun signOut() {
  // Captured before clearing, since session is set to null below.
  val previous = session
  cancelLogin()
  prefs.edit().remove("profile").apply()
  profile = null
  session = null
  nickname = ""
  syncMessage = ""
  if (previous != null) scope.launch { signOutRequest(previous) }
}

/**
 * Sends local library changes and the last known revision to the server and applies the server's
 * reply. The token argument pins the session this run belongs to: after each suspension the code
 * checks session == token, so a sign-out or new login during the request is left untouched.
 * Returns silently if the token is stale, a sync is running or there is no profile id.
 */
suspend fun syncLibrary(token: String) {
  if (session != token || syncing) return
  val current = profile ?: return
  // A blank or missing id returns from the whole function before syncing is set.
  val account = current.optString("id").ifBlank { return }
  syncing = true
  try {
    // capture is handed back to applyCloudLibrary with the server's items, so the reply is applied
    // against the same snapshot the changes were computed from.
    val capture = model.captureCloudLibrary(account)
    val changes = CloudLibrary.changes(capture.baseline, capture.items)
    val payload = JSONObject().put("revision", capture.revision)
    // Without local changes only the revision is sent.
    if (!changes.isEmpty()) {
      // A random device id is created on first use and kept in prefs, so later syncs from this
      // install reuse it.
      val device = prefs.getString("cloud_device", null) ?: UUID.randomUUID().toString().also {
        prefs.edit().putString("cloud_device", it).apply()
      }
      // syncOperationHash runs on the IO dispatcher over the changes, device id and capture.
      val operation = withContext(Dispatchers.IO) { syncOperationHash(changes, device, capture) }
      // changes is copied through its string form into a fresh JSONObject.
      payload.put("operation", operation).put("changes", JSONObject(changes.toString()))
    }
    val (status, data) = request("/api/library/sync", payload, token)
    // The session changed during the request: the reply is dropped, and finally still clears
    // syncing.
    if (session != token) return
    // The rejected token is removed from a copy of the profile, so the account stays known while
    // session becomes null, which stops the periodic sync effect keyed on session.
    if (status == 401) {
      profile = profile?.let { JSONObject(it.toString()) }?.apply { remove("session") }
      prefs.edit().putString("profile", profile?.toString()).apply()
      session = null
      syncMessage = "Подтвердите вход в Telegram, чтобы продолжить синхронизацию"
      return
    }
    if (status != 200) throw IllegalStateException("Check failed.")
    val revision = data.getLong("revision")
    // Applying is skipped only when nothing was sent and the revision is unchanged; e.g. revision
    // 7 sent, 7 returned and no changes means there is nothing to apply.
    if (revision != capture.revision || !changes.isEmpty()) {
      val items = withContext(Dispatchers.IO) { parseSyncItems(data) }
      // Checked again because parsing suspended.
      if (session == token) model.applyCloudLibrary(account, capture, items, revision)
    }
    if (session == token) syncMessage = "Библиотека синхронизирована"
  } catch (exception: CancellationException) {
    throw exception
  } catch (_: Exception) {
    // Network, status and parse errors all end here; the message is set only if the session is
    // still the one this run used.
    if (session == token) syncMessage = "Не удалось синхронизировать. Повторим при подключении."
  } finally {
    syncing = false
  }
}

fun hideBanner() {
  banner = null
}

/**
 * Fetches latest.json, picks the entry for this device's ABI and publishes it as release;
 * automatic checks may also raise the banner, while manual ones report through updateMessage. A
 * call made while a check runs returns at once, including a manual one, which then shows no
 * message.
 */
suspend fun checkUpdates(manual: Boolean) {
  if (checking) return
  checking = true
  if (manual) updateMessage = ""
  try {
    val (status, data) = request("/downloads/latest.json")
    if (status != 200) throw IllegalStateException("Check failed.")
    // The last segment of nativeLibraryDir, e.g. .../lib/arm64, maps to the ABI key used in the
    // JSON; otherwise the first supported ABI that the JSON has a key for is used, or null if none
    // matches.
    val androidAbi = when (context.applicationInfo.nativeLibraryDir.substringAfterLast('/')) {
      "arm64" -> "arm64-v8a"
      "arm" -> "armeabi-v7a"
      else -> Build.SUPPORTED_ABIS.firstOrNull { data.has(it) }
    }
    // A missing ABI entry or versionCode 4 or lower counts as no update. Change notes are capped
    // at 8 entries of 240 characters each, with blank ones dropped.
    val availableRelease = androidAbi?.let(data::optJSONObject)?.let { value ->
      AppRelease(
        version = value.getInt("versionCode"),
        name = value.getString("versionName"),
        path = value.getString("path"),
        hash = value.getString("sha256"),
        size = value.getLong("size"),
        changes = value.optJSONArray("changes")?.let { array ->
          (0 until array.length().coerceAtMost(8)).map { array.optString(it).take(240) }
        }.orEmpty().filter(String::isNotBlank)
      ).takeIf { it.version > 4 }
    }
    // Set to null when nothing newer exists, which hides the install button in settings.
    release = availableRelease
    // E.g. shownVersion 0 and release 5 shows the banner once; a later automatic check that still
    // finds 5 does not show it again.
    if (availableRelease != null && availableRelease.version > shownVersion && !manual) {
      shownVersion = availableRelease.version
      banner = availableRelease
    }
    if (manual && availableRelease == null) updateMessage = "Установлена актуальная версия"
  } catch (exception: CancellationException) {
    throw exception
  } catch (_: Exception) {
    if (manual) updateMessage = "Не удалось проверить обновления"
  } finally {
    checking = false
  }
}

/**
 * Entry point for both the banner and settings buttons. Installs at once when the app may install
 * packages; otherwise it remembers the release and opens the system setting through
 * requestPermission, whose result callback calls finishPermissionRequest. Ignored while a download
 * runs or a permission request is outstanding.
 */
fun startUpdate(activity: Context, latest: AppRelease, requestPermission: (Intent) -> Unit) {
  if (updateBusy || awaitingPermission != null) return
  hideBanner()
  if (canInstall()) {
    install(activity, latest)
    return
  }
  awaitingPermission = latest
  try {
    // The package: URI opens the setting for this app. If no activity handles it,
    // finishPermissionRequest runs at once and, without permission, shows the message asking to
    // allow installs.
    requestPermission(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))
  } catch (_: ActivityNotFoundException) {
    finishPermissionRequest(activity)
  }
}

/**
 * Before Android 8.0 there is no per-app install permission, so this returns true there.
 */
private fun canInstall(): Boolean =
  Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

/**
 * Called on return from settings whether or not permission was granted; clearing
 * awaitingPermission first lets a later startUpdate run. Does nothing if no request was pending.
 */
fun finishPermissionRequest(activity: Context) {
  val latest = awaitingPermission ?: return
  awaitingPermission = null
  if (canInstall()) install(activity, latest) else showUpdateMessage(
    "Для обновления разрешите установку из XXW Music в настройках Android"
  )
}

/**
 * Shown both in settings through updateMessage and as a short toast.
 */
private fun showUpdateMessage(message: String) {
  updateMessage = message
  Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/**
 * Downloads the APK on the IO dispatcher, then hands it to the system installer through a
 * FileProvider content URI with read access granted to the receiving app.
 */
private fun install(activity: Context, latest: AppRelease) {
  scope.launch {
    updateBusy = true
    showUpdateMessage("Скачиваем обновление…")
    try {
      val file = download(latest)
      // The authority, package name plus .updates, must match a FileProvider declared for the app,
      // and the file must lie in a path it exposes, or getUriForFile throws.
      val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
      activity.startActivity(
        Intent(Intent.ACTION_VIEW)
          .setDataAndType(uri, "application/vnd.android.package-archive")
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      )
      // Cleared once the installer is launched; the install itself then happens outside the app.
      updateMessage = ""
    } catch (exception: CancellationException) {
      throw exception
    } catch (_: Exception) {
      showUpdateMessage("Не удалось скачать или открыть обновление")
    } finally {
      updateBusy = false
    }
  }
}

private suspend fun download(latest: AppRelease): File = withContext(Dispatchers.IO) {
  downloadUpdate(latest)
}

}

/**
 * Base URL prefixed to every request path.
 */
private const val SITE = "https://app.example"

/**
 * Redirects are not followed, so a 3xx reply reaches callers as its status code with an empty JSON
 * body. Each call, including reading the body, must finish within 15 seconds.
 */
private val http: OkHttpClient = OkHttpClient.Builder()
    .followRedirects(false)
    .callTimeout(15, TimeUnit.SECONDS)
    .build()

/**
 * Shares the base client's settings and connection pool but allows 10 minutes per call for APK
 * downloads.
 */
internal val downloads: OkHttpClient = http.newBuilder()
    .callTimeout(10, TimeUnit.MINUTES)
    .build()

private val jsonType = "application/json".toMediaType()

/**
 * Runs a blocking OkHttp call on the IO dispatcher: with data it POSTs the JSON, otherwise it
 * GETs, and a session adds a Bearer header. Non-2xx responses return their code with an empty
 * JSONObject, so callers check the status before reading fields; network failures throw
 * IOException and an unparsable 2xx body throws JSONException.
 */
internal suspend fun request(path: String, data: JSONObject? = null, session: String? = null): Pair<Int, JSONObject> =
    withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(SITE + path)
            .header("Cache-Control", "no-cache")
        data?.let { request.post(it.toString().toRequestBody(jsonType)) }
        session?.let { request.header("Authorization", "Bearer $it") }
        // use closes the response even when parsing throws.
        http.newCall(request.build()).execute().use { response ->
            val json = if (response.isSuccessful) JSONObject(response.body.string()) else JSONObject()
            response.code to json
        }
    }

/**
 * The null default lets the account and settings composables draw nothing outside WithAppServices.
 */
private val LocalAppServices = staticCompositionLocalOf<AppServices?> { null }
/**
 * The default does nothing, so install buttons outside WithAppServices have no effect.
 */
private val LocalInstallUpdate = staticCompositionLocalOf<(AppRelease) -> Unit> { {} }

/**
 * Creates the services object, routes the install-permission result back into it, starts the
 * background effects and provides both locals to content, drawing the update banner and account
 * dialog above it.
 */
@Composable
fun WithAppServices(model: SearchViewModel, content: @Composable () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Recreated only if the context or scope changes; a new object rereads its state from prefs.
    val services = remember(context, scope) {
        AppServices(context.applicationContext, scope, model)
    }
    // Any return from the settings screen triggers finishPermissionRequest, which rechecks the
    // permission itself instead of reading the result.
    val installLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { services.finishPermissionRequest(context) }
    // Remembered so the lambda provided through LocalInstallUpdate keeps its identity across
    // recompositions.
    val installUpdate = remember(services, context, installLauncher) {
        { release: AppRelease -> services.startUpdate(context, release) { installLauncher.launch(it) } }
    }
    // The update check runs again each time the lifecycle reaches STARTED, such as on return to the
    // app, and is cancelled on STOPPED.
    LaunchedEffect(lifecycleOwner, services) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            periodicUpdateCheck(services)
        }
    }
    val session = services.session
    val existingAccount = services.profile?.optString("id")?.takeIf { it.isNotBlank() }
    // A known account without a session: restore its cloud library.
    LaunchedEffect(existingAccount, session) {
        if (existingAccount != null && session == null) model.captureCloudLibrary(existingAccount)
    }
    // Keyed on session, so a new token restarts syncing and a null one, after sign-out or a 401,
    // cancels it.
    LaunchedEffect(lifecycleOwner, services, session) {
        if (session != null) {
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                periodicLibrarySync(services, session)
            }
        }
    }
    val pending = services.pending
    // Keyed on the pending object: a new attempt cancels the old poll, and null stops polling.
    LaunchedEffect(pending) {
        if (pending != null) services.pollLogin(pending)
    }
    val banner = services.banner
    // A new banner restarts the 20-second timer; hiding it earlier cancels the effect.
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
                        // Transparent so the surface paints no colour of its own over glassPanel.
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
            // The account dialog lives here, so CollectionProfileButton only has to set
            // showProfile.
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
    // Draws nothing outside WithAppServices.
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
    // Decoded once per profile object from a Base64 avatar string; a bad string or undecodable
    // image yields null through runCatching or decodeByteArray, and the Person icon is shown
    // instead.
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
        // The fallback icon is 64% of the requested size, e.g. 36 gives about 23 dp.
        Icon(
            Icons.Rounded.Person,
            contentDescription = null,
            modifier = Modifier.size((size * 0.64f).dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Shows the profile card, sync, rename and sign-out actions, and either the sign-in or confirm
 * button, depending on profile, session and pending; used both in the profile dialog and in
 * settings.
 */
@Composable
private fun AccountDetails(services: AppServices) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the rename dialog and its draft across configuration changes.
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
                // The token read in this composition is passed, so syncLibrary ignores the tap if
                // the session has changed since.
                TextButton(onClick = { scope.launch { syncAccountLibrary(services, token) } }, enabled = !services.syncing) {
                    Icon(Icons.Rounded.Sync, contentDescription = null, modifier = Modifier.size(18.dp))
                    Text(if (services.syncing) "Синхронизация…" else "Синхронизировать", Modifier.padding(start = 8.dp))
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(
                    onClick = {
                        draft = services.nickname
                        renaming = true
                    },
                ) { Text("Переименовать") }
                TextButton(onClick = services::signOut) { Text("Выйти") }
            }
        }
        // A login in progress replaces the sign-in button, with or without a profile.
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
        // Save is disabled for blank input; rename trims again and caps the name at 40 characters.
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
    // The byte count is formatted as a short human-readable size for the current locale.
    val size = Formatter.formatShortFileSize(context, release.size)
    Text(
        "Сборка ${release.version} · $size",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // Long change lists scroll within at most 160 dp.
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

/**
 * Settings section for the account and app updates; nothing is drawn outside WithAppServices.
 */
@Composable
fun AppServiceSettings() {
    val services = LocalAppServices.current ?: return
    val installUpdate = LocalInstallUpdate.current
    val scope = rememberCoroutineScope()
    SettingsGroup("Аккаунт", true) { AccountDetails(services) }
    SettingsGroup("Обновление приложения") {
        // Build 4 here is the same number checkUpdates uses as its versionCode threshold.
        Text("Версия 1.1.1 · сборка 4")
        services.release?.let { release ->
            Text("Доступна версия ${release.name}", style = MaterialTheme.typography.titleSmall)
            ReleaseDetails(release)
            Button(onClick = { installUpdate(release) }, enabled = !services.updateBusy) { Text("Установить обновление") }
        }
        // Disabled while a check or a download is running.
        TextButton(onClick = { scope.launch { checkUpdatesNow(services) } }, enabled = !services.checking && !services.updateBusy) { Text(if (services.checking) "Проверяем…" else "Проверить обновления") }
        if (services.updateMessage.isNotEmpty()) Text(services.updateMessage)
    }
}
