// Stands in for the IDE platform: a popup that shows the nodes of a tree step.
package com.intellij.openapi.ui.popup

interface TreePopup : JBPopup
