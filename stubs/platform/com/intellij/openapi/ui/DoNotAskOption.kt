// Stands in for the IDE platform: the "do not ask again" check box of a message dialog.
package com.intellij.openapi.ui

interface DoNotAskOption {
  fun isToBeShown(): Boolean
}
