/*
 * Builds a UsageSearcher from a find-usages handler and pulls a PSI reference out of a found
 * usage. The searcher first reads the handler's primary and secondary elements on the EDT, then
 * reads its options under a read action, and passes all of them to FindUsagesManager.
 */
package fleet.backend.codeinsight

import com.intellij.find.findUsages.FindUsagesHandler
import com.intellij.find.findUsages.FindUsagesManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.psi.PsiReference
import com.intellij.usages.Usage
import com.intellij.usages.UsageInfo2UsageAdapter
import com.intellij.usages.UsageSearcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun createUsageSearcher(handler: FindUsagesHandler): UsageSearcher {
    // Both element arrays are read in one EDT hop, and the caller suspends until it finishes.
    val (primary, secondary) = withContext(Dispatchers.EDT) {
        handler.primaryElements to handler.secondaryElements
    }
    @Suppress("UnstableApiUsage")
    val options = readAction {
        handler.findUsagesOptions
    }
    return FindUsagesManager.createUsageSearcher(
        handler,
        primary,
        secondary,
        options,
    )
}

fun Usage.tryExtractPsiReference(): PsiReference? {
    // Any usage that is not a UsageInfo2UsageAdapter, or that has no element, yields null.
    // Otherwise the first of the element's references is used when it has no single reference.
    return (this as? UsageInfo2UsageAdapter)?.usageInfo?.element?.let { element ->
        element.reference
            ?: element.references.firstOrNull()
    }
}
