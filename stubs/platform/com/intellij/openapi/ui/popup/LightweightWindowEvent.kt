// Stands in for the IDE platform: a popup's show or close; isOk tells whether it closed with a choice.
package com.intellij.openapi.ui.popup

class LightweightWindowEvent @JvmOverloads constructor(val asPopup: JBPopup, val isOk: Boolean = false)
