// Stands in for the IDE platform: the type of a node of a syntax tree (a token or a composite), of one language.
package com.intellij.psi.tree

import com.intellij.lang.Language

open class IElementType(val debugName: String, val language: Language) {
  override fun toString() = debugName
}

/** The type of a file's root node. */
open class IFileElementType(debugName: String, language: Language) : IElementType(debugName, language)

/** A set of element types. */
class TokenSet private constructor(private val types: Set<IElementType>) {
  fun contains(type: IElementType?): Boolean = type in types

  companion object {
    @JvmField
    val EMPTY = TokenSet(emptySet())

    @JvmStatic
    fun create(vararg types: IElementType): TokenSet = TokenSet(types.toSet())
  }
}
