/*
 * Runs a foreground service that starts an Xray proxy core through reflection on a loopback port,
 * checks that traffic passes through it, and then points MusicProxySelector at that port. Start
 * and stop requests arrive as intents. Connection work runs on one worker thread, while a
 * scheduled watchdog probes health and, when auto-switch is enabled, queues a server switch back
 * onto that worker. State goes out through the vpn_runtime SharedPreferences and a package-scoped
 * broadcast, which the companion helpers read back. The volatile flags and the switching guard
 * coordinate the two threads, so a stop request cuts short any connect or switch loop.
 */
package com.alsalin.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import java.lang.reflect.InvocationTargetException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.runBlocking

class MusicVpnService : Service() {
    /**
     * Connect, switch and stop jobs all run here in submission order, so a stop queued behind a
     * connect tears down only after that connect returns.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * A separate thread for health probes, so probes never wait behind a long switch running on
     * the worker.
     */
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    private var watchdog: ScheduledFuture<*>? = null

    /**
     * Non-null while a core may be running. startTunnel refuses to start another while it is set,
     * so a start for a different profile is dropped until the current session is stopped.
     */
    @Volatile private var coreController: Any? = null
    @Volatile private var activePort = 0
    /**
     * True from startTunnel until the worker finishes the first connect. The watchdog skips its
     * checks meanwhile.
     */
    @Volatile private var starting = false
    /**
     * Set by stopTunnel and onDestroy. Connect and switch loops check it between steps and return
     * early instead of publishing a connected state.
     */
    @Volatile private var userStopped = false
    @Volatile private var currentProfileId: String? = null
    /**
     * Number of consecutive failed health probes. It is reset by a good probe, a new watchdog or a
     * successful switch.
     */
    @Volatile private var failures = 0

    private val switching = AtomicBoolean(false)
    /**
     * Profiles that failed during the current outage. It is concurrent because both the watchdog
     * and the worker touch it.
     */
    private val failedIds = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        serviceAlive = true
        createNotificationChannel()
    }

    /**
     * Every path returns START_NOT_STICKY, so the system does not recreate the service after
     * killing it. A null or unknown action simply stops it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                val profileId = intent.getStringExtra(EXTRA_PROFILE_ID)
                if (profileId.isNullOrBlank()) {
                    publishState(STATE_ERROR, "Не выбран прокси-сервер")
                    stopSelf()
                    return START_NOT_STICKY
                }
                // Promoted to the foreground before any work begins, because callers launch it
                // through startForegroundService.
                startForeground(NOTIFICATION_ID, notification("Подключаем прокси…"))
                startTunnel(profileId)
            }
            ACTION_STOP -> stopTunnel()
            else -> { stopSelf(); return START_NOT_STICKY }
        }
        return START_NOT_STICKY
    }

    private fun startTunnel(profileId: String) {
        if (starting || coreController != null) return
        starting = true
        userStopped = false
        publishState(STATE_CONNECTING, "Подготавливаем защищённое подключение…")
        worker.execute {
            try {
                connectProfile(profileId, false)
                // The watchdog starts only after a first connect that was not interrupted.
                // connectProfile returns quietly, without throwing, when a stop arrives during its
                // probe.
                if (!userStopped) startWatchdog()
            } catch (error: Throwable) {
                fail(error)
            } finally {
                starting = false
            }
        }
    }

    /**
     * Throws on any failure and leaves coreController set. Callers are responsible for tearing it
     * down.
     */
    private fun connectProfile(profileId: String, autoSwitched: Boolean) {
        val repository = VpnSubscriptionRepository(this)
        val profile = repository.profiles.firstOrNull { it.id == profileId }
            ?: error("Сервер больше не найден. Обновите список подписок.")
        // Asks the OS for a free loopback port, then releases the socket at once so the core can
        // bind that port itself.
        val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val configJson = XrayConfigFactory.build(profile, port)

        val controller = createXrayController()
        // Stored before startLoop, so teardown can still stop a half-started core if a later step
        // throws.
        coreController = controller
        // The library is reached only through reflection, so the method is matched by name, by
        // arity and by an int second parameter.
        val startLoop = controller.javaClass.methods.firstOrNull {
            it.name == "startLoop" &&
                it.parameterTypes.size == 2 &&
                it.parameterTypes[1] == Int::class.javaPrimitiveType
        } ?: error("В libv2ray отсутствует метод CoreController.startLoop(String, int)")
        startLoop.invoke(controller, configJson, 0)
        if (!isRunning(controller)) error("Xray не запустил прокси")

        // measureDelay throws unless the probe returns 204, so a core that runs but cannot reach
        // the network fails here. A result of 180 gives a label like "Подключено · name · 180 мс".
        val ping = measureDelay(port)
        if (userStopped) return

        activePort = port
        // Routing switches to the new port only after the probe has passed.
        MusicProxySelector.usePort(port)
        currentProfileId = profileId
        saveActiveProfile(profileId)
        if (autoSwitched) {
            // Make the healthy server the persistent choice so the next launch keeps it.
            getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_SELECTED_PROFILE, profileId).apply()
        }
        val prefix = if (autoSwitched) "Переключено · " else "Подключено · "
        lastLabel = prefix + profile.name + " · " + ping + " мс"
        publishState(STATE_CONNECTED, lastLabel)
        updateNotification(lastLabel)
    }

    // Last connected label, reused to restore "connected" after a recovery.
    @Volatile private var lastLabel = ""

    /**
     * Matches getIsRunning or isRunning case-insensitively. A missing method or a non-Boolean
     * result counts as running.
     */
    private fun isRunning(controller: Any): Boolean {
        val method = controller.javaClass.methods.firstOrNull {
            it.name.equals("getIsRunning", ignoreCase = true) || it.name.equals("isRunning", ignoreCase = true)
        } ?: return true
        return method.invoke(controller) as? Boolean ?: true
    }

    private fun teardown() {
        stopCoreQuietly()
        coreController = null
    }

    /**
     * Unwraps InvocationTargetException, so errors from reflective calls show the library's own
     * message. The fixed text is used only when no message exists.
     */
    private fun fail(error: Throwable) {
        Log.e(TAG, "Xray proxy failed", error)
        watchdog?.cancel(false)
        teardown()
        val message = (error as? InvocationTargetException)?.targetException?.message
            ?: error.message ?: "Ошибка запуска прокси"
        publishState(STATE_ERROR, message)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * First check runs 20 s after connecting, then 15 s after each check finishes. With 6 s
     * connect and read timeouts, a slow probe pushes the next one later.
     */
    private fun startWatchdog() {
        failures = 0
        failedIds.clear()
        watchdog?.cancel(false)
        watchdog = scheduler.scheduleWithFixedDelay({ checkHealth() }, 20, 15, TimeUnit.SECONDS)
    }

    // Probes the tunnel; after two consecutive failures it either warns once or, when
    // auto-switch is enabled and no switch is already underway, moves to another server.
    private fun checkHealth() {
        if (userStopped || starting || switching.get()) return
        val controller = coreController ?: return
        // Any exception thrown by the probe counts as unhealthy.
        val healthy = runCatching { isRunning(controller) && measureDelay(activePort) >= 0 }.getOrDefault(false)
        if (healthy) {
            // The tunnel works again: drop the warning and restore the normal connected status
            // instead of staying stuck on the error label.
            if (failures >= 2) publishState(STATE_CONNECTED, lastLabel)
            failures = 0
            failedIds.clear()
            return
        }
        // A single failed probe is tolerated. Fail, succeed, fail keeps the count at 1; only two
        // failures in a row act.
        failures++
        if (failures < 2) return
        val autoSwitch = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_AUTO_SWITCH, false)
        if (!autoSwitch) {
            // Fail calmly: say so once, then leave the session untouched until the user acts.
            if (failures == 2) {
                publishState(
                    STATE_CONNECTED,
                    "Нет ответа от сервера. Включите автопереключение или выберите другой сервер.",
                )
            }
            return
        }
        // Only one switch can be queued at a time. The flag is cleared whether switchServer
        // succeeds, gives up or throws.
        if (switching.compareAndSet(false, true)) {
            worker.execute {
                try { switchServer() } finally { switching.set(false) }
            }
        }
    }

    /**
     * Up to six rounds. Each round pings the connectable profiles, tries at most five candidates
     * in the order AutoSwitch gives, and returns on the first that connects. In the worst case
     * that is 30 connect attempts plus five 15 s waits before fail stops the service.
     */
    private fun switchServer() {
        currentProfileId?.let { failedIds.add(it) }
        teardown()
        repeat(SWITCH_ROUNDS) { round ->
            if (userStopped) return
            publishState(STATE_CONNECTING, "Соединение потеряно — ищем другой сервер…")
            updateNotification("Ищем рабочий сервер…")
            val profiles = VpnSubscriptionRepository(this).profiles
            val pings = java.util.concurrent.ConcurrentHashMap<String, Long>()
            // Blocks the worker until every ping finishes. Results are keyed by profile id for
            // AutoSwitch.order.
            runBlocking {
                ServerPing.pingAll(profiles.filter { AutoSwitch.isConnectable(it) }) { id, ms -> pings[id] = ms }
            }
            // The first round skips servers that already failed.
            val exclude = if (round == 0) failedIds.toSet() else emptySet()
            val candidates = AutoSwitch.order(profiles, exclude, pings).take(MAX_CANDIDATES)
            for (candidate in candidates) {
                if (userStopped) return
                try {
                    // With autoSwitched set to true, a successful candidate also becomes the saved
                    // selection.
                    connectProfile(candidate.id, true)
                    failures = 0
                    failedIds.clear()
                    return
                } catch (error: Throwable) {
                    Log.w(TAG, "Candidate ${candidate.name} failed", error)
                    // Only the first round filters on this set, so this mainly keeps it complete
                    // for that round.
                    failedIds.add(candidate.id)
                    // Stops a half-started core before the next candidate binds a fresh port.
                    teardown()
                }
            }
            // Nothing worked this round: wait briefly for the network to come back, then retry.
            if (round < SWITCH_ROUNDS - 1) {
                publishState(STATE_CONNECTING, "Нет доступных серверов — ждём сеть…")
                var waited = 0L
                // Sleeps in 500 ms steps, 30 steps for 15 000 ms, so a stop ends the wait within
                // half a second.
                while (waited < SWITCH_RETRY_MS && !userStopped) {
                    Thread.sleep(500)
                    waited += 500
                }
            }
        }
        if (!userStopped) {
            fail(IllegalStateException("Соединение потеряно, рабочий сервер не найден. Проверьте интернет и подписку."))
        }
    }

    /**
     * Sends the request through the core as an HTTP proxy and returns the elapsed milliseconds,
     * connection setup included. It throws on a timeout or on any code other than 204, and a
     * redirect also counts as a failure because it is not followed.
     */
    private fun measureDelay(port: Int): Long {
        val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port))
        val started = SystemClock.elapsedRealtime()
        (URL("https://www.gstatic.com/generate_204").openConnection(proxy) as HttpURLConnection).run {
            try {
                connectTimeout = 6_000
                readTimeout = 6_000
                instanceFollowRedirects = false
                if (responseCode != 204) error("Сервер не ответил на проверку прокси")
                return SystemClock.elapsedRealtime() - started
            } finally {
                disconnect()
            }
        }
    }

    /**
     * Order matters: go.Seq gets the context first, then initCoreEnv runs, and only then is the
     * controller created with a callback object.
     */
    private fun createXrayController(): Any {
        val seqClass = try {
            Class.forName("go.Seq")
        } catch (missingLibrary: ClassNotFoundException) {
            throw IllegalStateException("В эту сборку не вошла библиотека Xray (libv2ray.aar). Пересоберите приложение с библиотекой из app/libs.")
        }
        seqClass
            .getMethod("setContext", Context::class.java)
            .invoke(null, applicationContext)
        val libraryClass = Class.forName("libv2ray.Libv2ray")
        libraryClass.getMethod("initCoreEnv", String::class.java, String::class.java)
            .invoke(null, "", xudpBaseKey())
        val callbackType = Class.forName("libv2ray.CoreCallbackHandler")
        // A dynamic proxy implements the callback interface. Status callbacks all return 0L, and
        // the Object methods get fixed answers.
        val callback = java.lang.reflect.Proxy.newProxyInstance(
            callbackType.classLoader,
            arrayOf(callbackType),
        ) { _, method, _ ->
            when (method.name.lowercase(Locale.ROOT)) {
                "startup", "shutdown", "onemitstatus" -> 0L
                "tostring" -> "XXW Music Xray callback"
                "hashcode" -> System.identityHashCode(this).toLong()
                "equals" -> false
                else -> 0L
            }
        }
        return libraryClass.getMethod("newCoreController", callbackType).invoke(null, callback)
    }

    /**
     * Falls back to a fixed string when the ID cannot be read or is blank.
     */
    private fun androidId(): String =
        runCatching { Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) }
            .getOrNull().orEmpty().ifBlank { "xxw-music-android" }

    /**
     * The input is the device ID joined with the package name, so it differs per device and per
     * app.
     */
    private fun xudpBaseKey(): String =
        XudpKey.derive(androidId() + packageName)

    // Flag the stop immediately and hand the core shutdown to the worker thread.
    private fun stopTunnel() {
        // Set on the caller thread before queuing, so a connect or switch already running on the
        // worker sees it immediately.
        userStopped = true
        watchdog?.cancel(false)
        worker.execute {
            teardown()
            // Routing is cleared only after the core has stopped.
            MusicProxySelector.clear()
            saveActiveProfile(null)
            publishState(STATE_DISCONNECTED, "Прокси отключён")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * A missing no-argument stopLoop is skipped silently. Errors are logged rather than thrown, so
     * teardown always goes on to clear the controller.
     */
    private fun stopCoreQuietly() {
        val controller = coreController ?: return
        runCatching {
            controller.javaClass.methods
                .firstOrNull { it.name == "stopLoop" && it.parameterTypes.isEmpty() }
                ?.invoke(controller)
        }.onFailure { Log.w(TAG, "Xray stop failed", it) }
    }

    override fun onDestroy() {
        userStopped = true
        watchdog?.cancel(false)
        // shutdownNow interrupts the worker, which also wakes the sleep in a retry wait.
        scheduler.shutdownNow()
        teardown()
        MusicProxySelector.clear()
        // An error written by fail() is kept so its message is not overwritten by "disconnected".
        val preserveError = getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_STATE, null) == STATE_ERROR
        if (!preserveError) publishState(STATE_DISCONNECTED, "Прокси отключён")
        worker.shutdownNow()
        serviceAlive = false
        super.onDestroy()
    }

    /**
     * Persists the state first and then broadcasts it only within this package. apply() updates
     * memory at once, so readers in this process see the new state straight away.
     */
    private fun publishState(state: String, message: String) {
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_STATE, state)
            .putString(KEY_MESSAGE, message)
            .apply()
        sendBroadcast(Intent(ACTION_STATE).setPackage(packageName).putExtra(EXTRA_STATE, state).putExtra(EXTRA_MESSAGE, message))
    }

    private fun saveActiveProfile(id: String?) {
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ACTIVE_PROFILE, id).apply()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(CHANNEL_ID, "XXW Music Proxy", NotificationManager.IMPORTANCE_MIN)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun notification(text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle("XXW Music Proxy")
            .setContentText(text)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()

    /**
     * Posting under the same ID replaces the text of the foreground notification.
     */
    private fun updateNotification(text: String) {
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification(text))
    }

    companion object {
        const val ACTION_START = "com.alsalin.android.vpn.START"
        const val ACTION_STOP = "com.alsalin.android.vpn.STOP"
        const val ACTION_STATE = "com.alsalin.android.vpn.STATE"
        const val EXTRA_PROFILE_ID = "profile_id"
        const val EXTRA_STATE = "state"
        const val EXTRA_MESSAGE = "message"
        const val PREFS = "vpn_runtime"
        const val KEY_ACTIVE_PROFILE = "active_profile"
        const val KEY_SELECTED_PROFILE = "selected_profile"
        const val KEY_ENABLED = "proxy_enabled"
        const val KEY_AUTO_UPDATE = "auto_update"
        const val KEY_AUTO_SWITCH = "auto_switch"
        const val KEY_LAST_REFRESH = "last_refresh"
        const val KEY_STATE = "state"
        const val KEY_MESSAGE = "message"
        const val STATE_CONNECTING = "connecting"
        const val STATE_CONNECTED = "connected"
        const val STATE_DISCONNECTED = "disconnected"
        const val STATE_ERROR = "error"
        private const val TAG = "MusicVpnService"
        private const val CHANNEL_ID = "xxw_music_vpn"
        private const val NOTIFICATION_ID = 7312
        /**
         * With the values below, a full switch attempt makes 6 × 5 = 30 connect attempts.
         */
        private const val SWITCH_ROUNDS = 6
        private const val MAX_CANDIDATES = 5
        private const val SWITCH_RETRY_MS = 15_000L

        // True while a service instance exists in this process; resets when the process dies.
        @Volatile private var serviceAlive = false

        // Connects to the given server and remembers it as the selection.
        fun start(context: Context, profileId: String, rememberEnabled: Boolean = true) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // The selection is saved even if starting the service fails below.
            val edit = prefs.edit().putString(KEY_SELECTED_PROFILE, profileId)
            if (rememberEnabled) edit.putBoolean(KEY_ENABLED, true)
            edit.apply()
            val intent = Intent(context, MusicVpnService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_PROFILE_ID, profileId)
            // Paired with the clear() in the catch, so a refused start does not leave the selector
            // waiting.
            MusicProxySelector.beginConnection()
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (error: RuntimeException) {
                MusicProxySelector.clear()
                Log.e(TAG, "Could not start Xray proxy", error)
                val message = "Не удалось запустить прокси"
                prefs.edit()
                    .putString(KEY_STATE, STATE_ERROR)
                    .putString(KEY_MESSAGE, message)
                    .apply()
                context.sendBroadcast(Intent(ACTION_STATE).setPackage(context.packageName)
                    .putExtra(EXTRA_STATE, STATE_ERROR)
                    .putExtra(EXTRA_MESSAGE, message))
            }
        }

        // When the proxy is enabled and not already running, connects to the remembered server,
        // or to the first connectable one.
        fun startIfEnabled(context: Context, profiles: List<VpnProfile>) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Defaults to true: the proxy counts as enabled unless stop() recorded otherwise.
            if (!prefs.getBoolean(KEY_ENABLED, true)) return
            val current = prefs.getString(KEY_STATE, STATE_DISCONNECTED)
            // This relies on the persisted state and a live service, so a running or pending
            // session is not started twice.
            if ((current == STATE_CONNECTING || current == STATE_CONNECTED) && serviceAlive) return
            val remembered = prefs.getString(KEY_SELECTED_PROFILE, null)
            // If the remembered ID is missing or not connectable, the first connectable profile is
            // used. If none is connectable, nothing starts.
            val target = profiles
                .filter { AutoSwitch.isConnectable(it) }
                .firstOrNull { it.id == remembered }
                ?: profiles.firstOrNull { AutoSwitch.isConnectable(it) }
                ?: return
            start(context, target.id)
        }

        fun stop(context: Context, rememberEnabled: Boolean = true) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Clearing the enabled flag keeps startIfEnabled from reconnecting on its own.
            if (rememberEnabled) prefs.edit().putBoolean(KEY_ENABLED, false).apply()
            context.startService(Intent(context, MusicVpnService::class.java).setAction(ACTION_STOP))
        }
    }
}
