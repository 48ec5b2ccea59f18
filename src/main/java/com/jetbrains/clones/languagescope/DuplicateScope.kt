package com.jetbrains.clones.languagescope

import com.intellij.lang.LighterAST
import com.intellij.lang.LighterASTNode
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.jetbrains.clones.configuration.DuplicateIndexConfiguration
import com.jetbrains.clones.configuration.DuplicateInspectionConfiguration
import com.jetbrains.clones.core.LightAstNodeHasher
import com.jetbrains.clones.structures.TextClone
import javax.swing.JComponent

/**
 * What a language contributes to the search for duplicates (registered at com.jetbrains.clones.duplicateScope for its
 * language): which nodes are noise, what each node weighs, how tokens hash, its index and inspection settings.
 */
abstract class DuplicateScope {
  abstract val languageName: String

  abstract val indexConfiguration: DuplicateIndexConfiguration

  abstract fun createDefaultConfiguration(): DuplicateInspectionConfiguration

  abstract fun createConfigurationPanel(configuration: DuplicateInspectionConfiguration): JComponent

  abstract fun createIndexConfigurable(): Configurable

  /** The clone as it should be reported, or null to drop it. */
  open fun processDuplicate(project: Project, clone: TextClone): TextClone? = clone

  abstract fun isNoise(ast: LighterAST, node: LighterASTNode): Boolean

  abstract fun weightOf(ast: LighterAST, node: LighterASTNode): Int

  open fun createHasher(ast: LighterAST): LightAstNodeHasher = LightAstNodeHasher(ast, this)
}
