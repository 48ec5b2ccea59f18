/*
 * Reports, as a callable predicate, whether a protocol breakpoint cannot be placed on its line in
 * the given file; only line breakpoint types are checked, and any other type yields false.
 */
package fleet.backend.debug

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.breakpoints.XBreakpointType
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import fleet.protocol.debug.DebugBreakpoint

internal class CannotPutBreakpoint(
  private val type: XBreakpointType<*, *>,
  private val virtualFile: VirtualFile,
  private val breakpoint: DebugBreakpoint,
  private val project: Project,
) : () -> Boolean {
  override fun invoke(): Boolean =
    if (type is XLineBreakpointType<*>)
      /**
       * Negated, so true means the line breakpoint type rejects this file and line.
       */
      !type.canPutAt(virtualFile, breakpoint.line, project)
    else false
}
