/*
 * Resolves the run configuration for a PSI element: it finds the element's module, wraps the
 * element in a location, builds a data context and configuration context from it, and asks
 * BackendRunTaskCollector for an existing or current configuration with a unique name.
 */
package fleet.backend.execution

import com.intellij.execution.Location
import com.intellij.execution.PsiLocation
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.util.Computable
import com.intellij.psi.PsiElement

class FindRunTaskDescriptorComputable<out T>(private val myElement: PsiElement) : Computable<T?> {
    override fun compute(): T? {
        // Elements outside any module yield null before any context is built.
        val module: Module = ModuleUtilCore.findModuleForPsiElement(myElement) ?: return null
        val location: Location<*> = PsiLocation(module.project, module, myElement)
        val dataContext: DataContext = BackendRunTaskCollector.createDataContext(location)
        val context: ConfigurationContext = ConfigurationContext.getFromContext(dataContext, ActionPlaces.UNKNOWN)
        @Suppress("UNCHECKED_CAST")
        return BackendRunTaskCollector.findExistingOrGetCurrentWithUniqueName(context, module.project) as T?
    }
}
