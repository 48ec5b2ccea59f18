/*
 * A text field that checks its text with a validator returning an error message or null. A
 * ComponentValidator is attached while the field is in a component hierarchy and disposed when it
 * leaves.
 */
package com.jetbrains.clones.languagescope.common

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.ComponentValidator
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBTextField

import org.jetbrains.annotations.Nls

class ValidatableField(@Nls text: String,
                       columns: Int,
                       private val validator: (String) -> String?)
    : JBTextField(text, columns) {

    /**
     * This is non-null exactly while a validator is installed.
     */
    private var disposable: Disposable? = null

    /**
     * A null message from the validator means the text is valid.
     */
    fun hasValidValue(): Boolean {
        return validator(text) == null
    }

    override fun addNotify() {
        super.addNotify()

        // The guard keeps repeated addNotify calls from installing a second validator.
        if (disposable == null) {
            val vDisposable = Disposer.newDisposable()

            ComponentValidator(vDisposable)
                    .withValidator { computeValidationInfo() }
                    .andRegisterOnDocumentListener(this)
                    .installOn(this)

            disposable = vDisposable
        }
    }

    override fun removeNotify() {
        super.removeNotify()

        // Disposing tears down the installed validator, and clearing the field lets a later
        // addNotify install a fresh one.
        disposable?.let { Disposer.dispose(it) }
        disposable = null
    }

    private fun computeValidationInfo(): ValidationInfo? {
        val message = validator(text) ?: return null
        return ValidationInfo(message, this)
    }

}
