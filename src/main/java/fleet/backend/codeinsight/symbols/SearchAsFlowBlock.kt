/*
 * Runs one contributor search for the query on the given indicator, passing each found element to
 * the processor, then closes the producer channel.
 */
package fleet.backend.codeinsight.symbols

import com.intellij.ide.actions.searcheverywhere.SearchEverywhereContributor
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.util.Processor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope

internal class SearchAsFlowBlock(
  private val emptyIndicator: EmptyProgressIndicator,
  private val contributor: SearchEverywhereContributor<Any>,
  private val query: String,
  private val processor: Processor<Any>,
  private val producerScope: ProducerScope<Any?>,
) {

  operator suspend fun invoke(scope: CoroutineScope) {
    emptyIndicator.start()
    contributor.fetchElements(
      query, emptyIndicator, processor)
    // Cancellation is checked only after fetchElements returns: a canceled indicator closes the
    // channel with ProcessCanceledException so collectors fail, otherwise a null cause ends it
    // normally.
    val cause = if (emptyIndicator.isCanceled) ProcessCanceledException() else null
    producerScope.close(cause)
  }
}
