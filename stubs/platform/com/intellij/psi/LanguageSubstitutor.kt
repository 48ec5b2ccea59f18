// Stands in for the IDE platform: a substitutor of the language of a file, registered at com.intellij.lang.substitutor.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class LanguageSubstitutor {
  abstract fun getLanguage(file: VirtualFile, project: Project): Language?
}
