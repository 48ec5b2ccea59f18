// Stands in for the IDE platform: the value of a library node: the library's order entry.
package com.intellij.ide.projectView.impl.nodes

import com.intellij.openapi.roots.OrderEntry

class NamedLibraryElement(val orderEntry: OrderEntry)
