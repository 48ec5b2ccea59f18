// Stands in for the IDE platform: an element of a plugin descriptor as read from XML.
package com.intellij.util.xml.dom

class XmlElement(
  val name: String,
  val attributes: Map<String, String>,
  val children: List<XmlElement>,
  val content: String?,
) {
  fun getAttributeValue(name: String): String? = attributes[name]

  fun getChild(name: String): XmlElement? = children.firstOrNull { it.name == name }
}
