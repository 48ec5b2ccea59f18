/*
 * Writes OpenTelemetry metric batches as JSON-style text to one file per metric name, under a
 * directory or under the subdirectory held in the shared metricsSubdir reference at export time.
 * Each export drops empty metrics, groups the rest by name and renders each metric's points as
 * key=value text. It then quotes the keys, strips type-name prefixes and appends the result to
 * that metric's file. A file's first write adds a header that opens a "data" array, and later
 * writes start with a comma separator.
 */
package fleet.reporting.opentelemetry

import io.opentelemetry.api.common.Attributes
import io.opentelemetry.sdk.common.CompletableResultCode
import io.opentelemetry.sdk.metrics.InstrumentType
import io.opentelemetry.sdk.metrics.data.AggregationTemporality
import io.opentelemetry.sdk.metrics.data.MetricData
import io.opentelemetry.sdk.metrics.data.MetricDataType
import io.opentelemetry.sdk.metrics.export.MetricExporter
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.atomic.AtomicReference

/** The subdirectory of a metrics directory that the exports go to; null for the directory itself. */
val metricsSubdir = AtomicReference<String?>(null)

class FileMetricExporter(private val dirPath: String) : MetricExporter {

    // DELTA means each export carries only what changed since the previous collection, so appended
    // records do not repeat earlier totals.
    override fun getAggregationTemporality(instrumentType: InstrumentType): AggregationTemporality =
        AggregationTemporality.DELTA

    override fun export(metrics: Collection<MetricData>): CompletableResultCode {
        // The subdirectory is read once per export, so changing metricsSubdir takes effect from
        // the next batch on.
        val dir = metricsSubdir.get()?.let { subdir ->
            Path.of(dirPath, subdir)
        } ?: Path.of(dirPath)
        Files.createDirectories(dir)
        val completableResultCode = CompletableResultCode()
        metrics.asSequence()
            .filterNot(MetricData::isEmpty)
            .groupBy(MetricData::getName)
            .forEach forEach@{ (name, metricList) ->
                if (metricList.isEmpty()) {
                    return@forEach
                }
                val metricFile = dir.resolve("${name}.json")
                // addHeader is decided before writing and also chooses the separator below, so a
                // new file starts as header then records, with no leading comma.
                val addHeader = Files.exists(metricFile).not()
                if (addHeader) {
                    try {
                        // CREATE_NEW fails if the file appeared after the exists check, and that
                        // failure is ignored.
                        Files.writeString(metricFile, header(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
                    } catch (_: Exception) {
                    }
                }
                try {
                    // Keys are quoted before prefixes are stripped; the key pattern only needs a
                    // preceding brace or comma, so nested Name{k=v} text still gets its keys
                    // quoted.
                    val json = metricList.asSequence().map { stripTypePrefixes(addQuotesToKeys(toJson(it))) }.joinToString(",\n")
                    val text = (if (addHeader) "" else ",\n") + json
                    Files.writeString(
                        metricFile,
                        text,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE,
                        StandardOpenOption.APPEND
                    )
                } catch (ex: IOException) {
                    completableResultCode.fail()
                }
            }
        // If a write failed, fail() has already completed the result, so succeed() leaves it
        // failed.
        return completableResultCode.succeed()
    }

    private fun toJson(m: MetricData) =
        when (m.type) {
            // Only these three types get a hand-built layout, and DOUBLE_SUM names its attributes
            // "attributes" while the other two use "labels".
            MetricDataType.DOUBLE_SUM -> m.doubleSumData.points
                .map { "{startEpochNanos=${it.startEpochNanos}, epochNanos=${it.epochNanos}, attributes=${attributesToJson(it.attributes)}, value=${it.value}}" }
                .joinToString(",\n")

            MetricDataType.SUMMARY -> m.summaryData.points
                .map {
                    "{startEpochNanos=${it.startEpochNanos}, epochNanos=${it.epochNanos}, labels=${
                        attributesToJson(
                            it.attributes
                        )
                    }, count=${it.count}, sum=${it.sum}, percentileValues=${it.values}}"
                }
                .joinToString(",\n")

            MetricDataType.HISTOGRAM -> m.histogramData.points
                .map {
                    "{startEpochNanos=${it.startEpochNanos}, epochNanos=${it.epochNanos}, labels=${
                        attributesToJson(
                            it.attributes
                        )
                    }, sum=${it.sum}, count=${it.count}, boundaries=${it.boundaries}, counts=${it.counts}}"
                }
                .joinToString(",\n")

            else -> m.toString()
        }

    // Every value is written as a quoted string, so {env=prod, n=3} becomes {"env": "prod","n":
    // "3"}.
    private fun attributesToJson(attributes: Attributes): String {
        val sb = StringBuilder()
        sb.append("{")
        attributes.asMap().entries.forEachIndexed { index, entry ->
            if (index != 0) {
                sb.append(',')
            }
            sb.append('"')
            sb.append(entry.key.key)
            sb.append("\": \"")
            sb.append(entry.value)
            sb.append('"')
        }
        sb.append("}")
        return sb.toString()
    }

    private fun header() = "{\n\"data\": [\n"

    // {label1=123, label2=456} -> {"label1":123, "label2":456}
    private fun addQuotesToKeys(s: String): String {
        // For ", value=2.0" the group "value" is at offsets 2..6, giving ", \"value\":" followed
        // by the text after '=', which is empty since the match ends at '='.
        val rx = Regex("[{,]\\s*([\\w.]+)=")
        return s.replace(rx) { match ->
            val start = match.groups[1]!!.range
            val r = IntRange(start.first - match.range.first, start.last - match.range.first)
            match.value.substring(0, r.first) + "\"" + match.value.substring(r) + "\":" + match.value.substring(r.last + 2)
        }
    }

    //  "Type{labels=" -> "{labels="
    private fun stripTypePrefixes(s: String) = s.replace(Regex("\\w+\\{"), "{")

    // Nothing is buffered, because each export writes straight to disk, so flush has nothing to
    // do.
    override fun flush(): CompletableResultCode =
        CompletableResultCode.ofSuccess()

    override fun shutdown(): CompletableResultCode {
        flush()
        return CompletableResultCode.ofSuccess()
    }
}
