/*
 * Runs a media library service that serves a browse tree from CarMediaLibrary to controllers and
 * turns a controller's choice of item into a deferred action on SearchViewModel. Browse and play
 * callbacks run on an IO coroutine scope, and request bridges each one to a Guava future. Choosing
 * an item loads no media into the player. Instead, playRequest builds a placeholder item whose tag
 * holds a closure, and the ForwardingPlayer built in onCreate stores that closure and runs it on
 * the next play. model and library are lateinit and are set in onCreate before the session exists,
 * and onDestroy cancels pending requests and releases the session.
 */
package com.alsalin.android

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Process
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class PlaybackService : MediaLibraryService() {
    private var session: MediaLibrarySession? = null
    /**
     * SupervisorJob keeps one failed request from cancelling the others, and library loads run on
     * the IO dispatcher.
     */
    private val requests = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var model: SearchViewModel
    private lateinit var library: CarMediaLibrary

    private val browser = object : MediaLibrarySession.Callback {
        override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo
        ): MediaSession.ConnectionResult {
            // Only four kinds of caller are let in: this process, trusted controllers, the Auto
            // companion, and the notification controller. Every other caller is rejected.
            if (
                controller.uid != Process.myUid() &&
                !controller.isTrusted &&
                !session.isAutoCompanionController(controller) &&
                !session.isMediaNotificationController(controller)
            ) {
                return MediaSession.ConnectionResult.reject()
            }
            // Accepted controllers get the default player commands minus
            // COMMAND_CHANGE_MEDIA_ITEMS.
            val players = MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS
                .buildUpon()
                .remove(Player.COMMAND_CHANGE_MEDIA_ITEMS)
                .build()
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailablePlayerCommands(players)
                .build()
        }

        // The root is built synchronously and handed back as an already completed future.
        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<MediaItem>> = Futures.immediateFuture(
            LibraryResult.ofItem(library.root(), params)
        )

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?
        ): SettableFuture<LibraryResult<ImmutableList<MediaItem>>> = request {
            try {
                val all = library.children(parentId)
                // The offset is computed as a Long so that page * pageSize cannot overflow Int.
                // Example: page 2, pageSize 20 gives from 40, and with 45 children that page
                // returns items 40–44. A negative offset, a non-positive pageSize, or an offset
                // past the end gives an empty page.
                val from = page.toLong() * pageSize
                val items = if (from < 0 || from >= all.size || pageSize <= 0) {
                    emptyList()
                } else {
                    all.drop(from.toInt()).take(pageSize)
                }
                LibraryResult.ofItemList(items, params)
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                LibraryResult.ofError(LibraryResult.RESULT_ERROR_IO)
            }
        }

        override fun onGetItem(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            mediaId: String
        ): SettableFuture<LibraryResult<MediaItem>> = request {
            // The id "root" maps to library.root(). Any id that findItem cannot resolve becomes
            // RESULT_ERROR_BAD_VALUE.
            val item = if (mediaId == "root") library.root() else library.findItem(mediaId)
            item?.let { LibraryResult.ofItem(it, null) }
                ?: LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE)
        }

        override fun onSetMediaItems(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
            startIndex: Int,
            startPositionMs: Long
        ): SettableFuture<MediaSession.MediaItemsWithStartPosition> = request {
            // A negative start index, such as C.INDEX_UNSET, is clamped to 0. An empty or
            // too-short list throws, and request turns that into a failed future.
            val item = mediaItems.getOrNull(startIndex.coerceAtLeast(0))
                ?: error("Missing media item")
            // The two wave ids map straight to model methods. Any other id must resolve through
            // library.selection, or the request fails.
            when (item.mediaId) {
                "wave/resume" -> playRequest(item.mediaId, model::resumeExternalPlayback)
                "wave/play" -> playRequest(item.mediaId, model::resumeWave)
                else -> {
                    val selected = library.selection(item.mediaId) ?: error("Unknown media item")
                    playRequest(item.mediaId) {
                        // The spoken flag decides whether the chosen songs go to the spoken-audio
                        // path or the collection-track path.
                        if (selected.spoken) {
                            model.playSpokenAudio(selected.songs, selected.index, selected.title)
                        } else {
                            model.playCollectionTrack(selected.songs, selected.index, selected.title)
                        }
                    }
                }
            }
        }

        // Resumption always answers with the resume placeholder, whatever the controller asked
        // for.
        override fun onPlaybackResumption(
            session: MediaSession,
            controller: MediaSession.ControllerInfo
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> = Futures.immediateFuture(
            playRequest("wave/resume", model::resumeExternalPlayback)
        )
    }

    /**
     * Wraps the closure in its own type so that the player can tell a placeholder apart from other
     * items by the type of its tag.
     */
    private class PlayRequest(val start: () -> Unit)

    // Placeholder item whose tag carries the action that starts playback once the player is told to play.
    private fun playRequest(id: String, start: () -> Unit): MediaSession.MediaItemsWithStartPosition {
        val playable = MediaItem.Builder()
            .setMediaId(id)
            .setUri(Uri.parse("xxw://playback"))
            .setTag(PlayRequest(start))
            .build()
        /**
         * INDEX_UNSET and TIME_UNSET leave the start index and position unset. The forwarding
         * player ignores both anyway.
         */
        return MediaSession.MediaItemsWithStartPosition(
            listOf(playable),
            C.INDEX_UNSET,
            C.TIME_UNSET
        )
    }

    /**
     * Runs load on the requests scope and mirrors its outcome into a SettableFuture: a value, an
     * exception, or cancellation.
     */
    private fun <T> request(load: suspend () -> T): SettableFuture<T> {
        val result = SettableFuture.create<T>()
        val job = requests.launch {
            try {
                result.set(load())
            } catch (exception: CancellationException) {
                // Cancelling the future here keeps it from being left incomplete when the scope is
                // cancelled.
                result.cancel(false)
                throw exception
            } catch (exception: Exception) {
                result.setException(exception)
            }
        }
        // The listener fires on any completion but acts only on cancellation. That way a
        // controller's cancel also stops the coroutine.
        result.addListener({ if (result.isCancelled) job.cancel() }, Runnable::run)
        return result
    }

    @OptIn(UnstableApi::class)
    override fun onCreate() {
        super.onCreate()
        val notifications = DefaultMediaNotificationProvider.Builder(this).build()
        notifications.setSmallIcon(R.drawable.ic_xxw_media)
        setMediaNotificationProvider(notifications)
        // acquireMusic here pairs with releaseMusic in onDestroy.
        model = (application as AlsalinApplication).acquireMusic()
        library = CarMediaLibrary(LibraryStore(this))
        // PlayerHolder.player must already be set when the service is created. Otherwise
        // requireNotNull throws and creation fails.
        val playback = requireNotNull(PlayerHolder.player)
        // Tapping the session opens MainActivity. FLAG_UPDATE_CURRENT refreshes any existing
        // intent that has request code 0.
        val activity = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val transport = object : ForwardingPlayer(playback) {
            // Request set by a placeholder item; run on the next play instead of preparing the player.
            private var pending: PlayRequest? = null

            // The placeholder stands as the current item while its request waits, so a
            // controller's play runs the request instead of asking for playback resumption.
            private var pendingItem: MediaItem? = null

            // The placeholder is reported as the current item only while its request has not yet
            // run.
            override fun getCurrentMediaItem(): MediaItem? =
                pendingItem.takeIf { pending != null } ?: super.getCurrentMediaItem()

            // The skip commands are always advertised, because skipping is handled by PlayerHolder
            // callbacks rather than by the wrapped player's queue.
            override fun getAvailableCommands(): Player.Commands = super.getAvailableCommands()
                .buildUpon()
                .add(Player.COMMAND_SEEK_TO_NEXT)
                .add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                .add(Player.COMMAND_SEEK_TO_PREVIOUS)
                .add(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                .build()

            // Reads through the overridden availableCommands, so it agrees with the added skip
            // commands.
            override fun isCommandAvailable(command: Int): Boolean = availableCommands.contains(command)

            // Every single-item setter funnels into the two-argument setMediaItems.
            override fun setMediaItem(mediaItem: MediaItem, resetPosition: Boolean) {
                setMediaItems(mutableListOf(mediaItem), resetPosition)
            }

            override fun setMediaItem(mediaItem: MediaItem, startPositionMs: Long) {
                setMediaItems(mutableListOf(mediaItem), 0, startPositionMs)
            }

            // Only the first item is looked at, and nothing is passed to the wrapped player. An
            // item without a PlayRequest tag clears pending.
            override fun setMediaItems(mediaItems: MutableList<MediaItem>, resetPosition: Boolean) {
                pendingItem = mediaItems.firstOrNull()
                pending = mediaItems.firstOrNull()?.localConfiguration?.tag as? PlayRequest
            }

            override fun setMediaItems(
                mediaItems: MutableList<MediaItem>,
                startIndex: Int,
                startPositionMs: Long
            ) {
                // The start index and position are dropped. Only the first item matters here.
                setMediaItems(mediaItems, true)
            }

            // While a request is pending, preparing the wrapped player is skipped, so the
            // placeholder URI is never loaded.
            override fun prepare() {
                if (pending == null) super.prepare()
            }

            // A pending request is cleared before it runs, so it runs at most once. With nothing
            // pending, play resumes external playback instead of calling super.play.
            override fun play() {
                pending?.also {
                    pending = null
                    it.start()
                } ?: model.resumeExternalPlayback()
            }

            // A true value goes through play, so pending requests run. Pausing goes straight to
            // the wrapped player.
            override fun setPlayWhenReady(playWhenReady: Boolean) {
                if (playWhenReady) play() else super.setPlayWhenReady(false)
            }

            // Does nothing if no next handler is registered. The same holds for the other three
            // skip methods.
            override fun seekToNext() {
                PlayerHolder.next?.invoke()
            }

            override fun seekToNextMediaItem() {
                PlayerHolder.next?.invoke()
            }

            override fun seekToPrevious() {
                PlayerHolder.previous?.invoke()
            }

            override fun seekToPreviousMediaItem() {
                PlayerHolder.previous?.invoke()
            }
        }
        // The session pairs the forwarding player with the browse callback defined above.
        session = MediaLibrarySession.Builder(this, transport, browser)
            .setSessionActivity(activity)
            .build()
        // Publishes the session through PlayerHolder. onDestroy clears it.
        PlayerHolder.session = session
        addSession(requireNotNull(session))
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? =
        session

    override fun onTaskRemoved(rootIntent: Intent?) {
        // When the task is removed, the service stops itself unless the shared player is set to
        // play.
        if (PlayerHolder.player?.playWhenReady != true) stopSelf()
    }

    override fun onDestroy() {
        // In-flight requests are cancelled before the session is released, so none of them
        // completes against a released session.
        requests.cancel()
        session?.release()
        session = null
        PlayerHolder.session = null
        (application as AlsalinApplication).releaseMusic()
        super.onDestroy()
    }

    companion object {
        /**
         * A plain startService call. onCreate builds the session on first start.
         */
        fun start(context: Context) {
            context.startService(Intent(context, PlaybackService::class.java))
        }
    }
}
