/*
 * Checks navigation and the type hierarchy across two files. a.txt declares class Answer with
 * supertype Base and a value answer. b.txt declares Base, a value reply of type Answer, and a call
 * that reads answer. Positions come from CodeInsightProject.at, where shift moves the caret inside
 * a name.
 */
package fleet.backend.codeinsight

import fleet.api.SourceLocation
import fleet.protocol.code.navigation.NavigationApi
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** Go to definition and type definition, find usages, the reference at the caret, and the type hierarchy, across two files. */
class NavigationTest {
  @TempDir
  lateinit var dir: Path

  /**
   * Lazy because JUnit injects dir after the instance is built.
   */
  private val project by lazy {
    CodeInsightProject(dir, mapOf("a.txt" to "class Answer : Base\nval answer = Answer()\n",
                                  "b.txt" to "class Base\nval reply: Answer\nfun check() {\n  ask(answer)\n}\n"))
  }

  @Test
  fun `a reference goes to its declaration in another file, a declared value to its type`() = runBlocking {
    val api = BackendNavigationApi(project.ws)
    // indexOf is case-sensitive, so "answer" in b.txt is the argument of ask, not the type Answer.
    // A shift of 2 puts the caret inside that name.
    val definition = api.findDefinition(project.at("b.txt", "answer", shift = 2)).toList().single().sourceLocation as SourceLocation
    assertTrue(definition.file.toString().contains("a.txt"))
    // The target is the lowercase "answer" of "val answer" in a.txt.
    assertEquals(project.files.getValue("a.txt").indexOf("answer").toLong(), definition.targetRange.start)

    // The caret is at the start of the declaration reply. Its type definition is the class name
    // Answer, the first "Answer" in a.txt.
    val type = api.findTypeDefinition(project.at("b.txt", "reply")).toList().single().sourceLocation as SourceLocation
    assertEquals(project.files.getValue("a.txt").indexOf("Answer").toLong(), type.targetRange.start)
  }

  @Test
  fun `usages of a declaration are found in the project's other files, with their line`() = runBlocking {
    val result = BackendNavigationApi(project.ws).findUsages(project.at("a.txt", "answer"), NavigationApi.Scope.ProjectFiles)!!
    assertEquals(listOf("answer"), result.targets.map { it.presentableText })
    val usage = result.usageChunks.toList().flatMap { it.items }.single()
    // The usage is the fourth line of b.txt, reported as 3, so lines count from 0.
    assertEquals("  ask(answer)", usage.linePreview)
    assertEquals(3L, usage.line)
  }

  @Test
  fun `the reference range is the name under the caret, a declaration has none`() = runBlocking {
    val api = BackendNavigationApi(project.ws)
    // The first "Answer" in b.txt is the type of reply. A shift of 3 lands in the middle of the
    // name, and the range still covers all 6 characters.
    val reference = api.findReference(project.at("b.txt", "Answer", shift = 3))!!
    val start = project.files.getValue("b.txt").indexOf("Answer").toLong()
    assertEquals(start to start + 6, reference.startOffset to reference.endOffset)
    // reply is declared there, so there is no reference at that position.
    assertEquals(null, api.findReference(project.at("b.txt", "reply")))
  }

  @Test
  fun `class A colon B makes B a super of A and A a sub of B`() = runBlocking {
    val api = BackendTypeHierarchyApi(project.ws)
    val supers = api.getSuperSymbols(project.at("a.txt", "Answer")).toList()
    assertEquals(listOf("Base"), supers.map { it.presentation.renderText })
    val subs = api.getSubSymbols(project.at("b.txt", "Base"))
    // The targets name Base itself, and its subtypes are listed in the declaration chunks.
    assertEquals(listOf("Base"), subs.targets.map { it.presentableText })
    assertEquals(listOf("Answer"), subs.declarationChunks.toList().flatMap { it.items }.map { it.presentation.renderText })
  }
}
