/*
 * Gives a highlighter a fixed project and document to work with; repaint requests for any range
 * are dropped.
 */
package fleet.backend

import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.highlighter.HighlighterClient
import com.intellij.openapi.project.Project

class DocumentHighlighterClient(private val project: Project, private val document: Document) : HighlighterClient {
  override fun getProject(): Project = project

  override fun getDocument(): Document = document

  override fun repaint(start: Int, end: Int) {}
}
