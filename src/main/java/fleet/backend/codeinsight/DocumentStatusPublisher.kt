/*
 * Feeds debounced markup model update signals into a HighlightingCollector that writes to the
 * status channel. It closes that channel when collection stops, either normally or by exception,
 * so subscribers see the end of the stream.
 */
package fleet.backend.codeinsight

import fleet.protocol.code.daemon.DaemonStatus

import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.debounce

/**
 * Debounces markup model updates into a [HighlightingCollector] and closes the channel once collection ends
 */
class DocumentStatusPublisher(private val pub: BroadcastChannel<DaemonStatus>, private val markupModelUpdateFlow: Flow<Unit>) {
    suspend fun publish() {
        val channel: SendChannel<DaemonStatus> = pub
        var cause: Throwable? = null
        try {
            markupModelUpdateFlow
                .debounce(10)
                .collect(HighlightingCollector(channel)
                )
        } catch (e: Throwable) {
            cause = e
            throw e
        } finally {
            // A null cause closes the channel normally, while a caught failure closes it with that
            // exception so receivers observe the error.
            channel.close(cause)
        }
    }
}
