// Stands in for the IDE platform: symbols over PSI elements.
package com.intellij.model.psi

import com.intellij.model.Pointer
import com.intellij.model.Symbol
import com.intellij.psi.PsiElement
import com.intellij.refactoring.suggested.createSmartPointer

class PsiSymbolService {
  fun asSymbol(element: PsiElement): Symbol = Psi2Symbol(element)

  fun extractElementFromSymbol(symbol: Symbol): PsiElement? = (symbol as? Psi2Symbol)?.element

  private data class Psi2Symbol(val element: PsiElement) : Symbol {
    override fun createPointer(): Pointer<out Symbol> = Pointer.delegatingPointer(element.createSmartPointer(), Psi2Symbol::class, ::Psi2Symbol)
  }

  companion object {
    /**
     * One fixed instance here; the platform gets it as an application service.
     */
    private val instance = PsiSymbolService()

    @JvmStatic
    fun getInstance(): PsiSymbolService = instance
  }
}
