// Stands in for the IDE platform: the rename model: a target, its usages (in a file, at a range), the conflicts a new name
// makes, the searchers that find usages, and the operations that edit files.
package com.intellij.refactoring.rename.api

import com.intellij.model.Pointer
import com.intellij.navigation.TargetPresentation
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile
import com.intellij.psi.search.SearchScope
import com.intellij.util.Query
import com.intellij.util.text.StringOperation

interface RenameTarget {
  fun createPointer(): Pointer<out RenameTarget>
  val targetName: String
  val presentation: TargetPresentation
}

interface RenameConflict {
  fun description(): String

  companion object {
    @JvmStatic
    fun fromText(text: String): RenameConflict = object : RenameConflict {
      override fun description() = text
    }
  }
}

interface RenameUsage {
  fun createPointer(): Pointer<out RenameUsage>
  val declaration: Boolean
  fun conflicts(newName: String): List<RenameConflict> = emptyList()
}

interface PsiRenameUsage : RenameUsage {
  val file: PsiFile
  val range: TextRange
}

interface ModifiableRenameUsage : RenameUsage {
  val fileUpdater: FileUpdater? get() = null

  fun interface FileUpdater {
    fun prepareFileUpdateBatch(usages: Collection<ModifiableRenameUsage>, newName: String): Collection<FileOperation>
  }
}

interface RenameUsageSearchParameters {
  val project: Project
  val target: RenameTarget
  val searchScope: SearchScope
}

interface RenameUsageSearcher {
  fun collectSearchRequests(parameters: RenameUsageSearchParameters): Collection<Query<out RenameUsage>>

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<RenameUsageSearcher> = ExtensionPointName.create("com.intellij.renameUsageSearcher")
  }
}

/** An edit of a file: string operations on its text. */
class FileOperation private constructor(val file: PsiFile, val operations: Collection<StringOperation>) {
  companion object {
    @JvmStatic
    fun modifyFile(file: PsiFile, operations: Collection<StringOperation>): FileOperation = FileOperation(file, operations)
  }
}
