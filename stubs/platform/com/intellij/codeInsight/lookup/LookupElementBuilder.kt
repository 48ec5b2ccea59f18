// Stands in for the IDE platform: a lookup item built from a string, with its type text, bold flag and insert handler.
package com.intellij.codeInsight.lookup

import com.intellij.codeInsight.completion.InsertHandler
import com.intellij.codeInsight.completion.InsertionContext

class LookupElementPresentation {
  var itemText: String? = null
  var tailText: String? = null
  var typeText: String? = null
  var isStrikeout: Boolean = false
  var isItemTextBold: Boolean = false
}

class LookupElementBuilder private constructor(
  private val lookupString: String,
  val `object`: Any,
  private val typeText: String?,
  private val bold: Boolean,
  val insertHandler: InsertHandler<LookupElement>?,
) : LookupElement() {
  override fun getLookupString(): String = lookupString

  /**
   * Only item text, type text and bold are set here, so tail text and strikeout keep what they
   * held; the platform's builder also renders its tail text, icon and strikeout.
   */
  override fun renderElement(presentation: LookupElementPresentation) {
    presentation.itemText = lookupString
    presentation.typeText = typeText
    presentation.isItemTextBold = bold
  }

  override fun handleInsert(context: InsertionContext) {
    insertHandler?.handleInsert(context, this)
  }

  fun withTypeText(typeText: String?) = LookupElementBuilder(lookupString, `object`, typeText, bold, insertHandler)

  fun bold() = LookupElementBuilder(lookupString, `object`, typeText, true, insertHandler)

  fun withInsertHandler(handler: InsertHandler<LookupElement>?) = LookupElementBuilder(lookupString, `object`, typeText, bold, handler)

  override fun toString() = lookupString

  companion object {
    @JvmStatic
    fun create(lookupString: String): LookupElementBuilder = LookupElementBuilder(lookupString, lookupString, null, false, null)

    @JvmStatic
    fun create(obj: Any, lookupString: String): LookupElementBuilder = LookupElementBuilder(lookupString, obj, null, false, null)
  }
}
