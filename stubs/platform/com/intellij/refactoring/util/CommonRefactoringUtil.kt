// Stands in for the IDE platform: the refactorings' common helpers; a refactoring that cannot run fails with a hint for the user.
package com.intellij.refactoring.util

object CommonRefactoringUtil {
  class RefactoringErrorHintException(message: String) : RuntimeException(message)
}
