package fleet.backend.codeinsight

import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.usageView.UsageViewShortNameLocation
import com.intellij.psi.ElementDescriptionUtil
import fleet.api.FileAddress
import fleet.api.FileDescriptor
import fleet.api.Location
import fleet.api.SourceLocation
import fleet.backend.fs.fileAddress
import fleet.backend.ui.toProtocolIcon
import fleet.backend.workspace.DocumentInfo
import fleet.backend.workspace.WorkspaceAwareApi
import fleet.protocol.code.navigation.SymbolDefinition
import kotlin.coroutines.cancellation.CancellationException

/** The PSI of the document, or null when the project has none for it. */
fun DocumentInfo.psiFile(project: Project): PsiFile? = PsiDocumentManager.getInstance(project).getPsiFile(document)

/** Runs [block], catching its failures but letting cancellation through. */
internal inline fun <T> runCatchingCancellable(block: () -> T): Result<T> =
  try {
    Result.success(block())
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: ProcessCanceledException) {
    throw e
  }
  catch (t: Throwable) {
    Result.failure(t)
  }

/** Rethrows a cancellation; any other failure ends the search it came from and is logged. */
internal fun rethrowCancellation(t: Throwable) {
  if (t is CancellationException || t is ProcessCanceledException) throw t
  logger.warn(t) { "Search failed" }
}

/** Runs [block] with the element when it lies in a file of the workspace's file systems. */
internal inline fun PsiElement.asWmElementOrNull(block: (PsiElement) -> Unit) {
  if (containingFile?.virtualFile?.let { fileAddress(it) } != null) block(this)
}

/** The file the element's source stands in: the original of a copy. */
internal val PsiElement.sourcePsiFile: PsiFile? get() = containingFile?.originalFile

/** Runs [block] with the address of the file, when it has one. */
internal inline fun PsiFile?.asWmFileOrNull(block: (FileAddress) -> Unit) {
  this?.virtualFile?.let { fileAddress(it) }?.let(block)
}

internal fun PsiElement.position(file: FileAddress, range: TextRange): Location = SourceLocation(file, range.toProtocol())

internal fun PsiElement.createDeclaration(location: Location): SymbolDefinition =
  SymbolDefinition(location, SymbolDefinition.Presentation(getIcon(0).toProtocolIcon(),
                                                           ElementDescriptionUtil.getElementDescription(this, UsageViewShortNameLocation.INSTANCE)))

/** Fails when the location names a workspace document that is not open (see [WorkspaceAwareApi.validate]). */
context(WorkspaceAwareApi)
fun Location.validate() = validate(this)

/** The location of [range] in the document. */
fun FileDescriptor.Document.atRange(range: andel.text.TextRange): SourceLocation = SourceLocation(this, range)
