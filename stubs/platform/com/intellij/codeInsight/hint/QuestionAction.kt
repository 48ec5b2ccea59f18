// Stands in for the IDE platform: the action of a question hint, run when the user accepts it.
package com.intellij.codeInsight.hint

fun interface QuestionAction {
  fun execute(): Boolean
}
