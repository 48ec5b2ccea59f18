// Stands in for the IDE platform: a language's contributor of names to go to (classes, symbols) and the items of each name.
package com.intellij.navigation

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project

interface ChooseByNameContributor {
  fun getNames(project: Project, includeNonProjectItems: Boolean): Array<String>
  fun getItemsByName(name: String, pattern: String, project: Project, includeNonProjectItems: Boolean): Array<NavigationItem>

  companion object {
    @JvmField
    val SYMBOL_EP_NAME: ExtensionPointName<ChooseByNameContributor> = ExtensionPointName.create("com.intellij.gotoSymbolContributor")
  }
}

/** Something a user can go to, listed by its name and presentation. */
interface NavigationItem : com.intellij.pom.Navigatable {
  val name: String?
  val presentation: ItemPresentation?
}
