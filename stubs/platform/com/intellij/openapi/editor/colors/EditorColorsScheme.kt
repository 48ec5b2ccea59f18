// Stands in for the IDE platform: the colors and fonts that an editor draws with.
package com.intellij.openapi.editor.colors

interface EditorColorsScheme
