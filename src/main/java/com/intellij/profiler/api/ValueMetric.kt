package com.intellij.profiler.api

import com.intellij.openapi.util.text.StringUtil

/** What the values of a call tree measure. */
sealed class ValueMetric(val id: String, val unit: String) {
  override fun toString(): String = id
}

/** Values are numbers of samples. */
object SamplesCountMetric : ValueMetric("samples", "samples")

/** Values are milliseconds. */
object TimeValueMetric : ValueMetric("time", "ms")

/** Values are bytes. */
object AllocationSizeMetric : ValueMetric("allocations", "B")

/** Prints a value of a metric for the user. */
interface ValueMetricPrinter {
  fun print(metric: ValueMetric, value: Long): String

  /** The value with its unit: "12 samples", "1.5 s", "3.2 MB". */
  object Default : ValueMetricPrinter {
    override fun print(metric: ValueMetric, value: Long): String = when (metric) {
      SamplesCountMetric -> "$value ${metric.unit}"
      TimeValueMetric -> if (value < 1000) "$value ms" else StringUtil.formatDuration(value)
      AllocationSizeMetric -> StringUtil.formatFileSize(value)
    }
  }
}

/** Like [base], but counts (samples) are printed as plain numbers. */
class ValueMetricPrinterWithOptionalUnits(private val base: ValueMetricPrinter) : ValueMetricPrinter {
  override fun print(metric: ValueMetric, value: Long): String =
    if (metric == SamplesCountMetric) value.toString() else base.print(metric, value)
}
