// Stands in for the IDE platform: the org.jdom helpers of com.intellij.util.
package com.intellij.util

import org.jdom.Element

/** The first child of that name, added when there is none. */
fun Element.getOrCreate(name: String): Element = getChild(name) ?: Element(name).also { addContent(it) }
