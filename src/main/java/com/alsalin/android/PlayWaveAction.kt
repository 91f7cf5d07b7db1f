/*
 * Callback that plays the captured playlist through the view model, passing the chart's title
 * alongside it.
 */
package com.alsalin.android

internal class PlayWaveAction(
    private val viewModel: SearchViewModel,
    private val list: MusicPlaylist,
    private val chart: ChartDef
) : Function0<Unit> {
    override fun invoke() {
        viewModel.playWavePlaylist(list, chart.title)
    }
}
