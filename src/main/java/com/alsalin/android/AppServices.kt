package com.alsalin.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

internal class AppServices(
  val context: Context,
  private val scope: CoroutineScope,
  val model: SearchViewModel
) {
  private val prefs = context.getSharedPreferences("telegram_login", Context.MODE_PRIVATE)
  var profile by mutableStateOf(prefs.getString("profile", null)?.let(::JSONObject))
    private set
  var pending by mutableStateOf(prefs.getString("pending", null)?.let(::JSONObject))
    private set
  var nickname by mutableStateOf(profile?.let { nicknameFor(it) }.orEmpty())
    private set
  var session by mutableStateOf(profile?.optString("session")?.takeIf { it.isNotBlank() })
    private set
  var syncing by mutableStateOf(false)
    private set
  var syncMessage by mutableStateOf("")
    private set
  var showProfile by mutableStateOf(false)
  var loginBusy by mutableStateOf(false)
    private set
  var loginMessage by mutableStateOf("")
    private set
  var release by mutableStateOf<AppRelease?>(null)
    private set
  var updateBusy by mutableStateOf(false)
    private set
  var checking by mutableStateOf(false)
    private set
  var updateMessage by mutableStateOf("")
    private set
  var banner by mutableStateOf<AppRelease?>(null)
    private set
  private var shownVersion = 0
  private var awaitingPermission: AppRelease? = null

fun signIn(activity: Context) {
  if (loginBusy) return
  scope.launch {
    loginBusy = true
    loginMessage = ""
    try {
      val (status, data) = request("/api/telegram/start", JSONObject())
      if (status != 200) throw IllegalStateException("Check failed.")
      val url = Uri.parse(data.getString("url"))
      // Only https links on t.me are opened; anything else counts as a failed start.
      if (url.scheme != "https" || url.host != "t.me") throw IllegalStateException("Check failed.")
      // expiresIn is in seconds, so 300 gives an expiry 300000 ms after now.
      data.put("expiresAt", System.currentTimeMillis() + data.getInt("expiresIn") * 1000L)
      prefs.edit().putString("pending", data.toString()).apply()
      pending = data
      activity.startActivity(Intent(Intent.ACTION_VIEW, url))
    } catch (exception: CancellationException) {
      // Rethrown so coroutine cancellation is not swallowed by the general catch below.
      throw exception
    } catch (_: Exception) {
      cancelLogin()
      loginMessage = "Не удалось открыть вход через Telegram"
    } finally {
      loginBusy = false
    }
  }
}

suspend fun pollLogin(attempt: JSONObject) {
  val credentials = JSONObject().put("code", attempt.getString("code")).put("secret", attempt.getString("secret"))
  // Identity check: a newer sign-in or a cancel replaces pending, which ends this loop without
  // touching the newer attempt.
  while (pending === attempt && System.currentTimeMillis() < attempt.getLong("expiresAt")) {
    try {
      val (status, data) = request("/api/telegram/poll", credentials)
      // Pending may have changed while the request was suspended, so the response is dropped if
      // this attempt is no longer current.
      if (pending !== attempt) return
      when (status) {
        200 -> {
          nickname = nicknameFor(data)
          prefs.edit().remove("pending").putString("profile", data.toString()).apply()
          profile = data
          session = data.optString("session").takeIf { it.isNotBlank() }
          syncMessage = ""
          pending = null
          return
        }
        // 410 leaves the loop early and falls through to the expiry message below.
        410 -> break
      }
    } catch (_: IOException) {
      // Network errors are retried on the next poll.
    } catch (_: JSONException) {
      cancelLogin()
      loginMessage = "Сервер входа вернул неверные данные"
      return
    }
    delay(2_000)
  }
  if (pending === attempt) {
    cancelLogin()
    loginMessage = "Срок ссылки истёк. Начните вход снова."
  }
}

private fun nicknameFor(data: JSONObject): String =
  prefs.getString("nickname_${data.getString("id")}", null) ?: data.getString("name")

fun rename(value: String) {
  val current = profile ?: return
  val id = current.getString("id")
  // Stored under the account id, so the name survives sign-out and overrides the server name on
  // the next login.
  nickname = value.trim().take(40)
  prefs.edit().putString("nickname_$id", nickname).apply()
}

fun cancelLogin() {
  prefs.edit().remove("pending").apply()
  pending = null
}

fun signOut() {
  // Kept before clearing, so the remote sign-out still gets the old session.
  val previous = session
  cancelLogin()
  prefs.edit().remove("profile").apply()
  profile = null
  session = null
  nickname = ""
  syncMessage = ""
  if (previous != null) scope.launch { signOutRemote(previous) }
}

suspend fun syncLibrary(token: String) {
  // Runs only for the current session token, and one sync at a time.
  if (session != token || syncing) return
  val current = profile ?: return
  val account = current.optString("id").ifBlank { return }
  syncing = true
  try {
    val capture = model.captureCloudLibrary(account)
    val changes = CloudLibrary.changes(capture.baseline, capture.items)
    val payload = JSONObject().put("revision", capture.revision)
    if (!changes.isEmpty()) {
      // The device id is generated once and persisted, so later syncs reuse it.
      val device = prefs.getString("cloud_device", null) ?: UUID.randomUUID().toString().also {
        prefs.edit().putString("cloud_device", it).apply()
      }
      val operation = withContext(Dispatchers.IO) { syncOperation(changes, device, capture) }
      payload.put("operation", operation).put("changes", JSONObject(changes.toString()))
    }
    val (status, data) = request("/api/library/sync", payload, token)
    // Sign-out or a new login during the request changes session, and then this result is
    // discarded.
    if (session != token) return
    if (status == 401) {
      // Session is removed from a fresh copy, so the profile state gets a new object and the old
      // one is left unchanged.
      profile = profile?.let { JSONObject(it.toString()) }?.apply { remove("session") }
      prefs.edit().putString("profile", profile?.toString()).apply()
      session = null
      syncMessage = "Подтвердите вход в Telegram, чтобы продолжить синхронизацию"
      return
    }
    if (status != 200) throw IllegalStateException("Check failed.")
    val revision = data.getLong("revision")
    // Server items are applied only when the revision moved or local changes were sent.
    if (revision != capture.revision || !changes.isEmpty()) {
      val items = withContext(Dispatchers.IO) { syncItems(data) }
      if (session == token) model.applyCloudLibrary(account, capture, items, revision)
    }
    if (session == token) syncMessage = "Библиотека синхронизирована"
  } catch (exception: CancellationException) {
    throw exception
  } catch (_: Exception) {
    if (session == token) syncMessage = "Не удалось синхронизировать. Повторим при подключении."
  } finally {
    syncing = false
  }
}

fun hideBanner() {
  banner = null
}

suspend fun checkUpdates(manual: Boolean) {
  if (checking) return
  checking = true
  if (manual) updateMessage = ""
  try {
    val (status, data) = request("/downloads/latest.json")
    if (status != 200) throw IllegalStateException("Check failed.")
    // The last segment of nativeLibraryDir maps to an ABI name; otherwise the first supported ABI
    // with an entry in the manifest is used.
    val androidAbi = when (context.applicationInfo.nativeLibraryDir.substringAfterLast('/')) {
      "arm64" -> "arm64-v8a"
      "arm" -> "armeabi-v7a"
      else -> Build.SUPPORTED_ABIS.firstOrNull { data.has(it) }
    }
    // At most 8 change notes of 240 chars each are kept, blanks dropped; versionCode 4 or lower is
    // ignored.
    val availableRelease = androidAbi?.let(data::optJSONObject)?.let { value ->
      AppRelease(
        version = value.getInt("versionCode"),
        name = value.getString("versionName"),
        path = value.getString("path"),
        sha256 = value.getString("sha256"),
        size = value.getLong("size"),
        changes = value.optJSONArray("changes")?.let { array ->
          (0 until array.length().coerceAtMost(8)).map { array.optString(it).take(240) }
        }.orEmpty().filter(String::isNotBlank)
      ).takeIf { it.version > 4 }
    }
    release = availableRelease
    // The banner appears only on automatic checks, once per newer version for this instance.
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

fun startUpdate(activity: Context, latest: AppRelease, requestPermission: (Intent) -> Unit) {
  // One update at a time; awaitingPermission holds the release while the settings screen is open.
  if (updateBusy || awaitingPermission != null) return
  hideBanner()
  if (canInstall()) {
    install(activity, latest)
    return
  }
  awaitingPermission = latest
  try {
    requestPermission(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")))
  } catch (_: ActivityNotFoundException) {
    // Without a settings screen to open, the result is evaluated at once.
    finishPermissionRequest(activity)
  }
}

/**
 * Before Android O there is no per-app install permission to request.
 */
private fun canInstall(): Boolean =
  Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

fun finishPermissionRequest(activity: Context) {
  val latest = awaitingPermission ?: return
  // Cleared before installing, so a repeated call cannot start a second install.
  awaitingPermission = null
  if (canInstall()) install(activity, latest) else showUpdateMessage(
    "Для обновления разрешите установку из XXW Music в настройках Android"
  )
}

private fun showUpdateMessage(message: String) {
  updateMessage = message
  Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

private fun install(activity: Context, latest: AppRelease) {
  scope.launch {
    updateBusy = true
    showUpdateMessage("Скачиваем обновление…")
    try {
      val file = download(latest)
      val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", file)
      activity.startActivity(
        Intent(Intent.ACTION_VIEW)
          .setDataAndType(uri, "application/vnd.android.package-archive")
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      )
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
  downloadUpdate(context, latest)
}

}
