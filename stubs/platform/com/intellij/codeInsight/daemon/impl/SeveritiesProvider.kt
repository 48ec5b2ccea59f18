// Stands in for the IDE platform: an extension that adds highlight severities, each with its highlight type.
package com.intellij.codeInsight.daemon.impl

import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.colors.TextAttributesKey

abstract class SeveritiesProvider {
  abstract fun getSeveritiesHighlightInfoTypes(): List<HighlightInfoType>
}

interface HighlightInfoType {
  fun getSeverity(): HighlightSeverity

  fun getAttributesKey(): TextAttributesKey

  class HighlightInfoTypeImpl(private val severity: HighlightSeverity, private val attributesKey: TextAttributesKey) : HighlightInfoType {
    override fun getSeverity() = severity

    override fun getAttributesKey() = attributesKey
  }
}
