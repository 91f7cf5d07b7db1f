package com.alsalin.android

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * Appearance settings the UI reacts to live: the accent colour (a hue-based
 * mono palette or dynamic), the player look and the glass/navigation options.
 * All reads are Compose-observable, so screens recompose when a setting changes.
 */
object Appearance {
    /** Sentinel accent id that follows the phone's Material You palette. */
    const val DYNAMIC = "dynamic"

    /** Primary colour of the dynamic scheme, read in [load]. */
    private var dynamicPrimary: Color? = null

    /** A curated monochrome accent palette. */
    val accents: List<AccentOption> = listOf(
        AccentOption("silver", "Серебро", null),
        AccentOption("blue", "Синий", 215f),
        AccentOption("violet", "Фиолетовый", 265f),
        AccentOption("pink", "Розовый", 330f),
        AccentOption("red", "Красный", 5f),
        AccentOption("orange", "Оранжевый", 28f),
        AccentOption("green", "Зелёный", 140f),
        AccentOption("teal", "Бирюзовый", 175f),
        AccentOption("gold", "Золотой", 46f),
        AccentOption("lime", "Лаймовый", 85f),
        AccentOption("mint", "Мятный", 155f),
        AccentOption("sky", "Голубой", 195f),
        AccentOption("lavender", "Лавандовый", 248f),
        AccentOption("fuchsia", "Фуксия", 297f),
    )

    /**
     * Fallback for the silver option, for unknown ids and for a missing dynamic colour.
     */
    internal val silver = Color(0xFFDDE0E5)

    /** The id of an [accents] entry, or [DYNAMIC]. */
    var accentId by mutableStateOf("silver")
        private set

    /**
     * Persisted by enum name, so renaming a constant resets a saved choice to DEFAULT.
     */
    var playerTheme by mutableStateOf(PlayerTheme.DEFAULT)
        private set

    /**
     * Performance mode: turns off heavy surface effects such as real glass
     * refraction (see [realGlassActive]).
     */
    var lightweight by mutableStateOf(false)
        private set

    /** Animated lyrics. */
    var lyricsAnimated by mutableStateOf(true)
        private set

    /** Canvas: looping video in the player. */
    var animatedCanvas by mutableStateOf(true)
        private set

    /** Allow Canvas clips over cellular instead of just Wi-Fi. */
    var canvasOverCellular by mutableStateOf(false)
        private set

    /** Do not ask Spotify for Canvas clips. */
    var disableSpotifyCanvas by mutableStateOf(false)
        private set

    /** Ask Spotify for Canvas before other sources. */
    var prioritizeSpotifyCanvas by mutableStateOf(false)
        private set

    /** Show music videos. */
    var musicVideos by mutableStateOf(true)
        private set

    /** Play music videos only when the phone is on Wi-Fi. */
    var musicVideosWifiOnly by mutableStateOf(false)
        private set

    /** Additional text-size multiplier from Settings (1.0 = system/default). */
    var fontScale by mutableFloatStateOf(1f)
        private set

    /** Pure black UI background for OLED-style dark mode. */
    var blackBackground by mutableStateOf(false)
        private set

    /** Master switch for app-wide UI transitions and micro-motion. */
    var uiAnimations by mutableStateOf(true)
        private set

    var navLabels by mutableStateOf("none"); private set
    var navSize by mutableStateOf("normal"); private set
    var navShape by mutableStateOf("round"); private set
    var navFloating by mutableStateOf(true); private set

    var liquidGlass by mutableStateOf(true); private set   // liquid-glass look
    var glassStrength by mutableStateOf(1f); private set // global glass intensity scale
    var glassNav by mutableStateOf(true); private set      // liquid-glass bottom navigation
    var glassMini by mutableStateOf(true); private set     // liquid-glass mini-player
    var glassCards by mutableStateOf(false); private set   // liquid-glass list cards (off: stays solid)
    var glassSearch by mutableStateOf(true); private set   // liquid-glass search bar
    var navCollapse by mutableStateOf(true); private set   // hide bottom nav on scroll
    var glassMenus by mutableStateOf(true); private set    // liquid-glass floating dropdown menus
    var realGlass by mutableStateOf(true); private set     // true refraction vs blur-only
    var glassMatte by mutableStateOf(0.25f); private set // depth: translucent matte under the refraction (0=pure glass)

    var showWaveTab by mutableStateOf(true); private set
    var showCovers by mutableStateOf(true); private set
    var showTrackDetails by mutableStateOf(true); private set
    var compactCards by mutableStateOf(false); private set
    var showArtistPhotos by mutableStateOf(true); private set

    /** Dynamic colour is only offered on Android 12+. */
    val dynamicAvailable: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    /** Real glass needs Android 12+ and is never used under lightweight. */
    val realGlassActive: Boolean get() = !lightweight && liquidGlass && realGlass && Build.VERSION.SDK_INT >= 31

    /** Glass UI menus only apply when the master Liquid Glass look is on. */
    val glassMenuActive: Boolean get() = liquidGlass && glassMenus

    /** Primary accent colour the UI should tint with. */
    val accentColor: Color
        get() {
            // Dynamic was chosen but no dynamic primary was read (below Android 12, the read
            // failed, or load has not run yet), so the silver accent is used instead.
            if (accentId == DYNAMIC) return dynamicPrimary ?: silver
            // The silver option has a null hue and an unknown id matches nothing, so both fall
            // through to silver. Blue, for example, gives hsl(215, 0.85, 0.78), a light pastel
            // blue.
            accents.firstOrNull { it.id == accentId }?.hue?.let {
                return Color.hsl(it, 0.85f, 0.78f)
            }
            return silver
        }

    /**
     * Every setting lives in this one private file, and load reads the same keys that the setters
     * write. Renaming a key drops the saved value back to its default.
     */
    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("appearance", Context.MODE_PRIVATE)

    fun load(context: Context) {
        val p = prefs(context)
        if (dynamicAvailable) {
            // Building the dynamic scheme can throw on some devices. A failure leaves
            // dynamicPrimary null, and accentColor and dynamicSwatch then show silver.
            dynamicPrimary = runCatching { dynamicDarkColorScheme(context).primary }.getOrNull()
        }
        // getString is nullable in its signature, so silver also covers a null result.
        val saved = p.getString("accent", "silver") ?: "silver"
        // If dynamic was chosen but is unsupported here, fall back to the default accent.
        accentId = if (saved == DYNAMIC && dynamicAvailable) saved
        else if (accents.any { it.id == saved }) saved else "silver"
        lightweight = p.getBoolean("lightweight", false)
        lyricsAnimated = p.getBoolean("lyrics_anim", true)
        musicVideos = p.getBoolean("music_videos", true)
        musicVideosWifiOnly = p.getBoolean("music_videos_wifi_only", false)
        animatedCanvas = p.getBoolean("canvas", true)
        canvasOverCellular = p.getBoolean("canvas_cellular", false)
        disableSpotifyCanvas = p.getBoolean("canvas_no_spotify", false)
        // Disabling Spotify Canvas always wins over prioritizing it.
        prioritizeSpotifyCanvas =
            p.getBoolean("canvas_spotify_first", false) && !disableSpotifyCanvas
        // Stored values are clamped only here; setFontScale writes whatever it gets. A stored 2.0
        // loads as 1.4, and a stored 0.5 loads as 0.8.
        fontScale = p.getFloat("font_scale", 1f).coerceIn(0.8f, 1.4f)
        blackBackground = p.getBoolean("black", false)
        uiAnimations = p.getBoolean("ui_anim", true)
        // A null result gives an empty string, not the default; the nav strings are free-form and
        // are not checked against known values.
        navLabels = p.getString("nav_labels", "none") ?: ""
        navSize = p.getString("nav_size", "normal") ?: ""
        navShape = p.getString("nav_shape", "round") ?: ""
        navFloating = p.getBoolean("nav_floating", true)
        liquidGlass = p.getBoolean("glass", true)
        // Clamped to 0.5..1.5 on load; setGlassStrength itself does not clamp.
        glassStrength = p.getFloat("glass_strength", 1f).coerceIn(0.5f, 1.5f)
        glassNav = p.getBoolean("glass_nav", true)
        glassMini = p.getBoolean("glass_mini", true)
        glassCards = p.getBoolean("glass_cards", false)
        glassSearch = p.getBoolean("glass_search", true)
        navCollapse = p.getBoolean("nav_collapse", true)
        glassMenus = p.getBoolean("glass_menus", true)
        realGlass = p.getBoolean("glass_real", true)
        // Clamped to 0..1 on load; 0 means pure glass with no matte layer.
        glassMatte = p.getFloat("glass_matte", 0.25f).coerceIn(0f, 1f)
        showWaveTab = p.getBoolean("tab_wave", true)
        showCovers = p.getBoolean("covers", true)
        showTrackDetails = p.getBoolean("details", true)
        compactCards = p.getBoolean("compact", false)
        showArtistPhotos = p.getBoolean("artist_photos", true)
        // valueOf throws for a stored name that no longer matches an enum constant, or for the
        // empty string. Either case loads DEFAULT.
        playerTheme = runCatching { PlayerTheme.valueOf(p.getString("player", PlayerTheme.DEFAULT.name) ?: "") }
            .getOrDefault(PlayerTheme.DEFAULT)
    }

    /**
     * Without Wi-Fi-only, only the master switch matters. With it, any failure to read the network
     * state denies playback.
     */
    fun musicVideoAllowed(context: Context): Boolean {
        if (!musicVideos) return false
        if (!musicVideosWifiOnly) return true
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        // Only a Wi-Fi transport passes; cellular, ethernet and VPN-only networks are refused.
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /** Swatch colour for the settings picker for a given accent option. */
    fun swatch(option: AccentOption): Color =
        option.hue?.let { Color.hsl(it, 0.85f, 0.78f) } ?: silver

    /** Colour shown for the "dynamic" swatch. */
    fun dynamicSwatch(): Color = dynamicPrimary ?: silver

    /**
     * App colour scheme: built from the selected accent (or the dynamic
     * palette), optionally with a pure black background.
     */
    fun appScheme(context: Context): ColorScheme {
        // The accent colours the broad UI (buttons, highlights, nav).
        val accented = if (accentId == DYNAMIC && dynamicAvailable) {
            // If the dynamic scheme cannot be built, xxwDark is used. This checks dynamicAvailable
            // itself, so a stored "dynamic" id never reaches dynamicDarkColorScheme below Android
            // 12.
            runCatching { dynamicDarkColorScheme(context) }.getOrDefault(xxwDark)
        } else {
            // Silver (null hue) and unknown ids also end up on xxwDark.
            accents.firstOrNull { it.id == accentId }?.hue?.let { hue ->
                schemeFromHue(hue, saturation = 0.85f, tint = 0.22f)
            } ?: xxwDark
        }
        // "Чёрный фон": black background and surface roles, the rest of the
        // scheme (accents, text, containers) keeps its colours.
        return if (blackBackground) accented.copy(
            background = Color.Black,
            surface = Color.Black,
            surfaceContainerLowest = Color(0xFF070707),
            surfaceDim = Color.Black,
        ) else accented
    }

    /**
     * Writes the same "appearance" file that prefs opens; the name must stay the same for load to
     * see it.
     */
    fun setLyricsAnimated(context: Context, on: Boolean) {
        lyricsAnimated = on
        context.getSharedPreferences("appearance", Context.MODE_PRIVATE).edit()
            .putBoolean("lyrics_anim", on).apply()
    }

    fun setAnimatedCanvas(context: Context, on: Boolean) {
        animatedCanvas = on
        prefs(context).edit().putBoolean("canvas", on).apply()
    }

    fun setCanvasOverCellular(context: Context, on: Boolean) {
        canvasOverCellular = on
        prefs(context).edit().putBoolean("canvas_cellular", on).apply()
    }

    fun setMusicVideos(context: Context, enabled: Boolean) {
        musicVideos = enabled
        prefs(context).edit().putBoolean("music_videos", enabled).apply()
    }

    fun setMusicVideosWifiOnly(context: Context, wifiOnly: Boolean) {
        musicVideosWifiOnly = wifiOnly
        prefs(context).edit().putBoolean("music_videos_wifi_only", wifiOnly).apply()
    }

    fun setLightweight(context: Context, enabled: Boolean) {
        // Turning this on also switches realGlassActive off at once, whatever realGlass is set to.
        lightweight = enabled
        prefs(context).edit().putBoolean("lightweight", enabled).apply()
    }

    fun setFontScale(context: Context, scale: Float) {
        // State changes first, so screens recompose at once; apply() writes to disk in the
        // background.
        fontScale = scale
        prefs(context).edit().putFloat("font_scale", scale).apply()
    }

    fun setBlackBackground(context: Context, on: Boolean) {
        blackBackground = on
        prefs(context).edit().putBoolean("black", on).apply()
    }

    fun setUiAnimations(context: Context, on: Boolean) {
        uiAnimations = on
        prefs(context).edit().putBoolean("ui_anim", on).apply()
    }

    fun setNavLabels(context: Context, v: String) { navLabels = v; prefs(context).edit().putString("nav_labels", v).apply() }
    fun setNavSize(context: Context, v: String) { navSize = v; prefs(context).edit().putString("nav_size", v).apply() }
    fun setNavShape(context: Context, v: String) { navShape = v; prefs(context).edit().putString("nav_shape", v).apply() }
    fun setNavFloating(context: Context, on: Boolean) { navFloating = on; prefs(context).edit().putBoolean("nav_floating", on).apply() }

    /**
     * Turning this off also switches off realGlassActive and glassMenuActive, while the
     * per-element glass flags keep their stored values.
     */
    fun setLiquidGlass(context: Context, on: Boolean) { liquidGlass = on; prefs(context).edit().putBoolean("glass", on).apply() }
    fun setGlassStrength(context: Context, v: Float) { glassStrength = v; prefs(context).edit().putFloat("glass_strength", v).apply() }
    fun setGlassNav(context: Context, on: Boolean) { glassNav = on; prefs(context).edit().putBoolean("glass_nav", on).apply() }
    fun setGlassMini(context: Context, on: Boolean) { glassMini = on; prefs(context).edit().putBoolean("glass_mini", on).apply() }
    /**
     * Has no visible effect while liquidGlass is off; read glassMenuActive, not this flag.
     */
    fun setGlassMenus(context: Context, on: Boolean) { glassMenus = on; prefs(context).edit().putBoolean("glass_menus", on).apply() }
    /**
     * Takes effect only on Android 12+, and only while lightweight is off and liquidGlass is on.
     */
    fun setRealGlass(context: Context, on: Boolean) { realGlass = on; prefs(context).edit().putBoolean("glass_real", on).apply() }
    fun setGlassMatte(context: Context, v: Float) { glassMatte = v; prefs(context).edit().putFloat("glass_matte", v).apply() }
    fun setNavCollapse(context: Context, on: Boolean) { navCollapse = on; prefs(context).edit().putBoolean("nav_collapse", on).apply() }
    fun setGlassSearch(context: Context, on: Boolean) { glassSearch = on; prefs(context).edit().putBoolean("glass_search", on).apply() }
    fun setGlassCards(context: Context, on: Boolean) { glassCards = on; prefs(context).edit().putBoolean("glass_cards", on).apply() }

    fun setShowWaveTab(context: Context, on: Boolean) { showWaveTab = on; prefs(context).edit().putBoolean("tab_wave", on).apply() }
    fun setShowCovers(context: Context, on: Boolean) { showCovers = on; prefs(context).edit().putBoolean("covers", on).apply() }
    fun setShowTrackDetails(context: Context, on: Boolean) { showTrackDetails = on; prefs(context).edit().putBoolean("details", on).apply() }
    fun setShowArtistPhotos(context: Context, on: Boolean) { showArtistPhotos = on; prefs(context).edit().putBoolean("artist_photos", on).apply() }
    fun setCompactCards(context: Context, on: Boolean) { compactCards = on; prefs(context).edit().putBoolean("compact", on).apply() }

    /**
     * The id is stored unchecked. An id that is neither a known accent nor a supported dynamic is
     * turned into silver on the next load.
     */
    fun setAccent(context: Context, id: String) {
        accentId = id
        context.getSharedPreferences("appearance", Context.MODE_PRIVATE).edit()
            .putString("accent", id).apply()
    }

    fun setPlayerTheme(context: Context, theme: PlayerTheme) {
        playerTheme = theme
        context.getSharedPreferences("appearance", Context.MODE_PRIVATE).edit()
            .putString("player", theme.name).apply()
    }
}
