// Stands in for the IDE platform: a shown lookup.
package com.intellij.codeInsight.lookup

import com.intellij.openapi.editor.Editor

interface LookupEx {
  val editor: Editor
}
