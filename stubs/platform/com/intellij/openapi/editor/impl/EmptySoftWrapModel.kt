// Stands in for the IDE platform: the soft wrapping of an editor that wraps nothing.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.SoftWrapModel

class EmptySoftWrapModel : SoftWrapModel
