/*
 * Runs music transfers in a foreground service and reports them through notifications. A start
 * helper sends an intent whose action picks one of three view model operations. onStartCommand
 * takes the first such intent, acquires the shared view model from the application and mirrors its
 * state into the ongoing notification. It then hands the operation a finish callback that removes
 * the notification and stops the service. Separately, updateRetryNotification posts or clears a
 * notification for one transfer id that opens MainActivity to retry skipped tracks.
 */
package com.alsalin.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class TransferForegroundService : Service() {
    /**
     * Main.immediate keeps the state updates and the stop steps on the main thread, and
     * SupervisorJob stops one failed child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var viewModel: SearchViewModel? = null
    /**
     * Set when the first start command is accepted, so later commands are dropped while this
     * instance lives.
     */
    private var running = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
        // A service launched with startForegroundService must enter the foreground promptly, so
        // this happens before any command is handled. The placeholder text is replaced once state
        // updates begin.
        startForeground(
            NOTIFICATION_ID,
            notification("Подготовка переноса…", 0, false),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A second start during a transfer is ignored, along with its action and extras.
        if (running) return START_NOT_STICKY
        val action = intent?.action
        // With nothing to run, the service stops without acquiring the view model, and onDestroy
        // then skips releaseMusic.
        if (intent == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        running = true

        val app = application as AlsalinApplication
        // Paired with releaseMusic in onDestroy; assigning viewModel records that the release is
        // owed.
        val vm = app.acquireMusic()
        viewModel = vm
        val updates = scope.launch {
            // A non-blank import progress wins while importing. Otherwise the text counts RUNNING
            // saves, so two running saves give the "active 2" line; failing both, a generic line
            // is shown. distinctUntilChanged avoids reposting identical text.
            vm.state
                .map { state ->
                    val active = state.saves.values.count { it == SaveState.RUNNING }
                    when {
                        state.isImporting && state.importProgress.isNotBlank() -> state.importProgress
                        active > 0 -> "Скачивание · активно $active"
                        else -> "Перенос выполняется…"
                    }
                }
                .distinctUntilChanged()
                .collectLatest { progress ->
                    val nextNotification = notification(progress, 0, false)
                    // Posting under the same NOTIFICATION_ID replaces the foreground notification
                    // in place, and setOnlyAlertOnce keeps the updates silent.
                    getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, nextNotification)
                }
        }
        // Each operation calls this when it ends. It relaunches on scope, so the stop steps run on
        // the main dispatcher whatever thread calls it. Once the scope is cancelled, the launched
        // body does not run.
        val finish: () -> Unit = {
            scope.launch {
                // The collector is stopped first so a late state change cannot repost the
                // notification after it is removed.
                updates.cancel()
                // Also removes the progress notification.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }

        // An unknown or missing action ends the service at once through finish.
        when (action) {
            ACTION_YANDEX -> vm.importYandexMusicInternal(finish)
            // A missing link becomes an empty string and a missing download flag becomes false,
            // while the sync id stays nullable.
            ACTION_PLAYLIST -> vm.importPlaylistLinkInternal(
                intent.getStringExtra(EXTRA_LINK).orEmpty(),
                intent.getBooleanExtra(EXTRA_DOWNLOAD, false),
                intent.getStringExtra(EXTRA_SYNC_ID),
                finish,
            )
            ACTION_RETRY -> vm.retryPlaylistTransferInternal(
                intent.getStringExtra(EXTRA_SYNC_ID).orEmpty(),
                finish,
            )
            else -> finish()
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // starts are pending.
        return START_NOT_STICKY
    }

    /**
     * The bar is indeterminate, so the progress value is not displayed. finished switches the
     * title and makes the notification dismissible. FLAG_UPDATE_CURRENT refreshes the tap intent
     * stored under request code NOTIFICATION_ID.
     */
    private fun notification(text: String, progress: Int, finished: Boolean): Notification {
        val openApp = PendingIntent.getActivity(
            this,
            NOTIFICATION_ID,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(if (finished) "XXW Music · готово" else "XXW Music · текущее состояние")
            .setContentText(text)
            .setContentIntent(openApp)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(!finished)
            .setOnlyAlertOnce(true)
            .setProgress(100, progress, true)
            .build()
    }

    private fun createChannel() {
        // Channels exist only from API 26. IMPORTANCE_LOW shows progress without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Перенос музыки",
                NotificationManager.IMPORTANCE_LOW,
            ).apply { description = "Фоновый перенос плейлистов и треков" }
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    override fun onDestroy() {
        // Release happens only when acquireMusic ran, which keeps acquire and release balanced.
        if (viewModel != null) {
            (application as AlsalinApplication).releaseMusic()
        }
        viewModel = null
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "music_transfer"
        private const val RETRY_CHANNEL_ID = "music_transfer_incomplete"
        /**
         * The foreground notification (untagged) and the retry notifications (tagged by id) share
         * this id. Tag and id together identify a notification, so they do not replace each other.
         */
        private const val NOTIFICATION_ID = 4107
        private const val ACTION_YANDEX = "com.alsalin.android.transfer.YANDEX"
        private const val ACTION_PLAYLIST = "com.alsalin.android.transfer.PLAYLIST"
        private const val ACTION_RETRY = "com.alsalin.android.transfer.RETRY"
        /**
         * Public, unlike the other actions; it marks the intent that retry notifications send to
         * MainActivity.
         */
        const val ACTION_OPEN_RETRY = "com.alsalin.android.transfer.OPEN_RETRY"
        private const val EXTRA_LINK = "link"
        private const val EXTRA_DOWNLOAD = "download"
        private const val EXTRA_SYNC_ID = "sync_id"

        fun startYandex(context: Context) {
            val intent = Intent(context, TransferForegroundService::class.java).setAction(ACTION_YANDEX)
            ContextCompat.startForegroundService(context, intent)
        }

        fun startPlaylist(
            context: Context,
            link: String,
            download: Boolean,
            syncId: String?,
        ) {
            val intent = Intent(context, TransferForegroundService::class.java)
                .setAction(ACTION_PLAYLIST)
                .putExtra(EXTRA_LINK, link)
                .putExtra(EXTRA_DOWNLOAD, download)
                .putExtra(EXTRA_SYNC_ID, syncId)
            ContextCompat.startForegroundService(context, intent)
        }

        fun startRetry(context: Context, id: String) {
            val intent = Intent(context, TransferForegroundService::class.java)
                .setAction(ACTION_RETRY).putExtra(EXTRA_SYNC_ID, id)
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * A null pending cancels the notification for this id. On API 33+ without
         * POST_NOTIFICATIONS, the method returns without posting.
         */
        fun updateRetryNotification(
            context: Context,
            id: String,
            pending: PendingPlaylistTransfer?,
        ) {
            val manager = context.getSystemService(NotificationManager::class.java)
            if (pending == null) {
                manager.cancel(id, NOTIFICATION_ID)
                return
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.POST_NOTIFICATIONS,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            // Repeating this on each call leaves an existing channel's importance unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(
                    NotificationChannel(
                        RETRY_CHANNEL_ID,
                        "Незавершённые переносы",
                        NotificationManager.IMPORTANCE_HIGH,
                    ),
                )
            }
            val intent = Intent(context, MainActivity::class.java)
                .setAction(ACTION_OPEN_RETRY)
                .setData(Uri.Builder().scheme("xxwmusic").authority("transfer").appendPath(id).build())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            val pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE,
            )
            // The body counts pending.tracks, and the expanded style adds the playlist name above
            // it.
            val body =
                "Пропущено: ${pending.tracks.size}. Нажмите, чтобы повторить поиск."
            val notification = NotificationCompat.Builder(context, RETRY_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Не все треки перенесены")
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText("${pending.name}\n$body"))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()
            // The id tag gives each transfer its own entry, which is what lets cancel(id,
            // NOTIFICATION_ID) above remove exactly this one.
            manager.notify(id, NOTIFICATION_ID, notification)
        }
    }
}
