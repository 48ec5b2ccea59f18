/*
 * Searches the project scope for rename usages of the session's target, leaving out comment and
 * text occurrences, and streams each PSI usage that converts to a protocol Usage into the producer
 * channel as it is found. Every usage pointer is collected, including ones that are skipped, and
 * stored in the session after the search ends.
 */
package fleet.backend.codeinsight

import com.intellij.model.Pointer
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.refactoring.rename.api.PsiRenameUsage
import com.intellij.refactoring.rename.api.RenameUsage
import com.intellij.refactoring.rename.impl.RenameOptions
import com.intellij.refactoring.rename.impl.TextOptions
import com.intellij.refactoring.rename.impl.buildQuery
import fleet.protocol.code.navigation.Usage
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.trySendBlocking

internal class RenamedUsagesCollector(
  private val session: BackendRenamer.RenamerData,
  private val produceScope: ProducerScope<Usage>,
  private val project: Project,
) : (ProgressIndicator) -> Unit {
  override fun invoke(indicator: ProgressIndicator) {
    // If the target no longer resolves, nothing is sent and the session's usages stay unchanged.
    val target = session.pointer.dereference() ?: return
    val usageArrayList = ArrayList<Pointer<out RenameUsage>>()
    val usageQuery =
      buildQuery(
        project,
        target,
        RenameOptions(
          TextOptions(commentStringOccurrences = false, textOccurrences = false),
          GlobalSearchScope.projectScope(project)
        )
      )
    usageQuery.forEach { usagePointer ->
      ProgressManager.checkCanceled()
      usageArrayList.add(usagePointer)
      val usage = usagePointer.dereference() as? PsiRenameUsage ?: return@forEach
      val convertedUsage =
        ApplicationManager.getApplication().runReadAction(
          Computable {
            usage.toProtocolUsage()
          }
        )
      if (convertedUsage != null) {
        // Blocks until the channel accepts the usage; a closed channel gives a failure, which is
        // rethrown to stop the search.
        val sendResult = produceScope.trySendBlocking(convertedUsage)
        if (sendResult.isFailure)
          throw IllegalStateException(sendResult.exceptionOrNull())
      }
    }
    // Reached only when the whole query completes, so cancellation or a send failure leaves the
    // previous value in place.
    session.usages.set(usageArrayList)
  }

}
