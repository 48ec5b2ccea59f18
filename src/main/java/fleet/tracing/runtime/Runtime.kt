package fleet.tracing.runtime

import io.opentelemetry.api.common.AttributeKey

/** The id of the thread a span started on. */
val THREAD_ID_KEY: AttributeKey<Long> = AttributeKey.longKey("thread.id")

/** Set on a span whose scope was cancelled. */
val CANCELLED_KEY: AttributeKey<Boolean> = AttributeKey.booleanKey("cancelled")
