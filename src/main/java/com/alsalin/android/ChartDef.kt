/*
 * Immutable value bundling a chart's id, title, query and subtitle strings.
 */
package com.alsalin.android

data class ChartDef(
  val id: String,
  val title: String,
  val query: String,
  val subtitle: String,
)
