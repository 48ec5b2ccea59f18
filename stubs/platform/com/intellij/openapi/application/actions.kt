// Stands in for the IDE platform: read and write actions as functions: blocking, and suspending on a pooled thread.
package com.intellij.openapi.application

import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun <T> runReadAction(action: () -> T): T = ApplicationManager.getApplication().runReadAction(Computable(action))

fun <T> runWriteAction(action: () -> T): T = ApplicationManager.getApplication().runWriteAction(Computable(action))

suspend fun <T> readAction(action: () -> T): T = withContext(Dispatchers.Default) { runReadAction(action) }

suspend fun <T> smartReadAction(project: Project, action: () -> T): T =
  withContext(Dispatchers.Default) { DumbService.getInstance(project).runReadActionInSmartMode(Computable(action)) }
