/*
 * Callback holding a chart that passes only its id to the view model's addWavePlaylist.
 */
package com.alsalin.android

internal class AddWaveAction(
    private val viewModel: SearchViewModel,
    private val chart: ChartDef
) : Function0<Unit> {
    override fun invoke() {
        viewModel.addWavePlaylist(chart.id)
    }
}
