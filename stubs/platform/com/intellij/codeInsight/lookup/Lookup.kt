// Stands in for the IDE platform: the list of items that a completion shows; a headless completion has none.
package com.intellij.codeInsight.lookup

interface Lookup
