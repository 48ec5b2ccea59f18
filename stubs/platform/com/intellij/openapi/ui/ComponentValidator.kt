// Stands in for the IDE platform: the validation of a component: its validator runs when the text changes; an error is shown
// as a red border and the component's tooltip.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.Color
import java.util.function.Supplier
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.border.Border
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.JTextComponent

class ValidationInfo(val message: String, val component: JComponent?)

class ComponentValidator(private val parentDisposable: Disposable) {
  private var validator: Supplier<out ValidationInfo?>? = null
  private var component: JComponent? = null
  private var border: Border? = null
  var validationInfo: ValidationInfo? = null
    private set

  fun withValidator(validator: Supplier<out ValidationInfo?>): ComponentValidator = apply { this.validator = validator }

  fun andRegisterOnDocumentListener(textComponent: JTextComponent): ComponentValidator = apply {
    val listener = object : DocumentListener {
      override fun insertUpdate(e: DocumentEvent) = revalidate()
      override fun removeUpdate(e: DocumentEvent) = revalidate()
      override fun changedUpdate(e: DocumentEvent) = revalidate()
    }
    textComponent.document.addDocumentListener(listener)
    Disposer.register(parentDisposable) { textComponent.document.removeDocumentListener(listener) }
  }

  fun installOn(component: JComponent): ComponentValidator = apply {
    this.component = component
    border = component.border
    Disposer.register(parentDisposable) { component.border = border }
    revalidate()
  }

  fun revalidate() {
    val component = component ?: return
    val info = validator?.get()
    if (info?.message != validationInfo?.message) {
      // In this stub, the error appears as a red line border and a tooltip. The platform instead
      // gives the component an error outline and shows the message in a popup beside it.
      component.border = if (info == null) border else BorderFactory.createLineBorder(Color.RED)
      component.toolTipText = info?.message
    }
    validationInfo = info
  }
}
