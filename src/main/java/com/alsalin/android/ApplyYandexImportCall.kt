/*
 * Applies the report through the view model; any thrown exception becomes a failed Result.
 */
package com.alsalin.android

internal class ApplyYandexImportCall(
    private val model: SearchViewModel,
    private val report: YandexImportReport,
) {
    operator fun invoke(): Result<Unit> = runCatching { model.applyImport(report) }
}
