package fleet.backend.codeinsight

import com.intellij.codeInsight.completion.CompletionProcessEx
import com.intellij.codeInsight.completion.CompletionResult
import com.intellij.codeInsight.completion.CompositeDeclarativeInsertHandler
import com.intellij.codeInsight.completion.PrefixMatcher
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.codeInsight.lookup.LookupElementPresentation
import com.intellij.codeInsight.template.impl.LiveTemplateLookupElementImpl
import fleet.backend.codeinsight.completion.asCompletionItem
import fleet.backend.codeinsight.completion.asDeclarativeInsert
import fleet.backend.codeinsight.completion.asSnippetCompletionItem
import fleet.protocol.code.completion.CompletionItem
import fleet.util.UID
import java.io.Closeable
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.trySendBlocking

/**
 * Takes the items that a completion's contributors offer and, once the completion is over, sends them to [scope] in
 * their order (by lookup string, as a lookup shows them when no weigher ranks them), each remembered under the id it is
 * sent with, so that the client can insert it later.
 */
class FleetCompletionItemsSender(
  private val process: CompletionProcessEx,
  private val existing: HashMap<UID, LookupElement>,
  private val scope: ProducerScope<CompletionItem>,
) : Closeable {
  private val offered = ArrayList<Pair<LookupElement, PrefixMatcher>>()

  fun send(result: CompletionResult) {
    offered.add(result.lookupElement to result.prefixMatcher)
  }

  override fun close() {
    offered.sortedBy { (element, _) -> element.lookupString.lowercase() }.forEachIndexed { index, (element, matcher) ->
      val item = PrioritizedLookupElement(element, 0, index).toCompletionItem(matcher)
      scope.trySendBlocking(item)
    }
    BackendCompletionApi.logger.trace { "${offered.size} items sent for the completion in ${process.getEditor().document}" }
  }

  private fun PrioritizedLookupElement.toCompletionItem(matcher: PrefixMatcher): CompletionItem {
    val uid = UID.random()
    synchronized(existing) { existing[uid] = lookup }
    val presentation = LookupElementPresentation().also { lookup.renderElement(it) }
    val declarative = (lookup as? LookupElementBuilder)?.insertHandler as? CompositeDeclarativeInsertHandler
    return when {
      lookup is LiveTemplateLookupElementImpl -> lookup.asSnippetCompletionItem(uid, matcher, presentation, priorityMajor, null, priorityMinor)
      declarative != null -> declarative.asDeclarativeInsert(lookup, uid, matcher, presentation, priorityMajor, null, priorityMinor)
      else -> lookup.asCompletionItem(presentation, matcher, uid, null, priorityMajor, priorityMinor)
    }
  }
}
