/*
 * Sends UPDATE only once the owner reports the document as not dirty; otherwise it just logs and
 * returns, leaving a later call to try again. The send runs as a PublishStatusTask on the
 * application executor, so the caller never blocks on the channel.
 */
package fleet.backend.codeinsight

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.AppExecutorUtil

import fleet.protocol.code.daemon.DaemonStatus
import fleet.util.UID

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.channels.BroadcastChannel

import org.jetbrains.concurrency.AsyncPromise

class PublishWhenClean(private val owner: BackendDaemonApi, private val project: Project, private val document: Document, private val file: PsiFile, private val documentId: UID, private val mainPassesFinished: AtomicBoolean, private val pub: BroadcastChannel<DaemonStatus>) : () -> Unit {
  override operator fun invoke() {
    if (!owner.documentNotDirty(project, document, file)) {
      logger.trace("Document@${documentId}: applied to editor callback: is still considered dirty")
      return
    }
    logger.trace("Document@${documentId}: applied to editor callback: is no longer dirty. Will send UPDATE")
    val promise: AsyncPromise<Any?> = AsyncPromise()
    // The finished flag is set inside the task just before sending, not at this point.
    AppExecutorUtil.getAppExecutorService().execute(PublishStatusTask(promise, mainPassesFinished, pub))
  }
}
