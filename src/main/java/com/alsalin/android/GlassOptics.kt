package com.alsalin.android

import androidx.compose.ui.graphics.Color

/** Итоговая оптика стекла, рассчитанная из прозрачности, материала, матовости и контраста. */
internal data class GlassOptics(
    val base: Color,
    val opacity: Float,    // 0..1 — собственный коэффициент «Прозрачность»
    val kind: GlassKind,   // вид стекла, задаёт силу матового слоя
    val material: GlassMaterial,
    val matte: Float,      // 0 Clear … 1 Matte — плотность матового слоистого стекла
    val contrast: Float,   // 0..1 — контрастность текста на стекле
) {
    /**
     * Clear switches both alphas to weaker formulas: opacity 0.5, matte 0, contrast 0 gives
     * fillAlpha 0.29, but only 0.125 when Clear.
     */
    val clear = material == GlassMaterial.Clear

    /**
     * Альфа подложки: без прозрачности подложки нет; для Clear не выше 0.45, иначе в пределах 0.2…0.97.
     * «Контраст» приподнимает подложку.
     */
    val fillAlpha = if (opacity <= 0f) 0f else if (clear)
        (opacity * 0.25f + matte * 0.14f + contrast * 0.15f).coerceAtMost(0.45f)
    else
        (opacity + (matte - 0.35f) * 0.6f + contrast * 0.15f).coerceIn(0.2f, 0.97f)

    /**
     * Плотность матового слоя: растёт с матовостью и контрастом, для Clear ослаблена; не выше 0.6.
     */
    val frostAlpha = (kind.frost * (0.02f + matte * 0.4f) * (if (clear) 0.65f else 1f) +
            contrast * 0.18f).coerceAtMost(0.6f)
}
