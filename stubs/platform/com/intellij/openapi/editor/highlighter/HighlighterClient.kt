// Stands in for the IDE platform: what a highlighter works for: a project's document, repainted where the highlighting changes.
package com.intellij.openapi.editor.highlighter

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project

interface HighlighterClient {
  fun getProject(): Project?

  fun repaint(start: Int, end: Int)

  fun getDocument(): Document
}
