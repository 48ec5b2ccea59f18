/*
 * Runs one rename session through its full order of calls on a two-file project. It resolves the
 * target from the reference in b.txt, collects its usages, checks a name that clashes, and then
 * applies the rename's edits. Each later call is keyed by the id of the single target that
 * getRenameTargets returns.
 */
package fleet.backend.codeinsight

import fleet.api.RpcResult
import fleet.protocol.code.rename.RenameConflict
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** A rename session: the target at a reference, its usages in both files, a conflicting name, and the rename's diff. */
class RenameTest {
  @TempDir
  lateinit var dir: Path

  @Test
  fun `a rename finds the usages, reports a name declared already and renames declaration and references`() = runBlocking {
    val project = CodeInsightProject(dir, mapOf("a.txt" to "val answer = 42\n", "b.txt" to "val reply = answer\nfun ask() {\n  answer\n}\n"))
    val session = BackendRenameApi(project.ws).createRenameSession() as BackendRenamer
    // The cast throws if the lookup fails, and single() requires exactly one target, so an
    // ambiguous reference fails here too.
    val target = (session.getRenameTargets(project.at("b.txt", "answer", shift = 1), true) as RpcResult.Success).value.single()
    assertEquals("answer", target.symbolDeclaration.presentation.renderText)

    // The usages are sent from coroutines in this scope, and coroutineScope returns only when they
    // finish, so toList sees every usage.
    val usages = coroutineScope { session.getRenamedUsages(this, target.id).toList() }
    assertEquals(2, usages.size)

    // Because the channel is unlimited, validateRenameName never suspends on a send before
    // anything is read, and closing the channel lets toList end; distinct() merges repeated
    // reports of the same conflict.
    val conflicts = Channel<RenameConflict>(Channel.UNLIMITED)
    session.validateRenameName(target.id, "reply", conflicts)
    conflicts.close()
    assertEquals(listOf("'reply' is already declared in b.txt"), conflicts.toList().map { it.conflictText }.distinct())

    // The declaration in a.txt and both references in b.txt become "result", while the unrelated
    // "reply" stays as it is.
    val texts = project.applied(session.rename(target.id, "result"))
    assertEquals("val result = 42\n", texts["a.txt"])
    assertEquals("val reply = result\nfun ask() {\n  result\n}\n", texts["b.txt"])
  }
}
