/*
 * Renders the settings tab as one lazy list of setting groups. Each group reads its values from
 * one of four places: the SearchViewModel's MusicUiState, the Appearance object,
 * SoundSettings.config, or the proxy service's shared preferences. Each group writes changes back
 * through the setters of the same source. Fixed labels, icons and dialog texts are held as
 * composable lambda values, either at top level or in ComposableSingletonsVisualIdentity, and are
 * passed into content slots. Confirmation dialogs are driven by a remembered Boolean that the
 * confirm button clears before it calls the model action. The proxy menu seeds its own remembered
 * state from MusicVpnService preferences. A broadcast receiver, registered for as long as the menu
 * stays composed, keeps that state current.
 */
package com.alsalin.android

import android.content.Context
import android.content.IntentFilter
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.alsalin.android.Appearance.silver
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Content of the sound group, passed straight to its SettingsGroup. It collects
 * SoundSettings.config, so both toggles show the stored values. Each change goes through
 * SoundSettings.update with a copy that replaces one field, so the other fields of the config keep
 * their values.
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
                // The band controls are composed only while the equalizer flag is on. Turning the
                // flag off hides them but leaves config.bands as it was, because that toggle
                // copies only the equalizer field.
                EqualizerControls(
                    bands = config.bands,
                    onChange = { bands -> SoundSettings.update(context) { it.copy(bands = bands) } },
                )
            }
        }

/**
 * Label of the subscription field on the proxy main page. It lists the link schemes the field
 * takes.
 */
private val subscriptionLabel: @Composable () -> Unit = {
        Text("Подписка, VLESS / VMess / Trojan / SS")
    }

/**
 * Content of the per-server refresh button. The content description is the only text a screen
 * reader gets for this icon-only button.
 */
private val refreshSubscriptionIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Refresh, contentDescription = "Обновить подписку")
    }

/**
 * Content of the per-server delete button. Like the refresh icon, it carries its own content
 * description because the button shows no text.
 */
private val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.DeleteOutline, contentDescription = "Удалить сервер")
    }

/**
 * Composable lambda singletons for the dialogs and buttons of the visual identity screen.
 */
internal object ComposableSingletonsVisualIdentity {
    // Cached composable lambdas for the labels and button contents used in VisualIdentity.kt.
    internal val pasteLinkButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.ContentPaste, null)
        Spacer(Modifier.width(8.dp))
        Text("Вставить ссылку")
    }

    /**
     * Label of the playlist-link field in TransferSettings.
     */
    internal val playlistLinkLabel: @Composable () -> Unit = {
        Text("Ссылка на плейлист")
    }

    /**
     * Supporting text under the playlist-link field.
     */
    internal val canPasteMessageLabel: @Composable () -> Unit = {
        Text("Можно вставить всё сообщение со ссылкой")
    }

    /**
     * Content of the button that opens the cover-clearing confirmation in DownloadSettings.
     */
    internal val clearDownloadedCoversButton: @Composable RowScope.() -> Unit = {
        Text("Очистить скачанные обложки")
    }

    /**
     * The three Qobuz labels head the draft fields in SourceKeys. All three drafts are saved
     * together by the Qobuz save button.
     */
    internal val qobuzAppIdLabel: @Composable () -> Unit = {
        Text("Qobuz app_id")
    }

    internal val qobuzAppSecretLabel: @Composable () -> Unit = {
        Text("Qobuz app_secret")
    }

    internal val qobuzUserAuthTokenLabel: @Composable () -> Unit = {
        Text("Qobuz user_auth_token (необязательно)")
    }

    /**
     * Content of the button that passes all three Qobuz drafts to setQobuzCredentials, whether or
     * not they changed.
     */
    internal val saveQobuzKeysButton: @Composable RowScope.() -> Unit = {
        Text("Сохранить ключи Qobuz")
    }

    /**
     * The two YouTube client labels head the drafts that the shared save button compares against
     * the stored values.
     */
    internal val youtubeOAuthClientIdLabel: @Composable () -> Unit = {
        Text("YouTube OAuth client ID")
    }

    internal val youtubeOAuthClientSecretLabel: @Composable () -> Unit = {
        Text("YouTube OAuth client secret")
    }

    /**
     * Content of the button that saves the SoundCloud and YouTube drafts that differ from the
     * stored values.
     */
    internal val saveKeysButton: @Composable RowScope.() -> Unit = {
        Text("Сохранить ключи")
    }

    /**
     * Shown in YoutubeSignIn only while the account is connected and no sign-in is running.
     */
    internal val exitButton: @Composable RowScope.() -> Unit = {
        Text("Выйти")
    }

    /**
     * Content of the sign-in button. The same button starts the device-code flow or reopens the
     * login page.
     */
    internal val openLoginPageButton: @Composable RowScope.() -> Unit = {
        Text("Открыть страницу входа")
    }

  /**
   * Title and body of the wave-reset confirmation in WaveReset.
   */
  internal val resetWaveTitle: @Composable () -> Unit = {
    Text(text = "Сбросить мою волну?")
  }

  internal val resetWaveText: @Composable () -> Unit = {
    Text(text = "История прослушиваний, пропуски, дизлайки и настройки жанров будут сброшены. Любимые треки, подписки, плейлисты и скачанная музыка сохранятся и помогут собрать новую волну.")
  }

  /**
   * Confirm label shared by the cover-clearing dialog and the clear-all-downloads dialog.
   */
  internal val deleteLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Удалить")
  }

  /**
   * Dismiss label shared by both download-clearing dialogs.
   */
  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Отмена")
  }

  /**
   * Title and body of the cover-clearing dialog.
   */
  internal val clearCoversTitle: @Composable () -> Unit = {
    Text(text = "Удалить скачанные обложки?")
  }

  internal val clearCoversText: @Composable () -> Unit = {
    Text(text = "Аудиофайлы останутся на месте. Обложки снова появятся при следующем скачивании трека.")
  }

  /**
   * The only button of the import report dialog. It calls the same onDone as dismissing the
   * dialog.
   */
  internal val doneLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Готово")
  }

  /**
   * Title of the import report dialog.
   */
  internal val yandexImportTitle: @Composable () -> Unit = {
    Text(text = "Перенос из Яндекс Музыки")
  }

  // Reads the current sound config from its state holder.
  private fun soundConfig(configState: State<SoundConfig>): SoundConfig {
    return configState.value
  }

  // Composable content of the appearance settings group: colour theme, player theme, text size,
  // navigation bar and the toggles below it.
  val appearanceSection: @Composable ColumnScope.() -> Unit = {
    val context = LocalContext.current

    Text("Цвет темы", style = MaterialTheme.typography.titleSmall)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        (Appearance.accents.map { Triple(it.id, it.label, Appearance.swatch(it)) } +
            if (Appearance.dynamicAvailable) listOf(Triple("dynamic", "Из обоев", Appearance.dynamicSwatch())) else emptyList()
        ).forEach { (id, label, swatch) ->
            val selected = Appearance.accentId == id
            // The swatch list is the Appearance accents, plus a "dynamic" entry only when
            // Appearance.dynamicAvailable is true. Each swatch is a 44 dp circle. A swatch is
            // selected when Appearance.accentId equals its id; it then gets a 3 dp white ring, and
            // the others get a 1 dp ring. Tapping a swatch calls setAccent, and the next
            // recomposition moves the ring.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(swatch)
                    .border(if (selected) 3.dp else 1.dp, if (selected) Color.White else Color(0xFF3A3C42), CircleShape)
                    .clickable { Appearance.setAccent(context, id) }
                    .semantics {
                        contentDescription = label
                        // The local selected Boolean shadows the semantics property, so this. is
                        // needed to assign the property rather than the local value.
                        this.selected = selected
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Only the selected swatch shows the check, drawn at 22 dp inside the 44 dp
                // circle.
                if (selected) Icon(Icons.Rounded.Check, null, Modifier.size(22.dp), tint = vinyl)
            }
        }
    }
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

    Text("Тема плеера", style = MaterialTheme.typography.titleSmall)
    listOf(
        Triple(PlayerTheme.DEFAULT, "По умолчанию", "Размытая обложка на фоне"),
        Triple(PlayerTheme.EXPRESSIVE, "Material 3 Expressive", "Цвета подбираются под обложку"),
        Triple(PlayerTheme.YANDEX, "Как в Яндекс Музыке", "Матовый фон в цвет обложки, янтарная кнопка"),
        Triple(PlayerTheme.SPOTIFY, "Как в Spotify", "Градиент от обложки, акценты цвета темы"),
        Triple(PlayerTheme.APPLE, "Как в Apple Music", "Обложка на весь экран, ползунок громкости"),
    ).forEach { (theme, title, description) ->
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable { Appearance.setPlayerTheme(context, theme) }
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The row and the radio button both call setPlayerTheme, so a tap anywhere on the row
            // selects that theme. Which theme is selected is re-read from Appearance.playerTheme
            // on every recomposition; no local state holds it.
            RadioButton(selected = Appearance.playerTheme == theme, onClick = { Appearance.setPlayerTheme(context, theme) })
            // The weighted column takes the row's remaining width, so long descriptions wrap
            // instead of pushing the radio button.
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleSmall)
                Text(description, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Анимация текста песни", style = MaterialTheme.typography.titleSmall)
            Text("Побуквенная подсветка и лёгкое подпрыгивание букв.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // The switch shows Appearance.lyricsAnimated and writes through setLyricsAnimated. Its
        // shown state therefore follows the stored value, not a local copy.
        SettingsSwitch(Appearance.lyricsAnimated, { Appearance.setLyricsAnimated(context, it) })
    }
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

    Text("Размер текста", style = MaterialTheme.typography.titleSmall)
    ChoiceChips(
        listOf(0.88f to "Мелкий", 1.0f to "Обычный", 1.15f to "Крупный", 1.3f to "Огромный"),
        Appearance.fontScale, { Appearance.setFontScale(context, it) },
    )
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

    Text("Нижняя панель", style = MaterialTheme.typography.titleSmall)
    Text("Подписи вкладок", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    ChoiceChips(
        listOf("none" to "Нет", "active" to "У активной", "all" to "У всех"),
        Appearance.navLabels, { Appearance.setNavLabels(context, it) },
    )
    Text("Высота", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    ChoiceChips(
        listOf("compact" to "Низкая", "normal" to "Обычная", "large" to "Высокая"),
        Appearance.navSize, { Appearance.setNavSize(context, it) },
    )
    Text("Форма", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    ChoiceChips(
        listOf("round" to "Капсула", "soft" to "Скруглённая", "square" to "Прямоугольная"),
        Appearance.navShape, { Appearance.setNavShape(context, it) },
    )
    ToggleRow(
        "Плавающая панель",
        "Выключено — панель прижата к краям экрана",
        Appearance.navFloating, { Appearance.setNavFloating(context, it) },
    )
    ToggleRow("Вкладка «Волна»", null, Appearance.showWaveTab, { Appearance.setShowWaveTab(context, it) })
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

    Text("Списки треков", style = MaterialTheme.typography.titleSmall)
    ToggleRow("Обложки", null, Appearance.showCovers, { Appearance.setShowCovers(context, it) })
    ToggleRow(
        "Формат, длительность, источник", "Третья строка под названием трека",
        Appearance.showTrackDetails, { Appearance.setShowTrackDetails(context, it) },
    )
    ToggleRow("Компактные карточки", null, Appearance.compactCards, { Appearance.setCompactCards(context, it) })
    ToggleRow(
        "Фото исполнителей",
        "Исполнителей из подписок и лайков сохраняем на телефон, остальных подгружаем",
        Appearance.showArtistPhotos, { Appearance.setShowArtistPhotos(context, it) },
    )
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

    Text("Общее", style = MaterialTheme.typography.titleSmall)
    ToggleRow(
        "Облегчённый режим",
        "Статичные обложки и панели. Снижает нагрузку при прокрутке и воспроизведении.",
        Appearance.lightweight, { Appearance.setLightweight(context, it) },
    )
    ToggleRow(
        "Чёрный фон",
        "Чистый чёрный вместо тёмно-серого, экономит заряд на OLED",
        Appearance.blackBackground, { Appearance.setBlackBackground(context, it) },
    )
    ToggleRow(
        "Анимации интерфейса",
        "Пружинки панели, переходы и эффекты",
        Appearance.uiAnimations, { Appearance.setUiAnimations(context, it) },
    )
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

    Text("Панели и меню", style = MaterialTheme.typography.titleSmall)
    ToggleRow("Нижняя панель", null, Appearance.glassNav, { Appearance.setGlassNav(context, it) })
    ToggleRow(
        "Сворачивать при прокрутке",
        "Панель уменьшается до значков, пока лента едет вниз",
        Appearance.navCollapse, { Appearance.setNavCollapse(context, it) },
    )
    ToggleRow("Строка поиска и вкладки", null, Appearance.glassSearch, { Appearance.setGlassSearch(context, it) })
    ToggleRow("Мини-плеер", null, Appearance.glassMini, { Appearance.setGlassMini(context, it) })
    ToggleRow(
        "Меню и действия",
        "Компактные всплывающие меню вместо шторок",
        Appearance.glassMenus, { Appearance.setGlassMenus(context, it) },
    )
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

    Text("Liquid Glass", style = MaterialTheme.typography.titleSmall)
    ToggleRow(
        "Стеклянные элементы",
        "Полупрозрачные панели с бликами и светлой кромкой",
        Appearance.liquidGlass, { Appearance.setLiquidGlass(context, it) },
    )
    if (Appearance.liquidGlass) {
        // Real glass needs Android 12+; on older versions the toggle stays off and ignores changes.
        ToggleRow(
            "Настоящее жидкое стекло",
            when {
                // The subtitle is chosen by API level. API 33 and up gets the refraction text, and
                // 31–32 get the blur text. Below 31 the toggle shows off whatever realGlass holds,
                // and its handler drops the change. For example, on API 32 the second text shows
                // and a tap reaches setRealGlass, since 32 >= 31.
                Build.VERSION.SDK_INT >= 33 -> "Преломление, блики и оттенок зависят от фона под элементом"
                Build.VERSION.SDK_INT >= 31 -> "Размытие фона и полупрозрачный оттенок"
                else -> "Размытие фона доступно с Android 12"
            },
            Appearance.realGlass && Build.VERSION.SDK_INT >= 31,
            { if (Build.VERSION.SDK_INT >= 31) Appearance.setRealGlass(context, it) },
        )
        // End labels for the slider below. The left one marks value 0 and the right one marks
        // value 1.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("Прозрачное", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            Text("Матовое", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // Every drag step is written through setGlassMatte within 0..1. A thumb stopped halfway
        // stores 0.5.
        Slider(
            value = Appearance.glassMatte,
            onValueChange = { Appearance.setGlassMatte(context, it) },
            valueRange = 0f..1f,
            colors = SliderDefaults.colors(
                thumbColor = silver,
                activeTrackColor = silver,
                inactiveTrackColor = Color(0xFF3A3D44),
            ),
        )
        // Like the real-glass toggle and the slider, this row is composed only while liquidGlass
        // is on. Turning liquidGlass off hides the row but leaves its stored value as it was.
        ToggleRow(
            "Тональные карточки треков",
            "Отдельные поверхности для элементов списка",
            Appearance.glassCards, { Appearance.setGlassCards(context, it) },
        )
    }
  }
}

/**
 * The settings tab. Each group reads the view-model state or its own store and writes through the
 * same setters the rest of the app uses, so a change shows at once and is saved by its store.
 * The account and update groups come from [AppServiceSettings], inside WithAppServices.
 */
@Composable
fun VisualIdentity(
    model: SearchViewModel,
    modifier: Modifier = Modifier,
    listState: LazyListState = rememberLazyListState(),
    contentPadding: PaddingValues = PaddingValues(),
) {
    // The state is collected once here and passed to the groups that need it. A change to
    // MusicUiState recomposes those groups.
    val state by model.state.collectAsState()
    // The caller can supply listState and contentPadding. By default the list remembers its own
    // scroll state and has no padding.
    LazyColumn(modifier.fillMaxSize(), listState, contentPadding) {
        item {
            SettingsGroup("Оформление", true) {
                // appearanceSection is an extension lambda on ColumnScope. It is invoked with
                // this, the group's column scope, and CanvasSettings is then added to the same
                // group.
                ComposableSingletonsVisualIdentity.appearanceSection(this)
                CanvasSettings(model)
            }
        }
        // normalizeSection is passed as the group content as it is, with no wrapper lambda.
        item { SettingsGroup("Звук", content = normalizeSection) }
        item { SettingsGroup("Загрузки") { DownloadSettings(model, state) } }
        item { SettingsGroup("Перенос музыки") { TransferSettings(model, state) } }
        item { SettingsGroup("Ключи источников") { SourceKeys(model, state) } }
        item { SettingsGroup("Вход в YouTube Music") { YoutubeSignIn(model, state) } }
        // The proxy menu takes no model. All its state comes from the VPN service preferences and
        // repository.
        item { SettingsGroup("Прокси") { VpnMenu() } }
        item { SettingsGroup("Моя волна") { WaveReset(model) } }
        // The account and update settings add their own items; they are not wrapped in a
        // SettingsGroup here.
        item { AppServiceSettings() }
    }
    // The report is filled in while the import runs; it is shown once the import is over.
    val report = state.importReport
    // For example, a report that is set while isImporting is still true stays hidden until the
    // import ends. Dismissing the dialog calls dismissImportReport.
    if (report != null && !state.isImporting) ImportReportDialog(report, model::dismissImportReport)
}

/** The video behind the player: on or off, and whether it may load over mobile data. */
@Composable
private fun CanvasSettings(model: SearchViewModel) {
    val context = LocalContext.current
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    Text("Видео за плеером", style = MaterialTheme.typography.titleSmall)
    // Both canvas toggles store the Appearance value first and then call onCanvasSettingsChanged.
    ToggleRow("Живой фон плеера", "Клип или анимация за обложкой", Appearance.animatedCanvas) {
        Appearance.setAnimatedCanvas(context, it)
        model.onCanvasSettingsChanged()
    }
    ToggleRow("Живой фон по мобильной сети", null, Appearance.canvasOverCellular) {
        Appearance.setCanvasOverCellular(context, it)
        model.onCanvasSettingsChanged()
    }
    // The two music-video toggles store their value first and then call applyMusicVideoPolicy
    // instead of the canvas callback.
    ToggleRow("Музыкальные видео", "Видео вместо обложки, когда трек его предлагает", Appearance.musicVideos) {
        Appearance.setMusicVideos(context, it)
        model.applyMusicVideoPolicy()
    }
    ToggleRow("Видео только по Wi-Fi", null, Appearance.musicVideosWifiOnly) {
        Appearance.setMusicVideosWifiOnly(context, it)
        model.applyMusicVideoPolicy()
    }
}

/**
 * Download options and the two destructive actions. Each action has its own confirmation flag, so
 * each dialog opens and closes on its own.
 */
@Composable
private fun DownloadSettings(model: SearchViewModel, state: MusicUiState) {
    val s = ComposableSingletonsVisualIdentity
    var confirmClear by remember { mutableStateOf(false) }
    var confirmClearAll by remember { mutableStateOf(false) }
    // The model setters are passed as method references, so each toggle writes straight to the
    // view model.
    ToggleRow("Скачивать понравившиеся", "Трек сохраняется на телефон, когда вы ставите лайк", state.autoDownload, model::setAutoDownload)
    // The used space comes from state.downloadUsedBytes and is formatted by
    // DownloadStore.sizeLabel.
    Text("Место для офлайн-музыки · занято ${DownloadStore.sizeLabel(state.downloadUsedBytes)}", style = MaterialTheme.typography.titleSmall)
    // One chip is built per entry of DownloadStore.LIMITS, labelled by DownloadStore.label. The
    // chip whose value equals state.downloadLimitBytes is the selected one.
    ChoiceChips(DownloadStore.LIMITS.map { it to DownloadStore.label(it) }, state.downloadLimitBytes, model::setDownloadLimit)
    ToggleRow("Обложки", null, state.downloadCovers, model::setDownloadCovers)
    ToggleRow("Тексты песен", "Файл LRC рядом с треком", state.downloadLyrics, model::setDownloadLyrics)
    ToggleRow("Клипы", "Файл MP4 рядом с треком", state.downloadClips, model::setDownloadClips)
    // The button only opens the dialog. Nothing is deleted until the dialog is confirmed.
    OutlinedButton(onClick = { confirmClear = true }, content = s.clearDownloadedCoversButton)
    if (confirmClear) {
        // Confirming closes the dialog first and then calls clearCovers. Dismissing and cancelling
        // only close the dialog.
        AppDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = { TextButton(onClick = { confirmClear = false; model.clearCovers() }, content = s.deleteLabel) },
            dismissButton = { TextButton(onClick = { confirmClear = false }, content = s.cancelLabel) },
            title = s.clearCoversTitle,
            text = s.clearCoversText,
        )
    }
    // Same pattern as the cover dialog, but confirming calls clearAllDownloads.
    OutlinedButton(onClick = { confirmClearAll = true }) { Text("Удалить всё скачанное") }
    if (confirmClearAll) {
        AppDialog(
            onDismissRequest = { confirmClearAll = false },
            confirmButton = { TextButton(onClick = { confirmClearAll = false; model.clearAllDownloads() }, content = s.deleteLabel) },
            dismissButton = { TextButton(onClick = { confirmClearAll = false }, content = s.cancelLabel) },
            title = { Text("Удалить всё скачанное?") },
            text = { Text("Треки, обложки, тексты и клипы будут удалены с телефона.") },
        )
    }
}

/** The Yandex import (it uses the token from the keys group) and the playlist-link import. */
@Composable
private fun TransferSettings(model: SearchViewModel, state: MusicUiState) {
    val s = ComposableSingletonsVisualIdentity
    val clipboard = LocalClipboardManager.current
    // The link draft is saveable, so the typed text survives recreation of the activity.
    var link by rememberSaveable { mutableStateOf("") }
    // For example, a blank Yandex token keeps the button disabled, and so does an import that is
    // still running.
    Button(onClick = model::importYandexMusic, enabled = !state.isImporting && state.yandexToken.isNotBlank()) {
        Text("Перенести из Яндекс Музыки")
    }
    // Progress text is shown only while importing. The report dialog takes over once the import
    // ends.
    if (state.isImporting) Text(state.importProgress, style = MaterialTheme.typography.bodySmall)
    // The Go key on the keyboard imports the field only when it is not blank. The text stays in
    // the field after the import starts.
    OutlinedTextField(
        link,
        { link = it },
        Modifier.fillMaxWidth(),
        label = s.playlistLinkLabel,
        supportingText = s.canPasteMessageLabel,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
        keyboardActions = KeyboardActions(onGo = { if (link.isNotBlank()) model.importPlaylistLink(link) }),
    )
    // Pastes the clipboard into the field and hands it to the import at once.
    Button(onClick = {
        val text = clipboard.getText()?.text.orEmpty()
        if (text.isNotBlank()) {
            // The field shows the pasted text, and the same text goes to importPlaylistLink. A
            // blank or empty clipboard does neither.
            link = text
            model.importPlaylistLink(text)
        }
    }, content = s.pasteLinkButton)
    // The result of the last link import is shown when it is non-null.
    state.linkImportResult?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
}

/**
 * Drafts start from the saved values; the Yandex token is saved as typed, the others by their
 * buttons. "Сохранить ключи" saves only what changed, so an unchanged YouTube client keeps its
 * sign-in.
 */
@Composable
private fun SourceKeys(model: SearchViewModel, state: MusicUiState) {
    val s = ComposableSingletonsVisualIdentity
    // The drafts are seeded only on first composition. A later change in state does not overwrite
    // text the user has typed.
    var appId by rememberSaveable { mutableStateOf(state.qobuzAppId) }
    var appSecret by rememberSaveable { mutableStateOf(state.qobuzAppSecret) }
    var userToken by rememberSaveable { mutableStateOf(state.qobuzToken) }
    var soundcloud by rememberSaveable { mutableStateOf(state.soundcloudClientId) }
    var clientId by rememberSaveable { mutableStateOf(state.youtubeOAuthClientId) }
    var clientSecret by rememberSaveable { mutableStateOf(state.youtubeOAuthClientSecret) }
    // Unlike the other keys, the Yandex token has no draft. It shows state.yandexToken, and every
    // keystroke goes to setYandexToken.
    KeyField(state.yandexToken, model::setYandexToken) { Text("Токен Яндекс Музыки") }
    KeyField(appId, { appId = it }, s.qobuzAppIdLabel)
    KeyField(appSecret, { appSecret = it }, s.qobuzAppSecretLabel)
    KeyField(userToken, { userToken = it }, s.qobuzUserAuthTokenLabel)
    // All three Qobuz drafts are sent as typed, with no trimming and no check for changes.
    OutlinedButton(onClick = { model.setQobuzCredentials(appId, appSecret, userToken) }, content = s.saveQobuzKeysButton)
    // This label comes from ComposableSingletons, not from ComposableSingletonsVisualIdentity.
    KeyField(soundcloud, { soundcloud = it }, ComposableSingletons.soundCloudClientIdLabel)
    KeyField(clientId, { clientId = it }, s.youtubeOAuthClientIdLabel)
    KeyField(clientSecret, { clientSecret = it }, s.youtubeOAuthClientSecretLabel)
    // Each draft is compared after trimming, but the untrimmed draft is what gets passed on. For
    // example, " abc " against a stored "abc" saves nothing.
    OutlinedButton(onClick = {
        if (soundcloud.trim() != state.soundcloudClientId) model.setSoundcloudClientId(soundcloud)
        if (clientId.trim() != state.youtubeOAuthClientId || clientSecret.trim() != state.youtubeOAuthClientSecret) {
            // A change to either YouTube field sends both, so the id and the secret are always set
            // as a pair.
            model.setYoutubeOAuthClient(clientId, clientSecret)
        }
    }, content = s.saveKeysButton)
}

@Composable
private fun KeyField(value: String, onValueChange: (String) -> Unit, label: @Composable () -> Unit) {
    // Every key field is full width and single line, with the caller's label.
    OutlinedTextField(value, onValueChange, Modifier.fillMaxWidth(), label = label, singleLine = true)
}

/**
 * Device-code sign-in with the saved OAuth client: the first tap asks Google for a code and opens
 * the login page as soon as its address arrives; later taps open it again.
 */
@Composable
private fun YoutubeSignIn(model: SearchViewModel, state: MusicUiState) {
    val s = ComposableSingletonsVisualIdentity
    val uriHandler = LocalUriHandler.current
    // Set by the first tap. The login page then opens once the model supplies an address.
    var openWhenReady by remember { mutableStateOf(false) }
    // The effect restarts whenever the address changes. It opens the page only if a tap asked for
    // it, and it clears the flag so the page opens once per request.
    LaunchedEffect(state.youtubeOAuthUrl) {
        if (openWhenReady && state.youtubeOAuthUrl.isNotBlank()) {
            openWhenReady = false
            // Any exception from openUri is swallowed, so a failure to open the page does not end
            // the composition.
            runCatching { uriHandler.openUri(state.youtubeOAuthUrl) }
        }
    }
    // The model's status text wins when it is not blank. Otherwise the line falls back to the
    // connected or not-connected text.
    Text(
        state.youtubeOAuthStatus.ifBlank { if (state.youtubeOAuthConnected) "Аккаунт подключён" else "Аккаунт не подключён" },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    // The device code is shown large while the model holds one, so it can be typed on the login
    // page.
    if (state.youtubeOAuthCode.isNotBlank()) Text("Код: ${state.youtubeOAuthCode}", style = MaterialTheme.typography.titleLarge)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Sign-out is offered only when the account is connected and idle. In every other case the
        // login button shows.
        if (state.youtubeOAuthConnected && !state.youtubeOAuthBusy) {
            OutlinedButton(onClick = model::signOutYoutubeOAuth, content = s.exitButton)
        } else {
            Button(
                onClick = {
                    if (state.youtubeOAuthUrl.isNotBlank()) {
                        runCatching { uriHandler.openUri(state.youtubeOAuthUrl) }
                    } else {
                        openWhenReady = true
                        model.startYoutubeOAuth(state.youtubeOAuthClientId, state.youtubeOAuthClientSecret)
                    }
                },
                enabled = state.youtubeOAuthUrl.isNotBlank() || !state.youtubeOAuthBusy,
                content = s.openLoginPageButton,
            )
        }
        // Cancel is shown beside either button for as long as a sign-in is running.
        if (state.youtubeOAuthBusy) TextButton(onClick = model::cancelYoutubeOAuth, content = ComposableSingletons.cancelOAuthLabel)
    }
}

@Composable
private fun WaveReset(model: SearchViewModel) {
    val s = ComposableSingletonsVisualIdentity
    var confirm by remember { mutableStateOf(false) }
    // The whole row is the tap target. Its content comes from ComposableSingletons.resetWaveRow.
    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { confirm = true }) {
        ComposableSingletons.resetWaveRow()
    }
    if (confirm) {
        // Confirming closes the dialog before resetWave runs. The dialog's labels come from both
        // singleton objects.
        AppDialog(
            onDismissRequest = { confirm = false },
            confirmButton = { TextButton(onClick = { confirm = false; model.resetWave() }, content = ComposableSingletons.resetLabel) },
            dismissButton = { TextButton(onClick = { confirm = false }, content = ComposableSingletons.cancelResetLabel) },
            title = s.resetWaveTitle,
            text = s.resetWaveText,
        )
    }
}

@Composable
private fun ImportReportDialog(report: YandexImportReport, onDone: () -> Unit) {
    val s = ComposableSingletonsVisualIdentity
    // Tapping Done and dismissing the dialog both call onDone, which clears the report.
    AppDialog(
        onDismissRequest = onDone,
        confirmButton = { TextButton(onClick = onDone, content = s.doneLabel) },
        title = s.yandexImportTitle,
        text = {
            Text(
                report.error ?: ("Найдено треков: ${report.total} (точно ${report.exact}, под вопросом ${report.doubtful}, " +
                    "не найдено ${report.unmatched}).\nДобавлено треков: ${report.addedTracks}, плейлистов: " +
                    "${report.addedPlaylists}, исполнителей: ${report.followedArtists}."),
            )
        },
    )
}

/**
 * The proxy menu. MAIN holds the switch, the chosen server, the automatic options and the
 * subscription field; SERVERS lists the stored servers with ping, refresh and delete. Service
 * broadcasts keep the state and status line current while the menu is shown.
 */
@Composable
private fun VpnMenu() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The repository and preferences are created once per composition. The preferences file is the
    // one MusicVpnService.PREFS names.
    val repository = remember { VpnSubscriptionRepository(context) }
    val prefs = remember { context.getSharedPreferences(MusicVpnService.PREFS, Context.MODE_PRIVATE) }
    // Only the page is saveable. The other values use plain remember and are seeded again from
    // preferences when the menu is composed anew.
    var page by rememberSaveable { mutableStateOf(VpnMenuPage.MAIN) }
    // Holds a snapshot of repository.profiles. The import, refresh and remove helpers replace it.
    val profiles = remember { mutableStateOf(repository.profiles) }
    // Last ping result per profile id. Ids that have never been pinged have no entry.
    val pings = remember { mutableStateMapOf<String, Long?>() }
    val pinging = remember { mutableStateOf(false) }
    val selectedId = remember { mutableStateOf(prefs.getString(MusicVpnService.KEY_SELECTED_PROFILE, null).orEmpty()) }
    // With nothing stored, the state starts as disconnected, auto-switch starts off and
    // subscription updates start on.
    val vpnState = remember { mutableStateOf(prefs.getString(MusicVpnService.KEY_STATE, null) ?: MusicVpnService.STATE_DISCONNECTED) }
    val status = remember { mutableStateOf(prefs.getString(MusicVpnService.KEY_MESSAGE, null).orEmpty()) }
    val busy = remember { mutableStateOf(false) }
    val input = remember { mutableStateOf("") }
    var autoSwitch by remember { mutableStateOf(prefs.getBoolean(MusicVpnService.KEY_AUTO_SWITCH, false)) }
    var autoUpdate by remember { mutableStateOf(prefs.getBoolean(MusicVpnService.KEY_AUTO_UPDATE, true)) }
    // The effect is keyed on the context, so the receiver is registered once for that context. Its
    // dispose result is the VpnReceiverDisposable built from the receiver.
    DisposableEffect(context) {
        val receiver = VpnMenuReceiver(vpnState, status)
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, so only the service's
        // state updates reach the menu.
        ContextCompat.registerReceiver(context, receiver, IntentFilter(MusicVpnService.ACTION_STATE), ContextCompat.RECEIVER_NOT_EXPORTED)
        VpnReceiverDisposable(this, context, receiver)
    }
    // Connecting counts as running. The main switch shows on, and a new server pick restarts the
    // tunnel, even before the connection is up.
    val running = vpnState.value == MusicVpnService.STATE_CONNECTED || vpnState.value == MusicVpnService.STATE_CONNECTING
    // Selecting a server stores its id in preferences at once. It always starts a ping for that
    // server, even when the same server is picked again.
    val select = { profile: VpnProfile ->
        val changed = profile.id != selectedId.value
        selectedId.value = profile.id
        prefs.edit().putString(MusicVpnService.KEY_SELECTED_PROFILE, profile.id).apply()
        // The service keeps a running tunnel on its server, so a new pick stops it and starts once it is down.
        if (running && changed) scope.launch {
            MusicVpnService.stop(context, rememberEnabled = false)
            // Waits for the broadcast receiver to report disconnected before starting the new
            // server. The coroutine stays suspended until that state arrives or the scope is
            // cancelled.
            snapshotFlow { vpnState.value }.first { it == MusicVpnService.STATE_DISCONNECTED }
            MusicVpnService.start(context, profile.id)
        }
        scope.launch { recordVpnPing(pings, profile) }
    }
    when (page) {
        VpnMenuPage.MAIN -> {
            // The switch only asks the service to start or stop. Its checked state follows
            // vpnState as broadcasts arrive.
            ToggleRow("Прокси для музыки", null, running) { on ->
                val connectable = profiles.value.filter(AutoSwitch::isConnectable)
                // The selected server is preferred when it is connectable; otherwise the first
                // connectable server is used. For example, if the selected server fails
                // AutoSwitch.isConnectable, the first one that passes starts.
                val target = connectable.firstOrNull { it.id == selectedId.value } ?: connectable.firstOrNull()
                when {
                    // Turning the switch off calls stop with its default arguments, unlike the
                    // restart in select, which passes rememberEnabled = false.
                    !on -> MusicVpnService.stop(context)
                    target != null -> MusicVpnService.start(context, target.id)
                    else -> status.value = "Сначала добавьте сервер"
                }
            }
            // The whole row opens the servers page.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { page = VpnMenuPage.SERVERS }.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Сервер", style = MaterialTheme.typography.titleSmall)
                    // Shows "Не выбран" when the stored id matches no profile, for example an
                    // empty id or one whose profile is no longer in the list.
                    Text(
                        profiles.value.firstOrNull { it.id == selectedId.value }?.name ?: "Не выбран",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Icon(Icons.Rounded.ChevronRight, null)
            }
            ToggleRow("Автопереключение", "Переходить на другой сервер, если этот перестал отвечать", autoSwitch) {
                autoSwitch = it
                // Each option is written to preferences as soon as it changes, for the service to
                // read.
                prefs.edit().putBoolean(MusicVpnService.KEY_AUTO_SWITCH, it).apply()
            }
            ToggleRow("Обновлять подписки", "Раз в час, когда есть сеть", autoUpdate) {
                autoUpdate = it
                prefs.edit().putBoolean(MusicVpnService.KEY_AUTO_UPDATE, it).apply()
                // The refresh worker is switched on or off together with the stored flag.
                SubscriptionRefreshWorker.apply(context, it)
            }
            OutlinedTextField(input.value, { input.value = it }, Modifier.fillMaxWidth(), label = subscriptionLabel, singleLine = true)
            // busy is set before the coroutine starts, so the button is disabled at once. The
            // helper gets the state holders it updates and resets busy itself.
            Button(
                onClick = {
                    busy.value = true
                    scope.launch { importVpnSubscription(repository, input, prefs, context, profiles, selectedId, status, busy) }
                },
                enabled = !busy.value && input.value.isNotBlank(),
            ) { Text("Добавить") }
        }
        VpnMenuPage.SERVERS -> {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                TextButton(onClick = { page = VpnMenuPage.MAIN }) { Text("Назад") }
                // pinging is set before the pings are launched. The button stays disabled while
                // pinging or when there are no servers.
                TextButton(
                    onClick = {
                        pinging.value = true
                        scope.launch { pingVpnProfiles(profiles, pings, pinging) }
                    },
                    enabled = !pinging.value && profiles.value.isNotEmpty(),
                ) { Text(if (pinging.value) "Проверяем…" else "Проверить пинг") }
            }
            // Shown only on this page. The main page shows "Не выбран" instead.
            if (profiles.value.isEmpty()) Text("Серверов пока нет", color = MaterialTheme.colorScheme.onSurfaceVariant)
            profiles.value.forEach { profile ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { select(profile) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The radio button and the row both call select.
                    RadioButton(selected = profile.id == selectedId.value, onClick = { select(profile) })
                    Column(Modifier.weight(1f)) {
                        Text(profile.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                        // No entry or UNSUPPORTED adds nothing, and UNREACHABLE adds the
                        // unreachable text. Any other value is shown in milliseconds, for example
                        // 84 gives " · 84 мс".
                        val ping = when (val ms = pings[profile.id]) {
                            null, ServerPing.UNSUPPORTED -> ""
                            ServerPing.UNREACHABLE -> " · недоступен"
                            else -> " · $ms мс"
                        }
                        // The protocol is upper-cased before the ping text is added, so "vless"
                        // with 84 ms reads "VLESS · 84 мс".
                        Text(
                            profile.protocol.uppercase() + ping,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Refresh is offered only for profiles that came from a subscription. It
                    // shares the busy flag with the Add button.
                    if (profile.subscriptionUrl != null) {
                        IconButton(
                            onClick = {
                                busy.value = true
                                scope.launch { refreshVpnSubscription(repository, profile, profiles, status, busy) }
                            },
                            enabled = !busy.value,
                            content = refreshSubscriptionIcon,
                        )
                    }
                    // Deletion runs at once, with no confirmation. The helper receives prefs and
                    // selectedId along with the profile list.
                    IconButton(onClick = { scope.launch { removeVpnProfile(repository, profile, prefs, profiles, selectedId) } }, content = deleteIcon)
                }
            }
        }
    }
    // The status line sits below either page. The service's message and the helpers' messages both
    // appear here.
    if (status.value.isNotBlank()) Text(status.value, style = MaterialTheme.typography.bodySmall)
}
