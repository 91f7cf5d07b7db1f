/*
 * Callback that opens the captured playlist via the view model, passing the chart's title rather
 * than its id.
 */
package com.alsalin.android

internal class OpenWaveAction(
    private val viewModel: SearchViewModel,
    private val list: MusicPlaylist,
    private val chart: ChartDef
) : Function0<Unit> {
    override fun invoke() {
        viewModel.openWavePlaylist(list, chart.title)
    }
}
